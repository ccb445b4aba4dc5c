package org.op.tools.fx.controls.popover;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import org.controlsfx.control.PopOver;

/**
 * A tooltip in a pop-over at a label, shown while the mouse is over the control it belongs to. A
 * press on the tooltip closes it and goes on to the node set with setNodeToPressWhenClosing.
 */
public class PopOverTooltipText {
    protected final VBox content = new VBox(4);
    private final Label text = new Label();
    private final Label anchor;
    private final PopOver pop;
    private Node nodeToPress;

    public PopOverTooltipText(Label label, PopOver.ArrowLocation arrowLocation) {
        anchor = label;
        content.getChildren().add(text);
        content.setStyle("-fx-padding: 6;");
        pop = new PopOver(content);
        pop.setArrowLocation(arrowLocation);
        pop.setDetachable(false);
        pop.setAnimated(false);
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
            pop.show(anchor);
        }
    }

    public void handleMouseExited() {
        pop.hide(Duration.ZERO);
    }
}
