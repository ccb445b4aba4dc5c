/*
 * Holds one undo step for a video job as two detached snapshots, the state before and after an
 * edit. The constructor rebuilds each snapshot from saved XML plus additional data into a dummy
 * job that carries the live job's video info and image flag. undo and redo copy one snapshot back
 * into the live job through an XML round trip. Around that they set the live job's undoing flag,
 * reset its data and fire its change handling. A null before-state marks the first change, and
 * undoing it restores default settings instead of applying a snapshot.
 */
package np.app.fixflick.model;

import java.util.List;

import org.op.tools.app.undo.UndoRedoStep;
import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.op.video.job.JobFactory;
import org.op.video.job.SavedJobData;
import org.op.video.job.copypaste.JobXml;

public class JobUndoRedo implements UndoRedoStep {

    /**
     * The job the editor works on; undo and redo write into it, while the two snapshots are
     * separate dummy jobs.
     */
    private final Job liveJob;

    /**
     * Null when no before-state was saved; undo then falls back to resetting the live job to
     * defaults.
     */
    private final Job jobBefore;
    private final Job jobAfter;

    /**
     * True when there is no before-state, otherwise the inverse of SavedJobData.equals on the two
     * saved states; read through isDataDifferent.
     */
    private boolean dataDifferent;

    public JobUndoRedo(Job liveJob, SavedJobData before, SavedJobData after) {
        this.liveJob = liveJob;
        JobXml jobXml = new JobXml();
        // if null, use defaults
        if (before != null) {
            // The dummy gets the live job's video info and image flag before the XML is parsed
            // into it.
            jobBefore = createDummyJob(liveJob);
            jobXml.parseXml(jobBefore, before.getXml(), false);
            // add data
            if (before.getData() != null) {
                jobBefore.getAdditionalData().setPersistedData(before.getData().getPersistableData());
            }
        } else {
            jobBefore = null;
        }

        jobAfter = createDummyJob(liveJob);
        // Unlike before, after is dereferenced without a null check, so a null after-state fails
        // here with NullPointerException.
        jobXml.parseXml(jobAfter, after.getXml(), false);
        // add data
        if (after.getData() != null) {
            jobAfter.getAdditionalData().setPersistedData(after.getData().getPersistableData());
        }

        // Example: before == null leaves this true; two equal saved states make it false.
        dataDifferent = true;
        if (before != null)
            dataDifferent = !SavedJobData.equals(before, after);

    }

    private static Job createDummyJob(Job liveJob) {

        Job dummy = JobFactory.getJobDummy();
        // add video info right away
        dummy.setVideoInfo(liveJob.getVideoInfo());
        // get if image
        dummy.setIsImage(liveJob.isImage());
        return dummy;

    }

    /**
     * @return the jobAfter
     */
    public Job getJobAfter() {
        return jobAfter;
    }

    /**
     * @return the jobBefore
     */
    public Job getJobBefore() {
        return jobBefore;
    }

    /**
     * @return the dataDifferent
     */
    public boolean isDataDifferent() {
        return dataDifferent;
    }

    @Override
    public void redo() {
        try {
            // The flag is set before anything is applied and cleared in finally, so it is reset
            // even if applying or a listener throws.
            liveJob.setUndoingOrRedoing(true);
            applyJob(jobAfter);
            // Events follow only once the snapshot is fully applied: data reset first, then the
            // changed event, then change handling.
            liveJob.triggerDataReset();
            liveJob.changed(true);
            liveJob.changeHandling();

        } finally {
            liveJob.setUndoingOrRedoing(false);
        }

    }

    protected void replaceCutSections(Job srcJob) {

        liveJob.getCutSections().clear();

        for (CutSection cs : srcJob.getCutSections().getList()) {
            // set job
            cs.setJob(liveJob);
            liveJob.getCutSections().add(cs);
        }
    }

    private void applyJob(Job sourceJob) {
        // apply source job to liveJob via xml
        JobXml jobXml = new JobXml();
        // State is copied by serializing the snapshot to XML and parsing that into the live job,
        // rather than by assigning fields directly.
        String xml = jobXml.getXml(sourceJob);
        // apply xml
        jobXml.parseXml(liveJob, xml, true);

        // add additional data
        if (sourceJob.getAdditionalData() == null || liveJob.getAdditionalData() == null) {
            // The XML part is already applied at this point; only the additional data is skipped
            // when either job lacks it.
            return;
        }

        synchronized (liveJob.getSyncWriteData()) {
            // Written while holding the live job's write-sync object.
            liveJob.getAdditionalData().setPersistedData(sourceJob.getAdditionalData().getPersistableData());
        }
    }

    @Override
    public void undo() {
        try {
            // set
            liveJob.setUndoingOrRedoing(true);

            // check null, first change (reset)
            if (jobBefore == null) {
                // apply default settings
                liveJob.getJobParts().reset();
                // First change: parts and output settings go back to their resets, interlacing is
                // turned off, and the cut list becomes one fresh section.
                liveJob.getOutputSettings().reset();
                liveJob.setInterlaced(false);
                // add default cut sec
                liveJob.getCutSections().clear();
                liveJob.getCutSections().add(new CutSection(liveJob));
            }
            // apply to live job
            else {
                applyJob(jobBefore);
            }
            // reset
            liveJob.triggerDataReset();

            // send changed event
            liveJob.changed(true);

            // call change handling
            liveJob.changeHandling();
        } finally {
            // reset
            liveJob.setUndoingOrRedoing(false);
        }
    }

}
