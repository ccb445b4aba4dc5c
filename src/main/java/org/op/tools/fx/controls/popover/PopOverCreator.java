package org.op.tools.fx.controls.popover;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.util.Duration;

import org.controlsfx.control.PopOver;

/**
 * Shows a view in a ControlsFX pop-over at a button. Its close and cancel buttons close it through
 * an added handler, after the controller's own action; on close the controller's closePopOver runs,
 * then afterClose.
 */
public class PopOverCreator {
    private static final List<PopOver> openPops = new ArrayList<>();

    /**
     * @param extra not used
     */
    public void createPopOver(ButtonBase owner, Node content, IPopOverCloseable controller, Runnable afterClose,
            Object extra) {
        PopOver pop = new PopOver(content);
        pop.setArrowLocation(controller.getArrowLocation());
        if (controller.isNoArrow()) {
            pop.setArrowSize(0);
        }
        pop.setDetachable(false);
        pop.setAutoHide(true);
        pop.setOnHidden(e -> {
            openPops.remove(pop);
            controller.closePopOver();
            if (afterClose != null) {
                afterClose.run();
            }
        });
        for (Button b : new Button[] {controller.getCloseButton(), controller.getCancelButton()}) {
            if (b != null) {
                b.addEventHandler(ActionEvent.ACTION, e -> Platform.runLater(pop::hide));
            }
        }
        openPops.add(pop);
        pop.show(owner);
    }

    public static void closeAllPops() {
        closeAllPops(false, false);
    }

    /**
     * @param immediately without fading out
     * @param withHint also the hint bubble
     */
    public static void closeAllPops(boolean immediately, boolean withHint) {
        for (PopOver pop : new ArrayList<>(openPops)) {
            if (immediately) {
                pop.hide(Duration.ZERO);
            } else {
                pop.hide();
            }
        }
        if (withHint) {
            HintedControl.closeHint();
        }
    }
}
