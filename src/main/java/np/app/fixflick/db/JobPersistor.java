package np.app.fixflick.db;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.collections.ObservableList;

import np.app.fixflick.model.JobModel;
import np.app.fixflick.model.JobUndoRedo;

import org.op.tools.app.IApplicationClosePreventor;
import org.op.tools.app.JavaApplication;
import org.op.tools.db.options.MiscDataStore;
import org.op.tools.threading.NpThreadPool;
import org.op.tools.threading.ThreadTools;
import org.op.video.job.IJobPersistor;
import org.op.video.job.Job;
import org.op.video.job.SavedJobData;

/**
 * Singleton. Saves are queued and written by one background thread only after waiting at least 100
 * ms, so repeated saves of the same job collapse into one write.
 */
public class JobPersistor implements IApplicationClosePreventor, IJobPersistor {
  private static JobPersistor instance = new JobPersistor();
  private final CopyOnWriteArrayList<SaveRequest> pendingSaves = new CopyOnWriteArrayList<>();
  private Object lock = new Object();
  private volatile boolean running = true;
  private boolean loadingFilesList = false;
  private boolean saveFilesListEnabled = true;

  /**
   * Returns the only instance of this class type.
   */
  public static JobPersistor getInstance() {
    return instance;
  }

  /**
   * Singleton constructor, private.
   */
  private JobPersistor() {
    // periodic processing of saving requests for thumbnails + settings
    NpThreadPool.getInstance().getExecutor(this.getClass().getName(), 1).execute(new Runnable() {
      @Override
      public final void run() {
        // Polls every 100 ms until waitForFinish clears running.
        while (running) {
          synchronized (lock) {
            long ts = System.currentTimeMillis();
            List<SaveRequest> removeItems = new ArrayList<>();

            for (SaveRequest item : pendingSaves) {
              // Each new saveSettings call replaces the queued request with a freshly stamped one,
              // so every further save restarts the 100 ms delay.
              if ((ts - item.timestamp) >= 100) {
                removeItems.add(item);
                if (!item.thumbnail) {
                  new JobWriter().writeSettings(item.job);

                  if (!item.undoingOrRedoing) {
                    // compare previous and current saved data; an undo action is pushed
                    // only if the job has actually changed
                    Job job = item.job;
                    int count = job.getSavedData().size();
                    SavedJobData prevSave = null;
                    SavedJobData curSave = null;

                    // writeSettings has just appended the current snapshot, so this compares the
                    // last two. With only one snapshot, prevSave stays null.
                    if (count > 1) {
                      prevSave = job.getSavedData().get(count - 2);
                    }

                    if (count > 0) {
                      curSave = job.getSavedData().get(count - 1);
                    }

                    JobUndoRedo jobData = new JobUndoRedo(job, prevSave, curSave);

                    if (jobData.isDataDifferent()) {
                      JavaApplication.getApp().getUndoRedo().push(jobData);
                    }
                  }
                } else {
                  new JobWriter().writeThumbnail(item.job);
                }
              }
            }

            // Removal happens after the loop. CopyOnWriteArrayList iterates over a snapshot, so
            // requests added during the writes are not visited in this pass; they stay queued, as
            // only the written requests themselves are removed (equals would match them too).
            pendingSaves.removeIf(r -> removeItems.stream().anyMatch(done -> done == r));
          }

          ThreadTools.sleep(100);
        }
      }
    });
  }

  @Override
  public List<File> loadFilesList() {
    List<File> out = new ArrayList<File>();

    try {
      // While set, saveFilesList does nothing, so restoring the list cannot overwrite the stored
      // list.
      loadingFilesList = true;

      // Key 12300 is shared with saveFilesList. Entries whose files no longer exist are dropped.
      String[] files = MiscDataStore.getInstance().getOptionAsArray(12300);

      if (files != null) {
        for (String fileName : files) {
          File f = new File(fileName);

          if (f.exists()) {
            out.add(f);
          }
        }
      }
    } finally {
      loadingFilesList = false;
    }

    return out;
  }

  /**
   * Loads job data.
   */
  public boolean loadSettings(Job job) {
    JobReader reader = new JobReader();

    return reader.readSettings(job);
  }

  public void saveFilesList(ObservableList<JobModel> jobs) {
    if (!loadingFilesList && saveFilesListEnabled) {
      String[] files = new String[jobs.size()];

      for (int i = 0; i < files.length; i++) {
        files[i] = jobs.get(i).getJob().getFileName();
      }

      MiscDataStore.getInstance().setOption(12300, files);
    }
  }

  @Override
  public void saveSettings(Job job, boolean undoingOrRedoing) {
    // Saves triggered while a job is being loaded (readSettings sets this flag) are ignored.
    if (job.isBeingUpdated()) {
      return;
    }

    // equals ignores the timestamp, so this removes a pending equal request and re-queues it with
    // a new time.
    SaveRequest request = new SaveRequest(job, undoingOrRedoing, false);

    // remove from queue as the request is invalid if still open
    pendingSaves.remove(request);

    // add it to be saved
    pendingSaves.add(request);
  }

  public void setSaveFilesList(boolean saveFilesListEnabled) {
    this.saveFilesListEnabled = saveFilesListEnabled;
  }

  /**
   * Waits at most 400 ms in 100 ms steps, then discards whatever is still pending and stops the
   * background loop. Only the first call has any effect.
   */
  public void waitForFinish() {
    if (running) {
      // wait max 400 ms for pending saves to finish
      int waitTime = 0;

      while (pendingSaves.size() > 0 && waitTime < 400) {
        ThreadTools.sleep(100);
        waitTime += 100;
      }
      if (pendingSaves.size() > 0) {
        pendingSaves.clear();
      }
      running = false;
    }
  }

  /**
   * Action to save settings to database (or thumbnail)
   */
  final class SaveRequest {
    public final Job job;
    public final long timestamp;
    public final boolean undoingOrRedoing;
    public final boolean thumbnail = false;

    /**
     * Creates a save request stamped with the current time.
     */
    public SaveRequest(Job job, boolean undoingOrRedoing, boolean thumbnail) {
      this.job = job;
      this.timestamp = System.currentTimeMillis();
      this.undoingOrRedoing = undoingOrRedoing;
    }

    /**
     * Custom equality: Two requests are completely equal if they are for the same job and the same (save or thumbnail) operation.
     */
    @Override
    public final boolean equals(Object o) {
      SaveRequest jb = (SaveRequest)o;

      return job.equals(jb.job) && thumbnail == jb.thumbnail && undoingOrRedoing == jb.undoingOrRedoing;
    }

    /**
     * Uses only the job for hash code creation.
     */
    @Override
    public final int hashCode() {
      // Equal requests always share the same job, so hashing on the job alone agrees with equals.
      return job.hashCode();
    }
  }
}
