/*
 * Pop-over for choosing a named effect for the job. setJob builds an EffectsGrid inside the
 * container from the job's media, preselects the job's effect name and then binds that name
 * two-way to the grid selection. On OK the name is checked against EffectsLibrary: an unknown name
 * clears the name and turns the effect fix off, while a known one turns it on. closePopOver drops
 * the binding.
 */
package np.app.fixflick.control;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.layout.AnchorPane;

import np.app.fixflick.model.JobModel;

import org.controlsfx.control.PopOver;
import org.op.opencv.effects.EffectsLibrary;
import org.op.tools.fx.controls.popover.IPopOverCloseable;

public class PopOverEffect extends AnchorPane implements IPopOverCloseable{
	public static final String FXML = "/np/app/fixflick/view/PopOverEffect.fxml";
	@FXML	public AnchorPane fxApContainer;
	@FXML	public Button fxBtnOk;
	
	private JobModel job = null;
	private EffectsGrid effectsGrid = new EffectsGrid(null, 3,-1);
	

	public void closePopOver(){
		if(this.job!=null){
			effectsGrid.selectedEffectProperty().unbindBidirectional(job.getEffectName());
		}
	}


	public PopOver.ArrowLocation getArrowLocation() {
		return PopOver.ArrowLocation.LEFT_CENTER;
	}

	public Button getCancelButton() {
		return null;
	}

	public Button getCloseButton() {
		return fxBtnOk;
	}


	public boolean isNoArrow() {
		return false;
	}
	
	public void setJob(JobModel job){
		this.job = job;
		effectsGrid.createEffectsGrid(job.getJob(), fxApContainer);
		
		// The grid is selected before binding because the job's property takes the grid's value at
		// bind time; selecting first keeps the stored name.
		if(null != job.getEffectName()){
			effectsGrid.select(job.getEffectName().get());
		}else{
			effectsGrid.select(null);
		}
		
		if(job!= null){
			//save the configuration to the model if needed
			job.getEffectName().bindBidirectional(effectsGrid.selectedEffectProperty());
		}
		
		fxBtnOk.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
					String n = job.getEffectName().get();
					EffectsLibrary l = new EffectsLibrary();
					//clear the effect if needed
					if(l.getEffect(n) == null){
						job.getEffectName().set("");
						job.getFixEffect().set(false);
					}else{
						// A known effect keeps its name and switches fixEffect on, so the row's
						// effect toggle reads as on.
						job.getEffectName().set(n);
						job.getFixEffect().set(true);
					}		
			}
		});
	
	}

}
