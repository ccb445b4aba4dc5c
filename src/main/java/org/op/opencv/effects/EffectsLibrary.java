/*
 * Builds a fixed set of looks once in a static block, keyed by name in insertion order. Each look
 * is a 3x3 matrix applied per pixel by Core.transform, followed by a linear contrast step. mono
 * builds tinted greyscale matrices, and mix blends a matrix with the identity.
 */
package org.op.opencv.effects;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

/**
 * Named colour looks: a colour matrix (BGR rows, with offset) followed by a contrast around mid grey.
 */
public class EffectsLibrary {

    /**
     * Luminance weights in B, G, R order, matching the Mat channel order.
     */
    private static final double[] LUM = { 0.114, 0.587, 0.299 };
    private static final Map<String, Effect> EFFECTS = new LinkedHashMap<>();

    static {
        add("Mono1", mono(1, 1, 1), 0, 1.0);
        add("Mono2", mono(1, 1, 1), 0, 1.45);
        add("Steel", mono(1.12, 1.0, 0.88), 6, 1.25);
        add("Sepia", new double[] { 0.131, 0.534, 0.272, 0.168, 0.686, 0.349, 0.189, 0.769, 0.393 }, 0, 1.0);
        add("Warm", new double[] { 0.85, 0, 0, 0, 1.0, 0, 0, 0, 1.12 }, 0, 1.05);
        add("Cold", new double[] { 1.15, 0, 0, 0, 1.0, 0, 0, 0, 0.85 }, 0, 1.05);
        add("Vintage", mix(new double[] { 0.131, 0.534, 0.272, 0.168, 0.686, 0.349, 0.189, 0.769, 0.393 }, 0.5), 24, 0.8);
        add("Bleach", mix(mono(1, 1, 1), 0.5), 0, 1.35);
    }

    /** A look applied to an 8-bit BGR image. */
    public static class Effect {
        private final Mat matrix;
        private final double offset;
        private final double contrast;

        Effect(double[] m, double offset, double contrast) {
            matrix = new Mat(3, 3, CvType.CV_64F);
            matrix.put(0, 0, m);
            this.offset = offset;
            this.contrast = contrast;
        }

        public Mat apply(Mat bgr) {
            Mat r = new Mat();
            // Output channel i is row i times the input B, G, R. With mono, every row is the
            // luminance scaled by that channel's tint.
            Core.transform(bgr, r, matrix);
            // Mid grey stays put. With contrast 1.45, the shift is 127.5 * -0.45 = -57.375, and
            // 127.5 * 1.45 - 57.375 = 127.5 before the offset; 8-bit results saturate at 0 and
            // 255.
            r.convertTo(r, -1, contrast, 127.5 * (1 - contrast) + offset);
            return r;
        }
    }

    public List<String> getEffectNames() {
        return new ArrayList<>(EFFECTS.keySet());
    }

    /** The effect of that name, or null when unknown. */
    public Effect getEffect(String name) {
        return name == null ? null : EFFECTS.get(name);
    }

    private static void add(String name, double[] m, double offset, double contrast) {
        EFFECTS.put(name, new Effect(m, offset, contrast));
    }

    private static double[] mono(double b, double g, double r) {
        double[] k = { b, g, r }, m = new double[9];
        for (int i = 0; i < 9; i++)
            m[i] = k[i / 3] * LUM[i % 3];
        return m;
    }

    /** part of m mixed with the identity (1 - part). */
    private static double[] mix(double[] m, double part) {
        double[] r = new double[9];
        for (int i = 0; i < 9; i++)
            r[i] = m[i] * part + (i % 4 == 0 ? 1 - part : 0);
        return r;
    }
}
