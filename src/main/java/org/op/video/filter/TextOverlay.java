package org.op.video.filter;

import org.op.opencv.effects.ImageBlending;
import org.op.video.job.Job;
import org.opencv.core.Mat;
import org.opencv.core.Rect;

/**
 * A formatted text shown from startMs (inclusive) to endMs (exclusive) of the video, centred near the bottom.
 */
public class TextOverlay {
    private final Job job;
    private final FormattedText text;
    private final int startMs;
    private final int endMs;

    public TextOverlay(Job job, FormattedText text, int startMs, int endMs) {
        this.job = job;
        this.text = text;
        this.startMs = startMs;
        this.endMs = endMs;
    }

    public FormattedText getText() {
        return text;
    }

    public int getStartMs() {
        return startMs;
    }

    public int getEndMs() {
        return endMs;
    }

    /** Draws the text onto the frame when the frame's time lies in the span (always for images). */
    public void draw(Mat frame, int frameIndex) {
        if (!job.isImage() && job.getFps() > 0) {
            double ms = frameIndex * 1000.0 / job.getFps();
            if (ms < startMs || ms >= endMs)
                return;
        }
        Mat t = text.render(frame.rows());
        int w = Math.min(t.cols(), frame.cols()), h = Math.min(t.rows(), frame.rows());
        t = t.submat(new Rect(0, 0, w, h));
        int x = (frame.cols() - w) / 2;
        int y = Math.max(0, frame.rows() - h - (int) (0.05 * frame.rows()));
        new ImageBlending().blendAt(frame, t, x, y, 1);
    }
}
