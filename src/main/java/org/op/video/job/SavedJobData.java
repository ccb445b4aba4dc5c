/*
 * The additional data is copied into a fresh JobAdditionalData, so later puts on the job's own
 * data leave the snapshot unchanged. The copy is a new map holding the same value objects.
 */
package org.op.video.job;

import java.util.Objects;

/** A snapshot of a job's saved settings XML and additional data. */
public class SavedJobData {
    private final String xml;
    private final JobAdditionalData data;

    public SavedJobData(String xml, JobAdditionalData data) {
        this.xml = xml;
        if (data != null) {
            this.data = new JobAdditionalData();
            this.data.setPersistedData(data.getPersistableData());
        } else {
            this.data = null;
        }
    }

    public static boolean equals(SavedJobData a, SavedJobData b) {
        if (a == null || b == null) {
            return a == b;
        }
        // Two nulls are equal and a single null is not. Otherwise the XML strings and the data
        // maps are compared by content, and two snapshots without data count as equal.
        return Objects.equals(a.xml, b.xml)
                && Objects.equals(a.data == null ? null : a.data.getPersistableData(), b.data == null ? null : b.data.getPersistableData());
    }

    public String getXml() {
        return xml;
    }

    public JobAdditionalData getData() {
        return data;
    }
}
