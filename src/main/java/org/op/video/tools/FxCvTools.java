/*
 * Converts between OpenCV Mats and JavaFX images by copying pixels through a byte array in BGRA
 * order, which both sides can read and write directly. getImage first brings any Mat to 8-bit
 * four-channel form; getMat goes the other way and drops alpha. It also maps an AWT colour to a
 * JavaFX one.
 */
package org.op.video.tools;

import java.lang.ref.Reference;

import javafx.scene.image.Image;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * Conversions between OpenCV Mats (8-bit BGR, grey or BGRA) and JavaFX images.
 */
public class FxCvTools {

    public static Color getFxColorFromAwt(java.awt.Color c) {
        // Alpha 0..255 is scaled to 0..1, and null stays null.
        return c == null ? null : Color.rgb(c.getRed(), c.getGreen(), c.getBlue(), c.getAlpha() / 255.0);
    }

    public static Image getImage(Mat m) {
        Mat bgra = new Mat();
        Mat src = m;
        // convertTo without a scale saturates values, so 16-bit or float data is clipped to 0..255
        // rather than rescaled.
        if (m.depth() != CvType.CV_8U) {
            src = new Mat();
            m.convertTo(src, CvType.CV_8U);
        }
        if (src.channels() == 1)
            Imgproc.cvtColor(src, bgra, Imgproc.COLOR_GRAY2BGRA);
        else if (src.channels() == 3)
            Imgproc.cvtColor(src, bgra, Imgproc.COLOR_BGR2BGRA);
        else
            bgra = src.isContinuous() ? src : src.clone();
        int w = bgra.cols(), h = bgra.rows();
        // Needs w*h*4 bytes, so a 160x90 frame takes 57 600.
        byte[] data = new byte[w * h * 4];
        bgra.get(0, 0, data);
        // Keeps bgra from being finalized, which frees its pixels, while they are copied.
        Reference.reachabilityFence(bgra);
        WritableImage img = new WritableImage(w, h);
        img.getPixelWriter().setPixels(0, 0, w, h, PixelFormat.getByteBgraInstance(), data, 0, w * 4);
        return img;
    }

    /** An 8-bit BGR Mat of the image. */
    public static Mat getMat(Image image) {
        int w = (int) image.getWidth(), h = (int) image.getHeight();
        byte[] data = new byte[w * h * 4];
        image.getPixelReader().getPixels(0, 0, w, h, PixelFormat.getByteBgraInstance(), data, 0, w * 4);
        Mat bgra = new Mat(h, w, CvType.CV_8UC4);
        bgra.put(0, 0, data);
        Mat bgr = new Mat();
        // Alpha is dropped here, so transparency does not survive a round trip.
        Imgproc.cvtColor(bgra, bgr, Imgproc.COLOR_BGRA2BGR);
        return bgr;
    }
}
