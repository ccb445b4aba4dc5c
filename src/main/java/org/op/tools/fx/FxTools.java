/*
 * Loads FXML views with the running application's label bundle and moves work between the FX
 * thread and a shared background pool, plus two small helpers. Both load methods get their loader
 * from createLoader and wrap any load failure in an unchecked exception. The pool is created by
 * the first runInWorker call and reused by every later call.
 */
package org.op.tools.fx;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.paint.Color;

import org.op.tools.app.JavaApplication;
import org.op.tools.threading.NpThreadPool;

public class FxTools {
    private static ExecutorService worker;

    /**
     * Loads an FXML view from the class path with the application's label bundle.
     */
    public static <T> FxRootControl<T> load(String fxmlResource) {
        FXMLLoader loader = createLoader();
        loader.setLocation(FxTools.class.getResource(fxmlResource));
        try {
            loader.load();
        } catch (Exception e) {
            // A resource that cannot be found leaves the location null, which makes load fail here
            // as well, so the caller sees the resource name in the message.
            throw new IllegalStateException("Cannot load " + fxmlResource, e);
        }
        // The controller is returned as T without a check, so a wrong type argument fails with a
        // ClassCastException where the caller uses it.
        return new FxRootControl<>(loader.getRoot(), loader.getController());
    }

    public static <T> FxRootControl<T> loadFromString(String fxml) {
        FXMLLoader loader = createLoader();
        try {
            // The FXML text is encoded as UTF-8 and loaded with no location set.
            loader.load(new ByteArrayInputStream(fxml.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException("Cannot load FXML", e);
        }
        return new FxRootControl<>(loader.getRoot(), loader.getController());
    }

    private static FXMLLoader createLoader() {
        FXMLLoader loader = new FXMLLoader();
        JavaApplication app = JavaApplication.getApp();
        // Without an application object, the loader gets no resource bundle.
        if (app != null) {
            loader.setResources(app.getLabels());
        }
        return loader;
    }

    public static void runInUiThread(Runnable r) {
        // On the FX thread the code runs at once, so its effects are visible when this call
        // returns; from any other thread it is queued.
        if (Platform.isFxApplicationThread()) {
            r.run();
        } else {
            Platform.runLater(r);
        }
    }

    public static void runInWorker(Runnable work) {
        runInWorker(work, null);
    }

    /**
     * Runs work in a background thread, then onFinishedInUiThread (may be null) on the FX thread,
     * also when the work failed.
     */
    public static void runInWorker(Runnable work, Runnable onFinishedInUiThread) {
        // The class lock makes sure that only one pool is created when the first calls come from
        // several threads at once.
        synchronized (FxTools.class) {
            if (worker == null) {
                worker = NpThreadPool.getInstance().getExecutor("FxTools", 4);
            }
        }
        worker.execute(() -> {
            try {
                work.run();
            } catch (Exception e) {
                JavaApplication.log(e);
            } finally {
                if (onFinishedInUiThread != null) {
                    Platform.runLater(onFinishedInUiThread);
                }
            }
        });
    }

    public static void setButtonImage(Button button, Image image) {
        button.setGraphic(new ImageView(image));
    }

    public static java.awt.Color getAwtColorFromFx(Color color) {
        // Both FX and AWT take channel values from 0 to 1, so they carry over directly; for
        // example an opacity of 0.5 becomes an AWT alpha of 128.
        return new java.awt.Color((float) color.getRed(), (float) color.getGreen(), (float) color.getBlue(),
                (float) color.getOpacity());
    }
}
