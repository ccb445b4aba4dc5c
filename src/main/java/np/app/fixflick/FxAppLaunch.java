/*
 * Starts the JavaFX application. The launch entry keeps the command-line arguments, and start
 * builds the main window, shows it, restores its geometry, logs usage statistics and opens the
 * given files. stop releases the players and then hands over to the application's shutdown, which
 * ends the JVM.
 */
package np.app.fixflick;

import javafx.application.Application;
import javafx.application.Preloader;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import org.op.tools.app.JavaApplication;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.controls.ValueRestore;

public class FxAppLaunch extends Application
{
  private Stage stage;
  private RootScene rootScene;
  private FxApp app;

  public static void main(String[] args)
  {
    // Stored statically because JavaFX launch creates its own instance of this class, and start
    // reads the arguments from here.
    launchArgs = args;
    launch(args);
  }

  private static String[] launchArgs = new String[0];

  @Override
  public void start(final Stage sta)
  {
    try
    {
      stage = sta;

      // Creates the singleton with fxCustomize true if none exists yet, and registers this
      // launcher on it.
      app = FxApp.getApp(true);
      app.setLauncher(this);

      app.checkRunningInstance();

      stage.setTitle(app.getAppName());

      Image[] iconsAll = app.getAppIconsMultiSize();
      for (Image icn : iconsAll)
      {
        stage.getIcons().add(icn);
      }
      app.setMainStage(stage);

      FxRootControl rct = FxTools.load("/np/app/fixflick/view/RootScene.fxml");
      rootScene = new RootScene(rct.root);

      stage.setScene(rootScene);

      stage.show();

      notifyPreloader(new Preloader.StateChangeNotification(null));

      // restore window size and position
      ValueRestore.bind(stage, "ffmainstage");

      // Called once the window is up, marking the session as running until onShutDown clears the
      // flag.
      app.checkAppNotExitedProperly();

      // Statistics are logged before the counter is incremented, so a stored count of 4 is logged
      // as 4 and then saved as 5.
      logAppStats();
      incrementExecCount();

      rootScene.loadFilesList(launchArgs);

    }
    catch (Exception e1)
    {
      // Any exception in start is only printed, leaving the later steps undone.
      e1.printStackTrace();
    }
  }


  @Override
  public void stop() throws Exception
  {
    if (rootScene != null) rootScene.disposePlayers();
    super.stop();
    // Runs last because onShutDown halts the JVM and never returns.
    if (app != null) app.onShutDown();
  }

  protected void incrementExecCount()
  {
    // count application starts
    int startCount = AppOptionsStore.getInstance().getOptionAsInt(570);
    startCount++;
    AppOptionsStore.getInstance().setOption(570, startCount);
  }

  protected void logAppStats()
  {
    // log application statistic data
    try
    {
      int startCount = AppOptionsStore.getInstance().getOptionAsInt(570);
      JavaApplication.log("startcount: " + startCount);

      int numphotos = AppOptionsStore.getInstance().getOptionAsInt(59);
      JavaApplication.log("photos: " + numphotos);

      int numvideos = AppOptionsStore.getInstance().getOptionAsInt(58);
      JavaApplication.log("videos: " + numvideos);

      String key = String.valueOf(AppOptionsStore.getInstance().getOption(0));
      // the license key itself is not written to the log
      JavaApplication.log("key: " + ("null".equals(key) ? key : "<hidden>"));

      // The first-run date is recorded only while option 73 is unset, so it keeps the date of the
      // first logged start.
      if ("null".equalsIgnoreCase(String.valueOf(AppOptionsStore.getInstance().getOption(73))))
        AppOptionsStore.getInstance().saveNowAsDefaultDateString(73);

      String firstrun = String.valueOf(AppOptionsStore.getInstance().getOption(73));
      JavaApplication.log("1st run: " + firstrun);

      JavaApplication.log("\n\n\n");
    }
    catch (Exception e)
    {
    }
  }
}
