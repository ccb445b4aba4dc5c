/*
 * Row widget for one job in the jobs list, showing the input path, metadata, a thumbnail and a
 * strip of toggle buttons for the fixes to apply. bind ties most toggles two-way to the JobModel's
 * boolean properties, show copies model values into the controls, and unbind releases the bindings
 * again. Each toggle handler closes any open pop-over and makes this row's job the list selection.
 * Some handlers also open a pop-over that edits the job's settings, passing show as a callback.
 * showDetails swaps the photo/video CSS class, removing the video-only toggles for images and
 * re-inserting them for videos.
 */
package np.app.fixflick.control;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.HBox;

import np.app.fixflick.db.PresetReader;
import np.app.fixflick.model.JobModel;

import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.controls.popover.PopOverCreator;

public class ListWidgetJobsViewBasic extends ListWidgetJobsViewWithCutSection{
	
	public static final String FXML = "/np/app/fixflick/view/ListWidgetJobsViewBasic.fxml";
	

	@FXML	public HBox fxHboxTnContainer;
	@FXML	public Button fxBtnOutput;
	@FXML	public Button fxBtnLpl;
	@FXML	public ToggleButton fxTbFisheye;
	@FXML	public ToggleButton fxTbSharpen;
	@FXML	public ToggleButton fxTbNoise;
	@FXML	public ToggleButton fxTbShake;
	@FXML	public ToggleButton fxTbSpeed;
	@FXML	public ToggleButton fxTbFlicker;
	@FXML	public ToggleButton fxTbEffect;
	@FXML	public ToggleButton fxTbNoAudio;
	@FXML	public ToggleButton fxTbRot;
	/**
	 * The code null-checks this toggle before every use, so it is treated as optional in the
	 * layout.
	 */
	@FXML   public ToggleButton fxTbExposure;
	@FXML   public ToggleButton fxTbTiltShift;

	
	public Label fxLblMeta;
	@FXML	public HBox fxHBoxToggleButtons;



	@Override
	protected void bind() {
		super.bind();
		// Bindings are made only when a job is present; with bindBidirectional each toggle first
		// takes the model property's current value.
		if(job != null){
			fxTbEffect.selectedProperty().bindBidirectional(job.getFixEffect());
			fxTbFlicker.selectedProperty().bindBidirectional(job.getFixFlicker());
			fxTbFisheye.selectedProperty().bindBidirectional(job.getFixFisheye());
			fxTbSharpen.selectedProperty().bindBidirectional(job.getFixSharpen());
			fxTbNoise.selectedProperty().bindBidirectional(job.getFixNoise());
			fxTbShake.selectedProperty().bindBidirectional(job.getFixShake());
			fxTbSpeed.selectedProperty().bindBidirectional(job.getFixSpeed());
			fxTbRot.selectedProperty().bindBidirectional(job.getFixRotate());
			fxTbNoAudio.selectedProperty().bindBidirectional(job.getNoAudio());
			fxTbTiltShift.selectedProperty().bindBidirectional(job.getFixTiltShift());
			if(fxTbExposure != null){
				fxTbExposure.selectedProperty().bindBidirectional(job.getFixColors());
			}
			fxHyPath.textProperty().bindBidirectional(job.getInFileName());
			fxLblMeta.textProperty().bindBidirectional(job.getMeta());
		}		
	}	
	
	/**
	 * Opens the preset dialog without an editor, so applying a preset there stores its name on the
	 * job; installed presets come from PresetReader, and there is no install callback.
	 */
	@FXML
	public void fxHandleBtnLpl(){
		FxRootControl<LplPreviewDialog> f = FxTools.load(LplPreviewDialog.FXML);
		f.controller.setData(null,job,new PresetReader().readLplPresets(),null);
		f.controller.show(f,JavaApplication.getLabel("presetslqd"),false,null);
	}
	
	@FXML
	public void fxHandleBtnOutput(){
		// Selecting the row first keeps the list selection on the job the pop-over will edit.
		selectCurrentJob();
		FxRootControl<PopOverOutput> f = FxTools.load("/np/app/fixflick/view/PopOverOutput.fxml");
		f.controller.setJob(job);
		(new PopOverCreator()).createPopOver(fxBtnOutput, f.root, f.controller, actions.showAction, null);
	}

	@FXML
	public void fxHandleTbEffect() {
		PopOverCreator.closeAllPops();
		selectCurrentJob();
		// isSelected already holds the state after the click: turning the toggle on opens the
		// effect pop-over, which receives showAction so it can refresh this row from the model.
		if (fxTbEffect.isSelected()) {
			FxRootControl<PopOverEffect> f = FxTools.load(PopOverEffect.FXML);
			f.controller.setJob(job);
			(new PopOverCreator()).createPopOver(fxTbEffect, f.root, f.controller, actions.showAction, null);
		}else{
			// Turning it off writes false to the model; the stored effect name is left as it is.
			job.getFixEffect().set(false);
		}
	}
	

