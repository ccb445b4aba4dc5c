package org.op.video.processor;

import org.op.video.job.Job;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * A small filtered picture: the frame is shrunk to about the asked size, filtered with all enabled fixes of
 * the job (or of the image's cut section) and fitted into width x height.
 */
public class Preview {

    public Mat getPreview(Job job, Image2Process image, int width, int height) {
        Mat src = image.getMat();
        double s = Math.min(1, Math.min(width / (double) src.cols(), height / (double) src.rows()));
        Image2Process small = image;
        if (s < 1) {
            Mat m = new Mat();
            Imgproc.resize(src, m, new Size(Math.max(1, Math.round(src.cols() * s)), Math.max(1, Math.round(src.rows() * s))), 0, 0, Imgproc.INTER_AREA);
            small = new Image2Process(-1, image.getFrameIndex(), m, job);
        }
        Mat r = small.process(image.getJob() == job ? image.getJobParts() : job.getJobParts());
        double f = Math.min(1, Math.min(width / (double) r.cols(), height / (double) r.rows()));
        if (f < 1)
            Imgproc.resize(r, r, new Size(Math.max(1, Math.round(r.cols() * f)), Math.max(1, Math.round(r.rows() * f))), 0, 0, Imgproc.INTER_AREA);
        return r;
    }
}
