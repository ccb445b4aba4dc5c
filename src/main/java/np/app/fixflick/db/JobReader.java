/*
 * Reads a job's row from the settings table, found by the job's lower-cased file name together
 * with its current size on disk. readSettings parses the stored XML into the job, loads the
 * serialized analysis and additional data, and records the loaded state as the job's latest saved
 * data. getDbId only reports the row id. Both take the DbTools semaphore around the query and
 * release it in finally.
 */
package np.app.fixflick.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;

import org.op.tools.app.JavaApplication;
import org.op.tools.db.DbTools;
import org.op.tools.misc.SerializerTools;
import org.op.video.job.Job;
import org.op.video.job.JobAdditionalData;
import org.op.video.job.PersistableJobData;
import org.op.video.job.SavedJobData;
import org.op.video.job.copypaste.JobXml;

public class JobReader extends JobDb {
  /**
   * Returns ID of this job file.
   *
   * @return -1 if job not found or error
   */
  public long getDbId(Job job) {
    Connection conn = DbTools.getConnection();

    try {
      // A false from semaAcquire, a null connection or any SQL error all end in the -1 at the
      // bottom. The early return with the id still runs both finally blocks.
      if (DbTools.semaAcquire()) {
        PreparedStatement st = conn.prepareStatement(
            "SELECT " + DbC.C_S_ID +
                " FROM " + DbC.T_SETTINGS_S +
                " WHERE " + DbC.C_S_FILENAME + " = ? AND " +
                DbC.C_S_FILESIZE + " = ?;");
        ResultSet rs = null;

        try {
          st.setString(1, getFileName(job));
          st.setLong(2, getFileSize(job));
          rs = st.executeQuery();

          if (rs.next()) {
            return rs.getLong(1);
          }
        } catch (Exception e) {
          JavaApplication.log(e);
        } finally {
          DbTools.close(rs);
          DbTools.close(st);
        }
      }
    } catch (Exception e) {
    } finally {
      DbTools.semaRelease();
    }

    return -1;
  }

  /**
   * The blob is deserialized as a HashMap and handed over as the persisted data, which is then
   * marked clean because it matches the row. A null blob leaves the target as it is, and
   * deserializing errors are swallowed.
   */
  protected void readPersistedData(PersistableJobData data, byte[] binData) {
    if (binData == null) {
      return;
    }

    try {
      @SuppressWarnings("rawtypes")
      HashMap map = null;

      map = (HashMap)SerializerTools.getObject(binData);

      if (data != null) {
        data.setPersistedData(map);
        data.setDirty(false);
      }
    } catch (Exception e) {
    }
  }

  /**
   * Reads settings XML from database and applies it to the job.
   *
   * @return true if stored settings were found and applied
   */
  public boolean readSettings(Job job) {
    Connection conn = DbTools.getConnection();

    try {
      // While this flag is set, JobPersistor.saveSettings ignores the job, so applying the XML
      // does not queue a save of the data just read.
      job.setBeingUpdated(true);

      if (DbTools.semaAcquire()) {
        PreparedStatement st = conn.prepareStatement(
            "SELECT " + DbC.C_S_XML + ", " + DbC.C_S_DATA + ", " + DbC.C_S_DATA_ADDITIONAL +
                " FROM " + DbC.T_SETTINGS_S +
                " WHERE " + DbC.C_S_FILENAME + " = ? AND " +
                DbC.C_S_FILESIZE + " = ?;");
        ResultSet rs = null;

        try {
          st.setString(1, getFileName(job));
          st.setLong(2, getFileSize(job));
          rs = st.executeQuery();

          if (rs.next()) {
            String xml = rs.getString(1);

            // "<job></job>" is the placeholder that JobWriter.ensureExists inserts, so a row that
            // was created but never saved counts as having no stored settings.
            if (xml == null || xml.length() == 0 || xml.equals("<job></job>")) {
              return false;
            }

            JobXml jobXml = new JobXml();

            jobXml.parseXml(job, xml, true);

            // remember the loaded XML as saved data of the job
            synchronized (job.getSyncWriteData()) {
              try {
                readPersistedData(job.getAnalysisData(), rs.getBytes(2));
              } catch (Exception e) {
              }
              try {
                JobAdditionalData ad = job.getAdditionalData();

                readPersistedData(ad, rs.getBytes(3));
                // Additional data is marked dirty again after loading, so the next writeSettings
                // rewrites its column. Analysis data stays clean and is skipped there.
                ad.setDirty(true);
                job.getSavedData().add(new SavedJobData(xml, ad));
              } catch (Exception e) {
              }
            }

            return true;
          }
        } catch (Exception e) {
          JavaApplication.log(e);
        } finally {
          DbTools.close(rs);
          DbTools.close(st);
        }
      }
    } catch (Exception e) {
    } finally {
      job.setBeingUpdated(false);
      DbTools.semaRelease();
    }

    return false;
  }
}
