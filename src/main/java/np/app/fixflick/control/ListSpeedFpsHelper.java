/*
 * Builds two choice boxes of text labels and adds them to the given boxes; each box's value is
 * two-way bound to the job's output speed or output frame rate through a number-to-text converter.
 * The speed list is fixed, while the rate list holds the usual rates plus the video's own rate,
 * sorted and without duplicates. Once setListOutput has been called, each speed change asks that
 * helper to recompute the expected output size, and unbind detaches both boxes from the job.
 */
package np.app.fixflick.control;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.TreeSet;

import javafx.beans.binding.Bindings;
import javafx.scene.control.ChoiceBox;
import javafx.scene.layout.HBox;
import javafx.util.StringConverter;

import np.app.fixflick.model.JobModel;

/**
 * Puts a speed chooser ("2x") and an output frame rate chooser (the video's own rate and the
 * usual ones) into the given boxes, two-way bound to the job. A speed change updates the expected
 * size of the output helper, if set.
 */
public class ListSpeedFpsHelper {
    private static final double[] SPEEDS = { 0.25, 0.5, 0.75, 1, 1.5, 2, 3, 4, 8 };
    private static final double[] RATES = { 24, 25, 30, 50, 60 };
    /**
     * The ROOT locale keeps the decimal point a '.', which Double.parseDouble in fromString reads
     * back; "0.##" drops trailing zeros, so 0.25 gives "0.25", 1.0 gives "1" and 1.5 gives "1.5".
     */
    private static final DecimalFormat NUM = new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.ROOT));

    private final ChoiceBox<String> cbSpeed = new ChoiceBox<>();
    private final ChoiceBox<String> cbFps = new ChoiceBox<>();
    private final JobModel job;
    private ListOutputHelper listOutput;

    public ListSpeedFpsHelper(HBox speedBox, HBox fpsBox, JobModel job, Object unused) {
        this.job = job;
        StringConverter<Number> speed = converter("x");
        StringConverter<Number> fps = converter("");
        for (double s : SPEEDS) {
            cbSpeed.getItems().add(speed.toString(s));
        }
        // The sorted set orders the rates and drops the video's rate if it is already listed: 25
        // adds nothing, while 29.97 lands between 25 and 30.
        TreeSet<Double> rates = new TreeSet<>();
        for (double r : RATES) {
            rates.add(r);
        }
        // A rate of zero or below is left out of the list.
        if (job.getJob().getFps() > 0) {
            rates.add(job.getJob().getFps());
        }
        for (double r : rates) {
            cbFps.getItems().add(fps.toString(r));
        }
        speedBox.getChildren().add(cbSpeed);
        fpsBox.getChildren().add(cbFps);
        // Binding comes after the items are filled; the job's value is shown through the
        // converter, so speed 2.0 selects "2x".
        Bindings.bindBidirectional(cbSpeed.valueProperty(), job.getOutSpeed(), speed);
        Bindings.bindBidirectional(cbFps.valueProperty(), job.getOutFps(), fps);
        // Because of the binding, this also fires when the job's speed is changed elsewhere, not
        // only on a pick in the box.
        cbSpeed.valueProperty().addListener(o -> {
            if (listOutput != null) {
                listOutput.updateExpectedSize();
            }
        });
    }

    private static StringConverter<Number> converter(final String unit) {
        return new StringConverter<Number>() {
            @Override
            public String toString(Number n) {
                // A null value shows as empty text, so the box shows no choice.
                return n == null ? "" : NUM.format(n.doubleValue()) + unit;
            }

            @Override
            public Number fromString(String s) {
                // The unit is stripped before parsing, so "1.5x" gives 1.5; the rate converter has
                // an empty unit and parses the text as it is.
                return Double.parseDouble(s.replace(unit, ""));
            }
        };
    }

    public void setListOutput(ListOutputHelper listOutput) {
        this.listOutput = listOutput;
    }

    /**
     * After this, job changes no longer show in the boxes and picks no longer write to the job;
     * the speed listener stays attached.
     */
    void unbind() {
        Bindings.unbindBidirectional(cbSpeed.valueProperty(), job.getOutSpeed());
        Bindings.unbindBidirectional(cbFps.valueProperty(), job.getOutFps());
    }
}
