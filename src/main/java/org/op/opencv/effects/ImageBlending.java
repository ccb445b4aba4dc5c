package org.op.opencv.effects;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

/**
 * Blends a source image into a destination image of the same size and type, in place.
 */
public class ImageBlending {

    /**
     * dst = dst + (src - dst) * opacity * mask; the mask (optional) holds one weight 0..1 per pixel, as
     * float[] or, when that is null, as a grey Mat (8 bit 0..255 or float 0..1).
     */
    public void normal(Mat dst, Mat maskMat, Mat src, double opacity, float[] mask) {
        if (mask == null && maskMat != null) {
            Mat f = new Mat();
            maskMat.convertTo(f, CvType.CV_32F, maskMat.depth() == CvType.CV_8U ? 1 / 255.0 : 1);
            mask = new float[(int) f.total()];
            f.get(0, 0, mask);
        }
        blend("normal", dst, src, opacity, mask);
    }

    /**
     * Blends src over dst with a blend mode (normal, multiply, screen, overlay, softlight, darken, lighten;
     * unknown or null = normal).
     */
    public void blend(String mode, Mat dst, Mat src, double opacity, float[] mask) {
        Mat d = new Mat(), s = new Mat();
        dst.convertTo(d, CvType.CV_32F, 1 / 255.0);
        src.convertTo(s, CvType.CV_32F, 1 / 255.0);
        Mat top = mode(mode == null ? "" : mode.toLowerCase(Locale.ROOT), d, s);
        Mat diff = new Mat();
        Core.subtract(top, d, diff);
        if (mask != null) {
            Mat m = new Mat(dst.rows(), dst.cols(), CvType.CV_32F);
            m.put(0, 0, mask);
            Mat mc = new Mat();
            List<Mat> l = new ArrayList<>();
            for (int i = 0; i < dst.channels(); i++)
                l.add(m);
            Core.merge(l, mc);
            Core.multiply(diff, mc, diff);
        }
        Core.scaleAdd(diff, opacity, d, d);
        d.convertTo(dst, dst.type(), 255);
    }

    /** Alpha-blends o (BGR or BGRA) onto frame at x, y in place. */
    public void blendAt(Mat frame, Mat o, int x, int y, double alpha) {
        Rect r = new Rect(x, y, o.cols(), o.rows());
        Mat roi = frame.submat(r);
        Mat bgr = o, a;
        if (o.channels() == 4) {
            List<Mat> ch = new ArrayList<>();
            Core.split(o, ch);
            a = new Mat();
            ch.get(3).convertTo(a, CvType.CV_32F, alpha / 255.0);
            bgr = new Mat();
            Core.merge(ch.subList(0, 3), bgr);
        } else {
            a = new Mat(o.size(), CvType.CV_32F, Scalar.all(alpha));
            if (o.channels() == 1) {
                bgr = new Mat();
                Imgproc.cvtColor(o, bgr, Imgproc.COLOR_GRAY2BGR);
            }
        }
        Mat t = roi.clone();
        normal(t, a, bgr, 1, null);
        t.copyTo(roi);
    }

    private static Mat mode(String mode, Mat d, Mat s) {
        Mat r = new Mat();
        switch (mode) {
        case "multiply":
            Core.multiply(d, s, r);
            return r;
        case "screen":
            return screen(d, s);
        case "darken":
            Core.min(d, s, r);
            return r;
        case "lighten":
            Core.max(d, s, r);
            return r;
        case "overlay": {
            // 2ds where d < 0.5, else 1 - 2(1-d)(1-s)
            Mat low = new Mat(), high = screen(d, s), lowMask = new Mat();
            Core.multiply(d, s, low, 2);
            high.convertTo(high, -1, 2, -1);
            Core.compare(d, Scalar.all(0.5), lowMask, Core.CMP_LT);
            high.copyTo(r);
            low.copyTo(r, lowMask);
            return r;
        }
        case "softlight": {
            // (1 - 2s) d^2 + 2 s d
            Mat d2 = new Mat(), k = new Mat(), sd = new Mat();
            Core.multiply(d, d, d2);
            s.convertTo(k, -1, -2, 1);
            Core.multiply(k, d2, r);
            Core.multiply(s, d, sd, 2);
            Core.add(r, sd, r);
            return r;
        }
        default:
            return s;
        }
    }

    private static Mat screen(Mat d, Mat s) {
        Mat a = new Mat(), b = new Mat(), r = new Mat();
        d.convertTo(a, -1, -1, 1);
        s.convertTo(b, -1, -1, 1);
        Core.multiply(a, b, r);
        r.convertTo(r, -1, -1, 1);
        return r;
    }
}
