/*
 * Describes frame-to-frame image motion as a shift plus a rotation, and turns it into a 2x3 warp
 * matrix. estimate converts both frames to stretched grey and tracks corners with pyramidal
 * optical flow. It fits a partial affine transform to the matched points and keeps only the shift
 * and the angle. The centre used for the rotation is stored with each instance, so getMat rotates
 * around that same point.
 */
package org.op.opencv.track;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.MatOfByte;
import org.opencv.core.MatOfFloat;
import org.opencv.core.Point;
import org.opencv.core.CvType;
import org.opencv.calib3d.Calib3d;
import org.opencv.imgproc.Imgproc;
import org.opencv.video.Video;

/**
 * Rigid 2D motion: shift x/y in pixels and rotation a in radians around a centre (origin when null).
 */
public class Trans2D implements Serializable {
    private static final long serialVersionUID = 1L;

    private final double x;
    private final double y;
    private final double a;
    private final double cx;
    private final double cy;

    public Trans2D(double x, double y, double a, Point center) {
        this.x = x;
        this.y = y;
        this.a = a;
        // With a null centre the rotation is around the origin (0,0).
        this.cx = center == null ? 0 : center.x;
        this.cy = center == null ? 0 : center.y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getA() {
        return a;
    }

    /** 2x3 affine matrix for Imgproc.warpAffine. */
    public Mat getMat() {
        double c = Math.cos(a), s = Math.sin(a);
        Mat m = new Mat(2, 3, CvType.CV_64F);
        // The result is R·(p − centre) + centre + (x,y). For a = π/2, centre (10,0) and no shift,
        // the third column is (10, −10), so the point (10,0) stays fixed.
        m.put(0, 0, c, -s, cx - c * cx + s * cy + x, s, c, cy - s * cx - c * cy + y);
        return m;
    }

    /**
     * Motion of the content from frame prev to frame cur (grey or BGR; rotation around the frame centre);
     * zero when too few features are tracked.
     */
    public static Trans2D estimate(Mat prevFrame, Mat curFrame) {
        Mat prev = grey(prevFrame), cur = grey(curFrame);
        Point center = new Point(prev.cols() / 2.0, prev.rows() / 2.0);
        MatOfPoint corners = new MatOfPoint();
        // At most 300 corners are taken, each above 0.01 of the best corner's quality and at least
        // 10 px from the others.
        Imgproc.goodFeaturesToTrack(prev, corners, 300, 0.01, 10);
        if (corners.rows() < 6)
            return new Trans2D(0, 0, 0, center);
        MatOfPoint2f p0 = new MatOfPoint2f(corners.toArray()), p1 = new MatOfPoint2f();
        MatOfByte status = new MatOfByte();
        // The status byte is nonzero for each point whose flow was found; the loop below keeps
        // only those pairs.
        Video.calcOpticalFlowPyrLK(prev, cur, p0, p1, status, new MatOfFloat());
        Point[] a0 = p0.toArray(), a1 = p1.toArray();
        byte[] st = status.toArray();
        List<Point> g0 = new ArrayList<>(), g1 = new ArrayList<>();
        for (int i = 0; i < st.length; i++) {
            if (st[i] != 0) {
                // Points are made relative to the centre, so the fitted translation and rotation
                // are about the frame centre, matching the centre given to the result.
                g0.add(new Point(a0[i].x - center.x, a0[i].y - center.y));
                g1.add(new Point(a1[i].x - center.x, a1[i].y - center.y));
            }
        }
        if (g0.size() < 6)
            return new Trans2D(0, 0, 0, center);
        MatOfPoint2f m0 = new MatOfPoint2f(), m1 = new MatOfPoint2f();
        m0.fromList(g0);
        m1.fromList(g1);
        Mat t = Calib3d.estimateAffinePartial2D(m0, m1);
        if (t.empty())
            return new Trans2D(0, 0, 0, center);
        // The fit may include a uniform scale; atan2 of the first column cancels it, and the scale
        // is dropped.
        return new Trans2D(t.get(0, 2)[0], t.get(1, 2)[0], Math.atan2(t.get(1, 0)[0], t.get(0, 0)[0]), center);
    }

    /** Grey with its levels stretched, so that brightness changes do not count as motion. */
    private static Mat grey(Mat m) {
        Mat g = m;
        if (m.channels() > 1) {
            g = new Mat();
            Imgproc.cvtColor(m, g, Imgproc.COLOR_BGR2GRAY);
        }
        Mat n = new Mat();
        // Min-max stretching to 0..255 makes a uniformly brighter frame look the same to the
        // tracker.
        Core.normalize(g, n, 0, 255, Core.NORM_MINMAX);
        return n;
    }

    @Override
    public String toString() {
        return "x=" + x + ", y=" + y + ", a=" + a;
    }
}
