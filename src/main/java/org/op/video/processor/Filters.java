package org.op.video.processor;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import org.op.opencv.effects.EffectsLibrary;
import org.op.opencv.effects.ImageBlending;
import org.op.tools.numbers.Rectangle4d;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.photo.Photo;

/**
 * The single fixes on 8-bit BGR frames; each returns a new Mat (or the input when it has nothing to do).
 */
final class Filters {

    private Filters() {
    }

    /**
     * Colour and exposure, in this order: levels (input black/white and mid grey), exposure gain in EV,
     * black/white point clip in percent, shadow lift / highlight compression, split toning of shadows and
     * highlights, temperature on Lab b and tint on Lab a with saturation scaling a and b, vignette.
     */
    static Mat color(Mat src, double exposure, double saturation, int temp, int tint, double low, double mid, double high,
            int shadowRec, int highlightRec, Color shadowCol, int shadowStr, Color highlightCol, int highlightStr,
            int whitePoint, int blackPoint, int vignette) {
        Mat f = new Mat();
        src.convertTo(f, CvType.CV_32F, 1 / 255.0);
        double b = blackPoint / 100.0, w = 1 - whitePoint / 100.0;
        double lo = low + b * (high - low), hi = high - (1 - w) * (high - low);
        if (hi - lo < 0.01)
            hi = lo + 0.01;
        // (v - lo) / (hi - lo) * 2^ev
        double gain = Math.pow(2, exposure) / (hi - lo);
        f.convertTo(f, -1, gain, -lo * gain);
        Core.min(f, Scalar.all(1), f);
        Core.max(f, Scalar.all(0), f);
        if (mid > 0 && mid < 1 && Math.abs(mid - 0.5) > 1e-3)
            Core.pow(f, Math.log(0.5) / Math.log(mid), f);
        if (shadowRec != 0 || highlightRec != 0 || shadowStr != 0 || highlightStr != 0)
            f = tones(f, shadowRec / 100.0, highlightRec / 100.0, shadowCol, shadowStr / 100.0, highlightCol, highlightStr / 100.0);
        if (temp != 0 || tint != 0 || saturation != 1) {
            Mat lab = new Mat();
            Imgproc.cvtColor(f, lab, Imgproc.COLOR_BGR2Lab);
            List<Mat> ch = new ArrayList<>();
            Core.split(lab, ch);
            ch.get(1).convertTo(ch.get(1), -1, saturation, tint);
            ch.get(2).convertTo(ch.get(2), -1, saturation, temp);
            Core.merge(ch, lab);
            Imgproc.cvtColor(lab, f, Imgproc.COLOR_Lab2BGR);
        }
        if (vignette > 0) {
            Mat v = radial(f.size(), 2.5);
            v.convertTo(v, -1, -0.8 * vignette / 100.0, 1);
            Core.multiply(f, merge3(v), f);
        }
        Mat r = new Mat();
        f.convertTo(r, CvType.CV_8U, 255);
        return r;
    }

    /** Lifts shadows / compresses highlights by luma (hue kept) and tints them towards the given colours. */
    private static Mat tones(Mat f, double sh, double hl, Color shCol, double shStr, Color hlCol, double hlStr) {
        Mat y = new Mat();
        Imgproc.cvtColor(f, y, Imgproc.COLOR_BGR2GRAY);
        Mat inv = new Mat(), t = new Mat(), y2 = y.clone();
        y.convertTo(inv, -1, -1, 1);
        // y2 = y + sh * 1.5 * y (1-y)^2 - hl * 1.5 * y^2 (1-y)
        Core.multiply(inv, inv, t);
        Core.multiply(t, y, t, 1.5 * sh);
        Core.add(y2, t, y2);
        Core.multiply(y, y, t);
        Core.multiply(t, inv, t, 1.5 * hl);
        Core.subtract(y2, t, y2);
        Mat gain = new Mat();
        Core.max(y, Scalar.all(1e-3), t);
        Core.divide(y2, t, gain);
        Mat r = new Mat();
        Core.multiply(f, merge3(gain), r);
        toning(r, inv, shCol, 0.3 * shStr);
        toning(r, y, hlCol, 0.3 * hlStr);
        return r;
    }

    /** r += (colour - its luma) * strength * weight^2 per channel. */
    private static void toning(Mat r, Mat weight, Color c, double strength) {
        if (c == null || strength == 0)
            return;
        double[] bgr = { c.getBlue() / 255.0, c.getGreen() / 255.0, c.getRed() / 255.0 };
        double l = 0.114 * bgr[0] + 0.587 * bgr[1] + 0.299 * bgr[2];
        Mat w2 = new Mat();
        Core.multiply(weight, weight, w2, strength);
        Mat add = new Mat();
        Core.multiply(merge3(w2), new Scalar(bgr[0] - l, bgr[1] - l, bgr[2] - l), add);
        Core.add(r, add, r);
    }

