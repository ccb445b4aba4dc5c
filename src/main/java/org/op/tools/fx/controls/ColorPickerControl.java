/*
 * Wraps one ColorPicker in an HBox; the button style class makes the picker look like a plain
 * button.
 */
package org.op.tools.fx.controls;

import javafx.scene.control.ColorPicker;
import javafx.scene.layout.HBox;

/**
 * A colour picker as a layout element.
 */
public class ColorPickerControl extends HBox {
    public final ColorPicker fxColorPicker = new ColorPicker();

    public ColorPickerControl() {
        fxColorPicker.getStyleClass().add(ColorPicker.STYLE_CLASS_BUTTON);
        getChildren().add(fxColorPicker);
    }
}
