/*
 * Drains a frame queue on a daemon thread and releases each Mat's native memory, until an empty
 * Mat marks the end. It then logs the frame count and the time taken, and calls every finished
 * observer.
 */
package org.op.video.processor.image;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;

import org.op.tools.app.JavaApplication;
import org.op.tools.observers.Delegs;
import org.opencv.core.Mat;

/** Takes the frames of a reader's queue until its end (an empty Mat), logs count and time, then tells observersFinished. */
public class QpConsumeDebug {
    public ArrayList<Delegs.VoidObserver> observersFinished = new ArrayList<>();
    private final BlockingQueue<Mat> queue;

    public QpConsumeDebug(BlockingQueue<Mat> queue) {
        this.queue = queue;
    }

    public void begin() {
        Thread t = new Thread(() -> {
            long start = System.currentTimeMillis();
            int n = 0;
            try {
                // The empty end marker is taken from the queue but is neither counted nor
                // released.
                for (Mat m; !(m = queue.take()).empty(); n++) {
                    m.release();
                }
            } catch (InterruptedException e) {
                // After an interrupt, the count so far is still logged and the observers are still
                // called.
                Thread.currentThread().interrupt();
            }
            JavaApplication.log("consumed " + n + " frames in " + (System.currentTimeMillis() - start) + " ms");
            // Iterates over a copy, so an observer may change the list while it is being called.
            for (Delegs.VoidObserver o : new ArrayList<>(observersFinished)) {
                o.invoke();
            }
        }, "consume-debug");
        t.setDaemon(true);
        t.start();
    }
}
