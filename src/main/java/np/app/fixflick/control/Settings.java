/*
 * Modal settings dialog controller whose buttons reset the hints, open the camera calibration on
 * top of this dialog, or close it.
 */
package np.app.fixflick.control;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.stage.StageStyle;

import np.app.fixflick.FxApp;
import np.app.fixflick.RootScene;
import np.app.fixflick.hints.FxAppHint;

import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxDialogs;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.dialogs.ModalDialog;

/**
 * Settings dialog: shows the hints again from the next start, and opens the camera calibration.
 */
public class Settings extends ModalDialog {

    @FXML public Button fxBtnResetHints;

    @FXML
    public void fxHandleBtnResetHints() {
        FxAppHint.resetHints();
        // One reset is enough, so the button stays disabled while this dialog is open.
        fxBtnResetHints.setDisable(true);
    }

    @FXML
    public void fxHandleBtnCalib() {
        FxRootControl<CameraCalib> control = FxTools.load(CameraCalib.FXML);
        // The main stage's scene must be a RootScene, or this cast fails. The calibration dialog
        // is owned by this dialog's stage.
        control.controller.setParent((RootScene) FxApp.getApp().getMainStage().getScene());
        control.controller.showModal(control, dialogStage, JavaApplication.getLabel("ccalib"), StageStyle.UTILITY, false, FxDialogs.cssSheets);
    }

    @FXML
    public void fxHandleBtnClose() {
        close();
    }

    @Override
    protected void doWhenDialogOpen() {
    }
}
