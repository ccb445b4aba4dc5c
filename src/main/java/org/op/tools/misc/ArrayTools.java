/*
 * Tests array membership with Objects.equals, so a null element matches a null entry, and a null
 * array contains nothing.
 */
package org.op.tools.misc;

import java.util.Objects;

public class ArrayTools {
    public static boolean contains(Object[] array, Object element) {
        if (array == null) {
            return false;
        }
        for (Object o : array) {
            if (Objects.equals(o, element)) {
                return true;
            }
        }
        return false;
    }
}
