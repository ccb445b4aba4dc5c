/*
 * Keeps the geometric settings of a job, maps them to JobPart's string keys, and derives the crop
 * height from the output and source aspect ratios when the ratio is locked. The owning job comes
 * through the attached parts, so the aspect rule applies only once this part is attached.
 */
package org.op.video.job.jobparts;

import java.util.Map;

import org.op.tools.numbers.Rectangle4d;
import org.op.video.job.Job;

/**
 * Rotation in degrees, flips and a crop rectangle in fractions of the source frame. With the aspect
 * ratio locked the crop keeps the output's aspect ratio.
 */
public class JobPartRotate extends JobPart {
    private double angle = 0;
    private boolean flipH = false;
    private boolean flipV = false;
    private boolean aspectRatioLocked = true;
    private Rectangle4d cropRect = new Rectangle4d(0, 0, 1, 1);

    @Override
    protected void write(Map<String, String> m) {
        m.put("angle", String.valueOf(angle));
        m.put("flipH", String.valueOf(flipH));
        m.put("flipV", String.valueOf(flipV));
        m.put("aspectRatioLocked", String.valueOf(aspectRatioLocked));
        // The crop rectangle is packed into one key as x, y, w and h separated by commas, the
        // order read expects.
        m.put("crop", cropRect.x + "," + cropRect.y + "," + cropRect.w + "," + cropRect.h);
    }

    @Override
    protected void read(Map<String, String> m) {
        angle = dbl(m, "angle", angle);
        flipH = bool(m, "flipH", flipH);
        flipV = bool(m, "flipV", flipV);
        aspectRatioLocked = bool(m, "aspectRatioLocked", aspectRatioLocked);
        String c = m.get("crop");
        if (c != null) {
            // The crop value needs at least four comma separated numbers; fewer throws
            // ArrayIndexOutOfBoundsException, and a non-number throws NumberFormatException.
            String[] v = c.split(",");
            cropRect = new Rectangle4d(Double.parseDouble(v[0]), Double.parseDouble(v[1]), Double.parseDouble(v[2]), Double.parseDouble(v[3]));
        }
    }

    public Job getJob() {
        // Null while the part is not attached, for example on the fresh instance reset copies
        // from.
        return parts == null ? null : parts.getJob();
    }

    public double getAngle() {
        return angle;
    }

    public void setAngle(double angle) {
        this.angle = angle;
        changed();
    }

    /** True for odd multiples of 90 degrees, where width and height swap. */
    public boolean is90() {
        // IEEEremainder maps the angle into the range -90 to 90: 90 gives 90, 270 gives -90 and
        // 450 gives 90, so all three count, while 0 and 180 give 0 and 45 gives 45.
        return Math.abs(Math.IEEEremainder(angle, 180)) == 90;
    }

    public boolean isFlipH() {
        return flipH;
    }

    public void setFlipH(boolean flip) {
        flipH = flip;
        changed();
    }

    public boolean isFlipV() {
        return flipV;
    }

    public void setFlipV(boolean flip) {
        flipV = flip;
        changed();
    }

    public boolean isAspectRatioLocked() {
        return aspectRatioLocked;
    }

    public void setAspectRatioLocked(boolean locked) {
        aspectRatioLocked = locked;
        changed();
    }

    public Rectangle4d getCropRect() {
        return cropRect;
    }

    /** Stores a copy; x and y are kept inside the frame, h follows w when the aspect ratio is locked. */
    public void setCropRect(Rectangle4d rect) {
        Rectangle4d r = rect.clone();
        // Negative x and y are raised to 0; w and h are not changed by this step.
        r.x = Math.max(0, r.x);
        r.y = Math.max(0, r.y);
        Job job = getJob();
        // Needs both the job and its original size; otherwise the rectangle is stored with only
        // the clamping.
        if (aspectRatioLocked && job != null && job.getOriginalSize() != null) {
            double outAspect = job.getOutputSettings().getOutSize().width / job.getOutputSettings().getOutSize().height;
            double aspect = job.getOriginalAspectRatio();
            // A zero, negative, infinite or NaN ratio skips the height rule and keeps h as given.
            if (outAspect > 0 && !Double.isInfinite(outAspect)) {
                // For example, a 16:9 output gives outAspect 1.778; with aspect 1.333 and w 0.5, h
                // = 0.5 / 1.778 * 1.333 = 0.375.
                r.h = r.w / outAspect * aspect;
            }
        }
        cropRect = r;
        changed();
    }
}
