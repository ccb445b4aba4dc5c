/*
 * Tests the Advanced filters panel against one job made from a generated two-second clip and saved
 * through the job persistor. The setup builds a player subclass whose current image is always the
 * same uniform frame. It also builds an editor proxy that counts preview requests and returns only
 * that player. The panel is bound to this editor, wrapped in its button bar and shown for the job.
 * Tests change controls directly or through synthetic mouse drags. They then check the job's
 * parts, the reloaded saved settings, the processed frame, and which filter buttons the wrap
 * shows.
 */
package np.app.fixflick.control;

import static np.app.fixflick.FxTestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.event.Event;
import javafx.event.EventType;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Slider;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import np.app.fixflick.TestApp;
import np.app.fixflick.db.JobPersistor;
import np.app.fixflick.model.CutSectionModel;
import np.app.fixflick.model.JobModel;

import org.junit.BeforeClass;
import org.junit.Test;
import org.op.opencv.CvLib;
import org.op.opencv.effects.EffectsLibrary;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.numbers.Rectangle4d;
import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.op.video.job.JobFactory;
import org.op.video.job.jobparts.JobParts;
import org.op.video.processor.Image2Process;
import org.op.video.tools.FxCvTools;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;

/**
 * The Advanced view's filters panel bound to a job: each control group, the white balance pick,
 * rotate/crop and tilt-shift dragging, a cut section's own filters.
 */
public class FiltersPanelTest {
    /**
     * Path of the generated clip. It is used again to reload the job from storage and to place the
     * photo file next to it.
     */
    private static String path;
    private static Job job;
    private static JobModel jm;
    private static FiltersPanel fp;
    private static FiltersPanelWrap wrap;
    private static PlayerAnchorPane player;
    /**
     * A uniform 320x240 frame of one colour that every preview and processing call uses.
     */
    private static Mat frame;
    /**
     * Counts every editor call whose name begins with updateFilterCache, so tests can see that a
     * control change asked for a preview.
     */
    private static final AtomicInteger previews = new AtomicInteger();

    @BeforeClass
    public static void setUp() throws Exception {
        TestApp.start();
        CvLib.loadLibrary();
        frame = new Mat(240, 320, CvType.CV_8UC3, new Scalar(120, 170, 230));
        path = new File(Files.createTempDirectory("fp").toFile(), "v.mp4").getPath();
        assertEquals(0, ffmpeg("-f", "lavfi", "-i", "testsrc=size=320x240:rate=25:duration=2", "-pix_fmt", "yuv420p", path));
        startFx();
        job = JobFactory.getJob(path, JobPersistor.getInstance());
        jm = new JobModel(job);
        fx(() -> {
            ImageView view = new ImageView(FxCvTools.getImage(frame));
            // The overrides return the fixed frame and view and do nothing when asked to filter.
            // The panel's previews therefore work without a running video player.
            player = new PlayerAnchorPane() {
                public void setJob(JobModel j) { }
                public Image2Process getCurrentImage() { return new Image2Process(0, 10, frame, FiltersPanelTest.job); }
                public Image getShowingImageOriginal() { return view.getImage(); }
                protected void applyFilters() { }
                protected ImageView getMainImageView() { return view; }
                protected void updateFiltersQuick() { }
            };
            // Starts the image data that the panel's pickers read from the player.
            player.initImageDataProviding();
            // The proxy returns the player for getPlayer and null for every other method.
            IEditor editor = (IEditor) Proxy.newProxyInstance(IEditor.class.getClassLoader(), new Class[] {IEditor.class}, (p, m, a) -> {
                if (m.getName().startsWith("updateFilterCache")) {
                    previews.incrementAndGet();
                }
                return m.getName().equals("getPlayer") ? player : null;
            });
            fp = (FiltersPanel) FiltersPanel.getNewFiltersPanel().controller;
            fp.setEditor(editor);
            FxRootControl<FiltersPanelWrap> w = FxTools.load(FiltersPanelWrap.FXML);
            wrap = w.controller;
            // The panel is bound into the wrap before the job is set, so the wrap's buttons
            // reflect the job.
            wrap.bindPanel(fp, false);
            fp.setJob(jm);
            Stage s = new Stage();
            s.setScene(new Scene(w.root, 400, 700));
            s.show();
            return null;
        });
    }