	@FXML
	public void fxHandleTbExposure() {
		PopOverCreator.closeAllPops();
		selectCurrentJob();
		if (fxTbExposure.isSelected()) {
			FxRootControl<PopOverExposure> f = FxTools.load("/np/app/fixflick/view/PopOverExposure.fxml");
			f.controller.setJob(job);
			(new PopOverCreator()).createPopOver(fxTbExposure, f.root, f.controller, actions.showAction, null);
		}else{
			job.getFixColors().set(false);
		}
	}
	
	@FXML
	public void fxHandleTbFisheye() {
		PopOverCreator.closeAllPops();
		selectCurrentJob();
		// There is no else branch here, so turning fisheye off reaches the model only through the
		// binding made in bind.
		if (fxTbFisheye.isSelected()) {
			FxRootControl<PopOverCamera> f = FxTools.load(PopOverCamera.FXML);
			f.controller.setJob(job);
			(new PopOverCreator()).createPopOver(fxTbFisheye, f.root, f.controller, actions.showAction, null);
		}
	}
	

	/**
	 * This handler and the other plain ones (no audio, noise, shake, sharpen, tilt shift) open
	 * nothing; the new toggle value reaches the model through the bidirectional binding.
	 */
	@FXML
	public void fxHandleTbFlicker() {
		PopOverCreator.closeAllPops();
		selectCurrentJob();
	}
	
	@FXML
	public void fxHandleTbNoAudio() {
		PopOverCreator.closeAllPops();
		selectCurrentJob();
	}



	@FXML
	public void fxHandleTbNoise() {
		PopOverCreator.closeAllPops();
		selectCurrentJob();
	}

	@FXML
	public void fxHandleTbRot() {
		PopOverCreator.closeAllPops();
		selectCurrentJob();
		if (fxTbRot.isSelected()) {
			FxRootControl<PopOverRotation> f = FxTools.load("/np/app/fixflick/view/PopOverRotation.fxml");
			f.controller.setJob(job);
			(new PopOverCreator()).createPopOver(fxTbRot, f.root, f.controller, actions.showAction, null);
		}else{
			job.getFixRotate().set(false);
		}
	}
	
	@FXML
	public void fxHandleTbShake() {
		PopOverCreator.closeAllPops();
		selectCurrentJob();
	}



	@FXML
	public void fxHandleTbSharpen() {
		PopOverCreator.closeAllPops();
		selectCurrentJob();
	}


	@FXML
	public void fxHandleTbSpeed() {
		PopOverCreator.closeAllPops();
		selectCurrentJob();
		// Refreshes every toggle from the model before the speed pop-over opens.
		show();
		if (fxTbSpeed.isSelected()) {
			FxRootControl<PopOverSpeed> f = FxTools.load("/np/app/fixflick/view/PopOverSpeed.fxml");
			f.controller.setJob(job);
			(new PopOverCreator()).createPopOver(fxTbSpeed, f.root, f.controller, actions.showAction, null);		
		}
	}
	
	@FXML
	public void fxHandleTbTiltShift() {
		PopOverCreator.closeAllPops();
		selectCurrentJob();
	}
	

	/**
	 * Gives the parent class the compact player layout for this row.
	 */
	@Override
	protected String getPlayerFxmlFile() {
		return "/np/app/fixflick/view/VideoPlayerMiniFxml.fxml";
	}
	
	private final ActionHolder actions = new ActionHolder();
	/**
	 * Holds the callback handed to each pop-over, so a pop-over can make this row re-read its job
	 * through show.
	 */
	final class ActionHolder{
		public final Runnable showAction = new Runnable() {
			@Override
			public final void run() {
				show();
			}
		};
	}
	
	@FXML
	public void initialize(){
		// With a null job, showDetails only strips both style classes, leaving the row neutral
		// until a job is shown.
		showDetails(null);		
	}

	
	private void selectCurrentJob(){
		try{
			// If the job is already among the selected items, a multi-selection is left as it is;
			// otherwise the selection is reduced to this job alone. Any exception, such as one
			// from an unset jobsView, is swallowed.
			if(!jobsView.fxListJobs.getSelectionModel().getSelectedItems().contains(job)){
				jobsView.fxListJobs.getSelectionModel().clearSelection();
				jobsView.fxListJobs.getSelectionModel().select(job);
			}
		}catch(Exception e){/* selection errors are ignored */}
	}

	@Override
	protected void updateExpectedSizeUi() {}	
	
