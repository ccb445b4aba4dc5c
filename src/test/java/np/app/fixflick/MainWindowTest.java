/*
 * Starts the full main window with a temporary home folder and a folder of generated media, then
 * drives it from the test thread through FxTestSupport.fx. The tests cover opening files from
 * arguments, from drops and from the restored list; copy, paste, reset, undo and redo of a job's
 * fixes; hint bubbles; deleting jobs; and the missing-ffmpeg path, which runs main in a child JVM.
 * All tests share one stage and scene, so most of them first clear the job list, and the hint
 * tests reset the hints they rely on.
 */
package np.app.fixflick;

import static np.app.fixflick.FxTestSupport.ffmpeg;
import static np.app.fixflick.FxTestSupport.fx;
import static np.app.fixflick.FxTestSupport.startFx;
import static np.app.fixflick.FxTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TabPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;

import np.app.fixflick.control.BasicRowsTest;
import np.app.fixflick.control.ListWidgetJobsViewBasic;
import np.app.fixflick.db.JobPersistor;
import np.app.fixflick.hints.FxAppHint;
import np.app.fixflick.hints.HintDragHere;
import np.app.fixflick.model.JobModel;
import np.app.fixflick.view.ListCellJobsViewBasic;

import org.controlsfx.control.PopOver;
import org.junit.BeforeClass;
import org.junit.Test;
import org.op.tools.app.JavaApplication;
import org.op.tools.db.options.MiscDataStore;
import org.op.tools.fx.controls.popover.HintedControl;
import org.op.video.job.SavedJobData;

/**
 * The main window started as FxAppLaunch does, with its data in a temporary home folder.
 */
public class MainWindowTest
{
    /**
     * Set as user.home before the window starts, so the app's database and options are created
     * under it.
     */
    private static File home;
    /**
     * Holds the generated JPEGs and short MP4 that the tests open.
     */
    private static File media;
    private static Stage stage;
    private static RootScene scene;

    @BeforeClass
    public static void start() throws Exception
    {
        media = Files.createTempDirectory("vmmedia").toFile();
        // Distinct names let each test check the list order by file name.
        for (String n : new String[] {"p1", "p2", "p3", "d2", "d1", "d3", "e1", "e2", "r1", "r2"})
        {
            assertEquals(0, ffmpeg("-f", "lavfi", "-i", "testsrc=size=160x120", "-frames:v", "1", new File(media, n + ".jpg").getPath()));
        }
        // A 2-second 320x240 video; yuv420p is the pixel format most decoders read.
        assertEquals(0, ffmpeg("-f", "lavfi", "-i", "testsrc=size=320x240:duration=2", "-pix_fmt", "yuv420p", f("v.mp4").getPath()));
        launch();
    }

    private static void launch() throws Exception
    {
        home = Files.createTempDirectory("vmhome").toFile();
        // Must be set before the window starts, or the app would use the real home folder.
        System.setProperty("user.home", home.getPath());
        System.setProperty("checknewversion", "false");
        // Licence checks go to a local address instead of the network; the first test expects the
        // licence box to show DEMO.
        System.setProperty("urllicensecheck", "http://127.0.0.1:9/license");
        startFx();
        // The stage must be created and started on the JavaFX thread.
        fx(() -> {
            stage = new Stage();
            new FxAppLaunch().start(stage);
            scene = (RootScene) stage.getScene();
            return null;
        });
    }

    private static File f(String name)
    {
        return new File(media, name);
    }

    private static List<String> names(List<JobModel> jobs)
    {
        List<String> n = new ArrayList<>();
        // Keeps only file names, so results compare with short literal lists.
        for (JobModel jm : jobs) n.add(new File(jm.getJob().getFileName()).getName());
        return n;
    }

    @Test
    public void windowStartsWithItsPartsAndDatabase() throws Exception
    {
        assertEquals("Vidmend Video Improve", fx(stage::getTitle));
        for (String id : new String[] {"#fxBtnOpen", "#fxBtnCopy", "#fxTabPane", "#fxListJobs", "#fxBtnStart", "#fxBtnOutFolder", "#fxPaneOverlay"})
        {
            assertTrue(id, fx(() -> scene.getRoot().lookup(id) != null));
        }
        // The database file already exists in the temporary home right after the start.
        assertTrue(new File(home, ".vidmend/vidmend.db3").isFile());
        // The licence box is polled rather than checked once.
        waitFor("licence box shows DEMO", () -> {
            for (Node n : scene.getRoot().lookup("#fxHbLicense").lookupAll(".label"))
            {
                if ("DEMO".equals(((Label) n).getText())) return true;
            }
            return false;
        });
    }

