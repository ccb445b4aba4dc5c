package org.op.video.processor;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.op.opencv.CvLib;
import org.op.opencv.calibration.CalibData;
import org.op.opencv.effects.EffectsLibrary;
import org.op.opencv.wb.WhiteBalanceCalculator;
import org.op.tools.numbers.Rectangle4d;
import org.op.video.filter.FilterUndistort;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDouble;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

/** Each fix changes a drawn picture the way it says. */
public class FiltersTest {

    @BeforeClass
    public static void load() {
        CvLib.loadLibrary();
    }

    static Mat scene() {
        Mat m = new Mat(240, 320, CvType.CV_8UC3, new Scalar(90, 110, 130));
        Mat noise = new Mat(240, 320, CvType.CV_8UC3);
        Core.randu(noise, 0, 60);
        Imgproc.GaussianBlur(noise, noise, new org.opencv.core.Size(0, 0), 2);
        Core.add(m, noise, m);
        Imgproc.rectangle(m, new Point(40, 40), new Point(140, 140), new Scalar(30, 60, 200), -1);
        Imgproc.circle(m, new Point(230, 150), 50, new Scalar(220, 200, 60), -1);
        return m;
    }

    static Scalar lab(Mat m) {
        Mat l = new Mat();
        Imgproc.cvtColor(m, l, Imgproc.COLOR_BGR2Lab);
        return Core.mean(l);
    }

    static Mat color(Mat m, double ev, double sat, int temp, int tint, double lo, int vignette) {
        return Filters.color(m, ev, sat, temp, tint, lo, 0.5, 1, 0, 0, null, 0, null, 0, 0, 0, vignette);
    }

    static double sharpness(Mat m) {
        Mat g = new Mat(), l = new Mat();
        Imgproc.cvtColor(m, g, Imgproc.COLOR_BGR2GRAY);
        Imgproc.Laplacian(g, l, CvType.CV_64F);
        MatOfDouble mean = new MatOfDouble(), sd = new MatOfDouble();
        Core.meanStdDev(l, mean, sd);
        return sd.get(0, 0)[0];
    }

    @Test
    public void colourAndExposure() {
        Mat m = scene();
        Scalar base = lab(m);
        assertTrue(lab(color(m, 1, 1, 0, 0, 0, 0)).val[0] > base.val[0] + 20);
        Scalar t = lab(color(m, 0, 1, 30, -20, 0, 0));
        assertEquals(base.val[2] + 30, t.val[2], 4);
        assertEquals(base.val[1] - 20, t.val[1], 4);
        Scalar grey = lab(color(m, 0, 0, 0, 0, 0, 0));
        assertEquals(128, grey.val[1], 1.5);
        assertEquals(128, grey.val[2], 1.5);
        assertTrue(lab(color(m, 0, 1, 0, 0, 0.3, 0)).val[0] < base.val[0] - 10);
        Mat v = color(new Mat(240, 320, CvType.CV_8UC3, Scalar.all(200)), 0, 1, 0, 0, 0, 80);
        assertTrue(v.get(2, 2)[0] < 100 && v.get(120, 160)[0] > 195);
        Mat sh = Filters.color(m, 0, 1, 0, 0, 0, 0.5, 1, 80, 0, null, 0, null, 0, 0, 0, 0);
        assertTrue(lab(sh).val[0] > base.val[0] + 5);
    }

    @Test
    public void whiteBalanceNeutralisesPickedRegion() {
        Mat cast = new Mat(40, 40, CvType.CV_8UC3, new Scalar(200, 150, 120));
        int[] tt = WhiteBalanceCalculator.calcAutoWhiteBalance(cast);
        Scalar n = lab(color(cast, 0, 1, tt[0], tt[1], 0, 0));
        assertEquals(128, n.val[1], 3);
        assertEquals(128, n.val[2], 3);
    }

    @Test
    public void sharpenAndDenoise() {
        Mat m = scene();
        assertTrue(sharpness(Filters.sharpen(m, 5)) > sharpness(m) * 1.3);
        Mat noisy = new Mat(), n = new Mat(240, 320, CvType.CV_8UC3);
        Core.randn(n, 0, 20);
        Core.add(new Mat(240, 320, CvType.CV_8UC3, Scalar.all(120)), n, noisy);
        assertTrue(sharpness(Filters.denoise(noisy, 5)) < sharpness(noisy) / 3);
    }

