/*
 * The JPG photo format, written as .jpg, with a choosable quality.
 */
package org.op.video.job.codec;

public class CodecJpg extends OutputCodecPhoto {
    @Override
    public String getDisplayName() {
        return "JPG";
    }

    @Override
    public String getFileExtension() {
        return "jpg";
    }
}
