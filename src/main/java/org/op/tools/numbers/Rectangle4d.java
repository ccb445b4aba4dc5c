/*
 * A mutable rectangle of four public doubles, with value equality, a copy by clone and a
 * comma-separated text form.
 */
package org.op.tools.numbers;

public class Rectangle4d implements Cloneable {
    public double x;
    public double y;
    public double w;
    public double h;

    public Rectangle4d(double x, double y, double w, double h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    @Override
    public Rectangle4d clone() {
        return new Rectangle4d(x, y, w, h);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Rectangle4d)) {
            return false;
        }
        Rectangle4d r = (Rectangle4d) o;
        // Fields compare exactly with ==, with no tolerance, so 0.1+0.2 and 0.3 differ.
        return x == r.x && y == r.y && w == r.w && h == r.h;
    }

    @Override
    public int hashCode() {
        // * binds before ^, so each field's hash is scaled first and then all are XORed together.
        return Double.hashCode(x) ^ Double.hashCode(y) * 31 ^ Double.hashCode(w) * 17 ^ Double.hashCode(h) * 7;
    }

    @Override
    public String toString() {
        return x + "," + y + "," + w + "," + h;
    }
}
