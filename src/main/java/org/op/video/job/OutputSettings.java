/*
 * Holds a job's output choices and derives from them a codec-legal size, the output path and an
 * expected output size. Setters of exported values report through job.changed(false), and size
 * changes also notify the obsSizeChanged listeners; setKeepAspectRatio, setOutputFolder and
 * setExplicitOutputFile only store their value. The constructor runs reset, which reads the job's
 * image flag, original size and fps, so the job must answer those when its settings are built.
 * copy moves the format-related values between two jobs, and copyAll adds the remaining values for
 * clones.
 */
package org.op.video.job;

import java.io.File;
import java.util.ArrayList;

import org.op.tools.files.FileTools;
import org.op.tools.observers.Delegs;
import org.op.video.job.codec.CodecH264Mp4;
import org.op.video.job.codec.CodecJpg;
import org.op.video.job.codec.CodecMjpegMov;
import org.op.video.job.codec.CodecOgg;
import org.op.video.job.codec.CodecPng;
import org.op.video.job.codec.CodecUncompressedAvi;
import org.op.video.job.codec.CodecWebm;
import org.op.video.job.codec.CodecWmv;
import org.op.video.job.codec.OutputCodec;
import org.op.video.job.codec.OutputCodecPhoto;
import org.op.video.job.codec.OutputCodecVideo;
import org.op.video.job.codec.OutputMeta;
import org.opencv.core.Size;

/** Where and how a job is written: format, quality, size, fps, audio, meta. */
public class OutputSettings {
    /**
     * OutputCodec.getCodec searches these lists by display name and returns a fresh instance of
     * the matching class, so these template objects are never handed out. Each class listed needs
     * a no-argument constructor that reflection can call.
     */
    public static final OutputCodecPhoto[] OUT_CODECS_IMG = { new CodecJpg(), new CodecPng() };
    public static final OutputCodecVideo[] OUT_CODECS_VID = { new CodecH264Mp4(), new CodecWebm(), new CodecOgg(), new CodecWmv(), new CodecMjpegMov(),
            new CodecUncompressedAvi() };
    /**
     * reset applies this to every new codec; OutputCodec's own field also starts at 80.
     */
    static final int DEFAULT_QUALITY = 80;

    /**
     * Run after every size change from setOutSize, copy and reset. sizeChanged iterates over a
     * copy, so a listener may add or remove listeners while it runs.
     */
    public ArrayList<Delegs.VoidObserver> obsSizeChanged = new ArrayList<>();
    private final Job job;
    private OutputCodec outCodec;
    private int outWidth;
    private int outHeight;
    /**
     * Read only by setOutSize; toggling it never changes the stored size.
     */
    private boolean keepAspectRatio = true;
    private double outFps;
    private boolean removeAudio;
    private double audioVolume = 1;
    private String musicStream;
    private double imageOutputAsVideoDurationS = 1;
    private boolean exportSectionsIndividually;
    /**
     * Null means the input file's folder. reset leaves this field as it is.
     */
    private String outputFolder;
    private String explicitOutputFile;
    private OutputMeta meta = new OutputMeta();
    /**
     * Appended to the base name in getOutputFile. Neither reset nor copy touches it; only copyAll
     * carries it over.
     */
    String nameSuffix = "";

    OutputSettings(Job job) {
        this.job = job;
        reset();
    }

    /** Format, quality, size, fps and sections export of from, onto to. */
    public static void copy(OutputSettings from, OutputSettings to) {
        // setOutCodec builds a new codec instance, so the two settings never share one codec
        // object.
        to.setOutCodec(from.outCodec);
        to.keepAspectRatio = from.keepAspectRatio;
        to.outWidth = from.outWidth;
        to.outHeight = from.outHeight;
        to.outFps = from.outFps;
        to.exportSectionsIndividually = from.exportSectionsIndividually;
        to.imageOutputAsVideoDurationS = from.imageOutputAsVideoDurationS;
        // The size fields are assigned directly, so the values are taken without aspect fitting;
        // listeners and the job are told once at the end.
        to.sizeChanged();
        to.changed();
    }

    /** Copies every value (for clones). */
    void copyAll(OutputSettings from) {
        // copy already fires the size and change events. The values assigned below get no further
        // events.
        copy(from, this);
        removeAudio = from.removeAudio;
        audioVolume = from.audioVolume;
        musicStream = from.musicStream;
        outputFolder = from.outputFolder;
        explicitOutputFile = from.explicitOutputFile;
        nameSuffix = from.nameSuffix;
        // The clone gets its own OutputMeta, so editing one job's meta leaves the other's
        // unchanged.
        meta = copyMeta(from.meta);
    }

