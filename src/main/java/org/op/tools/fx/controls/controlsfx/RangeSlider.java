package org.op.tools.fx.controls.controlsfx;

import javafx.scene.Node;
import javafx.scene.input.MouseEvent;

/**
 * ControlsFX's range slider with its skin made at once, so that the thumbs can take handlers
 * before the slider is shown. Those handlers may replace the skin's own release handlers, so a
 * release anywhere on the slider ends the drag before they run.
 */
public class RangeSlider extends org.controlsfx.control.RangeSlider {
    public RangeSlider(int min, int max, int lowValue, int highValue) {
        super(min, max, lowValue, highValue);
        setSkin(createDefaultSkin());
        addEventFilter(MouseEvent.MOUSE_RELEASED, e -> {
            setLowValueChanging(false);
            setHighValueChanging(false);
        });
    }

    public Node getLowThumb() {
        return lookup(".low-thumb");
    }

    public Node getHighThumb() {
        return lookup(".high-thumb");
    }

    /**
     * True while a thumb or the range bar is being dragged.
     */
    public boolean isAdjusting() {
        return isLowValueChanging() || isHighValueChanging();
    }
}
