/*
 * Turns generated media into jobs and checks what JobFactory derives from them. This covers image
 * or video, size, frame rate, frame count, audio, default output settings, cut sections and
 * thumbnails. It also checks that files without readable media throw JobCreateException. Videos
 * come from ffmpeg test sources and photos from OpenCV drawings, all written to one temporary
 * folder made in init with the factory cache switched off.
 */
package org.op.video.job;

import static np.app.fixflick.FxTestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.op.opencv.CvLib;
import org.op.opencv.CvTools;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public class JobFactoryTest {
    /**
     * Folder shared by video and photo and set in init; other test classes call init and these
     * helpers to reuse it.
     */
    static File dir;

    @BeforeClass
    public static void init() throws Exception {
        CvLib.loadLibrary();
        JobFactory.useCache = false;
        dir = Files.createTempDirectory("jobs").toFile();
    }

    /** A 2 s 25 fps video of the given size, with a sine sound. */
    static String video(String name, String size) throws Exception {
        File f = new File(dir, name);
        // At 25 fps for 2 s the clip has 50 frames, which the video test below relies on.
        assertEquals(0, ffmpeg("-f", "lavfi", "-i", "testsrc=size=" + size + ":rate=25", "-f", "lavfi", "-i", "sine", "-t", "2", "-pix_fmt",
                "yuv420p", f.getPath()));
        return f.getPath();
    }

    static String photo(String name, int w, int h) {
        Mat m = new Mat(h, w, CvType.CV_8UC3, new Scalar(40, 90, 160));
        // A filled white circle on a flat background; a negative thickness fills the circle.
        Imgproc.circle(m, new Point(w / 2, h / 2), h / 3, new Scalar(250, 250, 250), -1);
        String path = new File(dir, name).getPath();
        CvTools.saveImg(m, path);
        return path;
    }

    @Test
    public void photoAndVideoBecomeJobs() throws Exception {
        // The name has an accented letter, so non-ASCII paths must load.
        Job photo = JobFactory.getJob(photo("photo é.jpg", 400, 300));
        assertTrue(photo.isImage());
        assertEquals(400, photo.getOriginalSize().width, 0);
        assertEquals(300, photo.getOriginalSize().height, 0);
        assertEquals(400, photo.getOutputSettings().getOutWidth());
        assertEquals("jpg", photo.getOutputSettings().getOutCodec().getFileExtension());
        assertEquals(0, photo.getCutSections().size());
        // The 400 pixel wide photo gets a thumbnail no wider than 320.
        assertTrue(photo.getThumbnail().getMat().cols() <= 320);

        Job video = JobFactory.getJob(video("clip.mp4", "320x180"));
        assertFalse(video.isImage());
        assertEquals(320, video.getOriginalSize().width, 0);
        assertEquals(180, video.getOriginalSize().height, 0);
        assertEquals(25, video.getFps(), 0.01);
        assertEquals(50, video.getFramesCount());
        assertEquals(2000, video.getVideoInfo().getDuration(), 60);
        assertEquals(1, video.getVideoInfo().getAudio().getChannels());
        assertEquals(25, video.getOutputSettings().getOutFps(), 0.01);
        assertEquals("mp4", video.getOutputSettings().getOutCodec().getFileExtension());
        // a video starts with one section over all its frames
        assertEquals(1, video.getCutSections().size());
        assertEquals(50, video.getCutSections().get(0).getEndFrame());
        assertEquals(2000, video.getCutSections().get(0).getDurationMs(true), 1);
        // By default the output goes next to the source, with _out before the extension.
        assertEquals(new File(dir, "clip_out.mp4").getPath(), video.getOutputSettings().getOutputFile(false));
        assertEquals(180, video.getThumbnail().getMat().rows());

        // output size keeps the aspect ratio; the codec needs even sides
        video.getOutputSettings().setOutSize(999, 777);
        assertEquals(999, video.getOutputSettings().getOutWidth());
        // Height follows the 320 by 180 source: 999 * 180 / 320 = 561.94, kept as 561; the
        // codec-fixed size then lowers the odd 561 to the even 560.
        assertEquals(561, video.getOutputSettings().getOutHeight());
        assertEquals(560, video.getOutputSettings().getOutSizeFixedForCodec().height, 0);
    }

    @Test
    public void unreadableFilesThrowJobCreateException() throws Exception {
        File text = new File(dir, "notes.txt");
        Files.writeString(text.toPath(), "no media here");
        File fakeJpg = new File(dir, "notes.jpg");
        Files.writeString(fakeJpg.toPath(), "no media here");
        File cut = new File(dir, "cut.mp4");
        byte[] full = Files.readAllBytes(new File(video("whole.mp4", "160x120")).toPath());
        // Only the first half of a valid video's bytes is kept.
        Files.write(cut.toPath(), Arrays.copyOf(full, full.length / 2));
        // Plain text, text under a jpg name, a truncated video and a path that does not exist must
        // all throw JobCreateException.
        for (File f : new File[] { text, fakeJpg, cut, new File(dir, "missing.mp4") }) {
            try {
                JobFactory.getJob(f.getPath());
                fail("job made of " + f);
            } catch (JobCreateException e) {
                // expected
            }
        }
    }
}
