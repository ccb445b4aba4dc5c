/*
 * Opens or creates the application's database file and brings its schema up to the version in DbC.
 * initializeDatabase makes up to five attempts. Each attempt builds the file with DbSchemaBuilder
 * when it is missing or empty, then runs DbSchemaMigrations when the stored version differs. If
 * the migration throws a runtime exception, the file is deleted and rebuilt once; if it cannot be
 * deleted, the call returns false. Later attempts point DbTools at a numbered sibling directory,
 * and an attempt succeeds once DbTools hands out a connection.
 */
package np.app.fixflick.db;

import java.io.File;

import org.op.tools.app.JavaApplication;
import org.op.tools.db.DbTools;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.files.FileTools;

public class DataBaseInitializer {
  /**
   * Upgrades only on a mismatch. A stored version that is not a number makes parseInt throw
   * NumberFormatException, which initializeDatabase handles like a failed migration.
   */
  private static void upgradeIfNeeded() {
    // check file version
    String dbVersion = AppOptionsStore.getInstance().getOption(1);
    if (!dbVersion.equals(Integer.toString(DbC.DB_VERSION))) {
      DbSchemaMigrations migration = new DbSchemaMigrations();

      migration.upgradeFrom(Integer.parseInt(dbVersion));
    }
  }

  private final Object lock = new Object();

  /**
   * Creates the db file if it is missing or empty.
   */
  private void createDbFileIfMissing() {
    // Holding the lock keeps the check for a missing or empty file and the rebuild together for
    // this instance, so two callers cannot both rebuild between the check and the build.
    synchronized (lock) {
      String dbFileName = DbTools.getDbFilePath();
      boolean dbFileExistsReadWrite = DbTools.dbFileExistsReadWrite();
      boolean dbFileIsZeroLengthFile = dbFileExistsReadWrite && new File(dbFileName).length() == 0;

      if (!dbFileExistsReadWrite || dbFileIsZeroLengthFile) {
        JavaApplication.log("create db file: " + dbFileName);
        File dbFile = new File(dbFileName);
        // Directory part of the path, e.g. "/a/b/x.db" gives "/a/b".
        String dirPath = dbFile.getAbsoluteFile().getParent();

        try {
          File dir = new File(dirPath);

          if (!dir.exists()) {
            dir.mkdirs();
          }
        } catch (Exception ignored) {
        }

        DbSchemaBuilder builder = new DbSchemaBuilder();

        builder.rebuildDatabase(dbFileName);
        DbTools.dbFileExistsReadWrite();
      }
    }
  }

  public boolean initializeDatabase() {
    int retries = 0;
    boolean success;

    do {
      try {
        // From the second attempt on, the db file moves to a numbered directory. If the path given
        // is "/d/app/", the trailing separator is cut, attempt two uses "/d/app_1/" plus the db
        // file name, and attempt five uses "/d/app_4/".
        if (retries > 0) {
          String dbpath = FileTools.getPath(JavaApplication.getApp().getDataBasePath());

          if (dbpath.length() > 0 && dbpath.endsWith(File.separator)) {
            dbpath = dbpath.substring(0, dbpath.length() - File.separator.length());
          }

          DbTools.setDbFilePath(dbpath + "_" + retries + File.separator + JavaApplication.getApp().getDbFileName());
        }
        createDbFileIfMissing();

        try {
          upgradeIfNeeded();
        } catch (RuntimeException ex) {
          JavaApplication.log(ex);
          JavaApplication.log("deleting and creating new db file");
          File f = new File(DbTools.getDbFilePath());

          if (!f.delete()) {
            throw new Exception("Database file is corrupt or cannot be created");
          }
          try {
            createDbFileIfMissing();
            upgradeIfNeeded();
          } catch (Exception e) {
            JavaApplication.log(e);
          }
        }
        retries++;
        // retries is counted before the check, so the loop stops after five attempts. Any
        // exception that reaches the outer catch ends the loop at once with false.
        success = DbTools.getConnection() != null;
        JavaApplication.log("Initializing DB file: " + DbTools.getDbFilePath() +
            ", success = " + success + ", attempt=" + retries);
      } catch (Exception ex) {
        JavaApplication.log(ex);

        return false;
      }
    } while (retries < 5 && !success);

    return success;
  }
}
