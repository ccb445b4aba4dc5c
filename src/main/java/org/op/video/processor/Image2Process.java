/*
 * Runs one decoded frame through a job's enabled fixes and returns the filtered result. The fixes
 * come from the explicitly set cut section, from the enabled section holding the frame, or from
 * the job itself. Stabilising and auto-levels read the job's analysis data. Static maps hold state
 * shared by all frames: stabilising corrections per motion list, deflicker history per job and
 * stream, and the undistort cache.
 */
package org.op.video.processor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.op.opencv.profile.Camera;
import org.op.opencv.track.Trans2D;
import org.op.video.filter.FilterUndistort;
import org.op.video.filter.TextOverlay;
import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobPartColor;
import org.op.video.job.jobparts.JobPartRotate;
import org.op.video.job.jobparts.JobPartShake;
import org.op.video.job.jobparts.JobPartTiltShift;
import org.op.video.job.jobparts.JobPartWatermark;
import org.op.video.job.jobparts.JobParts;
import org.op.video.storedimages.StoredImage;
import org.op.video.storedimages.StoredImageLibrary;
import org.opencv.core.Mat;
import org.opencv.core.MatOfFloat;
import org.opencv.core.MatOfInt;
import org.opencv.imgproc.Imgproc;

/**
 * One frame (8-bit BGR) of a job with its index, to be filtered with the job's fixes (or those of a cut
 * section). process() applies every enabled fix in a fixed order: stabilise, lens fix, rotate/crop/flip,
 * denoise, deflicker, colour, sharpen, effect, tilt-shift, rounded corners, texts, watermark.
 */
public class Image2Process {
    /**
     * Handed to every FilterUndistort, so all frames and jobs share one map.
     */
    private static final Map<String, Mat[]> UNDISTORT_CACHE = new HashMap<>();
    /**
     * Weak on the job, so a job's deflicker histories can be dropped once the job is unreachable.
     * Inside, there is one Deflicker per stream number.
     */
    private static final Map<Job, Map<Integer, Deflicker>> DEFLICKER = new WeakHashMap<>();
    /**
     * Holds {key, corrections} per motion list. The corrections are rebuilt only when the radius
     * or shift limit in the key changes.
     */
    private static final Map<Object, Object[]> STAB_CACHE = new WeakHashMap<>();

    private final int stream;
    private final int frameIndex;
    private final Mat mat;
    private final Job job;
    /**
     * When null, getJobParts looks the section up by frame index.
     */
    private CutSection cutSection;

    /**
     * @param stream frames of one stream (e.g. 0 the player, 1 an export) keep their own deflicker history
     */
    public Image2Process(int stream, int frameIndex, Mat mat, Job job) {
        this.stream = stream;
        this.frameIndex = frameIndex;
        this.mat = mat;
        this.job = job;
    }

    public Mat getMat() {
        return mat;
    }

    public Job getJob() {
        return job;
    }

    public int getFrameIndex() {
        return frameIndex;
    }

    public void setCutSection(CutSection cutSection) {
        this.cutSection = cutSection;
    }

    /** The fixes of the cut section set (or the enabled one holding the frame), merged; else the job's. */
    public JobParts getJobParts() {
        CutSection cs = cutSection;
        // Images never use cut sections.
        if (cs == null && !job.isImage() && job.getCutSections() != null) {
            for (CutSection c : job.getCutSections().getList()) {
                // The end is exclusive: a section from 100 to 200 holds frames 100 to 199. The
                // first matching enabled section wins.
                if (c.isEnabled() && frameIndex >= c.getStartFrame() && frameIndex < c.getEndFrame()) {
                    cs = c;
                    break;
                }
            }
        }
        return cs != null ? cs.getMergedJobParts() : job.getJobParts();
    }

    /** A new Mat with all enabled fixes applied. */
    public Mat process() {
        return process(getJobParts());
    }

