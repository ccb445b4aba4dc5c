/*
 * Lets the user edit a job's output width, height, format and quality in a popover. setJob must
 * run after FXML injection: it builds the quality slider, hands the controls to ListOutputHelper,
 * keeps the HTML5 row in step with the chosen format, then binds the text fields, slider and
 * choice box both ways to the job's properties. closePopOver removes those bindings so the panel
 * stops mirroring the job. The reset handler writes the job's original size into the bound
 * properties, and the fields update through the bindings.
 */
package np.app.fixflick.control;

import javafx.beans.binding.Bindings;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import np.app.fixflick.model.JobModel;

import org.controlsfx.control.PopOver;
import org.op.tools.fx.controls.SliderWithTextField;
import org.op.tools.fx.controls.popover.IPopOverCloseable;
import org.op.tools.fx.misc.IntStringConverter;
import org.opencv.core.Size;

public class PopOverOutput extends AnchorPane implements IPopOverCloseable {

    public static final String FXML = "/np/app/fixflick/view/PopOverOutput.fxml";
    @FXML public Label fxLbExpectedSize;
    @FXML public Label fxLbQualityHint;
    @FXML public ChoiceBox<String> fxCbFormat;
    @FXML public HBox fxHbHtml5;
    @FXML public HBox fxHbSlider;
    @FXML public TextField fxTxtWidth;
    @FXML public TextField fxTxtHeight;
    @FXML public Label fxLabelQuality;
    @FXML public Button fxBtnOk;
    private JobModel job = null;

    protected SliderWithTextField sldtxtQuality;

    @Override
    public void closePopOver() {
        // With no job set, nothing was bound, so closing does nothing.
        if (this.job != null) {
            Bindings.unbindBidirectional(this.fxTxtWidth.textProperty(), this.job.getOutWidth());
            Bindings.unbindBidirectional(this.fxTxtHeight.textProperty(), this.job.getOutHeight());
            this.fxCbFormat.valueProperty().unbindBidirectional(this.job.getOutFormat());
            this.sldtxtQuality.fxSlider.valueProperty().unbindBidirectional(this.job.getOutQuality());
        }
    }

    @FXML
    public void fxHandleBtnResetSize() {
        Size originalSize= this.job.getJob().getOriginalSize();
        // The original size holds doubles; the casts truncate any fraction.
        this.job.getOutHeight().set((int) originalSize.height);
        this.job.getOutWidth().set((int) originalSize.width);
    }

    @Override
    public PopOver.ArrowLocation getArrowLocation() {
        return PopOver.ArrowLocation.LEFT_CENTER;
    }

    @Override
    public Button getCancelButton() {
        // Returning null means the popover offers no cancel button.
        return null;
    }

    @Override
    public Button getCloseButton() {
        // The OK button closes the popover; edits have already reached the job through the
        // bindings.
        return this.fxBtnOk;
    }

    @FXML
    public void initialize() {
    }

    protected void initSlider() {
        // The slider spans 1 to 100 and starts at the job's current quality.
        this.sldtxtQuality = SliderWithTextField.create(1.0,1.0,1.0,100.0, this.job.getOutQuality().get(),0, true, false, true, 0);
        this.fxHbSlider.getChildren().add(this.sldtxtQuality.fxRoot);
        this.sldtxtQuality.setTextOffsetValue(0.0);
        HBox.setHgrow(this.sldtxtQuality.fxRoot, Priority.ALWAYS);
    }

    @Override
    public boolean isNoArrow() {
        return false;
    }

    public void setJob(JobModel job) {
        this.job= job;

        this.initSlider();

        ListOutputHelper listOutputHelper= new ListOutputHelper(this.fxCbFormat,
                this.sldtxtQuality, this.fxLabelQuality,this.fxLbExpectedSize,this.fxLbQualityHint, this.job);
        listOutputHelper.init();
        // The listener handles later format changes, and the direct call after it applies the
        // format already selected.
        this.fxCbFormat.valueProperty().addListener((o, old, name) -> MergedOutput.showHtml5(this.fxHbHtml5, name));
        MergedOutput.showHtml5(this.fxHbHtml5, this.fxCbFormat.getValue());

        if (this.job == null) return;

        // One converter is shared by the width and height fields.
        IntStringConverter stringConverter= new IntStringConverter(1, 10000);
        // Bindings.bindBidirectional first copies the job's value into the text field, so the
        // field opens showing the current size.
        Bindings.bindBidirectional(this.fxTxtWidth.textProperty(), this.job.getOutWidth(), stringConverter);
        Bindings.bindBidirectional(this.fxTxtHeight.textProperty(), this.job.getOutHeight(), stringConverter);
        // A bidirectional bind copies the slider's value into the job property. The slider was
        // created with the job's quality, so that value does not change.
        this.job.getOutQuality().bindBidirectional(this.sldtxtQuality.fxSlider.valueProperty());
        // The job's format takes the choice box value, which ListOutputHelper has just
        // initialised.
        this.job.getOutFormat().bindBidirectional(this.fxCbFormat.valueProperty());
    }

}
