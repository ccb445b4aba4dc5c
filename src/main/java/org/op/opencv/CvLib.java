/*
 * Loads the OpenCV native library at most once; later calls return at once.
 */
package org.op.opencv;

public class CvLib {
    private static boolean loaded = false;

    public static synchronized void loadLibrary() {
        if (!loaded) {
            nu.pattern.OpenCV.loadLocally();
            loaded = true;
        }
    }
}
