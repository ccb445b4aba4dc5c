/*
 * Runs exports the way a user does, by pressing the main window's Start and Merge buttons and
 * following the progress and finished dialogs. The one-time setup creates a photo, two short clips
 * and a long clip, then starts the app and turns each file into a job. Each test selects jobs by
 * file name, presses a button, and reads the finished dialog's link and the files written to the
 * shared out folder. The tests also check the band that the trial adds to images, the stored
 * counters, the stabilise analysis, and that cancelling stops the running ffmpeg child process
 * while the app stays open.
 */
package np.app.fixflick.control;

import static np.app.fixflick.FxTestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.MultipleSelectionModel;
import javafx.scene.control.ProgressBar;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import np.app.fixflick.FxApp;
import np.app.fixflick.FxAppLaunch;
import np.app.fixflick.RootScene;
import np.app.fixflick.model.JobModel;

import org.junit.BeforeClass;
import org.junit.Test;
import org.op.opencv.CvLib;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.fx.dialogs.PseudoModalDialog;
import org.op.video.processor.ffmpeg.VideoPlayerFrameSaver;
import org.op.video.processor.ffmpeg.meta.VideoInfo;
import org.op.video.processor.ffmpeg.meta.VideoMetaReader;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;

/**
 * Export from the main window's Start and Merge buttons through the progress and finished dialogs.
 */
