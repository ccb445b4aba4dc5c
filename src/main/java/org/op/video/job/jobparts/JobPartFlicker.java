/*
 * Holds the flicker settings, two ints with threshold 40 and window 2 as the values reset
 * restores.
 */
package org.op.video.job.jobparts;

import java.util.Map;

public class JobPartFlicker extends JobPart {
    private int threshold = 40;
    private int window = 2;

    @Override
    protected void write(Map<String, String> m) {
        m.put("threshold", String.valueOf(threshold));
        m.put("window", String.valueOf(window));
    }

    @Override
    protected void read(Map<String, String> m) {
        // Both values are parsed with Integer.parseInt, so a decimal string throws
        // NumberFormatException.
        threshold = integer(m, "threshold", threshold);
        window = integer(m, "window", window);
    }

    public int getThreshold() {
        return threshold;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
        changed();
    }

    public int getWindow() {
        return window;
    }

    public void setWindow(int window) {
        this.window = window;
        changed();
    }
}
