/*
 * Fills an About dialog whose controls come from FXML. The setters put the version and a list of
 * links in place. The EULA and manual links copy a bundled PDF to a temporary file and open it in
 * the browser. A licence check writes its status into the licence label on a worker thread.
 * setLicenseCheck touches injected controls, so it must come after FXML loading. The key link
 * reruns the check after key entry.
 */
package org.op.tools.fx.dialogs;

import java.io.File;
import java.io.InputStream;

import javafx.fxml.FXML;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxBrowser;
import org.op.tools.fx.FxTools;
import org.op.tools.misc.ResourceLoader;

/**
 * About dialog: version, web links ("label###url"), EULA and manual PDFs opened from a temporary
 * copy, and the licence status with the key entry.
 */
public class AboutDialogPdf extends ModalDialog {
    @FXML public Label fxLblVersion;
    @FXML public Label fxLblLicense;
    @FXML public VBox fxVbLinks;
    @FXML public Hyperlink fxHypKey;

    private IAboutLicenseCheck licenseCheck;
    private String eulaPdfPath;
    private String manualPdfPath;

    public void setLicenseCheck(IAboutLicenseCheck licenseCheck) {
        this.licenseCheck = licenseCheck;
        fxHypKey.setVisible(licenseCheck != null);
        showLicense();
    }

    public void setVersion(String version) {
        fxLblVersion.setText(version);
    }

    public void setWeblinks(String[] weblinks) {
        fxVbLinks.getChildren().clear();
        for (String link : weblinks) {
            // The limit of 2 keeps any further "###" in the target. With no separator, parts has
            // one entry and the text doubles as the target: "Docs###x" shows Docs and opens x,
            // while "x" shows and opens x.
            String[] parts = link.split("###", 2);
            Hyperlink h = new Hyperlink(parts[0]);
            h.setOnAction(e -> FxBrowser.navigate(parts[parts.length - 1]));
            fxVbLinks.getChildren().add(h);
        }
    }

    public void setEulaPdfPath(String path) {
        eulaPdfPath = path;
    }

    public void setManualPdfPath(String path) {
        manualPdfPath = path;
    }

    @FXML
    public void fxHandleHypEula() {
        openPdf(eulaPdfPath);
    }

    @FXML
    public void fxHandleHypManual() {
        openPdf(manualPdfPath);
    }

    @FXML
    public void fxHandleHypKey() {
        licenseCheck.showLicenseKeyInput();
        showLicense();
    }

    @FXML
    public void fxHandleBtnClose() {
        close();
    }

    @Override
    protected void doWhenDialogOpen() {
    }

    private void showLicense() {
        if (licenseCheck != null) {
            // checkLicense gets the label itself and true for showIfActivated, and runs off the UI
            // thread.
            FxTools.runInWorker(() -> licenseCheck.checkLicense(fxLblLicense, true));
        }
    }

    private void openPdf(String path) {
        // A null path, or a resource missing from the classpath, is logged and nothing opens.
        InputStream stream = path == null ? null : getClass().getResourceAsStream(path);
        if (stream == null) {
            JavaApplication.log("Missing resource " + path);
            return;
        }
        File file = ResourceLoader.saveResourceToTempDir(stream, "pdf", JavaApplication.getApp().getAppFolderName());
        if (file != null) {
            FxBrowser.navigate(file.toURI().toString());
        }
    }
}
