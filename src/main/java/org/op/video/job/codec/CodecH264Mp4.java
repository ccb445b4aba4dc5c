/*
 * The "MP4 (H.264)" video format, written as .mp4, with 0.01 to 0.3 bits per pixel and frame from
 * quality 1 to 100.
 */
package org.op.video.job.codec;

public class CodecH264Mp4 extends OutputCodecVideo {
    @Override
    public String getDisplayName() {
        return "MP4 (H.264)";
    }

    @Override
    public String getFileExtension() {
        return "mp4";
    }

    @Override
    protected double[] getBitsPerPixel() {
        return new double[] { 0.01, 0.3 };
    }
}
