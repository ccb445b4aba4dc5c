/*
 * Turns jobs into output files. process picks the output settings (those of a merge job if a
 * section names one), then encodes a photo in memory or runs processVideo. processVideo starts an
 * ffmpeg encoder reading raw BGR frames from its stdin, with sound inputs and filters from
 * addAudio. writeSection then feeds every enabled section's frames through prepare (filters, fit,
 * watermark) into that pipe. analyze is a separate pass over the frames that fills the job's
 * analysis data. The encoder and reader fields hold whichever ffmpeg process is running, so
 * cancel, called from another thread, can stop it; progress observers hear frames done against
 * frames in all.
 */
package org.op.video.job;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.op.opencv.CvLib;
import org.op.opencv.CvTools;
import org.op.opencv.track.Trans2D;
import org.op.tools.app.JavaApplication;
import org.op.tools.observers.Delegs;
import org.op.video.job.codec.CodecH264Mp4;
import org.op.video.job.codec.CodecJpg;
import org.op.video.job.codec.CodecMjpegMov;
import org.op.video.job.codec.CodecOgg;
import org.op.video.job.codec.CodecUncompressedAvi;
import org.op.video.job.codec.CodecWebm;
import org.op.video.job.codec.CodecWmv;
import org.op.video.job.codec.OutputCodec;
import org.op.video.job.codec.OutputCodecVideo;
import org.op.video.job.codec.OutputMeta;
import org.op.video.job.jobparts.JobPartRotate;
import org.op.video.job.jobparts.JobParts;
import org.op.video.meta.SanselanWriter;
import org.op.video.processor.Image2Process;
import org.op.video.processor.ffmpeg.QpVideoFramesReaderBase;
import org.op.video.processor.ffmpeg.QpVideoFramesReaderToMat;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;
import org.op.video.processor.ffmpeg.meta.AudioInfo;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.MatOfByte;
import org.opencv.core.MatOfInt;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;

/**
 * Writes a job's output file: a photo filtered and encoded with OpenCV, or the enabled cut sections
 * of a video (or of a merge job: videos and photos) decoded by ffmpeg, filtered frame by frame and
 * piped as raw frames into a second ffmpeg that encodes them with the sound.
 */
public class JobProcessor {
    /** Frames written and frames in all of the job's output. */
    public ArrayList<Delegs.IntIntObserver> obsProgress = new ArrayList<>();
    /**
     * Null or empty leaves the folder from the output settings.
     */
    private final String outputFolder;
    private Mat watermark;
    /**
     * Checked by the frame loops between frames; once set, they stop at the next check.
     */
    private volatile boolean canceled;
    /**
     * Set only while an encode runs and null otherwise; volatile so cancel on another thread sees
     * the current process.
     */
    private volatile FfMpegExecutor encoder;
    /**
     * The frame reader in use, kept so cancel can close it.
     */
    private volatile QpVideoFramesReaderBase reader;

    /** With a folder the job's output goes there. */
    /**
     * Without a licence (level 0) every output carries the trial mark (the beta mark in a beta
     * version).
     */
    public JobProcessor(String outputFolder) {
        this.outputFolder = outputFolder;
        CvLib.loadLibrary();
        JavaApplication app = JavaApplication.getApp();
        // With no application object, as when run without the app, no mark is set.
        if (app != null && app.getLicenseLevel() == 0) {
            setWatermark(app.getString(app.isBetaVersion() ? "watermark_beta" : "watermark_trial"));
        }
    }

    /** A PNG resource drawn over every output, or null for none. */
    public void setWatermark(String resource) {
        // Cleared first so that a failed load leaves no watermark rather than the previous one.
        watermark = null;
        if (resource != null) {
            try (InputStream in = JobProcessor.class.getResourceAsStream(resource)) {
                // IMREAD_UNCHANGED keeps the PNG's alpha channel for blending.
                watermark = CvTools.fromBytes(in.readAllBytes(), Imgcodecs.IMREAD_UNCHANGED);
            } catch (Exception e) {
                JavaApplication.log(e);
            }
        }
    }

    /** Stops a running process(); its partial output is deleted. */
    public void cancel() {
        canceled = true;
        // Copied to a local so the field cannot turn null between the check and the call.
        FfMpegExecutor e = encoder;
        if (e != null) {
            e.destroy(false);
        }
        QpVideoFramesReaderBase r = reader;
        if (r != null) {
            r.close();
        }
    }

    public boolean isCanceled() {
        return canceled;
    }