    static OutputMeta copyMeta(OutputMeta from) {
        OutputMeta m = new OutputMeta();
        m.setEnabled(from.isEnabled());
        m.setArtist(from.getArtist());
        m.setTitle(from.getTitle());
        m.setComment(from.getComment());
        m.setCopyright(from.getCopyright());
        return m;
    }

    public void reset() {
        // A photo job starts as JPG and any other job as H.264 MP4, both at DEFAULT_QUALITY.
        outCodec = job.isImage() ? new CodecJpg() : new CodecH264Mp4();
        outCodec.setQuality(DEFAULT_QUALITY);
        keepAspectRatio = true;
        Size s = job.getOriginalSize();
        // Without an original size the output stays 0 x 0 until setOutSize runs; unlike
        // setOutSize, reset does not raise the sides to 1.
        outWidth = s == null ? 0 : (int) s.width;
        outHeight = s == null ? 0 : (int) s.height;
        outFps = job.getFps();
        removeAudio = false;
        audioVolume = 1;
        musicStream = null;
        imageOutputAsVideoDurationS = 1;
        exportSectionsIndividually = false;
        explicitOutputFile = null;
        meta = new OutputMeta();
        sizeChanged();
        changed();
    }

    private void changed() {
        job.changed(false);
    }

    private void sizeChanged() {
        for (Delegs.VoidObserver o : new ArrayList<>(obsSizeChanged)) {
            o.invoke();
        }
    }

    public Job getJob() {
        return job;
    }

    public OutputCodec getOutCodec() {
        return outCodec;
    }

    /** Takes a copy of the codec with its quality. */
    public void setOutCodec(OutputCodec codec) {
        if (codec == null) {
            return;
        }
        // The codec must be of a class listed in OUT_CODECS_IMG or OUT_CODECS_VID; for any other
        // class getCodec gives null and the next line cannot set a quality.
        outCodec = OutputCodec.getCodec(codec.getDisplayName());
        // OutputCodec.setQuality clamps the copied quality to 1..100.
        outCodec.setQuality(codec.getQuality());
        changed();
    }

    public int getQuality() {
        return outCodec.getQuality();
    }

    public void setQuality(int quality) {
        // The value is clamped to 1..100 and stored even for codecs whose canChooseQuality is
        // false.
        outCodec.setQuality(quality);
        changed();
    }

    public int getOutWidth() {
        return outWidth;
    }

    public int getOutHeight() {
        return outHeight;
    }

    public Size getOutSize() {
        return new Size(outWidth, outHeight);
    }

    public void setOutSize(Size size) {
        // Fractional sides are truncated toward zero.
        setOutSize((int) size.width, (int) size.height);
    }

    /**
     * With the aspect ratio kept, a side that alone differs from the stored size is kept and the
     * other follows the source's aspect ratio; when both differ, the size is the largest of that
     * aspect ratio that fits into width x height.
     */
    public void setOutSize(int width, int height) {
        double a = getSourceAspectRatio();
        // Fitting runs only when keepAspectRatio is set, the source has a ratio, both sides are
        // positive and at least one differs from the stored size; otherwise the sides are stored
        // as given and clamped to at least 1. Example: source 1920 x 1080 (ratio 1.778), stored
        // 1280 x 720.
        if (keepAspectRatio && a > 0 && width > 0 && height > 0 && (width != outWidth || height != outHeight)) {
            if (height == outHeight) {
                // Example: setOutSize(1000, 720) keeps the height unchanged, so the height becomes
                // round(1000 / 1.778) = round(562.5) = 563.
                height = (int) Math.round(width / a);
            } else if (width == outWidth) {
                width = (int) Math.round(height * a);
            } else if (width / (double) height > a) {
                width = (int) Math.floor(height * a);
            } else {
                height = (int) Math.floor(width / a);
            }
        }
        // Zero or negative sides end up as 1.
        outWidth = Math.max(1, width);
        outHeight = Math.max(1, height);
        sizeChanged();
        changed();
    }

    private double getSourceAspectRatio() {
        Size s = job.getOriginalSize();
        // A missing source size or one with zero height gives ratio 0, and setOutSize then skips
        // fitting.
        if (s == null || s.height <= 0) {
            return 0;
        }
        return s.width / s.height;
    }

    /** The output size made legal for the codec: even sides for videos. */
    public Size getOutSizeFixedForCodec() {
        if (outCodec instanceof OutputCodecPhoto) {
            return getOutSize();
        }
        // Clearing the lowest bit rounds an odd side down to even, for example 563 to 562. Photo
        // codecs keep the size unchanged.
        return new Size(outWidth & ~1, outHeight & ~1);
    }

