package org.op.tools.fx.controls.popover;

import java.util.ArrayList;
import java.util.List;

import javafx.animation.PauseTransition;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.stage.Window;
import javafx.util.Duration;

import org.controlsfx.control.PopOver;
import org.op.tools.db.options.MiscDataStore;

/**
 * A hint shown once in a bubble at its node. Hints are registered in their order with addHint;
 * showNextHint shows the first one not yet shown whose node is on screen and whose preceding hint
 * (getDependsOnHint, -1 for none) has been shown. A click closes the bubble, which marks the hint
 * as shown in the MiscDataStore under getHintId and leads to the next one; so does its node leaving
 * the screen while its window still shows (the user did what it asked). One bubble at a time.
 */
public abstract class HintedControl {
    private static final List<HintedControl> hints = new ArrayList<>();
    private static PopOver bubble;

    protected abstract PopOver.ArrowLocation getArrowLocation();

    /**
     * May return null while the node does not exist.
     */
    protected abstract Node getHintedNode();

    protected abstract String getText();

    public abstract int getHintId();

    public abstract int getDependsOnHint();

    /**
     * A hint of the same id whose node has left its window (a closed editor) is dropped.
     */
    public static void addHint(HintedControl hint) {
        hints.removeIf(h -> h.getHintId() == hint.getHintId() && (h.getHintedNode() == null || h.getHintedNode().getScene() == null));
        hints.add(hint);
        showNextHint();
    }

    public static void showNextHint() {
        if (bubble != null) {
            return;
        }
        for (HintedControl h : hints) {
            if (isShown(h.getHintId()) || (h.getDependsOnHint() != -1 && !isShown(h.getDependsOnHint()))) {
                continue;
            }
            Node node;
            try {
                node = h.getHintedNode();
            } catch (Exception e) {
                node = null;
            }
            if (node != null && isOnScreen(node)) {
                // A node just added and not yet laid out gets its bubble after the next layout.
                if (node.getLayoutBounds().getWidth() == 0) {
                    showNextHintAfterLayout(node.getScene());
                } else {
                    h.show(node);
                }
                return;
            }
        }
    }

    private static boolean isOnScreen(Node node) {
        for (Node n = node; n != null; n = n.getParent()) {
            if (!n.isVisible()) {
                return false;
            }
        }
        return node.getScene() != null && node.getScene().getWindow() != null && node.getScene().getWindow().isShowing();
    }

    /**
     * Shows the next hint after the scene's next layout, when nodes just added have their place;
     * without a scene at once.
     */
    public static void showNextHintAfterLayout(Scene scene) {
        if (scene == null) {
            showNextHint();
            return;
        }
        scene.addPostLayoutPulseListener(new Runnable() {
            @Override
            public void run() {
                scene.removePostLayoutPulseListener(this);
                showNextHint();
            }
        });
    }

    static void closeHint() {
        if (bubble != null) {
            bubble.hide(Duration.ZERO);
        }
    }

    private static boolean isShown(int id) {
        return MiscDataStore.getInstance().getOptionBool(id);
    }

    private void show(Node node) {
        Label text = new Label(getText());
        text.setWrapText(true);
        text.setMaxWidth(300);
        text.setStyle("-fx-padding: 10;");
        PopOver pop = new PopOver(text);
        pop.setArrowLocation(getArrowLocation());
        pop.setDetachable(false);
        pop.setAutoHide(false);
        text.setOnMouseClicked(e -> {
            MiscDataStore.getInstance().setOption(getHintId(), true);
            pop.hide();
        });
        // Hidden while its node still shows (the PopOver hides itself when its owner window is
        // resized) or with its window (the program ends), the hint stays unseen and comes back with
        // the next showNextHint.
        Window window = node.getScene().getWindow();
        pop.setOnHidden(e -> {
            if (window.isShowing() && !isOnScreen(node)) {
                MiscDataStore.getInstance().setOption(getHintId(), true);
            }
            PauseTransition next = new PauseTransition(Duration.millis(500));
            next.setOnFinished(f -> {
                bubble = null;
                showNextHint();
            });
            next.play();
        });
        bubble = pop;
        pop.show(node);
    }
}
