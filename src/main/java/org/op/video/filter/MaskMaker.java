package org.op.video.filter;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * Turns a grey (or colour) mask image into per-pixel weights 0..1, row by row.
 */
public class MaskMaker {

    public float[] getMask(Mat mask) {
        Mat g = mask;
        if (mask.channels() > 1) {
            g = new Mat();
            Imgproc.cvtColor(mask, g, mask.channels() == 4 ? Imgproc.COLOR_BGRA2GRAY : Imgproc.COLOR_BGR2GRAY);
        }
        Mat f = new Mat();
        g.convertTo(f, CvType.CV_32F, g.depth() == CvType.CV_8U ? 1 / 255.0 : 1);
        float[] r = new float[(int) f.total()];
        f.get(0, 0, r);
        return r;
    }
}
