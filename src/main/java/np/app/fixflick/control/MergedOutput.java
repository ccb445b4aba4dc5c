/*
 * The static show builds a dialog, fills its controls from the merge job's output settings and
 * lays them out in a grid. Changing the format refreshes the browser-compatibility notice below
 * the fields. OK parses every field; a number that does not parse leaves the dialog open with no
 * message, otherwise the dialog closes and onOk runs off the UI thread.
 */
package np.app.fixflick.control;

import java.util.Locale;

import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;

import np.app.fixflick.model.JobModel;

import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.dialogs.PseudoModalDialog;
import org.op.video.job.OutputSettings;
import org.op.video.job.codec.CodecH264Mp4;
import org.op.video.job.codec.CodecOgg;
import org.op.video.job.codec.CodecWebm;
import org.op.video.job.codec.OutputCodec;
import org.op.video.job.codec.OutputCodecVideo;

/**
 * The output of a merge before it runs: format, quality, size, fps and, with photos, how long each
 * photo shows. OK stores them in the merge job and runs onOk in a worker.
 */
public class MergedOutput extends PseudoModalDialog {
    private final ChoiceBox<String> codec = new ChoiceBox<>();
    private final Slider quality = new Slider(1, 100, 80);
    private final TextField width = new TextField();
    private final TextField height = new TextField();
    private final TextField fps = new TextField();
    private final TextField duration = new TextField();

    static void show(JobModel mergeJob, boolean hasImages, boolean hasFlicker, Runnable onOk) {
        MergedOutput d = new MergedOutput();
        OutputSettings os = mergeJob.getJob().getOutputSettings();
        for (OutputCodecVideo c : OutputSettings.OUT_CODECS_VID) {
            d.codec.getItems().add(c.getDisplayName());
        }
        HBox html5 = new HBox(4);
        // The listener is added before the value is set, so the notice also appears for the
        // initial format.
        d.codec.valueProperty().addListener((o, old, name) -> showHtml5(html5, name));
        d.codec.setValue(os.getOutCodec().getDisplayName());
        d.quality.setValue(os.getQuality());
        d.width.setText(String.valueOf(os.getOutWidth()));
        d.height.setText(String.valueOf(os.getOutHeight()));
        // The ROOT locale keeps a '.' that parseDouble reads back on OK; 29.97 gives "29.97" and
        // 25 gives "25.00".
        d.fps.setText(String.format(Locale.ROOT, "%.2f", os.getOutFps()));
        d.duration.setText(String.format(Locale.ROOT, "%.1f", os.getImageOutputAsVideoDurationS()));
        GridPane g = new GridPane();
        g.setHgap(8);
        g.setVgap(8);
        g.addRow(0, new Label(JavaApplication.getLabel("format")), d.codec);
        g.addRow(1, new Label(JavaApplication.getLabel("quality")), d.quality);
        // Width and height share one row, in columns 1 and 2.
        g.addRow(2, new Label(JavaApplication.getLabel("size")), d.width, d.height);
        g.addRow(3, new Label(JavaApplication.getLabel("fps")), d.fps);
        // The duration row shows only with photos, but its field is still parsed on OK, with the
        // value it was filled with.
        if (hasImages) {
            g.addRow(4, new Label(JavaApplication.getLabel("duration")), d.duration);
        }
        Button ok = new Button(JavaApplication.getLabel("ok"));
        ok.setDefaultButton(true);
        ok.setOnAction(e -> {
            try {
                OutputCodec c = OutputCodec.getCodec(d.codec.getValue());
                // The slider's double is cut to an int, so 80.6 gives 80.
                c.setQuality((int) d.quality.getValue());
                os.setOutCodec(c);
                // Trimming lets surrounding spaces pass; any other text throws and ends the
                // handler early.
                os.setOutSize(Integer.parseInt(d.width.getText().trim()), Integer.parseInt(d.height.getText().trim()));
                os.setOutFps(Double.parseDouble(d.fps.getText().trim()));
                os.setImageOutputAsVideoDurationS(Double.parseDouble(d.duration.getText().trim()));
            } catch (NumberFormatException ex) {
                return;
            }
            d.close();
            // The dialog closes first, and the merge runs in a worker so the UI is not held up.
            FxTools.runInWorker(onOk);
        });
        Button cancel = new Button(JavaApplication.getLabel("cancel"));
        cancel.setCancelButton(true);
        cancel.setOnAction(e -> d.close());
        // The notice spans three columns in row 5, between the fields and the buttons.
        g.add(html5, 0, 5, 3, 1);
        g.addRow(6, ok, cancel);
        d.show(new FxRootControl<>(g, d), JavaApplication.getLabel("merge"), false, null);
    }

    /**
     * The HTML5 browser notice for the video format of that name; empty for a photo format.
     */
    static void showHtml5(HBox box, String codecName) {
        // A null name gives no codec; instanceof is false for null, so the box is just cleared.
        OutputCodec c = codecName == null ? null : OutputCodec.getCodec(codecName);
        box.getChildren().clear();
        if (c instanceof OutputCodecVideo) {
            new Html5BrowserCompatibility().show(box, c instanceof CodecH264Mp4, c instanceof CodecWebm, c instanceof CodecOgg);
        }
    }

    @Override
    protected void init() {
    }

    @Override
    protected boolean isPreventCloseApp() {
        // An open dialog does not block closing the application.
        return false;
    }
}
