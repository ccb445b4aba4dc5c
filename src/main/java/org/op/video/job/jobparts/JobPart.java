package org.op.video.job.jobparts;

import java.awt.Color;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One fix of a job. Its values are also reachable as a map of strings (the keys of the job XML),
 * which copy, paste, reset and the XML use. Every setter reports the change to the owning parts.
 */
public abstract class JobPart {
    protected boolean enabled;
    JobParts parts;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        changed();
    }

    public Map<String, String> getValues() {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("enabled", String.valueOf(enabled));
        write(m);
        return m;
    }

    /** Takes the values the map holds; a key it lacks keeps its value. */
    public void setValues(Map<String, String> m) {
        Map<String, String> before = getValues();
        enabled = bool(m, "enabled", enabled);
        read(m);
        if (!before.equals(getValues())) {
            changed();
        }
    }

    public void reset() {
        try {
            setValues(getClass().getDeclaredConstructor().newInstance().getValues());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    protected abstract void write(Map<String, String> m);

    protected abstract void read(Map<String, String> m);

    protected void changed() {
        if (parts != null) {
            parts.changed();
        }
    }

    static double dbl(Map<String, String> m, String key, double value) {
        String s = m.get(key);
        return s == null ? value : Double.parseDouble(s);
    }

    static int integer(Map<String, String> m, String key, int value) {
        String s = m.get(key);
        return s == null ? value : Integer.parseInt(s);
    }

    static boolean bool(Map<String, String> m, String key, boolean value) {
        String s = m.get(key);
        return s == null ? value : Boolean.parseBoolean(s);
    }

    static String str(Map<String, String> m, String key, String value) {
        String s = m.get(key);
        return s == null ? value : s;
    }

    static Color color(Map<String, String> m, String key, Color value) {
        String s = m.get(key);
        return s == null ? value : new Color((int) Long.parseLong(s), true);
    }

    static String color(Color c) {
        return String.valueOf(c.getRGB());
    }
}