    @Test
    public void argumentsOpenAsJobsSkippingMissingFiles() throws Exception
    {
        fx(() -> {
            // The missing path is dropped, and the other two keep their argument order.
            scene.loadFilesList(new String[] {f("p2.jpg").getPath(), f("gone.jpg").getPath(), f("p1.jpg").getPath()});
            return null;
        });
        List<String> all = fx(() -> names(scene.getAllJobs()));
        assertTrue(all.containsAll(Arrays.asList("p2.jpg", "p1.jpg")));
        assertTrue(all.indexOf("p2.jpg") < all.indexOf("p1.jpg"));
        assertFalse(all.contains("gone.jpg"));
    }

    @Test
    public void droppedFilesOpenInNameOrderAndSelected() throws Exception
    {
        List<String> sel = fx(() -> {
            // The drop includes the media folder itself and lists the files out of order, yet the
            // three files come back selected in name order.
            scene.dropFiles(Arrays.asList(f("d2.jpg"), media, f("d3.jpg"), f("d1.jpg")));
            return names(scene.getSelectedJobs());
        });
        assertEquals(Arrays.asList("d1.jpg", "d2.jpg", "d3.jpg"), sel);
        assertEquals(sel, fx(() -> {
            scene.createJobs(Arrays.asList(f("d1.jpg"), f("d2.jpg"), f("d3.jpg")));
            List<String> all = names(scene.getAllJobs());
            return all.subList(all.size() - 3, all.size());
        }));
    }

    @Test
    public void copyPasteResetUndoRedoChangeJobs() throws Exception
    {
        List<JobModel> jobs = fx(() -> {
            scene.createJobs(Arrays.asList(f("e1.jpg"), f("e2.jpg")));
            // Copied, because the selection changes below.
            return new ArrayList<>(scene.getSelectedJobs());
        });
        JobModel src = jobs.get(0);
        JobModel dst = jobs.get(1);
        fx(() -> {
            select(src);
            // Sharpen is the fix copied here, and it is checked through the saved XML below.
            src.getFixSharpen().set(true);
            return null;
        });
        // Undo takes the last step of any job: each change is saved (and so stepped) before the next.
        saved(src, true);
        List<Boolean> chosen = new ArrayList<>();
        fx(() -> {
            // The copy dialog is modal; choose All and OK once it shows.
            Platform.runLater(() -> {
                pressAll("All");
                // Records each option box as chosen only when ticked and enabled, in the order of
                // the id list.
                for (Window w : new ArrayList<>(Window.getWindows()))
                    for (String id : new String[] {"#fxChkOutAudio", "#fxChkOutInterlace", "#fxChkRoundedCorners"})
                        if (w.getScene().getRoot().lookup(id) instanceof CheckBox c) chosen.add(c.isSelected() && !c.isDisabled());
                pressAll("OK");
            });
            // Copy, then selecting the target and pressing Paste, happen in one JavaFX call, after
            // the dialog has closed.
            press(scene.getRoot(), "Copy");
            select(dst);
            press(scene.getRoot(), "Paste");
            return null;
        });
        assertTrue("pasted", fx(() -> dst.getFixSharpen().get()));
        // All takes rounded corners, but never a photo's audio or deinterlacing.
        assertEquals(Arrays.asList(false, false, true), chosen);
        saved(dst, true);
        Thread.sleep(1000);
        fx(() -> {
            // Reset acts on the selected job, dst, which turns sharpen off.
            press(scene.getRoot(), "Reset");
            return null;
        });
        assertFalse("reset", fx(() -> dst.getFixSharpen().get()));
        saved(dst, false);
        Thread.sleep(1000);
        fx(() -> {
            // The effects of Undo and Redo are polled rather than read at once.
            press(scene.getRoot(), "Undo");
            return null;
        });
        waitFor("undone", () -> dst.getFixSharpen().get());
        fx(() -> {
            press(scene.getRoot(), "Redo");
            return null;
        });
        waitFor("redone", () -> !dst.getFixSharpen().get());
    }

