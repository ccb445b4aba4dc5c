package np.app.fixflick.db;

import java.io.File;

import org.op.tools.files.FileTools;
import org.op.video.job.Job;

/**
 * A settings row is keyed by lower-cased file name plus file size, not by path. Two files with the
 * same name and size in different folders therefore share one row.
 */
public abstract class JobDb {
  /**
   * The file name used by all db queries for identifying a settings entry,
   * lower-cased.
   */
  protected String getFileName(Job job) {
    String name = FileTools.getFileName(job.getFileName(false));

    name = name.toLowerCase();

    return name;
  }

  /**
   * Returns the full file path.
   */
  protected String getFilePath(Job job) {
    return job.getFileName(false);
  }

  /**
   * File.length gives 0 for a missing file, so a missing file is looked up with size 0.
   */
  protected long getFileSize(Job job) {
    return new File(job.getFileName(false)).length();
  }
}
