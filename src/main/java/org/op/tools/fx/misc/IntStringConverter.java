package org.op.tools.fx.misc;

import javafx.util.StringConverter;

/**
 * Whole numbers limited to [min, max]; text that is no number gives min.
 */
public class IntStringConverter extends StringConverter<Number> {
    private final int min;
    private final int max;

    public IntStringConverter(int min, int max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public String toString(Number n) {
        return n == null ? "" : Integer.toString(n.intValue());
    }

    @Override
    public Number fromString(String s) {
        try {
            return Math.max(min, Math.min(max, Integer.parseInt(s.trim())));
        } catch (Exception e) {
            return min;
        }
    }
}
