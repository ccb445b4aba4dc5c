/*
 * Sums values per name in a process-wide map kept sorted by name and prints one "name: total" line
 * per counter; both methods lock on the class.
 */
package org.op.tools;

import java.util.Map;
import java.util.TreeMap;

/**
 * Global named counters, for statistics printed by tests.
 */
public class Counters {
    private static final Map<String, Long> counters = new TreeMap<>();

    public static synchronized void add(String name, long value) {
        counters.merge(name, value, Long::sum);
    }

    public static synchronized String getString() {
        StringBuilder sb = new StringBuilder();
        counters.forEach((k, v) -> sb.append(k).append(": ").append(v).append('\n'));
        return sb.toString();
    }
}
