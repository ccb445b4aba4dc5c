package org.op.video.processor.ffmpeg;

import java.io.File;
import java.io.IOException;

import org.op.opencv.CvTools;
import org.op.video.job.Job;
import org.op.video.job.JobProcessor;
import org.op.video.processor.Image2Process;
import org.opencv.core.Mat;

/**
 * Saves one frame of a job, as it is or with the job's fixes, to an image file (format by
 * extension). Without a licence the frame carries the trial watermark, as exports do.
 */
public class VideoPlayerFrameSaver {

    public void saveFrame(Job job, int frameIndex, boolean filtered, File file) throws IOException {
        Mat m;
        if (job.isImage()) {
            m = CvTools.loadImage(job.getFileName());
        } else {
            QpVideoFramesReaderToMat r = QpVideoFramesReaderBase.getReader(job, new String[0], new String[] { "-frames:v", "1" }, "frame",
                    QpVideoFramesReaderToMat.class, frameIndex);
            r.open();
            try {
                m = r.readFrame();
            } finally {
                r.close();
            }
        }
        if (m == null || m.empty()) {
            throw new IOException("no frame " + frameIndex + " in " + job.getFileName());
        }
        Mat out = filtered ? new Image2Process(2, frameIndex, m, job).process() : m;
        new JobProcessor(null).drawWatermark(out);
        CvTools.saveImg(out, file.getPath());
    }
}
