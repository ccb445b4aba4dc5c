/*
 * Defines the application singleton that supplies identity, resources, storage paths and startup
 * and shutdown behaviour to the JavaFX application framework it extends. Construction runs init,
 * which loads native image processing, checks a flag to decide whether OpenCL stays enabled,
 * registers a stored-image reader and writer, loads user cameras and collects the stylesheet list
 * used by dialogs. The launcher later hands over the main stage through setMainStage, whose
 * listeners close popovers when the window is minimized or loses focus. At startup option 53 is
 * set true through checkAppNotExitedProperly. onShutDown sets it false before waiting on the
 * option stores, then halts the JVM.
 */
package np.app.fixflick;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Application;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

import np.app.fixflick.db.DataBaseInitializer;
import np.app.fixflick.db.JobPersistor;
import np.app.fixflick.db.StoredImageReader;
import np.app.fixflick.db.StoredImageWriter;
import np.app.fixflick.license.FxLicenseCheck;
import np.app.fixflick.usercalib.UserCameras;

import org.op.ocl.lwjgl.LwjglClProcessor;
import org.op.opencv.CvLib;
import org.op.opencv.profile.CameraLibrary;
import org.op.tools.app.JavaApplication;
import org.op.tools.app.license.BasicLicenseManager;
import org.op.tools.application.OsTools;
import org.op.tools.db.DbTools;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.db.options.MiscDataStore;
import org.op.tools.db.options.UiOptionsStore;
import org.op.tools.files.FileTools;
import org.op.tools.fx.FxDialogs;
import org.op.tools.fx.FxFontTools;
import org.op.tools.fx.JavaFxApplication;
import org.op.tools.fx.controls.popover.PopOverCreator;
import org.op.tools.threading.NpThreadPool;
import org.op.tools.threading.ProcessTools;
import org.op.tools.threading.SemaphoreTools;
import org.op.tools.threading.ThreadTools;
import org.op.video.job.DefaultExportSettingsStore;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;
import org.op.video.storedimages.StoredImageLibrary;

public class FxApp extends JavaFxApplication
{
  /**
   * Static singleton instance of FxApp.
   */
  protected static FxApp theInstance = null;

  /**
   * Equivalent to getApp(false): if no instance exists yet, it is created with fxCustomize false.
   */
  public static FxApp getApp()
  {
    return getApp(false);
  }


  /**
   * Returns the singleton instance of this application or creates and initializes a new instance.
   *
   * @return the application instance
   */
  public static synchronized FxApp getApp(boolean fxCustomize)
  {
    // Lazily creates the instance on first call; the method lock makes concurrent first calls
    // share one instance, and once it exists the fxCustomize value of later calls has no effect.
    if (theInstance == null) theInstance = new FxApp(fxCustomize);
    return theInstance;
  }

  public FxApp()
  {
    init(false);
  }


  /**
   * Creates an initializes a new application instance (singleton).
   */
  public FxApp(boolean fxCustomize)
  {
    init(fxCustomize);
  }





  private Stage mainStage;



  public static final String VERSION = "2.2.0";

  public String getAppVersion()
  {
    return VERSION;
  }

  public URL getAppIconUrl()
  {
    // The icon file name comes from the "icon" property and is resolved as a classpath resource
    // under the application's image folder.
    URL icon = getClass().getResource("/np/app/fixflick/img/" + getApp().getPropertyString("icon"));
    return icon;
  }



  public Image getAppIcon()
  {
    Image retval = new Image(getAppIconUrl().toExternalForm());
    return retval;
  }

