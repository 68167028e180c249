/* Stand-in for the platform's QueryTimeout: a time limit for the queries of this thread until closed. */
package kd.bos.xdb;

public class QueryTimeout implements AutoCloseable {

    private static final ThreadLocal<Long> DEADLINE = new ThreadLocal<>();

    private final Long previous;

    public QueryTimeout(int seconds) {
        this.previous = DEADLINE.get();
        DEADLINE.set(System.currentTimeMillis() + seconds * 1000L);
    }

    /** Whether the time limit open on this thread has passed. */
    public static boolean isExpired() {
        Long deadline = DEADLINE.get();
        return deadline != null && System.currentTimeMillis() > deadline;
    }

    @Override
    public void close() {
        if (previous == null) {
            DEADLINE.remove();
        } else {
            DEADLINE.set(previous);
        }
    }
}
