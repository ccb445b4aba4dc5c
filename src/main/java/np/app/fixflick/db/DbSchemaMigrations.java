/*
 * Brings the application database schema up to the current version, one numbered step at a time.
 * upgradeFrom walks from the stored version up to DbC.DB_VERSION and maps each target version to
 * one static step method. After every successful step it writes the new version number to option 1
 * of the application options store. Each step opens a statement on the shared connection and runs
 * a single CREATE TABLE or ALTER TABLE; on an exception it logs it and sets the shared stepFailed
 * flag, which upgradeFrom reads after each call. The column additions assume an earlier step has
 * already created their table.
 */
package np.app.fixflick.db;

import java.sql.Connection;
import java.sql.Statement;

import org.op.tools.app.JavaApplication;
import org.op.tools.db.DbTools;
import org.op.tools.db.OptDbC;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.logging.Logger;

/**
 * Each step takes the schema from one version to the next. A step logs its own failure and
 * returns; upgradeFrom then stops without recording that version, so the next start runs the
 * step again.
 */
final class DbSchemaMigrations {
    /** Set by a step whose statement failed. */
    private static boolean stepFailed;

    /**
     * Target version 11: adds the group column to the presets table created at version 5. Presets
     * that already exist get NULL there, so readers see a null group for them.
     */
    private static void addPresetGroupColumn() {
        JavaApplication.getApp().getLogger().log("updateFromV10ToV11 - T_PRESETS_P -> add additionaldata");
        Connection conn = DbTools.getConnection();
        if (conn == null) {Logger.getLogger().log("updateFromV10ToV11() -> connection==NULL"); return;}
        Statement stat = null;
        try {
            stat = conn.createStatement();
            stat.execute("ALTER TABLE "+DbC.T_PRESETS_P+" ADD COLUMN "+DbC.C_P_GROUP+" text;");
        } catch (Exception e) {
            JavaApplication.log(e);
            stepFailed = true;
        } finally {
            DbTools.close(stat);
        }
    }

    /**
     * Target version 12: creates the stored images table. The database assigns the id on insert,
     * the image bytes go in the not-null blob column, and the format name is stored as text beside
     * them.
     */
    private static void createImagesTable() {
        JavaApplication.getApp().getLogger().log("updateFromV11ToV12 - T_IMAGES_I -> create");
        Connection conn = DbTools.getConnection();
        if (conn == null) {Logger.getLogger().log("updateFromV11ToV12() -> connection==NULL"); return;}
        Statement stat = null;
        try {
            stat = conn.createStatement();
            stat.execute("CREATE TABLE "+DbC.T_IMAGES_I+" ("+
                DbC.C_I_ID+" integer not null primary key autoincrement, "+
                DbC.C_I_NAME+" text not null, "+
                DbC.C_I_TYPE+" integer not null, "+
                DbC.C_I_FORMAT+" text not null, "+
                DbC.C_I_DATA+" blob not null);");
        } catch (Exception e) {
            JavaApplication.log(e);
            stepFailed = true;
        } finally {
            DbTools.close(stat);
        }
    }

    /**
     * Target version 2: creates the calibration table. The UNIQUE ... ON CONFLICT REPLACE clause
     * makes an insert with an existing name delete the old row and store the new one, so names
     * stay unique.
     */
    private static void createCalibsTable() {
        JavaApplication.getApp().getLogger().log("updateFromV1ToV2 - T_CALIBS_C");
        Connection conn = DbTools.getConnection();
        if (conn == null) {Logger.getLogger().log("updateFromV1ToV2() -> connection==NULL"); return;}
        Statement stat = null;
        try {
            stat = conn.createStatement();
            stat.execute("CREATE TABLE "+DbC.T_CALIBS_C+" ( "+DbC.C_C_ID+" integer not null primary key autoincrement, "+DbC.C_C_NAME+" varchar(255) not null, "+DbC.C_C_XML+" varchar(2000) not null, UNIQUE ("+DbC.C_C_NAME+") ON CONFLICT REPLACE)");
        } catch (Exception e) {
            JavaApplication.log(e);
            stepFailed = true;
        } finally {
            DbTools.close(stat);
        }
    }

