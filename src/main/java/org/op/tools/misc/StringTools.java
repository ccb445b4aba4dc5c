/*
 * Small helpers for formatting times, numbers and sizes, and for parsing and trimming text.
 */
package org.op.tools.misc;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;

public class StringTools {
    public static String BR = System.lineSeparator();

    public static InputStream getInputStream(String s) {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * "hh:mm:ss.mmm", e.g. 62345 ms gives "00:01:02.345".
     */
    public static String getMsToTimeString(int ms) {
        // Hours are not wrapped at 24, so 90000000 ms gives "25:00:00.000".
        return String.format("%02d:%02d:%02d.%03d", ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, ms % 1000);
    }

    /**
     * Short form without leading zero units, e.g. 62345 ms gives "1:02.3" and 3725000 ms "1:02:05.0".
     */
    public static String getMsToTimeStringReadable(int ms) {
        // Seconds and tenths; tenths are cut, not rounded, so 62399 ms still gives "02.3".
        String s = String.format("%02d.%d", ms / 1000 % 60, ms / 100 % 10);
        if (ms >= 3600000) {
            return String.format("%d:%02d:", ms / 3600000, ms / 60000 % 60) + s;
        }
        // Under an hour the minutes carry no padding: 5000 ms gives "0:05.0".
        return (ms / 60000) + ":" + s;
    }

    public static String keepNumbers(String s) {
        // Drops every non-digit, signs and decimal points included, so "-1.5" gives "15".
        return s.replaceAll("[^0-9]", "");
    }

    /**
     * The number in the text, or 0 when there is none.
     */
    public static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static String replaceLast(String s, String find, String replacement) {
        int idx = s.lastIndexOf(find);
        if (idx < 0) {
            return s;
        }
        // Only the last occurrence changes: "a.b.c" with "." replaced by "-" gives "a.b-c".
        return s.substring(0, idx) + replacement + s.substring(idx + find.length());
    }

    public static String toSizeString(double w, double h) {
        return Math.round(w) + "x" + Math.round(h);
    }

    public static String toString(double value, int decimals) {
        // BigDecimal(double) keeps the exact binary value. So 2.675 with 2 decimals gives "2.67",
        // since the stored value lies just under 2.675.
        return new BigDecimal(value).setScale(decimals, RoundingMode.HALF_UP).toPlainString();
    }

    public static String toString(int value) {
        return Integer.toString(value);
    }

    public static String truncate(String s, int maxLength) {
        return s.length() <= maxLength ? s : s.substring(0, maxLength);
    }
}
