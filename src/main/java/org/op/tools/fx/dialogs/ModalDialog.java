package org.op.tools.fx.dialogs;

import javafx.scene.Scene;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.op.tools.fx.FxDialogs;
import org.op.tools.fx.FxRootControl;

/**
 * Base of a dialog controller shown in its own modal window; showModal returns when it is closed.
 */
public abstract class ModalDialog {
    protected Stage dialogStage;

    /**
     * Called when the window has been shown.
     */
    protected abstract void doWhenDialogOpen();

    public void showModal(FxRootControl<?> rc, Stage owner, String title, StageStyle style) {
        showModal(rc, owner, title, style, false, FxDialogs.cssSheets);
    }

    /**
     * @param transparent the scene is not filled, for a window of style TRANSPARENT
     */
    public void showModal(FxRootControl<?> rc, Stage owner, String title, StageStyle style, boolean transparent,
            String[] cssSheets) {
        dialogStage = new Stage(style);
        dialogStage.setTitle(title);
        if (owner != null) {
            dialogStage.initOwner(owner);
            dialogStage.getIcons().addAll(owner.getIcons());
        }
        dialogStage.initModality(Modality.APPLICATION_MODAL);
        Scene scene = new Scene(rc.root);
        if (transparent) {
            scene.setFill(Color.TRANSPARENT);
        }
        FxDialogs.addCss(scene.getStylesheets(), cssSheets);
        dialogStage.setScene(scene);
        dialogStage.setOnShown(e -> doWhenDialogOpen());
        dialogStage.showAndWait();
    }

    protected void close() {
        if (dialogStage != null) {
            dialogStage.close();
        }
    }
}
