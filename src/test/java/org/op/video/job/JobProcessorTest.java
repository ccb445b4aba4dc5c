/*
 * Runs JobProcessor over a generated 6 s video and a photo carrying an EXIF ISO tag, then measures
 * the output files. The photo test covers quality, format, EXIF and rotation. The video test
 * covers size, frame rate, speed, audio and metadata. Other tests cover cut sections joined or
 * split, several sources merged into one file, motion analysis for stabilising, and the trial
 * watermark. Most tests give the processor an output folder, while merge and analysis pass null.
 * Each job gets a name suffix so outputs in the shared folder stay apart.
 */
package org.op.video.job;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.constants.TiffConstants;
import org.apache.sanselan.formats.tiff.write.TiffOutputField;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.op.opencv.CvLib;
import org.op.opencv.CvTools;
import org.op.video.job.codec.CodecH264Mp4;
import org.op.video.job.codec.CodecJpg;
import org.op.video.job.codec.CodecPng;
import org.op.video.job.codec.CodecWebm;
import org.op.video.meta.ExifReader;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;
import org.op.video.processor.ffmpeg.meta.VideoInfo;
import org.op.video.processor.ffmpeg.meta.VideoMetaReader;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class JobProcessorTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    static String video;
    static String photo;

    @BeforeClass
    public static void media() throws Exception {
        CvLib.loadLibrary();
        JobFactory.useCache = false;
        // The clip is 320 by 240 at 25 fps for 6 s, so 150 frames, with AAC sine sound; -shortest
        // ends it with the shorter stream.
        video = tmp.getRoot() + "/clip.mp4";
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=320x240:rate=25:duration=6", "-f", "lavfi", "-i", "sine=duration=6", "-pix_fmt", "yuv420p",
                "-c:a", "aac", "-shortest", video);
        Mat m = new Mat(480, 640, 16, new Scalar(40, 120, 200));
        Imgproc.circle(m, new Point(320, 240), 150, new Scalar(250, 250, 250), -1);
        // The photo is first saved without metadata, then rewritten through ExifRewriter into
        // photo.jpg with an EXIF block holding ISO 400.
        File plain = tmp.newFile("plain.jpg");
        CvTools.saveImg(m, plain.getPath());
        TiffOutputSet set = new TiffOutputSet();
        set.getOrCreateExifDirectory().add(TiffOutputField.create(TiffConstants.EXIF_TAG_ISO, set.byteOrder, Integer.valueOf(400)));
        photo = tmp.getRoot() + "/photo.jpg";
        try (OutputStream os = new FileOutputStream(photo)) {
            new ExifRewriter().updateExifMetadataLossless(plain, os, set);
        }
    }

    static String ffmpeg(String... args) throws Exception {
        FfMpegExecutor fe = FfMpegExecutor.create();
        // -y lets ffmpeg overwrite outputs left by an earlier run.
        fe.addArgument("-y");
        for (String a : args) {
            fe.addArgument(a);
        }
        fe.execute(false, "");
        // Returns what ffmpeg wrote to its error stream, where it prints stream details and
        // metadata; the video test searches this text for the artist.
        return fe.getErrorOutput();
    }

    static Job job(String file, String suffix) throws Exception {
        Job j = JobFactory.getJob(file);
        // The suffix goes into the output name, keeping results of several runs on one source
        // apart.
        j.getOutputSettings().nameSuffix = suffix;
        return j;
    }

    @Test
    public void photoQualityFormatExifAndRotation() throws Exception {
        JobProcessor jp = new JobProcessor(tmp.getRoot() + "/out");
        long[] sizes = new long[6];
        for (int i = 0; i < 6; i++) {
            Job j = job(photo, "_" + i);
            j.getJobParts().getColor().setEnabled(true);
            // The first three runs write JPG at quality 1, 50 and 100, and the last three write
            // PNG at the same qualities.
            j.getOutputSettings().setOutCodec(i < 3 ? new CodecJpg() : new CodecPng());
            j.getOutputSettings().setQuality(new int[] { 1, 50, 100 }[i % 3]);
            File out = new File(jp.process(j, false));
            assertTrue(out.getName().endsWith(i < 3 ? "_" + i + ".jpg" : ".png"));
            // Only the JPG outputs keep the source's EXIF with ISO 400; the PNG outputs have none.
            assertEquals(i < 3, new ExifReader(out).hasJpegMeta() && new ExifReader(out).getIso() == 400);
            sizes[i] = out.length();
        }
        assertTrue(sizes[0] < sizes[1] && sizes[1] < sizes[2]);
        // Quality does not change PNG output, so the three PNG files have the same size.
        assertTrue(sizes[3] == sizes[4] && sizes[4] == sizes[5]);

        Job j = job(photo, "_rot");
        j.getJobParts().getRotateCrop().setEnabled(true);
        j.getJobParts().getRotateCrop().setAngle(-90);
        // Rotating the 640 by 480 photo by -90 degrees swaps its sides to 480 wide and 640 tall.
        assertEquals(new Size(480, 640), CvTools.loadImage(jp.process(j, false)).size());
        j.getOutputSettings().setOutSize(200, 200);
        // A 200 by 200 box is fitted while keeping the 3:4 shape: height 200 gives width 150.
        assertEquals(new Size(150, 200), CvTools.loadImage(jp.process(j, false)).size());
    }

    @Test
    public void videoSizeFpsSpeedAudioMeta() throws Exception {
        JobProcessor jp = new JobProcessor(tmp.getRoot() + "/out");
        Job j = job(video, "_h264");
        OutputSettings os = j.getOutputSettings();
        os.setOutCodec(new CodecH264Mp4());
        // From the 4:3 source, width 161 gives height 161 * 240 / 320 = 120.75, kept as 120, and
        // the written width is the even 160.
        os.setOutSize(161, 200);
        os.setOutFps(10);
        j.getJobParts().getSpeed().setEnabled(true);
        // Speed 2 halves the 6 s clip to about 3000 ms.
        j.getJobParts().getSpeed().setSpeed(2);
        os.getMeta().setEnabled(true);
        os.getMeta().setArtist("Tester Artist");
        String out = jp.process(j, false);
        VideoInfo vi = new VideoMetaReader().getInfo(out);
        assertEquals(160, vi.getWidth());
        assertEquals(120, vi.getHeight());
        assertEquals(10, vi.getFps(), 0.1);
        assertEquals(3000, vi.getDuration(), 250);
        assertEquals(1, vi.getAudio().getChannels());
        // The artist tag shows up in ffmpeg's description of the output file.
        assertTrue(ffmpeg("-i", out).contains("Tester Artist"));

        j = job(video, "_webm");
        os = j.getOutputSettings();
        os.setOutCodec(new CodecWebm());
        os.setOutSize(200, 150);
        os.setOutFps(30);
        os.setRemoveAudio(true);
        j.getJobParts().getSpeed().setEnabled(true);
        // Half speed over the first 50 frames turns 2 s into about 4000 ms.
        j.getJobParts().getSpeed().setSpeed(0.5);
        j.getCutSections().get(0).setEndFrame(50);
        out = jp.process(j, false);
        assertTrue(out.endsWith("_webm.webm"));
        vi = new VideoMetaReader().getInfo(out);
        assertEquals(200, vi.getWidth());
        assertEquals(30, vi.getFps(), 0.1);
        assertEquals(4000, vi.getDuration(), 250);
        assertNull(vi.getAudio());
    }

    @Test
    public void cutSectionsJoinedAndIndividually() throws Exception {
        JobProcessor jp = new JobProcessor(tmp.getRoot() + "/out");
        Job j = job(video, "_cut");
        j.getOutputSettings().setOutFps(20);
        // The default section over the whole clip is removed before the three explicit ones are
        // added.
        j.getCutSections().clear();
        int[][] ranges = { { 0, 25 }, { 40, 50 }, { 60, 110 } };
        for (int[] r : ranges) {
            CutSection cs = new CutSection(j);
            cs.setStartFrame(r[0]);
            cs.setEndFrame(r[1]);
            j.getCutSections().add(cs);
        }
        // With the middle section off, the joined output at 20 fps holds 25 * 20 / 25 + 50 * 20 /
        // 25 = 20 + 40 frames.
        j.getCutSections().get(1).setEnabled(false);
        assertEquals(20 + 40, JobFactory.getJob(jp.process(j, false)).getFramesCount(), 1);

        j.getCutSections().get(1).setEnabled(true);
        // getCutSectionJobs yields one job per section, and each output name ends with the
        // section's number counted from 1.
        List<Job> parts = j.getCutSections().getCutSectionJobs();
        for (int i = 0; i < 3; i++) {
            String out = jp.process(parts.get(i), false);
            assertTrue(out.endsWith("_" + (i + 1) + ".mp4"));
            // Both sides are frame counts at 20 fps: the section's source frames scaled by 20 /
            // 25, against the duration in ms times 20 / 1000; for 60 to 110 both give 40.
            assertEquals((ranges[i][1] - ranges[i][0]) * 20 / 25, new VideoMetaReader().getInfo(out).getDuration() * 20 / 1000, 1);
        }
    }

    @Test
    public void mergeTwoVideosAndAPhoto() throws Exception {
        // The merger job only carries the shared output settings: size, frame rate, how long a
        // photo lasts and the output file.
        Job merger = JobFactory.getJobDummy();
        merger.getOutputSettings().setOutSize(new Size(320, 180));
        merger.getOutputSettings().setOutFps(25);
        merger.getOutputSettings().setImageOutputAsVideoDurationS(2);
        merger.getOutputSettings().setExplicitOutputFile(tmp.getRoot() + "/merged.mp4");
        Job j2 = JobFactory.getJobDummy();
        // j2 starts empty and takes the merger's output settings, then collects sections from two
        // videos and a photo in play order.
        j2.getCutSections().clear();
        OutputSettings.copy(merger.getOutputSettings(), j2.getOutputSettings());
        Job v1 = job(video, ""), v2 = job(video, ""), p = job(photo, "");
        v2.getCutSections().get(0).setEndFrame(50);
        p.getOutputSettings().setImageOutputAsVideoDurationS(2);
        j2.getCutSections().addAll(v1.getCutSections());
        j2.getCutSections().add(new CutSection(p));
        j2.getCutSections().addAll(v2.getCutSections());
        for (CutSection cs : j2.getCutSections().getList()) {
            // Every section is pointed at the merger job before processing.
            cs.setMergerJob(merger);
        }
        // With no folder given, the output lands at the explicit merged.mp4 path.
        String out = new JobProcessor(null).process(j2, false);
        assertEquals(tmp.getRoot() + "/merged.mp4", out);
        VideoInfo vi = new VideoMetaReader().getInfo(out);
        assertEquals(320, vi.getWidth());
        assertEquals(180, vi.getHeight());
        // That is 6 s of the first video, 2 s of the photo and 2 s from the second video's first
        // 50 frames.
        assertEquals(6000 + 2000 + 2000, vi.getDuration(), 250);
        assertNotNull(vi.getAudio());
    }

    @Test
    public void analysisForStabilising() throws Exception {
        String pan = tmp.getRoot() + "/pan.mp4";
        // The crop window moves 2 pixels right each frame, so the picture content shifts 2 pixels
        // left per frame over 50 frames.
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=320x240:rate=25:duration=2", "-vf", "crop=200:150:n*2:0", "-pix_fmt", "yuv420p", pan);
        Job j = JobFactory.getJob(pan);
        j.getJobParts().getShake().setEnabled(true);
        // Shake removal needs motion data that the fresh job does not have yet.
        assertTrue(j.getJobParts().needsAnalysis());
        new JobProcessor(null).analyze(j);
        assertFalse(j.getJobParts().needsAnalysis());
        List<?> motions = (List<?>) j.getAnalysisData().getFrameTransList();
        assertEquals(50, motions.size());
        // Entry 3 shows the -2 pixel shift per frame in x, within half a pixel.
        assertEquals(-2, ((org.op.opencv.track.Trans2D) motions.get(3)).getX(), 0.5);
    }

    @Test
    public void trialWatermarkInPixels() throws Exception {
        JobProcessor jp = new JobProcessor(tmp.getRoot() + "/out");
        Job j = job(photo, "_plain");
        j.getOutputSettings().setOutCodec(new CodecPng());
        Mat plain = CvTools.loadImage(jp.process(j, false));
        // The watermark is set on the processor after the plain run, so only the second output
        // carries it.
        jp.setWatermark("/np/app/fixflick/img/lqd-watermark-trial.png");
        j = job(photo, "_wm");
        j.getOutputSettings().setOutCodec(new CodecPng());
        Mat marked = CvTools.loadImage(jp.process(j, false));
        Mat diff = new Mat();
        org.opencv.core.Core.absdiff(plain, marked, diff);
        // The threshold 20 * 640 * 48 = 614,400 equals a change of 20 levels over a 640 by 48
        // block of pixels in the first channel.
        assertTrue(org.opencv.core.Core.sumElems(diff).val[0] > 20 * 640 * 48);
    }
}
