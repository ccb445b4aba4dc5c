/*
 * The "WebM (VP8)" video format, written as .webm, with 0.01 to 0.3 bits per pixel and frame from
 * quality 1 to 100.
 */
package org.op.video.job.codec;

public class CodecWebm extends OutputCodecVideo {
    @Override
    public String getDisplayName() {
        return "WebM (VP8)";
    }

    @Override
    public String getFileExtension() {
        return "webm";
    }

    @Override
    protected double[] getBitsPerPixel() {
        return new double[] { 0.01, 0.3 };
    }
}
