package org.op.video.analyzer;

import java.util.ArrayList;

import org.op.opencv.CvLib;
import org.op.tools.observers.Delegs;
import org.op.video.job.Job;
import org.op.video.job.JobFactory;
import org.op.video.processor.Image2Process;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;

/**
 * Times the usual fixes on a 1280x720 frame once, in a thread, and from that recommends the width
 * of the player's filtered preview (obsCalcDone is told when it is known).
 */
public class PerformanceChecker {
    private static PerformanceChecker instance;
    public ArrayList<Delegs.VoidObserver> obsCalcDone = new ArrayList<>();
    private volatile int recVideoSize = -1;

    public static synchronized PerformanceChecker getInstance() {
        if (instance == null) {
            instance = new PerformanceChecker();
            Thread t = new Thread(instance::calc, "performance-check");
            t.setDaemon(true);
            t.start();
        }
        return instance;
    }

    /** The recommended preview width, -1 until known. */
    public int getRecVideoSize() {
        return recVideoSize;
    }

    private void calc() {
        int size = 640;
        try {
            CvLib.loadLibrary();
            Job job = JobFactory.getJobDummy();
            job.getJobParts().getColor().setEnabled(true);
            job.getJobParts().getColor().setSaturation(1.2);
            job.getJobParts().getSharpen().setEnabled(true);
            job.getJobParts().getSharpen().setStrength(1);
            Mat frame = new Mat(720, 1280, CvType.CV_8UC3, new Scalar(90, 120, 150));
            new Image2Process(-1, 0, frame, job).process();
            long start = System.nanoTime();
            for (int i = 0; i < 3; i++) {
                new Image2Process(-1, 0, frame, job).process();
            }
            double ms = (System.nanoTime() - start) / 3e6;
            size = ms < 25 ? 1280 : ms < 50 ? 960 : ms < 100 ? 640 : 480;
        } catch (Throwable e) {
            // no OpenCV: keep the middle size
        }
        recVideoSize = size;
        for (Delegs.VoidObserver o : new ArrayList<>(obsCalcDone)) {
            o.invoke();
        }
    }
}
