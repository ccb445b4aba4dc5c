/*
 * Writes a job's settings to the settings table, where rows are matched by the job's lower-cased
 * file name and current size. ensureExists inserts a placeholder row when JobReader finds none, so
 * the later UPDATE statements have a row to change. writeSettings then stores the XML and any
 * dirty binary data and appends the result to the job's saved data, while writeThumbnail fills the
 * thumbnail column. Each statement takes the DbTools semaphore and releases it in finally, and
 * failures are logged rather than thrown.
 */
package np.app.fixflick.db;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.op.tools.app.JavaApplication;
import org.op.tools.db.DbTools;
import org.op.tools.logging.Logger;
import org.op.tools.misc.SerializerTools;
import org.op.video.job.Job;
import org.op.video.job.JobAdditionalData;
import org.op.video.job.PersistableJobData;
import org.op.video.job.SavedJobData;
import org.op.video.job.copypaste.JobXml;

public class JobWriter extends JobDb {
  /**
   * Ensure db entry exists for file.
   */
  public void ensureExists(Job job) {
    JobReader reader = new JobReader();
    long id = reader.getDbId(job);

    // Only a negative id, meaning no row or a failed lookup, leads to the insert. The lookup takes
    // and releases the semaphore on its own before this one is taken.
    if (id < 0) {
      Connection conn = DbTools.getConnection();

      if (conn != null) {
        PreparedStatement st = null;

        try {
          if (DbTools.semaAcquire()) {
            // The new row holds the placeholder XML that JobReader.readSettings treats as no
            // settings, a single byte in the data column, and the type written as a literal chosen
            // by isImage.
            st = conn.prepareStatement(
                "INSERT OR REPLACE INTO " + DbC.T_SETTINGS_S + " (" +
                    " " + DbC.C_S_FILENAME + ", " +
                    " " + DbC.C_S_FILEPATH + ", " +
                    " " + DbC.C_S_TYPE + ", " +
                    " " + DbC.C_S_FILESIZE + ", " +
                    " " + DbC.C_S_XML + ", " +
                    " " + DbC.C_S_DATA +
                    ") VALUES (" +
                    "?," +
                    "?," +
                    "'" + (job.isImage() ? "image" : "video") + "'," +
                    "?," +
                    "'<job></job>'," +
                    "?" +
                    ");");
            st.setString(1, getFileName(job));
            st.setString(2, getFilePath(job));
            st.setLong(3, getFileSize(job));
            st.setBytes(4, new byte[] { 1 });
            System.out.println("insert " + getFilePath(job));
            st.execute();
          }
        } catch (Exception e) {
          Logger.getLogger().log(e);
        } finally {
          DbTools.close(st);
          DbTools.semaRelease();
        }
      }
    }
  }

  /**
   * Returns serialized data of object.
   */
  protected byte[] getBytes(PersistableJobData data) {
    // Throws if serialization fails, so the column keeps what it holds and the data stays dirty.
    byte[] bin;

    try {
      bin = SerializerTools.getBytes(data.getPersistableData());
    } catch (Exception e) {
      JavaApplication.log("could not save binary data:");
      JavaApplication.log(e);
      // The rethrown exception lands in saveBinaryData's catch, which logs it a second time and
      // returns null.
      throw new IllegalStateException(e);
    }

    return bin;
  }

