package org.op.tools.app.license2;

import org.op.tools.app.JavaApplication;

/**
 * Special or promotional keys; none is known.
 */
public class KeyChecker {
    public boolean isSpecialOrPromoLicense(JavaApplication app, String key) {
        return false;
    }
}
