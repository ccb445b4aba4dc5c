package np.app.fixflick;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import np.app.fixflick.control.LightroomBridge;
import np.app.fixflick.db.JobPersistor;

import org.op.tools.app.JavaApplication;
import org.op.tools.application.OsTools;
import org.op.tools.files.FileTools;

/**
 * This class restores the last opened file list.
 * <p>
 * It automatically adjusts to the running mode of the application (i.e. standalone or lightroom
 * plugin).
 *
 */
public class JobsListRestore
{

  /**
   * Fixed at construction and always false on Windows, whatever the edition.
   */
  private final boolean lightroomMode;


  /**
   * Instantiates the JobsListRestore utility.
   */
  public JobsListRestore()
  {
    // Determine whether we are running in lightroom mode
    lightroomMode = !OsTools.isOsWindows() && FxApp.getApp().isLightroomPlugin();
  }


  /**
   * Returns the list of files to open.
   * <p>
   * The behaviour depends on the running mode of the application:
   * <ul>
   *   <li>Standalone mode with the command line containing no files or only files that do not
   *     exist: Loads the list of files from the database if the option "restorefileslist" is
   *     set, else returns an empty list.</li>
   *   <li>Standalone mode with existing files on the command line: Returns exactly the given
   *     files.</li>
   *   <li>Lightroom mode with no file or only files that do not exist on the command line:
   *     Returns the lightroom files, if no lightroom files exist, falls back to the standalone
   *     behaviour.</li>
   *   <li>Lightroom mode with files on the command line: Returns exactly the given files.</li>
   * </ul>
   * In all cases, the returned list is set to not be saved for the next start,
   * except for the case where no files were given on the command line or by lightroom.
   *
   * @param commandLineArgs files from the command line
   * @return the list of files (may be empty).
   */
  public List<File> getFilesList( String[] commandLineArgs )
  {
    // commandLineArgs must not be null, since toExistingFiles iterates it directly. Pass an empty
    // array for none.
    JobPersistor jobPersistor = JobPersistor.getInstance();
    List<File> files = new ArrayList<>();

    //
    // Detect passed arguments (aka, files to open)
    //
    files = toExistingFiles( commandLineArgs );
    // Only existing, readable regular files count. Arguments naming missing files or directories
    // fall through as if none were given.
    if ( files.size() > 0 )
    {
      // The user has specified one or more files to open.
      // Do not restore from database upon next startup
      jobPersistor.setSaveFilesList( false );
      return files;
    }

    //
    // No arguments given --> check environment (lightroom mode?)
    // Lightroom mode is only used on operating systems other than windows.
    //
    if ( lightroomMode )
    {
      // This is started from within the plugin (Lightroom integration)
      files = loadLightroomFiles();
      // A missing, unreadable or empty plugin list falls through to the standalone path.
      if ( files.size() > 0 )
      {
        // The user has opened files from light room.
        // Do not restore from database upon next startup
        jobPersistor.setSaveFilesList( false );
        return files;
      }
    }

    //
    // No arguments or external know -> restore files from last shutdown
    //
    // Save list of items upon shutdown for now. The applications options
    // (getPropertyBool("restorefileslist")) decide whether the persisted list of
    // files is restored or an empty list is displayed
    jobPersistor.setSaveFilesList( true );

    // Saving was switched on above even when restoring is off, so the current list is still stored
    // at shutdown.
    if ( FxApp.getApp().getPropertyBool( "restorefileslist" ) )
    {
      return jobPersistor.loadFilesList();
    }
    else
    {
      return new ArrayList<>();
    }
  }


  /**
   * Loads the list of files from the temporary file written by the lightroom plugin.
   * <p>
   * If no file list is found, returns an empty list.
   *
   * @return the list of files.
   */
  private List<File> loadLightroomFiles()
  {
    String lrfilepath = "";
    List<File> files;
    try
    {
      LightroomBridge bridge = new LightroomBridge();
      lrfilepath = bridge.getLviArgsFilePath();
      File lrarrgsfile = new File( lrfilepath );
      // A missing or unreadable list file yields an empty list rather than an error.
      if ( lrarrgsfile.isFile() && lrarrgsfile.canRead() )
      {
        String lrarrstr = FileTools.readFileAsString( lrarrgsfile.getAbsolutePath() );
        // One path per line. Blank lines become empty paths and are dropped by toExistingFiles.
        String[] lrarr = lrarrstr.split( "\n" );
        files = toExistingFiles( lrarr );
      }
      else
      {
        // No list of lightroom files availabe
        files = new ArrayList<>();
      }
    }
    catch ( Exception e )
    {
      // Errors are logged and also yield an empty list.
      JavaApplication.log( e );
      files = new ArrayList<>();
    }

    return files;
  }

  /**
   * Returns the list of existing, readable files referenced by the given string array.
   * <p>
   * Paths that are not pointing to files, to non existing files or files that cannot be read
   * (e.g. due to permission issues) are ignored.
   *
   * @param paths string array containing the paths
   * @return the list of existing, readable files
   */
  private static List<File> toExistingFiles( String[] paths )
  {
    List<File> files = new ArrayList<>();

    for ( String path : paths )
    {
      // Null entries are skipped. Order is kept, and duplicates are not removed.
      if ( path == null ) continue;
      File f = new File( path );
      if ( (!f.exists()) || (!f.isFile()) || (!f.canRead()) ) continue;

      files.add( f );
    }

    return files;
  }

}