    /**
     * Target version 3: creates the settings table with uniqueness on the file name and file size
     * pair, so saving settings for the same name and size replaces the earlier row.
     */
    private static void createSettingsTable() {
        JavaApplication.getApp().getLogger().log("updateFromV2ToV3 - T_SETTINGS_S");
        Connection conn = DbTools.getConnection();
        if (conn == null) {Logger.getLogger().log("updateFromV1ToV2() -> connection==NULL"); return;}
        Statement stat = null;
        try {
            stat = conn.createStatement();
            stat.execute("CREATE TABLE "+DbC.T_SETTINGS_S+" ( "+DbC.C_S_ID+" integer not null primary key autoincrement, "+DbC.C_S_FILENAME+" text not null, "+DbC.C_S_FILESIZE+" integer not null, "+DbC.C_S_XML+" text not null, "+DbC.C_S_DATA+" blob not null, UNIQUE ("+DbC.C_S_FILENAME+","+DbC.C_S_FILESIZE+") ON CONFLICT REPLACE)");
        } catch (Exception e) {
            JavaApplication.log(e);
            stepFailed = true;
        } finally {
            DbTools.close(stat);
        }
    }

    /**
     * Target version 4: creates the default export settings table from the shared option
     * constants. Its id is an integer primary key without AUTOINCREMENT, and its value column may
     * be null.
     */
    private static void createDefaultExportSettingsTable() {
        JavaApplication.getApp().getLogger().log("updateFromV3ToV4 - T_DES");
        Connection conn = DbTools.getConnection();
        if (conn == null) {Logger.getLogger().log("updateFromV1ToV2() -> connection==NULL"); return;}
        Statement stat = null;
        try {
            stat = conn.createStatement();
            stat.execute("CREATE TABLE "+OptDbC.T_DEFAULTEXPORTSETTINGS_DES+" ( "+OptDbC.C_DES_ID+" integer not null primary key, "+OptDbC.C_DES_VALUE+" varchar(2000))");
        } catch (Exception e) {
            JavaApplication.log(e);
            stepFailed = true;
        } finally {
            DbTools.close(stat);
        }
    }

    /**
     * Target version 5: creates the presets table with a unique name. PresetWriter relies on this
     * constraint so that writing a preset under an existing name replaces it.
     */
    private static void createPresetsTable() {
        JavaApplication.getApp().getLogger().log("updateFromV4ToV5 - T_PRESETS");
        Connection conn = DbTools.getConnection();
        if (conn == null) {Logger.getLogger().log("updateFromV1ToV2() -> connection==NULL"); return;}
        Statement stat = null;
        try {
            stat = conn.createStatement();
            stat.execute("CREATE TABLE "+DbC.T_PRESETS_P+" ( "+DbC.C_P_ID+" integer not null primary key autoincrement, "+DbC.C_P_NAME+" text not null, "+DbC.C_P_XML_CHOICE+" text not null, "+DbC.C_P_XML_JOB+" text not null, UNIQUE ("+DbC.C_P_NAME+") ON CONFLICT REPLACE);");
        } catch (Exception e) {
            JavaApplication.log(e);
            stepFailed = true;
        } finally {
            DbTools.close(stat);
        }
    }

    /**
     * Target versions 6 to 10 each add one nullable column to the settings table created at
     * version 3. Rows that exist before a step hold NULL in the new column.
     */
    private static void addSettingsThumbnailColumn() {
        JavaApplication.getApp().getLogger().log("updateFromV5ToV6 - T_SETTINGS -> add thumbnail");
        Connection conn = DbTools.getConnection();
        if (conn == null) {Logger.getLogger().log("updateFromV5ToV6() -> connection==NULL"); return;}
        Statement stat = null;
        try {
            stat = conn.createStatement();
            stat.execute("ALTER TABLE "+DbC.T_SETTINGS_S+" ADD COLUMN "+DbC.C_S_THUMB+" blob;");
        } catch (Exception e) {
            JavaApplication.log(e);
            stepFailed = true;
        } finally {
            DbTools.close(stat);
        }
    }