    /**
     * Fires a primary-button event at x, y as both scene and screen coordinates, with the primary
     * button flagged down and one click.
     */
    private static void mouse(Node n, EventType<MouseEvent> type, double x, double y) {
        Event.fireEvent(n, new MouseEvent(type, x, y, x, y, MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, false,
                false, true, null));
    }

    /**
     * Press at (100, 100), a single drag to the offset, then release there. The handlers see one
     * movement of dx, dy.
     */
    private static void drag(Node n, double dx, double dy) {
        mouse(n, MouseEvent.MOUSE_PRESSED, 100, 100);
        mouse(n, MouseEvent.MOUSE_DRAGGED, 100 + dx, 100 + dy);
        mouse(n, MouseEvent.MOUSE_RELEASED, 100 + dx, 100 + dy);
    }

    /**
     * Inside waitFor the button is fired again until it is in the selected-filter box. The pane
     * counts as shown once it belongs to a scene.
     */
    private static void show(javafx.scene.control.Button b, Node pane) throws Exception {
        waitFor(() -> {
            if (!wrap.fxVbSelectedFilter.getChildren().contains(b)) {
                b.fire();
            }
            return pane.getScene() != null;
        });
    }

    @Test
    public void eachControlGroupChangesTheJobItsSavedSettingsAndTheFrame() throws Exception {
        // The frame processed with the job's settings before any change, used as the reference for
        // the colour check.
        Mat before = new Image2Process(0, 10, frame, job).process();
        int asked = previews.get();
        String effect = new EffectsLibrary().getEffectNames().get(0);
        fx(() -> {
            // Ticks the fix box of every group so that each part's values apply.
            for (CheckBox c : new CheckBox[] {fp.fxColorChkFix, fp.fxColorChkAuto, fp.fxSharpChkFix, fp.fxShakeChkFix, fp.fxFlickerChkFix,
                    fp.fxRotChkFix, fp.fxRotChkFlipH, fp.fxChkText, fp.fxTiltShiftChkFix, fp.fxRoundedChkFix, fp.fxEffectChkFix, fp.fxWatermarkChk,
                    fp.fxAudioChkMute, fp.fxMetaChk}) {
                c.setSelected(true);
            }
            fp.sldtxtExposure.fxSlider.setValue(1.5);
            fp.sldtxtTemp.fxSlider.setValue(30);
            fp.fxColorSldLevels.fxSlider.setLowValue(0.1);
            fp.sldtxtSharpness.fxSlider.setValue(8);
            fp.sldtxtShake.fxSlider.setValue(50);
            fp.sldTxtFlickerWindow.fxSlider.setValue(6);
            fp.sldtxtTiltShiftStrength.fxSlider.setValue(70);
            fp.sldtxtRoundedRadius.fxSlider.setValue(10);
            fp.effectSelector.selectedEffectProperty().set(effect);
            fp.fxFisheyeCbCamera.getSelectionModel().select(1);
            fp.sldtxtQuality.fxSlider.setValue(50);
            fp.fxTxtMetaTitle.setText("Holiday");
            fp.fxTxtNewText.setText("Hello");
            fp.fxHandleBtnAddText();
            return null;
        });
        JobParts p = job.getJobParts();
        assertTrue(p.getColor().isEnabled() && p.getColor().isAutoLevels() && p.getSharpen().isEnabled() && p.getRotateCrop().isFlipH()
                && p.getEffect().isEnabled() && p.getWatermark().isEnabled() && p.getText().isEnabled() && job.getOutputSettings().isRemoveAudio());
        assertEquals(0.1, p.getColor().getLevelsLow(), 1e-9);
        // Shake slider 50 must be stored as sensitivity 1.0, and sharpness slider 8 as strength
        // 2.0.
        assertEquals(1.0, p.getShake().getSensitivity(), 1e-9);
        assertEquals(6, p.getFlicker().getWindow());
        assertEquals(70, p.getTiltShift().getStrength());
        assertEquals(effect, p.getEffect().getEffectName());
        assertEquals(fp.fxFisheyeCbCamera.getValue(), p.getFisheye().getCamera().getDisplayName());
        assertEquals("Hello", p.getText().getTextList().get(0).getText().getText());
        // At least one change must have asked the editor for a new preview.
        assertTrue(previews.get() > asked);
        double[] a = Core.mean(new Image2Process(0, 10, frame, job).process()).val, b = Core.mean(before).val;
        // The processed frame's channel means must move by more than 50 in total once all the
        // fixes apply.
        assertTrue(Math.abs(a[0] - b[0]) + Math.abs(a[1] - b[1]) + Math.abs(a[2] - b[2]) > 50);

        // Waits for pending saves and then reloads the job with the factory cache off, so the
        // values come from storage. The cache is turned back on straight after, for the other
        // tests.
        JobPersistor.getInstance().waitForFinish();
        Thread.sleep(300);
        JobFactory.useCache = false;
        Job again = JobFactory.getJob(path, JobPersistor.getInstance());
        JobFactory.useCache = true;
        assertEquals(1.5, again.getJobParts().getColor().getExposure(), 1e-9);
        assertEquals(30, again.getJobParts().getColor().getTemp());
        assertEquals(2.0, again.getJobParts().getSharpen().getStrength(), 1e-9);
        assertTrue(again.getJobParts().getColor().isAutoLevels());
        assertEquals(50, again.getOutputSettings().getQuality());
        assertEquals("Holiday", again.getOutputSettings().getMeta().getTitle());

        show(wrap.fxBtnSharpen, fp.fxApSharp);
        // Showing sharpen puts that group's controls, including its fix box, into the wrap's
        // filter pane.
        assertTrue(fx(() -> wrap.fxVbFilterPane.getChildren().contains(fp.fxSharpChkFix)));
    }

