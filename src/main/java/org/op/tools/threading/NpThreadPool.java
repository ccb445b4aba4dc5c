/*
 * Makes a new fixed-size executor on each getExecutor call and records it in the shared
 * singleton's list, so that one shutdownNow call stops every recorded executor at once and then
 * empties the list.
 */
package org.op.tools.threading;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Named executors of daemon threads, shut down together when the application ends.
 */
public class NpThreadPool {
    private static final NpThreadPool instance = new NpThreadPool();

    private final List<ExecutorService> executors = new ArrayList<>();

    public static NpThreadPool getInstance() {
        return instance;
    }

    public synchronized ExecutorService getExecutor(String name, int threads) {
        // The counter is per executor, so a pool's threads are named name-1, name-2 and so on.
        AtomicInteger count = new AtomicInteger();
        ExecutorService executor = Executors.newFixedThreadPool(threads, r -> {
            Thread t = new Thread(r, name + "-" + count.incrementAndGet());
            // Daemon threads do not keep the JVM alive once the non-daemon threads have ended.
            t.setDaemon(true);
            return t;
        });
        executors.add(executor);
        return executor;
    }

    public synchronized void shutdownNow() {
        for (ExecutorService executor : executors) {
            executor.shutdownNow();
        }
        executors.clear();
    }
}
