/*
 * Writes a BufferedImage as a JPEG with an explicit compression quality, using the first JPEG
 * writer ImageIO offers.
 */
package org.op.tools.misc;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.op.tools.app.JavaApplication;

public class ImageTools {
    /**
     * Writes a JPEG file with the quality 0..1.
     */
    public static void writeJpegToFile(BufferedImage image, String path, float quality) {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(quality);
        // A failure to write is logged rather than thrown, and the writer is disposed either way,
        // so the caller gets no exception.
        try (ImageOutputStream out = ImageIO.createImageOutputStream(new File(path))) {
            writer.setOutput(out);
            writer.write(null, new IIOImage(image, null, null), param);
        } catch (Exception e) {
            JavaApplication.log(e);
        } finally {
            writer.dispose();
        }
    }
}
