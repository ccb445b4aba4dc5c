/*
 * Drives the Basic jobs view through real JavaFX controls on a shown stage and checks the Job
 * objects behind each row. setUp runs once per class. It renders two test videos with ffmpeg and
 * draws one photo, then builds the view, its ListView and three JobModels on the FX thread. Tests
 * find a row's graphic with row() and controls inside it by id with $, and they touch the UI only
 * inside fx() calls. ok() confirms a pop-over and waits until it is gone. The list and models are
 * shared statics, so fixes, selections and reordering made by one test remain for the tests that
 * run after it.
 */
package np.app.fixflick.control;

import static np.app.fixflick.FxTestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;

import javafx.collections.FXCollections;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.*;
import javafx.scene.image.ImageView;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import com.sun.javafx.tk.TKClipboard;

import np.app.fixflick.TestApp;
import np.app.fixflick.model.JobModel;

import org.controlsfx.control.PopOver;
import org.controlsfx.control.RangeSlider;
import org.junit.BeforeClass;
import org.junit.Test;
import org.op.opencv.CvLib;
import org.op.video.job.Job;
import org.op.video.job.JobFactory;
import org.op.video.job.JobProcessor;
import org.op.video.job.jobparts.JobParts;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/**
 * Rows of the Basic view: toggles and pop-overs, output, trimming, mini player, reordering.
 */
public class BasicRowsTest {
    /**
     * Temporary folder holding a.mp4, b.mp4 and c.jpg, and the out subfolder used for export.
     */
    private static File dir;
    private static ListView<JobModel> list;
    private static JobsViewBasic view;
    /**
     * a is the 4-second video, b the 8-second one and c the photo; the list starts in that order.
     */
    private static JobModel a, b, c;

    @BeforeClass
    public static void setUp() throws Exception {
        TestApp.start();
        CvLib.loadLibrary();
        dir = Files.createTempDirectory("rows").toFile();
        for (String v : new String[] {"a.mp4", "b.mp4"}) {
            // Both clips use rate 25, so a has 4 × 25 = 100 frames and b has 8 × 25 = 200 frames;
            // the trimming test depends on these counts. The helper's result must be 0.
            assertEquals(0, ffmpeg("-f", "lavfi", "-i", "testsrc=size=320x240:rate=25:duration=" + (v.equals("a.mp4") ? 4 : 8), "-pix_fmt",
                    "yuv420p", new File(dir, v).getPath()));
        }
        // A 320x240 orange-blue background with a filled green disc of radius 60 at the centre.
        // The point (70, 50) lies about 114 pixels from the centre, so it shows the non-gray
        // background that the thumbnail test watches.
        Mat m = new Mat(240, 320, org.opencv.core.CvType.CV_8UC3, new Scalar(40, 90, 200));
        Imgproc.circle(m, new Point(160, 120), 60, new Scalar(20, 220, 60), -1);
        Imgcodecs.imwrite(new File(dir, "c.jpg").getPath(), m);
        startFx();
        fx(() -> {
            view = new JobsViewBasic();
            // The ListView is put into the view's field by hand, and initialize() is then called
            // directly.
            list = view.fxListJobs = new ListView<>();
            view.initialize();
            a = new JobModel(JobFactory.getJob(new File(dir, "a.mp4").getPath()));
            b = new JobModel(JobFactory.getJob(new File(dir, "b.mp4").getPath()));
            c = new JobModel(JobFactory.getJob(new File(dir, "c.jpg").getPath()));
            list.getItems().addAll(a, b, c);
            // The list must be shown in a stage so that its cells exist for
            // lookupAll(".list-cell") to find.
            Stage s = new Stage();
            s.setScene(new Scene(list, 1100, 600));
            s.show();
            return null;
        });
    }

    /** The shown row of the job; the list also lays out rows in a hidden measuring cell. */
    private static Parent row(JobModel jm) throws Exception {
        return fx(() -> {
            for (Node n : list.lookupAll(".list-cell")) {
                ListCell<?> cell = (ListCell<?>) n;
                if (cell.getItem() == jm && cell.getParent().isVisible()) {
                    return (Parent) cell.getGraphic();
                }
            }
            // Null when no visible cell holds the job, for example when its row is scrolled out of
            // view.
            return null;
        });
    }