    /**
     * Writes the output file named by the job's output settings (a merge job's sections name the
     * job holding them); with uniqueName a name no file has yet. Returns the file's path.
     */
    public String process(Job job, boolean uniqueName) {
        // The first section that names a merge job decides the settings; later ones are not looked
        // at.
        OutputSettings os = job.getOutputSettings();
        for (CutSection cs : job.getCutSections().getList()) {
            if (cs.getMergerJob() != null) {
                os = cs.getMergerJob().getOutputSettings();
                break;
            }
        }
        // Sets the folder on the settings object itself, so it stays on those settings after the
        // call.
        if (outputFolder != null && !outputFolder.isEmpty()) {
            os.setOutputFolder(outputFolder);
        }
        String out = new File(os.getOutputFile(uniqueName)).getAbsolutePath();
        // Creates missing parent folders so the encoder can write the file.
        new File(out).getParentFile().mkdirs();
        try {
            if (os.getOutCodec() instanceof OutputCodecVideo) {
                processVideo(job, os, out);
            } else {
                processPhoto(job, os, out);
            }
        } catch (IOException e) {
            new File(out).delete();
            throw new UncheckedIOException(e);
        }
        // A cancelled video run returns normally, so its file is deleted here; the path is still
        // returned.
        if (canceled) {
            new File(out).delete();
        }
        return out;
    }

    /**
     * Fills the job's analysis data from all its frames: the motion from each frame to the next
     * (when a stabilise fix is on) and the lowest and highest luma levels (auto levels).
     */
    public void analyze(Job job) throws IOException {
        // Motion is measured when the stabilise fix is on for the job or for any of its cut
        // sections.
        boolean shake = job.getJobParts().getShake().isEnabled();
        for (CutSection cs : job.getCutSections().getList()) {
            shake |= cs.getJobParts().getShake().isEnabled();
        }
        // Frames are decoded at most 640 wide with even sides: 1920 x 1080 gives f = 1/3 and 640 x
        // 360; smaller videos keep their size.
        double f = Math.min(1, 640 / job.getOriginalSize().width);
        int w = (int) Math.round(job.getOriginalSize().width * f / 2) * 2, h = (int) Math.round(job.getOriginalSize().height * f / 2) * 2;
        // Centre of the full-size frame, used as the pivot of each stored motion.
        Point center = new Point(job.getOriginalSize().width / 2, job.getOriginalSize().height / 2);
        QpVideoFramesReaderBase r = QpVideoFramesReaderBase.getReader(job, new String[0], new String[] { "-s", w + "x" + h }, "analyze",
                QpVideoFramesReaderToMat.class, 0);
        reader = r;
        ArrayList<Trans2D> motions = new ArrayList<>();
        // Starts at inverted extremes so the first frame's minimum and maximum replace them.
        double[] levels = { 255, 0 };
        r.open();
        try {
            Mat prev = null;
            // Each frame becomes prev for the next step; the old prev is released at the end of
            // the body.
            for (Mat m; !canceled && (m = r.readFrame()) != null; prev = m) {
                // The first frame, and every frame when stabilising is off, gets a null entry, so
                // entry k stays paired with frame k.
                Trans2D t = shake && prev != null ? Trans2D.estimate(prev, m) : null;
                // Shifts measured on the small frame are scaled back to full-size pixels: at 640
                // wide from 1920, x is multiplied by 3. The angle needs no scaling.
                motions.add(t == null ? null : new Trans2D(t.getX() * job.getOriginalSize().width / w, t.getY() * job.getOriginalSize().height / h, t.getA(), center));
                double[] mm = Image2Process.getHistogramMinMax(m);
                levels[0] = Math.min(levels[0], mm[0]);
                levels[1] = Math.max(levels[1], mm[1]);
                progress(motions.size(), job.getFramesCount());
                if (prev != null) {
                    prev.release();
                }
            }
        } finally {
            r.close();
            reader = null;
        }
        // A cancelled pass leaves the analysis data as it was.
        if (!canceled) {
            if (shake) {
                job.getAnalysisData().setFrameTransList(motions);
            }
            job.getAnalysisData().setHistogramMinMax(levels);
        }
    }

