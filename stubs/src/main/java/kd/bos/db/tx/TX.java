/*
 * Stand-in for the platform's TX: transactions of this thread. required() joins the running
 * transaction or begins one; requiresNew() always begins one of its own, whose commit stays even
 * when an outer one rolls back. A transaction holds an H2 connection (autocommit off) for DB and
 * an undo list for the in-memory store.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import kd.bos.db.DB;

public class TX {

    private static final ThreadLocal<Deque<Frame>> FRAMES = ThreadLocal.withInitial(ArrayDeque::new);

    static final class Frame {
        final Connection conn;
        final List<Runnable> undo = new ArrayList<>();

        Frame(Connection conn) {
            this.conn = conn;
        }
    }

    public static TXHandle required() {
        Frame current = FRAMES.get().peek();
        return current != null ? new TXHandle(current, false) : requiresNew();
    }

    public static TXHandle requiresNew() {
        try {
            Connection conn = DB.openConnection();
            conn.setAutoCommit(false);
            Frame frame = new Frame(conn);
            FRAMES.get().push(frame);
            return new TXHandle(frame, true);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** The connection of this thread's transaction, or null outside one (stand-in plumbing for DB). */
    public static Connection connection() {
        Frame current = FRAMES.get().peek();
        return current == null ? null : current.conn;
    }

    /** Records how to take back a store change, when a transaction is running (stand-in plumbing for the store). */
    public static void addUndo(Runnable undo) {
        Frame current = FRAMES.get().peek();
        if (current != null) {
            current.undo.add(undo);
        }
    }

    static void end(Frame frame) {
        FRAMES.get().remove(frame);
    }
}
