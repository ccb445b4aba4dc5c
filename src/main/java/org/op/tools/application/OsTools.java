/*
 * Detects the operating system from the os.name property and picks a per-user data folder for it.
 */
package org.op.tools.application;

import java.io.File;

public class OsTools {
    /**
     * Read and lower-cased once at class load; a missing property gives "", so both checks return
     * false.
     */
    private static final String OS = System.getProperty("os.name", "").toLowerCase();

    public static boolean isOsWindows() {
        return OS.startsWith("windows");
    }

    public static boolean isOsMac() {
        return OS.startsWith("mac");
    }

    /**
     * The folder where the application may write its data, created when missing; it ends with a
     * separator.
     */
    public static String getWritableDir(String appFolderName) {
        String home = System.getProperty("user.home");
        String base;
        // Windows without APPDATA falls through to the dotted folder in the home directory.
        if (isOsWindows() && System.getenv("APPDATA") != null) {
            base = System.getenv("APPDATA") + File.separator + appFolderName;
        } else if (isOsMac()) {
            base = home + "/Library/Application Support/" + appFolderName;
        } else {
            base = home + File.separator + "." + appFolderName;
        }
        // Creates the folder and any missing parents; an existing folder is left as it is.
        new File(base).mkdirs();
        return base + File.separator;
    }
}