    /**
     * Polls until the job's newest saved state shows sharpen enabled set to the given value; the
     * XML is matched as plain text.
     */
    private static void saved(JobModel jm, boolean sharpen) throws Exception
    {
        waitFor("saved", () -> {
            List<SavedJobData> s = jm.getJob().getSavedData();
            return !s.isEmpty() && s.get(s.size() - 1).getXml().contains("<sharpen enabled=\"" + sharpen + "\"");
        });
    }

    /**
     * Presses matching buttons in every open window, dialogs included; the window list is copied
     * because a press can close a window.
     */
    private static void pressAll(String text)
    {
        for (Window w : new ArrayList<>(Window.getWindows())) press(w.getScene().getRoot(), text);
    }

    /**
     * Fires every button below root with exactly that text, not only the first one.
     */
    private static void press(Node root, String text)
    {
        for (Node n : root.lookupAll(".button"))
        {
            if (text.equals(((Button) n).getText())) ((Button) n).fire();
        }
    }

    /**
     * Clears the selection first; when the list allows several rows, select alone would keep the
     * earlier ones.
     */
    private static void select(JobModel jm)
    {
        scene.getActiveJobsview().fxListJobs.getSelectionModel().clearSelection();
        scene.getActiveJobsview().fxListJobs.getSelectionModel().select(jm);
    }

    @Test
    public void withoutArgumentsTheLastListComesBack() throws Exception
    {
        assertEquals(Arrays.asList("r1.jpg", "r2.jpg"), fx(() -> {
            scene.getAllJobs().clear();
            // Option 12300 holds the stored file list that a start without arguments restores; the
            // missing file in it is skipped.
            MiscDataStore.getInstance().setOption(12300, new String[] {f("r1.jpg").getPath(), f("gone.jpg").getPath(), f("r2.jpg").getPath()});
            scene.loadFilesList(new String[0]);
            return names(scene.getAllJobs());
        }));
        // With restorefileslist set to false, empty arguments restore nothing; the property is
        // cleared afterwards so later tests are unaffected.
        System.setProperty("restorefileslist", "false");
        assertTrue(new JobsListRestore().getFilesList(new String[0]).isEmpty());
        System.clearProperty("restorefileslist");
    }

    @Test
    public void draggedOrderIsKeptForTheNextStart() throws Exception
    {
        JobModel[] r = fx(() -> {
            scene.getAllJobs().clear();
            // as a start without arguments does
            JobPersistor.getInstance().setSaveFilesList(true);
            scene.createJobs(Arrays.asList(f("r1.jpg"), f("r2.jpg")));
            return scene.getAllJobs().toArray(new JobModel[0]);
        });
        // Waits until a list cell shows the first job before it is dragged.
        waitFor(() -> scene.getRoot().lookupAll(".list-cell").stream().anyMatch(n -> ((ListCell<?>) n).getItem() == r[0]));
        // Drags the first job relative to the second; the stored list is then expected to read r2,
        // r1.
        BasicRowsTest.drop(scene.getActiveJobsview().fxListJobs, r[0], r[1]);
        List<String> stored = new ArrayList<>();
        // Read back from storage, not from the scene, to show that the new order was saved.
        for (File x : JobPersistor.getInstance().loadFilesList()) stored.add(x.getName());
        assertEquals(Arrays.asList("r2.jpg", "r1.jpg"), stored);
    }

    /** Runs in a second process whose PATH lacks ffmpeg: opens a video and a photo, answers No. */
    public static void main(String[] a) throws Exception
    {
        launch();
        System.out.println("JOBS " + fx(() -> {
            // Queued behind this call, it answers No once createJobs waits in its question about
            // the video.
            Platform.runLater(() -> pressAll("No"));
            scene.createJobs(Arrays.asList(new File(a[0]), new File(a[1])));
            return names(scene.getAllJobs());
        }));
        // halt ends the JVM at once, without shutdown hooks, so the JavaFX thread cannot keep it
        // alive.
        Runtime.getRuntime().halt(0);
    }

