/*
 * Writes make, ISO and f-number into a JPEG without re-encoding it, then re-saves that picture
 * through OpenCV at half size, which drops the metadata. The test checks that copying the metadata
 * from the first file restores those fields and that the reported size is the new 200x150.
 */
package org.op.video.meta;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.constants.TiffConstants;
import org.apache.sanselan.formats.tiff.write.TiffOutputField;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.op.opencv.CvLib;
import org.op.opencv.CvTools;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;

public class ExifCopyTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void exifCopiedToWrittenJpg() throws Exception {
        // The native OpenCV library must be loaded before any Mat is created.
        CvLib.loadLibrary();
        File plain = new File(tmp.getRoot(), "plain.jpg");
        File in = new File(tmp.getRoot(), "in.jpg");
        CvTools.saveImg(new Mat(300, 400, CvType.CV_8UC3, new Scalar(0, 128, 255)), plain.getPath());
        TiffOutputSet set = new TiffOutputSet();
        // TIFF ASCII values end with a NUL, so the count is 6 bytes, while getMaker is expected to
        // return "Maker" without it.
        byte[] make = "Maker\0".getBytes();
        set.getOrCreateRootDirectory().add(new TiffOutputField(TiffConstants.TIFF_TAG_MAKE, TiffConstants.FIELD_TYPE_ASCII, make.length, make));
        set.getOrCreateExifDirectory().add(TiffOutputField.create(TiffConstants.EXIF_TAG_ISO, set.byteOrder, Integer.valueOf(400)));
        set.getOrCreateExifDirectory().add(TiffOutputField.create(TiffConstants.EXIF_TAG_FNUMBER, set.byteOrder, Double.valueOf(2.8)));
        try (OutputStream os = new FileOutputStream(in)) {
            new ExifRewriter().updateExifMetadataLossless(plain, os, set);
        }

        File out = new File(tmp.getRoot(), "out.jpg");
        // 400x300 becomes 200x150.
        CvTools.saveImg(CvTools.resize(CvTools.loadImage(in.getPath()), new org.opencv.core.Size(200, 150)), out.getPath());
        assertFalse(new ExifReader(out).hasJpegMeta());
        new SanselanWriter().copyExifMetadata(in, out, true);
        ExifReader r = new ExifReader(out);
        assertEquals("Maker", r.getMaker());
        assertEquals(400, r.getIso());
        assertEquals(2.8, r.getAperture(), 0.01);
        // The size must match out.jpg's pixels, not the 400x300 of in.jpg.
        assertEquals(200, r.getWidth());
        assertEquals(150, r.getHeight());
        // The copy must leave the image data decodable and still 200 pixels wide.
        assertEquals(200, CvTools.loadImage(out.getPath()).width());
    }
}
