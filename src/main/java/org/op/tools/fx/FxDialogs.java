/*
 * Wraps JavaFX alerts and text input dialogs behind short static calls that each build a dialog
 * and pass it to show. show sets the optional owner, the title and the message, clears the header,
 * appends the shared style sheets and blocks until the dialog closes. yesNo and input then turn
 * the Optional result into an int or a nullable string.
 */
package org.op.tools.fx;

import java.util.List;
import java.util.Optional;

import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.TextInputDialog;
import javafx.stage.Stage;

public class FxDialogs {
    /**
     * Style sheets of every dialog; empty entries are skipped.
     */
    public static String[] cssSheets;

    /**
     * A null array adds nothing, and null or empty entries are skipped, so an unset cssSheets
     * leaves the dialog unstyled.
     */
    public static void addCss(List<String> target, String[] sheets) {
        if (sheets == null) {
            return;
        }
        for (String s : sheets) {
            if (s != null && !s.isEmpty()) {
                target.add(s);
            }
        }
    }

    public static void info(Stage owner, String title, String message) {
        show(new Alert(AlertType.INFORMATION), owner, title, message);
    }

    public static void error(Stage owner, String title, String message) {
        show(new Alert(AlertType.ERROR), owner, title, message);
    }

    /**
     * Returns 1 for yes, 0 otherwise.
     */
    public static int yesNo(Stage owner, String title, String message) {
        Alert alert = new Alert(AlertType.CONFIRMATION, "", ButtonType.YES, ButtonType.NO);
        // Closing the dialog without a button gives an empty Optional, which orElse turns into
        // null, so that case also returns 0.
        return show(alert, owner, title, message).orElse(null) == ButtonType.YES ? 1 : 0;
    }

    /**
     * Returns the text entered, or null when cancelled.
     */
    public static String input(Stage owner, String title, String message) {
        return show(new TextInputDialog(), owner, title, message).orElse(null);
    }

    /**
     * showAndWait blocks until the dialog closes, so these methods must be called on the FX
     * application thread.
     */
    private static <R> Optional<R> show(Dialog<R> dialog, Stage owner, String title, String message) {
        if (owner != null) {
            dialog.initOwner(owner);
        }
        dialog.setTitle(title);
        // With no header, the message is the only text in the dialog pane.
        dialog.setHeaderText(null);
        dialog.setContentText(message);
        // cssSheets is read each time a dialog is shown, so changing it affects only dialogs
        // opened later.
        addCss(dialog.getDialogPane().getStylesheets(), cssSheets);
        return dialog.showAndWait();
    }
}
