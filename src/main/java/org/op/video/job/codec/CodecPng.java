/*
 * The PNG photo format, written as .png. Its quality cannot be chosen, and OutputSettings
 * estimates its size at a fixed 12 bits per pixel.
 */
package org.op.video.job.codec;

public class CodecPng extends OutputCodecPhoto {
    @Override
    public String getDisplayName() {
        return "PNG";
    }

    @Override
    public String getFileExtension() {
        return "png";
    }

    @Override
    public boolean canChooseQuality() {
        return false;
    }
}
