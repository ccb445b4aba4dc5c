/*
 * Runs ffmpeg decoding on a daemon thread and passes each frame to a consumer through a small
 * blocking queue. An empty Mat is always queued last, whether the video ended or failed.
 */
package org.op.video.processor.ffmpeg;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.op.tools.app.JavaApplication;
import org.opencv.core.Mat;

/** Reads the frames in a thread into a bounded queue; an empty Mat ends the stream. */
public class QpVideoFramesReaderToMat extends QpVideoFramesReaderBase {
    /**
     * With only 8 slots, put blocks the decoder whenever the consumer lags, which bounds memory.
     */
    private final BlockingQueue<Mat> outQueue = new ArrayBlockingQueue<>(8);

    public BlockingQueue<Mat> getOutQueue() {
        return outQueue;
    }

    public void begin() {
        Thread t = new Thread(() -> {
            try {
                open();
                for (Mat m; (m = readFrame()) != null;) {
                    outQueue.put(m);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                JavaApplication.log(e);
            } finally {
                // Runs on every exit path. ffmpeg is ended, then the empty Mat marks the end, so
                // consumers must test for empty frames.
                close();
                try {
                    outQueue.put(new Mat());
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }, "frames-" + name);
        // Daemon, so a reader blocked on a full queue does not keep the application alive.
        t.setDaemon(true);
        t.start();
    }
}
