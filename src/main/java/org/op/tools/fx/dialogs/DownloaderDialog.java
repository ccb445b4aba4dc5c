/*
 * Downloads a URL into a file from a modal dialog; setData must be called before showing. When the
 * window shows, a worker streams the response into a ".part" file, updating the progress bar and
 * an MD5 digest, checks size and sum, and then moves the part file over the target. The cancel
 * button sets a flag that the read loop polls between chunks. The completion step closes the
 * dialog on success or cancel; otherwise it shows the error and relabels the cancel button.
 */
package org.op.tools.fx.dialogs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.HexFormat;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;

import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxTools;

/**
 * Downloads a URL to a file with a progress bar; a given MD5 sum and size must match. The file
 * appears at its place only when the download is complete and checked.
 */
public class DownloaderDialog extends ModalDialog {
    @FXML public Label fxLblTitle;
    @FXML public ProgressBar fxProgress;
    @FXML public Label fxLblStatus;
    @FXML public Button fxBtnCancel;

    private String url;
    private String saveTo;
    private String md5;
    private long size;
    /**
     * Written on the UI thread and read by the worker, hence volatile.
     */
    private volatile boolean cancelled;
    private volatile boolean success;
    private String error;

    public void setData(String url, String saveTo, String md5, long size) {
        this.url = url;
        this.saveTo = saveTo;
        this.md5 = md5;
        this.size = size;
    }

    public boolean isSuccess() {
        return success;
    }

    @Override
    protected void doWhenDialogOpen() {
        fxLblTitle.setText(dialogStage.getTitle());
        FxTools.runInWorker(() -> {
            try {
                download();
                // A cancelled download returns normally, so success is only true when the loop ran
                // to the end and the checks passed.
                success = !cancelled;
            } catch (Exception e) {
                JavaApplication.log(e);
                error = e.getMessage();
            }
        }, () -> {
            if (success || cancelled) {
                close();
            } else {
                fxLblStatus.setText(error);
                fxBtnCancel.setText(JavaApplication.getLabel("cclose"));
            }
        });
    }

    private void download() throws Exception {
        HttpClient client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();
        HttpResponse<InputStream> response = client.send(HttpRequest.newBuilder(URI.create(url)).GET().build(),
                HttpResponse.BodyHandlers.ofInputStream());
        File file = new File(saveTo);
        File part = new File(saveTo + ".part");
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        MessageDigest digest = MessageDigest.getInstance("MD5");
        // A size above zero wins over the header. With neither, total is -1 and the progress stays
        // -1, which a ProgressBar shows as indeterminate. For example, a total of 200000 after
        // 65536 bytes gives about 0.33.
        long total = size > 0 ? size : response.headers().firstValueAsLong("Content-Length").orElse(-1);
        long done = 0;
        try (InputStream in = response.body(); OutputStream out = Files.newOutputStream(part.toPath())) {
            if (response.statusCode() / 100 != 2) {
                throw new IOException("HTTP " + response.statusCode() + ": " + url);
            }
            byte[] buf = new byte[65536];
            for (int n; !cancelled && (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
                digest.update(buf, 0, n);
                done += n;
                final double p = total > 0 ? (double) done / total : -1;
                Platform.runLater(() -> fxProgress.setProgress(p));
            }
        }
        if (cancelled) {
            part.delete();
            return;
        }
        // A size of 0 or less skips the length check, and a null or empty md5 skips the sum; hex
        // case is ignored.
        if ((size > 0 && done != size)
                || (md5 != null && !md5.isEmpty() && !HexFormat.of().formatHex(digest.digest()).equalsIgnoreCase(md5))) {
            part.delete();
            throw new IOException("Download incomplete or damaged: " + url);
        }
        // The target is only replaced after the checks pass, so a failed or cancelled download
        // leaves an existing file untouched.
        Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    @FXML
    public void fxHandleBtnCancel() {
        cancelled = true;
        close();
    }
}