    private void processPhoto(Job job, OutputSettings os, String out) throws IOException {
        Mat src = CvTools.loadImage(job.getFileName());
        if (src.empty()) {
            throw new IOException("cannot read " + job.getFileName());
        }
        Mat m = new Image2Process(1, 0, src, job).process();
        // The output box; it may be turned below to match the photo's orientation.
        double bw = os.getOutSizeFixedForCodec().width, bh = os.getOutSizeFixedForCodec().height;
        JobPartRotate r = job.getJobParts().getRotateCrop();
        // With a 90 degree rotation the result can turn portrait while the box is landscape;
        // swapping the sides makes a 1920 x 1080 box into 1080 x 1920 for it.
        if (r.isEnabled() && r.is90() && (bw > bh) != (m.cols() > m.rows())) {
            double t = bw;
            bw = bh;
            bh = t;
        }
        // One factor fits both sides; it can be above 1, so small photos are enlarged too. A 4000
        // x 3000 photo in 1920 x 1080 gets 0.36 and becomes 1440 x 1080.
        double s = Math.min(bw / m.cols(), bh / m.rows());
        Size size = new Size(Math.max(1, Math.min(bw, Math.round(m.cols() * s))), Math.max(1, Math.min(bh, Math.round(m.rows() * s))));
        if (size.width != m.cols() || size.height != m.rows()) {
            m = CvTools.resize(m, size);
        }
        drawWatermark(m);
        OutputCodec c = os.getOutCodec();
        MatOfByte bytes = new MatOfByte();
        // Only JPEG gets a quality setting; other formats use OpenCV's defaults.
        MatOfInt params = c instanceof CodecJpg ? new MatOfInt(Imgcodecs.IMWRITE_JPEG_QUALITY, c.getQuality()) : new MatOfInt();
        // The extension picks the image format for imencode.
        if (!Imgcodecs.imencode("." + c.getFileExtension(), m, bytes, params)) {
            throw new IOException("cannot encode " + out);
        }
        Files.write(new File(out).toPath(), bytes.toArray());
        // EXIF is copied after the file is written; if the copy fails, the output stays without
        // it.
        if (c instanceof CodecJpg) {
            try {
                new SanselanWriter().copyExifMetadata(new File(job.getFileName()), new File(out), true);
            } catch (Exception e) {
                // the input is no JPEG: nothing to copy
            }
        }
        // A photo counts as a single step of progress.
        progress(1, 1);
    }

