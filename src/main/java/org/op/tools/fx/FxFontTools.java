package org.op.tools.fx;

import javafx.scene.text.Font;

public class FxFontTools {
    /**
     * Reads the system font list in the background, so that the first font choice does not wait.
     */
    public static void beginLoadFonts() {
        FxTools.runInWorker(Font::getFamilies);
    }
}
