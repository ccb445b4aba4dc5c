/*
 * Times frame extraction from a video through an ffmpeg-backed frame reader feeding a debug
 * consumer. Each test builds a reader for a job and attaches a QpConsumeDebug to the reader's
 * output queue. It then blocks on a shared one-permit semaphore until the consumer's finished
 * observer releases it. Elapsed milliseconds are printed to the console. The static block loads
 * the OpenCV native library and constructs FxApp once, before any test runs.
 */
package np.app.fixflick.test;

import java.util.concurrent.Semaphore;

import np.app.fixflick.FxApp;

import org.junit.Test;
import org.op.opencv.CvLib;
import org.op.tools.observers.Delegs;
import org.op.video.job.Job;
import org.op.video.job.JobFactory;
import org.op.video.processor.ffmpeg.QpVideoFramesReaderBase;
import org.op.video.processor.ffmpeg.QpVideoFramesReaderToMat;
import org.op.video.processor.ffmpeg.VideoDownsizer;
import org.op.video.processor.image.QpConsumeDebug;

public class TestFfmpegFramesExtract {

    static {
        System.out.println("==  CvLib.loadLibrary() ==");
        // Loaded first because the readers and consumers here work with OpenCV Mats.
        CvLib.loadLibrary();

        new FxApp(false);
    }

    // methods sync semaphore
    Semaphore doneSignal = new Semaphore(1);

    @Test
    public void testOneFramePerSecondDirect() throws Exception {

        String fp = "E:/Dev/_tests/images_undistort/test/02 sample.mts";
        Job job = JobFactory.getJob(fp);

        long start = System.currentTimeMillis();

        // The second option array asks for one frame per second ("-r 1") scaled to 292x164 pixels
        // ("-s"); the first array is empty.
        QpVideoFramesReaderToMat vfr = QpVideoFramesReaderBase.getReader(job, new String[] {}, new String[] { "-r", "1", "-s", "292x164" }, "test", QpVideoFramesReaderToMat.class, 0);

        QpConsumeDebug cd = new QpConsumeDebug(vfr.getOutQueue());
        cd.observersFinished.add(new Delegs.VoidObserver() {
            @Override
            public void invoke() {
                doneSignal.release();
            };
        });

        // Taking the permit before starting makes the later acquire wait for the finished signal
        // instead of returning at once.
        doneSignal.acquire();

        vfr.begin();
        cd.begin();

        // wait for complete
        doneSignal.acquire();
        // Restores the single permit for the next test.
        doneSignal.release();

        long end = System.currentTimeMillis();

        System.out.println("dur=" + (end - start));
    }

    @Test
    public void testOneFramePerSecondResizeFirst() throws Exception {

        String fp = "E:/Dev/_tests/images_undistort/test/02 sample.mts";
        JobFactory.getJob(fp);

        doneSignal.acquire();

        final VideoDownsizer vd = new VideoDownsizer();
        String inFile = "E:/Dev/_tests/images_undistort/test/02 sample.mts";
        // Downsizes the file to 292x164 first, then reads the result at one frame per second;
        // output is the path of the downsized file handed to the callback.
        vd.beginDownsizeVideo(inFile, 292, 164, new Delegs.StringObserver() {

            @Override
            public void invoke(String output) {
                // init job and video reader
                QpVideoFramesReaderToMat vfr = null;
                try {
                    vfr = QpVideoFramesReaderBase.getReader(JobFactory.getJob(output), new String[] {}, new String[] { "-r", "1" }, "test", QpVideoFramesReaderToMat.class, 0);
                } catch (Exception e1) {
                    e1.printStackTrace();
                    // Releasing on failure lets the final acquire in the test return instead of
                    // blocking forever.
                    doneSignal.release();
                    return;
                }

                QpConsumeDebug cd = new QpConsumeDebug(vfr.getOutQueue());
                cd.observersFinished.add(new Delegs.VoidObserver() {
                    @Override
                    public void invoke() {
                        doneSignal.release();
                    };
                });
                // start video reading
                vfr.begin();

                // start consume debug
                cd.begin();

            }

        });

        // wait for complete
        doneSignal.acquire();
        doneSignal.release();
    }

    @Test
    public void testSingleFrameInLoop() throws Exception {

        String fp = "E:/Dev/_tests/images_undistort/test/02 sample.mts";
        Job job = JobFactory.getJob(fp);

        // 30 timed passes; pass i seeks to second i and reads a single frame, for example i = 5
        // gives "-ss" "5" with "-vframes" "1".
        for (int i = 0; i < 30; i++) {

            long start = System.currentTimeMillis();

            QpVideoFramesReaderToMat vfr = QpVideoFramesReaderBase.getReader(job, new String[] { "-ss", "" + i }, new String[] { "-vframes", "1" }, "test", QpVideoFramesReaderToMat.class, 0);

            QpConsumeDebug cd = new QpConsumeDebug(vfr.getOutQueue());
            cd.observersFinished.add(new Delegs.VoidObserver() {
                @Override
                public void invoke() {
                    doneSignal.release();
                };
            });

            doneSignal.acquire();

            vfr.begin();
            cd.begin();

            // wait for complete
            doneSignal.acquire();
            // Released each pass so the next pass's first acquire succeeds.
            doneSignal.release();

            long end = System.currentTimeMillis();

            System.out.println("dur=" + (end - start));
        }
    }

}