    Mat process(JobParts p) {
        Mat m = mat;
        JobPartShake sh = p.getShake();
        Object motions = job.getAnalysisData() == null ? null : job.getAnalysisData().getFrameTransList();
        // Corrections are indexed by frame, so a frame beyond the analysed list is left
        // unstabilised.
        if (sh.isEnabled() && motions instanceof List && frameIndex < ((List<?>) motions).size())
            m = stabilize(m, sh, (List<?>) motions);
        Camera cam = p.getFisheye().getCamera();
        // Lens correction needs the camera's calibration data; without it the step is skipped.
        if (p.getFisheye().isEnabled() && cam != null && cam.getCalibData() != null)
            m = new FilterUndistort(UNDISTORT_CACHE).undistort(m, cam.getCalibData(), p.getFisheye().getStrength(), cam.getCoverage());
        JobPartRotate r = p.getRotateCrop();
        if (r.isEnabled())
            m = Filters.rotateCrop(m, r.getAngle(), r.isFlipH(), r.isFlipV(), r.getCropRect(), !job.isImage());
        if (p.getNoise().isEnabled() && p.getNoise().getStrength() > 0)
            m = Filters.denoise(m, p.getNoise().getStrength());
        // Only for videos, because deflicker works from the history of earlier frames in the same
        // stream.
        if (p.getFlicker().isEnabled() && !job.isImage())
            m = deflicker().apply(m, frameIndex, p.getFlicker().getWindow(), p.getFlicker().getThreshold());
        JobPartColor c = p.getColor();
        if (c.isEnabled()) {
            double lo = c.getLevelsLow(), hi = c.getLevelsHigh();
            if (c.isAutoLevels()) {
                // Stored analysis levels are preferred. Otherwise the levels are measured on the
                // frame as it is after the earlier fixes.
                double[] mm = minMax(job.getAnalysisData() == null ? null : job.getAnalysisData().getHistogramMinMax(), m);
                // Levels from 0 to 255 are scaled to 0 to 1. For example, {13, 242} gives lo 0.051
                // and hi 0.949.
                lo = mm[0] / 255;
                hi = mm[1] / 255;
            }
            m = Filters.color(m, c.getExposure(), c.getSaturation(), c.getTemp(), c.getTint(), lo, c.getLevelsMid(), hi, c.getShadowRecovery(),
                    c.getHighlightRecovery(), c.getShadowColor(), c.getShadowColorStrength(), c.getHighlightColor(), c.getHighlightColorStrength(),
                    c.getWhitePoint(), c.getBlackPoint(), c.getVignette());
        }
        if (p.getSharpen().isEnabled() && p.getSharpen().getStrength() > 0)
            m = Filters.sharpen(m, p.getSharpen().getStrength());
        if (p.getEffect().isEnabled())
            m = Filters.effect(m, p.getEffect().getEffectName(), p.getEffect().getBlendMode(), p.getEffect().getOpacity());
        JobPartTiltShift ts = p.getTiltShift();
        if (ts.isEnabled())
            m = Filters.tiltShift(m, ts.getStrength(), ts.isHiQuality(), ts.getX(), ts.getY(), ts.getAlpha(), ts.getSize());
        if (p.getRoundedCorners().isEnabled())
            m = Filters.roundedCorners(m, p.getRoundedCorners().getRadius(), p.getRoundedCorners().getColor());
        // Text and watermark draw onto m in place. When no earlier step produced a new Mat, a
        // clone keeps the caller's source frame unchanged.
        if (m == mat)
            m = mat.clone();
        if (p.getText().isEnabled())
            for (TextOverlay t : new ArrayList<>(p.getText().getTextList()))
                t.draw(m, frameIndex);
        JobPartWatermark wm = p.getWatermark();
        // A negative id means no watermark is chosen.
        if (wm.isEnabled() && wm.getWatermarkId() >= 0) {
            StoredImage si = StoredImageLibrary.getInstance().getImage(StoredImage.TYPE_WATERMARK, wm.getWatermarkId());
            if (si != null && si.getImg() != null)
                Filters.overlay(m, si.getImg(), wm.getAlpha(), wm.getSize(), wm.gethAlign(), wm.getvAlign());
        }
        return m;
    }

