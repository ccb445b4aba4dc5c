/*
 * Re-encodes a video to the given size into a temp mp4 on a daemon thread. The temp file is
 * registered with FileTools. The outcome goes to the observer: the copy's path if ffmpeg exits
 * with 0, otherwise null.
 */
package org.op.video.processor.ffmpeg;

import java.io.File;

import org.op.tools.app.JavaApplication;
import org.op.tools.files.FileTools;
import org.op.tools.observers.Delegs;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;

/** Makes a smaller H.264 copy of a video in a temp file, in a thread. */
public class VideoDownsizer {

    /** onDone gets the copy's path, or null when ffmpeg failed. */
    public void beginDownsizeVideo(String file, int width, int height, Delegs.StringObserver onDone) {
        Thread t = new Thread(() -> {
            String result = null;
            try {
                // createTempFile already creates the file, so ffmpeg needs -y to overwrite it.
                File out = File.createTempFile("downsized", ".mp4");
                FileTools.addTempFile(out);
                FfMpegExecutor fe = FfMpegExecutor.create();
                // The scale filter sets exactly width by height. Video is encoded as H.264 with
                // the fastest preset in yuv420p, and audio as AAC.
                for (String a : new String[] { "-y", "-i", file, "-vf", "scale=" + width + ":" + height, "-c:v", "libx264", "-preset", "ultrafast",
                        "-pix_fmt", "yuv420p", "-c:a", "aac", out.getPath() }) {
                    fe.addArgument(a);
                }
                fe.execute(false, "");
                // Only exit code 0 counts as success. Any other code leaves result null.
                if (fe.waitFor() == 0) {
                    result = out.getPath();
                }
            } catch (Exception e) {
                JavaApplication.log(e);
            }
            // Called on the worker thread after every outcome, including exceptions, so callers
            // always get an answer.
            onDone.invoke(result);
        }, "downsize");
        t.setDaemon(true);
        t.start();
    }
}