	@Override
	protected void show() {
		// Needs both the JobModel and its inner job; otherwise the else branch resets every toggle
		// to off and both texts to empty.
		if(job!= null && job.getJob() != null){	
			if(fxTbExposure != null){
				fxTbExposure.setSelected(job.getFixColors().get());
			}
			fxTbTiltShift.setSelected(job.getFixTiltShift().get());
			fxTbEffect.setSelected(job.getFixEffect().get());
			fxTbFlicker.setSelected(job.getFixFlicker().get());
			fxTbFisheye.setSelected(job.getFixFisheye().get());
			fxTbRot.setSelected(job.getFixRotate().get());
			fxTbNoise.setSelected(job.getFixNoise().get());
			fxTbShake.setSelected(job.getFixShake().get());
			fxTbNoAudio.setSelected(job.getNoAudio().get());
			fxTbSharpen.setSelected(job.getFixSharpen().get());
			fxHyPath.setText(job.getInFileName().get());
			fxLblMeta.setText(job.getMeta().get());
			// The thumbnail and range slider are refreshed only when there is a job to show.
			updateThumbnail();
			initRangeSlider();
		}else{
			if(fxTbExposure != null){
				fxTbExposure.setSelected(false);
			}
			fxTbTiltShift.setSelected(false);
			fxTbEffect.setSelected(false);
			fxTbFlicker.setSelected(false);
			fxTbFisheye.setSelected(false);
			fxTbRot.setSelected(false);
			fxTbNoise.setSelected(false);
			fxTbShake.setSelected(false);
			fxTbSpeed.setSelected(false);
			fxTbNoAudio.setSelected(false);
			fxTbSharpen.setSelected(false);
			fxHyPath.setText("");
			fxLblMeta.setText("");
		}
	}
	
	@Override
	public void showDetails(JobModel jm) {		
		super.showDetails(jm);
		// Both classes are removed first, so at most one of them is present afterwards, and
		// neither when there is no job.
		fxRoot.getStyleClass().remove("jobwidgetvideo");
		fxRoot.getStyleClass().remove("jobwidgetphoto");
		if(job != null ){
			// Images lose the four video-only toggles (shake, speed, no audio, flicker); remove
			// does nothing if a toggle is already gone.
			if(job.getJob().isImage()){
				fxRoot.getStyleClass().add("jobwidgetphoto");
				fxHBoxToggleButtons.getChildren().remove(fxTbShake);
				fxHBoxToggleButtons.getChildren().remove(fxTbSpeed);
				fxHBoxToggleButtons.getChildren().remove(fxTbNoAudio);
				fxHBoxToggleButtons.getChildren().remove(fxTbFlicker);
			}else{
				initRangeSlider();
				updateCutSectUiFromModel();
				fxRoot.getStyleClass().add("jobwidgetvideo");
				// The shake check stands for all four toggles because they are always removed and
				// re-added together. Each one is inserted at size()-1, so the last child stays
				// last: with [A,B,C], shake goes to index 2 giving [A,B,shake,C], then flicker to
				// index 3 giving [A,B,shake,flicker,C].
				if(!fxHBoxToggleButtons.getChildren().contains(fxTbShake)){
					fxHBoxToggleButtons.getChildren().add(fxHBoxToggleButtons.getChildren().size()-1,fxTbShake);
					fxHBoxToggleButtons.getChildren().add(fxHBoxToggleButtons.getChildren().size()-1,fxTbFlicker);
					fxHBoxToggleButtons.getChildren().add(fxHBoxToggleButtons.getChildren().size()-1,fxTbSpeed);
					fxHBoxToggleButtons.getChildren().add(fxHBoxToggleButtons.getChildren().size()-1,fxTbNoAudio);
				}	
			}	
		}
	}



	@Override
	protected void unbind() {
		// Mirrors bind, so the old job's properties stop following this row before the widget is
		// reused for another job.
		super.unbind();
		if(job != null){
			if(fxTbExposure != null){
				fxTbExposure.selectedProperty().unbindBidirectional(job.getFixColors());
			}
			fxTbTiltShift.selectedProperty().unbindBidirectional(job.getFixTiltShift());
			fxTbFlicker.selectedProperty().unbindBidirectional(job.getFixFlicker());
			fxTbEffect.selectedProperty().unbindBidirectional(job.getFixEffect());
			fxTbFisheye.selectedProperty().unbindBidirectional(job.getFixFisheye());
			fxTbSharpen.selectedProperty().unbindBidirectional(job.getFixSharpen());
			fxTbNoise.selectedProperty().unbindBidirectional(job.getFixNoise());
			fxTbShake.selectedProperty().unbindBidirectional(job.getFixShake());
			fxTbRot.selectedProperty().unbindBidirectional(job.getFixRotate());
			fxTbSharpen.selectedProperty().unbindBidirectional(job.getFixSharpen());
			fxTbSpeed.selectedProperty().unbindBidirectional(job.getFixSpeed());
			fxTbNoAudio.selectedProperty().unbindBidirectional(job.getNoAudio());
			fxHyPath.textProperty().unbindBidirectional(job.getInFileName());
			fxLblMeta.textProperty().unbindBidirectional(job.getMeta());
		}else{
			job = null;
		}
	}


}
