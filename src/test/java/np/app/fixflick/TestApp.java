/*
 * Supplies a JavaApplication that keeps its database file and log path in one temporary folder, so
 * tests can use the database without opening the window. The folder is created on the first call
 * to dir() and kept in a static field for the rest of the run. start() constructs a TestApp only
 * while getApp() returns null, then returns getApp().
 */
package np.app.fixflick;

import java.io.File;
import java.nio.file.Files;

import org.op.tools.app.JavaApplication;

/**
 * The application base with its data in a new temporary folder, for tests that need the database
 * but not the window.
 */
public class TestApp extends JavaApplication
{
  private static File dir;

  /**
   * Synchronized so that test classes starting in parallel cannot construct two instances.
   */
  public static synchronized JavaApplication start()
  {
    if (getApp() == null) new TestApp();
    return getApp();
  }

  private static File dir()
  {
    try
    {
      // Created lazily, so the database path and the logger path share the same folder.
      if (dir == null) dir = Files.createTempDirectory("vidmend").toFile();
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
    return dir;
  }

  public String getAppName()
  {
    return "Vidmend Video Improve";
  }

  public String getAppVersion()
  {
    return "2.2.0";
  }

  public String getAppFolderName()
  {
    return "vidmend";
  }

  public String getDataBasePath()
  {
    return dir().getAbsolutePath() + File.separator + getDbFileName();
  }

  public String getDbFileName()
  {
    return "vidmend.db3";
  }

  public String[] getWebLinks()
  {
    return new String[0];
  }

  public String getBundleName()
  {
    return "bundles.bundle";
  }

  public String getLoggerPath()
  {
    return dir().getAbsolutePath() + File.separator;
  }

  protected String getPropertiesFile()
  {
    return "/np/app/fixflick/appoptions_win.properties";
  }

  protected void initStringMap()
  {
  }

  public int getLicenseLevel()
  {
    return 0;
  }

  protected void initDatabase()
  {
    // Points DbTools at the temporary-folder file before the schema initializer runs.
    org.op.tools.db.DbTools.setDbFilePath(getDataBasePath());
    new np.app.fixflick.db.DataBaseInitializer().initializeDatabase();
  }
}
