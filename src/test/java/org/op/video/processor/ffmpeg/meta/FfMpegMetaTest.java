package org.op.video.processor.ffmpeg.meta;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import np.app.fixflick.TestApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.op.opencv.CvLib;
import org.op.opencv.CvTools;
import org.op.tools.db.options.AppOptionsStore;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;

public class FfMpegMetaTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private VideoInfo make(String name, String... args) throws IOException {
        File f = new File(tmp.getRoot(), name);
        FfMpegExecutor fe = FfMpegExecutor.create();
        for (String a : args) {
            fe.addArgument(a);
        }
        fe.addArgument(f.getPath());
        fe.execute(false, "");
        return new VideoMetaReader().getInfo(f.getPath());
    }

    @Test
    public void videoWithAndWithoutAudio() throws IOException {
        VideoInfo vi = make("av.mp4", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25:duration=2", "-f", "lavfi", "-i", "sine=duration=2", "-ac", "2");
        assertEquals(320, vi.getWidth());
        assertEquals(240, vi.getHeight());
        assertEquals(25, vi.getFps(), 0.01);
        assertEquals(2000, vi.getDuration(), 100);
        assertEquals(2, vi.getAudio().getChannels());
        vi = make("v.mov", "-f", "lavfi", "-i", "testsrc=size=160x90:rate=30000/1001:duration=1");
        assertNull(vi.getAudio());
        assertEquals(29.97, vi.getFps(), 0.01);
    }

    @Test
    public void textFileIsNoMedia() throws IOException {
        File t = tmp.newFile("a.mp4");
        Files.writeString(t.toPath(), "no video");
        assertNull(new VideoMetaReader().getInfoSilent(t.getPath()));
    }

    @Test
    public void reportRules() {
        VideoInfo vi = VideoMetaReader.parse("  Duration: 00:01:02.50, start: 0.0\n"
                + "  Stream #0:0[0x1011]: Video: h264 (High) (HDMV / 0x564D4448), yuv420p(top first), 1920x1080 [SAR 1:1 DAR 16:9], 50 tbr, 90k tbn\n"
                + "      displaymatrix: rotation of -90.00 degrees\n  Stream #0:1: Audio: ac3, 48000 Hz, 5.1(side), fltp, 448 kb/s\n");
        assertEquals(62500, vi.getDuration(), 0.01);
        assertEquals(50, vi.getFps(), 0);
        assertTrue(vi.isInterlaced());
        assertEquals(90, vi.getRotation());
        assertEquals(6, vi.getAudio().getChannels());
        assertEquals(1000, VideoMetaReader.parse("Stream #0:0: Video: mjpeg, yuvj420p(pc, progressive), 64x64, 1k tbr").getFps(), 0);
    }

    @Test
    public void framesPipedIntoFfmpeg() throws IOException {
        CvLib.loadLibrary();
        File out = new File(tmp.getRoot(), "piped.mp4");
        FfMpegExecutor fe = FfMpegExecutor.create();
        for (String a : new String[] {"-f", "image2pipe", "-codec", "mjpeg", "-r", "10", "-i", "pipe:0", "-pix_fmt", "yuv420p", "-y", out.getPath()}) {
            fe.addArgument(a);
        }
        fe.execute(true, "W");
        OutputStream os = fe.getOutputStream();
        for (int i = 0; i < 10; i++) {
            os.write(CvTools.getBytes(new Mat(48, 64, CvType.CV_8UC3, new Scalar(i * 20, 0, 0)), ".jpg"));
        }
        os.close();
        fe.destroy(true);
        VideoInfo vi = new VideoMetaReader().getInfo(out.getPath());
        assertEquals(64, vi.getWidth());
        assertEquals(1000, vi.getDuration(), 150);
    }

    @Test
    public void destroyAllStopsRunning() throws IOException {
        FfMpegExecutor fe = FfMpegExecutor.create();
        for (String a : new String[] {"-f", "image2pipe", "-i", "pipe:0", "-f", "null", "-"}) {
            fe.addArgument(a);
        }
        fe.execute(true, "W");
        FfMpegExecutor.destroyAll();
        assertNotEquals(0, fe.waitFor());
    }

    @Test
    public void downloadedFfmpegOptionWins() throws IOException {
        TestApp.start();
        File fake = tmp.newFile("ffmpeg-downloaded");
        FfMpegExecutor fe = new FfMpegExecutor();
        AppOptionsStore.getInstance().setOption(FfMpegExecutor.OPT_FFMPEG_PATH, fake.getPath());
        assertEquals(fake.getPath(), fe.getFfMpegExecutablePath());
        AppOptionsStore.getInstance().setOption(FfMpegExecutor.OPT_FFMPEG_PATH, (String) null);
        assertTrue(fe.getFfMpegExecutablePath().endsWith("ffmpeg"));
        assertTrue(fe.isFfMpegInstalled());
    }
}
