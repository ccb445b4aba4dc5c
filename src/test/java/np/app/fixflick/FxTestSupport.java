package np.app.fixflick;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.stage.Window;

import org.controlsfx.control.PopOver;

/** Helpers the tests share: the JavaFX start, calls on its thread, polling, pop-overs and ffmpeg. */
public final class FxTestSupport {
    private FxTestSupport() {
    }

    /** Starts JavaFX unless it runs already. */
    public static void startFx() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
        }
    }

    /** Runs c on the JavaFX thread (waiting at most 30 s) and returns its result, or throws what it threw. */
    public static <T> T fx(Callable<T> c) throws Exception {
        if (Platform.isFxApplicationThread()) {
            return c.call();
        }
        CompletableFuture<T> f = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                f.complete(c.call());
            } catch (Throwable t) {
                f.completeExceptionally(t);
            }
        });
        try {
            return f.get(30, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof Error err) {
                throw err;
            }
            throw (Exception) e.getCause();
        }
    }

    /** Polls c on the JavaFX thread for up to 60 s until it gives neither null nor false; returns that or fails with what. */
    public static <T> T waitFor(String what, Callable<T> c) throws Exception {
        for (int i = 0; i < 1200; i++, Thread.sleep(50)) {
            T v = fx(c);
            if (v != null && !Boolean.FALSE.equals(v)) {
                return v;
            }
        }
        throw new AssertionError(what);
    }

    /** waitFor failing with "timed out". */
    public static <T> T waitFor(Callable<T> c) throws Exception {
        return waitFor("timed out", c);
    }

    /** Waits for a pop-over to show and returns its content. */
    public static Parent popOver() throws Exception {
        waitFor(() -> Window.getWindows().stream().anyMatch(w -> w instanceof PopOver && w.isShowing()));
        return fx(() -> (Parent) Window.getWindows().stream().filter(w -> w instanceof PopOver && w.isShowing())
                .map(w -> ((PopOver) w).getContentNode()).findFirst().get());
    }

    /** Runs ffmpeg -v error -y with the arguments; returns its exit code. */
    public static int ffmpeg(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of("ffmpeg", "-v", "error", "-y"));
        cmd.addAll(List.of(args));
        return new ProcessBuilder(cmd).inheritIO().start().waitFor();
    }
}
