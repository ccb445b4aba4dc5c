/*
 * Names of the database tables and columns used by the SQL in JobReader and JobWriter, plus the
 * schema version. Table names carry the "FF_" prefix, so T_SETTINGS_S is "FF_SETTINGS", and each
 * column name starts with its table's letter.
 */
package np.app.fixflick.db;

public class DbC {
  public static int DB_MAXSIZE_DEFAULT = 200;
  /**
   * DataBaseInitializer compares this as a string with the stored version, and any other stored
   * value starts a migration from that value.
   */
  public static int DB_VERSION = 12;

  public static String TABLENAMEPREFIX = "FF_";

  public static String T_CALIBS_C = TABLENAMEPREFIX + "CALIBS";
  public static String C_C_ID = "C_ID";
  public static String C_C_NAME = "C_NAME";
  public static String C_C_XML = "C_XML";

  /**
   * Settings rows are looked up by C_S_FILENAME together with C_S_FILESIZE, not by the path
   * column.
   */
  public static String T_SETTINGS_S = TABLENAMEPREFIX + "SETTINGS";
  public static String C_S_ID = "S_ID";
  public static String C_S_FILENAME = "S_FILENAME";
  public static String C_S_FILEPATH = "S_FILEPATH";
  public static String C_S_FILESIZE = "S_FILESIZE";
  public static String C_S_XML = "S_XML";
  public static String C_S_DATA = "S_DATA";
  public static String C_S_THUMB = "S_THUMB"; // thumbnail
  public static String C_S_TYPE = "S_TYPE"; // image or video
  public static String C_S_LASTSAVE = "S_LASTSAVE";
  public static String C_S_DATA_ADDITIONAL = "S_DATA_ADDITIONAL";

  public static String T_PRESETS_P = TABLENAMEPREFIX + "PRESETS";
  public static String C_P_ID = "P_ID";
  public static String C_P_NAME = "P_NAME";
  public static String C_P_GROUP = "P_GROUP";
  public static String C_P_XML_CHOICE = "P_XML_CHOICE";
  public static String C_P_XML_JOB = "P_XML_JOB";

  public static String T_IMAGES_I = TABLENAMEPREFIX + "IMAGES";
  public static String C_I_ID = "I_ID";
  public static String C_I_NAME = "I_NAME";
  public static String C_I_TYPE = "I_TYPE";
  public static String C_I_FORMAT = "I_FORMAT";
  public static String C_I_DATA = "I_DATA";
}
