/*
 * Starts a local HTTP server that refuses every licence request with status 403 and points the
 * licence check at it. The test then checks that the status label falls back to DEMO after exactly
 * one request. System properties, the test flag and the app start are all set before the check
 * runs.
 */
package org.op.tools.fx;

import static np.app.fixflick.FxTestSupport.*;
import static org.junit.Assert.*;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

import com.sun.net.httpserver.HttpServer;

import np.app.fixflick.FxApp;
import np.app.fixflick.control.LicenseCheckUi;

import org.junit.Test;
import org.op.tools.db.options.AppOptionsStore;

public class LicenceDemoTest {
    @Test
    public void refusingLicenceServerShowsDemo() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/license", x -> {
            asked.incrementAndGet();
            // A length of -1 sends the 403 with no body.
            x.sendResponseHeaders(403, -1);
            x.close();
        });
        server.start();
        System.setProperty("urllicensecheck", "http://127.0.0.1:" + server.getAddress().getPort() + "/license");
        // A fresh home folder keeps earlier app data out of this run.
        System.setProperty("user.home", Files.createTempDirectory("lic").toString());
        JavaFxApplication.TESTRUN = true;
        startFx();
        Platform.setImplicitExit(false);
        FxApp.getApp(true);
        AppOptionsStore.getInstance().setOption(0, "ABCD-EFGH");
        HBox box = new HBox();
        fx(() -> {
            new LicenseCheckUi().checkLicense(box);
            return null;
        });
        Label status = (Label) box.getChildren().get(0);
        // Polls at most 100 times, 100 ms apart, reading the label on the FX thread each time, and
        // stops early once DEMO shows.
        for (int i = 0; i < 100 && !"DEMO".equals(fx(status::getText)); i++) {
            Thread.sleep(100);
        }
        server.stop(0);
        assertEquals("DEMO", fx(status::getText));
        assertEquals(1, asked.get());
    }
}