    private void processVideo(Job job, OutputSettings os, String out) throws IOException {
        List<CutSection> sections = new ArrayList<>();
        for (CutSection cs : job.getCutSections().getList()) {
            if (cs.isEnabled()) {
                sections.add(cs);
            }
        }
        // The encoder must get at least one frame, so a job with nothing to export fails early.
        if (sections.isEmpty()) {
            throw new IOException("no enabled cut section in " + job.getFileName());
        }
        Size box = os.getOutSizeFixedForCodec();
        // At least 2 x 2, so there is always a valid raw frame size.
        int w = Math.max(2, (int) box.width), h = Math.max(2, (int) box.height);
        // Falls back from the output rate to the job's rate, then to 25.
        double fps = os.getOutFps() > 0 ? os.getOutFps() : job.getFps() > 0 ? job.getFps() : 25;
        int[] counts = new int[sections.size()];
        int total = 0;
        for (int i = 0; i < counts.length; i++) {
            // Frames come from each section's duration at the output rate, at least 1: 4000 ms at
            // 30 fps gives 120 frames.
            counts[i] = Math.max(1, (int) Math.round(sections.get(i).getDurationMs(true) * fps / 1000));
            total += counts[i];
        }
        // Input 0 is the raw BGR stream from stdin at the output size and rate; addAudio numbers
        // its inputs from 1 for this reason.
        List<String> a = new ArrayList<>(Arrays.asList("-hide_banner", "-y", "-f", "rawvideo", "-pix_fmt", "bgr24", "-s", w + "x" + h, "-r", num(fps),
                "-i", "-"));
        // Must follow the stdin input and come before the output options, because it adds inputs
        // and the filter graph.
        boolean audio = addAudio(a, os, sections, counts, fps);
        OutputCodecVideo vc = (OutputCodecVideo) os.getOutCodec();
        a.addAll(Arrays.asList("-map", "0:v", "-c:v"));
        // At least 50 kbps.
        String kbps = Math.max(50, vc.getOutputBitratePerSecond(os.getJob())) + "k";
        if (vc instanceof CodecUncompressedAvi) {
            a.addAll(Arrays.asList("rawvideo", "-pix_fmt", "bgr24"));
        } else if (vc instanceof CodecMjpegMov) {
            a.addAll(Arrays.asList("mjpeg", "-pix_fmt", "yuvj420p", "-b:v", kbps));
        } else if (vc instanceof CodecWmv) {
            a.addAll(Arrays.asList("wmv2", "-b:v", kbps));
        } else if (vc instanceof CodecOgg) {
            a.addAll(Arrays.asList("libtheora", "-b:v", kbps));
        } else if (vc instanceof CodecWebm) {
            a.addAll(Arrays.asList("libvpx", "-deadline", "realtime", "-cpu-used", "4", "-pix_fmt", "yuv420p", "-b:v", kbps));
        } else {
            // Every other codec, H.264 MP4 included, uses libx264; +faststart puts the MP4 index
            // at the front of the file.
            a.addAll(Arrays.asList("libx264", "-preset", "veryfast", "-pix_fmt", "yuv420p", "-b:v", kbps, "-movflags", "+faststart"));
        }
        if (audio) {
            // The sound codec follows the container: Vorbis for WebM and Ogg, WMA for WMV, AAC for
            // MP4, PCM for the rest.
            String ac = vc instanceof CodecWebm || vc instanceof CodecOgg ? "libvorbis" : vc instanceof CodecWmv ? "wmav2"
                    : vc instanceof CodecH264Mp4 ? "aac" : "pcm_s16le";
            a.addAll(Arrays.asList("-map", "[aout]", "-c:a", ac));
        }
        OutputMeta meta = os.getMeta();
        if (meta.isEnabled()) {
            String[][] kv = { { "artist", meta.getArtist() }, { "title", meta.getTitle() }, { "comment", meta.getComment() },
                    { "copyright", meta.getCopyright() } };
            for (String[] e : kv) {
                // Only non-empty values that the codec accepts, asked under the "meta" prefixed
                // key.
                if (e[1] != null && !e[1].isEmpty() && vc.supportsMeta("meta" + e[0])) {
                    a.addAll(Arrays.asList("-metadata", e[0] + "=" + e[1]));
                }
            }
        }
        a.add(out);
        FfMpegExecutor enc = FfMpegExecutor.create();
        for (String s : a) {
            enc.addArgument(s);
        }
        // The output path is the last argument; ffmpeg then waits on stdin for frames.
        enc.execute(true, "W");
        encoder = enc;
        IOException err = null;
        try {
            OutputStream pipe = enc.getOutputStream();
            // One bgr24 frame is three bytes per pixel: 1920 x 1080 needs 6220800 bytes.
            byte[] buf = new byte[w * h * 3];
            int done = 0;
            // done runs on across sections, so progress counts against the total of all sections.
            for (int i = 0; i < counts.length && !canceled; i++) {
                done = writeSection(sections.get(i), counts[i], w, h, pipe, buf, done, total);
            }
            // Closing stdin marks the end of input so ffmpeg can finish the file.
            pipe.close();
        } catch (IOException e) {
            // A write error, such as ffmpeg exiting early, is kept; the process is still awaited
            // below to report its exit code and error text.
            err = e;
            enc.destroy(false);
        } catch (RuntimeException e) {
            enc.destroy(false);
            throw e;
        } finally {
            encoder = null;
        }
        // After a cancel the killed process is not awaited and no error is raised.
        int rc = canceled ? 0 : enc.waitFor();
        if (!canceled && (rc != 0 || err != null)) {
            throw new IOException("ffmpeg failed (" + rc + "): " + tail(enc.getErrorOutput()), err);
        }
    }

