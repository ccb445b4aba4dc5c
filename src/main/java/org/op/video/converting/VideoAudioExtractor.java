package org.op.video.converting;

import java.io.File;

import org.op.tools.app.JavaApplication;
import org.op.video.job.Job;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;

/** Copies the sound of a video, unchanged, into a file of a type that holds its codec. */
public class VideoAudioExtractor {
    private final Job job;

    public VideoAudioExtractor(Job job) {
        this.job = job;
    }

    public String getExtension() {
        String c = job.getVideoInfo() == null || job.getVideoInfo().getAudio() == null ? "" : job.getVideoInfo().getAudio().getCodec();
        return c.equals("aac") ? "m4a" : c.equals("mp3") ? "mp3" : c.equals("vorbis") ? "ogg" : c.equals("opus") ? "opus" : c.equals("flac") ? "flac"
                : c.equals("ac3") ? "ac3" : c.startsWith("pcm_") ? "wav" : "mka";
    }

    public void extractAudio(File target) {
        FfMpegExecutor fe = FfMpegExecutor.create();
        for (String a : new String[] { "-y", "-i", job.getFileName(), "-vn", "-sn", "-c:a", "copy", target.getPath() }) {
            fe.addArgument(a);
        }
        try {
            fe.execute(false, "");
            if (fe.waitFor() != 0) {
                JavaApplication.log("audio extraction failed: " + fe.getErrorOutput());
            }
        } catch (Exception e) {
            JavaApplication.log(e);
        }
    }
}
