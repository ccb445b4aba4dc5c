package org.op.tools.fx;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

import javafx.geometry.Rectangle2D;
import javafx.scene.layout.Pane;
import javafx.stage.Screen;
import javafx.stage.Stage;

import org.op.tools.app.JavaApplication;
import org.op.tools.application.OsTools;
import org.op.tools.fx.dialogs.PseudoModalDialog;

/**
 * Base of a JavaFX application: main stage, overlay pane for pseudo-modal dialogs, close handling.
 */
public abstract class JavaFxApplication extends JavaApplication {
    public static boolean TESTRUN = false;

    private FileLock instanceLock;

    public abstract Stage getMainStage();

    /**
     * The pane above the main window's content in which pseudo-modal dialogs are shown.
     */
    public abstract Pane getOverlayPane();

    /**
     * Closing the window is refused while a pseudo-modal dialog says so (e.g. a running export).
     */
    protected void installCloseEventHandler(Stage stage) {
        stage.setOnCloseRequest(e -> {
            if (PseudoModalDialog.isAnyPreventingCloseApp()) {
                e.consume();
            }
        });
    }

    /**
     * Holds a lock file in the writable folder while the program runs and logs when another
     * instance already holds it.
     */
    public void checkRunningInstance() {
        try {
            File f = new File(OsTools.getWritableDir(getAppFolderName()) + "instance.lock");
            instanceLock = new RandomAccessFile(f, "rw").getChannel().tryLock();
            if (instanceLock == null) {
                log("Another instance is running");
            }
        } catch (Exception e) {
            log(e);
        }
    }

    /**
     * True when the primary screen is not larger than 1366 x 800 (HD).
     */
    public boolean isScreenResHdOrSmaller() {
        Rectangle2D b = Screen.getPrimary().getBounds();
        return b.getWidth() <= 1366 || b.getHeight() <= 800;
    }

    protected String getCurrentJarPath() {
        try {
            return new File(getClass().getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        } catch (Exception e) {
            return "";
        }
    }
}
