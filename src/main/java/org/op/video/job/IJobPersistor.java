package org.op.video.job;

import java.io.File;
import java.util.List;

/** Stores a job's settings; a job reports each change of its settings here. */
public interface IJobPersistor {
    List<File> loadFilesList();

    boolean loadSettings(Job job);

    void saveSettings(Job job, boolean undoingOrRedoing);
}