    /** Writes count frames of the section, the source frames spread evenly over them. */
    private int writeSection(CutSection cs, int count, int w, int h, OutputStream pipe, byte[] buf, int done, int total) throws IOException {
        // For merge jobs each section carries the job of its own source file.
        Job sj = cs.getJob();
        Mat cur = null;
        if (sj.isImage()) {
            Mat img = CvTools.loadImage(sj.getFileName());
            // An unreadable photo leaves cur null, which is written as black frames.
            if (!img.empty()) {
                cur = prepare(sj, cs, 0, img, w, h);
            }
        } else {
            // Source frames in the section, at least 1; -frames:v keeps ffmpeg from decoding past
            // them.
            int n = Math.max(1, cs.getEndFrame() - cs.getStartFrame());
            List<String> outArgs = new ArrayList<>(Arrays.asList("-frames:v", String.valueOf(n)));
            if (sj.isInterlaced()) {
                // Interlaced sources go through ffmpeg's yadif deinterlacer.
                outArgs.addAll(Arrays.asList("-vf", "yadif"));
            }
            QpVideoFramesReaderBase r = QpVideoFramesReaderBase.getReader(sj, new String[0], outArgs.toArray(new String[0]), "export",
                    QpVideoFramesReaderToMat.class, cs.getStartFrame());
            reader = r;
            r.open();
            try {
                int read = -1;
                for (int k = 0; k < count && !canceled; k++) {
                    // Maps output frame k to a source frame. With n = 100, count = 50 (double
                    // speed) it takes 0, 2, 4 and so on; with count = 200 it takes 0, 0, 1, 1. The
                    // long keeps k * n from overflowing.
                    int want = Math.min(n - 1, (int) ((long) k * n / count));
                    Mat f = null;
                    // Frames are read forward only and skipped ones released; when want equals
                    // read, f stays null and the previous cur is written again.
                    while (read < want) {
                        Mat next = r.readFrame();
                        if (next == null) {
                            // If the source ends early, the last read frame is repeated for the
                            // rest of the section.
                            want = read;
                            break;
                        }
                        read++;
                        if (f != null) {
                            f.release();
                        }
                        f = next;
                    }
                    if (f != null) {
                        if (cur != null) {
                            cur.release();
                        }
                        // The index is absolute in the source, so per-frame settings and analysis
                        // data line up.
                        cur = prepare(sj, cs, cs.getStartFrame() + read, f, w, h);
                        f.release();
                    }
                    // A null cur is written as a black frame.
                    write(cur, w, h, pipe, buf);
                    progress(++done, total);
                }
                // Returning inside try still closes the reader in finally.
                return done;
            } finally {
                r.close();
                reader = null;
            }
        }
        // Only photo sections get here: one prepared image repeated for every frame.
        for (int k = 0; k < count && !canceled; k++) {
            write(cur, w, h, pipe, buf);
            progress(++done, total);
        }
        return done;
    }

    private Mat prepare(Job sj, CutSection cs, int frameIndex, Mat frame, int w, int h) {
        Image2Process ip = new Image2Process(1, frameIndex, frame, sj);
        ip.setCutSection(cs);
        Mat m = fit(ip.process(), w, h);
        drawWatermark(m);
        return m;
    }

    /** The frame scaled to w x h; another aspect ratio is fitted in and centred on black. */
    static Mat fit(Mat m, int w, int h) {
        if (m.cols() == w && m.rows() == h) {
            // The same Mat is returned, not a copy.
            return m;
        }
        // One factor fits both sides: 1440 x 1080 into 1920 x 1080 gives 1, so 1440 x 1080 with
        // 480 px spare.
        double s = Math.min(w / (double) m.cols(), h / (double) m.rows());
        int sw = (int) Math.min(w, Math.round(m.cols() * s)), sh = (int) Math.min(h, Math.round(m.rows() * s));
        // Gaps of at most 2 px are stretched away instead of giving thin black bars.
        if (w - sw <= 2 && h - sh <= 2) {
            return CvTools.resize(m, new Size(w, h));
        }
        Mat r = Mat.zeros(h, w, m.type());
        // Centred: the 480 px gap above puts the image at x = 240.
        CvTools.resize(m, new Size(Math.max(1, sw), Math.max(1, sh))).copyTo(r.submat(new Rect((w - sw) / 2, (h - sh) / 2, Math.max(1, sw), Math.max(1, sh))));
        return r;
    }

    private static void write(Mat m, int w, int h, OutputStream pipe, byte[] buf) throws IOException {
        if (m == null) {
            Arrays.fill(buf, (byte) 0);
        } else {
            // Copies the pixel bytes into buf; a w x h image with three 8-bit channels fills
            // exactly one bgr24 frame.
            m.get(0, 0, buf);
        }
        pipe.write(buf);
    }

    /** Draws the watermark set with setWatermark, if any. */
    public void drawWatermark(Mat m) {
        if (watermark != null && !watermark.empty()) {
            Image2Process.drawWatermark(m, watermark, 1, 0.8, 1, 1);
        }
    }

