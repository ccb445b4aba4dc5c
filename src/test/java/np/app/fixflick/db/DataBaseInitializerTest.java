/*
 * Checks DataBaseInitializer on fresh SQLite files. Each test points DbTools at a new file in a
 * temp folder and initializes it, and assertSchema then reads the tables and the version row over
 * a separate JDBC connection. The cases are a new file, a file of plain text, a migration to 12
 * that ran while another connection held an exclusive lock, and options that must read back after
 * switching files.
 */
package np.app.fixflick.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Set;

import np.app.fixflick.TestApp;

import org.junit.BeforeClass;
import org.junit.Test;
import org.op.tools.db.DbTools;
import org.op.tools.db.OptDbC;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.db.options.MiscDataStore;

public class DataBaseInitializerTest
{
  @BeforeClass
  public static void app()
  {
    TestApp.start();
  }

  private static File newDbPath() throws Exception
  {
    return new File(Files.createTempDirectory("db").toFile(), "vidmend.db3");
  }

  /** A new database file, initialized as a start does. */
  private static File newInitializedDb() throws Exception
  {
    File db = newDbPath();
    DbTools.setDbFilePath(db.getAbsolutePath());
    assertTrue(new DataBaseInitializer().initializeDatabase());
    return db;
  }

  /** Tables and the stored schema version, read through a connection of its own. */
  private static void assertSchema(File db) throws Exception
  {
    // Pending option writes are waited for first, so the version row read below reflects them.
    AppOptionsStore.getInstance().waitForFinish();
    Set<String> tables = new HashSet<>();
    String version;
    try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db.getAbsolutePath()))
    {
      ResultSet rs = c.createStatement().executeQuery("SELECT name FROM sqlite_master WHERE type='table'");
      while (rs.next()) tables.add(rs.getString(1));
      // Option row 1 holds the schema version, which must read "12" after initialization.
      rs = c.createStatement().executeQuery("SELECT " + OptDbC.C_AO_VALUE + " FROM " + OptDbC.T_APPOPTIONS_AO + " WHERE " + OptDbC.C_AO_ID + "=1");
      version = rs.next() ? rs.getString(1) : null;
    }
    for (String t : new String[] {DbC.T_CALIBS_C, DbC.T_SETTINGS_S, DbC.T_PRESETS_P, DbC.T_IMAGES_I, OptDbC.T_APPOPTIONS_AO,
        OptDbC.T_UIOPTIONS_UO, OptDbC.T_MISCDATA_MD, OptDbC.T_DEFAULTEXPORTSETTINGS_DES})
      assertTrue(t + " in " + tables, tables.contains(t));
    assertEquals("12", version);
  }

  @Test
  public void createsNewAndRebuildsCorruptFile() throws Exception
  {
    File db = newInitializedDb();
    assertSchema(db);

    File corrupt = newDbPath();
    // The text fills the header, so the file is neither empty nor SQLite; initialization must
    // still report success and leave the full schema.
    Files.write(corrupt.toPath(), "this is not a database, just some text that fills the header".getBytes());
    DbTools.setDbFilePath(corrupt.getAbsolutePath());
    assertTrue(new DataBaseInitializer().initializeDatabase());
    assertSchema(corrupt);
  }

  @Test
  public void aStepThatFailedRunsAgainAtTheNextStart() throws Exception
  {
    File db = newInitializedDb();
    // Marks the file as version 11, so only the step to 12 is left.
    AppOptionsStore.getInstance().setOption(1, "11");
    AppOptionsStore.getInstance().waitForFinish();
    try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db.getAbsolutePath()))
    {
      // With the images table dropped, the step to 12 must recreate it for assertSchema to pass.
      c.createStatement().execute("DROP TABLE " + DbC.T_IMAGES_I);
      // Another program holds the file while version 12 is reached.
      c.createStatement().execute("BEGIN EXCLUSIVE");
      // upgradeFrom(11) runs while this connection holds an exclusive lock; the following
      // initializeDatabase is then expected to repair the schema and store version 12.
      new DbSchemaMigrations().upgradeFrom(11);
      c.createStatement().execute("COMMIT");
    }
    assertTrue(new DataBaseInitializer().initializeDatabase());
    assertSchema(db);
  }

  @Test
  public void optionsSurviveReopen() throws Exception
  {
    File db = newInitializedDb();
    AppOptionsStore.getInstance().setOption(67, "/out/folder");
    AppOptionsStore.getInstance().setOption(570, 7);
    AppOptionsStore.getInstance().setOption(53, true);
    MiscDataStore.getInstance().setOption(12300, new String[] {"/a.jpg", "/b.mp4"});
    AppOptionsStore.getInstance().waitForFinish();
    MiscDataStore.getInstance().waitForFinish();

    // Switching to another new file and back, then reading, checks that the values are read from
    // this file after it is reopened.
    DbTools.setDbFilePath(newDbPath().getAbsolutePath());
    DbTools.setDbFilePath(db.getAbsolutePath());
    assertEquals("/out/folder", AppOptionsStore.getInstance().getOption(67));
    assertEquals(7, AppOptionsStore.getInstance().getOptionAsInt(570));
    assertTrue(AppOptionsStore.getInstance().getOptionBool(53));
    assertArrayEquals(new String[] {"/a.jpg", "/b.mp4"}, MiscDataStore.getInstance().getOptionAsArray(12300));
    // An id that was never set reads as null, and as 0 when read as an int.
    assertEquals(null, AppOptionsStore.getInstance().getOption(999));
    assertEquals(0, AppOptionsStore.getInstance().getOptionAsInt(999));
  }
}
