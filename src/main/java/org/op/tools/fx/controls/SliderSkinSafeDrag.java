package org.op.tools.fx.controls;

import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.Slider;
import javafx.scene.input.MouseEvent;

/**
 * Takes the mouse from the skin's thumb and track: a press anywhere on the horizontal slider sets
 * the value under the mouse, the drag that follows moves it, and valueChanging is true for the
 * whole drag. The thumb no longer jumps by the offset of the press, and the slider's own mouse
 * handlers still get every event.
 */
public class SliderSkinSafeDrag {
    public static void attach(Slider slider) {
        slider.skinProperty().addListener(o -> takeMouseFromSkin(slider));
        takeMouseFromSkin(slider);
        slider.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> {
            slider.setValueChanging(true);
            setValue(slider, e);
        });
        slider.addEventFilter(MouseEvent.MOUSE_DRAGGED, e -> setValue(slider, e));
        slider.addEventFilter(MouseEvent.MOUSE_RELEASED, e -> {
            setValue(slider, e);
            slider.setValueChanging(false);
        });
    }

    private static void takeMouseFromSkin(Slider slider) {
        for (String part : new String[] {".thumb", ".track"}) {
            Node n = slider.lookup(part);
            if (n != null) {
                n.setMouseTransparent(true);
            }
        }
    }

    private static void setValue(Slider slider, MouseEvent e) {
        if (slider.isDisabled()) {
            return;
        }
        Node track = slider.lookup(".track");
        Bounds b = track != null ? track.getBoundsInParent() : slider.getLayoutBounds();
        double f = b.getWidth() > 0 ? (e.getX() - b.getMinX()) / b.getWidth() : 0;
        f = Math.max(0, Math.min(1, f));
        slider.setValue(slider.getMin() + f * (slider.getMax() - slider.getMin()));
    }
}
