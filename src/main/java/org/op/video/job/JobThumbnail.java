package org.op.video.job;

import javafx.scene.image.Image;

import org.op.opencv.CvTools;
import org.opencv.core.Mat;

/** The small picture of a job, made on first use when none was set. */
public class JobThumbnail {
    static final int MAX_SIZE = 320;
    private final Job job;
    private Mat mat;
    private Image image;

    JobThumbnail(Job job) {
        this.job = job;
    }

    public synchronized Mat getMat() {
        if (mat == null) {
            mat = JobFactory.readThumbnail(job);
        }
        return mat;
    }

    synchronized void setMat(Mat mat) {
        this.mat = mat;
        image = null;
    }

    /** Null when no picture can be made. */
    public synchronized Image getImage() {
        if (image == null) {
            Mat m = getMat();
            if (m == null || m.empty()) {
                return null;
            }
            image = new Image(CvTools.getImageInputStream(m));
        }
        return image;
    }
}
