/*
 * Each key is hashed to a non-negative int id, under which the value is read from and written to
 * UiOptionsStore as a string. Each bind first applies any stored value and only then attaches the
 * listeners that write changes back.
 */
package org.op.tools.fx.controls;

import javafx.beans.InvalidationListener;
import javafx.scene.control.CheckBox;
import javafx.stage.Screen;
import javafx.stage.Stage;

import org.op.tools.db.options.UiOptionsStore;

/**
 * Keeps the state of a control in the UiOptionsStore under a string key: it is restored when bound
 * and stored on every change.
 */
public class ValueRestore {
    /**
     * The listener is added after the restore, so restoring the value does not write it back.
     */
    public static void bind(CheckBox checkBox, String key) {
        String v = get(key);
        if (v != null) {
            checkBox.setSelected(Boolean.parseBoolean(v));
        }
        checkBox.selectedProperty().addListener((o, a, b) -> set(key, b.toString()));
    }

    /**
     * Position and size ("x;y;width;height;maximized"); a position on no screen is not restored.
     */
    public static void bind(Stage stage, String key) {
        String v = get(key);
        if (v != null) {
            try {
                String[] p = v.split(";");
                double x = Double.parseDouble(p[0]);
                double y = Double.parseDouble(p[1]);
                double w = Double.parseDouble(p[2]);
                double h = Double.parseDouble(p[3]);
                // The bounds are applied only if they overlap some current screen, so a window
                // saved on a monitor that is no longer present opens at its default place; the
                // maximised flag is applied either way.
                if (!Screen.getScreensForRectangle(x, y, w, h).isEmpty()) {
                    stage.setX(x);
                    stage.setY(y);
                    stage.setWidth(w);
                    stage.setHeight(h);
                }
                stage.setMaximized(Boolean.parseBoolean(p[4]));
            } catch (Exception e) {
                // a damaged value leaves the window as it is
            }
        }
        // This listener runs on each change of position, size or maximised state.
        InvalidationListener save = o -> {
            String geometry = stage.getX() + ";" + stage.getY() + ";" + stage.getWidth() + ";" + stage.getHeight();
            String cur = get(key);
            // While maximised, only the last field is switched to true and the stored normal
            // bounds are kept, so "10;20;800;600;false" becomes "10;20;800;600;true"; this keeps
            // the size and position the window had before it was maximised.
            if (stage.isMaximized()) {
                set(key, cur == null ? geometry + ";true" : cur.replaceFirst("[^;]*$", "true"));
            } else if (!stage.isIconified()) {
                set(key, geometry + ";false");
            }
        };
        stage.xProperty().addListener(save);
        stage.yProperty().addListener(save);
        stage.widthProperty().addListener(save);
        stage.heightProperty().addListener(save);
        stage.maximizedProperty().addListener(save);
    }

    private static int id(String key) {
        // Masking the sign bit keeps the id non-negative; for example, a hash of -5 gives
        // 2147483643.
        return key.hashCode() & 0x7fffffff;
    }

    private static String get(String key) {
        return UiOptionsStore.getInstance().getOption(id(key));
    }

    private static void set(String key, String value) {
        UiOptionsStore.getInstance().setOption(id(key), value);
    }
}
