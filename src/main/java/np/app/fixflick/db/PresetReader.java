/*
 * Loads presets from the presets table and rebuilds each one from its stored choice XML and job
 * XML. readPresets does the database work under the shared DbTools semaphore. readLplPresets
 * filters that result to presets marked as from Lpl, and getLplPreset searches the filtered list
 * by name. Both filtering methods build a fresh reader and reread the whole table on every call.
 */
package np.app.fixflick.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.op.tools.app.JavaApplication;
import org.op.tools.db.DbTools;
import org.op.video.job.Job;
import org.op.video.job.JobFactory;
import org.op.video.job.copypaste.JobXml;
import org.op.video.job.copypaste.SettingsCopyChoice;
import org.op.video.job.copypaste.SettingsCopyChoiceXml;
import org.op.video.job.presets.Preset;

public class PresetReader extends JobDb {
    /**
     * Returns the first filtered preset whose name matches exactly, case included, or null when
     * none does.
     */
    public Preset getLplPreset(String name) {
        for (Preset preset : new PresetReader().readLplPresets()) {
            if (preset.getName().equals(name)) {
                return preset;
            }
        }
        return null;
    }

    public List<Preset> readLplPresets() {
        List<Preset> presets = new ArrayList<Preset>();
        for (Preset preset : new PresetReader().readPresets()) {
            if (preset.isFromLpl()) {
                presets.add(preset);
            }
        }
        return presets;
    }

    /**
     * Returns an empty list rather than null when the semaphore is not acquired or the query
     * fails. A row whose XML cannot be parsed is logged and skipped, so the other presets still
     * load.
     */
    public List<Preset> readPresets() {
        List<Preset> presets = new ArrayList<Preset>();
        Connection conn = DbTools.getConnection();
        try {
            if (DbTools.semaAcquire()) {
                Statement stat = conn.createStatement();
                ResultSet rs = null;
                try {
                    rs = stat.executeQuery("SELECT * FROM " + DbC.T_PRESETS_P + ";");
                    JobXml jobXml = new JobXml();
                    SettingsCopyChoiceXml choiceXml = new SettingsCopyChoiceXml();
                    while (rs.next()) {
                        try {
                            String name = rs.getString(DbC.C_P_NAME);
                            // Rows written before the group column existed hold NULL here, which
                            // gives a preset with a null group.
                            String group = rs.getString(DbC.C_P_GROUP);
                            SettingsCopyChoice scc = choiceXml.parseXml(rs.getString(DbC.C_P_XML_CHOICE));
                            String jobXmlString = rs.getString(DbC.C_P_XML_JOB);
                            // Each row gets its own fresh dummy job, marked as not an image before
                            // the XML fills it in, so no values carry over from the previous row.
                            Job job = JobFactory.getJobDummy();
                            job.setIsImage(false);
                            jobXml.parseXml(job, jobXmlString, true);
                            presets.add(new Preset(name, group, job, scc));
                        } catch (Exception ex) {
                            JavaApplication.log(ex);
                        }
                    }
                } catch (Exception ex) {
                    JavaApplication.log(ex);
                } finally {
                    DbTools.close(rs);
                    DbTools.close(stat);
                }
            }
        } catch (Exception ex) {
            JavaApplication.log(ex);
        } finally {
            // The release sits in finally so the semaphore is given back even when the query
            // throws.
            DbTools.semaRelease();
        }
        return presets;
    }
}