    private static void addSettingsPathColumn() {
        JavaApplication.getApp().getLogger().log("updateFromV6ToV7 - T_SETTINGS -> add path");
        Connection conn = DbTools.getConnection();
        if (conn == null) {Logger.getLogger().log("updateFromV6ToV7() -> connection==NULL"); return;}
        Statement stat = null;
        try {
            stat = conn.createStatement();
            stat.execute("ALTER TABLE "+DbC.T_SETTINGS_S+" ADD COLUMN "+DbC.C_S_FILEPATH+" text;");
        } catch (Exception e) {
            JavaApplication.log(e);
            stepFailed = true;
        } finally {
            DbTools.close(stat);
        }
    }

    private static void addSettingsTypeColumn() {
        JavaApplication.getApp().getLogger().log("updateFromV7ToV8 - T_SETTINGS -> add type");
        Connection conn = DbTools.getConnection();
        if (conn == null) {Logger.getLogger().log("updateFromV7ToV8() -> connection==NULL"); return;}
        Statement stat = null;
        try {
            stat = conn.createStatement();
            stat.execute("ALTER TABLE "+DbC.T_SETTINGS_S+" ADD COLUMN "+DbC.C_S_TYPE+" text;");
        } catch (Exception e) {
            JavaApplication.log(e);
            stepFailed = true;
        } finally {
            DbTools.close(stat);
        }
    }

    private static void addSettingsLastSaveColumn() {
        JavaApplication.getApp().getLogger().log("updateFromV8ToV9 - T_SETTINGS -> add lastsave");
        Connection conn = DbTools.getConnection();
        if (conn == null) {Logger.getLogger().log("updateFromV8ToV9() -> connection==NULL"); return;}
        Statement stat = null;
        try {
            stat = conn.createStatement();
            stat.execute("ALTER TABLE "+DbC.T_SETTINGS_S+" ADD COLUMN "+DbC.C_S_LASTSAVE+" integer;");
        } catch (Exception e) {
            JavaApplication.log(e);
            stepFailed = true;
        } finally {
            DbTools.close(stat);
        }
    }

    /**
     * Target version 10: this extra data column is a blob, unlike the text columns added at
     * versions 7 and 8, so it holds raw bytes.
     */
    private static void addSettingsAdditionalDataColumn() {
        JavaApplication.getApp().getLogger().log("updateFromV9ToV10 - T_SETTINGS -> add additionaldata");
        Connection conn = DbTools.getConnection();
        if (conn == null) {Logger.getLogger().log("updateFromV9ToV10() -> connection==NULL"); return;}
        Statement stat = null;
        try {
            stat = conn.createStatement();
            stat.execute("ALTER TABLE "+DbC.T_SETTINGS_S+" ADD COLUMN "+DbC.C_S_DATA_ADDITIONAL+" blob;");
        } catch (Exception e) {
            JavaApplication.log(e);
            stepFailed = true;
        } finally {
            DbTools.close(stat);
        }
    }

    /**
     * Runs every step after oldver in order, so oldver must be the version currently recorded in
     * the database. For example, with oldver 10 and DB_VERSION 12, v takes 10 and 11: the steps
     * for versions 11 and 12 run, and "11" and then "12" are stored. Target versions without a
     * case, such as 1, only record the number.
     */
    public final void upgradeFrom(int oldver) {
        // The flag is static and shared by all steps. It must be cleared before the loop, or a
        // failure left from an earlier run would stop this one at once.
        stepFailed = false;
        for (int v=oldver; v<DbC.DB_VERSION; v++) {
            switch (v+1) {
                case 2: createCalibsTable(); break;
                case 3: createSettingsTable(); break;
                case 4: createDefaultExportSettingsTable(); break;
                case 5: createPresetsTable(); break;
                case 6: addSettingsThumbnailColumn(); break;
                case 7: addSettingsPathColumn(); break;
                case 8: addSettingsTypeColumn(); break;
                case 9: addSettingsLastSaveColumn(); break;
                case 10: addSettingsAdditionalDataColumn(); break;
                case 11: addPresetGroupColumn(); break;
                case 12: createImagesTable(); break;
                default: break;
            }
            // Later steps are left unrun as well, since each one assumes the schema produced by
            // the step before it.
            if (stepFailed) {
                return;
            }
            // option 1 stores the current schema version
            AppOptionsStore.getInstance().setOption(1, Integer.toString(v+1));
        }
    }
}
