/*
 * Stand-in for the platform's kd.bos.threads.ThreadPools: fixed-size pools from java.util.concurrent
 * whose threads carry the pool name and do not keep the JVM alive.
 */
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPools {

    private ThreadPools() {
    }

    public static ThreadPool newFixedThreadPool(String name, int size) {
        return new ThreadPool(newExecutorService(name, size));
    }

    public static ExecutorService newExecutorService(String name, int size) {
        return Executors.newFixedThreadPool(size, namedDaemonFactory(name));
    }

    private static ThreadFactory namedDaemonFactory(String name) {
        AtomicInteger counter = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(runnable, name + "-" + counter.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }
}
