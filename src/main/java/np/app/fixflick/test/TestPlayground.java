/*
 * Experiments with OpenCV, ffmpeg and JavaFX image handling, each writing files or console output
 * instead of asserting results. Several tests build synthetic test videos from one still image: a
 * random shake, a zoom out and back, or both. They hand the frame arrays to createVid, which pipes
 * JPEG-encoded frames into an ffmpeg process. Other tests time Mat-to-FX image conversion, build a
 * tilt-shift blend from a gradient mask, sweep Lab colour shifts for white balance, and try a
 * frame-rate regex. The static block loads the OpenCV native library, sets the test-run flag and
 * constructs FxApp before any test.
 */
package np.app.fixflick.test;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.scene.image.Image;

import np.app.fixflick.FxApp;

import org.junit.Test;
import org.op.opencv.CvLib;
import org.op.opencv.CvTools;
import org.op.opencv.effects.ImageBlending;
import org.op.opencv.track.Trans2D;
import org.op.tools.fx.JavaFxApplication;
import org.op.tools.misc.StringTools;
import org.op.video.filter.MaskMaker;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;
import org.op.video.processor.ffmpeg.meta.VideoInfo;
import org.op.video.processor.ffmpeg.meta.VideoMetaReader;
import org.op.video.tools.FxCvTools;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.MatOfInt;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public class TestPlayground {

    static {
        System.out.println("==  CvLib.loadLibrary() ==");
        // Must run before any Mat is created, since OpenCV's Java bindings need the native library
        // loaded.
        CvLib.loadLibrary();

        // set flag for testrun
        JavaFxApplication.TESTRUN = true;

        // start fix flick app
        new FxApp(false);
    }

    /**
     * Encodes frames into an H.264 file. Input is an MJPEG image stream on stdin read at 10 frames
     * per second, output is libx264 in yuv420p at 40000k bitrate, and "-y" overwrites the target.
     * A 200-frame array therefore gives 20 seconds of video.
     */
    public void createVid(Mat[] frames, String output) {

        FfMpegExecutor fme = FfMpegExecutor.create();
        fme.addArgument("-f");
        fme.addArgument("image2pipe");
        fme.addArgument("-codec");
        fme.addArgument("mjpeg");
        fme.addArgument("-r");
        fme.addArgument("10");
        fme.addArgument("-i");
        fme.addArgument("pipe:0");
        fme.addArgument("-c:v");
        fme.addArgument("libx264");
        fme.addArgument("-pix_fmt");
        fme.addArgument("yuv420p");
        fme.addArgument("-b:v");
        fme.addArgument("40000k");
        fme.addArgument("-y");
        fme.addArgument(output);

        try {
            // The process must be started before its output stream is requested, because the
            // frames are written to that stream.
            fme.execute(true, "W");

            BufferedOutputStream bos = (BufferedOutputStream) fme.getOutputStream();

            // idx numbers the per-frame debug copies, formatted to four digits: 0000, 0001 and so
            // on.
            int idx = 0;
            for (Mat m : frames) {

                // ensure dimensions are divisible by two (libx264)
                if (m.width() / 2 << 1 != m.width()) {
                    // yuv420p needs even dimensions. Width 1921 gives 1921/2<<1 = 1920, so one
                    // replicated column is added, giving 1922.
                    Core.copyMakeBorder(m, m, 0, 0, 0, 1, Core.BORDER_REPLICATE);
                }
                if (m.height() / 2 << 1 != m.height()) {
                    // Same even-size rule for height: one replicated row is added at the bottom.
                    Core.copyMakeBorder(m, m, 0, 1, 0, 0, Core.BORDER_REPLICATE);
                }

                // encode as jpeg, quality 100
                MatOfByte mob = new MatOfByte();
                // The JPEG bytes go to the ffmpeg pipe. Padding above modifies the caller's Mat in
                // place because source and destination are the same.
                Imgcodecs.imencode(".jpg", m, mob, new MatOfInt(Imgcodecs.IMWRITE_JPEG_QUALITY, 100, 0));

                CvTools.imwrite("E:/Data/Dev/__ProjectsAndWorkspaces/eclipse/ws_opencv/images_undistort/test/synthshake/z_synthshake_" + String.format("%04d", idx) + ".jpg", m);

                bos.write(mob.toArray());

                idx++;
            }

            bos.flush();
            // Flushing and closing signals end of input to ffmpeg before the process is released.
            bos.close();
        } catch (IOException e) {
            e.printStackTrace();
            fme.destroy(true);
            // On a write failure the process is destroyed first, and the IOException is rethrown
            // as AssertionError so the calling test fails.
            throw new AssertionError(e);
        }

        fme.destroy(true);
    }

    private static void printMinMax(List<Mat> src) {
        // Expects at least three single-channel Mats, as produced by splitting a Lab image, and
        // reads min and max of L, a and b.
        Core.MinMaxLocResult l = Core.minMaxLoc(src.get(0));
        Core.MinMaxLocResult a = Core.minMaxLoc(src.get(1));
        Core.MinMaxLocResult b = Core.minMaxLoc(src.get(2));

        System.out.println("minmax:\n" + "L=" + StringTools.toString(l.minVal, 0) + "-" + StringTools.toString(l.maxVal, 0) + "\na=" + StringTools.toString(a.minVal, 0) + "-"
                + StringTools.toString(a.maxVal, 0) + "\nb=" + StringTools.toString(b.minVal, 0) + "-" + StringTools.toString(b.maxVal, 0));
    }

    @Test
    public void testAudioMeta() {
        VideoMetaReader vmr = new VideoMetaReader();
        VideoInfo vi = vmr.getInfoSilent("E:/Data/Dev/_tests/images_undistort/test/Coal Chamber - 04 - Something Told Me.mp3");
        vi.toString();
    }

    @Test
    public void testCreateSynthShake() {

        Mat m = CvTools.loadImage("E:/Data/Dev/__ProjectsAndWorkspaces/eclipse/ws_opencv/images_undistort/test/synthshake/origframe.jpg", Imgcodecs.IMREAD_COLOR);

        Mat[] imgs = new Mat[100];

        // random shifts: rx, ry, ra
        Random r = new Random();

        // Frame 0 stays the untouched original, so the clip starts steady.
        imgs[0] = m.clone();

        Trans2D last = new Trans2D(0, 0, 0, null);
        for (int i = 1; i < 100; i++) {

            // Shift of -25 to 25 pixels in x and y and an angle factor of -0.05 to 0.05;
            // nextInt(201) - 100 gives -100..100, times 0.0005.
            double rx = (r.nextInt(51) - 25);
            double ry = (r.nextInt(51) - 25);
            double ra = 0.0005 * (r.nextInt(201) - 100);
            Trans2D now = new Trans2D(rx, ry, ra, null);

            // diff is only printed. The warp uses now, so each frame is displaced from the
            // original rather than from the previous frame.
            Trans2D diff = new Trans2D(now.getX() - last.getX(), now.getY() - last.getY(), now.getA() - last.getA(), null);
            System.out.println(i + ". " + diff);

            Mat warpedMat = CvTools.createMat();
            // Areas uncovered by the warp are filled with (0, 0, 255), which is red in OpenCV's
            // BGR order.
            Imgproc.warpAffine(m, warpedMat, now.getMat(), m.size(), Imgproc.INTER_LANCZOS4, Core.BORDER_CONSTANT, new Scalar(0.0, 0.0, 255.0));

            imgs[i] = warpedMat;

            last = now;
        }
        createVid(imgs, "E:/Data/Dev/__ProjectsAndWorkspaces/eclipse/ws_opencv/images_undistort/test/synthshake/synthshake.mp4");

    }

    @Test
    public void testCreateSynthZoom() {

        Mat m = CvTools.loadImage("E:/Data/Dev/__ProjectsAndWorkspaces/eclipse/ws_opencv/images_undistort/test/synthzoom/frame.png", Imgcodecs.IMREAD_COLOR);

        Mat[] lastHalf = new Mat[100];

        // The original sits at index 99; shrunk frames fill the array backwards, so index 0 ends
        // up smallest.
        lastHalf[99] = m.clone();

        double scale = 1;
        int width = m.width();
        int height = m.height();

        for (int i = 1; i < 100; i++) {

            // The scale compounds: 0.96 at i = 1, about 0.0176 at i = 99.
            scale *= 0.96;

            double scaledWidth = width * scale;
            double scaledHeight = height * scale;
            Size scaledSize = new Size(scaledWidth, scaledHeight);

            Mat scaledM = CvTools.resize(m, scaledSize);

            // Borders are truncated to int. Height 1080 at scale 0.96 gives (1080 - 1036.8) / 2 =
            // 21.6, so 21 rows on top; the bottom takes the rest, so every frame keeps the
            // original size.
            int borderHeight = (int) ((height - scaledHeight) / 2);
            int borderWidth = (int) ((width - scaledWidth) / 2);

            // copy make new border
            Mat enlarged = CvTools.createMat();
            // The bottom and right widths use the actual rows and cols of the resized Mat, so the
            // padded frame always matches the original size.
            Core.copyMakeBorder(scaledM, enlarged, borderHeight, height - scaledM.rows() - borderHeight, borderWidth, width - scaledM.cols() - borderWidth, Core.BORDER_CONSTANT, new Scalar(255, 255, 255));

            lastHalf[100 - i - 1] = enlarged;
        }

        Mat[] full = new Mat[200];
        // Mirrors the sequence: full[0..99] zooms from smallest to the original, and
        // full[100..199] replays it in reverse. Indices 99 and 100 both hold the original.
        for (int i = 0; i < 100; i++) {
            full[i] = lastHalf[i];
            full[200 - i - 1] = lastHalf[i];
        }

        createVid(full, "E:/Data/Dev/__ProjectsAndWorkspaces/eclipse/ws_opencv/images_undistort/test/synthzoom/synthzoom.mp4");
    }

    @Test
    public void testCreateSynthZoomShake() {

        Mat m = CvTools.loadImage("E:/Data/Dev/__ProjectsAndWorkspaces/eclipse/ws_opencv/images_undistort/test/synthzoom/frame.png", Imgcodecs.IMREAD_COLOR);

        Mat[] lastHalf = new Mat[100];

        lastHalf[99] = m.clone();

        double scale = 1;
        Random r = new Random();
        int width = m.width();
        int height = m.height();

        for (int i = 1; i < 100; i++) {

            double rx = (r.nextInt(51) - 25);
            double ry = (r.nextInt(51) - 25);
            double ra = 0.0005 * (r.nextInt(201) - 100);

            Trans2D now = new Trans2D(rx, ry, ra, null);
            Mat warpMat = now.getMat();

            scale *= 0.96;

            // warp
            Mat warpedMat = CvTools.createMat();

            double scaledWidth = width * scale;
            double scaledHeight = height * scale;
            Size scaledSize = new Size(scaledWidth, scaledHeight);

            // The random shake is applied at full size first, with white fill, and the result is
            // then shrunk and padded like the plain zoom.
            Imgproc.warpAffine(m, warpedMat, warpMat, m.size(), Imgproc.INTER_LANCZOS4, Core.BORDER_CONSTANT, new Scalar(255, 255, 255));

            Mat scaledM = CvTools.resize(warpedMat, scaledSize);

            int borderHeight = (int) ((height - scaledHeight) / 2);
            int borderWidth = (int) ((width - scaledWidth) / 2);

            // copy make new border
            Mat enlarged = CvTools.createMat();
            Core.copyMakeBorder(scaledM, enlarged, borderHeight, height - scaledM.rows() - borderHeight, borderWidth, width - scaledM.cols() - borderWidth, Core.BORDER_CONSTANT, new Scalar(255, 255, 255));

            lastHalf[100 - i - 1] = enlarged;
        }

        // concat back
        Mat[] full = new Mat[200];
        for (int i = 0; i < 100; i++) {
            full[i] = lastHalf[i];
            full[200 - i - 1] = lastHalf[i];
        }

        createVid(full, "E:/Data/Dev/__ProjectsAndWorkspaces/eclipse/ws_opencv/images_undistort/test/synthzoom/synthzoomshake.mp4");

    }

    @Test
    public void testPattern() {
        String tt = "1k tbr";

        // Captures a number with an optional k suffix before fps or tbr, ignoring case. For "1k
        // tbr" group 1 is "1k".
        Pattern pp = Pattern.compile("([\\d.]+k?)\\s+(?:fps|tbr)", Pattern.CASE_INSENSITIVE);
        Matcher m = pp.matcher(tt);

        if (m.find()) {
            String f = m.group(1);
            System.out.println(f);

        } else {
            System.out.println("----");
        }

    }

    @Test
    public void testPerfMatImgConversion() {
        String hdimgPath = "E:/Data/Dev/_tests/images_undistort/test/gopro hero 3+ 12mp W.JPG";

        final Mat imgMatUhd = CvTools.loadImage(hdimgPath);

        // Converted once outside the timer, so only the FX-image-to-Mat direction is measured.
        Image imgFx = FxCvTools.getImage(imgMatUhd);

        int l = 10;

        long startTime = System.currentTimeMillis();

        for (int i = 0; i < l; i++) {

            Mat n = FxCvTools.getMat(imgFx);

            // Only the first converted Mat is saved, for a visual check of the result.
            if (i == 0)
                CvTools.saveImg(n, "e:/data/temp/x.jpg");
        }

        long elapsed = (System.currentTimeMillis() - startTime);

        // Prints the average milliseconds per conversion over l = 10 runs.
        System.out.println("i-> m 2. t: " + (elapsed / (double) l) + "ms per image");
    }

    @Test
    public void testTiltShift() {
        Mat src = CvTools.loadImage("E:/Data/Dev/_tests/images_undistort/test/gopro hero 3+ picfromvid S.jpg");
        Mat blurredReference = src.clone();
        Size kernelSize = new Size(31, 31);// higher the numbers, better the blur
        // use the passed in image and save to blurredReference
        Imgproc.GaussianBlur(src, blurredReference, kernelSize, 0);

        CvTools.saveImg(src, "E:/data/temp/01ts_orig.jpg");

        Mat mx = src.clone();

        BufferedImage bi = CvTools.getImage(mx);

        Graphics2D g2ds = (Graphics2D) bi.getGraphics();
        // A diagonal gradient that is white between fractions 0.45 and 0.55 and fades to black at
        // 0.3 and 0.7. Outside that range it stays black, so the mask is a white diagonal band.
        g2ds.setPaint(new LinearGradientPaint(new Point(0, 0), new Point(bi.getWidth(), bi.getHeight()), new float[] { 0.3f, 0.45f, 0.55f, 0.7f }, new Color[] { Color.black,
                Color.white, Color.white, Color.black }));
        g2ds.fillRect(0, 0, bi.getWidth(), bi.getHeight());

        Mat mask = CvTools.getMat(bi);

        // run mask maker
        MaskMaker mm = new MaskMaker();
        // The painted gradient image becomes a float mask that is passed to the blend.
        float[] ma = mm.getMask(mask);

        ImageBlending blend = new ImageBlending();

        // blend final
        blend.normal(blurredReference, null, src, 1, ma);

        // The image saved as the blend result is blurredReference, not src.
        CvTools.saveImg(blurredReference, "E:/data/temp/05ts_blend.jpg");
    }

    @Test
    public void testWhiteBalance() {
        String hdimgPath = "E:/Dev/_tests/images_undistort/test/gopro hero 3+ 12mp W.JPG";
        Mat src = CvTools.loadImage(hdimgPath);

        // convert to LAB colorspace
        Mat cvtSrc = CvTools.convertColorMode(src, Imgproc.COLOR_BGR2Lab);

        // Channels in order L, a, b.
        List<Mat> Lab = new ArrayList<>();
        // split
        Core.split(cvtSrc, Lab);

        Mat l = Lab.get(0);

        printMinMax(Lab);

        // Five steps each from -100 to 100 in steps of 50, giving 25 output images named after
        // temp and tint.
        for (int temp = -100; temp <= 100; temp += 50) {
            for (int tint = -100; tint <= 100; tint += 50) {

                System.out.println("===================================");
                System.out.println("temp=" + temp + ", tint=" + tint);

                // a and b are cloned every pass so shifts do not build up across iterations; L is
                // shared unchanged.
                Mat a = Lab.get(1).clone();
                Mat b = Lab.get(2).clone();

                // tint shifts the a channel and temp shifts the b channel by a constant.
                Core.add(a, new Scalar(tint), a);
                Core.add(b, new Scalar(temp), b);

                // make new split
                List<Mat> xx = new ArrayList<>();
                xx.add(l);
                xx.add(a);
                xx.add(b);
                Mat mxx = CvTools.createMat();
                Core.merge(xx, mxx);

                printMinMax(xx);

                // back to BGR
                Mat cvtDest = CvTools.convertColorMode(mxx, Imgproc.COLOR_Lab2BGR);

                CvTools.saveImg(cvtDest, "E:/Data/temp/wb_" + temp + "_" + tint + ".jpg");

            }
        }

    }

}