    @SuppressWarnings("unchecked")
    private static <T> T $(Parent row, String id) {
        // The cast is unchecked, so a wrong target type fails only where the result is assigned.
        // lookup gives null when no node has the id.
        return (T) row.lookup("#" + id);
    }

    private static void ok(Parent pop) throws Exception {
        fx(() -> {
            ((Button) pop.lookup("#fxBtnOk")).fire();
            return null;
        });
        // Without this wait, the next step could find the pop-over that is still closing.
        waitFor(() -> Window.getWindows().stream().noneMatch(w -> w instanceof PopOver && w.isShowing()));
    }

    private static void toggle(ToggleButton b, boolean on) throws Exception {
        fx(() -> {
            // fire() flips the selection and runs the action handler as a click would, so it is
            // called only when the state differs.
            if (b.isSelected() != on) {
                b.fire();
            }
            return null;
        });
    }

    @Test
    public void togglesAndPopOversSetTheFixes() throws Exception {
        Parent r = row(a);
        Job job = a.getJob();
        JobParts p = job.getJobParts();
        // The order here must match the order of the got array below, because got[i] is read for
        // plain[i].
        ToggleButton[] plain = {$(r, "fxTbSharpen"), $(r, "fxTbNoise"), $(r, "fxTbShake"), $(r, "fxTbFlicker"), $(r, "fxTbTiltShift"), $(r, "fxTbNoAudio")};
        for (int i = 0; i < plain.length; i++) {
            // Each toggle is turned on and then off, so every following toggle starts with the
            // earlier fixes disabled.
            for (boolean on : new boolean[] {true, false}) {
                toggle(plain[i], on);
                boolean[] got = {p.getSharpen().isEnabled(), p.getNoise().isEnabled(), p.getShake().isEnabled(),
                        p.getFlicker().isEnabled(), p.getTiltShift().isEnabled(), job.getOutputSettings().isRemoveAudio()};
                assertEquals(i + "", on, got[i]);
            }
        }
        toggle($(r, "fxTbFisheye"), true);
        Parent pop = popOver();
        String cam = fx(() -> {
            ChoiceBox<String> cb = (ChoiceBox<String>) pop.lookup("#fxCbCamera");
            // Picks the second entry, so the chosen camera differs from the first, which may be
            // the default.
            cb.getSelectionModel().select(1);
            return cb.getValue();
        });
        ok(pop);
        assertTrue(p.getFisheye().isEnabled());
        assertEquals(cam, p.getFisheye().getCamera().getDisplayName());

        toggle($(r, "fxTbExposure"), true);
        Parent pe = popOver();
        fx(() -> {
            ((Slider) pe.lookup(".slider")).setValue(1.5);
            return null;
        });
        ok(pe);
        assertTrue(p.getColor().isEnabled());
        assertEquals(1.5, p.getColor().getExposure(), 1e-9);

        toggle($(r, "fxTbRot"), true);
        Parent pr = popOver();
        fx(() -> {
            ((Slider) pr.lookup(".slider")).setValue(90);
            ((CheckBox) pr.lookup("#fxChkFlipH")).setSelected(true);
            return null;
        });
        ok(pr);
        assertTrue(p.getRotateCrop().isEnabled() && p.getRotateCrop().isFlipH());
        assertEquals(90, p.getRotateCrop().getAngle(), 1e-9);

        toggle($(r, "fxTbSpeed"), true);
        Parent ps = popOver();
        fx(() -> {
            ((ChoiceBox<String>) ps.lookup("#fxHbSpeed .choice-box")).setValue("2x");
            ((ChoiceBox<String>) ps.lookup("#fxHbFps .choice-box")).setValue("50");
            return null;
        });
        ok(ps);
        assertTrue(p.getSpeed().isEnabled());
        assertEquals(2, p.getSpeed().getSpeed(), 1e-9);
        assertEquals(50, job.getOutputSettings().getOutFps(), 1e-9);

        toggle($(r, "fxTbEffect"), true);
        Parent pf = popOver();
        fx(() -> {
            for (Node n : pf.lookupAll(".toggle-button")) {
                if ("Sepia".equals(((ToggleButton) n).getText())) {
                    ((ToggleButton) n).fire();
                }
            }
            return null;
        });
        ok(pf);
        assertTrue(p.getEffect().isEnabled());
        assertEquals("Sepia", p.getEffect().getEffectName());
        // Effect, rotation and exposure are switched off again. Fisheye and speed stay enabled on
        // job a.
        for (ToggleButton b : new ToggleButton[] {$(r, "fxTbEffect"), $(r, "fxTbRot"), $(r, "fxTbExposure")}) {
            toggle(b, false);
        }
        assertFalse(p.getEffect().isEnabled() || p.getRotateCrop().isEnabled() || p.getColor().isEnabled());
    }

