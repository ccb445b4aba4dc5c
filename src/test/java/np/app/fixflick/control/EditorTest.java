/*
 * Drives the Advanced jobs view and its video editor through real widgets, using two generated
 * clips shared by every test. The one-time setup builds the clips, starts the app, shows the tab
 * pane and hands it both jobs. Most tests first call at, which selects a job, waits for the editor
 * and player to bind it, and parks playback on a chosen frame. The tests then call editor handlers
 * directly or fire cell buttons, and they check the job model, the shown image or the files
 * written. Tests share the static jobs, so a test that changes a setting puts it back before it
 * ends.
 */
package np.app.fixflick.control;

import static np.app.fixflick.FxTestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import javafx.collections.FXCollections;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.*;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.*;
import javafx.scene.layout.VBox;
import javafx.scene.robot.Robot;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.controlsfx.control.PopOver;

import com.sun.javafx.tk.TKClipboard;

import np.app.fixflick.FxAppLaunch;
import np.app.fixflick.model.CutSectionModel;
import np.app.fixflick.model.JobModel;

import org.junit.BeforeClass;
import org.junit.Test;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.controls.controlsfx.RangeSlider;
import org.op.video.converting.VideoAudioExtractor;
import org.op.video.filter.FormattedText;
import org.op.video.filter.TextOverlay;
import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.op.video.job.JobFactory;
import org.op.video.processor.ffmpeg.VideoPlayerFrameSaver;
import org.op.video.tools.FxCvTools;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/**
 * The Advanced view's editor: opening a job, the player, the preview, cut sections, frame and
 * sound export.
 */
public class EditorTest {
    /**
     * Temporary folder that holds the clips and the frame and sound files the tests write. It also
     * serves as the user home.
     */
    private static File dir;
    private static ViewTabs tabs;
    private static JobsViewAdvanced view;
    /**
     * Jobs for a.mp4 and b.mp4. They are created once and kept across tests, so changes made to
     * them carry over from one test to the next.
     */
    private static JobModel a, b;

    @BeforeClass
    public static void setUp() throws Exception {
        // Pointing user.home at a fresh folder keeps the app's stored settings apart from other
        // runs. The properties are set before the app starts so that it reads these values.
        dir = Files.createTempDirectory("editor").toFile();
        System.setProperty("user.home", dir.getPath());
        System.setProperty("checknewversion", "false");
        System.setProperty("urllicensecheck", "http://127.0.0.1:9/license");
        for (String v : new String[] {"a.mp4", "b.mp4"}) {
            // Each clip is a 4 s test pattern at 25 fps with a sine audio track, which gives 100
            // frames. An exit code of 0 shows that ffmpeg succeeded.
            assertEquals(0, ffmpeg("-f", "lavfi", "-i", "testsrc2=size=320x240:rate=25:duration=4", "-f", "lavfi", "-i", "sine=duration=4",
                    "-pix_fmt", "yuv420p", "-c:a", "aac", new File(dir, v).getPath()));
        }
        startFx();
        fx(() -> {
            new FxAppLaunch().start(new Stage());
            FxRootControl<ViewTabs> rc = FxTools.load(ViewTabs.FXML);
            tabs = rc.controller;
            view = tabs.getJobsViewAdvanced();
            // The Advanced tab is selected before the jobs arrive, so the Advanced view's list is
            // the one that opens the editor.
            tabs.fxTabPane.getSelectionModel().select(tabs.fxTabAdvanced);
            a = new JobModel(JobFactory.getJob(new File(dir, "a.mp4").getPath()));
            b = new JobModel(JobFactory.getJob(new File(dir, "b.mp4").getPath()));
            Stage s = new Stage();
            s.setScene(new Scene(rc.root, 1280, 800));
            s.show();
            // The jobs are handed over only after the stage is showing. The list then holds a and
            // b, and the editor starts on a.
            tabs.setJobs(FXCollections.observableArrayList(a, b));
            return null;
        });
    }

    /**
     * The editor open in the Advanced view, cast to the concrete class whose fields the tests
     * read. It is null until a job has been opened.
     */
    private static VideoEditor editor() {
        return (VideoEditor) view.getOpenEditor();
    }

    private static VideoPlayerV player() {
        return (VideoPlayerV) editor().getPlayer();
    }

