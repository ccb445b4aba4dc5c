package org.op.video.job;

import java.util.ArrayList;

import org.op.tools.observers.Delegs;
import org.op.video.job.jobparts.JobPart;
import org.op.video.job.jobparts.JobParts;

/**
 * A range of frames of a video (end exclusive). It may carry its own fixes, which then take the
 * place of the job's where they are enabled.
 */
public class CutSection {
    public ArrayList<Delegs.VoidObserver> obsEndStartChanged = new ArrayList<>();
    private Job job;
    private Job mergerJob;
    private final JobParts jobParts;
    private int startFrame;
    private int endFrame;
    private boolean enabled = true;
    private boolean mergeOwnJobPartsWithJob = false;

    /** The whole video. */
    public CutSection(Job job) {
        this.job = job;
        jobParts = new JobParts(job);
        endFrame = job.isImage() ? 1 : job.getFramesCount();
    }

    public Job getJob() {
        return job;
    }

    public void setJob(Job job) {
        this.job = job;
        jobParts.setJob(job);
    }

    /** The job whose output settings a merged export uses, or null. */
    public Job getMergerJob() {
        return mergerJob;
    }

    public void setMergerJob(Job mergerJob) {
        this.mergerJob = mergerJob;
    }

    public JobParts getJobParts() {
        return jobParts;
    }

    /** The section's own enabled fixes over the job's, when merging is on; else the job's fixes. */
    public JobParts getMergedJobParts() {
        if (!mergeOwnJobPartsWithJob) {
            return job.getJobParts();
        }
        JobParts merged = new JobParts(job);
        for (String key : merged.getAll().keySet()) {
            JobPart own = jobParts.getAll().get(key);
            merged.getAll().get(key).setValues((own.isEnabled() ? own : job.getJobParts().getAll().get(key)).getValues());
        }
        return merged;
    }

    public boolean isMergeOwnJobPartsWithJob() {
        return mergeOwnJobPartsWithJob;
    }

    public void setMergeOwnJobPartsWithJob(boolean merge) {
        mergeOwnJobPartsWithJob = merge;
        job.changed(false);
    }

    public int getStartFrame() {
        return startFrame;
    }

    public void setStartFrame(int frame) {
        startFrame = frame;
        rangeChanged();
    }

    public int getEndFrame() {
        return endFrame;
    }

    public void setEndFrame(int frame) {
        endFrame = frame;
        rangeChanged();
    }

    private void rangeChanged() {
        for (Delegs.VoidObserver o : new ArrayList<>(obsEndStartChanged)) {
            o.invoke();
        }
        job.changed(false);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        job.changed(false);
    }

    /** Length in ms; with useSpeed, the length in the output after the (merged) speed fix. */
    public double getDurationMs(boolean useSpeed) {
        double ms = job.isImage() ? job.getOutputSettings().getImageOutputAsVideoDurationS() * 1000
                : (endFrame - startFrame) * 1000.0 / job.getFps();
        if (useSpeed) {
            JobParts p = getMergedJobParts();
            if (p.getSpeed().isEnabled() && p.getSpeed().getSpeed() > 0) {
                ms /= p.getSpeed().getSpeed();
            }
        }
        return ms;
    }

    /** A copy belonging to the given job. */
    CutSection copy(Job owner) {
        CutSection c = new CutSection(owner);
        c.startFrame = startFrame;
        c.endFrame = endFrame;
        c.enabled = enabled;
        c.mergeOwnJobPartsWithJob = mergeOwnJobPartsWithJob;
        c.mergerJob = mergerJob;
        c.jobParts.copyFrom(jobParts);
        return c;
    }
}