  /**
   * Saves binary data to its db column.
   *
   * @return the saved data, or null if nothing was saved
   */
  private PersistableJobData saveBinaryData(Job job, PersistableJobData data) {
    // save only if data is dirty, otherwise skip binary serializing
    if (!data.isDirty()) {
      return null;
    }

    Connection conn = DbTools.getConnection();

    if (conn == null) {
      return null;
    }

    PreparedStatement st = null;

    try {
      if (DbTools.semaAcquire()) {
        // The target column comes from the data object itself, so the same statement serves both
        // additional and analysis data. The save time is stored in whole seconds, e.g. 12345 ms
        // gives 12.
        st = conn.prepareStatement(
            "UPDATE " + DbC.T_SETTINGS_S + " SET " +

                data.getDbColumn() + "=?, " +
                DbC.C_S_LASTSAVE + "=" + (System.currentTimeMillis() / 1000L) + " " +

                "WHERE " + DbC.C_S_FILENAME + " = ? AND " +
                DbC.C_S_FILESIZE + " = ?;");

        st.setBytes(1, getBytes(data));
        st.setString(2, getFileName(job));
        st.setLong(3, getFileSize(job));
        st.executeUpdate();
        // Cleared only after executeUpdate returns, so a failed update leaves the data dirty for
        // the next save.
        data.setDirty(false);

        return data;
      }
    } catch (Exception e) {
      Logger.getLogger().log(e);
    } finally {
      DbTools.close(st);
      DbTools.semaRelease();
    }

    return null;
  }

  /**
   * Saves settings XML and binary data of given job to database.
   */
  public void writeSettings(Job job) {
    // The row must exist first, because the UPDATE statements below change nothing when no row
    // matches.
    ensureExists(job);

    // Uses the job's write monitor, shared with JobReader.readSettings, so the XML, the binary
    // columns and the appended saved data describe one state.
    synchronized (job.getSyncWriteData()) {
      String xml = saveXml(job);
      JobAdditionalData additionalData = job.getAdditionalData();

      saveBinaryData(job, job.getAdditionalData());
      saveBinaryData(job, job.getAnalysisData());
      // Appended on every call, even when saveXml returned null. JobPersistor compares the last
      // two entries to decide whether to push an undo step.
      job.getSavedData().add(new SavedJobData(xml, additionalData));
    }
  }

  /**
   * Writes an empty thumbnail of given job to database.
   */
  public void writeThumbnail(Job job) {
    ensureExists(job);

    Connection conn = DbTools.getConnection();

    if (conn == null) {
      return;
    }

    PreparedStatement st = null;

    try {
      if (DbTools.semaAcquire()) {
        st = conn.prepareStatement(
            "UPDATE " + DbC.T_SETTINGS_S + " SET " +
                DbC.C_S_THUMB + "= ?, " +
                DbC.C_S_LASTSAVE + "=" + (System.currentTimeMillis() / 1000L) + " " +
                "WHERE " +
                DbC.C_S_FILENAME + " = ? AND " +
                DbC.C_S_FILESIZE + " = ?;");
        // The thumbnail column is set to an empty byte array, not to image data.
        st.setBytes(1, new byte[0]);
        st.setString(2, getFileName(job));
        st.setLong(3, getFileSize(job));
        st.executeUpdate();
      }
    } catch (Exception e) {
      Logger.getLogger().log(e);
    } finally {
      DbTools.close(st);
      DbTools.semaRelease();
    }
  }

  /**
   * Saves settings XML of given job to database.
   *
   * @return the saved XML, or null if nothing was saved
   */
  private String saveXml(Job job) {
    Connection conn = DbTools.getConnection();

    if (conn == null) {
      return null;
    }

    PreparedStatement st = null;

    try {
      if (DbTools.semaAcquire()) {
        JobXml jobXml = new JobXml();
        // The XML is built only once the semaphore is held. On success the returned string is
        // exactly what was written, and writeSettings records it as saved data.
        String xml = jobXml.getXml(job);

        st = conn.prepareStatement(
            "UPDATE " + DbC.T_SETTINGS_S + " SET " +
                DbC.C_S_XML + "=?, " +
                DbC.C_S_LASTSAVE + "=" + (System.currentTimeMillis() / 1000L) + " " +
                "WHERE " +
                DbC.C_S_FILENAME + " = ? AND " +
                DbC.C_S_FILESIZE + " = ?;");

        st.setString(1, xml);
        st.setString(2, getFileName(job));
        st.setLong(3, getFileSize(job));
        st.executeUpdate();

        return xml;
      }
    } catch (Exception e) {
      Logger.getLogger().log(e);
    } finally {
      DbTools.close(st);
      DbTools.semaRelease();
    }

    return null;
  }
}
