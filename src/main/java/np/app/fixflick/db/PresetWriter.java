/*
 * Deletes and saves presets in the presets table, each under the shared DbTools semaphore. Values
 * are placed straight into the SQL text with every single quote doubled, so a name such as it's
 * becomes 'it''s'.
 */
package np.app.fixflick.db;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.op.tools.db.DbTools;
import org.op.tools.logging.Logger;
import org.op.video.job.presets.Preset;

public class PresetWriter extends JobDb {
    /**
     * Removes every row whose name equals the given one. An unknown name deletes nothing and
     * raises no error.
     */
    public void deletePreset(String name) {
        Connection conn = DbTools.getConnection();
        PreparedStatement stat = null;
        try {
            if (DbTools.semaAcquire()) {
                stat = conn.prepareStatement("DELETE FROM "+DbC.T_PRESETS_P+" WHERE "+DbC.C_P_NAME+" = '"+name.replace("'","''")+"';");
                stat.execute();
            }
        } catch (Exception e) {
            Logger.getLogger().log(e);
        } finally {
            DbTools.close(stat);
            DbTools.semaRelease();
        }
    }

    /**
     * INSERT OR REPLACE, together with the table's unique name constraint, turns saving under an
     * existing name into an overwrite of that preset's row. Failures are logged, and nothing is
     * reported back to the caller.
     */
    public void writeSettings(Preset preset) {
        Connection conn = DbTools.getConnection();
        PreparedStatement stat = null;
        try {
            if (DbTools.semaAcquire()) {
                String jobXml = preset.getJobXml();
                String choiceXml = preset.getCopyChoiceXml();
                stat = conn.prepareStatement("INSERT OR REPLACE INTO "+DbC.T_PRESETS_P+" ( "+
                    DbC.C_P_NAME+", "+DbC.C_P_GROUP+", "+DbC.C_P_XML_CHOICE+", "+DbC.C_P_XML_JOB+
                    ") VALUES ("+
                    "'"+preset.getName().replace("'", "''")+"'"+
                    ",'"+preset.getGroup().replace("'", "''")+"'"+
                    ",'"+choiceXml.replace("'", "''")+"'"+
                    ",'"+jobXml.replace("'", "''")+"'"+
                    ");");
                stat.execute();
            }
        } catch (Exception e) {
            Logger.getLogger().log(e);
        } finally {
            DbTools.close(stat);
            DbTools.semaRelease();
        }
    }
}
