/*
 * Runs the task set by setRun on a daemon thread once the dialog initialises, then closes itself
 * on the FX thread. While the task runs, it reports that the application must not close.
 */
package np.app.fixflick.control;

import javafx.application.Platform;

import org.op.tools.app.JavaApplication;
import org.op.tools.fx.dialogs.PseudoModalDialog;

/**
 * A busy dialog that runs its task in the background and closes when it is done.
 */
public class SimpleProgress extends PseudoModalDialog {
    private Runnable run;
    private volatile boolean running;

    public void setRun(Runnable run) {
        this.run = run;
    }

    @Override
    protected void init() {
        running = true;
        Thread t = new Thread(() -> {
            try {
                run.run();
            } catch (Exception e) {
                JavaApplication.log(e);
            } finally {
                // The dialog closes even after a failure, and close runs on the FX thread.
                Platform.runLater(() -> {
                    running = false;
                    close();
                });
            }
        }, "progress");
        t.setDaemon(true);
        t.start();
    }

    @Override
    protected boolean isPreventCloseApp() {
        return running;
    }
}