    @Test
    public void rotateCropFlip() {
        Mat m = scene();
        Mat r = Filters.rotateCrop(m, 90, false, false, null, false);
        assertEquals(240, r.cols());
        assertEquals(320, r.rows());
        assertEquals(m.size(), Filters.rotateCrop(m, -90, false, false, null, true).size());
        assertEquals(m.size(), Filters.rotateCrop(m, 180, false, false, null, false).size());
        Mat d = Filters.rotateCrop(m, 45, false, false, null, false);
        assertTrue(d.cols() < 320 && d.rows() < 240);
        assertEquals(320 / 240.0, d.cols() / (double) d.rows(), 0.02);
        Mat c = Filters.rotateCrop(m, 0, false, false, new Rectangle4d(0.25, 0.5, 0.5, 0.5), false);
        assertEquals(160, c.cols());
        assertEquals(120, c.rows());
        Mat f = Filters.rotateCrop(m, 0, true, false, null, false);
        assertEquals(200, f.get(90, 319 - 90)[2], 1);
    }

    @Test
    public void lensFixStraightensCurvedLine() {
        Map<String, Object> v = new HashMap<>();
        double[] vals = { 320, 240, 200, 200, 160, 120, -0.3 };
        String[] keys = { "w", "h", "fx", "fy", "cx", "cy", "k1" };
        for (int i = 0; i < keys.length; i++)
            v.put(keys[i], vals[i]);
        Mat m = new Mat(240, 320, CvType.CV_8UC3, Scalar.all(0));
        List<Point> pts = new ArrayList<>();
        for (double x = -0.8; x <= 0.8; x += 0.02) {
            double y = -0.3, f = 1 - 0.3 * (x * x + y * y);
            pts.add(new Point(200 * x * f + 160, 200 * y * f + 120));
        }
        Imgproc.polylines(m, List.of(new org.opencv.core.MatOfPoint(pts.toArray(new Point[0]))), false, Scalar.all(255), 2);
        double before = bend(m);
        double after = bend(new FilterUndistort(null).undistort(m, new CalibData(v), 1.0));
        assertTrue(before > 6);
        assertTrue("after " + after, after < 2);
    }

    /** Row spread of the brightest pixel over the middle columns of the upper half. */
    static double bend(Mat m) {
        double min = 1e9, max = -1e9;
        for (int x = 48; x < 272; x += 4) {
            Mat col = new Mat();
            Imgproc.cvtColor(m.submat(new Rect(x, 0, 1, 120)), col, Imgproc.COLOR_BGR2GRAY);
            Core.MinMaxLocResult r = Core.minMaxLoc(col);
            if (r.maxVal > 100) {
                min = Math.min(min, r.maxLoc.y);
                max = Math.max(max, r.maxLoc.y);
            }
        }
        return max - min;
    }

    @Test
    public void tiltShiftKeepsBandSharp() {
        Mat m = new Mat(240, 320, CvType.CV_8UC3);
        Core.randu(m, 0, 255);
        Mat t = Filters.tiltShift(m, 80, true, 0.5, 0.5, 0, 0.2);
        Rect band = new Rect(0, 110, 320, 20), top = new Rect(0, 0, 320, 30);
        assertEquals(sharpness(m.submat(band)), sharpness(t.submat(band)), 1);
        assertTrue(sharpness(t.submat(top)) < sharpness(m.submat(top)) / 2);
    }

    @Test
    public void effectsAndCorners() {
        Mat m = scene();
        EffectsLibrary lib = new EffectsLibrary();
        assertNull(lib.getEffect("nope"));
        for (String n : lib.getEffectNames())
            assertNotNull(lib.getEffect(n).apply(m));
        double[] px = Filters.effect(m, "Mono1", "normal", 1).get(90, 90);
        assertEquals(px[0], px[2], 1);
        double[] half = Filters.effect(m, "Mono1", "normal", 0.5).get(90, 90);
        assertEquals((m.get(90, 90)[2] + px[2]) / 2, half[2], 2);
        Mat rc = Filters.roundedCorners(m, 10, java.awt.Color.GREEN);
        assertArrayEquals(new double[] { 0, 255, 0 }, rc.get(0, 0), 0);
        assertArrayEquals(m.get(120, 160), rc.get(120, 160), 0);
    }

    @Test
    public void watermarkAtItsCorner() {
        Mat m = new Mat(240, 320, CvType.CV_8UC3, Scalar.all(0));
        Filters.overlay(m, new Mat(10, 10, CvType.CV_8UC3, Scalar.all(255)), 0.5, 0.1, 2, 4);
        assertEquals(128, m.get(240 - 4 - 16, 320 - 4 - 16)[0], 2);
        assertEquals(0, m.get(10, 10)[0], 0);
        assertEquals(0, Core.mean(m.submat(new Rect(0, 0, 280, 200))).val[0], 0);
    }
}
