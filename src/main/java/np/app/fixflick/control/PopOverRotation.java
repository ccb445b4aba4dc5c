/*
 * Pop-over for the job's rotation angle and its horizontal and vertical flips. setJob adds a
 * slider and binds it and both checkboxes two-way to the job's properties, so edits apply to the
 * job at once. closePopOver removes exactly those three bindings, and setJob has to run once
 * before showing.
 */
package np.app.fixflick.control;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import np.app.fixflick.model.JobModel;

import org.controlsfx.control.PopOver;
import org.op.tools.fx.controls.SliderWithTextField;
import org.op.tools.fx.controls.popover.IPopOverCloseable;

/**
 * Pop-over with the rotation angle and the flips, two-way bound to the job while open.
 */
public class PopOverRotation extends AnchorPane implements IPopOverCloseable {
    @FXML public HBox fxHbSlider;
    @FXML public CheckBox fxChkFlipH;
    @FXML public CheckBox fxChkFlipV;
    @FXML public Button fxBtnOk;
    private JobModel job;
    private SliderWithTextField slider;

    public void setJob(JobModel job) {
        this.job = job;
        // Built with the job's current angle, since the binding that follows first copies the
        // slider value into the job.
        slider = SliderWithTextField.create(90, 1, -180, 180, job.getRotAngle().get(), 8, true, true, false, 0);
        slider.setDoubleClickDefaultValue(0);
        HBox.setHgrow(slider.fxRoot, Priority.ALWAYS);
        fxHbSlider.getChildren().add(slider.fxRoot);
        job.getRotAngle().bindBidirectional(slider.fxSlider.valueProperty());
        job.getFlipH().bindBidirectional(fxChkFlipH.selectedProperty());
        job.getFlipV().bindBidirectional(fxChkFlipV.selectedProperty());
    }

    @Override
    public void closePopOver() {
        // Unbinding needs the same slider and checkboxes that setJob bound, and job is null only
        // when setJob never ran. Without this, the job and these controls would stay linked after
        // closing.
        if (job != null) {
            job.getRotAngle().unbindBidirectional(slider.fxSlider.valueProperty());
            job.getFlipH().unbindBidirectional(fxChkFlipH.selectedProperty());
            job.getFlipV().unbindBidirectional(fxChkFlipV.selectedProperty());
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
