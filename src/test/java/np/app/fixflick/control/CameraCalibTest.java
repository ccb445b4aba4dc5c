/*
 * Tests the camera calibration dialog end to end on synthetic images. board() draws a chessboard,
 * or a ring when chess is false, and warps it with a barrel distortion. bow() measures how far the
 * top row of detected corners curves, so straightening can be compared before and after. Dialog
 * actions are queued with Platform.runLater, and answer() polls for the resulting alert, fills it
 * in and confirms it. The main test calibrates, saves, applies, submits and deletes a profile;
 * another test checks that an image with no board fails and saves nothing.
 */
package np.app.fixflick.control;

import static np.app.fixflick.FxTestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import com.sun.net.httpserver.HttpServer;

import np.app.fixflick.TestApp;
import np.app.fixflick.usercalib.UserCameras;

import org.junit.BeforeClass;
import org.junit.Test;
import org.op.opencv.CvLib;
import org.op.opencv.CvTools;
import org.op.opencv.calibration.Calibrator;
import org.op.opencv.profile.CameraLibrary;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.video.job.Job;
import org.op.video.job.JobFactory;
import org.op.video.job.JobProcessor;
import org.opencv.calib3d.Calib3d;
import org.opencv.core.*;
import org.opencv.imgproc.Imgproc;

/** The calibration dialog on a chessboard the test draws with a barrel distortion. */
public class CameraCalibTest {
    @BeforeClass
    public static void init() {
        CvLib.loadLibrary();
        TestApp.start();
        startFx();
        // Keeps the FX runtime alive when the dialog, the last window, closes, so later tests can
        // open new windows.
        Platform.setImplicitExit(false);
    }

    static Mat board(boolean chess) {
        // The pattern counts inner corners, so the board needs one more square than that in each
        // direction.
        int w = 800, h = 600, nx = (int) Calibrator.PATTERN.width + 1, ny = (int) Calibrator.PATTERN.height + 1;
        // Squares are 65 pixels wide, and the board is centred on the 800x600 image.
        double sq = 65, x0 = (w - sq * nx) / 2, y0 = (h - sq * ny) / 2;
        Mat m = new Mat(h, w, CvType.CV_8UC3, new Scalar(255, 255, 255));
        for (int j = 0; j < ny; j++)
            for (int i = 0; i < nx; i++)
                if (chess && (i + j) % 2 == 0)
                    Imgproc.rectangle(m, new Point(x0 + i * sq, y0 + j * sq), new Point(x0 + i * sq + sq - 1, y0 + j * sq + sq - 1), new Scalar(0, 0, 0), -1);
        // A thick ring gives an image with no chessboard corners at all.
        if (!chess) Imgproc.circle(m, new Point(400, 300), 200, new Scalar(0, 0, 0), 30);
        // barrel: a pixel shows the undistorted scene (1 + 0.15 r^2) times farther from the centre
        float[] fx = new float[w * h], fy = new float[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                // r² is divided by (w/2)² = 160000. At the right edge's middle (dx = 400) f =
                // 1.15, so the pixel samples x = 860, which is outside the image. At the top-left
                // pixel, r² = 250000/160000 = 1.5625 and f ≈ 1.234.
                double dx = x - w / 2.0, dy = y - h / 2.0, f = 1 + 0.15 * (dx * dx + dy * dy) / (w * w / 4.0);
                fx[y * w + x] = (float) (w / 2.0 + dx * f);
                fy[y * w + x] = (float) (h / 2.0 + dy * f);
            }
        Mat mx = new Mat(h, w, CvType.CV_32F), my = new Mat(h, w, CvType.CV_32F), d = new Mat();
        mx.put(0, 0, fx);
        my.put(0, 0, fy);
        // remap fills each output pixel from the source point given by mx and my. Points outside
        // the source become white.
        Imgproc.remap(m, d, mx, my, Imgproc.INTER_LINEAR, Core.BORDER_CONSTANT, new Scalar(255, 255, 255));
        return d;
    }

    /** Largest distance of a corner of the board's top row from the line through its ends. */
    static double bow(Mat img) {
        Mat g = CvTools.convertColorMode(img, Imgproc.COLOR_BGR2GRAY);
        MatOfPoint2f c = new MatOfPoint2f();
        // Fails the test if the pattern is not detected.
        assertTrue(Calib3d.findChessboardCorners(g, Calibrator.PATTERN, c));
        // Refines the corners to sub-pixel accuracy, so a bow well below one pixel can still be
        // measured.
        Imgproc.cornerSubPix(g, c, new Size(5, 5), new Size(-1, -1), new TermCriteria(TermCriteria.EPS + TermCriteria.COUNT, 30, 0.01));
        Point[] p = c.toArray();
        int n = (int) Calibrator.PATTERN.width;
        // p[0] and p[n-1] are the ends of the first row of n corners in the detector's row-by-row
        // order.
        Point a = p[0], b = p[n - 1];
        double max = 0;
        for (int i = 0; i < n; i++)
            max = Math.max(max, Math.abs((b.x - a.x) * (a.y - p[i].y) - (a.x - p[i].x) * (b.y - a.y)) / Math.hypot(b.x - a.x, b.y - a.y));
        return max;
    }

