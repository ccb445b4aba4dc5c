/*
 * Owns exactly one instance of each fix part and registers them in all under fixed keys, in the
 * order the constructor puts them. Each part gets a back-reference to this object, so that changed
 * can pass a part's change on to the job, if one is set. copyFrom and reset walk all in that order
 * and then treat the text list separately. needsAnalysis checks two enabled parts against the
 * job's analysis data.
 */
package org.op.video.job.jobparts;

import java.util.LinkedHashMap;
import java.util.Map;

import org.op.video.job.Job;

/** All fixes of a job (or of one cut section). A change of any part is reported to the job. */
public class JobParts {
    private final JobPartColor color = new JobPartColor();
    private final JobPartFisheye fisheye = new JobPartFisheye();
    private final JobPartSharpen sharpen = new JobPartSharpen();
    private final JobPartRoundedCorners roundedCorners = new JobPartRoundedCorners();
    private final JobPartNoise noise = new JobPartNoise();
    private final JobPartShake shake = new JobPartShake();
    private final JobPartSpeed speed = new JobPartSpeed();
    private final JobPartRotate rotateCrop = new JobPartRotate();
    private final JobPartFlicker flicker = new JobPartFlicker();
    private final JobPartEffect effect = new JobPartEffect();
    private final JobPartTiltShift tiltShift = new JobPartTiltShift();
    private final JobPartWatermark watermark = new JobPartWatermark();
    private final JobPartText text = new JobPartText();
    /**
     * A LinkedHashMap keeps insertion order, so getAll and every loop below see the parts in the
     * constructor's order.
     */
    private final Map<String, JobPart> all = new LinkedHashMap<>();
    /**
     * May be null or replaced through setJob; with no job, changed does nothing and needsAnalysis
     * returns false.
     */
    private Job job;

    public JobParts(Job job) {
        this.job = job;
        all.put("color", color);
        all.put("fisheye", fisheye);
        all.put("sharpen", sharpen);
        all.put("roundedCorners", roundedCorners);
        all.put("noise", noise);
        all.put("shake", shake);
        all.put("speed", speed);
        all.put("rotateCrop", rotateCrop);
        all.put("flicker", flicker);
        all.put("effect", effect);
        all.put("tiltShift", tiltShift);
        all.put("watermark", watermark);
        all.put("text", text);
        // The back-references are set only after every part is registered; a part put into all
        // after this loop would not get one.
        for (JobPart p : all.values()) {
            p.parts = this;
        }
    }

    /** The parts by their XML element names. */
    public Map<String, JobPart> getAll() {
        return all;
    }

    public Job getJob() {
        return job;
    }

    public void setJob(Job job) {
        this.job = job;
    }

    void changed() {
        if (job != null) {
            job.changed(false);
        }
    }

    /** Copies every value of every part from the given parts. */
    public void copyFrom(JobParts from) {
        // Each part's values are taken from the part in from under the same key, through getValues
        // and setValues.
        for (Map.Entry<String, JobPart> e : all.entrySet()) {
            e.getValue().setValues(from.all.get(e.getKey()).getValues());
        }
        // The text list is copied on its own after the values. clear then addAll puts from's
        // entries into this list, so both lists refer to the same entry objects.
        text.getTextList().clear();
        text.getTextList().addAll(from.text.getTextList());
    }

    public void reset() {
        for (JobPart p : all.values()) {
            p.reset();
        }
        // After each part's reset, the text list is emptied, since reset does not cover it here.
        text.getTextList().clear();
    }

    /** True when an enabled fix needs analysis data the job does not have yet. */
    public boolean needsAnalysis() {
        if (job == null) {
            return false;
        }
        // Only two cases need analysis: shake enabled with no frame transforms, or colour enabled
        // with auto levels and no histogram min/max. For example, with shake off and colour on but
        // auto levels off, the result is false even if both data are null.
        return (shake.isEnabled() && job.getAnalysisData().getFrameTransList() == null)
                || (color.isEnabled() && color.isAutoLevels() && job.getAnalysisData().getHistogramMinMax() == null);
    }

    public JobPartColor getColor() {
        return color;
    }

    public JobPartFisheye getFisheye() {
        return fisheye;
    }

    public JobPartSharpen getSharpen() {
        return sharpen;
    }

    public JobPartRoundedCorners getRoundedCorners() {
        return roundedCorners;
    }

    public JobPartNoise getNoise() {
        return noise;
    }

    public JobPartShake getShake() {
        return shake;
    }

    public JobPartSpeed getSpeed() {
        return speed;
    }

    public JobPartRotate getRotateCrop() {
        return rotateCrop;
    }

    public JobPartFlicker getFlicker() {
        return flicker;
    }

    public JobPartEffect getEffect() {
        return effect;
    }

    public JobPartTiltShift getTiltShift() {
        return tiltShift;
    }

    public JobPartWatermark getWatermark() {
        return watermark;
    }

    public JobPartText getText() {
        return text;
    }
}