    /** Opens job j paused at frame f, with the frame on screen. */
    private static VideoPlayerV at(JobModel j, int f) throws Exception {
        fx(() -> {
            view.fxListJobs.getSelectionModel().select(j);
            return null;
        });
        // Waits until the editor and the player both point at this job and an image is on screen.
        // Seeking any earlier could act on the previous job's player.
        waitFor(() -> editor() != null && editor().getJob() == j && player().getJob() == j.getJob() && player().fxImgVideo.getImage() != null);
        fx(() -> {
            // Stops playback first so the frame does not move on after the seek.
            player().stop();
            player().goToFrame(f, false);
            return null;
        });
        // The showing frame index is one ahead of the frame that was asked for. For example, at(a,
        // 20) waits for index 21.
        waitFor(() -> player().getShowingFrameIndex() == f + 1 && player().fxImgVideo.getImage() != null);
        return player();
    }

    /**
     * Converts the image to a Mat and resizes y in place to the same size. It then writes the
     * absolute difference into m and returns the mean of the first channel. Lower values mean
     * closer images, and y is changed by the call.
     */
    private static double diff(Image x, Mat y) {
        Mat m = FxCvTools.getMat(x);
        Imgproc.resize(y, y, m.size());
        Core.absdiff(m, y, m);
        return Core.mean(m).val[0];
    }

    /**
     * Sums the means of the first three channels, which gives a rough brightness figure for
     * comparing two images.
     */
    private static double lum(Image i) {
        double[] v = Core.mean(FxCvTools.getMat(i)).val;
        return v[0] + v[1] + v[2];
    }

    @Test
    public void selectingAJobOpensItInTheEditor() throws Exception {
        // The first job in the list opens by itself, so the test only waits for a to be shown
        // before switching to b.
        waitFor(() -> editor() != null && editor().getJob() == a && player().fxImgVideo.getImage() != null);
        fx(() -> {
            view.fxListJobs.getSelectionModel().select(b);
            return null;
        });
        waitFor(() -> editor().getJob() == b && player().getJob() == b.getJob() && player().fxImgVideo.getImage() != null);
    }