    /** Waits for a dialog, types text into it (if given), presses OK or Yes; returns its message. */
    static String answer(String text) throws Exception {
        return waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (w.getScene().getRoot().lookup(".dialog-pane") instanceof DialogPane p) {
                    if (text != null) ((TextField) p.lookup(".text-field")).setText(text);
                    // Presses YES when the dialog offers it, and OK otherwise.
                    Button b = (Button) p.lookupButton(p.getButtonTypes().contains(ButtonType.YES) ? ButtonType.YES : ButtonType.OK);
                    b.fire();
                    return p.getContentText();
                }
            }
            // Null while no window holds a dialog pane.
            return null;
        });
    }

    static CameraCalib open() throws Exception {
        FxRootControl<CameraCalib> rc = fx(() -> FxTools.load(CameraCalib.FXML));
        // Shown through runLater rather than fx(), so the test thread goes on and waits for the
        // window itself.
        Platform.runLater(() -> rc.controller.showModal(rc, null, "calib", StageStyle.DECORATED));
        waitFor(() -> rc.root.getScene() != null && rc.root.getScene().getWindow().isShowing());
        return rc.controller;
    }

    static File file(Mat m) throws Exception {
        File f = File.createTempFile("calib", ".png");
        // The temporary PNG is removed when the JVM exits.
        f.deleteOnExit();
        CvTools.saveImg(m, f.getAbsolutePath());
        return f;
    }

    @Test
    public void calibrateSaveSubmitDelete() throws Exception {
        Mat distorted = board(true);
        File file = file(distorted);
        CameraCalib cc = open();
        fx(() -> { cc.loadAndCalibrate(file); return null; });
        // Waits for the corrected image, then turns it into a Mat so its corners can be measured.
        Mat after = CvTools.getMat(SwingFXUtils.fromFXImage(waitFor(() -> cc.fxImgAfter.getImage()), null));
        double before = bow(distorted);
        assertTrue(before > 5);
        // Calibration must remove more than nine tenths of the bow.
        assertTrue(bow(after) < before / 10);

        Platform.runLater(cc::fxHandleBtnSave);
        // The first dialog asks for the profile name and the second confirms the save.
        assertEquals(JavaApplication.getLabel("csavecamname"), answer("my lens"));
        assertEquals(JavaApplication.getLabel("csavecamm"), answer(null));
        assertNotNull(CameraLibrary.getInstance().getCameraByDisplayName("my lens"));
        Job job = JobFactory.getJob(file.getAbsolutePath());
        job.getJobParts().getFisheye().setCamera(CameraLibrary.getInstance().getCameraByDisplayName("my lens"));
        job.getJobParts().getFisheye().setEnabled(true);
        // Applying the saved profile as the fisheye camera in a normal job must straighten the
        // board as well.
        assertTrue(bow(CvTools.loadImage(new JobProcessor(file.getParent()).process(job, true))) < before / 10);

        CameraCalib cc2 = open();
        fx(() -> { cc2.fxLstCameras.getSelectionModel().select("my lens"); return null; });
        // Port 0 lets the system pick a free port on the loopback address.
        HttpServer srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        List<String> got = new CopyOnWriteArrayList<>();
        srv.createContext("/submitcam", ex -> {
            // The form body is URL-decoded so its text can be checked directly.
            got.add(URLDecoder.decode(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), StandardCharsets.UTF_8));
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        srv.start();
        // Points the submit URL property at the local server.
        System.setProperty("urlsubmitcam", "http://127.0.0.1:" + srv.getAddress().getPort() + "/submitcam");
        Platform.runLater(cc2::fxHandleBtnSubmitCam);
        assertEquals(JavaApplication.getLabel("csubmitok"), answer(null));
        assertEquals(1, got.size());
        // The body starts with the profile name, then XML carrying the calibration id and the
        // 800-pixel width.
        assertTrue(got.get(0), got.get(0).startsWith("name=my lens&xml=<root><calibration id=\"my lens\"><w>800</w>"));
        // Once the server is stopped, the second submit must show the error message.
        srv.stop(0);
        Platform.runLater(cc2::fxHandleBtnSubmitCam);
        assertEquals(JavaApplication.getLabel("csubmiterr"), answer(null));

        Platform.runLater(cc2::fxHandleBtnDeleteCam);
        assertEquals(JavaApplication.getLabel("cdelcamprofm"), answer(null));
        assertFalse(fx(() -> cc2.fxLstCameras.getItems().contains("my lens")));
        assertNull(CameraLibrary.getInstance().getCameraByDisplayName("my lens"));
        fx(() -> { cc2.fxHandleBtnClose(); return null; });
    }

    @Test
    public void photoWithoutChessboardGivesErrorAndSavesNothing() throws Exception {
        File file = file(board(false));
        // The number of saved user cameras before the failed attempt, used at the end to show that
        // nothing was saved.
        int saved = new UserCameras().loadCameraNames().size();
        CameraCalib cc = open();
        fx(() -> { cc.loadAndCalibrate(file); return null; });
        assertEquals(JavaApplication.getLabel("ccaliberrorm"), answer(null));
        // Saving after a failed calibration must leave no calibration data and no corrected image.
        fx(() -> { cc.fxHandleBtnSave(); return null; });
        assertNull(cc.calibData);
        assertNull(cc.fxImgAfter.getImage());
        assertEquals(saved, new UserCameras().loadCameraNames().size());
        fx(() -> { cc.fxHandleBtnClose(); return null; });
    }

    @Test
    public void sampleCalibrates() throws Exception {
        byte[] jpg = CameraCalib.class.getResourceAsStream("/np/app/fixflick/res/sample.jpg").readAllBytes();
        // The bundled sample must yield a first distortion coefficient below -0.05, which in
        // OpenCV's model means barrel distortion.
        assertTrue(new Calibrator().calibrate(CvTools.fromBytes(jpg, 1)).distortionCoeffs.get(0, 0)[0] < -0.05);
        // The printable chessboard resource must start with the PDF file header.
        assertEquals("%PDF", new String(CameraCalib.class.getResourceAsStream("/np/app/fixflick/res/chessboard.pdf").readNBytes(4)));
    }
}
