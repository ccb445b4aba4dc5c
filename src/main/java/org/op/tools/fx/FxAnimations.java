package org.op.tools.fx;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.scene.Node;
import javafx.util.Duration;

public class FxAnimations {
    /**
     * Fades each node (null entries skipped) to its opacity (the last one for nodes past the array),
     * then runs onFinished (may be null).
     */
    public static void animateOpacity(Node[] nodes, double[] opacities, Runnable onFinished) {
        Timeline t = new Timeline();
        for (int i = 0; i < nodes.length; i++) {
            if (nodes[i] != null) {
                t.getKeyFrames().add(new KeyFrame(Duration.millis(200),
                        new KeyValue(nodes[i].opacityProperty(), opacities[Math.min(i, opacities.length - 1)])));
            }
        }
        if (onFinished != null) {
            t.setOnFinished(e -> onFinished.run());
        }
        t.play();
    }
}
