/*
 * Holds the sharpening strength, 1 as the value reset restores.
 */
package org.op.video.job.jobparts;

import java.util.Map;

public class JobPartSharpen extends JobPart {
    private double strength = 1;

    @Override
    protected void write(Map<String, String> m) {
        m.put("strength", String.valueOf(strength));
    }

    @Override
    protected void read(Map<String, String> m) {
        strength = dbl(m, "strength", strength);
    }

    public double getStrength() {
        return strength;
    }

    public void setStrength(double strength) {
        this.strength = strength;
        changed();
    }
}
