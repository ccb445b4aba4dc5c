package org.op.tools.fx.controls;

import javafx.scene.Node;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import org.op.tools.misc.StringTools;

/**
 * A slider with a text field that shows its value plus an offset, with the given decimals; a value
 * typed in the field (Enter or leaving it) moves the slider, Up/Down keys step it.
 */
public class SliderWithTextField {
    public Node fxRoot;
    public Slider fxSlider;
    public TextField fxTextField;

    private double textOffset;
    private int decimals;

    /**
     * @param step block increment and tick unit of the slider
     * @param textStep step of the Up/Down keys in the text field
     * @param minorTicks minor tick count
     * @param showText whether the text field is shown
     */
    public static SliderWithTextField create(double step, double textStep, double min, double max, double value,
            int minorTicks, boolean showText, boolean showTicks, boolean snapToTicks, int decimals) {
        SliderWithTextField s = new SliderWithTextField();
        s.decimals = decimals;
        s.fxSlider = new Slider(min, max, value);
        s.fxSlider.setBlockIncrement(step);
        s.fxSlider.setMajorTickUnit(step);
        s.fxSlider.setMinorTickCount(minorTicks);
        s.fxSlider.setShowTickMarks(showTicks);
        s.fxSlider.setSnapToTicks(snapToTicks);
        s.fxSlider.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(s.fxSlider, Priority.ALWAYS);
        s.fxTextField = new TextField();
        s.fxTextField.setPrefColumnCount(4);
        s.fxTextField.setVisible(showText);
        s.fxTextField.setManaged(showText);
        HBox box = new HBox(6, s.fxSlider, s.fxTextField);
        s.fxRoot = box;
        s.fxSlider.valueProperty().addListener(o -> s.showValue());
        s.fxTextField.setOnAction(e -> s.applyText(0));
        s.fxTextField.focusedProperty().addListener((o, a, focused) -> {
            if (!focused) {
                s.applyText(0);
            }
        });
        s.fxTextField.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.UP || e.getCode() == KeyCode.DOWN) {
                s.applyText(e.getCode() == KeyCode.UP ? textStep : -textStep);
                e.consume();
            }
        });
        s.showValue();
        return s;
    }

    /**
     * A double click on the slider sets this value.
     */
    public void setDoubleClickDefaultValue(double value) {
        fxSlider.setOnMouseClicked(e -> {
            if (e.getButton() == MouseButton.PRIMARY && e.getClickCount() == 2) {
                fxSlider.setValue(value);
            }
        });
    }

    public void setTextOffsetValue(double offset) {
        textOffset = offset;
        showValue();
    }

    private void showValue() {
        fxTextField.setText(StringTools.toString(fxSlider.getValue() + textOffset, decimals));
    }

    private void applyText(double delta) {
        try {
            double v = Double.parseDouble(fxTextField.getText().trim().replace(',', '.')) - textOffset + delta;
            fxSlider.setValue(Math.max(fxSlider.getMin(), Math.min(fxSlider.getMax(), v)));
        } catch (NumberFormatException e) {
            // not a number: the field shows the slider's value again
        }
        showValue();
    }
}