    @Test
    public void photoThumbnailFollowsTheFixes() throws Exception {
        Parent r = row(c);
        ImageView tn = fx(() -> (ImageView) ((HBox) $(r, "fxHboxTnContainer")).getChildren().get(0));
        waitFor(() -> tn.getImage() != null);
        // The effect name is set on the model before the toggle, so turning the toggle on applies
        // Mono1 instead of whatever the pop-over would pick.
        c.getEffectName().set("Mono1");
        toggle($(r, "fxTbEffect"), true);
        fx(() -> {
            // Closes the pop-over that the toggle opened, without pressing its OK button.
            org.op.tools.fx.controls.popover.PopOverCreator.closeAllPops(true, false);
            return null;
        });
        waitFor(() -> {
            // ARGB packs blue in the low byte, then green, then red. The check is true once all
            // three are equal, i.e. the background pixel has turned gray.
            int c = tn.getImage().getPixelReader().getArgb(70, 50);
            return (c & 0xff) == ((c >> 8) & 0xff) && (c & 0xff) == ((c >> 16) & 0xff);
        });
    }

    @Test
    public void outputPopOverSetsOutputSettingsAndExpectedSize() throws Exception {
        Parent r = row(b);
        Job job = b.getJob();
        fx(() -> {
            ((Button) $(r, "fxBtnOutput")).fire();
            return null;
        });
        Parent pop = popOver();
        Label size = fx(() -> (Label) pop.lookup("#fxLbExpectedSize"));
        // Kept so the test can later show that the expected-size label changes after the settings
        // change.
        String before = fx(size::getText);
        String codec = fx(() -> {
            ChoiceBox<String> cb = (ChoiceBox<String>) pop.lookup("#fxCbFormat");
            cb.getSelectionModel().select(1);
            ((Slider) pop.lookup(".slider")).setValue(90);
            ((TextField) pop.lookup("#fxTxtWidth")).setText("160");
            return cb.getValue();
        });
        assertEquals(14, (int) fx(() -> ((HBox) pop.lookup("#fxHbHtml5")).getChildren().size()));
        ok(pop);
        assertEquals(codec, job.getOutputSettings().getOutCodec().getDisplayName());
        assertEquals(90, job.getOutputSettings().getQuality());
        assertEquals(160, job.getOutputSettings().getOutWidth());
        assertNotEquals(before, fx(size::getText));
    }

    @Test
    public void typedWidthKeepsTheAspectResetRestoresAndAPhotoTurnedBy90Exports() throws Exception {
        Parent r = row(c);
        fx(() -> {
            ((Button) $(r, "fxBtnOutput")).fire();
            return null;
        });
        Parent pop = popOver();
        TextField w = fx(() -> (TextField) pop.lookup("#fxTxtWidth"));
        fx(() -> {
            // The text is set as a user would type it, one step at a time, including the empty
            // field. The final 160 on the 320x240 photo gives a height of 160 × 240 / 320 = 120.
            for (String t : new String[] {"", "1", "16", "160"}) {
                w.setText(t);
            }
            return null;
        });
        assertEquals(new Size(160, 120), c.getJob().getOutputSettings().getOutSize());
        fx(() -> {
            ((Button) ((HBox) w.getParent()).getChildren().get(4)).fire();
            return null;
        });
        ok(pop);
        assertEquals(new Size(320, 240), c.getJob().getOutputSettings().getOutSize());
        c.getFixRotate().set(true);
        c.getRotAngle().set(90);
        // Turning on a 90° rotation leaves the output settings at 320x240, yet the exported image
        // below comes out as 240x320.
        assertEquals(new Size(320, 240), c.getJob().getOutputSettings().getOutSize());
        Mat out = Imgcodecs.imread(new JobProcessor(dir.getPath() + "/out").process(c.getJob(), true));
        // Rotation is turned off before the size assertion, so the shared photo model is restored
        // even if that assertion fails.
        c.getFixRotate().set(false);
        assertEquals(new Size(240, 320), out.size());
    }

