/*
 * Extracts small frames of a job's video on a background thread and stores each in the job under
 * its time in milliseconds. beginExtractThumbnails first cancels any run in progress by closing
 * its reader. It then skips images, jobs already done and jobs without video info, and starts an
 * ffmpeg reader with an fps filter and a scaled size. The singleton keeps the current reader in a
 * volatile field. A run marks its job done only while its reader is still the current one, so a
 * cancelled job can be extracted again later.
 */
package org.op.video.processor.ffmpeg;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import org.op.tools.app.JavaApplication;
import org.op.video.job.Job;
import org.opencv.core.Mat;

/** Stores small frames of a video in its job, about 100 over its length (at least a second apart), in a thread. */
public class VideoThumbnailExtractor {
    private static final VideoThumbnailExtractor extractor = new VideoThumbnailExtractor();
    private static final int WIDTH = 160;
    private final Map<Job, Boolean> done = Collections.synchronizedMap(new WeakHashMap<>());
    private volatile QpVideoFramesReaderBase reader;

    public static VideoThumbnailExtractor getExtractor() {
        return extractor;
    }

    public synchronized void beginExtractThumbnails(Job job) {
        cancel();
        if (job.isImage() || done.containsKey(job) || job.getVideoInfo() == null) {
            return;
        }
        // Seconds between frames, as the duration is in ms: 200 000 ms gives 200 / 100 = 2 s, and
        // any video under 100 s uses 1 s.
        double step = Math.max(1, job.getVideoInfo().getDuration() / 1000 / 100);
        // Height for a 160-wide frame, kept even by halving, rounding and doubling: 1920x1080
        // gives 160*1080/1920 = 90, then 45, then 90.
        int h = (int) Math.round(WIDTH * job.getOriginalSize().height / job.getOriginalSize().width / 2) * 2;
        QpVideoFramesReaderBase r = QpVideoFramesReaderBase.getReader(job, new String[0],
                new String[] { "-vf", String.format(Locale.ROOT, "fps=1/%.3f", step), "-s", WIDTH + "x" + Math.max(2, h) }, "thumbs",
                QpVideoFramesReaderToMat.class, 0);
        reader = r;
        Thread t = new Thread(() -> {
            try {
                r.open();
                int n = 0;
                for (Mat m; (m = r.readFrame()) != null; n++) {
                    // Frame n lies n*step seconds in and is stored in ms, so with step 2 frame 3
                    // goes under 6000.
                    job.putVideoThumbnail(Math.round(n * step * 1000), m);
                }
                // If a cancel or a newer start replaced reader, this run may have stopped early
                // and is not marked done.
                if (reader == r) {
                    done.put(job, true);
                }
            } catch (Exception e) {
                JavaApplication.log(e);
            } finally {
                r.close();
            }
        }, "thumbnails");
        t.setDaemon(true);
        t.start();
    }

    public synchronized void cancel() {
        QpVideoFramesReaderBase r = reader;
        reader = null;
        if (r != null) {
            r.close();
        }
    }
}
