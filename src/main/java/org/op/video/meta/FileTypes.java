/*
 * Lists media extensions by kind and decides whether a file is an image from the text after its
 * last dot, compared in lower case.
 */
package org.op.video.meta;

import java.util.Arrays;

/** Known media extensions, lower case without the dot. */
public class FileTypes {
    public static final String[] EXT_VIDEO = {"mp4", "mov", "avi", "mts", "m2ts", "mkv", "wmv", "mpg", "mpeg", "m4v", "3gp", "webm", "ogv", "flv"};
    public static final String[] EXT_IMAGE = {"jpg", "jpeg", "png", "bmp", "tif", "tiff"};
    public static final String[] EXT_AUDIO = {"mp3", "wav", "aac", "m4a", "ogg", "wma", "flac"};

    public static boolean isImage(String fileName) {
        // For example, "Photo.JPG" gives "jpg" and true, and "README" has no dot and gives false.
        // "a.tar.gz" checks only "gz". A name ending in a dot checks the empty string, which is in
        // no list.
        int dot = fileName.lastIndexOf('.');
        return dot >= 0 && Arrays.asList(EXT_IMAGE).contains(fileName.substring(dot + 1).toLowerCase());
    }
}
