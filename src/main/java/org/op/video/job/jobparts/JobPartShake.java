/*
 * Holds the stabilisation settings: a sensitivity, a smoothing length given as a fraction of
 * frames, and an adaptive crop flag. It maps them to and from the string keys JobPart uses for
 * copy, paste, reset and XML.
 */
package org.op.video.job.jobparts;

import java.util.Map;

public class JobPartShake extends JobPart {
    /**
     * Sensitivity 0.5, smoothNrFrames 1.5625 and adaptiveCrop false are what reset restores.
     */
    private double sensitivity = 0.5;
    private double smoothNrFrames = 1.5625;
    private boolean adaptiveCrop = false;

    @Override
    protected void write(Map<String, String> m) {
        m.put("sensitivity", String.valueOf(sensitivity));
        m.put("smoothNrFrames", String.valueOf(smoothNrFrames));
        m.put("adaptiveCrop", String.valueOf(adaptiveCrop));
    }

    @Override
    protected void read(Map<String, String> m) {
        // A key absent from the map keeps its current value.
        sensitivity = dbl(m, "sensitivity", sensitivity);
        smoothNrFrames = dbl(m, "smoothNrFrames", smoothNrFrames);
        adaptiveCrop = bool(m, "adaptiveCrop", adaptiveCrop);
    }

    public double getSensitivity() {
        return sensitivity;
    }

    public void setSensitivity(double sensitivity) {
        this.sensitivity = sensitivity;
        changed();
    }

    public double getSmoothNrFrames() {
        return smoothNrFrames;
    }

    public void setSmoothNrFrames(double smoothNrFrames) {
        this.smoothNrFrames = smoothNrFrames;
        changed();
    }

    public boolean isAdaptiveCrop() {
        return adaptiveCrop;
    }

    public void setAdaptiveCrop(boolean adaptiveCrop) {
        this.adaptiveCrop = adaptiveCrop;
        changed();
    }
}
