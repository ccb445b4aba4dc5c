/*
 * The "MOV (Motion JPEG)" video format, written as .mov, with 0.2 to 2.5 bits per pixel and frame
 * from quality 1 to 100.
 */
package org.op.video.job.codec;

public class CodecMjpegMov extends OutputCodecVideo {
    @Override
    public String getDisplayName() {
        return "MOV (Motion JPEG)";
    }

    @Override
    public String getFileExtension() {
        return "mov";
    }

    @Override
    protected double[] getBitsPerPixel() {
        return new double[] { 0.2, 2.5 };
    }
}
