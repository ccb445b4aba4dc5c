package org.op.tools.fx.dialogs;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.JavaFxApplication;

/**
 * Base of a dialog controller shown inside the main window's overlay pane above a shade. show
 * returns at once; onClosed runs when the dialog is closed.
 */
public abstract class PseudoModalDialog {
    private static final List<PseudoModalDialog> openDialogs = new ArrayList<>();

    private Pane overlay;
    private StackPane shade;
    private Runnable onClosed;

    /**
     * Called when the dialog has been added to the window.
     */
    protected abstract void init();

    /**
     * True while closing the application must be refused.
     */
    protected abstract boolean isPreventCloseApp();

    public static boolean isAnyPreventingCloseApp() {
        for (PseudoModalDialog d : openDialogs) {
            if (d.isPreventCloseApp()) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param closeButton adds a button that closes the dialog beside the title
     */
    public void show(FxRootControl<?> rc, String title, boolean closeButton, Runnable onClosed) {
        this.onClosed = onClosed;
        overlay = ((JavaFxApplication) JavaApplication.getApp()).getOverlayPane();
        BorderPane head = new BorderPane();
        head.setLeft(new Label(title));
        if (closeButton) {
            Button b = new Button("\u00d7");
            b.setOnAction(e -> close());
            head.setRight(b);
        }
        VBox box = new VBox(8, head, rc.root);
        box.getStyleClass().add("pseudo-modal-dialog");
        box.setStyle("-fx-background-color: -fx-background; -fx-padding: 12;"
                + " -fx-effect: dropshadow(gaussian, black, 12, 0, 0, 2);");
        box.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        shade = new StackPane(box);
        shade.setAlignment(Pos.CENTER);
        shade.setStyle("-fx-background-color: rgba(0,0,0,0.4);");
        shade.prefWidthProperty().bind(overlay.widthProperty());
        shade.prefHeightProperty().bind(overlay.heightProperty());
        overlay.getChildren().add(shade);
        openDialogs.add(this);
        init();
    }

    protected void close() {
        if (openDialogs.remove(this)) {
            overlay.getChildren().remove(shade);
            if (onClosed != null) {
                onClosed.run();
            }
        }
    }
}
