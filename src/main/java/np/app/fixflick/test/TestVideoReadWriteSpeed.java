/*
 * Processes one sample video through JobProcessor into a fixed temp folder and asserts that the
 * output file exists. The source path contains a non-ASCII character.
 */
package np.app.fixflick.test;

import java.io.File;

import np.app.fixflick.FxApp;

import org.junit.Assert;
import org.junit.Test;
import org.op.opencv.CvLib;
import org.op.tools.fx.JavaFxApplication;
import org.op.video.job.Job;
import org.op.video.job.JobFactory;
import org.op.video.job.JobProcessor;

public class TestVideoReadWriteSpeed {

    static {
        System.out.println("==  CvLib.loadLibrary() ==");
        CvLib.loadLibrary();

        // set flag for testrun
        JavaFxApplication.TESTRUN = true;

        // start fix flick app
        new FxApp(false);
    }

    @Test
    public void testReadWriteSpeed() throws Exception {

        System.out.println("== testReadWriteSpeed ==");
        String fp = "E:/Data/Dev/_tests/images_undistort/t\u00e9st/02 sample speedtest.mts";

        Job job = JobFactory.getJob(fp);
        job.getOutputSettings().setOutputFolder("E:/data/temp");

        // ensure deleted
        File output = new File(job.getOutputSettings().getOutputFile(true));
        // The old output is deleted first, so the assertion only passes if this run writes the
        // file.
        output.delete();

        JobProcessor processor = new JobProcessor("E:/data/temp");
        // Runs the whole job; the assertion below checks only that the output file exists.
        processor.process(job, true);

        // check file exists
        Assert.assertTrue(output.exists());
    }

}
