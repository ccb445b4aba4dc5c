/*
 * Starts a JavaFX application that opens the video editor view on a sample job for manual testing.
 * start initializes FxApp, loads the editor FXML, hands its controller a JobModel chosen by
 * operating system, and then shuts down the shared thread pool.
 */
package np.app.fixflick.test;

import javafx.application.Application;
import javafx.stage.Stage;

import np.app.fixflick.FxApp;
import np.app.fixflick.control.VideoEditor;
import np.app.fixflick.model.JobModel;

import org.op.tools.application.OsTools;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.threading.NpThreadPool;
import org.op.video.job.JobCreateException;
import org.op.video.job.JobFactory;

public class TestVideoEditor extends Application {

    public static void main(String[] args) {
        launch(args);
    }

    private static JobModel createTestJobModel() {

        try {
            // Returns null on any other system or when the job cannot be created, so the editor
            // then receives a null job.
            if (OsTools.isOsMac())
                return new JobModel(JobFactory.getJob("/Users/dev/Desktop/test lqd/sample.mts"));

            else if (OsTools.isOsWindows())
                return new JobModel(JobFactory.getJob("E:/Dev/_tests/images_undistort/test/eistobel_01_HD.mov"));
            else
                return null;
        } catch (JobCreateException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void start(Stage primaryStage) throws Exception {
        FxApp.getApp(false);

        // The controller is only available after FxTools.load, so the job is set after loading.
        FxRootControl fix = FxTools.load("/np/app/fixflick/view/VideoEditor1.fxml");
        VideoEditor vc = (VideoEditor) fix.controller;
        vc.setJob(createTestJobModel());

        NpThreadPool.getInstance().shutdownNow();
    }

}