    public boolean isKeepAspectRatio() {
        return keepAspectRatio;
    }

    public void setKeepAspectRatio(boolean keep) {
        // No change is reported, and the current size is not refitted.
        keepAspectRatio = keep;
    }

    public double getOutFps() {
        return outFps;
    }

    public void setOutFps(double fps) {
        outFps = fps;
        changed();
    }

    public boolean isRemoveAudio() {
        return removeAudio;
    }

    public void setRemoveAudio(boolean remove) {
        removeAudio = remove;
        changed();
    }

    public double getAudioVolume() {
        return audioVolume;
    }

    public void setAudioVolume(double volume) {
        audioVolume = volume;
        changed();
    }

    /** An audio file that replaces the sound, or null. */
    public String getMusicStream() {
        return musicStream;
    }

    public void setMusicStream(String file) {
        musicStream = file;
        changed();
    }

    public boolean isMusicStreamFileReadable() {
        // False when no file is set or the file cannot be read.
        return musicStream != null && new File(musicStream).canRead();
    }

    public double getImageOutputAsVideoDurationS() {
        return imageOutputAsVideoDurationS;
    }

    public void setImageOutputAsVideoDurationS(double seconds) {
        imageOutputAsVideoDurationS = seconds;
        changed();
    }

    public boolean isExportSectionsIndividually() {
        return exportSectionsIndividually;
    }

    public void setCutSectionsExportIndividually(boolean individually) {
        exportSectionsIndividually = individually;
        changed();
    }

    public OutputMeta getMeta() {
        return meta;
    }

    /** The folder the output goes to; the input's folder when none is set. */
    public String getOutputFolder() {
        // The fallback is the parent of the job file's absolute path.
        return outputFolder != null ? outputFolder : new File(job.getFileName()).getAbsoluteFile().getParent();
    }

    public void setOutputFolder(String folder) {
        outputFolder = folder;
    }

    public void setExplicitOutputFile(String file) {
        explicitOutputFile = file;
    }

    /**
     * The explicit output file, else the input's name with the codec's extension in the output
     * folder ("_out" added when that would be the input itself). With unique, a name no file has yet.
     */
    public String getOutputFile(boolean unique) {
        // An explicit file wins over the derived name. Example: for input clip.mov, an empty
        // suffix and MP4 output, the result is clip.mp4 in the output folder.
        String f = explicitOutputFile;
        if (f == null) {
            String name = FileTools.getFileName(job.getFileName());
            int dot = name.lastIndexOf('.');
            // dot > 0 keeps a name that starts with its only dot, such as ".clip", whole.
            name = (dot > 0 ? name.substring(0, dot) : name) + nameSuffix;
            File out = new File(getOutputFolder(), name + "." + outCodec.getFileExtension());
            // Example: a MOV output of clip.mov written into clip.mov's own folder would overwrite
            // the input, so the name becomes clip_out.mov.
            if (out.getAbsoluteFile().equals(new File(job.getFileName()).getAbsoluteFile())) {
                out = new File(getOutputFolder(), name + "_out." + outCodec.getFileExtension());
            }
            f = out.getPath();
        }
        // FileTools.makeSureDoesNotExist is meant to give a name no file has yet.
        return unique ? FileTools.makeSureDoesNotExist(f) : f;
    }

    /** Expected size of the output in KB. */
    public long getExpectedOutputSize() {
        // The pixel count is computed in double so large sizes don't overflow int.
        double px = outWidth * (double) outHeight;
        if (outCodec instanceof OutputCodecVideo) {
            double s = 0;
            for (CutSection cs : job.getCutSections().getList()) {
                // Only enabled sections count toward the duration; with none enabled a video
                // estimate is 0.
                if (cs.isEnabled()) {
                    s += cs.getDurationMs(true) / 1000;
                }
            }
            // The video bitrate in kbit/s from OutputCodecVideo, plus 128 kbit/s for audio unless
            // audio is removed. Dividing kbit by 8 gives KB.
            double kbps = ((OutputCodecVideo) outCodec).getOutputBitratePerSecond(job) + (removeAudio ? 0 : 128);
            return (long) (kbps * s / 8);
        }
        // PNG uses a fixed 12 bits per pixel, and other photo codecs scale with quality. Example:
        // JPG at quality 80 gives 0.5 + 2.8 = 3.3 bits per pixel, and 1920 x 1080 x 3.3 / 8 / 1024
        // = 835 KB.
        double bpp = outCodec instanceof CodecPng ? 12 : 0.5 + 3.5 * getQuality() / 100.0;
        return (long) (px * bpp / 8 / 1024);
    }
}
