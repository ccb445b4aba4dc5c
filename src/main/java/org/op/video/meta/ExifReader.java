/*
 * Reads an image file's metadata through Sanselan once, in the constructor. It keeps the result
 * only when it is JPEG metadata with an EXIF part. Each getter looks up one EXIF tag through field
 * and converts it. A missing file reading, a missing tag or any exception in the conversion gives
 * 0 for numbers or null for strings.
 */
package org.op.video.meta;

import java.io.File;

import org.apache.sanselan.Sanselan;
import org.apache.sanselan.common.IImageMetadata;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.tiff.TiffField;
import org.apache.sanselan.formats.tiff.constants.TagInfo;
import org.apache.sanselan.formats.tiff.constants.TiffConstants;

/** EXIF fields of a JPEG file; a missing field reads as 0 or null. */
public class ExifReader {
    /**
     * Null when reading failed or the file had no JPEG EXIF; every getter then returns 0 or null.
     */
    private JpegImageMetadata meta;

    public ExifReader(File file) {
        try {
            IImageMetadata m = Sanselan.getMetadata(file);
            if (m instanceof JpegImageMetadata && ((JpegImageMetadata) m).getExif() != null) {
                meta = (JpegImageMetadata) m;
            }
        } catch (Exception e) {
            // A read failure is swallowed, and the reader then behaves as one for a file without
            // metadata.
            meta = null;
        }
    }

    public boolean hasJpegMeta() {
        return meta != null;
    }

    private TiffField field(TagInfo tag) {
        return meta == null ? null : meta.findEXIFValue(tag);
    }

    private double getDouble(TagInfo tag) {
        try {
            TiffField f = field(tag);
            return f == null ? 0 : f.getDoubleValue();
        } catch (Exception e) {
            return 0;
        }
    }

    private String getString(TagInfo tag) {
        try {
            TiffField f = field(tag);
            // Strings are trimmed of surrounding whitespace; an exception while reading the value
            // gives null.
            return f == null ? null : f.getStringValue().trim();
        } catch (Exception e) {
            return null;
        }
    }

    public double getAperture() {
        return getDouble(TiffConstants.EXIF_TAG_FNUMBER);
    }

    public double getExposureTime() {
        return getDouble(TiffConstants.EXIF_TAG_EXPOSURE_TIME);
    }

    public double getFocalLength() {
        return getDouble(TiffConstants.EXIF_TAG_FOCAL_LENGTH);
    }

    public double getFocalLength35mm() {
        return getDouble(TiffConstants.EXIF_TAG_FOCAL_LENGTH_IN_35MM_FORMAT);
    }

    public String getMaker() {
        return getString(TiffConstants.EXIF_TAG_MAKE);
    }

    public String getModel() {
        return getString(TiffConstants.EXIF_TAG_MODEL);
    }

    public int getIso() {
        // The cast truncates toward zero, and a missing tag gives 0.
        return (int) getDouble(TiffConstants.EXIF_TAG_ISO);
    }

    /**
     * Width and height come from the EXIF tags, not from the decoded pixels, so they can differ
     * from the real image size.
     */
    public int getWidth() {
        return (int) getDouble(TiffConstants.EXIF_TAG_EXIF_IMAGE_WIDTH);
    }

    public int getHeight() {
        return (int) getDouble(TiffConstants.EXIF_TAG_EXIF_IMAGE_LENGTH);
    }
}
