/*
 * Stand-in for the platform's TXHandle: one scope of a transaction. Marked for rollback, its
 * close puts the store and the database back as they were when the scope began; the handle that
 * began the transaction commits it on close otherwise.
 */
package kd.bos.db.tx;

import java.sql.SQLException;
import java.sql.Savepoint;

public class TXHandle implements AutoCloseable {

    private final TX.Frame frame;

    private final boolean owner;

    private final int undoMark;

    private final Savepoint savepoint;

    private boolean rollback;

    private boolean closed;

    TXHandle(TX.Frame frame, boolean owner) {
        this.frame = frame;
        this.owner = owner;
        this.undoMark = frame.undo.size();
        try {
            this.savepoint = owner ? null : frame.conn.setSavepoint();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        try {
            if (rollback) {
                while (frame.undo.size() > undoMark) {
                    frame.undo.remove(frame.undo.size() - 1).run();
                }
                if (owner) {
                    frame.conn.rollback();
                } else {
                    frame.conn.rollback(savepoint);
                }
            }
            if (owner) {
                if (!rollback) {
                    frame.conn.commit();
                }
                frame.conn.close();
                TX.end(frame);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