    /** (distance from the centre / half diagonal)^p as a float Mat. */
    private static Mat radial(Size s, double p) {
        int w = (int) s.width, h = (int) s.height;
        float[] d = new float[w * h];
        double cx = w / 2.0, cy = h / 2.0, rm = Math.hypot(cx, cy);
        for (int j = 0; j < h; j++)
            for (int i = 0; i < w; i++)
                d[j * w + i] = (float) Math.pow(Math.hypot(i + 0.5 - cx, j + 0.5 - cy) / rm, p);
        Mat m = new Mat(h, w, CvType.CV_32F);
        m.put(0, 0, d);
        return m;
    }

    private static Mat merge3(Mat m) {
        Mat r = new Mat();
        Core.merge(List.of(m, m, m), r);
        return r;
    }

    /** Unsharp mask: src + (src - blurred) * strength / 5. */
    static Mat sharpen(Mat src, double strength) {
        Mat bl = new Mat(), r = new Mat();
        Imgproc.GaussianBlur(src, bl, new Size(0, 0), Math.max(1, Math.min(src.cols(), src.rows()) / 800.0));
        double k = strength / 5;
        Core.addWeighted(src, 1 + k, bl, -k, 0, r);
        return r;
    }

    static Mat denoise(Mat src, double strength) {
        Mat r = new Mat();
        float h = (float) (strength * 3);
        Photo.fastNlMeansDenoisingColored(src, r, h, h, 5, 11);
        return r;
    }

    /**
     * Flip, rotate by angle degrees (clockwise), crop by fractions. Multiples of 90 turn the frame; with
     * keepFrame the turned frame is fitted into the original frame (for videos). Other angles rotate and crop
     * to the largest centred rectangle of the same aspect, so the frame never grows.
     */
    static Mat rotateCrop(Mat src, double angle, boolean flipH, boolean flipV, Rectangle4d crop, boolean keepFrame) {
        Mat m = src;
        if (flipH || flipV) {
            m = new Mat();
            Core.flip(src, m, flipH && flipV ? -1 : flipH ? 1 : 0);
        }
        double a = ((angle % 360) + 540) % 360 - 180;
        int q = (int) (Math.signum(a) * Math.floor((Math.abs(a) + 45 - 1e-9) / 90));
        int quarter = (q + 4) % 4;
        double rest = a - q * 90;
        if (quarter != 0) {
            Mat t = new Mat();
            Core.rotate(m, t, quarter == 1 ? Core.ROTATE_90_CLOCKWISE : quarter == 2 ? Core.ROTATE_180 : Core.ROTATE_90_COUNTERCLOCKWISE);
            m = quarter != 2 && keepFrame ? fitInto(t, src.cols(), src.rows()) : t;
        }
        if (Math.abs(rest) > 1e-6) {
            int w = m.cols(), h = m.rows();
            double r = Math.toRadians(Math.abs(rest)), c = Math.cos(r), s = Math.sin(r);
            double f = Math.min(w / (w * c + h * s), h / (w * s + h * c));
            Mat t = new Mat();
            Imgproc.warpAffine(m, t, Imgproc.getRotationMatrix2D(new Point(w / 2.0, h / 2.0), -rest, 1), m.size(), Imgproc.INTER_LINEAR);
            int cw = (int) Math.floor(w * f), ch = (int) Math.floor(h * f);
            m = t.submat(new Rect((w - cw) / 2, (h - ch) / 2, cw, ch)).clone();
        }
        if (crop != null) {
            double x = clamp(crop.x, 0, 1), y = clamp(crop.y, 0, 1);
            double cw = clamp(crop.w, 0, 1 - x), ch = clamp(crop.h, 0, 1 - y);
            Rect r = new Rect((int) Math.round(x * m.cols()), (int) Math.round(y * m.rows()), Math.max(1, (int) Math.round(cw * m.cols())),
                    Math.max(1, (int) Math.round(ch * m.rows())));
            r.width = Math.min(r.width, m.cols() - r.x);
            r.height = Math.min(r.height, m.rows() - r.y);
            if (r.width > 0 && r.height > 0 && (r.width < m.cols() || r.height < m.rows()))
                m = m.submat(r).clone();
        }
        return m;
    }

    /** The image scaled to fit w x h and centred on black. */
    static Mat fitInto(Mat m, int w, int h) {
        double s = Math.min(w / (double) m.cols(), h / (double) m.rows());
        Mat small = new Mat();
        Imgproc.resize(m, small, new Size(Math.max(1, Math.round(m.cols() * s)), Math.max(1, Math.round(m.rows() * s))), 0, 0, Imgproc.INTER_AREA);
        Mat r = Mat.zeros(h, w, m.type());
        small.copyTo(r.submat(new Rect((w - small.cols()) / 2, (h - small.rows()) / 2, small.cols(), small.rows())));
        return r;
    }