  public Image[] getAppIconsMultiSize()
  {
    List<Image> res = new ArrayList<Image>();

    if (OsTools.isOsWindows())
    {
      // On Windows one image per listed size is collected, in this order, so the stage gets a
      // variant for each size.
      int[] sizes = {16, 32, 48, 256, 20, 24, 40, 60, 72, 96, 80};
      String iconFile = getAppIconUrl().toExternalForm();
      for (int s : sizes)
      {
        try
        {
          // Inserts the size before the extension, so an icon named "app.png" at size 32 becomes
          // "app32.png".
          String iconBySize = iconFile.replace(".png", s + ".png");
          // The existence check only finds icons whose URL points to a plain file on disk;
          // otherwise it reports missing or throws, and the base icon is scaled instead.
          File ifile = new File(iconBySize.replace("file:/", ""));
          if (ifile.exists())
            res.add(new Image(iconBySize));
          else
          {
            log("icon size not found: " + s);
            // Scales the base icon to s by s pixels, keeping its aspect ratio and smoothing, so
            // every size still yields an image.
            res.add(new Image(iconFile, s, s, true, true));
          }
        }
        catch (Exception ee1)
        {
          res.add(new Image(iconFile, s, s, true, true));
        }
      }
    }
    else
    {
      res.add(getAppIcon());
    }

    return res.toArray(new Image[res.size()]);
  }

  public String getAppName()
  {
    return "Vidmend Video Improve";
  }

  public String getAppFolderName()
  {
    return "vidmend";
  }

  public String getBundleName()
  {
    return "bundles.bundle";
  }

  protected String getPropertiesFile()
  {
    String propfile;
    if (OsTools.isOsMac())
      propfile = "/np/app/fixflick/appoptions_mac.properties";
    else
      propfile = "/np/app/fixflick/appoptions_win.properties";
    return propfile;
  }

  protected List<Image> getTutorialImages()
  {
    List<Image> images = new ArrayList<>();
    try
    {
      String labelname = "tutimages";
      if (OsTools.isOsMac())
      {
        // String.valueOf turns a null label into the text "null", hence the comparison; the macOS
        // list is used only when its label holds something.
        String macImgs = String.valueOf(getLabel("tutimagesmac"));
        if (!macImgs.equals("null") && macImgs.length() > 0)
        {
          labelname = "tutimagesmac";
        }
      }
      String tutimgs = getLabel(labelname);
      // The label holds semicolon-separated classpath paths; an entry that cannot be found or
      // loaded is skipped without stopping the rest.
      String[] tutarr = tutimgs.split(";");

      for (String s : tutarr)
      {
        try
        {
          URL imgUrl = getClass().getResource(s);
          Image img = new Image(imgUrl.toExternalForm());
          images.add(img);
        }
        catch (Exception ee1)
        {
        }
      }
    }
    catch (Exception e)
    {
    }

    return images;
  }

  public String[] getWebLinks()
  {
    // Each entry is a display name and a URL joined by "###".
    String[] weblinks =  {
            "WWW###https://vidmend.example"
           ,"YouTube###https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID/videos"
           ,"Instagram###https://www.instagram.com/vidmend/"
           ,"facebook###https://www.facebook.com/Vidmend"
    };
    return weblinks;
  }

  public String getAppEdition()
  {
    // String.valueOf yields the text "null" instead of null when the property is absent, so
    // callers such as the edition check below can call methods on the result.
    String edt = String.valueOf(this.getPropertyString("edition"));
    return edt;
  }

  public String[] getAppLicensingNames()
  {
    String[] res = {"vidmend", getAppName()};
    return res;
  }

  public boolean isLightroomPlugin()
  {
    String edt = this.getAppEdition().toLowerCase();
    // Case-insensitive substring test on the edition text.
    if (edt.indexOf("adobe lightroom plugin") >= 0) return true;
    return false;
  }

  public String getDbFileName()
  {
    String fname = "vidmend.db3";
    return fname;
  }

  public String getDataBasePath()
  {
    // set path to user's/writable dir
    String dbpath = OsTools.getWritableDir(getAppFolderName());

    // The writable directory string is joined directly with the file name, and getLoggerPath
    // strips that name off again to get the directory.
    dbpath += getDbFileName();
    return dbpath;
  }

  protected void initDatabase()
  {
    DbTools.setDbFilePath(this.getDataBasePath());
    DataBaseInitializer dbi = new DataBaseInitializer();
    dbi.initializeDatabase();
  }