    @Test
    public void playPauseSeekStepMute() throws Exception {
        VideoPlayerV p = at(a, 0);
        fx(() -> {
            p.fxHandleBtnPlayPause();
            return null;
        });
        // Playback must be running and must already have passed frame 10 before it is paused
        // again.
        waitFor(() -> p.isPlaying() && p.getShowingFrameIndex() > 10);
        fx(() -> {
            p.fxHandleBtnPlayPause();
            return null;
        });
        // Both the player and its controller must report that playback has stopped. The two reads
        // 300 ms apart then prove that the frame no longer advances.
        waitFor(() -> !p.getController().isPlaying() && !p.isPlaying());
        Thread.sleep(300);
        int i = p.getShowingFrameIndex();
        Thread.sleep(300);
        assertEquals(i, p.getShowingFrameIndex());
        fx(() -> {
            // The press and release handlers frame the value change the way a user drag would, so
            // the seek happens on release.
            p.fxHandleSliderMousePressed();
            p.fxSlider.setValue(p.fxSlider.getMax() / 2);
            p.fxHandleSliderMouseReleased();
            return null;
        });
        // Half the slider maximum lands on frame 50, which shows as index 51.
        waitFor(() -> p.getShowingFrameIndex() == 51 && a.getJob().getPlayerCurrentFrame() == 50);
        // Right then Left then Left: from index 51 the index goes to 52, then 51, then 50. The
        // player's current frame ends at 49, one below the shown index.
        for (int want = 52; want >= 50; want--) {
            KeyCode k = want == 52 ? KeyCode.RIGHT : KeyCode.LEFT;
            fx(() -> {
                p.fxHandleKeyPressed(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", k, false, false, false, false));
                return null;
            });
            int w = want;
            waitFor(() -> p.getShowingFrameIndex() == w);
        }
        assertEquals(49, a.getJob().getPlayerCurrentFrame());
        fx(() -> {
            p.fxHandleBtnMute();
            return null;
        });
        // Each mute press swaps the button graphic between the sound-off and sound-on images. The
        // test compares the image objects by identity.
        waitFor(() -> ((ImageView) p.fxBtnMute.getGraphic()).getImage() == VideoPlayerV.IMG_SOUND_OFF);
        fx(() -> {
            p.fxHandleBtnMute();
            return null;
        });
        waitFor(() -> ((ImageView) p.fxBtnMute.getGraphic()).getImage() == VideoPlayerV.IMG_SOUND_ON);
    }

    @Test
    public void previewToggleShowsTheFrameWithAndWithoutFixes() throws Exception {
        VideoPlayerV p = at(a, 20);
        // How much brighter the displayed frame is than the unfiltered original. It is positive
        // once the colour fix with exposure 2.0 is applied.
        Callable<Double> bright = () -> lum(p.fxImgVideo.getImage()) - lum(p.getShowingImageOriginal());
        fx(() -> {
            a.getFixColors().set(true);
            a.getExposure().set(2.0);
            editor().updateFilterCacheAndShowCurrentFrameDelayed();
            return null;
        });
        // The whole frame, which follows the change's small quick previews.
        waitFor(() -> bright.call() > 20 && p.fxImgVideo.getImage().getWidth() == p.getShowingImageOriginal().getWidth());
        fx(() -> {
            view.fxChkPreview.setSelected(false);
            view.fxHandleChkPreview();
            return null;
        });
        // With preview off, the view shows the original image object itself and not a filtered
        // copy.
        assertTrue(fx(() -> p.fxImgVideo.getImage() == p.getShowingImageOriginal()));
        fx(() -> {
            view.fxChkPreview.setSelected(true);
            view.fxHandleChkPreview();
            return null;
        });
        waitFor(() -> bright.call() > 20);
        // Turns the colour fix off again so later tests on the shared job a see unfiltered frames.
        fx(() -> {
            a.getFixColors().set(false);
            return null;
        });
    }

    /**
     * The visible cell that shows the given cut section in the editor's section list.
     */
    private static Node cellOf(CutSectionModel m) throws Exception {
        return cellOf(editor().fxListCutSections, m);
    }

    /** The shown cell of the item, or null. */
    private static Node cellOf(ListView<?> list, Object item) {
        // Only cells that are visible count, because a list can keep hidden cells that still hold
        // an item.
        for (Node n : list.lookupAll(".list-cell")) {
            if (((ListCell<?>) n).getItem() == item && n.isVisible()) {
                return n;
            }
        }
        return null;
    }

    /**
     * Fires every button in the section cell's graphic whose text equals label. An empty label
     * matches the untitled button, which these tests use to toggle the section on and off.
     */
    private static void fire(CutSectionModel m, String label) throws Exception {
        fx(() -> {
            // The cell's graphic must be a Parent whose direct children include the buttons.
            // Buttons nested deeper are not searched.
            for (Node n : ((Parent) ((ListCell<?>) cellOf(m)).getGraphic()).getChildrenUnmodifiable()) {
                if (n instanceof ButtonBase && label.equals(((Labeled) n).getText())) {
                    ((ButtonBase) n).fire();
                }
            }
            return null;
        });
    }

    @Test
    public void cutSectionsAddSetDisableReorder() throws Exception {
        at(a, 10);
        VideoEditor e = editor();
        fx(() -> {
            // Adding a section gives two. The new one is second, and the test sets its start and
            // end.
            e.fxHandleBtnAddSection();
            return null;
        });
        CutSectionModel s1 = e.getCutSections().get(0), s2 = e.getCutSections().get(1);
        waitFor(() -> cellOf(s2) != null && !e.fxRbSectMerged.isDisable());
        // csstart at frame 10 stores start 10, and csend after moving to frame 30 stores end 31.
        // The end matches the showing index, while the start matches the frame number.
        fire(s2, JavaApplication.getLabel("csstart"));
        at(a, 30);
        fire(s2, JavaApplication.getLabel("csend"));
        CutSection c1 = s1.getCutSection(), c2 = s2.getCutSection();
        assertEquals(Arrays.asList(10, 31), Arrays.asList(c2.getStartFrame(), c2.getEndFrame()));
        fire(s1, "");
        assertFalse(c1.isEnabled());
        assertTrue(c2.isEnabled());
        // Drag content made of s2's identity hash followed by a newline. The drop handler on s1's
        // cell receives it through the clipboard's getContent.
        String drag = System.identityHashCode(s2) + "\n";
        // The proxy clipboard answers true to every boolean method, returns the drag text from
        // getContent and returns null for everything else.
        TKClipboard peer = (TKClipboard) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {TKClipboard.class},
                (o, meth, args) -> meth.getReturnType() == boolean.class ? Boolean.TRUE : meth.getName().equals("getContent") ? drag : null);
        // Dragboard's constructor that takes a TKClipboard is not public, so it is opened through
        // reflection.
        Constructor<Dragboard> con = Dragboard.class.getDeclaredConstructor(TKClipboard.class);
        con.setAccessible(true);
        fx(() -> {
            Node cell = cellOf(s1);
            // Calls the drop handler of s1's cell directly with a MOVE drop whose gesture source
            // is that cell.
            cell.getOnDragDropped().handle(new DragEvent(DragEvent.DRAG_DROPPED, con.newInstance(peer), 0, 0, 0, 0, TransferMode.MOVE, null, cell, null));
            return null;
        });
        // After the drop, s2's section comes before s1's in the job's own list.
        assertEquals(Arrays.asList(c2, c1), a.getJob().getCutSections().getList());
    }

