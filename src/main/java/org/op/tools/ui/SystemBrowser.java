package org.op.tools.ui;

import java.awt.Desktop;
import java.net.URI;

import org.op.tools.app.JavaApplication;
import org.op.tools.application.OsTools;

public class SystemBrowser {
    /**
     * Opens the address with the desktop's browser (or the file manager for a file URI). Without
     * one, the failure is only logged.
     */
    public static void navigate(String url) {
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(new URI(url));
            } else if (OsTools.isOsWindows()) {
                new ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", url).start();
            } else {
                new ProcessBuilder(OsTools.isOsMac() ? "open" : "xdg-open", url).start();
            }
        } catch (Exception e) {
            JavaApplication.log("Cannot open " + url + ": " + e);
        }
    }
}
