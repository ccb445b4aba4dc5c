/*
 * Holds a file name, type and thumbnail image, and decides once, at construction, whether the file
 * is still usable. The file must exist, be readable and have exactly the given size, so a file of
 * 100 bytes recorded as 120 counts as missing.
 */
package np.app.fixflick.db;

import java.io.File;

import org.opencv.core.Mat;

public class JobTrace {
  private final String fileName;
  private final boolean fileExists;
  private final String type;
  private final Mat thumbnail;

  public JobTrace(String fileName, long fileSize, String type, Mat thumbnail) {
    this.fileName = fileName;
    this.type = type;

    File f = new File(fileName);

    fileExists = f.exists() && f.canRead() && f.length() == fileSize;

    this.thumbnail = thumbnail;
  }

  public String getFileName() {
    return fileName;
  }

  public Mat getThumbnail() {
    return thumbnail;
  }

  public String getType() {
    return type;
  }

  public boolean isFileExists() {
    return fileExists;
  }
}
