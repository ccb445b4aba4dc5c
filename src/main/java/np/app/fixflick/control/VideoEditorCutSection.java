/*
 * Edits one cut section of a video job as a row holding a two-thumb range slider plus start, end,
 * delete, enabled and custom-filter controls. Slider positions are on the player slider's scale
 * and are converted to job frame numbers by multiplying by the job frame count over the slider
 * max, and back again. Model changes reach the view through modelListener into
 * updateViewFromModel. Slider drags only preview in the popover tooltip until a thumb is released,
 * when applyRangeToModel writes start, end and enabled to the model. The isAdjusting flag is
 * raised during each direction's write so the opposite path returns early instead of echoing, and
 * setVideoEditor must run before showDetails because it creates the slider that showDetails and
 * the listeners use.
 */
package np.app.fixflick.control;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import np.app.fixflick.model.CutSectionModel;

import org.controlsfx.control.PopOver;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.controls.controlsfx.RangeSlider;
import org.op.tools.fx.controls.popover.PopOverCreator;
import org.op.tools.fx.controls.popover.PopOverTooltipTextAndImage;
import org.op.tools.misc.StringTools;
import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.op.video.processor.ffmpeg.QpVideoFramesReaderBase;
import org.op.video.tools.FxCvTools;
import org.opencv.core.Mat;

public class VideoEditorCutSection extends HBox
{
	
	public static final int POPDELAY = 50;

	public static final String FXML = "/np/app/fixflick/view/VideoEditorCutSection.fxml";
	
	/**
	 * Source of the player, job and filters panel; null until setVideoEditor.
	 */
	protected VideoEditor vidEditor;
	
	/**
	 * Thumbs map to the section's start and end frames; created in setVideoEditor.
	 */
	protected RangeSlider rangeSlide;

	/**
	 * Section currently shown; null until showDetails is given one, and updateViewFromModel,
	 * applyRangeToModel and the tooltip skip their work while it is null.
	 */
	protected CutSectionModel cutSectModel = null;
	
	@FXML public ToggleButton fxTbCustomFilters;

	@FXML public HBox fxHboxRoot;

    @FXML public Button fxBtnStart;

    @FXML public Button fxBtnEnd;

    @FXML public Button fxBtnDel;

    @FXML public Label fxLblPopOver;
    
    @FXML public CheckBox fxChkEnabled;
    
	/**
	 * Attached by showDetails to the model's enabled, start and end properties, so any model
	 * change repaints the slider and toggles.
	 */
	protected final ChangeListener<Object> modelListener = new ChangeListener<Object>(){
		@Override public final void changed(ObservableValue<? extends Object> observable,
				Object oldValue, Object newValue) {
			updateViewFromModel();
		}};
	
	/**
	 * Start, end, custom filters and the slider follow the enabled checkbox; with no checkbox they
	 * count as enabled.
	 */
	void updateButtonStates()
	 {
		boolean enabled = true;
		if(fxChkEnabled!=null)   enabled = fxChkEnabled.isSelected();
		if(fxBtnDel!=null)   fxBtnDel.setDisable(false);  // delete button always enabled
		fxBtnStart.setDisable(!enabled);
		fxBtnEnd.setDisable(!enabled);
		if(fxTbCustomFilters!=null)   fxTbCustomFilters.setDisable(!enabled);
		rangeSlide.setDisable(!enabled);
	 }
	
