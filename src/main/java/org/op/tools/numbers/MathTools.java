/*
 * Clamps a value into [min, max] and compares doubles within a tolerance; a min above max yields
 * min.
 */
package org.op.tools.numbers;

public class MathTools {
    public static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    public static boolean equals(double a, double b, double tolerance) {
        return Math.abs(a - b) <= tolerance;
    }
}
