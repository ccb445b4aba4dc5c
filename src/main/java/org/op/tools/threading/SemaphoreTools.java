package org.op.tools.threading;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Semaphore;

/**
 * Waits on semaphores in a way that the end of the application can release.
 */
public class SemaphoreTools {
    private static final Set<Semaphore> waiting = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    public static void acquire(Semaphore semaphore) {
        waiting.add(semaphore);
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            waiting.remove(semaphore);
        }
    }

    /**
     * Releases every semaphore that a thread waits on, so that no thread stays blocked.
     */
    public static void terminate() {
        synchronized (waiting) {
            for (Semaphore semaphore : waiting) {
                semaphore.release(Integer.MAX_VALUE / 2);
            }
        }
    }
}