    /**
     * Adds the sound inputs and the filter giving [aout]: each section's sound (silence for photos
     * and silent videos) sped up like its frames and cut to their length, joined, at the volume; a
     * readable music file replaces it. False when the output has no sound.
     */
    private static boolean addAudio(List<String> a, OutputSettings os, List<CutSection> sections, int[] counts, double fps) {
        String music = os.isMusicStreamFileReadable() ? os.getMusicStream() : null;
        int ch = 0;
        for (CutSection cs : sections) {
            AudioInfo ai = cs.getJob().isImage() || cs.getJob().getVideoInfo() == null ? null : cs.getJob().getVideoInfo().getAudio();
            if (ai != null) {
                // A reported channel count of 0 still counts as 1.
                ch = Math.max(ch, Math.max(1, ai.getChannels()));
            }
        }
        // No sound when it is switched off, or when no section has any and there is no music.
        if (os.isRemoveAudio() || (ch == 0 && music == null)) {
            return false;
        }
        // Layout from the most channels: 1 gives mono, 2 or 0 (music only) gives stereo, 6 gives
        // "6c".
        String fmt = "aformat=sample_rates=48000:channel_layouts=" + (ch == 1 ? "mono" : ch <= 2 ? "stereo" : ch + "c");
        StringBuilder f = new StringBuilder();
        // Input 0 is the video pipe, so sound inputs start at 1.
        int input = 1;
        double all = 0;
        for (int i = 0; i < sections.size(); i++) {
            CutSection cs = sections.get(i);
            Job sj = cs.getJob();
            // The length comes from the section's output frames, so sound and picture match: 120
            // frames at 30 fps give 4 s.
            double d = counts[i] / fps;
            all += d;
            if (music == null && !sj.isImage() && sj.getVideoInfo() != null && sj.getVideoInfo().getAudio() != null) {
                double start = QpVideoFramesReaderBase.getMsTimeStamp(cs.getStartFrame(), sj) / 1000.0;
                // The source span in seconds; atempo then brings it to the section's played speed.
                double len = (cs.getEndFrame() - cs.getStartFrame()) / sj.getFps();
                a.addAll(Arrays.asList("-ss", num(start), "-t", num(len), "-i", sj.getFileName()));
                f.append('[').append(input++).append(":a]").append(atempo(speed(cs))).append(fmt);
            } else {
                // Silence for photos and silent videos; with music these chains are discarded
                // below.
                f.append("anullsrc=r=48000:cl=stereo,").append(fmt);
            }
            // Padding with silence and then trimming to d makes each part exactly as long as its
            // frames.
            f.append(",apad,atrim=duration=").append(num(d)).append("[a").append(i).append("];");
        }
        if (music != null) {
            a.addAll(Arrays.asList("-stream_loop", "-1", "-i", music));
            // With music the section chains are dropped: the looped music is trimmed to the whole
            // length and is the only part.
            f.setLength(0);
            f.append('[').append(input).append(":a]").append(fmt).append(",atrim=duration=").append(num(all)).append("[a0];");
        }
        int n = music != null ? 1 : sections.size();
        for (int i = 0; i < n; i++) {
            f.append("[a").append(i).append(']');
        }
        // The parts are joined in order and the volume applied to the result.
        f.append("concat=n=").append(n).append(":v=0:a=1,volume=").append(num(os.getAudioVolume())).append("[aout]");
        a.addAll(Arrays.asList("-filter_complex", f.toString()));
        return true;
    }

    private static double speed(CutSection cs) {
        JobParts p = cs.getMergedJobParts();
        // Disabled or non-positive speeds count as 1.
        return p.getSpeed().isEnabled() && p.getSpeed().getSpeed() > 0 ? p.getSpeed().getSpeed() : 1;
    }

    /** atempo filters (each 0.5..2) giving the speed, ending with a comma; empty for 1. */
    private static String atempo(double s) {
        StringBuilder b = new StringBuilder();
        // One atempo only accepts 0.5 to 2, so larger factors are chained: 5 gives
        // "atempo=2,atempo=2,atempo=1.250000,", and 0.2 gives 0.5, 0.5 and then 0.8.
        for (; s > 2; s /= 2) {
            b.append("atempo=2,");
        }
        for (; s < 0.5; s /= 0.5) {
            b.append("atempo=0.5,");
        }
        // A speed within 1e-6 of 1 adds no filter.
        if (Math.abs(s - 1) > 1e-6) {
            b.append("atempo=").append(num(s)).append(',');
        }
        return b.toString();
    }

    private static String num(double v) {
        // Locale.ROOT keeps the decimal point ffmpeg expects: 4 gives "4.000000".
        return String.format(Locale.ROOT, "%.6f", v);
    }

    private static String tail(String s) {
        // Keeps the last 2000 characters of the error output, where ffmpeg reports the failure.
        return s.length() > 2000 ? s.substring(s.length() - 2000) : s;
    }

    private void progress(int done, int total) {
        // Iterates over a copy, so an observer may add or remove observers during the call.
        for (Delegs.IntIntObserver o : new ArrayList<>(obsProgress)) {
            o.invoke(done, total);
        }
    }
}
