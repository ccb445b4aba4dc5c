/*
 * Pop-over for choosing the job's camera from a choice box. setJob fills the box through
 * ListCamerasHelper for the job's media, then binds the job's camera property two-way to the box's
 * value. closePopOver removes that binding so the closed pop-over no longer writes to the job. The
 * arrow sits at left centre, OK serves as the close button, and there is no cancel button.
 */
package np.app.fixflick.control;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.layout.AnchorPane;

import np.app.fixflick.model.JobModel;

import org.controlsfx.control.PopOver;
import org.op.tools.fx.controls.popover.IPopOverCloseable;

public class PopOverCamera extends AnchorPane implements IPopOverCloseable{
	public static final String FXML = "/np/app/fixflick/view/PopOverCamera.fxml";
	@FXML	public ChoiceBox<String> fxCbCamera;
	@FXML	public Button fxBtnOk;
	JobModel job = null;

	public void closePopOver(){
		if(this.job!=null){
			fxCbCamera.valueProperty().unbindBidirectional(job.getCamera());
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
	
	public void setJob(JobModel job){
		this.job = job;
		new ListCamerasHelper().initCamerasList(fxCbCamera,job.getJob());
		
		if(job!= null){
			//save the configuration to the model if needed
			job.getCamera().bindBidirectional(fxCbCamera.valueProperty());
		}
		
		// The handler does nothing itself; the button matters only as the one getCloseButton
		// returns.
		fxBtnOk.setOnAction(new EventHandler<ActionEvent>() {
			
			@Override
			public void handle(ActionEvent event) {
			}
		});
	}
}