  public void checkAppNotExitedProperly()
  {
    // Marks the session as running; onShutDown clears the same option, so a true value remaining
    // after a run means onShutDown did not clear it.
    AppOptionsStore.getInstance().setOption(53, true);
  }

  protected void init(boolean fxCustomize)
  {
    log("JAR path: " + getCurrentJarPath());

    // usesRmi returns false in this class, so RMI starts only where it is overridden.
    if (this.usesRmi()) RmiLaunch.start();

    CvLib.loadLibrary();
    checkOclStatus();

    StoredImageLibrary.getInstance().setReader(new StoredImageReader());
    StoredImageLibrary.getInstance().setWriter(new StoredImageWriter());

    List cams = new UserCameras().loadCameras();
    CameraLibrary.getInstance().setCamsUser(cams);

    // The keys are the ones initStringMap stores; each classpath path is converted to a URL string
    // for the dialogs.
    String rescssbase = getClass().getResource(getString("rescssbase")).toExternalForm();
    String rescssos = getClass().getResource(getString("rescssos")).toExternalForm();
    String rescssresolution = "";
    String fs = getString("rescssresolution");
    // An empty resolution path means no extra stylesheet, so the third array entry stays an empty
    // string rather than being looked up.
    if (fs != null && fs.length() > 0)
    {
      rescssresolution = getClass().getResource(fs).toExternalForm();
    }
    FxDialogs.cssSheets = new String[]{rescssbase, rescssos, rescssresolution};

    FxFontTools.beginLoadFonts();

  }


  public BasicLicenseManager getLicenseManager()
  {
    return null;
  }

  @Override
  public Stage getMainStage()
  {
    return mainStage;
  }

  public Pane getOverlayPane()
  {
    return ((RootScene) getMainStage().getScene()).getOverlayPane();
  }

  public void setMainStage(Stage mainStage)
  {
    this.mainStage = mainStage;
    this.mainStage.iconifiedProperty().addListener(new ChangeListener<Boolean>() {

      @Override
      public void changed(ObservableValue<? extends Boolean> ov, Boolean old_val, Boolean new_val)
      {
        // A true new value means the window was just minimized; all popovers are then closed, as
        // they are below when focus is lost.
        if (new_val)
        {
          PopOverCreator.closeAllPops(true, false);
        }
      }

    });

    this.mainStage.focusedProperty().addListener(new ChangeListener<Boolean>() {

      @Override
      public void changed(ObservableValue<? extends Boolean> ov, Boolean old_val, Boolean new_val)
      {
        if (!new_val)
        {
          PopOverCreator.closeAllPops(true, false);
        }
      }

    });

    installCloseEventHandler(mainStage);
  }

  protected void initStringMap()
  {
    stringMap.put("urlerror", "https://vidmend.example/inapp/vi/errorreport.php");
    stringMap.put("urlhomepage", "https://vidmend.example");
    stringMap.put("urldownloadffmpeg", "https://vidmend.example/downloads/ffmpeg/bin/");
    stringMap.put("urlsubmitcam", "https://vidmend.example/inapp/vi/submitcam.php");
    stringMap.put("urlcontactus", "https://vidmend.example/inapp/vi/contactus.php");
    stringMap.put("urlfeedback", "https://vidmend.example/inapp/vi/feedback.php");
    stringMap.put("urlsocial", "https://www.facebook.com/Vidmend");
    stringMap.put("urllpl", "https://vidmend.example/downloads/27349/");

    // The three stylesheet entries are computed here from the OS and screen size and read back in
    // init.
    stringMap.put("rescssbase", getCssFileBase());
    stringMap.put("rescssos", getCssFileOs());
    stringMap.put("rescssresolution", getCssFileResolution());

    stringMap.put("urllicensecheck", "https://vidmend.example/inapp/vi/license.php");
    stringMap.put("urltrialcheck", "https://vidmend.example/inapp/vi/trial.php");

    stringMap.put("watermark_trial", "/np/app/fixflick/img/lqd-watermark-trial.png");
    stringMap.put("watermark_beta", "/np/app/fixflick/img/lqd-watermark-beta.png");
  }