    @Test
    public void saveFrameWritesTheShownFrame() throws Exception {
        VideoPlayerV p = at(a, 40);
        File f = new File(dir, "frame.png"), next = new File(dir, "next.png");
        // The showing index minus one is the frame on screen. Frame f is saved from that frame and
        // next from the one after it.
        new VideoPlayerFrameSaver().saveFrame(a.getJob(), p.getShowingFrameIndex() - 1, false, f);
        new VideoPlayerFrameSaver().saveFrame(a.getJob(), p.getShowingFrameIndex(), false, next);
        Image shown = fx(p::getShowingImageOriginal);
        // The saved file must match the displayed original more closely than the neighbouring
        // frame does.
        assertTrue(diff(shown, Imgcodecs.imread(f.getPath())) < diff(shown, Imgcodecs.imread(next.getPath())));
    }

    @Test
    public void exportAudioWritesTheSoundTrack() throws Exception {
        VideoAudioExtractor vae = new VideoAudioExtractor(a.getJob());
        // The file extension comes from the extractor, so the name fits the audio format it
        // writes.
        File f = new File(dir, "sound." + vae.getExtension());
        CountDownLatch done = new CountDownLatch(1);
        fx(() -> {
            FxRootControl<SimpleProgress> rc = FxTools.load("/np/app/fixflick/view/SimpleProgress.fxml");
            // The progress dialog runs the extraction. The callback passed to show counts the
            // latch down, and the test thread waits on that latch before probing the file.
            rc.controller.setRun(() -> vae.extractAudio(f));
            rc.controller.show(rc, "", false, done::countDown);
            return null;
        });
        done.await();
        // ffprobe prints one codec type per stream. Trimmed output of exactly audio means the file
        // has a single stream and that stream is audio.
        Process pr = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_type", "-of", "csv=p=0", f.getPath()).start();
        assertEquals("audio", new String(pr.getInputStream().readAllBytes()).trim());
    }

    @Test
    public void draggedSectionRangeIsStoredAndEnableBoxWorks() throws Exception {
        at(b, 10);
        CutSectionModel s = editor().getCutSections().get(0);
        // The range slider inside the first section's cell of job b.
        RangeSlider rs = fx(() -> (RangeSlider) cellOf(s).lookup(".range-slider"));
        // The Robot moves the real pointer, so hover tooltips and thumb presses behave as they do
        // for a user.
        Robot r = fx(Robot::new);
        // The pointer enters the slider on the low thumb, so the range tooltip shows before the press.
        fx(() -> {
            ((Stage) rs.getScene().getWindow()).toFront();
            // Screen coordinates of the low thumb's centre, where the pointer is placed.
            Bounds th = rs.getLowThumb().localToScreen(rs.getLowThumb().getBoundsInLocal());
            r.mouseMove(th.getCenterX(), th.getCenterY());
            return null;
        });
        // Waits for the range PopOver, whose content is a VBox, to be showing.
        waitFor(() -> Window.getWindows().stream().anyMatch(w -> w instanceof PopOver p && p.isShowing() && p.getContentNode() instanceof VBox));
        fx(() -> {
            r.mousePress(MouseButton.PRIMARY);
            return null;
        });
        Thread.sleep(300);
        fx(() -> {
            // Moves horizontally to the middle of the track and keeps the current height. The
            // pauses give the slider time to register the press and the drag.
            Bounds t = rs.lookup(".track").localToScreen(rs.lookup(".track").getBoundsInLocal());
            r.mouseMove(t.getCenterX(), r.getMouseY());
            return null;
        });
        Thread.sleep(300);
        fx(() -> {
            r.mouseRelease(MouseButton.PRIMARY);
            return null;
        });
        // The track middle corresponds to about frame 50 of the 100-frame clip, and two frames
        // either way are allowed.
        waitFor(() -> Math.abs(s.getCutSection().getStartFrame() - 50) <= 2);
        // The untitled button disables the section. The second press turns it back on for later
        // tests.
        fire(s, "");
        assertFalse(s.getCutSection().isEnabled());
        fire(s, "");
    }

