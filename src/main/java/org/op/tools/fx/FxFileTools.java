/*
 * Builds file-chooser glob patterns and a display string from a list of extensions, both through
 * getPatterns, which normalises each entry before adding its patterns.
 */
package org.op.tools.fx;

import java.util.ArrayList;
import java.util.List;

public class FxFileTools {
    /**
     * "*.mp4, *.mov" for {"mp4", "mov"}.
     */
    public static String getExtensionFilterDisplay(String[] extensions) {
        return String.join(", ", getPatterns(extensions, false));
    }

    /**
     * Patterns for a FileChooser filter, in lower and upper case.
     */
    public static List<String> getExtensionFilterList(String[] extensions) {
        return getPatterns(extensions, true);
    }

    private static List<String> getPatterns(String[] extensions, boolean upper) {
        List<String> res = new ArrayList<>();
        for (String e : extensions) {
            // An optional leading "*." or "." is stripped and the rest lowercased, so "*.MP4",
            // ".mp4" and "mp4" all give "mp4", and a list entry gives "*.mp4" and "*.MP4".
            String ext = e.replaceFirst("^\\*?\\.", "").toLowerCase();
            res.add("*." + ext);
            if (upper) {
                res.add("*." + ext.toUpperCase());
            }
        }
        return res;
    }
}
