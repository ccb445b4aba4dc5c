/*
 * Pop-over that adds a slider for the job's exposure and keeps the two in step through a two-way
 * binding from setJob until closePopOver. setJob must run once before the pop-over is shown, and
 * closing removes the binding again.
 */
package np.app.fixflick.control;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import np.app.fixflick.model.JobModel;

import org.controlsfx.control.PopOver;
import org.op.tools.fx.controls.SliderWithTextField;
import org.op.tools.fx.controls.popover.IPopOverCloseable;

/**
 * Pop-over with the exposure (EV) slider, two-way bound to the job while open.
 */
public class PopOverExposure extends AnchorPane implements IPopOverCloseable {
    @FXML public HBox fxHbSlider;
    @FXML public Button fxBtnOk;
    private JobModel job;
    private SliderWithTextField slider;

    public void setJob(JobModel job) {
        this.job = job;
        // The slider starts at the job's current exposure, because the binding below first copies
        // the slider's value into the job property.
        slider = SliderWithTextField.create(1, 0.1, -3, 3, job.getExposure().get(), 9, true, true, false, 1);
        slider.setDoubleClickDefaultValue(0);
        HBox.setHgrow(slider.fxRoot, Priority.ALWAYS);
        fxHbSlider.getChildren().add(slider.fxRoot);
        job.getExposure().bindBidirectional(slider.fxSlider.valueProperty());
    }

    @Override
    public void closePopOver() {
        // job stays null when setJob never ran, so there is then nothing to unbind.
        if (job != null) {
            job.getExposure().unbindBidirectional(slider.fxSlider.valueProperty());
        }
    }

    @Override
    public PopOver.ArrowLocation getArrowLocation() {
        return PopOver.ArrowLocation.LEFT_CENTER;
    }

    @Override
    public Button getCancelButton() {
        return null;
    }

    @Override
    public Button getCloseButton() {
        return fxBtnOk;
    }

    @Override
    public boolean isNoArrow() {
        return false;
    }
}
