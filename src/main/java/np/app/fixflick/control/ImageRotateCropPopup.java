/*
 * Popover content that hosts an ImageRotateCrop editor for one image. setImage loads the editor
 * FXML and puts its root in the container, replacing earlier content. On close, the image's job is
 * marked changed. If the image works on the job's own parts object, the rotation angle is also
 * copied into the job model's rotAngle property.
 */
package np.app.fixflick.control;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;

import np.app.fixflick.model.JobModel;

import org.controlsfx.control.PopOver;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.controls.popover.IPopOverCloseable;
import org.op.video.processor.Image2Process;

public class ImageRotateCropPopup extends AnchorPane implements IPopOverCloseable {
  public static final String FXML = "/np/app/fixflick/view/ImageRotateCropPopup.fxml";

  @FXML
  public HBox fxContainer;

  @FXML
  public Button fxBtnClose;

  private Image2Process image = null;
  private JobModel jobModel = null;
  private PopOver.ArrowLocation arrowLocation = PopOver.ArrowLocation.RIGHT_CENTER;

  @Override
  public void closePopOver() {
    if (this.image != null) {
      this.image.getJob().changed(true);
      // Compares by identity, so the angle is copied only when the image uses the very same job
      // parts instance.
      if (this.image.getJobParts() == this.image.getJob().getJobParts() && jobModel != null) {
        jobModel.getRotAngle().set(this.image.getJobParts().getRotateCrop().getAngle());
      }
    }
  }

  @Override
  public PopOver.ArrowLocation getArrowLocation() {
    return this.arrowLocation;
  }

  @Override
  public Button getCancelButton() {
    // Null means the popover offers no cancel button, only close.
    return null;
  }

  @Override
  public Button getCloseButton() {
    return this.fxBtnClose;
  }

  @Override
  public boolean isNoArrow() {
    // The arrow is hidden only for LEFT_CENTER; every other location shows it.
    if (this.arrowLocation == PopOver.ArrowLocation.LEFT_CENTER) {
      return true;
    }
    return false;
  }

  public void setArrowLoc(final PopOver.ArrowLocation arrowLoc) {
    this.arrowLocation = arrowLoc;
  }

  public void setImage(final Image2Process currentImage, final JobModel jm) {
    this.jobModel = jm;
    this.image = currentImage;
    final FxRootControl rc = FxTools.load("/np/app/fixflick/view/ImageRotateCrop.fxml");
    final ImageRotateCrop r = (ImageRotateCrop) rc.controller;
    r.setImage(currentImage);
    fxContainer.getChildren().clear();
    fxContainer.getChildren().add(rc.root);
  }
}