	/**
	 * Previews a low-thumb drag without writing the model: the slider value is scaled to a job
	 * frame, e.g. value 250 on a slider max of 1000 for a 500-frame job gives frame 125, shown
	 * with the model's stored end frame. JavaFX notifies listeners in the order added, and this
	 * one is added after the creation-time listener, so its text is what the tooltip keeps.
	 */
	protected final ChangeListener<Number> viewListenerLowVal = new ChangeListener<Number>(){
                        @Override
                        public final void changed(ObservableValue<? extends Number> observable, Number oldValue, Number value) {

                            
                            // Remembered so the tooltip's before-show hook and
                            // filterToggleListener refresh the thumb that moved last.
                            highValueChanged = false;
                            if(cutSectModel!=null)
                            {
	                            double sliderMax = rangeSlide.getMax();
	                            double jobFrames = ((VideoPlayerV) vidEditor.getPlayer()).getJobFramesCount();
	                            int newStartFrame = (int) Math.round(value.doubleValue() / sliderMax * jobFrames);
	                            updateTooltipAndPreview(false, newStartFrame, cutSectModel.endFrameProperty().get());
                            }
                        }
                    };
            /**
             * Same preview as for the low thumb, but for the end frame with the model's stored
             * start.
             */
            protected final ChangeListener<Number> viewListenerHighVal = new ChangeListener<Number>(){
                        @Override
                        public final void changed(ObservableValue<? extends Number> observable, Number oldValue, Number value) {

                            
                            highValueChanged = true;
                            if(cutSectModel!=null)
                            {
	                            double sliderMax = rangeSlide.getMax();
	                            double jobFrames = ((VideoPlayerV) vidEditor.getPlayer()).getJobFramesCount();
	                            int newEndFrame = (int) Math.round(value.doubleValue() / sliderMax * jobFrames);
	                            updateTooltipAndPreview(true, cutSectModel.startFrameProperty().get(), newEndFrame);
                            }
                        }
                    };

	/**
	 * Guard raised while one direction of sync is writing, so updateViewFromModel and
	 * applyRangeToModel return early instead of feeding each other.
	 */
	protected volatile boolean isAdjusting = false;
	
	protected PopOverTooltipTextAndImage popTooltip;
	
	@FXML 
    public void fxHandleBtnDel()
	{
	 vidEditor.removeCutSection(cutSectModel);
	}
	
	/**
	 * Moves the player one frame before the stored end frame, or to frame 0 when the end is 0.
	 */
	protected void setPlayerToEndFrame()
	{
	 int endFrame = cutSectModel.endFrameProperty().get();
	 if(endFrame > 0)   endFrame--;
	 ((VideoPlayerV) vidEditor.getPlayer()).goToFrame(endFrame, true);
	}
	
	@FXML 
    public void fxHandleBtnEnd()
	{
	 // End takes the player's showing index unchanged, e.g. showing 40 stores 40.
	 int newFrameNum = ((VideoPlayerV) vidEditor.getPlayer()).getShowingFrameIndex();
 	 cutSectModel.endFrameProperty().set(newFrameNum);
	}
	
	@FXML 
    public void fxHandleBtnStart()
	{
	 // Start is stored one below the showing index and clamped at zero: showing 40 stores 39,
	 // showing 0 stores 0.
	 int newFrameNum = Math.max(0, ((VideoPlayerV) vidEditor.getPlayer()).getShowingFrameIndex() - 1);
 	 cutSectModel.startFrameProperty().set(newFrameNum);
	}
	
	@FXML 
    public void fxHandleChkEnabled()
	{
	 // The checkbox change itself reaches the model through filterToggleListener; here only open
	 // popovers are closed.
	 PopOverCreator.closeAllPops();
	}
	
	@FXML 
	public void fxHandleKeyPressed(KeyEvent ke)
    {
	}
	
	/**
	 * Stores the toggle as the cut section's merge flag; turning it on also opens the filters
	 * popup, pauses the player and, when the showing frame lies outside the section, moves two
	 * frames past its start, e.g. section 100 to 200 while showing 50 goes to 102.
	 */
	@FXML 
	public void fxHandleTbCustomFilters()
	{
	 PopOverCreator.closeAllPops();
	 
	 final boolean customFiltersOn = fxTbCustomFilters.isSelected();
	 cutSectModel.getCutSection().setMergeOwnJobPartsWithJob(customFiltersOn);
	 
	 if(customFiltersOn)   // show filters popup when turning on
	 {
	  FiltersPanelPopup.show(cutSectModel, vidEditor);
	  
	  if(vidEditor == null || vidEditor.getPlayer() == null || cutSectModel == null)   return;
	  
	  final VideoPlayerV player = (VideoPlayerV) vidEditor.getPlayer();
	  player.getController().setPlaying(player, false, true);
	  
	  final int showFrameIndex = player.getShowingFrameIndex();
	  final CutSection cutSect = cutSectModel.getCutSection();
	  final int startShow = cutSect.getStartFrame();
	  final int endShow = cutSect.getEndFrame();
	  if(showFrameIndex < startShow || showFrameIndex > endShow)
	   player.goToFrame(startShow+2, false);
	 }
	}
		