    /**
     * Draws an image (BGR or BGRA) onto the frame in place: sizeRel of the frame width, hAlign 0 left / 1
     * centre / 2 right, vAlign 3 top / 1 centre / 4 bottom, opacity alpha 0..1.
     */
    public static void drawWatermark(Mat frame, Mat image, double alpha, double sizeRel, int hAlign, int vAlign) {
        Filters.overlay(frame, image, alpha, sizeRel, hAlign, vAlign);
    }

    /** {low, high} luma levels 0..255 of a BGR frame (0.5% and 99.5% of the pixels), for auto-levels. */
    public static double[] getHistogramMinMax(Mat frame) {
        // Each 0.5% of pixels is trimmed from both ends. For 1000 pixels all at value 100, lo
        // stays 99, because the sum is still 0 up to i 99 and then jumps to 1000 past the 5 limit.
        // hi becomes 100, because the sum is below 995 only for i below 100. The result is {99,
        // 100}.
        Mat g = new Mat(), hist = new Mat();
        Imgproc.cvtColor(frame, g, Imgproc.COLOR_BGR2GRAY);
        Imgproc.calcHist(List.of(g), new MatOfInt(0), new Mat(), hist, new MatOfInt(256), new MatOfFloat(0, 256));
        float[] h = new float[256];
        hist.get(0, 0, h);
        double total = g.total(), sum = 0;
        int lo = 0, hi = 255;
        for (int i = 0; i < 256; i++) {
            sum += h[i];
            if (sum <= total * 0.005)
                lo = i;
            if (sum < total * 0.995)
                hi = i + 1;
        }
        // Keeps high above low, so the levels range is never zero.
        return new double[] { lo, Math.max(lo + 1, hi) };
    }

    private static double[] minMax(Object analysed, Mat frame) {
        // Accepts double[] or int[] analysis data with at least two values. Anything else falls
        // back to measuring the frame.
        if (analysed instanceof double[] && ((double[]) analysed).length >= 2)
            return (double[]) analysed;
        if (analysed instanceof int[] && ((int[]) analysed).length >= 2)
            return new double[] { ((int[]) analysed)[0], ((int[]) analysed)[1] };
        return getHistogramMinMax(frame);
    }

    private Deflicker deflicker() {
        // The shared map is not thread-safe, so lookups and inserts are locked.
        synchronized (DEFLICKER) {
            return DEFLICKER.computeIfAbsent(job, k -> new HashMap<>()).computeIfAbsent(stream, k -> new Deflicker());
        }
    }

    private Mat stabilize(Mat m, JobPartShake sh, List<?> motions) {
        double fps = job.getFps() > 0 ? job.getFps() : 30;
        // Half the smoothing window in frames, at least 1. For example, 1.0 s at 30 fps gives
        // round(15) = 15.
        int radius = (int) Math.max(1, Math.round(sh.getSmoothNrFrames() * fps / 2));
        double w = job.getOriginalSize() != null && job.getOriginalSize().width > 0 ? job.getOriginalSize().width : m.cols();
        // Limits scale with sensitivity. Sensitivity 0.5 at width 1920 gives a 96-pixel shift
        // limit and a 0.05 angle limit.
        double maxShift = sh.getSensitivity() * 0.1 * w, maxAngle = sh.getSensitivity() * 0.1;
        String key = radius + ":" + maxShift;
        double[][] c;
        synchronized (STAB_CACHE) {
            Object[] cached = STAB_CACHE.get(motions);
            if (cached != null && cached[0].equals(key)) {
                c = (double[][]) cached[1];
            } else {
                List<Trans2D> l = new ArrayList<>();
                for (Object o : motions)
                    l.add(o instanceof Trans2D ? (Trans2D) o : null);
                c = Stabilizer.corrections(l, radius, maxShift, maxAngle);
                STAB_CACHE.put(motions, new Object[] { key, c });
            }
        }
        boolean adaptive = sh.isAdaptiveCrop();
        // The scale maps original-pixel corrections to this frame; a 480-wide preview of 1920
        // gives 0.25. Adaptive crop zooms only for corrections within plus or minus radius of the
        // frame; otherwise the zoom covers the whole clip.
        return Stabilizer.apply(m, m.cols() / w, c, frameIndex, adaptive ? frameIndex - radius : 0, adaptive ? frameIndex + radius : c.length - 1);
    }
}
