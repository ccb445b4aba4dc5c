/*
 * Builds seven solid-colour 16 by 16 images once, when the class is first initialised, and keeps
 * them in constants. Each constant is made by square, which fills every pixel with one colour.
 */
package org.op.tools.fx;

import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;

/**
 * Browser logos: plain 16 px coloured squares standing in for the logo images.
 */
public class ImageLibrary {
    public static final Image IMG_LOGO_ANDROID = square(Color.YELLOWGREEN);
    public static final Image IMG_LOGO_CHROME = square(Color.GOLD);
    public static final Image IMG_LOGO_EDGE = square(Color.TEAL);
    public static final Image IMG_LOGO_FIREFOX = square(Color.DARKORANGE);
    public static final Image IMG_LOGO_INTERNETEXPLORER = square(Color.DODGERBLUE);
    public static final Image IMG_LOGO_OPERA = square(Color.RED);
    public static final Image IMG_LOGO_SAFARI = square(Color.SKYBLUE);

    private static Image square(Color c) {
        WritableImage img = new WritableImage(16, 16);
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                // The new image starts fully transparent, so all 256 pixels are written to make it
                // opaque.
                img.getPixelWriter().setColor(x, y, c);
            }
        }
        return img;
    }
}
