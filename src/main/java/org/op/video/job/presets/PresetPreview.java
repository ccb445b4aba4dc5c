package org.op.video.job.presets;

import org.op.video.job.Job;
import org.op.video.processor.Image2Process;
import org.op.video.processor.Preview;
import org.opencv.core.Mat;

/**
 * The preview of a frame with a preset's settings applied to a copy of its job.
 */
public class PresetPreview {

    public Mat getPresetPreview(Preset preset, Image2Process image, int width, int height) {
        Job copy = (Job) image.getJob().clone();
        preset.apply(copy);
        return new Preview().getPreview(copy, new Image2Process(-1, image.getFrameIndex(), image.getMat(), copy), width, height);
    }
}
