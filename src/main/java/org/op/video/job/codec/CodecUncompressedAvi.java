/*
 * The uncompressed AVI video format, written as .avi. Both ends of its bits-per-pixel range are
 * 24, so the estimated bitrate is the same at every quality, and quality cannot be chosen.
 */
package org.op.video.job.codec;

public class CodecUncompressedAvi extends OutputCodecVideo {
    @Override
    public String getDisplayName() {
        return "AVI (uncompressed)";
    }

    @Override
    public String getFileExtension() {
        return "avi";
    }

    @Override
    protected double[] getBitsPerPixel() {
        return new double[] { 24, 24 };
    }

    @Override
    public boolean canChooseQuality() {
        return false;
    }
}
