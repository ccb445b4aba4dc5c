package org.op.tools.fx.controls.popover;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import org.controlsfx.control.PopOver;

/**
 * A tooltip in a pop-over at a label, shown while the mouse is over the control it belongs to. A
 * press on the tooltip closes it and goes on to the node set with setNodeToPressWhenClosing. It
 * does not hide on a press elsewhere, so a press on the control reaches it, and a tooltip left of
 * its label keeps its window, shadow included, off the label and what lies right of it.
 */
public class PopOverTooltipText {
    protected final VBox content = new VBox(4);
    private final Label text = new Label();
    private final Label anchor;
    private final PopOver pop;
    private Node nodeToPress;
    private double offset = 4;

    public PopOverTooltipText(Label label, PopOver.ArrowLocation arrowLocation) {
        anchor = label;
        content.getChildren().add(text);
        content.setStyle("-fx-padding: 6;");
        pop = new PopOver(content);
        pop.setArrowLocation(arrowLocation);
        pop.setDetachable(false);
        pop.setAnimated(false);
        pop.setAutoHide(false);
        content.setOnMousePressed(e -> {
            pop.hide(Duration.ZERO);
            if (nodeToPress != null) {
                Event.fireEvent(nodeToPress, e.copyFor(nodeToPress, nodeToPress));
            }
        });
    }

    public void setText(String s) {
        text.setText(s);
    }

    public void setNodeToPressWhenClosing(Node node) {
        nodeToPress = node;
    }

    public void handleMouseEntered() {
        if (!pop.isShowing() && anchor.getScene() != null && anchor.getScene().getWindow() != null) {
            pop.show(anchor, offset);
            // The window reaches past the arrow by its shadow. It is moved left by that much, and
            // the next show places it there at once.
            double over = pop.getX() + pop.getWidth() - anchor.localToScreen(anchor.getBoundsInLocal()).getMinX();
            if (pop.getArrowLocation().name().startsWith("RIGHT") && over > 0) {
                offset -= over;
                pop.show(anchor, offset);
            }
        }
    }

    public void handleMouseExited() {
        pop.hide(Duration.ZERO);
    }
}
