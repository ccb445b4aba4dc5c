package org.op.video.filter;

import java.util.HashMap;
import java.util.Map;

import org.op.opencv.calibration.CalibData;
import org.opencv.calib3d.Calib3d;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Lens correction by a calibration. The remap tables are kept in a cache (the given one, shared
 * between instances, or an own one when null).
 */
public class FilterUndistort {

    private final Map<String, Mat[]> cache;

    public FilterUndistort(Map<String, Mat[]> cache) {
        this.cache = cache == null ? new HashMap<>() : cache;
    }

    public Mat undistort(Mat src, CalibData calibData, double strength) {
        return undistort(src, calibData, strength, 1);
    }

    /**
     * The distortion coefficients are scaled by strength; coverage is the part of the calibrated
     * width that the image shows (centred, e.g. 0.75 for a medium field of view). The result keeps the
     * image size and shows valid pixels only.
     */
    public Mat undistort(Mat src, CalibData cd, double strength, double coverage) {
        int w = src.cols(), h = src.rows();
        String key = System.identityHashCode(cd) + ":" + w + "x" + h + ":" + strength + ":" + coverage;
        Mat[] maps;
        synchronized (cache) {
            maps = cache.get(key);
        }
        if (maps == null) {
            double s = w / (cd.calibSize.width * (coverage <= 0 ? 1 : coverage));
            Mat k = new Mat(3, 3, CvType.CV_64F);
            k.put(0, 0, cd.camera.get(0, 0)[0] * s, 0, (cd.camera.get(0, 2)[0] - cd.calibSize.width / 2) * s + w / 2.0,
                    0, cd.camera.get(1, 1)[0] * s, (cd.camera.get(1, 2)[0] - cd.calibSize.height / 2) * s + h / 2.0, 0, 0, 1);
            Mat d = new Mat();
            cd.distortionCoeffs.convertTo(d, CvType.CV_64F, strength);
            Mat nk = Calib3d.getOptimalNewCameraMatrix(k, d, new Size(w, h), 0);
            maps = new Mat[] { new Mat(), new Mat() };
            Calib3d.initUndistortRectifyMap(k, d, new Mat(), nk, new Size(w, h), CvType.CV_16SC2, maps[0], maps[1]);
            synchronized (cache) {
                if (cache.size() > 16)
                    cache.clear();
                cache.put(key, maps);
            }
        }
        Mat dst = new Mat();
        Imgproc.remap(src, dst, maps[0], maps[1], Imgproc.INTER_LINEAR);
        return dst;
    }
}