  /**
   * Returns the base CSS file path.
   *
   * @return css file path
   */
  protected String getCssFileBase()
  {
    String cssfile = "/np/app/fixflick/app_v4.css";
    return cssfile;
  }

  protected String getCssFileOs()
  {
    String cssfile = "";
    if (OsTools.isOsMac())
    {
      cssfile = "/np/app/fixflick/app_v2_mac.css";
    }
    else
    {
      cssfile = "/np/app/fixflick/app_v2_win.css";
    }

    return cssfile;
  }

  protected String getCssFileResolution()
  {
    String cssfile = "";
    if (TESTRUN)
    {
      // one resolution for all in testing
      return cssfile;
    }
    else
    {
      // Only screens of HD size or smaller get the low-resolution stylesheet; larger screens keep
      // the empty path.
      if (isScreenResHdOrSmaller())
      {
        log("Adding LoRes CSS");
        cssfile = "/np/app/fixflick/app_v2_lores.css";
      }
    }
    return cssfile;
  }

  public String getLoggerPath()
  {
    String basepath = getDataBasePath().replace(getDbFileName(), "");
    return basepath;
  }


  private Application launcher = null;

  public Application getLauncher()
  {
    return launcher;
  }

  public void setLauncher(FxAppLaunch launcher)
  {
    this.launcher = launcher;
  }

  public void onShutDown()
  {
    try
    {
      // Stop a possible running rmi server
      RmiLaunch.stop();

      // Cleared first so the option store's waitForFinish below finishes this write too, recording
      // that shutdown was reached.
      AppOptionsStore.getInstance().setOption(53, false);


      // Wait for all the persistors to finish their work
      JobPersistor.getInstance().waitForFinish();
      AppOptionsStore.getInstance().waitForFinish();
      UiOptionsStore.getInstance().waitForFinish();
      MiscDataStore.getInstance().waitForFinish();

      DefaultExportSettingsStore.getInstance().waitForFinish();

      // Shut down the thread pool
      NpThreadPool.getInstance().shutdownNow();

      // Close the log
      JavaApplication.getApp().getLogger().finish();

      // Stop all running ffmpeg processes
      FfMpegExecutor.destroyAll();

      // Delete all remaining temporary files
      FileTools.deleteTempFiles();

      ThreadTools.terminate();
      ProcessTools.terminateForcibly();
      SemaphoreTools.terminate();
    }
    finally
    {
      // halt ends the JVM in every case, even when a step above throws, and skips shutdown hooks,
      // so no cleanup runs after this method.
      Runtime.getRuntime().halt(0);
    }
  }

  protected boolean usesRmi()
  {
    return false;
  }

  /**
   * Checks the license level of the stored license key.
   *
   * @return the license level, 0 on error
   */
  public int getLicenseLevel()
  {
    try
    {
      // Option 0 holds the stored license key passed to the checker; any failure is logged and
      // reported as level 0.
      String key = AppOptionsStore.getInstance().getOption(0);
      org.op.tools.app.license2.ILicenseChecker licchecker = FxLicenseCheck.getLicenseChecker();
      int level = licchecker.getLicenseLevel(key);
      return level;
    }
    catch (Exception e)
    {
      log(e);
    }

    return 0;
  }

  protected void checkOclStatus()
  {
    // Nothing to check when OpenCL is already off.
    if (!LwjglClProcessor.getInstance().isOpenClEnabled()) return;

    try
    {
      // check if there are flags showing that there was a problem with opencl upon last
      // startup
      boolean checkOclInit = AppOptionsStore.getInstance().getOptionBool(51);
      // A set flag disables OpenCL for this run through the user-disabled setting and is then
      // reset to false, so one flag is acted on once.
      if (checkOclInit)
      {
        log("Detected unfinished OpenCL init -> disabling OpenCL");
        // disable ocl
        LwjglClProcessor.getInstance().setUserDisabled(true);
        AppOptionsStore.getInstance().setOption(51, false);
      }
    }
    catch (Exception e)
    {
      log(e);
    }
  }

}