    @Test
    public void whiteBalancePickSetsTempAndTint() throws Exception {
        // The exposure button opens the colour group, which holds the white balance pick.
        show(wrap.fxBtnExposure, fp.fxApColor);
        fx(() -> {
            fp.fxHandleBtnWbPick();
            return null;
        });
        popOver();
        fx(() -> {
            // The frame has the same colour everywhere, so the pick at 160, 120 reads its colour.
            // That colour has a red value higher than green and blue, and the pick must give
            // negative temp and tint.
            mouse(player.getMainImageView(), MouseEvent.MOUSE_MOVED, 160, 120);
            mouse(player.getMainImageView(), MouseEvent.MOUSE_CLICKED, 160, 120);
            return null;
        });
        int temp = job.getJobParts().getColor().getTemp(), tint = job.getJobParts().getColor().getTint();
        assertTrue(temp < 0 && tint < 0);
        // The temp slider must update to match the value stored on the job.
        waitFor(() -> fp.sldtxtTemp.fxSlider.getValue() == temp);
    }

    @Test
    public void rotateCropAndTiltShiftDragsSetTheirParts() throws Exception {
        show(wrap.fxBtnRot, fp.fxApRotCrop);
        fx(() -> {
            fp.fxHandleBtnRotCrop();
            return null;
        });
        Parent pop = popOver();
        fx(() -> {
            // Dragging the bottom-right handle up and left narrows the crop below 0.8 of the
            // width. Dragging the rectangle right moves its x above 0.05.
            drag(pop.lookup("#fxBtnCropBR"), -120, -60);
            drag(pop.lookup("#fxRectCrop"), 40, 10);
            return null;
        });
        assertTrue(job.getJobParts().getRotateCrop().getCropRect().w < 0.8);
        assertTrue(job.getJobParts().getRotateCrop().getCropRect().x > 0.05);
        // With the aspect kept, the top-left corner dragged past the top leaves the rectangle where it was.
        double y = job.getJobParts().getRotateCrop().getCropRect().y;
        fx(() -> {
            drag(pop.lookup("#fxBtnCropTL"), -300, -300);
            return null;
        });
        assertEquals(y, job.getJobParts().getRotateCrop().getCropRect().y, 1e-9);
        // Unticked, a vertical drag of the bottom-right corner changes the height alone.
        CheckBox lock = (CheckBox) pop.lookup("#fxChkLock");
        double[] wh = fx(() -> {
            lock.setSelected(false);
            Rectangle4d r = job.getJobParts().getRotateCrop().getCropRect();
            drag(pop.lookup("#fxBtnCropBR"), 0, -40);
            Rectangle4d d = job.getJobParts().getRotateCrop().getCropRect();
            // The aspect lock is ticked again so later drags keep the aspect.
            lock.setSelected(true);
            return new double[] {r.w, r.h, d.w, d.h};
        });
        // Width is unchanged while height shrinks by more than 0.05.
        assertEquals(wh[0], wh[2], 1e-9);
        assertTrue(wh[3] < wh[1] - 0.05);

        show(wrap.fxBtnTiltShift, fp.fxApTiltShift);
        // Waits until the tilt-shift control is bound to the job's part before dragging.
        waitFor(() -> fp.tiltShift.getTiltShift() != null);
        double x = job.getJobParts().getTiltShift().getX(), a = job.getJobParts().getTiltShift().getAlpha();
        fx(() -> {
            // Moving the centre handle right raises x by more than 0.05, and dragging the left
            // handle raises alpha.
            drag(fp.fxBtnTsCenter, 26, 0);
            return null;
        });
        fx(() -> {
            drag(fp.fxBtnTsLeft, 20, 0);
            return null;
        });
        assertTrue(job.getJobParts().getTiltShift().getX() > x + 0.05);
        assertTrue(job.getJobParts().getTiltShift().getAlpha() > a);
        // Repeated previews observe the job once.
        int[] n = fx(() -> {
            fp.tiltShift.updatePreview(new Image2Process(0, 10, frame, job));
            int once = job.observersDataChanged.size();
            fp.tiltShift.updatePreview(new Image2Process(0, 10, frame, job));
            return new int[] {once, job.observersDataChanged.size()};
        });
        assertEquals(n[0], n[1]);
    }