    @Test
    public void trimmingSetsCutSectionZeroOfAllSelected() throws Exception {
        RangeSlider rs = fx(() -> {
            list.getSelectionModel().clearSelection();
            list.getSelectionModel().select(a);
            list.getSelectionModel().select(b);
            // a and b are both selected, so the range slider in a's row applies to both jobs.
            return (RangeSlider) row(a).lookup(".range-slider");
        });
        fx(() -> {
            rs.setLowValue(25);
            rs.setHighValue(75);
            return null;
        });
        assertEquals(25, a.getJob().getCutSections().get(0).getStartFrame());
        assertEquals(75, a.getJob().getCutSections().get(0).getEndFrame());
        assertEquals(25, b.getJob().getCutSections().get(0).getStartFrame());
        // b has 200 frames. Its start is 25, and its end is 175, which is 25 frames short of the
        // end, just as a's 75 is 25 short of its 100 frames.
        assertEquals(175, b.getJob().getCutSections().get(0).getEndFrame());
        // b's own row slider follows the change made through a's row.
        assertEquals(175, fx(() -> ((RangeSlider) row(b).lookup(".range-slider")).getHighValue()), 0);
    }

    @Test
    public void miniPlayerPlaysAndStopsWhenThePointerLeaves() throws Exception {
        Parent r = row(b);
        Job job = b.getJob();
        ImageView btn = $(r, "fxImgButton");
        // The player needs the first video frame to be loaded before play is started.
        waitFor(() -> ((ImageView) $(r, "fxImgVideo")).getImage() != null);
        int start = job.getPlayerCurrentFrame();
        fx(() -> {
            // The click handler is called directly with a null event instead of synthesising a
            // mouse click.
            btn.getOnMouseClicked().handle(null);
            return null;
        });
        waitFor(() -> job.getPlayerCurrentFrame() > start + 10);
        fx(() -> {
            // A MOUSE_EXITED event fired on the row stands in for the pointer leaving it.
            Event.fireEvent(r, new MouseEvent(MouseEvent.MOUSE_EXITED, 0, 0, 0, 0, MouseButton.NONE, 0, false, false,
                    false, false, false, false, false, false, false, false, null));
            return null;
        });
        // Gives the player time to stop. The frame must then stay the same for another 500 ms.
        Thread.sleep(300);
        int stopped = job.getPlayerCurrentFrame();
        Thread.sleep(500);
        assertEquals(stopped, job.getPlayerCurrentFrame());
        // A frame before the last one shows that playback stopped because the pointer left, not
        // because the clip reached its end.
        assertTrue(stopped < job.getFramesCount() - 1);
    }

    @Test
    public void droppingRowsReordersTheList() throws Exception {
        // Dropping c onto a puts c before a, which gives the order c, a, b.
        drop(list, a, c);
        // The items are copied on the FX thread so the comparison reads a stable list.
        assertEquals(Arrays.asList(c, a, b), fx(() -> FXCollections.observableArrayList(list.getItems())));
    }

    /** Drops the row of dragged onto the row of target, as dragging between the rows does. */
    public static void drop(ListView<JobModel> list, JobModel target, JobModel dragged) throws Exception {
        // The drag content is the dragged job's file name followed by a newline.
        String names = dragged.getJob().getFileName(false) + "\n";
        TKClipboard peer = (TKClipboard) Proxy.newProxyInstance(BasicRowsTest.class.getClassLoader(), new Class<?>[] {TKClipboard.class},
                (o, meth, args) -> meth.getReturnType() == boolean.class ? Boolean.TRUE
                        : meth.getName().equals("getContent") ? names : null);
        // The Dragboard constructor that takes a peer is not public, so it is reached through
        // reflection.
        Constructor<Dragboard> con = Dragboard.class.getDeclaredConstructor(TKClipboard.class);
        con.setAccessible(true);
        fx(() -> {
            Dragboard db = con.newInstance(peer);
            for (Node n : list.lookupAll(".list-cell")) {
                ListCell<JobModel> cell = (ListCell<JobModel>) n;
                if (cell.getItem() == target) {
                    // Only the cell holding target receives the drop, sent straight to its
                    // onDragDropped handler as a MOVE.
                    cell.getOnDragDropped().handle(new DragEvent(DragEvent.DRAG_DROPPED, db, 0, 0, 0, 0, TransferMode.MOVE,
                            null, cell, null));
                }
            }
            return null;
        });
    }
}
