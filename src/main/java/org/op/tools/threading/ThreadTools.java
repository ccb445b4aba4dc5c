package org.op.tools.threading;

import java.util.concurrent.atomic.AtomicBoolean;

public class ThreadTools {
    private static final AtomicBoolean terminated = new AtomicBoolean(false);

    public static void sleep(int ms) {
        if (terminated.get()) {
            return;
        }
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Marks the application as ending; later sleeps of worker loops return at once.
     */
    public static void terminate() {
        terminated.set(true);
    }
}
