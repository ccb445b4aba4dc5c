package org.op.video.processor;

import java.util.ArrayDeque;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * Deflicker of consecutive frames: the mean brightness of a frame is compared with the mean of the
 * window frames before it; a jump of more than threshold tenths of a percent is flicker, and the frame is
 * scaled to the mean. A frame that does not follow the previous one starts a new history.
 */
final class Deflicker {
    private final ArrayDeque<Double> history = new ArrayDeque<>();
    private int last = Integer.MIN_VALUE;

    synchronized Mat apply(Mat frame, int index, int window, int threshold) {
        if (index != last + 1)
            history.clear();
        last = index;
        Mat grey = new Mat();
        Imgproc.cvtColor(frame, grey, Imgproc.COLOR_BGR2GRAY);
        double cur = Core.mean(grey).val[0];
        Mat out = frame;
        if (!history.isEmpty() && cur > 0) {
            double ref = history.stream().mapToDouble(Double::doubleValue).average().orElse(cur);
            if (Math.abs(cur - ref) / ref * 1000 > threshold) {
                out = new Mat();
                frame.convertTo(out, -1, ref / cur, 0);
            }
        }
        history.addLast(cur);
        while (history.size() > Math.max(1, window))
            history.removeFirst();
        return out;
    }
}
