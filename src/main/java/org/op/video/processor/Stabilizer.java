package org.op.video.processor;

import java.util.List;

import org.op.opencv.track.Trans2D;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.imgproc.Imgproc;

/**
 * Stabilising by the analysed motion: motions.get(i) is the motion of the content from frame i-1 to frame i
 * (in pixels of the original frame). The cumulative path is smoothed over +-radius frames, each frame is moved
 * onto the smoothed path (the correction limited to sensitivity * 10% of the frame) and zoomed to hide the
 * borders: by the largest correction of the clip, or with adaptive crop of the frames around it.
 */
final class Stabilizer {

    private Stabilizer() {
    }

    /** {dx, dy, da} per frame: smoothed minus actual path, limited. */
    static double[][] corrections(List<Trans2D> motions, int radius, double maxShift, double maxAngle) {
        int n = motions.size();
        double[][] p = new double[n][3];
        for (int i = 0; i < n; i++) {
            Trans2D t = motions.get(i);
            double[] prev = i == 0 ? new double[3] : p[i - 1];
            p[i][0] = prev[0] + (t == null ? 0 : t.getX());
            p[i][1] = prev[1] + (t == null ? 0 : t.getY());
            p[i][2] = prev[2] + (t == null ? 0 : t.getA());
        }
        double[][] c = new double[n][3];
        for (int i = 0; i < n; i++) {
            int lo = Math.max(0, i - radius), hi = Math.min(n - 1, i + radius);
            for (int k = 0; k < 3; k++) {
                double s = 0;
                for (int j = lo; j <= hi; j++)
                    s += p[j][k];
                double lim = k == 2 ? maxAngle : maxShift;
                c[i][k] = Filters.clamp(s / (hi - lo + 1) - p[i][k], -lim, lim);
            }
        }
        return c;
    }

    /** Warps the frame (scale = frame width / original width) by correction i, zoomed by the corrections from..to. */
    static Mat apply(Mat frame, double scale, double[][] c, int i, int from, int to) {
        int w = frame.cols(), h = frame.rows();
        double zoom = 1;
        for (int j = Math.max(0, from); j <= Math.min(c.length - 1, to); j++) {
            double ca = Math.cos(c[j][2]), sa = Math.abs(Math.sin(c[j][2]));
            zoom = Math.max(zoom, Math.max((w * ca + h * sa + 2 * Math.abs(c[j][0] * scale)) / w,
                    (w * sa + h * ca + 2 * Math.abs(c[j][1] * scale)) / h));
        }
        Point center = new Point(w / 2.0, h / 2.0);
        Mat m = new Trans2D(c[i][0] * scale, c[i][1] * scale, c[i][2], center).getMat();
        // scale around the centre after the correction
        for (int r = 0; r < 2; r++) {
            double[] row = { m.get(r, 0)[0], m.get(r, 1)[0], m.get(r, 2)[0] };
            double cc = r == 0 ? center.x : center.y;
            m.put(r, 0, row[0] * zoom, row[1] * zoom, (row[2] - cc) * zoom + cc);
        }
        Mat out = new Mat();
        Imgproc.warpAffine(frame, out, m, frame.size(), Imgproc.INTER_LINEAR, org.opencv.core.Core.BORDER_REPLICATE);
        return out;
    }
}
