/*
 * The WMV video format, written as .wmv, with 0.02 to 0.5 bits per pixel and frame from quality 1
 * to 100.
 */
package org.op.video.job.codec;

public class CodecWmv extends OutputCodecVideo {
    @Override
    public String getDisplayName() {
        return "WMV";
    }

    @Override
    public String getFileExtension() {
        return "wmv";
    }

    @Override
    protected double[] getBitsPerPixel() {
        return new double[] { 0.02, 0.5 };
    }
}
