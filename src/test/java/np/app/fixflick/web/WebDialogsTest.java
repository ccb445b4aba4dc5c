/*
 * Drives Toolbar dialogs against WebStandIn, a Java source compiled during setup into a temp
 * folder with the system compiler and loaded from there. start(version) calls its static
 * start(int, String, File) by reflection with port 0 and returns the HttpServer. The first server
 * reports 2.2.0 and backs the license, trial, version and link URLs set as properties. Each test
 * loads a fresh Toolbar on the FX thread, opens a dialog, finds its window by title, and works it
 * through fx and waitFor.
 */
package np.app.fixflick.web;

import static np.app.fixflick.FxTestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextInputControl;
import javafx.stage.Stage;
import javafx.stage.Window;

import com.sun.net.httpserver.HttpServer;

import np.app.fixflick.FxApp;
import np.app.fixflick.control.Toolbar;
import np.app.fixflick.hints.HintAppSettings;

import org.junit.BeforeClass;
import org.junit.Test;
import org.op.tools.app.JavaApplication;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.db.options.MiscDataStore;
import org.op.tools.fx.FxTools;

/**
 * Toolbar's About, licence key, contact, version check, links and settings against the web stand-in.
 */
public class WebDialogsTest {
    private static File dir;
    private static Class<?> standIn;
    private static String url;

