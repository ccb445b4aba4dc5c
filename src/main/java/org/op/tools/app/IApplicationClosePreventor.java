package org.op.tools.app;

/**
 * Implemented by parts of the application that have work to finish before the application closes.
 */
public interface IApplicationClosePreventor {
    void waitForFinish();
}
