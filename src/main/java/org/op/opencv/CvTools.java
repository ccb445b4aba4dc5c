/*
 * Helpers around OpenCV Mats: null-tolerant clone and release, decoding and encoding through byte
 * arrays, size fitting and resizing, colour conversion, and conversion to and from AWT
 * BufferedImage for 8-bit images. Each method that produces a Mat returns a new one, which the
 * caller is left to release.
 */
package org.op.opencv;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.MatOfInt;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/**
 * Images are read and written through Java file IO plus imdecode/imencode, so paths with
 * non-ASCII characters work on every OS.
 */
public class CvTools {

    public static Mat createMat() {
        return new Mat();
    }

    public static Mat clone(Mat m) {
        return m == null ? null : m.clone();
    }

    public static void release(Mat m) {
        if (m != null) {
            m.release();
        }
    }

    public static Mat loadImage(String path) {
        return loadImage(path, Imgcodecs.IMREAD_COLOR);
    }

    /** Returns an empty Mat when the file is missing or cannot be decoded. */
    public static Mat loadImage(String path, int flags) {
        try {
            // A missing file throws here, and an undecodable one makes imdecode return an empty
            // Mat, so both cases end as an empty Mat.
            return fromBytes(Files.readAllBytes(Paths.get(path)), flags);
        } catch (Exception e) {
            return new Mat();
        }
    }

    public static Mat fromBytes(byte[] data, int flags) {
        MatOfByte mob = new MatOfByte(data);
        try {
            return Imgcodecs.imdecode(mob, flags);
        } finally {
            // Released in finally so the native buffer is freed even when decoding throws.
            mob.release();
        }
    }

    /** The extension selects the format, e.g. ".png" or "jpg". */
    public static byte[] getBytes(Mat m, String extension) {
        MatOfByte mob = new MatOfByte();
        try {
            // "jpg" becomes ".jpg" and ".PNG" becomes ".png".
            String ext = extension.startsWith(".") ? extension : "." + extension;
            if (!Imgcodecs.imencode(ext.toLowerCase(), m, mob)) {
                return null;
            }
            return mob.toArray();
        } finally {
            mob.release();
        }
    }

    public static void saveImg(Mat m, String path) {
        int dot = path.lastIndexOf('.');
        // With no dot the image is written as PNG; otherwise the text from the last dot on picks
        // the encoder.
        byte[] data = getBytes(m, dot < 0 ? ".png" : path.substring(dot));
        if (data == null) {
            throw new IllegalArgumentException("cannot encode image for " + path);
        }
        try {
            Files.write(Paths.get(path), data);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    public static void imwrite(String path, Mat m) {
        saveImg(m, path);
    }

    public static Mat resize(Mat m, Size size) {
        Mat r = new Mat();
        // A smaller target area picks INTER_AREA, otherwise INTER_LINEAR; for example, 1920x1080
        // to 960x540 uses INTER_AREA.
        boolean shrink = size.width * size.height < m.width() * (double) m.height();
        Imgproc.resize(m, r, size, 0, 0, shrink ? Imgproc.INTER_AREA : Imgproc.INTER_LINEAR);
        return r;
    }

    /** Largest size with the aspect ratio of w x h that fits into maxW x maxH. */
    public static Size fitIn(int w, int h, double maxW, double maxH) {
        // The tighter of the two ratios wins. For 1920x1080 into 800x800, s = min(0.417, 0.741),
        // giving 800x450; each side is at least 1.
        double s = Math.min(maxW / w, maxH / h);
        return new Size(Math.max(1, Math.round(w * s)), Math.max(1, Math.round(h * s)));
    }

    public static Mat convertColorMode(Mat m, int code) {
        Mat r = new Mat();
        Imgproc.cvtColor(m, r, code);
        return r;
    }

    public static InputStream getImageInputStream(Mat m) {
        // PNG keeps the alpha channel of 4-channel images; all others are encoded as BMP.
        byte[] data = getBytes(m, m.channels() == 4 ? ".png" : ".bmp");
        return data == null ? null : new ByteArrayInputStream(data);
    }

    /** 8-bit Mats with 1, 3 (BGR) or 4 (BGRA) channels. */
    public static BufferedImage getImage(Mat m) {
        Mat src = m;
        int type = BufferedImage.TYPE_3BYTE_BGR;
        if (m.channels() == 1) {
            type = BufferedImage.TYPE_BYTE_GRAY;
        } else if (m.channels() == 4) {
            type = BufferedImage.TYPE_4BYTE_ABGR;
            src = new Mat(m.size(), CvType.CV_8UC4);
            // The pairs 3→0, 0→1, 1→2 and 2→3 reorder BGRA into the ABGR byte order of
            // TYPE_4BYTE_ABGR.
            Core.mixChannels(List.of(m), List.of(src), new MatOfInt(3, 0, 0, 1, 1, 2, 2, 3));
        }
        BufferedImage bi = new BufferedImage(m.width(), m.height(), type);
        // Copies all pixel bytes straight into the image's backing array, so the Mat must be 8-bit
        // and of matching size.
        src.get(0, 0, ((DataBufferByte) bi.getRaster().getDataBuffer()).getData());
        if (src != m) {
            src.release();
        }
        return bi;
    }

    public static Mat getMat(BufferedImage image) {
        BufferedImage bi = image;
        boolean gray = image.getType() == BufferedImage.TYPE_BYTE_GRAY;
        // Any type other than grey or 3-byte BGR is first redrawn into a 3-byte BGR image, so the
        // raster bytes below are always B, G, R.
        if (!gray && image.getType() != BufferedImage.TYPE_3BYTE_BGR) {
            bi = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
            bi.getGraphics().drawImage(image, 0, 0, null);
        }
        Mat m = new Mat(bi.getHeight(), bi.getWidth(), gray ? CvType.CV_8UC1 : CvType.CV_8UC3);
        m.put(0, 0, ((DataBufferByte) bi.getRaster().getDataBuffer()).getData());
        return m;
    }
}