    @BeforeClass
    public static void setUp() throws Exception {
        dir = Files.createTempDirectory("web").toFile();
        // The source path is relative to the working directory, and the class has no package, so
        // it loads as WebStandIn.
        javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.getPath(),
                "stubs/web/WebStandIn.java");
        standIn = new URLClassLoader(new URL[] {dir.toURI().toURL()}).loadClass("WebStandIn");
        // The temp folder is both the home folder and the folder handed to the server, where the
        // contact test looks for a contact subfolder.
        System.setProperty("user.home", dir.getPath());
        url = "http://127.0.0.1:" + start("2.2.0").getAddress().getPort();
        System.setProperty("urllicensecheck", url + "/license");
        System.setProperty("urltrialcheck", url + "/trial");
        System.setProperty("checknewversion", url + "/version");
        System.setProperty("reviewlink", url + "/files/review");
        System.setProperty("urlsocial", url + "/files/social");
        startFx();
        // Keeps the FX runtime running after a test closes the last open window.
        Platform.setImplicitExit(false);
        fx(() -> FxApp.getApp());
    }

    private static HttpServer start(String version) throws Exception {
        return (HttpServer) standIn.getMethod("start", int.class, String.class, File.class).invoke(null, 0, version,
                dir);
    }

    /**
     * Polls until a showing window has the given title, and waitFor hands back that Stage.
     */
    private static Stage window(String title) throws Exception {
        return waitFor(() -> (Stage) Window.getWindows().stream()
                .filter(w -> w.isShowing() && title.equals(((Stage) w).getTitle())).findFirst().orElse(null));
    }

    private static Node find(Stage s, String sel) {
        return s.getScene().lookup(sel);
    }

    private static Toolbar toolbar() throws Exception {
        return fx(() -> FxTools.<Toolbar>load(Toolbar.FXML).controller);
    }

    @Test
    public void aboutShowsVersionAndDemoAndKeyIsRefused() throws Exception {
        Toolbar tb = toolbar();
        // runLater returns at once, so the test can look for the About window while the handler
        // runs.
        Platform.runLater(tb::fxHandleBtnAbout);
        Stage about = window(JavaApplication.getLabel("about"));
        assertTrue(fx(() -> ((Labeled) find(about, "#fxLblVersion")).getText()).endsWith("2.2.0"));
        Labeled status = (Labeled) find(about, "#fxLblLicense");
        // The license status is expected to settle on DEMO once the check against the server
        // completes.
        waitFor(() -> "DEMO".equals(status.getText()));
        Platform.runLater(((ButtonBase) find(about, "#fxHypKey"))::fire);
        Stage key = window(JavaApplication.getLabel("lickey"));
        fx(() -> {
            ((TextInputControl) find(key, "#fxTxtKey")).setText("ABCD-EFGH-1234");
            ((ButtonBase) find(key, "#fxBtnOk")).fire();
            return null;
        });
        waitFor(() -> JavaApplication.getLabel("keyrefused").equals(((Labeled) find(key, "#fxLblStatus")).getText()));
        // The refused key must not be stored as option 0.
        assertNotEquals("ABCD-EFGH-1234", AppOptionsStore.getInstance().getOption(0));
        fx(() -> {
            key.close();
            // After the status is cleared, DEMO is expected to appear again once the key window
            // closes.
            status.setText("");
            return null;
        });
        waitFor(() -> "DEMO".equals(status.getText()));
        fx(() -> {
            about.close();
            return null;
        });
    }

    @Test
    public void contactReachesStandInAndFailsWhenStopped() throws Exception {
        // A separate server, so stopping it later leaves the shared one running.
        HttpServer server = start("2.2.0");
        System.setProperty("urlcontactus", "http://127.0.0.1:" + server.getAddress().getPort() + "/contact");
        Toolbar tb = toolbar();
        fx(() -> {
            tb.fxHandleBtnMail();
            return null;
        });
        Stage form = window(JavaApplication.getLabel("ttmail"));
        Labeled answer = (Labeled) find(form, "#fxLabelAnswer");
        fx(() -> {
            ((TextInputControl) find(form, "#fxTxtMessage")).setText("Hello stand-in");
            ((ButtonBase) find(form, "#fxBtnSend")).fire();
            return null;
        });
        waitFor(() -> answer.getText().length() > 0);
        // Exactly one file is expected in the contact folder after one send, and it must contain
        // the message text.
        File[] sent = new File(dir, "contact").listFiles();
        assertEquals(1, sent.length);
        assertTrue(new String(Files.readAllBytes(sent[0].toPath())).contains("Hello stand-in"));
        server.stop(0);
        fx(() -> {
            answer.setText("");
            ((ButtonBase) find(form, "#fxBtnSend")).fire();
            return null;
        });
        waitFor(() -> JavaApplication.getLabel("sendfailed").equals(answer.getText()));
        fx(() -> {
            form.close();
            return null;
        });
    }

    @Test
    public void newVersionLinkOnlyForAnotherVersion() throws Exception {
        // The server reports the same version, 2.2.0, so the check is expected to clear the preset
        // "x" and keep the link hidden.
        Toolbar same = fx(() -> {
            Toolbar t = FxTools.<Toolbar>load(Toolbar.FXML).controller;
            t.fxHypNewerVersion.setText("x");
            return t;
        });
        waitFor(() -> same.fxHypNewerVersion.getText().isEmpty());
        assertFalse(same.fxHypNewerVersion.isVisible());

        // A server reporting 2.3.0 makes the link visible with the cnewversion label; afterwards
        // the property is set back to the shared server.
        HttpServer other = start("2.3.0");
        System.setProperty("checknewversion", "http://127.0.0.1:" + other.getAddress().getPort() + "/version");
        Toolbar newer = toolbar();
        waitFor(() -> newer.fxHypNewerVersion.isVisible());
        assertEquals(JavaApplication.getLabel("cnewversion"), newer.fxHypNewerVersion.getText());
        other.stop(0);
        System.setProperty("checknewversion", url + "/version");
    }

    @Test
    public void settingsResetsHints() throws Exception {
        // The hint's flag is set to true first, so that Reset hints must clear it to false.
        int id = new HintAppSettings(null).getHintId();
        MiscDataStore.getInstance().setOption(id, true);
        Toolbar tb = toolbar();
        Platform.runLater(tb::fxHandleBtnSettings);
        Stage settings = window(JavaApplication.getLabel("cset"));
        fx(() -> {
            ((ButtonBase) find(settings, "#fxBtnResetHints")).fire();
            settings.close();
            return null;
        });
        assertFalse(MiscDataStore.getInstance().getOptionBool(id));
    }

    /**
     * Passes as long as neither handler throws; there are no assertions.
     */
    @Test
    public void rateAndSocialCallTheBrowserWithoutBreaking() throws Exception {
        Toolbar tb = toolbar();
        fx(() -> {
            tb.fxHandleBtnRate();
            tb.fxHandleBtnSocial();
            return null;
        });
    }
}
