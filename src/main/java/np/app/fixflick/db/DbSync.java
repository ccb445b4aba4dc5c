package np.app.fixflick.db;

import org.op.tools.db.DbTools;

/**
 * Serialises the writers of schema and calibration changes with the other users of the shared
 * connection.
 */
public class DbSync
{
  public static void acquireWriter()
  {
    DbTools.semaAcquire();
  }

  /**
   * Safe to call when acquireWriter failed or was not called.
   */
  public static void releaseWriter()
  {
    DbTools.semaRelease();
  }
}
