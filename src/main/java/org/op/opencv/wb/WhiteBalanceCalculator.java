package org.op.opencv.wb;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

/**
 * White balance under the colour filter's model: temperature is added to Lab b, tint to Lab a (8 bit, 128 neutral).
 */
public class WhiteBalanceCalculator {

    /** {temp, tint} in -100..100 that make the mean colour of the BGR(A) sample neutral. */
    public static int[] calcAutoWhiteBalance(Mat sample) {
        Mat bgr = sample;
        if (sample.channels() == 4) {
            bgr = new Mat();
            Imgproc.cvtColor(sample, bgr, Imgproc.COLOR_BGRA2BGR);
        }
        Mat lab = new Mat();
        Imgproc.cvtColor(bgr, lab, Imgproc.COLOR_BGR2Lab);
        Scalar m = Core.mean(lab);
        return new int[] { clamp(128 - m.val[2]), clamp(128 - m.val[1]) };
    }

    private static int clamp(double v) {
        return (int) Math.max(-100, Math.min(100, Math.round(v)));
    }
}
