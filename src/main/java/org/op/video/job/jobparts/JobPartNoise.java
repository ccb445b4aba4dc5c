/*
 * Holds the denoise settings: a strength factor, a device name string and a multi-frame flag. It
 * maps them to and from the string keys JobPart uses for copy, paste, reset and XML.
 */
package org.op.video.job.jobparts;

import java.util.Map;

public class JobPartNoise extends JobPart {
    private double strength = 1;
    /**
     * An empty device string and multiFrames true, with strength 1, are what reset restores.
     */
    private String denoiseDevice = "";
    private boolean multiFrames = true;

    @Override
    protected void write(Map<String, String> m) {
        m.put("strength", String.valueOf(strength));
        m.put("denoiseDevice", String.valueOf(denoiseDevice));
        m.put("multiFrames", String.valueOf(multiFrames));
    }

    @Override
    protected void read(Map<String, String> m) {
        strength = dbl(m, "strength", strength);
        denoiseDevice = str(m, "denoiseDevice", denoiseDevice);
        // Any value other than "true" in any letter case reads as false.
        multiFrames = bool(m, "multiFrames", multiFrames);
    }

    public double getStrength() {
        return strength;
    }

    public void setStrength(double strength) {
        this.strength = strength;
        changed();
    }

    public String getDenoiseDevice() {
        return denoiseDevice;
    }

    public void setDenoiseDevice(String denoiseDevice) {
        this.denoiseDevice = denoiseDevice;
        changed();
    }

    public void setMultiFrames(boolean multiFrames) {
        this.multiFrames = multiFrames;
        changed();
    }
}