    @Test
    public void anotherJobKeepsTheChosenFilterAndAPhotoHidesVideoFilters() throws Exception {
        // A JPEG of the test frame next to the clip becomes a photo job.
        File img = new File(new File(path).getParent(), "p.jpg");
        Imgcodecs.imwrite(img.getPath(), frame);
        JobModel photo = new JobModel(JobFactory.getJob(img.getPath(), JobPersistor.getInstance()));
        show(wrap.fxBtnSharpen, fp.fxApSharp);
        // Opacity 1 marks sharpen as the chosen filter before jobs are switched.
        waitFor(() -> wrap.fxBtnSharpen.getOpacity() == 1);
        // The shake button shows only for the video job. Option 74 must keep toggleSharp after
        // each switch, so the chosen filter carries over.
        for (JobModel j : new JobModel[] {photo, jm}) {
            assertEquals(j == jm, fx(() -> {
                fp.setJob(j);
                return wrap.fxFpButtons.getChildren().contains(wrap.fxBtnShake) && wrap.fxBtnShake.isVisible();
            }));
            assertEquals("toggleSharp", AppOptionsStore.getInstance().getOption(74));
        }
    }

    @Test
    public void aCutSectionsOwnFiltersStayOnTheSection() throws Exception {
        CutSection cs = job.getCutSections().get(0);
        // With merging on, the section's own parts are combined with the job's parts.
        cs.setMergeOwnJobPartsWithJob(true);
        double jobExposure = job.getJobParts().getColor().getExposure();
        fx(() -> {
            FiltersPanelPopup.show(new CutSectionModel(cs, jm), null);
            return null;
        });
        // The popup is found as the first showing Stage that has a title.
        Parent root = fx(() -> Window.getWindows().stream().filter(w -> w instanceof Stage && ((Stage) w).getTitle() != null && w.isShowing())
                .map(w -> w.getScene().getRoot()).findFirst().get());
        waitFor(() -> root.lookup("#fxColorChkFix") != null);
        fx(() -> {
            ((CheckBox) root.lookup("#fxColorChkFix")).setSelected(true);
            ((Slider) root.lookup("#sldtxtExposure").lookup(".slider")).setValue(-2);
            return null;
        });
        // The section's own and merged exposure become -2, while the job's exposure keeps the
        // value it had before.
        assertTrue(cs.getJobParts().getColor().isEnabled());
        assertEquals(-2, cs.getJobParts().getColor().getExposure(), 1e-9);
        assertEquals(-2, cs.getMergedJobParts().getColor().getExposure(), 1e-9);
        assertEquals(jobExposure, job.getJobParts().getColor().getExposure(), 1e-9);
    }
}
