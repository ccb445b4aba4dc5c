/*
 * Holds the named effect for a job, with its blend mode and opacity, and maps them to and from the
 * string keys JobPart uses for copy, paste, reset and XML.
 */
package org.op.video.job.jobparts;

import java.util.Map;

public class JobPartEffect extends JobPart {
    /**
     * The empty name and normal blend at opacity 1 are what reset restores. read takes strings
     * through str, so an empty value in a map is kept rather than treated as absent.
     */
    private String effectName = "";
    private String blendMode = "normal";
    private double opacity = 1;

    @Override
    protected void write(Map<String, String> m) {
        m.put("effectName", String.valueOf(effectName));
        m.put("blendMode", String.valueOf(blendMode));
        m.put("opacity", String.valueOf(opacity));
    }

    @Override
    protected void read(Map<String, String> m) {
        effectName = str(m, "effectName", effectName);
        blendMode = str(m, "blendMode", blendMode);
        opacity = dbl(m, "opacity", opacity);
    }

    public String getEffectName() {
        return effectName;
    }

    public void setEffectName(String effectName) {
        this.effectName = effectName;
        changed();
    }

    public String getBlendMode() {
        return blendMode;
    }

    public void setBlendMode(String blendMode) {
        this.blendMode = blendMode;
        changed();
    }

    public double getOpacity() {
        return opacity;
    }

    public void setOpacity(double opacity) {
        this.opacity = opacity;
        changed();
    }
}
