/*
 * Wraps one LevelsRangeSlider in an HBox and lets it grow to fill the box's free horizontal space.
 */
package org.op.tools.fx.controls;

import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

/**
 * The levels slider as a layout element.
 */
public class LevelsSlider extends HBox {
    public final LevelsRangeSlider fxSlider = new LevelsRangeSlider();

    public LevelsSlider() {
        HBox.setHgrow(fxSlider, Priority.ALWAYS);
        getChildren().add(fxSlider);
    }
}
