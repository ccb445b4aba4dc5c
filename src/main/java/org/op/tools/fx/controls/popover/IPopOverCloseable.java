package org.op.tools.fx.controls.popover;

import javafx.scene.control.Button;

import org.controlsfx.control.PopOver;

/**
 * Controller of a view shown by PopOverCreator.
 */
public interface IPopOverCloseable {
    /**
     * Called when the pop-over has closed.
     */
    void closePopOver();

    PopOver.ArrowLocation getArrowLocation();

    /**
     * Cancel and close buttons close the pop-over in addition to their own action; may be null.
     */
    Button getCancelButton();

    Button getCloseButton();

    boolean isNoArrow();
}
