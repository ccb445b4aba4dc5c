package org.op.video.html5;

import java.util.List;
import java.util.Map;

import org.op.video.job.codec.CodecH264Mp4;
import org.op.video.job.codec.CodecOgg;
import org.op.video.job.codec.CodecWebm;
import org.op.video.job.codec.OutputCodec;

/** First browser versions that play a video format in an HTML5 video element. */
public class Html5VideoCodecCompatibility {
    // browser -> { H.264 MP4, WebM VP8, Ogg Theora }; null where none plays it
    private static final Map<String, String[]> VERSIONS = Map.of(
            "Android", new String[] { "2.3", "2.3", null },
            "Chrome", new String[] { "4", "6", "3" },
            "Edge", new String[] { "12", "14", "17" },
            "Firefox", new String[] { "21", "4", "3.5" },
            "Internet Explorer", new String[] { "9", null, null },
            "Opera", new String[] { "25", "10.6", "10.5" },
            "Safari", new String[] { "3.1", "14.1", null });

    /** The lowest version of the browser that plays one of the formats, or null. */
    public static String getCompatibleVersion(String browser, List<OutputCodec> providedFormats) {
        String[] v = VERSIONS.get(browser);
        String best = null;
        for (OutputCodec c : v == null ? List.<OutputCodec>of() : providedFormats) {
            int i = c instanceof CodecH264Mp4 ? 0 : c instanceof CodecWebm ? 1 : c instanceof CodecOgg ? 2 : -1;
            String s = i < 0 ? null : v[i];
            if (s != null && (best == null || Double.parseDouble(s) < Double.parseDouble(best))) {
                best = s;
            }
        }
        return best;
    }
}
