/*
 * The "OGG (Theora)" video format, written as .ogv, with 0.02 to 0.4 bits per pixel and frame from
 * quality 1 to 100.
 */
package org.op.video.job.codec;

public class CodecOgg extends OutputCodecVideo {
    @Override
    public String getDisplayName() {
        return "OGG (Theora)";
    }

    @Override
    public String getFileExtension() {
        return "ogv";
    }

    @Override
    protected double[] getBitsPerPixel() {
        return new double[] { 0.02, 0.4 };
    }
}
