package org.op.video.job.codec;

import org.op.video.job.Job;

public abstract class OutputCodecVideo extends OutputCodec {
    /** Bits per pixel and frame at quality 1 and at quality 100. */
    protected abstract double[] getBitsPerPixel();

    /** Video bitrate in kbit/s for the job's output size and fps at this codec's quality. */
    public int getOutputBitratePerSecond(Job job) {
        double[] bpp = getBitsPerPixel();
        double b = bpp[0] + (bpp[1] - bpp[0]) * (getQuality() - 1) / 99.0;
        return (int) Math.ceil(job.getOutputSettings().getOutWidth() * (double) job.getOutputSettings().getOutHeight()
                * job.getOutputSettings().getOutFps() * b / 1000);
    }

    /** Meta keys metaartist, metatitle, metacomment, metacopyright. */
    public boolean supportsMeta(String metaKey) {
        return true;
    }
}
