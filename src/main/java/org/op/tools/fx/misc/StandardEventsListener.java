/*
 * Wires change callbacks and key filters onto groups of controls, so a form can rerun one action
 * whenever any of its inputs changes.
 */
package org.op.tools.fx.misc;

import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBoxBase;
import javafx.scene.control.Control;
import javafx.scene.control.Slider;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.Toggle;
import javafx.scene.input.KeyEvent;

public class StandardEventsListener {
    /**
     * Runs onChange when the value of a control changes: a slider when a drag ends or it is set
     * without dragging, a check box or toggle, a choice or combo box, a text field. Null entries are skipped.
     */
    public static void initStandardEvents(Control[] controls, Runnable onChange) {
        // A null entry fails every instanceof test, and a control of any other type falls through,
        // so neither gets a listener.
        for (Control c : controls) {
            // A slider reports once per user action. Value changes during a drag are ignored, and
            // the drag's end is reported when valueChanging turns false. A value set without
            // dragging reports at once.
            if (c instanceof Slider) {
                Slider s = (Slider) c;
                s.valueProperty().addListener(o -> {
                    if (!s.isValueChanging()) {
                        onChange.run();
                    }
                });
                s.valueChangingProperty().addListener((o, a, changing) -> {
                    if (!changing) {
                        onChange.run();
                    }
                });
            } else if (c instanceof CheckBox) {
                ((CheckBox) c).selectedProperty().addListener(o -> onChange.run());
            } else if (c instanceof Toggle) {
                ((Toggle) c).selectedProperty().addListener(o -> onChange.run());
            } else if (c instanceof ChoiceBox) {
                ((ChoiceBox<?>) c).valueProperty().addListener(o -> onChange.run());
            } else if (c instanceof ComboBoxBase) {
                ((ComboBoxBase<?>) c).valueProperty().addListener(o -> onChange.run());
            } else if (c instanceof TextInputControl) {
                ((TextInputControl) c).textProperty().addListener(o -> onChange.run());
            }
        }
    }

    /**
     * Adds the same filter to each non-null control, so it runs before the controls' own handlers
     * for that key event type.
     */
    public static void setEventFilter(Control[] controls, EventType<KeyEvent> type, EventHandler<KeyEvent> handler) {
        for (Control c : controls) {
            if (c != null) {
                c.addEventFilter(type, handler);
            }
        }
    }
}
