package org.op.tools.web;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;

import org.op.tools.observers.Delegs;

/**
 * Downloads a file in the background; the finished observers get null, or the exception that
 * stopped it. A given MD5 sum must match the downloaded file.
 */
public class FileDownloader {
    public ArrayList<Delegs.ExceptionObserver> observerFinished = new ArrayList<>();

    public void beginDownload(String url, String fileName, String md5) {
        Thread t = new Thread(() -> {
            Exception error = null;
            try {
                download(url, new File(fileName), md5);
            } catch (Exception e) {
                error = e;
            }
            for (Delegs.ExceptionObserver o : observerFinished) {
                o.invoke(error);
            }
        }, "FileDownloader");
        t.setDaemon(true);
        t.start();
    }

    private void download(String url, File file, String md5) throws Exception {
        HttpClient client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();
        HttpResponse<InputStream> response = client.send(HttpRequest.newBuilder(URI.create(url)).GET().build(),
                HttpResponse.BodyHandlers.ofInputStream());
        if (response.statusCode() / 100 != 2) {
            response.body().close();
            throw new IOException("HTTP " + response.statusCode() + ": " + url);
        }
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (InputStream in = response.body()) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        if (md5 != null && !md5.isEmpty()) {
            byte[] sum = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
            if (!HexFormat.of().formatHex(sum).equalsIgnoreCase(md5)) {
                file.delete();
                throw new IOException("MD5 mismatch: " + url);
            }
        }
    }
}