    /**
     * Builds the slider spanning 0 to maxRange with the low thumb at 10 and the high thumb at
     * maxRange, then binds its max to the player slider so both share one scale.
     */
    private RangeSlider createRangeSlider(int maxRange)
    {
	 // Raised while wiring so listeners fired during setup do not sync to the model.
	 isAdjusting = true;
     RangeSlider rs = new RangeSlider(0, maxRange, 10, maxRange);

     // double click on a thumb shows its frame in the player
     final EventHandler<MouseEvent> openAtFrameOnDblClick = new EventHandler<MouseEvent>()
                                                           {
                                                            @Override
                                                            public final void handle(MouseEvent mEvent) {
                                                            	if (mEvent.getButton().equals(MouseButton.PRIMARY))
                                                            		if (mEvent.getClickCount() == 2)
                                                            		{
                                                            			final Object source = mEvent.getSource();
																		handleThumbDoubleClick(source);
	                                                          }
                                                              }};
     rs.getHighThumb().setOnMouseClicked(openAtFrameOnDblClick);
     rs.getLowThumb().setOnMouseClicked(openAtFrameOnDblClick);

      // If binding fails the error is logged and the slider keeps maxRange as its max.
      try
       {rs.maxProperty().bind(((VideoPlayerV) vidEditor.getPlayer()).getSlider().maxProperty());}
      catch(Exception ex)
          {JavaApplication.log(ex);}
     	
     // listener / model sync:
     rs.maxProperty().addListener(new ChangeListener<Number>(){
   		// A new max rescales both thumbs from the model's frames.
   		@Override public final void changed(ObservableValue<? extends Number> observable,
   				Number oldValue, Number newValue) {
   			updateViewFromModel();
   		}});
     
     // sync model on release
     final EventHandler<MouseEvent> modelUpdateOnRelease = new EventHandler<MouseEvent>()
					                                       {
					                                         // Writes the dragged range to the model only when a
					                                         // value changed since the last write, clearing the
					                                         // flag first.
					                                         @Override
					                                         public final void handle(MouseEvent event) {
					                                        	 if(pendingSliderUpdate)
					                                        	 {
																	 pendingSliderUpdate = false;
																	 applyRangeToModel(false);
					                                        	 }
					                                         }};
     rs.getLowThumb().setOnMouseReleased(modelUpdateOnRelease);
     // Same as the low-thumb release, but the tooltip is refreshed for the end frame.
     final EventHandler<MouseEvent> highThumbReleaseHandler = new EventHandler<MouseEvent>(){
     	@Override
     	public final void handle(MouseEvent event) {
     		if(pendingSliderUpdate)
     		{
				 pendingSliderUpdate = false;
				 applyRangeToModel(true);
     		}
     	}};
     rs.getHighThumb().setOnMouseReleased(highThumbReleaseHandler);

     // tooltip
     popTooltip = new PopOverTooltipTextAndImage(fxLblPopOver, PopOver.ArrowLocation.RIGHT_CENTER);
     // Before the popover appears, its text and thumbnail are refreshed from the model for the
     // thumb that moved last.
     popTooltip.setRunBeforeShow(new Runnable(){@Override public final void run(){
    	 updateTooltip(highValueChanged);
    	 }});

            // allow slider compression
	     rs.setMinWidth(1);
	     // Hovering a thumb shows the model's range with that thumb's thumbnail; errors are
	     // printed, not rethrown.
	     rs.getLowThumb().setOnMouseEntered(new EventHandler<MouseEvent>(){
			@Override
			public final void handle(MouseEvent event) {
				try {updateTooltip(false);}
				catch (Exception ex)
				    {ex.printStackTrace();}
			}});
	     rs.getHighThumb().setOnMouseEntered(new EventHandler<MouseEvent>(){
	    	@Override
	    	public final void handle(MouseEvent event) {
	    		try {updateTooltip(true);}
	    		catch (Exception ex)
	    		    {ex.printStackTrace();}
	    	}});
	     // Entering the slider closes other popovers before arming this tooltip, naming the low
	     // thumb as the node to press when it closes.
	     rs.setOnMouseEntered(new EventHandler<MouseEvent>(){
			@Override
			public final void handle(MouseEvent event) {
				try {
					   PopOverCreator.closeAllPops();
					   popTooltip.setNodeToPressWhenClosing(rs.getLowThumb());
					   popTooltip.handleMouseEntered();
					   }
				catch (Exception ex)
				    {ex.printStackTrace();}
			}});
	     rs.setOnMouseExited(new EventHandler<MouseEvent>(){
			@Override public final void handle(MouseEvent event) {
				popTooltip.handleMouseExited();
			}});

     // Every value change marks the range pending for the release handlers and refreshes the
     // tooltip from the model's stored frames; these stay attached for the slider's life, unlike
     // the per-model preview listeners.
     final ChangeListener<Number> cl = new ChangeListener<Number>(){
    	@Override public final void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
    		pendingSliderUpdate = true;
    		updateTooltip(false);
    	}};
    final ChangeListener<Number> ch = new ChangeListener<Number>(){
      	@Override public final void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
      		pendingSliderUpdate = true;
      		updateTooltip(true);
      	}};
     rs.highValueProperty().addListener(ch);
     rs.lowValueProperty().addListener(cl);
     
     // Setup is done, so later value changes may sync; the minimum width then drops from 1 to 0.
     isAdjusting = false;
     rs.minWidthProperty().set(0);
     return rs;
    }

	/**
	 * Must be called once before showDetails: the slider's initial max is the job's frame count,
	 * and it joins the root row, taking all spare width.
	 */
	public void setVideoEditor(VideoEditor ve)
	{
	 vidEditor = ve;
	 
	 rangeSlide = createRangeSlider(vidEditor.getJob().getJob().getFramesCount());
	 fxHboxRoot.getChildren().add(rangeSlide);
	 HBox.setHgrow(rangeSlide, Priority.ALWAYS);
	}
	
	/**
	 * Toggling the enabled checkbox or custom filters writes the current slider range and enabled
	 * flag to the model, refreshing the tooltip for the thumb moved last.
	 */
	private final ChangeListener<Object> filterToggleListener = new ChangeListener<Object>()
			{
				@Override
				public final void changed(ObservableValue<? extends Object> observable,Object oldValue, Object newValue) {
					applyRangeToModel(highValueChanged);
				}
			};
	
	/**
	 * Swaps the shown section: listeners are detached from the old model, the slider and the
	 * toggles, the view is filled from the new model, and then listeners are reattached, so the
	 * fill fires no preview or toggle listener. A null model leaves the row with no listeners and
	 * the view unchanged.
	 */
	public void showDetails(CutSectionModel csm)
	{
	 if(cutSectModel!=null) {
		cutSectModel.enabledProperty().removeListener(modelListener);
		cutSectModel.endFrameProperty().removeListener(modelListener);
		cutSectModel.startFrameProperty().removeListener(modelListener);
	 }
	 rangeSlide.lowValueProperty().removeListener(viewListenerLowVal);
	 rangeSlide.highValueProperty().removeListener(viewListenerHighVal);
	 if(fxChkEnabled!=null)   fxChkEnabled.selectedProperty().removeListener(filterToggleListener);
	 if(fxTbCustomFilters!=null)   fxTbCustomFilters.selectedProperty().removeListener(filterToggleListener);

	 cutSectModel = csm;
	 updateViewFromModel();

	 if(cutSectModel==null)   return;
	 cutSectModel.enabledProperty().addListener(modelListener);
	 cutSectModel.endFrameProperty().addListener(modelListener);
	 cutSectModel.startFrameProperty().addListener(modelListener);
	 rangeSlide.lowValueProperty().addListener(viewListenerLowVal);
	 rangeSlide.highValueProperty().addListener(viewListenerHighVal);
	 if(fxChkEnabled!=null)   fxChkEnabled.selectedProperty().addListener(filterToggleListener);
	 if(fxTbCustomFilters!=null)   fxTbCustomFilters.selectedProperty().addListener(filterToggleListener);
	}
	
	/**
	 * Asks the filters panel content to recompute its expected size after the section's range or
	 * toggles change.
	 */
	final void updateFiltersPanelSize()
	{
		final FiltersPanel filtersPanel = vidEditor.getFiltersPanel();
		filtersPanel.contentPanel.updateExpectedSize();
	}

	/**
	 * Uses the model's stored frames rather than the slider's live values.
	 */
	private void updateTooltip(boolean atEnd)
	{
		if(cutSectModel != null)
			updateTooltipAndPreview(atEnd, cutSectModel.startFrameProperty().get(), cutSectModel.endFrameProperty().get());
	}

	/**
	 * Sets the tooltip to the start and end times plus the playing duration, then loads the
	 * thumbnail at the frame atEnd selects. Any exception stops the update silently, leaving
	 * earlier text or image in place.
	 */
	final void updateTooltipAndPreview(final boolean atEnd, final int startFrameN, final int endFrameN)
	{try{
	 VideoPlayerV player = (VideoPlayerV) vidEditor.getPlayer();
	 final String startTimeStr = player.getTooltipText(startFrameN);
	 final String endTimeStr = player.getTooltipText(endFrameN);
	 
	 // Speed comes from the section's merged job parts when the section is enabled and that speed
	 // is on, else from the job's own speed when on, else 1.
	 double speedFactor = 1;
	 final CutSection cutSect = cutSectModel.getCutSection();
	 if(cutSect.isEnabled() && cutSect.getMergedJobParts().getSpeed().isEnabled())
	   speedFactor = cutSect.getMergedJobParts().getSpeed().getSpeed();
	 else   if(cutSect.getJob().getJobParts().getSpeed().isEnabled())
	   speedFactor = cutSect.getJob().getJobParts().getSpeed().getSpeed();
	 
	 final Job job = cutSectModel.getJobModel().getJob();
	 // Duration is the timestamp gap divided by speed: 10000 ms at speed 2 shows 5000 ms with the
	 // factor appended, while speed 1 shows no factor.
	 final int msDiff = (int) (QpVideoFramesReaderBase.getMsTimeStamp(endFrameN, job) - QpVideoFramesReaderBase.getMsTimeStamp(startFrameN, job));
	 final int durationMs = (int) (msDiff / speedFactor);
	 final String durStr = StringTools.getMsToTimeStringReadable(durationMs);
	 final String dStr;
	 if(speedFactor != 1)
	  dStr = durStr + " @ "+"x"+StringTools.toString(speedFactor, 2);
	 else
	  dStr = durStr;
	 
	 final String str = startTimeStr+" - "+endTimeStr+"\n"+JavaApplication.getLabel("duration")+": "+dStr;
	 popTooltip.setText(str);

	 player = (VideoPlayerV) vidEditor.getPlayer();
	 vidEditor.startThumbnailExtraction();
	 final Job job2 = vidEditor.getJob().getJob();
	 final long msStamp;
	 // Thumbnail time is frame over fps in ms: frame 75 at 25 fps gives 3000 ms.
	 if(atEnd)
		msStamp = (long) (endFrameN / player.getFps(false) * 1000.0);
	 else
		msStamp = (long) (startFrameN / player.getFps(false) * 1000.0);
	 final Mat imageCV = job2.getVideoThumbnail(msStamp);
	 // No thumbnail for that time clears any previous image.
	 if (imageCV == null)
    {
	  popTooltip.setImage(null);
	  return;
	 }
	 final Image image = FxCvTools.getImage(imageCV);
	 popTooltip.setImage(image);
	}
	catch(Exception ex) {};
	}
	
	/**
	 * Scales the model's start and end frames to slider positions, e.g. start 125 in a 500-frame
	 * job on a slider max of 1000 gives 250, then syncs the checkbox and toggle. Returns early
	 * when a sync is already running or no model is shown.
	 */
	private void updateViewFromModel()
	{
	 if(isAdjusting || cutSectModel==null)	 return;
	 isAdjusting = true;
	 
	 final double maxFrames = rangeSlide.getMax();
	 cutSectModel.endFrameProperty().get();
	 final double jobFrames = ((VideoPlayerV) vidEditor.getPlayer()).getJobFramesCount();
	 double newLowValue = 0.0;
	 if(cutSectModel!=null)
	  newLowValue = cutSectModel.startFrameProperty().get() / jobFrames * maxFrames;
	 double newHighValue = 0.0;
	 if(cutSectModel!=null)
	  newHighValue = cutSectModel.endFrameProperty().get() / jobFrames * maxFrames;
	 
	 rangeSlide.setHighValue(newHighValue);
	 rangeSlide.setLowValue(newLowValue);

	 if(fxChkEnabled!=null)   fxChkEnabled.setSelected(cutSectModel.enabledProperty().get());
	 if(fxTbCustomFilters!=null)   fxTbCustomFilters.setSelected(cutSectModel.getCutSection().isMergeOwnJobPartsWithJob());
	 updateFiltersPanelSize();

	 isAdjusting = false;
	 updateButtonStates();
	 
	 vidEditor.updateExportOor();
	}
	
	/**
	 * Which thumb changed last; set by the preview listeners and read by the tooltip hook and the
	 * toggle listener.
	 */
	boolean highValueChanged = false;
	/**
	 * Set by every slider value change and consumed by the thumb release handlers, so a click
	 * without a drag writes nothing.
	 */
	boolean pendingSliderUpdate = false;
	
	/**
	 * Converts slider positions back to frames, e.g. 250 on max 1000 for 500 frames gives 125, and
	 * stores start, end and the checkbox state, with enabled defaulting to true when there is no
	 * checkbox. Nothing happens while a sync runs, without a model, or while the slider reports it
	 * is adjusting.
	 */
	private void applyRangeToModel(boolean highValue)
	{
		if(isAdjusting || cutSectModel==null)   return;
		if(rangeSlide.isAdjusting())   return;

		PopOverCreator.closeAllPops();
		
		// Raised while writing so modelListener's repaint returns early and the slider keeps the
		// user's positions.
		isAdjusting = true;
		
		final double maxFrames = rangeSlide.getMax();
		final VideoPlayerV player = (VideoPlayerV) vidEditor.getPlayer();
		final double jobFrames = player.getJobFramesCount();
		int newLowFrame = (int) Math.round(rangeSlide.getLowValue() / maxFrames * jobFrames);
		int newHighFrame = (int) Math.round(rangeSlide.getHighValue() / maxFrames * jobFrames);
		
		cutSectModel.startFrameProperty().set(newLowFrame);
		cutSectModel.endFrameProperty().set(newHighFrame);
		final boolean enabled = fxChkEnabled==null ? true : fxChkEnabled.isSelected();
		cutSectModel.enabledProperty().set(enabled);

		updateTooltip(highValue);
		
		if(vidEditor != null)
			vidEditor.updateFilterCacheAndShowCurrentFrameDelayed();
		
		isAdjusting = false;
		
		updateButtonStates();
		updateFiltersPanelSize();
		
		vidEditor.updateExportOor();
	}

	/**
	 * The high thumb goes one frame before the end frame and the low thumb to the start frame;
	 * other sources are ignored.
	 */
	private void handleThumbDoubleClick(final Object source)
	{
	 	if(source == rangeSlide.getHighThumb())
	 		setPlayerToEndFrame();
	 	else   if(source == rangeSlide.getLowThumb())
	 	    ((VideoPlayerV) vidEditor.getPlayer()).goToFrame(cutSectModel.startFrameProperty().get(), true);
	 	
	}

}
