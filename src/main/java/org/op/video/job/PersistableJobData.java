/*
 * Subclasses name their database column through getDbColumn and write values through put, which
 * marks the data dirty. setPersistedData replaces the map with a copy, or with an empty map for
 * null, and leaves the dirty flag unchanged. The flag is cleared only by setDirty.
 * getPersistableData returns the live map itself.
 */
package org.op.video.job;

import java.util.HashMap;

/** Job data kept as a serialized map in its own column of the settings table. */
public abstract class PersistableJobData {
    protected HashMap<String, Object> data = new HashMap<>();
    private boolean dirty = false;

    public abstract String getDbColumn();

    @SuppressWarnings("rawtypes")
    public HashMap getPersistableData() {
        return data;
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    public void setPersistedData(HashMap data) {
        this.data = data == null ? new HashMap<>() : new HashMap<>(data);
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    protected void put(String key, Object value) {
        data.put(key, value);
        dirty = true;
    }
}
