/*
 * The three properties hold the state. Any change to them, whether from a drag or a setter,
 * requests a layout, and layoutChildren then places the track and the thumbs from the current
 * values. A thumb drag turns the mouse x into 0..1 and passes it to drag, which clamps it before
 * setting a property. Pressing and releasing a thumb switch valueChanging on and off.
 */
package org.op.tools.fx.controls;

import javafx.beans.InvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;

/**
 * Input levels: black (low) and white (high) point in 0..1 and the mid grey as a fraction of the
 * range between them, each set by dragging its thumb under a grey ramp.
 */
public class LevelsRangeSlider extends Pane {
    /**
     * PAD keeps the 10 px thumbs inside the pane at 0 and 1; MIN_RANGE is the least gap a drag
     * leaves between low and high, and the least distance of mid from either end.
     */
    private static final double PAD = 6, MIN_RANGE = 0.01;
    private final DoubleProperty low = new SimpleDoubleProperty(0), mid = new SimpleDoubleProperty(0.5), high = new SimpleDoubleProperty(1);
    private final BooleanProperty valueChanging = new SimpleBooleanProperty(false);
    private final Region track = new Region();
    private final Region[] thumbs = new Region[3];

    public LevelsRangeSlider() {
        track.setStyle("-fx-background-color: linear-gradient(to right, black, white); -fx-border-color: #777;");
        getChildren().add(track);
        String[] fill = {"black", "gray", "white"};
        for (int i = 0; i < 3; i++) {
            final int k = i;
            Region t = new Region();
            t.getStyleClass().add("levels-thumb");
            // The shape is a 10 px triangle pointing up; two backgrounds, with insets 0 and 1,
            // draw a 1 px dark outline around the fill colour.
            t.setStyle("-fx-background-color: #555, " + fill[i] + "; -fx-background-insets: 0, 1; -fx-shape: \"M5,0 L10,10 L0,10 Z\";");
            t.setOnMousePressed(e -> valueChanging.set(true));
            // sceneToLocal turns the scene x into the pane's own coordinates, which is what drag
            // measures against PAD.
            t.setOnMouseDragged(e -> drag(k, sceneToLocal(e.getSceneX(), e.getSceneY()).getX()));
            t.setOnMouseReleased(e -> valueChanging.set(false));
            thumbs[i] = t;
        }
        getChildren().addAll(thumbs);
        setMinHeight(24);
        setPrefSize(180, 24);
        // Because of this listener, values set from code also move the thumbs.
        InvalidationListener l = o -> requestLayout();
        low.addListener(l);
        mid.addListener(l);
        high.addListener(l);
    }

    @Override
    protected void layoutChildren() {
        double w = getWidth() - 2 * PAD;
        track.resizeRelocate(PAD, 2, w, 10);
        // Mid is a fraction of the low..high span; for low 0.2, high 0.6 and mid 0.5, the grey
        // thumb sits at 0.4.
        double[] v = {low.get(), low.get() + mid.get() * (high.get() - low.get()), high.get()};
        for (int i = 0; i < 3; i++) {
            // Subtracting half the thumb width centres the thumb on its value; y 13 puts it just
            // below the track, which covers y 2 to 12.
            thumbs[i].resizeRelocate(PAD + v[i] * w - 5, 13, 10, 10);
        }
    }

    private void drag(int thumb, double x) {
        // For a width of 192, w is 180, so x 96 gives (96 - 6) / 180 = 0.5; a drag past either
        // edge gives 0 or 1.
        double v = Math.max(0, Math.min(1, (x - PAD) / (getWidth() - 2 * PAD)));
        if (thumb == 0) {
            // Moving low or high leaves the mid fraction unchanged, so the grey thumb keeps its
            // relative place; the MIN_RANGE gap keeps the divisor in the mid branch positive.
            setLowValue(Math.min(v, getHighValue() - MIN_RANGE));
        } else if (thumb == 2) {
            setHighValue(Math.max(v, getLowValue() + MIN_RANGE));
        } else {
            // The absolute position is turned back into a fraction: with low 0.2 and high 0.6, v
            // 0.5 gives 0.75, clamped to 0.01..0.99.
            setMidValue(Math.max(MIN_RANGE, Math.min(1 - MIN_RANGE, (v - getLowValue()) / (getHighValue() - getLowValue()))));
        }
    }

    public double getHighValue() {
        return high.get();
    }

    public double getLowValue() {
        return low.get();
    }

    public double getMidValue() {
        return mid.get();
    }

    public void setHighValue(double v) {
        high.set(v);
    }

    public void setLowValue(double v) {
        low.set(v);
    }

    public void setMidValue(double v) {
        mid.set(v);
    }

    /**
     * True while a thumb is dragged; each value change and the end of a drag can be listened to.
     */
    public BooleanProperty valueChangingProperty() {
        return valueChanging;
    }

    public DoubleProperty[] valueProperties() {
        // Each call returns a new array of the same three properties, in the order low, mid, high.
        return new DoubleProperty[] {low, mid, high};
    }
}
