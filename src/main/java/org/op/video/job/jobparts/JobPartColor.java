/*
 * Holds the colour grading values of a job: exposure, saturation, white balance, levels, recovery,
 * split toning, black and white points and vignette. write and read turn them into the string map
 * that JobPart uses for copy, paste, reset and the job XML, so every key written must be read back
 * under the same name. Each setter stores its value as given and calls changed(), which reaches
 * the owning parts only once this part is attached.
 */
package org.op.video.job.jobparts;

import java.awt.Color;
import java.util.Map;

public class JobPartColor extends JobPart {
    /**
     * These initial values are what reset restores, because JobPart.reset copies the values of a
     * freshly constructed instance; per the getter docs, exposure 0 and saturation 1 leave the
     * image unchanged.
     */
    private double exposure = 0;
    private double saturation = 1;
    private int temp = 0;
    private int tint = 0;
    /**
     * With 0, 0.5 and 1 the levels span the whole input range at unchanged gamma.
     */
    private double levelsLow = 0;
    private double levelsMid = 0.5;
    private double levelsHigh = 1;
    private boolean autoLevels = false;
    /**
     * The int settings are parsed back with Integer.parseInt, so a map value such as "1.5" throws
     * NumberFormatException.
     */
    private int shadowRecovery = 0;
    private int highlightRecovery = 0;
    /**
     * Colours go into the map as the int from getRGB, which includes alpha; an opaque colour gives
     * a negative number because its alpha byte sets the sign bit.
     */
    private Color shadowColor = new Color(0, 64, 255);
    private Color highlightColor = new Color(255, 160, 0);
    private int shadowColorStrength = 0;
    private int highlightColorStrength = 0;
    private int whitePoint = 0;
    private int blackPoint = 0;
    private int vignette = 0;

    @Override
    protected void write(Map<String, String> m) {
        // getValues puts enabled first and then these keys in this order into a LinkedHashMap, so
        // this order is also the map's iteration order.
        m.put("exposure", String.valueOf(exposure));
        m.put("saturation", String.valueOf(saturation));
        m.put("temp", String.valueOf(temp));
        m.put("tint", String.valueOf(tint));
        m.put("levelsLow", String.valueOf(levelsLow));
        m.put("levelsMid", String.valueOf(levelsMid));
        m.put("levelsHigh", String.valueOf(levelsHigh));
        m.put("autoLevels", String.valueOf(autoLevels));
        m.put("shadowRecovery", String.valueOf(shadowRecovery));
        m.put("highlightRecovery", String.valueOf(highlightRecovery));
        m.put("shadowColor", color(shadowColor));
        m.put("highlightColor", color(highlightColor));
        m.put("shadowColorStrength", String.valueOf(shadowColorStrength));
        m.put("highlightColorStrength", String.valueOf(highlightColorStrength));
        m.put("whitePoint", String.valueOf(whitePoint));
        m.put("blackPoint", String.valueOf(blackPoint));
        m.put("vignette", String.valueOf(vignette));
    }

    @Override
    protected void read(Map<String, String> m) {
        // Each key absent from the map keeps the current value, so a map holding only some keys
        // changes only those. A malformed number throws partway through, leaving the fields read
        // before it already changed.
        exposure = dbl(m, "exposure", exposure);
        saturation = dbl(m, "saturation", saturation);
        temp = integer(m, "temp", temp);
        tint = integer(m, "tint", tint);
        levelsLow = dbl(m, "levelsLow", levelsLow);
        levelsMid = dbl(m, "levelsMid", levelsMid);
        levelsHigh = dbl(m, "levelsHigh", levelsHigh);
        autoLevels = bool(m, "autoLevels", autoLevels);
        shadowRecovery = integer(m, "shadowRecovery", shadowRecovery);
        highlightRecovery = integer(m, "highlightRecovery", highlightRecovery);
        shadowColor = color(m, "shadowColor", shadowColor);
        highlightColor = color(m, "highlightColor", highlightColor);
        shadowColorStrength = integer(m, "shadowColorStrength", shadowColorStrength);
        highlightColorStrength = integer(m, "highlightColorStrength", highlightColorStrength);
        whitePoint = integer(m, "whitePoint", whitePoint);
        blackPoint = integer(m, "blackPoint", blackPoint);
        vignette = integer(m, "vignette", vignette);
    }

    /** Exposure in EV, 0 = unchanged. */
    public double getExposure() {
        return exposure;
    }

    public void setExposure(double exposure) {
        this.exposure = exposure;
        changed();
    }

    /** Chroma factor, 1 = unchanged. */
    public double getSaturation() {
        return saturation;
    }

    public void setSaturation(double saturation) {
        this.saturation = saturation;
        changed();
    }

    /** Added to Lab b. */
    public int getTemp() {
        return temp;
    }

    public void setTemp(int temp) {
        this.temp = temp;
        changed();
    }

    /** Added to Lab a. */
    public int getTint() {
        return tint;
    }

    public void setTint(int tint) {
        this.tint = tint;
        changed();
    }

    /** Input black point 0..1. */
    public double getLevelsLow() {
        return levelsLow;
    }

    /** Mid tone 0..1, 0.5 = unchanged gamma. */
    public double getLevelsMid() {
        return levelsMid;
    }

    /** Input white point 0..1. */
    public double getLevelsHigh() {
        return levelsHigh;
    }

    /**
     * Sets all three levels before a single changed() call, so one notification covers the set
     * instead of three.
     */
    public void setLevels(double low, double mid, double high) {
        levelsLow = low;
        levelsMid = mid;
        levelsHigh = high;
        changed();
    }

    /** Levels from the analysed histogram (JobAnalysisData.getHistogramMinMax()). */
    public boolean isAutoLevels() {
        return autoLevels;
    }

    public int getShadowRecovery() {
        return shadowRecovery;
    }

    public void setShadowRecovery(int value) {
        shadowRecovery = value;
        changed();
    }

    public int getHighlightRecovery() {
        return highlightRecovery;
    }

    public void setHighlightRecovery(int value) {
        highlightRecovery = value;
        changed();
    }

    public Color getShadowColor() {
        return shadowColor;
    }

    public void setShadowColor(Color color) {
        shadowColor = color;
        changed();
    }

    public Color getHighlightColor() {
        return highlightColor;
    }

    public void setHighlightColor(Color color) {
        highlightColor = color;
        changed();
    }

    public int getShadowColorStrength() {
        return shadowColorStrength;
    }

    public void setShadowColorStrength(int value) {
        shadowColorStrength = value;
        changed();
    }

    public int getHighlightColorStrength() {
        return highlightColorStrength;
    }

    public void setHighlightColorStrength(int value) {
        highlightColorStrength = value;
        changed();
    }

    public int getWhitePoint() {
        return whitePoint;
    }

    public void setWhitePoint(int value) {
        whitePoint = value;
        changed();
    }

    public int getBlackPoint() {
        return blackPoint;
    }

    public void setBlackPoint(int value) {
        blackPoint = value;
        changed();
    }

    public int getVignette() {
        return vignette;
    }

    public void setVignette(int value) {
        vignette = value;
        changed();
    }
}
