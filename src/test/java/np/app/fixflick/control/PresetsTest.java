/*
 * Tests presets through the running app. Setup makes three test JPEGs and serves a preset XML list
 * from a local HttpServer bound to a free port, then points urllpl at that server. It launches
 * FxAppLaunch and builds the two served presets from job c, which has sharpen and fisheye on.
 * Tests run in name order: the import test downloads from the server, and the library test stops
 * it near its end. Helpers run code on the FX thread, fire buttons by their visible text, and
 * answer modal dialogs from a repeating Timeline while the code under test waits on them.
 */
package np.app.fixflick.control;

import static np.app.fixflick.FxTestSupport.ffmpeg;
import static np.app.fixflick.FxTestSupport.fx;
import static np.app.fixflick.FxTestSupport.startFx;
import static np.app.fixflick.FxTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;

import np.app.fixflick.FxAppLaunch;
import np.app.fixflick.RootScene;
import np.app.fixflick.db.PresetReader;
import np.app.fixflick.model.JobModel;
import np.app.fixflick.tools.PresetExportImport;
import np.app.fixflick.view.ListCellJobsViewBasic;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.op.tools.app.JavaApplication;
import org.op.video.job.copypaste.SettingsCopyChoice;
import org.op.video.job.presets.Preset;

import com.sun.net.httpserver.HttpServer;

