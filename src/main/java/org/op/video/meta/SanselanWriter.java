/*
 * Copies the EXIF of one JPEG into another through Sanselan. It can first set the stored pixel
 * width and height to the target's real size. The rewritten file goes to a temporary file beside
 * the target, which is then moved over the target. setInt replaces a tag by removing it from the
 * whole output set before adding it to the EXIF directory.
 */
package org.op.video.meta;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.sanselan.ImageInfo;
import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.ImageWriteException;
import org.apache.sanselan.Sanselan;
import org.apache.sanselan.common.IImageMetadata;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.constants.TagInfo;
import org.apache.sanselan.formats.tiff.constants.TiffConstants;
import org.apache.sanselan.formats.tiff.write.TiffOutputDirectory;
import org.apache.sanselan.formats.tiff.write.TiffOutputField;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;

public class SanselanWriter {

    /**
     * Copies the EXIF of the JPEG from into the JPEG to, in place. With updateSize the EXIF pixel
     * width and height are set to the size of to. Does nothing when from has no EXIF.
     */
    public void copyExifMetadata(File from, File to, boolean updateSize) throws ImageReadException, ImageWriteException, IOException {
        IImageMetadata meta = Sanselan.getMetadata(from);
        // When from has no JPEG EXIF, the method returns and to is left untouched.
        if (!(meta instanceof JpegImageMetadata) || ((JpegImageMetadata) meta).getExif() == null) {
            return;
        }
        TiffOutputSet set = ((JpegImageMetadata) meta).getExif().getOutputSet();
        if (updateSize) {
            // The size is read from to, the file receiving the metadata, so the tags describe its
            // pixels, for example after a resize.
            ImageInfo info = Sanselan.getImageInfo(to);
            TiffOutputDirectory exif = set.getOrCreateExifDirectory();
            setInt(exif, set, TiffConstants.EXIF_TAG_EXIF_IMAGE_WIDTH, info.getWidth());
            setInt(exif, set, TiffConstants.EXIF_TAG_EXIF_IMAGE_LENGTH, info.getHeight());
        }
        // ExifRewriter reads to while writing, so its output goes to to's path plus ".exif.tmp".
        // The stream is closed by the try block before the move. If rewriting throws, to stays
        // unchanged.
        File tmp = new File(to.getPath() + ".exif.tmp");
        try (OutputStream os = new BufferedOutputStream(new FileOutputStream(tmp))) {
            new ExifRewriter().updateExifMetadataLossless(to, os, set);
        }
        Files.move(tmp.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private static void setInt(TiffOutputDirectory dir, TiffOutputSet set, TagInfo tag, int value)
            throws ImageWriteException {
        // Removing the tag first keeps the set from holding two fields for it.
        set.removeField(tag);
        // The value is encoded in the byte order of the set it joins.
        dir.add(TiffOutputField.create(tag, set.byteOrder, Integer.valueOf(value)));
    }
}