    @Test
    public void sectionFiltersPreviewOnAJobWithTextOverlay() throws Exception {
        VideoPlayerV p = at(b, 80);
        CutSectionModel s = editor().getCutSections().get(0);
        CutSection cs = s.getCutSection();
        Job j = b.getJob();
        fx(() -> {
            // A text overlay running from frame 0 to Integer.MAX_VALUE covers every frame of the
            // job.
            j.getJobParts().getText().add(new TextOverlay(j, new FormattedText(j, "Hi"), 0, Integer.MAX_VALUE));
            j.getJobParts().getText().setEnabled(true);
            // The Mono1 effect is enabled on the section's own parts and not on the job.
            cs.getJobParts().getEffect().setEffectName("Mono1");
            cs.getJobParts().getEffect().setEnabled(true);
            return null;
        });
        // Pressing cscustom switches the section to its own filters. The job's text must still
        // reach the merged parts, as the count of one shows.
        fire(s, JavaApplication.getLabel("cscustom"));
        fx(() -> {
            editor().updateFilterCacheAndShowCurrentFrameDelayed();
            return null;
        });
        assertEquals(1, cs.getMergedJobParts().getText().getTextList().size());
        waitFor(() -> {
            Mat m = FxCvTools.getMat(p.fxImgVideo.getImage());
            // In HSV the second channel is saturation, and a mean below 5 shows the previewed
            // frame has gone grey.
            Imgproc.cvtColor(m, m, Imgproc.COLOR_BGR2HSV);
            return Core.mean(m).val[1] < 5;
        });
    }

    @Test
    public void advancedSectionEditLeavesOtherJobs() throws Exception {
        fx(() -> {
            // Selecting every job in the Basic view before returning to Advanced sets up the case
            // where several jobs are selected at once.
            tabs.fxTabPane.getSelectionModel().select(tabs.fxTabBasic);
            tabs.getJobsViewBasic().fxListJobs.getSelectionModel().selectAll();
            tabs.fxTabPane.getSelectionModel().select(tabs.fxTabAdvanced);
            return null;
        });
        CutSection other = b.getJob().getCutSections().get(0);
        int start = other.getStartFrame(), end = other.getEndFrame();
        at(a, 90);
        // The csend press at frame 90 stores 91 on a's first section. b's first section must keep
        // the bounds recorded before the press.
        fire(editor().getCutSections().get(0), JavaApplication.getLabel("csend"));
        assertEquals(91, a.getJob().getCutSections().get(0).getEndFrame());
        assertEquals(Arrays.asList(start, end), Arrays.asList(other.getStartFrame(), other.getEndFrame()));
    }

    @Test
    public void aBasicRowChangeSurvivesAChangeInTheAdvancedPanel() throws Exception {
        at(a, 10);
        VideoEditor e = editor();
        fx(() -> {
            tabs.fxTabPane.getSelectionModel().select(tabs.fxTabBasic);
            return null;
        });
        // waitFor keeps polling until the lambda returns a non-null value, here the sharpen toggle
        // in a's row of the Basic list, and then returns that value.
        ToggleButton t = waitFor(() -> {
            Node row = cellOf(tabs.getJobsViewBasic().fxListJobs, a);
            return row == null ? null : (ToggleButton) row.lookup("#fxTbSharpen");
        });
        // The sharpen state expected after one press of the toggle.
        boolean on = !a.getJob().getJobParts().getSharpen().isEnabled();
        fx(() -> {
            t.fire();
            tabs.fxTabPane.getSelectionModel().select(tabs.fxTabAdvanced);
            // Changes quality in the Advanced filters panel right after the Basic change. Both
            // values must end up on the job.
            e.getFiltersPanel().sldtxtQuality.fxSlider.setValue(50);
            return null;
        });
        // The editor instance must stay the same, so the Advanced panel was not rebuilt.
        assertSame(e, editor());
        waitFor(() -> a.getJob().getOutputSettings().getQuality() == 50);
        assertEquals(on, a.getJob().getJobParts().getSharpen().isEnabled());
    }
}
