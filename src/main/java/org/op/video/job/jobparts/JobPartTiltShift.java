/*
 * Holds the tilt shift settings: an int strength, quality and zoom flags, and x, y, alpha and size
 * as doubles. Initial values are what reset restores, and each key absent from the map keeps its
 * current value. Setters store the value as given and call changed(), which reaches the owning
 * parts once attached.
 */
package org.op.video.job.jobparts;

import java.util.Map;

public class JobPartTiltShift extends JobPart {
    private int strength = 50;
    private boolean hiQuality = false;
    private boolean zoom = false;
    private double x = 0.5;
    private double y = 0.5;
    private double alpha = 0;
    private double size = 0.3;

    @Override
    protected void write(Map<String, String> m) {
        m.put("strength", String.valueOf(strength));
        m.put("hiQuality", String.valueOf(hiQuality));
        m.put("zoom", String.valueOf(zoom));
        m.put("x", String.valueOf(x));
        m.put("y", String.valueOf(y));
        m.put("alpha", String.valueOf(alpha));
        m.put("size", String.valueOf(size));
    }

    @Override
    protected void read(Map<String, String> m) {
        // Strength is parsed with Integer.parseInt while the position values use
        // Double.parseDouble, so "50.0" for strength throws NumberFormatException.
        strength = integer(m, "strength", strength);
        hiQuality = bool(m, "hiQuality", hiQuality);
        zoom = bool(m, "zoom", zoom);
        x = dbl(m, "x", x);
        y = dbl(m, "y", y);
        alpha = dbl(m, "alpha", alpha);
        size = dbl(m, "size", size);
    }

    public int getStrength() {
        return strength;
    }

    public void setStrength(int strength) {
        this.strength = strength;
        changed();
    }

    public boolean isHiQuality() {
        return hiQuality;
    }

    public void setHiQuality(boolean hiQuality) {
        this.hiQuality = hiQuality;
        changed();
    }

    public boolean isZoom() {
        return zoom;
    }

    public void setZoom(boolean zoom) {
        this.zoom = zoom;
        changed();
    }

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
        changed();
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
        changed();
    }

    public double getAlpha() {
        return alpha;
    }

    public void setAlpha(double alpha) {
        this.alpha = alpha;
        changed();
    }

    public double getSize() {
        return size;
    }

    public void setSize(double size) {
        this.size = size;
        changed();
    }
}
