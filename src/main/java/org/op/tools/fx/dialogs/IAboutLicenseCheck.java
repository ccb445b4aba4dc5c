package org.op.tools.fx.dialogs;

import javafx.scene.control.Labeled;

/**
 * Licence status and key entry for the About dialog.
 */
public interface IAboutLicenseCheck {
    boolean checkLicense(Labeled show, boolean showIfActivated);

    void showLicenseKeyInput();
}
