package np.app.fixflick.control;

import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

import np.app.fixflick.license.FxLicenseCheck;

import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxTools;

/**
 * The licence box of the toolbar: the status (DEMO, BETA, or nothing when activated), checked in
 * the background, and a link to enter a key, after which the status is checked again.
 */
public class LicenseCheckUi {
    public void checkLicense(HBox box) {
        final FxLicenseCheck check = new FxLicenseCheck();
        final Label status = new Label();
        final Hyperlink key = new Hyperlink(JavaApplication.getLabel("lickey"));
        key.setOnAction(e -> {
            check.showLicenseKeyInput();
            FxTools.runInWorker(() -> check.checkLicense(status, false));
        });
        box.getChildren().setAll(status, key);
        FxTools.runInWorker(() -> check.checkLicense(status, false));
    }
}
