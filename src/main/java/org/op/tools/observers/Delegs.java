/*
 * Groups five single-method callback interfaces, each usable as a lambda target, for void,
 * boolean, string, two-int and exception notifications.
 */
package org.op.tools.observers;

/**
 * Callback interfaces.
 */
public class Delegs {
    public interface VoidObserver {
        void invoke();
    }

    public interface BooleanObserver {
        void invoke(boolean b);
    }

    public interface StringObserver {
        void invoke(String s);
    }

    public interface IntIntObserver {
        void invoke(int i1, int i2);
    }

    public interface ExceptionObserver {
        void invoke(Exception e);
    }
}
