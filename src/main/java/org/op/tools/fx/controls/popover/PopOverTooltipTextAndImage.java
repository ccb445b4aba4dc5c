/*
 * Adds an image above the text tooltip, scaled to 160 wide with its ratio kept, and a hook that
 * runs on each mouse entry before the parent decides whether to show.
 */
package org.op.tools.fx.controls.popover;

import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import org.controlsfx.control.PopOver;

/**
 * The text tooltip with an image above the text; runBeforeShow runs before it opens.
 */
public class PopOverTooltipTextAndImage extends PopOverTooltipText {
    private final ImageView image = new ImageView();
    private Runnable runBeforeShow;

    public PopOverTooltipTextAndImage(Label label, PopOver.ArrowLocation arrowLocation) {
        super(label, arrowLocation);
        image.setFitWidth(160);
        image.setPreserveRatio(true);
        content.getChildren().add(0, image);
    }

    public void setImage(Image img) {
        image.setImage(img);
        // An unmanaged image is left out of the VBox layout, so a tooltip without an image has no
        // gap above its text.
        image.setManaged(img != null);
    }

    public void setRunBeforeShow(Runnable r) {
        runBeforeShow = r;
    }

    @Override
    public void handleMouseEntered() {
        if (runBeforeShow != null) {
            runBeforeShow.run();
        }
        // The hook runs first, even when the tooltip is already showing, so it can set text or
        // image before the pop-over is sized.
        super.handleMouseEntered();
    }
}
