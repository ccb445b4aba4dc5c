package org.op.video.job;

/** Further per-file values kept beside the settings XML (column S_DATA_ADDITIONAL). */
public class JobAdditionalData extends PersistableJobData {
    @Override
    public String getDbColumn() {
        return "S_DATA_ADDITIONAL";
    }
}
