package np.app.fixflick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.stage.Stage;
import javafx.stage.Window;

import np.app.fixflick.model.JobModel;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The main window started as FxAppLaunch does, with its data in a temporary home folder.
 */
public class MainWindowTest
{
    private static File home;
    private static File media;
    private static Stage stage;
    private static RootScene scene;

    @BeforeClass
    public static void start() throws Exception
    {
        home = Files.createTempDirectory("vmhome").toFile();
        media = Files.createTempDirectory("vmmedia").toFile();
        System.setProperty("user.home", home.getPath());
        System.setProperty("checknewversion", "false");
        System.setProperty("urllicensecheck", "http://127.0.0.1:9/license");
        for (String n : new String[] {"p1", "p2", "p3", "d2", "d1", "d3", "e1", "e2"})
        {
            ffmpeg("-f", "lavfi", "-i", "testsrc=size=160x120", "-frames:v", "1", new File(media, n + ".jpg").getPath());
        }
        try
        {
            Platform.startup(() -> {});
        }
        catch (IllegalStateException e)
        {
            // already started
        }
        fx(() -> {
            stage = new Stage();
            new FxAppLaunch().start(stage);
            scene = (RootScene) stage.getScene();
            return null;
        });
    }

    private static void ffmpeg(String... args) throws Exception
    {
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-loglevel", "error", "-y"));
        cmd.addAll(Arrays.asList(args));
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
    }

    private static <T> T fx(Callable<T> c) throws Exception
    {
        AtomicReference<T> r = new AtomicReference<>();
        AtomicReference<Exception> err = new AtomicReference<>();
        CountDownLatch l = new CountDownLatch(1);
        Platform.runLater(() -> {
            try
            {
                r.set(c.call());
            }
            catch (Exception e)
            {
                err.set(e);
            }
            l.countDown();
        });
        l.await();
        if (err.get() != null) throw err.get();
        return r.get();
    }

    private static File f(String name)
    {
        return new File(media, name);
    }

    private static List<String> names(List<JobModel> jobs)
    {
        List<String> n = new ArrayList<>();
        for (JobModel jm : jobs) n.add(new File(jm.getJob().getFileName()).getName());
        return n;
    }

    private static boolean waitFor(Callable<Boolean> c) throws Exception
    {
        for (int i = 0; i < 100; i++)
        {
            if (fx(c)) return true;
            Thread.sleep(100);
        }
        return false;
    }

    @Test
    public void windowStartsWithItsPartsAndDatabase() throws Exception
    {
        assertEquals("Vidmend Video Improve", fx(stage::getTitle));
        for (String id : new String[] {"#fxBtnOpen", "#fxBtnCopy", "#fxTabPane", "#fxListJobs", "#fxBtnStart", "#fxBtnOutFolder", "#fxPaneOverlay"})
        {
            assertTrue(id, fx(() -> scene.getRoot().lookup(id) != null));
        }
        assertTrue(new File(home, ".vidmend/vidmend.db3").isFile());
        assertTrue("licence box shows DEMO", waitFor(() -> {
            for (Node n : scene.getRoot().lookup("#fxHbLicense").lookupAll(".label"))
            {
                if ("DEMO".equals(((Label) n).getText())) return true;
            }
            return false;
        }));
    }

    @Test
    public void argumentsOpenAsJobsSkippingMissingFiles() throws Exception
    {
        fx(() -> {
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
            return new ArrayList<>(scene.getSelectedJobs());
        });
        JobModel src = jobs.get(0);
        JobModel dst = jobs.get(1);
        fx(() -> {
            select(src);
            src.getFixSharpen().set(true);
            // The copy dialog is modal; choose All and OK once it shows.
            Platform.runLater(() -> {
                for (Window w : new ArrayList<>(Window.getWindows()))
                {
                    press(w.getScene().getRoot(), "All");
                    press(w.getScene().getRoot(), "OK");
                }
            });
            press(scene.getRoot(), "Copy");
            select(dst);
            press(scene.getRoot(), "Paste");
            return null;
        });
        assertTrue("pasted", fx(() -> dst.getFixSharpen().get()));
        Thread.sleep(1000);
        fx(() -> {
            press(scene.getRoot(), "Reset");
            return null;
        });
        assertFalse("reset", fx(() -> dst.getFixSharpen().get()));
        Thread.sleep(1000);
        fx(() -> {
            press(scene.getRoot(), "Undo");
            return null;
        });
        assertTrue("undone", waitFor(() -> dst.getFixSharpen().get()));
        fx(() -> {
            press(scene.getRoot(), "Redo");
            return null;
        });
        assertTrue("redone", waitFor(() -> !dst.getFixSharpen().get()));
    }

    private static void press(Node root, String text)
    {
        for (Node n : root.lookupAll(".button"))
        {
            if (text.equals(((Button) n).getText())) ((Button) n).fire();
        }
    }

    private static void select(JobModel jm)
    {
        scene.getActiveJobsview().fxListJobs.getSelectionModel().clearSelection();
        scene.getActiveJobsview().fxListJobs.getSelectionModel().select(jm);
    }
}
