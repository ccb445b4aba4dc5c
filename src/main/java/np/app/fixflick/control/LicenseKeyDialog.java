package np.app.fixflick.control;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

import np.app.fixflick.license.FxLicenseCheck;

import org.op.tools.app.JavaApplication;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.dialogs.ModalDialog;

/**
 * Licence key entry. The key is tried through the licence checker (which asks the licence server);
 * only a key it accepts is stored as option 0, a refused key is shown as refused and dropped.
 */
public class LicenseKeyDialog extends ModalDialog {

    @FXML public TextField fxTxtKey;
    @FXML public Label fxLblStatus;
    @FXML public Button fxBtnOk;

    @FXML
    public void fxHandleBtnOk() {
        final String key = fxTxtKey.getText().trim();
        if (key.isEmpty()) {
            return;
        }
        fxBtnOk.setDisable(true);
        final int[] level = new int[1];
        FxTools.runInWorker(() -> level[0] = FxLicenseCheck.getLicenseChecker().getLicenseLevel(key), () -> {
            fxBtnOk.setDisable(false);
            if (level[0] > 0) {
                AppOptionsStore.getInstance().setOption(0, key);
                close();
            } else {
                fxLblStatus.setText(JavaApplication.getLabel("keyrefused"));
            }
        });
    }

    @FXML
    public void fxHandleBtnCancel() {
        close();
    }

    @Override
    protected void doWhenDialogOpen() {
    }
}
