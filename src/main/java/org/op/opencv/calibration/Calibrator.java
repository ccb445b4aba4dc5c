package org.op.opencv.calibration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.opencv.calib3d.Calib3d;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.MatOfPoint3f;
import org.opencv.core.Point3;
import org.opencv.core.Size;
import org.opencv.core.TermCriteria;
import org.opencv.imgproc.Imgproc;

/**
 * Lens calibration from one photo of the printed chessboard (res/chessboard.pdf). The principal
 * point is kept in the image centre, pixels square and tangential distortion zero, so that one
 * view is enough for the focal length and k1, k2.
 */
public class Calibrator {
    /** Inner corners per row and per column of the printed chessboard. */
    public static final Size PATTERN = new Size(9, 6);

    /**
     * @throws IllegalArgumentException when the image shows no such chessboard or the fit fails
     */
    public CalibData calibrate(Mat img) {
        Mat gray = img;
        if (img.channels() > 1) {
            gray = new Mat();
            Imgproc.cvtColor(img, gray, img.channels() == 4 ? Imgproc.COLOR_BGRA2GRAY : Imgproc.COLOR_BGR2GRAY);
        }
        MatOfPoint2f corners = new MatOfPoint2f();
        if (!Calib3d.findChessboardCorners(gray, PATTERN, corners,
                Calib3d.CALIB_CB_ADAPTIVE_THRESH | Calib3d.CALIB_CB_NORMALIZE_IMAGE | Calib3d.CALIB_CB_FAST_CHECK)) {
            throw new IllegalArgumentException("No chessboard with " + PATTERN + " inner corners found");
        }
        Imgproc.cornerSubPix(gray, corners, new Size(5, 5), new Size(-1, -1),
                new TermCriteria(TermCriteria.EPS + TermCriteria.COUNT, 30, 0.01));
        List<Point3> grid = new ArrayList<>();
        for (int y = 0; y < PATTERN.height; y++) {
            for (int x = 0; x < PATTERN.width; x++) {
                grid.add(new Point3(x, y, 0));
            }
        }
        double w = img.cols(), h = img.rows();
        Mat k = Mat.eye(3, 3, CvType.CV_64F);
        k.put(0, 0, w, 0, w / 2, 0, w, h / 2);
        Mat d = Mat.zeros(5, 1, CvType.CV_64F);
        double rms = Calib3d.calibrateCamera(List.of(new MatOfPoint3f(grid.toArray(new Point3[0]))), List.of((Mat) corners),
                img.size(), k, d, new ArrayList<>(), new ArrayList<>(),
                Calib3d.CALIB_USE_INTRINSIC_GUESS | Calib3d.CALIB_FIX_PRINCIPAL_POINT | Calib3d.CALIB_FIX_ASPECT_RATIO
                        | Calib3d.CALIB_ZERO_TANGENT_DIST | Calib3d.CALIB_FIX_K3);
        if (!(rms < 2) || !Core.checkRange(k) || !Core.checkRange(d)) {
            throw new IllegalArgumentException("Calibration failed, error " + rms);
        }
        Map<String, Object> v = new HashMap<>();
        String[] names = {"w", "h", "fx", "fy", "cx", "cy", "k1", "k2", "p1", "p2", "k3"};
        double[] values = {w, h, k.get(0, 0)[0], k.get(1, 1)[0], k.get(0, 2)[0], k.get(1, 2)[0],
            d.get(0, 0)[0], d.get(1, 0)[0], d.get(2, 0)[0], d.get(3, 0)[0], d.get(4, 0)[0]};
        for (int i = 0; i < names.length; i++) {
            v.put(names[i], values[i]);
        }
        return new CalibData(v);
    }
}