    /**
     * Tilt-shift: a blurred copy with a sharp band through (x, y) (fractions) at alpha degrees (clockwise);
     * the band is sharp within size/2 of the image height from its line and fades out until size.
     */
    static Mat tiltShift(Mat src, int strength, boolean hiQuality, double x, double y, double alpha, double size) {
        int w = src.cols(), h = src.rows();
        double sigma = Math.max(0.5, strength / 100.0 * Math.min(w, h) / 60.0);
        Mat bl = new Mat();
        if (hiQuality || sigma < 4) {
            Imgproc.GaussianBlur(src, bl, new Size(0, 0), sigma);
        } else {
            Mat s = new Mat();
            Imgproc.resize(src, s, new Size(Math.max(1, w / 4), Math.max(1, h / 4)), 0, 0, Imgproc.INTER_AREA);
            Imgproc.GaussianBlur(s, s, new Size(0, 0), sigma / 4);
            Imgproc.resize(s, bl, src.size(), 0, 0, Imgproc.INTER_LINEAR);
        }
        double a = Math.toRadians(alpha), nx = -Math.sin(a), ny = Math.cos(a), cx = x * w, cy = y * h;
        double inner = Math.max(1, size * h / 2), outer = Math.max(inner + 1, size * h);
        float[] mask = new float[w * h];
        for (int j = 0; j < h; j++)
            for (int i = 0; i < w; i++) {
                double d = Math.abs(nx * (i - cx) + ny * (j - cy));
                mask[j * w + i] = (float) clamp((outer - d) / (outer - inner), 0, 1);
            }
        new ImageBlending().normal(bl, null, src, 1, mask);
        return bl;
    }

    /** The named look blended over the frame with the blend mode at opacity 0..1. */
    static Mat effect(Mat src, String name, String blendMode, double opacity) {
        EffectsLibrary.Effect e = new EffectsLibrary().getEffect(name);
        if (e == null)
            return src;
        Mat r = src.clone();
        new ImageBlending().blend(blendMode, r, e.apply(src), opacity, null);
        return r;
    }

    /** Corners outside a rounded rectangle (radius in percent of the shorter side) painted in the colour. */
    static Mat roundedCorners(Mat src, double radius, Color c) {
        int w = src.cols(), h = src.rows();
        int r = (int) Math.round(radius / 100 * Math.min(w, h));
        if (r < 1)
            return src;
        Mat mask = new Mat(h, w, CvType.CV_8U, Scalar.all(255));
        Scalar black = Scalar.all(0);
        Imgproc.rectangle(mask, new Point(r, 0), new Point(w - 1 - r, h - 1), black, -1);
        Imgproc.rectangle(mask, new Point(0, r), new Point(w - 1, h - 1 - r), black, -1);
        for (Point p : new Point[] { new Point(r, r), new Point(w - 1 - r, r), new Point(r, h - 1 - r), new Point(w - 1 - r, h - 1 - r) })
            Imgproc.circle(mask, p, r, black, -1, Imgproc.LINE_AA);
        Mat out = src.clone();
        Color k = c == null ? Color.WHITE : c;
        out.setTo(new Scalar(k.getBlue(), k.getGreen(), k.getRed()), mask);
        return out;
    }

    /**
     * Draws an overlay (BGR or BGRA, alpha channel used) onto the frame in place, scaled to sizeRel of the
     * frame width, at hAlign 0 left / 1 centre / 2 right and vAlign 3 top / 1 centre / 4 bottom, with a
     * margin of 2% of the shorter side, at opacity alpha 0..1.
     */
    static void overlay(Mat frame, Mat img, double alpha, double sizeRel, int hAlign, int vAlign) {
        int w = frame.cols(), h = frame.rows();
        int ow = (int) Math.max(1, Math.round(w * sizeRel));
        int oh = (int) Math.max(1, Math.round(img.rows() * ow / (double) img.cols()));
        if (oh > h) {
            ow = Math.max(1, ow * h / oh);
            oh = h;
        }
        ow = Math.min(ow, w);
        Mat o = new Mat();
        Imgproc.resize(img, o, new Size(ow, oh), 0, 0, Imgproc.INTER_AREA);
        int margin = (int) (0.02 * Math.min(w, h));
        int x = hAlign == 0 ? margin : hAlign == 1 ? (w - ow) / 2 : w - ow - margin;
        int y = vAlign == 3 ? margin : vAlign == 1 ? (h - oh) / 2 : h - oh - margin;
        x = (int) clamp(x, 0, w - ow);
        y = (int) clamp(y, 0, h - oh);
        new ImageBlending().blendAt(frame, o, x, y, alpha);
    }

    static double clamp(double v, double lo, double hi) {
        return Math.max(lo, Math.min(hi, v));
    }
}
