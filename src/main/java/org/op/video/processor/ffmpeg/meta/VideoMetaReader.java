/*
 * Runs ffmpeg with only an input file, which makes it print the file's streams to stderr, and
 * parses that text into a VideoInfo with regular expressions. parse takes the duration from the
 * Duration line, the first video stream that is not cover art, and the first audio stream. The
 * rotation comes from a display matrix if one is reported, else from a rotate tag. parse returns
 * null when it finds neither a video nor an audio stream; getInfo then throws, and getInfoSilent
 * turns any failure into null.
 */
package org.op.video.processor.ffmpeg.meta;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;

/** Reads media facts from what `ffmpeg -i file` prints, as a downloaded ffmpeg comes without ffprobe. */
public class VideoMetaReader {
    private static final Pattern DURATION = Pattern.compile("Duration: (\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");
    /**
     * Group 1 is the stream kind and group 2 is the rest of the line, which the other patterns
     * search.
     */
    private static final Pattern STREAM = Pattern.compile("Stream #\\S+.*?: (Video|Audio): (.*)");
    /**
     * Each side needs 2 to 5 digits within word boundaries, so a single-digit "0x..." tag does not
     * match.
     */
    private static final Pattern SIZE = Pattern.compile("\\b(\\d{2,5})x(\\d{2,5})\\b");
    /**
     * A rate may end in k for thousands, which rate() multiplies out.
     */
    private static final Pattern FPS = Pattern.compile("([\\d.]+k?)\\s+fps");
    private static final Pattern TBR = Pattern.compile("([\\d.]+k?)\\s+tbr");
    private static final Pattern FIELDS = Pattern.compile("(top|bottom)( coded)? first");
    /**
     * parse negates this angle to get the clockwise rotation that VideoInfo holds.
     */
    private static final Pattern MATRIX = Pattern.compile("displaymatrix: rotation of (-?[\\d.]+) degrees");
    private static final Pattern ROTATE = Pattern.compile("\\brotate\\s*:\\s*(-?\\d+)");
    private static final Pattern HZ = Pattern.compile("(\\d+) Hz, ([^,]+)");
    /**
     * Matches either a layout such as 5.1 (groups 1 and 2) or a plain "N channels" (group 3).
     */
    private static final Pattern LAYOUT = Pattern.compile("(\\d+)\\.(\\d+)|(\\d+) channels");

    public VideoInfo getInfoSilent(String file) {
        try {
            return getInfo(file);
        } catch (Exception e) {
            return null;
        }
    }

    /** Throws when ffmpeg finds no video or audio stream in the file. */
    public VideoInfo getInfo(String file) throws IOException {
        FfMpegExecutor fe = FfMpegExecutor.create();
        fe.addArgument("-hide_banner");
        fe.addArgument("-i");
        fe.addArgument(file);
        // Waits for ffmpeg to exit; its exit code is not checked, since the facts are read from
        // stderr.
        fe.execute(false, "");
        String report = fe.getErrorOutput();
        VideoInfo vi = parse(report);
        if (vi == null) {
            throw new IOException("no media stream in " + file + ": " + report.trim());
        }
        return vi;
    }

    static VideoInfo parse(String report) {
        VideoInfo vi = new VideoInfo();
        Matcher m = DURATION.matcher(report);
        if (m.find()) {
            // Hours, minutes and fractional seconds are turned into ms: 00:01:02.50 gives (0 + 60
            // + 2.5) * 1000 = 62 500.
            vi.duration = (Integer.parseInt(m.group(1)) * 3600 + Integer.parseInt(m.group(2)) * 60 + Double.parseDouble(m.group(3))) * 1000;
        }
        boolean found = false;
        for (String line : report.split("\\R")) {
            Matcher st = STREAM.matcher(line);
            if (!st.find()) {
                continue;
            }
            String s = st.group(2);
            // Only the first video stream counts, and one marked (attached pic) is skipped, so an
            // audio file with cover art gets no video fields.
            if (st.group(1).equals("Video") && vi.videoCodec == null && !s.contains("(attached pic)")) {
                found = true;
                // The codec is the first word before a space or comma.
                vi.videoCodec = s.split("[ ,]")[0];
                if ((m = SIZE.matcher(s)).find()) {
                    vi.width = Integer.parseInt(m.group(1));
                    vi.height = Integer.parseInt(m.group(2));
                }
                vi.tbr = rate(TBR.matcher(s));
                vi.fps = rate(FPS.matcher(s));
                // Without an fps value, the tbr rate is used instead.
                if (vi.fps == 0) {
                    vi.fps = vi.tbr;
                }
                // A field order such as "top first" or "bottom coded first" marks the stream as
                // interlaced.
                vi.interlaced = FIELDS.matcher(s).find();
            } else if (st.group(1).equals("Audio") && vi.audio == null) {
                found = true;
                vi.audio = new AudioInfo();
                vi.audio.codec = s.split("[ ,]")[0];
                if ((m = HZ.matcher(s)).find()) {
                    vi.audio.sampleRate = Integer.parseInt(m.group(1));
                    vi.audio.channels = channels(m.group(2).trim());
                }
            }
        }
        if ((m = MATRIX.matcher(report)).find()) {
            // A display matrix angle of -90 becomes a rotation of 90.
            vi.rotation = (int) Math.round(-Double.parseDouble(m.group(1)));
        } else if ((m = ROTATE.matcher(report)).find()) {
            vi.rotation = Integer.parseInt(m.group(1));
        }
        // Folds any angle into 0..359: -90 becomes 270, and 450 becomes 90.
        vi.rotation = (vi.rotation % 360 + 360) % 360;
        return found ? vi : null;
    }

    private static double rate(Matcher m) {
        if (!m.find()) {
            return 0;
        }
        String v = m.group(1);
        // For example, "90k" gives 90000 and "29.97" gives 29.97.
        return v.endsWith("k") ? Double.parseDouble(v.substring(0, v.length() - 1)) * 1000 : Double.parseDouble(v);
    }

    /**
     * Named layouts are checked first; otherwise 5.1 gives 5 + 1 = 6, "3 channels" gives 3, and
     * anything else gives 0.
     */
    private static int channels(String layout) {
        if (layout.startsWith("mono")) {
            return 1;
        }
        if (layout.startsWith("stereo")) {
            return 2;
        }
        if (layout.startsWith("quad")) {
            return 4;
        }
        Matcher m = LAYOUT.matcher(layout);
        if (!m.find()) {
            return 0;
        }
        return m.group(3) != null ? Integer.parseInt(m.group(3)) : Integer.parseInt(m.group(1)) + Integer.parseInt(m.group(2));
    }
}