/** Presets: library over HTTP, import of a preset file, save/apply/delete in the Advanced view. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PresetsTest {
    private static RootScene scene;
    private static File media;
    private static HttpServer server;
    /**
     * Filled in after the server has started but before any request; the handler reads it again on
     * each request.
     */
    private static List<Preset> served;

    @BeforeClass
    public static void start() throws Exception {
        media = Files.createTempDirectory("vmmedia").toFile();
        System.setProperty("user.home", Files.createTempDirectory("vmhome").toString());
        System.setProperty("checknewversion", "false");
        System.setProperty("urllicensecheck", "http://127.0.0.1:9/license");
        for (String n : new String[] {"a", "b", "c"}) {
            assertEquals(0, ffmpeg("-f", "lavfi", "-i", "testsrc=size=160x120", "-frames:v", "1", new File(media, n + ".jpg").getPath()));
        }
        // Port 0 lets the system choose a free port, which is read back from getAddress when
        // building urllpl.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/lpl", x -> {
            // The body is built for each request, and its byte length in UTF-8 is sent as the
            // content length.
            byte[] b = xml(served).getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        server.start();
        System.setProperty("urllpl", "http://127.0.0.1:" + server.getAddress().getPort() + "/lpl");
        startFx();
        served = fx(() -> {
            Stage s = new Stage();
            new FxAppLaunch().start(s);
            scene = (RootScene) s.getScene();
            JobModel c = job("c");
            c.getFixSharpen().set(true);
            c.getFixFisheye().set(true);
            SettingsCopyChoice sharp = new SettingsCopyChoice();
            sharp.sharp = true;
            // The first preset copies only sharpen settings, while the second uses a default
            // SettingsCopyChoice. The name with & and < checks escaping, which round-trips in the
            // import test.
            return Arrays.asList(new Preset("Sharp & <clear>", "", c.getJob(), sharp), new Preset("Lens", "", c.getJob(), new SettingsCopyChoice()));
        });
    }

    /** The export format, pretty-printed. */
    private static String xml(List<Preset> ps) {
        StringBuilder sb = new StringBuilder("<presets>\n");
        for (Preset p : ps) {
            // Only & and < in the name are escaped. The job and copy-choice XML go in as returned,
            // with newlines and indentation between elements, so the import reads pretty-printed
            // input.
            sb.append(" <preset>\n  <name>" + p.getName().replace("&", "&amp;").replace("<", "&lt;") + "</name>\n  " + p.getJobXml()
                    + "\n  " + p.getCopyChoiceXml() + "\n </preset>\n");
        }
        return sb.append("</presets>\n").toString();
    }

    private static String parts(Preset p) {
        String x = p.getJobXml();
        // Takes the text from <parts> up to, but not including, </parts>, and the import test
        // compares only this span of the job XML. If either tag is missing, indexOf gives -1 and
        // substring throws.
        return x.substring(x.indexOf("<parts>"), x.indexOf("</parts>"));
    }

    private static JobModel job(String n) {
        scene.createJobs(Arrays.asList(new File(media, n + ".jpg")));
        // Matches by file-name suffix, so "a" finds a.jpg; get throws if no matching job exists.
        return scene.getAllJobs().stream().filter(jm -> jm.getJob().getFileName().endsWith(n + ".jpg")).findFirst().get();
    }

    private static void run(Runnable r) throws Exception {
        fx(() -> {
            r.run();
            return null;
        });
    }

    private static void press(Parent root, String text) {
        // Every button with matching text is fired, not only the first one found.
        for (Node n : root.lookupAll(".button")) {
            if (text.equals(((Button) n).getText())) {
                ((Button) n).fire();
            }
        }
    }

    /** Answers name prompt, copy choice (sharpen only) and yes/no for 6 s. */
    private static void answerDialogs() throws Exception {
        // Every 200 ms this scans all windows. For a DialogPane it types "Mine" into any text
        // field, then fires YES if that button exists, otherwise OK. A window holding #fxChkSharp
        // gets its "none" button pressed, then only the sharpen box ticked, then OK.
        Timeline t = new Timeline(new KeyFrame(Duration.millis(200), e -> {
            // The window list is copied because firing a button can close a window while the loop
            // runs.
            for (Window w : new ArrayList<>(Window.getWindows())) {
                Parent root = w.getScene().getRoot();
                if (root instanceof DialogPane) {
                    DialogPane d = (DialogPane) root;
                    if (d.lookup(".text-field") != null) {
                        ((TextField) d.lookup(".text-field")).setText("Mine");
                    }
                    ((Button) d.lookupButton(d.getButtonTypes().contains(ButtonType.YES) ? ButtonType.YES : ButtonType.OK)).fire();
                } else if (root.lookup("#fxChkSharp") != null) {
                    press(root, JavaApplication.getLabel("none"));
                    ((CheckBox) root.lookup("#fxChkSharp")).setSelected(true);
                    press(root, JavaApplication.getLabel("ok"));
                }
            }
        }));
        // 30 cycles of 200 ms make up the 6 seconds. play returns at once, so the dialogs are
        // answered while the caller carries on.
        t.setCycleCount(30);
        run(t::play);
    }

    @Test
    public void importReadsPrettyFileAndRenamesClashes() throws Exception {
        List<Preset> in = new PresetExportImport().downloadPresetsFromLpl();
        assertEquals(2, in.size());
        for (int i = 0; i < 2; i++) {
            assertEquals(served.get(i).getName(), in.get(i).getName());
            assertEquals(parts(served.get(i)), parts(in.get(i)));
            assertEquals(served.get(i).getCopyChoiceXml(), in.get(i).getCopyChoiceXml());
        }
        // mergeDuplicateNames is private and static, so it is called by reflection with the
        // existing list first and the incoming list second. Only "Lens" clashes, so it gets a
        // suffix after a space, while the first name stays as it was.
        java.lang.reflect.Method m = PresetExportImport.class.getDeclaredMethod("mergeDuplicateNames", List.class, List.class);
        m.setAccessible(true);
        m.invoke(null, Arrays.asList(served.get(1)), in);
        assertEquals(served.get(0).getName(), in.get(0).getName());
        assertTrue(in.get(1).getName().startsWith("Lens "));
    }

    @Test
    public void libraryInstallsAppliesAndShowsErrorWhenDown() throws Exception {
        JobModel a = fx(() -> job("a"));
        // Fires the library button on job a's widget and returns the status pane, which the test
        // expects to empty once loading has finished.
        Callable<Pane> open = () -> {
            ((ListWidgetJobsViewBasic) ListCellJobsViewBasic.getWidget(a)).fxBtnLpl.fire();
            return (Pane) scene.getRoot().lookup("#fxHbStatus");
        };
        Pane status = fx(open);
        waitFor(status.getChildren()::isEmpty);
        FlowPane tiles = fx(() -> (FlowPane) scene.getRoot().lookup("#fxFpRoot"));
        assertEquals(2, (int) fx(() -> tiles.getChildren().size()));
        // The first tile's link is fired twice: the first press installs the preset and changes
        // the link text to apply, and the second press applies it to job a.
        Hyperlink link = (Hyperlink) tiles.getChildren().get(0).lookup(".hyperlink");
        run(link::fire);
        assertEquals(Arrays.asList("Sharp & <clear>"), Preset.getNames(new PresetReader().readLplPresets()));
        assertEquals(JavaApplication.getLabel("apply"), fx(link::getText));
        run(link::fire);
        waitFor(() -> a.getFixSharpen().get());
        // Fisheye stays off because the preset's copy choice covers sharpen only.
        assertFalse(fx(() -> a.getFixFisheye().get()));
        run(() -> press(scene.getRoot(), JavaApplication.getLabel("cclose")));
        // With the server stopped, reopening the library must show the preseterror label and still
        // exactly one tile.
        server.stop(0);
        Pane status2 = fx(open);
        waitFor(() -> JavaApplication.getLabel("preseterror").equals(((Label) status2.lookup(".label")).getText()));
        assertEquals(1, (int) fx(() -> ((Pane) scene.getRoot().lookup("#fxFpRoot")).getChildren().size()));
    }

    @Test
    public void savedPresetAppliesToAnotherJobAndIsDeleted() throws Exception {
        JobModel a = fx(() -> job("a"));
        JobModel b = fx(() -> job("b"));
        // Tab index 1 is expected to make a JobsViewAdvanced the active jobs view.
        JobsViewAdvanced v = fx(() -> {
            ((TabPane) scene.getRoot().lookup("#fxTabPane")).getSelectionModel().select(1);
            return (JobsViewAdvanced) scene.getActiveJobsview();
        });
        run(() -> {
            v.fxListJobs.getSelectionModel().select(a);
            a.getFixSharpen().set(true);
            a.getFixFisheye().set(true);
        });
        // The Timeline is started before the save, so it answers the name and copy-choice prompts
        // that the save opens.
        answerDialogs();
        run(() -> {
            v.fxHandleBtnPresetSave();
            v.fxListJobs.getSelectionModel().select(b);
        });
        assertTrue(fx(() -> Preset.getNames(v.fxListPresets.getItems()).contains("Mine")));
        // Waits until the editor shows job b, so Apply in the preset row targets b.
        waitFor(() -> v.getOpenEditor().getFiltersPanel().getJob() == b);
        // Finds the list cell showing "Mine" and takes its graphic, which holds the row's buttons.
        Parent row = fx(() -> (Parent) v.fxListPresets.lookupAll(".list-cell").stream().map(n -> (ListCell<?>) n)
                .filter(c -> c.getItem() != null && "Mine".equals(((Preset) c.getItem()).getName())).findFirst().get().getGraphic());
        run(() -> press(row, JavaApplication.getLabel("apply")));
        waitFor(() -> b.getFixSharpen().get());
        assertFalse(fx(() -> b.getFixFisheye().get()));
        // Started again so the delete confirmation gets answered.
        answerDialogs();
        run(() -> press(row, JavaApplication.getLabel("ccaldelete")));
        assertFalse(fx(() -> Preset.getNames(v.fxListPresets.getItems()).contains("Mine")));
        // The preset must be gone from the stored presets too, not only from the list.
        assertFalse(Preset.getNames(new PresetReader().readPresets()).contains("Mine"));
    }
}
