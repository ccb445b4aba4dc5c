/*
 * Runs the plugin edition end to end in a temporary home folder. Setup writes three one-frame
 * JPEGs with ffmpeg and an lviargs.txt list naming b, a file that does not exist, and a. It then
 * launches FxAppLaunch on the FX thread and keeps its RootScene in a static field that every test
 * shares. The tests check three things: the jobs opened from that list, how JobsListRestore falls
 * back to the stored list option, and that confirming ExportFinishedDialog writes the exported
 * paths to the bridge's import file.
 */
package np.app.fixflick.control;

import static np.app.fixflick.FxTestSupport.ffmpeg;
import static np.app.fixflick.FxTestSupport.fx;
import static np.app.fixflick.FxTestSupport.startFx;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javafx.stage.Stage;

import np.app.fixflick.FxAppLaunch;
import np.app.fixflick.JobsListRestore;
import np.app.fixflick.RootScene;

import org.junit.BeforeClass;
import org.junit.Test;
import org.op.tools.db.options.MiscDataStore;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;

/**
 * The plugin edition started the way stubs/lightroom/lightroom.sh starts it: the files come from
 * the plugin's list file, and exported files are handed back through the import file.
 */
public class LightroomTest
{
    private static File media;
    private static File a, b, c;
    private static RootScene scene;

    @BeforeClass
    public static void start() throws Exception
    {
        File home = Files.createTempDirectory("lrhome").toFile();
        media = Files.createTempDirectory("lrmedia").toFile();
        // These properties are set before the app starts, so paths under user.home, such as the
        // .vidmend folder below, resolve into the temporary home.
        System.setProperty("user.home", home.getPath());
        System.setProperty("edition", "Adobe Lightroom Plugin");
        System.setProperty("checknewversion", "false");
        System.setProperty("urllicensecheck", "http://127.0.0.1:9/license");
        a = photo("a.jpg");
        b = photo("b.jpg");
        c = photo("c.jpg");
        new File(home, ".vidmend").mkdirs();
        // The list order is b, a missing file, then a, and c is left out, so c can only reach the
        // jobs through the stored option used in the fallback test.
        Files.write(new File(home, ".vidmend/lviargs.txt").toPath(),
            (b + "\n" + new File(media, "missing.jpg") + "\n" + a + "\n").getBytes());
        startFx();
        fx(() -> {
            Stage stage = new Stage();
            new FxAppLaunch().start(stage);
            scene = (RootScene) stage.getScene();
            return null;
        });
    }

    private static File photo(String name) throws Exception
    {
        File f = new File(media, name);
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=160x120", "-frames:v", "1", f.getPath());
        return f;
    }

    @Test
    public void opensThePluginsFilesAndDoesNotStoreThem() throws Exception
    {
        List<String> open = fx(() -> scene.getAllJobs().stream().map(j -> j.getJob().getFileName()).collect(Collectors.toList()));
        // The missing.jpg line is dropped and list order is kept, so b comes before a.
        assertEquals(Arrays.asList(b.getPath(), a.getPath()), open);
        // waitForFinish lets pending store writes complete, so the null check also covers a write
        // that may still be queued.
        MiscDataStore.getInstance().waitForFinish();
        assertNull(MiscDataStore.getInstance().getOptionAsArray(12300));
    }

    @Test
    public void fallsBackToTheNormalStartWithoutPluginFiles() throws Exception
    {
        File args = new File(new LightroomBridge().getLviArgsFilePath());
        // The plugin list and option 12300 are both put back in the finally block, so the other
        // tests see the list that setup wrote.
        byte[] kept = Files.readAllBytes(args.toPath());
        MiscDataStore.getInstance().setOption(12300, new String[] {c.getPath()});
        try
        {
            Files.write(args.toPath(), (new File(media, "gone.jpg") + "\n").getBytes());
            // A list holding only a missing file falls back to the stored list, here [c]; after
            // the list file is deleted, the same result is expected.
            assertEquals(Arrays.asList(c), new JobsListRestore().getFilesList(new String[0]));
            args.delete();
            assertEquals(Arrays.asList(c), new JobsListRestore().getFilesList(new String[0]));
        }
        finally
        {
            MiscDataStore.getInstance().setOption(12300, (String[]) null);
            Files.write(args.toPath(), kept);
        }
    }

    @Test
    public void exportedFilesAreHandedBack() throws Exception
    {
        LightroomBridge bridge = new LightroomBridge();
        // The import file is deleted first, so whatever it holds afterwards was written by this
        // dialog.
        new File(bridge.getImportFilePath()).delete();
        fx(() -> {
            FxRootControl<ExportFinishedDialog> rc = FxTools.load(ExportFinishedDialog.FXML);
            rc.controller.setData(null, Arrays.asList(a, b));
            assertTrue(rc.controller.fxChkLrImport.isVisible());
            rc.controller.fxChkLrImport.setSelected(true);
            // OK is fired twice, yet the import file must hold a and b exactly once each, in that
            // order.
            rc.controller.fxHandleBtnOk();
            rc.controller.fxHandleBtnOk();
            return null;
        });
        assertEquals(Arrays.asList(a.getPath(), b.getPath()), Files.readAllLines(new File(bridge.getImportFilePath()).toPath()));
    }
}
