package org.op.video.processor.ffmpeg;

import org.op.tools.app.JavaApplication;
import org.op.tools.application.OsTools;
import org.op.tools.web.HttpRequestHelper;

/**
 * Where ffmpeg for this system is downloaded from (urldownloadffmpeg) and saved to. Its MD5 sum
 * is published beside it as <file>.md5.
 */
public class FfMpegDownload {

    private static String getFileName() {
        String os = OsTools.isOsWindows() ? "win" : OsTools.isOsMac() ? "mac" : "linux";
        return "ffmpeg-" + os + "-" + System.getProperty("os.arch") + (OsTools.isOsWindows() ? ".exe" : "");
    }

    public static String getUrl() {
        return JavaApplication.getApp().getString("urldownloadffmpeg") + getFileName();
    }

    public static String getSaveLocation() {
        return OsTools.getWritableDir(JavaApplication.getApp().getAppFolderName())
                + (OsTools.isOsWindows() ? "ffmpeg.exe" : "ffmpeg");
    }

    /**
     * The published sum, or "" when it cannot be had (then the download is not checked).
     */
    public static String getMd5() {
        String md5 = new HttpRequestHelper().executeGetRequest(getUrl() + ".md5");
        return md5 == null || md5.isBlank() ? "" : md5.trim().split("\\s+")[0];
    }

    /**
     * 0: the size is taken from the download.
     */
    public static long getSize() {
        return 0;
    }
}
