/* Stand-in for the platform's kd.bos.threads.ThreadPool: a named pool over a java.util.concurrent executor. */
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public class ThreadPool {

    private final ExecutorService executor;

    ThreadPool(ExecutorService executor) {
        this.executor = executor;
    }

    public <T> Future<T> submit(Callable<T> task) {
        return executor.submit(task);
    }

    /** Takes no new tasks; running ones finish (or stop when cancelled). */
    public void close() {
        executor.shutdown();
    }
}
