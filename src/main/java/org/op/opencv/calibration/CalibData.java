package org.op.opencv.calibration;

import java.util.Map;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;

/**
 * Lens calibration: calibSize is the image size it was made for, camera the 3x3 camera matrix and
 * distortionCoeffs the column k1, k2, p1, p2, k3.
 */
public class CalibData {
    public Size calibSize;
    public Mat camera;
    public Mat distortionCoeffs;

    /** Values as parsed by CameraLibrary.parseCalibrationNode (w, h, fx, fy, cx, cy, k1, k2, p1, p2, k3). */
    public CalibData(Map<String, Object> values) {
        calibSize = new Size(get(values, "w"), get(values, "h"));
        camera = new Mat(3, 3, CvType.CV_64F);
        camera.put(0, 0, get(values, "fx"), 0, get(values, "cx"), 0, get(values, "fy"), get(values, "cy"), 0, 0, 1);
        distortionCoeffs = new Mat(5, 1, CvType.CV_64F);
        distortionCoeffs.put(0, 0, get(values, "k1"), get(values, "k2"), get(values, "p1"), get(values, "p2"), get(values, "k3"));
    }

    private static double get(Map<String, Object> values, String key) {
        Object v = values.get(key);
        return v instanceof Number ? ((Number) v).doubleValue() : 0;
    }
}
