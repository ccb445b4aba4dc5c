/*
 * Holds the rounded corner radius and fill colour, with 5 and white as the values reset restores.
 */
package org.op.video.job.jobparts;

import java.awt.Color;
import java.util.Map;

public class JobPartRoundedCorners extends JobPart {
    private double radius = 5;
    private Color color = Color.WHITE;

    @Override
    protected void write(Map<String, String> m) {
        m.put("radius", String.valueOf(radius));
        // White is written as "-1", since getRGB of opaque white has every bit set.
        m.put("color", color(color));
    }

    @Override
    protected void read(Map<String, String> m) {
        radius = dbl(m, "radius", radius);
        color = color(m, "color", color);
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
        changed();
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = color;
        changed();
    }
}
