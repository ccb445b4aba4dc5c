/*
 * Reads the stored default codec and quality for either photos or videos, chosen by whether the
 * job is an image, and writes them into the job's output settings. When asked, it also points the
 * lens fix at the camera that recorded the job.
 */
package org.op.video.job.jobparts;

import org.op.video.job.DefaultExportSettingsStore;
import org.op.video.job.Job;
import org.op.video.job.codec.OutputCodec;
import org.op.video.job.codec.OutputCodecPhoto;

/** Applies the user's default output settings (DefaultExportSettingsStore) to a job. */
public class JobDefaultOptions {
    /** With lensFromCamera, the lens fix also gets the camera that recorded the file. */
    public void setDefaultOptions(Job job, boolean lensFromCamera) {
        DefaultExportSettingsStore store = DefaultExportSettingsStore.getInstance();
        boolean img = job.isImage();
        OutputCodec codec = OutputCodec.getCodec(store.getOption(img ? DefaultExportSettingsStore.ID_PHOTO_CODEC : DefaultExportSettingsStore.ID_VIDEO_CODEC));
        int quality = store.getOptionAsInt(img ? DefaultExportSettingsStore.ID_PHOTO_QUALITY : DefaultExportSettingsStore.ID_VIDEO_QUALITY);
        // A codec is applied only when one was found and its kind fits the job: a photo codec for
        // an image, any other codec for a video. It first takes the job's current quality, so
        // switching codec keeps that quality.
        if (codec != null && (codec instanceof OutputCodecPhoto) == img) {
            codec.setQuality(job.getOutputSettings().getQuality());
            job.getOutputSettings().setOutCodec(codec);
        }
        // A stored quality of 0 or less leaves the job's quality as it is.
        if (quality > 0) {
            job.getOutputSettings().setQuality(quality);
        }
        if (lensFromCamera && job.getCamera() != null) {
            job.getJobParts().getFisheye().setCamera(job.getCamera());
        }
    }
}
