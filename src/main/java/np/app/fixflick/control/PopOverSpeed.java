/*
 * Pop-over that hands the speed and frame-rate rows and the job to a ListSpeedFpsHelper, which
 * fills those rows and links them to the job; closing asks the helper to unbind.
 */
package np.app.fixflick.control;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;

import np.app.fixflick.model.JobModel;

import org.controlsfx.control.PopOver;
import org.op.tools.fx.controls.popover.IPopOverCloseable;

/**
 * Pop-over with the output speed and frame rate of the job.
 */
public class PopOverSpeed extends AnchorPane implements IPopOverCloseable {
    @FXML public HBox fxHbSpeed;
    @FXML public HBox fxHbFps;
    @FXML public Button fxBtnOk;
    private ListSpeedFpsHelper helper;

    public void setJob(JobModel job) {
        helper = new ListSpeedFpsHelper(fxHbSpeed, fxHbFps, job, null);
    }

    @Override
    public void closePopOver() {
        // helper is null when setJob never ran, and then there is nothing to release.
        if (helper != null) {
            helper.unbind();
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
