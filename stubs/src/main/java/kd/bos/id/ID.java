/*
 * Stand-in for the platform's kd.bos.id.ID: new long ids from one increasing counter, shared with
 * IDService and DB.genGlobalLongIds.
 */
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class ID {

    /** Starts above the preset data ids so new ids do not meet them. */
    private static final AtomicLong COUNTER = new AtomicLong(2000000000000000000L);

    private ID() {
    }

    public static long genLongId() {
        return COUNTER.incrementAndGet();
    }
}