public class ExportFlowTest {
    /**
     * media holds the source files, and out is a subfolder that receives every export.
     */
    private static File media, out;
    private static Stage stage;
    private static RootScene scene;

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("exhome").toString());
        System.setProperty("checknewversion", "false");
        System.setProperty("urllicensecheck", "http://127.0.0.1:9/license");
        media = Files.createTempDirectory("exmedia").toFile();
        out = new File(media, "out");
        out.mkdir();
        // The OpenCV native library must be loaded before the Mat and Imgcodecs calls that follow.
        CvLib.loadLibrary();
        // Each spec is name:seconds:size. For example, long:60:640x480 becomes long.mp4, a 60 s
        // clip at 640x480 with matching sine audio.
        for (String v : new String[] {"v1:2:320x240", "v2:2:320x240", "long:60:640x480"}) {
            String[] s = v.split(":");
            assertEquals(0, ffmpeg("-f", "lavfi", "-i", "testsrc=rate=25:size=" + s[2] + ":duration=" + s[1], "-f", "lavfi", "-i",
                    "sine=duration=" + s[1], "-pix_fmt", "yuv420p", f(s[0] + ".mp4")));
        }
        // A uniform 320x240 colour image that serves as the photo job.
        Imgcodecs.imwrite(f("p.jpg"), new Mat(240, 320, org.opencv.core.CvType.CV_8UC3, new Scalar(200, 120, 40)));
        startFx();
        fx(() -> {
            FxApp.getApp(true);
            // Option 67 is set to the out folder before the app starts. The tests then expect
            // exports and the finished link to point there.
            AppOptionsStore.getInstance().setOption(67, out.getPath());
            stage = new Stage();
            new FxAppLaunch().start(stage);
            scene = (RootScene) stage.getScene();
            // Creates one job for each of the four files in this order.
            scene.createJobs(List.of(new File(f("p.jpg")), new File(f("v1.mp4")), new File(f("v2.mp4")), new File(f("long.mp4"))));
            return null;
        });
    }

    /**
     * Fires the first visible button whose text begins with text, so Start matches labels that
     * only begin with that word. If no such button exists it fails with that text.
     */
    private static void press(String text) throws Exception {
        fx(() -> {
            for (Node n : scene.getRoot().lookupAll(".button")) {
                if (((Button) n).getText().startsWith(text) && n.isVisible()) {
                    ((Button) n).fire();
                    return null;
                }
            }
            throw new AssertionError(text);
        });
    }

    private static String f(String name) {
        return new File(media, name).getPath();
    }

    /**
     * Clears the selection and then selects every job whose file name is in files. It returns a
     * copy of the scene's selection.
     */
    private static List<JobModel> select(String... files) throws Exception {
        return fx(() -> {
            MultipleSelectionModel<JobModel> sel = scene.getActiveJobsview().fxListJobs.getSelectionModel();
            sel.clearSelection();
            for (JobModel jm : scene.getAllJobs()) {
                if (List.of(files).contains(new File(jm.getJob().getFileName()).getName())) {
                    sel.select(jm);
                }
            }
            return new ArrayList<>(scene.getSelectedJobs());
        });
    }

    /** Presses the button and returns the link of the finished dialog. */
    private static String export(String button) throws Exception {
        press(button);
        // The link appears only in the finished dialog. The test reads it and then presses OK,
        // which closes the dialog.
        waitFor("finished", () -> scene.getRoot().lookup("#fxHyLink") != null);
        String link = fx(() -> ((Hyperlink) scene.getRoot().lookup("#fxHyLink")).getText());
        press("OK");
        // Waits until the dialog has closed and no modal dialog is showing, so the next test
        // starts from a clear window.
        waitFor("closed", () -> scene.getRoot().lookup("#fxHyLink") == null && !scene.isShowingModalDialog());
        return link;
    }

    /**
     * The single file in out whose name begins with prefix. The assertion fails when there are
     * none or more than one.
     */
    private static File out(String prefix) {
        File[] f = out.listFiles((d, n) -> n.startsWith(prefix));
        assertEquals(prefix, 1, f.length);
        return f[0];
    }

    private static void assertTrialBand(Mat m) {
        // Compares the mean colour of the top 20-pixel strip with that of a 200x20 strip in the
        // middle. Only channels 0 and 2 are used, and a combined gap above 60 counts as the band
        // being present.
        Scalar top = Core.mean(m.submat(new Rect(0, 0, 320, 20))), band = Core.mean(m.submat(new Rect(60, 110, 200, 20)));
        assertTrue("trial band", Math.abs(top.val[0] - band.val[0]) + Math.abs(top.val[2] - band.val[2]) > 60);
    }

    @Test
    public void savedFrameCarriesTrialMark() throws Exception {
        File f = File.createTempFile("frame", ".png");
        // With true as the third argument, saveFrame is expected to draw the trial band onto the
        // saved still.
        new VideoPlayerFrameSaver().saveFrame(select("p.jpg").get(0).getJob(), 0, true, f);
        assertTrialBand(Imgcodecs.imread(f.getPath()));
    }

    @Test
    public void startExportsPhotoAndVideoWithTrialMark() throws Exception {
        // Counters 58 and 59 are read before the export. Each must rise by exactly one after one
        // video and one photo have been exported.
        int videos = AppOptionsStore.getInstance().getOptionAsInt(58), photos = AppOptionsStore.getInstance().getOptionAsInt(59);
        select("p.jpg", "v1.mp4");
        assertEquals(out.getPath(), export("Start"));
        Mat m = Imgcodecs.imread(out("p").getPath());
        assertEquals(320, m.width());
        assertTrialBand(m);
        VideoInfo vi = new VideoMetaReader().getInfo(out("v1").getPath());
        assertEquals(320, vi.getWidth());
        // The two-second clip must come out with a duration within 300 of 2000.
        assertEquals(2000, vi.getDuration(), 300);
        assertEquals(videos + 1, AppOptionsStore.getInstance().getOptionAsInt(58));
        assertEquals(photos + 1, AppOptionsStore.getInstance().getOptionAsInt(59));
    }

    @Test
    public void mergeWritesOneVideo() throws Exception {
        // The selection is made in reverse order. The merged file's name begins with p, v1, v2, so
        // the name follows sorted file names and not the selection order.
        select("v2.mp4", "v1.mp4", "p.jpg");
        press("Merge");
        // Merge first opens a dialog with an OK button, and the export begins only when that
        // button is pressed.
        waitFor("merge dialog", () -> scene.getRoot().lookupAll(".button").stream().anyMatch(n -> "OK".equals(((Button) n).getText())));
        String link = export("OK");
        assertEquals(out("p, v1, v2").getPath(), link);
        VideoInfo vi = new VideoMetaReader().getInfo(link);
        // More than 4000 means the output is longer than the two 2 s clips alone.
        assertTrue(vi.getDuration() > 4000);
    }

    @Test
    public void stabiliseAnalysesFirst() throws Exception {
        JobModel jm = select("v2.mp4").get(0);
        fx(() -> {
            // Turning on the shake fix makes the export analyse the clip first. The frame
            // transform list is filled once the export is done.
            jm.getFixShake().set(true);
            return null;
        });
        assertEquals(out.getPath(), export("Start"));
        assertNotNull(jm.getJob().getAnalysisData().getFrameTransList());
        out("v2");
    }

    @Test
    public void cancelStopsFfmpegAndRunningExportKeepsAppOpen() throws Exception {
        select("long.mp4");
        press("Start");
        // The long clip makes sure the export is still running when the test acts, since progress
        // is already above zero.
        waitFor("running", () -> scene.getRoot().lookup("#fxPbJob") != null && ((ProgressBar) scene.getRoot().lookup("#fxPbJob")).getProgress() > 0);
        assertTrue(PseudoModalDialog.isAnyPreventingCloseApp());
        fx(() -> {
            // A close request while the export runs must leave the stage showing.
            stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
            return null;
        });
        assertTrue(fx(stage::isShowing));
        press("Cancel");
        waitFor("canceled", () -> scene.getRoot().lookup("#fxPbJob") == null && !scene.isShowingModalDialog());
        // Gives the cancelled ffmpeg process time to exit before the app's child processes are
        // checked.
        Thread.sleep(500);
        assertFalse(ProcessHandle.current().descendants().anyMatch(p -> p.info().command().orElse("").endsWith("ffmpeg")));
        // A cancelled export never shows the finished dialog's link.
        assertNull(fx(() -> scene.getRoot().lookup("#fxHyLink")));
    }
}
