/*
 * Uploads the chosen camera profiles on a worker thread. For each name, it looks up the loaded
 * profile, URL-encodes the name and the profile's XML into a form, and posts it to the URL from
 * the app strings. At the end it shows one success or error dialog on the UI thread.
 */
package np.app.fixflick.web;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javafx.stage.Stage;

import np.app.fixflick.usercalib.UserCameras;

import org.op.opencv.profile.Camera;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxDialogs;
import org.op.tools.fx.FxTools;

/**
 * Sends the user's camera profiles to the maker: one form POST (name, xml) per profile to urlsubmitcam.
 */
public class CameraSubmitter {

    public void submit(final Stage stage, List<String> names) {
        // Copied so that later changes to the caller's list do not reach the worker.
        final List<String> selected = new ArrayList<>(names);
        FxTools.runInWorker(() -> {
            // An empty selection counts as failure, so the user sees the error dialog.
            boolean ok = !selected.isEmpty();
            try {
                HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
                UserCameras uc = new UserCameras();
                List<Camera> cams = uc.loadCameras();
                for (String name : selected) {
                    // With no profile of that name, cam is null and the next line throws, which
                    // the catch turns into a failed submission.
                    Camera cam = cams.stream().filter(c -> c.getCamera().equals(name)).findFirst().orElse(null);
                    String form = "name=" + URLEncoder.encode(name, StandardCharsets.UTF_8) + "&xml="
                            + URLEncoder.encode(uc.getXml(name, cam.getCalibData()), StandardCharsets.UTF_8);
                    HttpRequest request = HttpRequest.newBuilder(URI.create(JavaApplication.getApp().getString("urlsubmitcam")))
                            .timeout(Duration.ofSeconds(20)).header("Content-Type", "application/x-www-form-urlencoded")
                            .POST(HttpRequest.BodyPublishers.ofString(form)).build();
                    // One non-2xx status marks the whole run failed, but the loop still sends the
                    // rest. For example, 204 gives 2 and passes, while 302 gives 3 and fails.
                    ok &= client.send(request, HttpResponse.BodyHandlers.discarding()).statusCode() / 100 == 2;
                }
            } catch (Exception e) {
                JavaApplication.log(e);
                ok = false;
            }
            final boolean sent = ok;
            FxTools.runInUiThread(() -> {
                if (sent) {
                    FxDialogs.info(stage, JavaApplication.getLabel("csubmitt"), JavaApplication.getLabel("csubmitok"));
                } else {
                    FxDialogs.error(stage, JavaApplication.getLabel("csubmitt"), JavaApplication.getLabel("csubmiterr"));
                }
            });
        });
    }
}