    @Test
    public void withoutFfmpegDecliningDropsVideosAndKeepsPhotos() throws Exception
    {
        File out = new File(media, "child.txt");
        // Runs this class's main in a new JVM with the same class path, passing the video and one
        // photo.
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                MainWindowTest.class.getName(), f("v.mp4").getPath(), f("p3.jpg").getPath());
        // The child's fresh home holds no stored ffmpeg path, and this PATH holds no ffmpeg
        // either, so none is found.
        pb.environment().put("PATH", "/nonexistent");
        Process p = pb.redirectErrorStream(true).redirectOutput(out).start();
        // A child that hangs is killed after 60 s; its output is still checked, and the test fails
        // without the JOBS line.
        if (!p.waitFor(60, TimeUnit.SECONDS)) p.destroyForcibly();
        String s = new String(Files.readAllBytes(out.toPath()));
        assertTrue(s, s.contains("JOBS [p3.jpg]"));
    }

    /** Closes the hint bubble showing within 3 s by the user's click and returns its text, else null. */
    private static String nextHint() throws Exception
    {
        // 30 tries, 100 ms apart, make about 3 s.
        for (int i = 0; i < 30; i++)
        {
            String t = hint(true, true);
            if (t != null) return t;
            Thread.sleep(100);
        }
        return null;
    }

    /** The text of the hint bubble showing (its text is not white), or null; click clicks it (marking it seen), close hides it. */
    private static String hint(boolean click, boolean close) throws Exception
    {
        return fx(() -> {
            for (Window w : new ArrayList<>(Window.getWindows()))
            {
                if (w instanceof PopOver p && w.isShowing() && p.getContentNode() instanceof Label l)
                {
                    // The hint text must not be white; the assertion message is the hint's own
                    // text.
                    assertNotEquals(l.getText(), Color.WHITE, l.getTextFill());
                    // A primary single click with stillSincePress set, so it counts as a click and
                    // not as the end of a drag.
                    if (click) Event.fireEvent(l, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                            false, false, false, false, true, false, false, false, false, true, null));
                    // Duration.ZERO hides the bubble without a fade, so the next poll finds no
                    // bubble.
                    if (close) p.hide(Duration.ZERO);
                    return l.getText();
                }
            }
            return null;
        });
    }

    /** Waits until the drag-here bubble shows, asking for the next hint meanwhile. */
    private static void waitForDragHereHint(String what) throws Exception
    {
        waitFor(what, () -> {
            // Each poll asks for the next hint, then checks whether the bubble showing is the
            // drag-here one.
            HintedControl.showNextHint();
            return JavaApplication.getLabel("tut_tab_draghere").equals(hint(false, false));
        });
    }

    /** Empties the list, resets the hints and waits for the drag-here bubble. */
    private static void dragHereHintOnAnEmptyList() throws Exception
    {
        fx(() -> {
            scene.getAllJobs().clear();
            // Also closes any bubble that is showing, without clicking it, so it is not marked
            // seen before the reset.
            return hint(false, true);
        });
        FxAppHint.resetHints();
        waitForDragHereHint("drag-here hint");
    }

    @Test
    public void hintHiddenByAResizeOrWithItsWindowStaysUnseenAndComesBack() throws Exception
    {
        String drag = JavaApplication.getLabel("tut_tab_draghere");
        dragHereHintOnAnEmptyList();
        assertEquals("null false", fx(() -> {
            stage.setWidth(stage.getWidth() + 50);
            // Right after a resize, the bubble is gone and its seen flag is still false.
            return hint(false, false) + " " + MiscDataStore.getInstance().getOptionBool(new HintDragHere(null).getHintId());
        }));
        // The bubble comes back by itself once the resize is over.
        waitFor("shown again", () -> drag.equals(hint(false, false)));
        // Hidden with its window (the program ends), it stays unseen too.
        Platform.setImplicitExit(false);
        fx(() -> {
            stage.hide();
            return null;
        });
        waitFor(() -> hint(false, false) == null);
        // Hiding the window did not mark the hint seen.
        assertFalse(MiscDataStore.getInstance().getOptionBool(new HintDragHere(null).getHintId()));
        fx(() -> {
            stage.show();
            return null;
        });
        waitForDragHereHint("shown with the window");
    }

    @Test
    public void filtersHintShowsAtTheFirstRowOfOpenedFiles() throws Exception
    {
        dragHereHintOnAnEmptyList();
        fx(() -> {
            scene.createJobs(Arrays.asList(f("p3.jpg"), f("p2.jpg")));
            return null;
        });
        // Opening files onto the empty list must move the bubble to the first row's fisheye
        // toggle, showing the filters text.
        waitFor("filters hint at the first row", () -> Window.getWindows().stream().anyMatch(w -> w instanceof PopOver p && w.isShowing()
                && p.getOwnerNode() == ((ListWidgetJobsViewBasic) ListCellJobsViewBasic.getWidget(scene.getAllJobs().get(0))).fxTbFisheye
                && JavaApplication.getLabel("tut_jwb_filt").equals(((Label) p.getContentNode()).getText())));
    }

    @Test
    public void deleteRemovesTheSelectedJobsAlsoFromTheStoredList() throws Exception
    {
        assertEquals(Arrays.asList("p2.jpg"), fx(() -> {
            scene.getAllJobs().clear();
            JobPersistor.getInstance().setSaveFilesList(true);
            // createJobs selects all three; clearing index 1 leaves p1 and p3 selected for
            // deletion.
            scene.createJobs(Arrays.asList(f("p1.jpg"), f("p2.jpg"), f("p3.jpg")));
            ListView<JobModel> list = scene.getActiveJobsview().fxListJobs;
            list.getSelectionModel().clearSelection(1);
            // DELETE on the list removes the selected jobs.
            Event.fireEvent(list, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.DELETE, false, false, false, false));
            return names(scene.getAllJobs());
        }));
        // The stored list, read back from storage, follows the deletion.
        assertEquals(Arrays.asList("p2.jpg"), JobPersistor.getInstance().loadFilesList().stream().map(File::getName).toList());
    }

    /** Resets the hints and marks the main window's seven as shown, so the editor's come next. */
    private static void resetHints() throws Exception
    {
        // The private static hints array is read by reflection to get each hint's id.
        Field f = FxAppHint.class.getDeclaredField("hints");
        f.setAccessible(true);
        FxAppHint[] all = (FxAppHint[]) f.get(null);
        FxAppHint.resetHints();
        // Marking these seven as seen leaves the editor's hints as the next unseen ones, in the
        // array's order.
        for (int i = 0; i < 7; i++) MiscDataStore.getInstance().setOption(all[i].getHintId(), true);
        fx(() -> {
            // Asks for the next unseen hint at once.
            HintedControl.showNextHint();
            return null;
        });
    }

    @Test
    public void editorHintsShowOnceEachInOrder() throws Exception
    {
        List<String> want = new ArrayList<>();
        for (String k : new String[] {"tut_pane_advcolor", "tut_preview", "tut_presets", "tut_cs", "tut_cs_startend", "tut_cs_merge"})
        {
            want.add(JavaApplication.getLabel(k));
        }
        TabPane tabs = fx(() -> {
            scene.createJobs(Arrays.asList(f("v.mp4")));
            return (TabPane) scene.getRoot().lookup("#fxTabPane");
        });
        resetHints();
        // One bubble shown after the reset is closed and ignored before the editor tab opens.
        nextHint();
        fx(() -> {
            // Tab 1 holds the editor, whose six hints must appear in the listed order.
            tabs.getSelectionModel().select(1);
            return null;
        });
        List<String> got = new ArrayList<>();
        for (int i = 0; i < 6; i++) got.add(nextHint());
        assertEquals(want, got);
        List<String> rest = new ArrayList<>();
        // Keeps closing bubbles until none shows for about 3 s; none may repeat an editor hint, so
        // each editor hint shows only once.
        for (String t = nextHint(); t != null; t = nextHint()) rest.add(t);
        assertTrue(rest.toString(), Collections.disjoint(want, rest));
        resetHints();
        // After another reset, the first editor hint shows again, as the editor tab is still
        // selected.
        assertEquals(want.get(0), nextHint());
        fx(() -> {
            // Switches back to the first tab so later tests start from the main view.
            tabs.getSelectionModel().select(0);
            return null;
        });
    }
}
