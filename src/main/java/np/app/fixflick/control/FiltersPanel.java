/*
 * Connects a FiltersPanelBase view, loaded from FXML, to the current job wrapper `job` and its
 * JobParts, copying values in both directions. updateJobFromUi copies every slider, checkbox,
 * picker and combo box into the job. It does this while isAdjusting and the job's own adjusting
 * flags are set, and then refreshes the job, the preview and the metadata once at the end.
 * updateUiFromJob does the reverse with isAdjusting set. Because updateJobFromUi returns early
 * while that flag is true, UI changes made during the copy are not written back. A static
 * reference to the most recently loaded panel lets each new load unbind the old one. Copy, paste,
 * reset and preset handling are turned off here.
 */
package np.app.fixflick.control;

import org.controlsfx.control.PopOver;
import org.op.opencv.profile.Camera;
import org.op.opencv.profile.CameraLibrary;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.controls.popover.PopOverCreator;
import org.op.tools.misc.StringTools;
import org.op.video.filter.TextOverlay;
import org.op.video.job.CutSection;
import org.op.video.job.OutputSettings;
import org.op.video.job.jobparts.JobParts;
import org.op.video.tools.FxCvTools;

public class FiltersPanel extends FiltersPanelBase {
    
    public static final String FXML = "/np/app/fixflick/view/FiltersPanel.fxml";
    
    /**
     * Unbinds the previous panel before replacing currentPanel, so only the newest panel stays
     * bound. The cast assumes the FXML declares a FiltersPanel controller; any other controller
     * type throws ClassCastException before currentPanel changes.
     */
    public static FxRootControl getNewFiltersPanel() {
        
        // Unbind old panel so it no longer works on an outdated Job
        if (currentPanel != null) {
            currentPanel.unbind();
        }
        
        FxRootControl ret = FxTools.load(FXML);
        currentPanel = (FiltersPanel) ret.controller;
        
        return ret;
    }
    
    /**
     * Same sequence as getNewFiltersPanel, but the view is built from FXML text passed in str
     * instead of the resource at FXML.
     */
    public static FxRootControl getNewFiltersPanelFromString(String str) {
        
        // Unbind old panel so it no longer works on an outdated Job
        if (currentPanel != null) {
            currentPanel.unbind();
    }

        
        FxRootControl ret = FxTools.loadFromString(str);
        currentPanel = (FiltersPanel) ret.controller;
        
        return ret;
    }
    
    
    /**
     * Class-wide rather than per instance, so it spans every panel created through the two factory
     * methods; it stays null until the first load.
     */
    private static FiltersPanel currentPanel = null;
    

    @Override
    protected JobParts getJobParts() {
        // Reads through job on every call, so it follows whatever job is currently bound; it fails
        // if no job is set.
        return job.getJob().getJobParts();
    }


    @Override
    protected boolean isMultiFrameDenoiseAvailable() {
        return false;
    }

    /**
     * Takes the copy/paste box out of the main VBox, so this panel shows no copy or paste buttons;
     * the matching handlers below do nothing.
     */
    @Override
    protected void initCopyPasteHb() {
        
        // Remove copy and paste button
        fxVbMain.getChildren().remove(fxHbCopyPaste);
        
    }

    @Override
    protected PopOver.ArrowLocation getRotatePopupArrowLocation() {
        return PopOver.ArrowLocation.RIGHT_CENTER;
    }

    protected boolean isUpdateVideoPreview() {
        return true;
    }

    @Override
    protected CutSection getCutSection() {
        // No cut section is supplied; the panel edits settings for the job as a whole.
        return null;
    }

    @Override
    public void fxHandleBtnCopy() {
        // Do nothing
    }

    @Override
    public void fxHandleBtnPaste() {
        // Do nothing
    }

    @Override
    public void fxHandleBtnReset() {
        // Do nothing
    }

    @Override
    protected void closeOpenPops() {
        
        // Closes every popover opened through PopOverCreator, not only the ones this panel opened.
        PopOverCreator.closeAllPops();
        
    }

    @Override
    protected void handleCbPresetSelected(String item) {
        // Do nothing
    }

    
    @Override
    protected void initSpeedHelper() {
        
        // The helper is built at most once, and only after both the speed box and a job exist; an
        // early call does nothing and can be repeated later.
        if (speedFpsHelper == null) {
            if (fxHboxSpeed != null) {
                if (job != null) {
                    speedFpsHelper = new ListSpeedFpsHelper(fxHboxSpeed, fxHboxFps, job, null);
                    speedFpsHelper.setListOutput(listOutput);
                }
            }
        }
    }
    
    public void setVideoPlayerKeyHandler(VideoPlayerKeyHandler vpk) {
        videoPlayerKeyHandler = vpk;
    }
    

    @Override
    protected void updateJobFromUi() {
        
        // Returns without writing in three cases: a write is already running from this panel, no
        // job is bound, or the job is being adjusted somewhere else.
        if (isAdjusting) {
            return;
        }
        
        if (job == null) {
            return;
        }
        
        if (job.isAdjusting()) {
            return;
        }
        
        try {
            
            // All three flags are raised before the first setter runs, so listeners fired by these
            // writes come back into this method and return at once; the finally block always
            // lowers them again.
            isAdjusting = true;
            job.getJob().setBeingUpdated(true);
            job.setAdjusting(true);
            
            job.getIsInterlaced().set(fxChkDeinterlace.isSelected());
            // Output size is synced before the filter values, so a width or height typed in the
            // text fields reaches the job in the same pass.
            syncOutputSize();
            
            double exposure = sldtxtExposure.fxSlider.getValue();
            
            
            
            job.getExposure().set(exposure);
            job.getOutFormat().set(fxCbFormat.getSelectionModel().getSelectedItem());
            job.getOutQuality().set((int) sldtxtQuality.fxSlider.getValue());
            
            JobParts jobParts = job.getJob().getJobParts();
            
            // The slider is four times the stored strength; updateUiFromJob multiplies by 4 again,
            // so slider 8 stores 2.0 and reads back as 8.
            jobParts.getSharpen().setStrength(sldtxtSharpness.fxSlider.getValue() / 4.0d);
            jobParts.getNoise().setStrength(sldtxtNoise.fxSlider.getValue());
            jobParts.getShake().setAdaptiveCrop(fxShakeChkAdaptive.isSelected());
            // One shake slider drives two values: sensitivity v/50 and smoothing frames v/16. For
            // v = 80 that is 1.6 and 5.0. Only sensitivity is read back in updateUiFromJob, so the
            // frame count is always derived again from the slider.
            jobParts.getShake().setSensitivity(sldtxtShake.fxSlider.getValue() / 50.0d);
            jobParts.getShake().setSmoothNrFrames(sldtxtShake.fxSlider.getValue() / 16d);
            
            jobParts.getColor().setSaturation(sldtxtSaturation.fxSlider.getValue());
            jobParts.getColor().setShadowRecovery((int) sldtxtShadow.fxSlider.getValue());
            jobParts.getColor().setHighlightRecovery((int) sldtxtHighlight.fxSlider.getValue());
            jobParts.getColor().setShadowColorStrength((int) sldtxtShadowColStr.fxSlider.getValue());
            jobParts.getColor().setHighlightColorStrength((int) sldtxtHighlightColStr.fxSlider.getValue());
            jobParts.getColor().setShadowColor(FxTools.getAwtColorFromFx(cpShadow.fxColorPicker.getValue()));
            jobParts.getColor().setHighlightColor(FxTools.getAwtColorFromFx(cpHighlight.fxColorPicker.getValue()));
            jobParts.getColor().setTemp((int) sldtxtTemp.fxSlider.getValue());
            jobParts.getColor().setTint((int) sldtxtTint.fxSlider.getValue());
            jobParts.getColor().setLevels(
                    fxColorSldLevels.fxSlider.getLowValue(),
                    fxColorSldLevels.fxSlider.getMidValue(),
                    fxColorSldLevels.fxSlider.getHighValue());
            // Auto-levels travels through the generic values map as the text "true" or "false", in
            // a one-entry map built by singletonMap.
            jobParts.getColor().setValues(java.util.Collections.singletonMap("autoLevels", "" + fxColorChkAuto.isSelected()));
            jobParts.getColor().setWhitePoint((int) sldtxtWhitePoint.fxSlider.getValue());
            jobParts.getColor().setBlackPoint((int) sldtxtBlackpoint.fxSlider.getValue());
            jobParts.getColor().setVignette((int) sldTxtVignette.fxSlider.getValue());
            job.getFlipV().set(fxRotChkFlipV.isSelected());
            job.getFlipH().set(fxRotChkFlipH.isSelected());
            updateJobFromUiAspectRatio();
            job.getFixFisheye().set(fxFisheyeChkFix.isSelected());
            job.getFixSharpen().set(fxSharpChkFix.isSelected());
            job.getFixRoundedCorners().set(fxRoundedChkFix.isSelected());
            job.getFixTiltShift().set(fxTiltShiftChkFix.isSelected());
            job.getFixNoise().set(fxNoiseChkFix.isSelected());
            job.getFixColors().set(fxColorChkFix.isSelected());
            job.getFixRotate().set(fxRotChkFix.isSelected());
            job.getFixShake().set(fxShakeChkFix.isSelected());
            job.getFixSpeed().set(fxSpeedChkFix.isSelected());
            job.getNoAudio().set(fxAudioChkMute.isSelected());
            job.getFixWatermark().set(fxWatermarkChk.isSelected());
            
            job.getFixFlicker().set(fxFlickerChkFix.isSelected());
            jobParts.getFlicker().setThreshold((int) sldTxtFlickerThresh.fxSlider.getValue());
            jobParts.getFlicker().setWindow((int) sldTxtFlickerWindow.fxSlider.getValue());
            
            // The effect name and opacity are written to both the job wrapper and the effect part,
            // so both hold the same selection.
            String effectName = effectSelector.selectedEffectProperty().get();
            job.getEffectName().set(effectName);
            job.getEffectOpacity().set(sldTxtEffectOpacity.fxSlider.getValue());
            jobParts.getEffect().setEffectName(effectName);
            jobParts.getEffect().setBlendMode(effectSelector.selectedBlendModeProperty().get());
            job.getFixEffect().set(fxEffectChkFix.isSelected());
            jobParts.getEffect().setOpacity(sldTxtEffectOpacity.fxSlider.getValue());
            
            jobParts.getTiltShift().setStrength((int) sldtxtTiltShiftStrength.fxSlider.getValue());
            jobParts.getTiltShift().setHiQuality(fxChkTsHiQ.isSelected());
            jobParts.getTiltShift().setZoom(fxChkTsZoom.isSelected());
            
            jobParts.getRoundedCorners().setRadius(sldtxtRoundedRadius.fxSlider.getValue());
            jobParts.getRoundedCorners().setColor(FxTools.getAwtColorFromFx(cpRoundedCorners.fxColorPicker.getValue()));
            
            jobParts.getFisheye().setStrength(sldtxtCamStrength.fxSlider.getValue());
            // The camera is looked up by the name shown in the combo box. When no camera matches,
            // the job records Camera.UNKNOWN and the fisheye part receives null.
            Camera cam = CameraLibrary.getInstance().getCameraByDisplayName(fxFisheyeCbCamera.getSelectionModel().getSelectedItem());
            
            if (cam != null) {
                job.getCamera().set(cam.getDisplayName());
            } else {
                job.getCamera().set(Camera.UNKNOWN);
            }
            
            jobParts.getFisheye().setCamera(cam);
            
            job.getFixText().set(fxChkText.isSelected());
            // Runs the analysis with both flags false on every UI change, while the adjusting
            // flags are still raised.
            analyzeVideo(false, false);
            
            
            job.getOutVolume().set(sldtxtAudioVolume.fxSlider.getValue());
            
        } finally {
            
            // Runs even when a setter throws. The flags are lowered and updateJob runs once for
            // the whole batch, followed by the preview refresh and the metadata copy. isAdjusting
            // is cleared last, so updateJobMetaDataFromUi still cannot start a nested update.
            job.getJob().setBeingUpdated(false);
            job.setAdjusting(false);
            job.updateJob();
            // The preview refresh depends on isUpdateVideoPreview, which this class always answers
            // with true.
            if (isUpdateVideoPreview()) { videoPlayer.updateFilterCacheAndShowCurrentFrameDelayed(); }

            updateJobMetaDataFromUi();
                
             isAdjusting = false;
        
        }
        
        // These two run only when the try block finishes normally. An early return above or an
        // exception skips them.
        updateSHSliderColors();
        updateRecSizeHyperlinks();
        
    }


    /**
     * Writes the typed size into the job, then writes the job's values back into both fields. When
     * width differs from the job, width is applied and the method recurses. Because the fields now
     * show the job's values, the recursive pass finds width and height equal and stops. A changed
     * height is applied only when width already matches, so if both were edited at once, the
     * height text is replaced by the job's height. A zero from either field, or an empty field,
     * leaves the job unchanged.
     */
    private void syncOutputSize() {
        
        // Only when both fields are filled; loops until the fields match the job
        while ((fxTxtWidth.getText().length() > 0) && (fxTxtHeight.getText().length() > 0)) {
            
            int width = StringTools.parseInt(fxTxtWidth.getText());
            int height = StringTools.parseInt(fxTxtHeight.getText());
            
            if ((width == 0) || (height == 0)) {
                return;
            }
            
            if (job.getOutWidth().get() != width) {
                
                job.getOutWidth().set(width);
                
                fxTxtHeight.setText("" + job.getOutHeight().get());
                fxTxtWidth.setText("" + job.getOutWidth().get());
                
                // Call again
                syncOutputSize();
                
                return;
            } else if (job.getOutHeight().get() == height) {
                return;
            }
             
            // Go ahead, we updated the height
            job.getOutHeight().set(height);

            fxTxtHeight.setText("" + job.getOutHeight().get());
            fxTxtWidth.setText("" + job.getOutWidth().get());
        
        }
    }



    @Override
    public void updateUiFromJob() {
        
        // With no job, nothing is copied, but the controls are still enabled or disabled and the
        // slider colors are still refreshed below.
        if (job != null) {
            
            // The finally block clears isAdjusting even if reading the job throws, so later UI
            // edits are written back again.
            try {
                
                // Sets are done w/o listeners
                isAdjusting = true;
                
                // General
                fxChkDeinterlace.setSelected(job.getJob().isInterlaced());
                fxCbFormat.getSelectionModel().select(job.getOutFormat().get());
                sldtxtQuality.fxSlider.setValue(job.getOutQuality().get());
                fxFisheyeChkFix.setSelected(job.getFixFisheye().getValue());
                fxSharpChkFix.setSelected(job.getFixSharpen().getValue());
                fxRoundedChkFix.setSelected(job.getFixRoundedCorners().getValue());
                fxTiltShiftChkFix.setSelected(job.getFixTiltShift().getValue());
                fxNoiseChkFix.setSelected(job.getFixNoise().getValue());
                fxRotChkFix.setSelected(job.getFixRotate().getValue());
                fxShakeChkFix.setSelected(job.getFixShake().getValue());
                fxSpeedChkFix.setSelected(job.getFixSpeed().getValue());
                fxAudioChkMute.setSelected(job.getNoAudio().getValue());
                
                fxColorChkFix.setSelected(job.getFixColors().get());
                
                // Camera selection in the combo box is delegated to the helper, which works from
                // the inner job.
                ListCamerasHelper helper = new ListCamerasHelper();
                helper.selectCamFromJob(fxFisheyeCbCamera, job.getJob());
                
                // Filter data
                JobParts jobParts = job.getJob().getJobParts();
                
                // Reverses the /4 scaling done in updateJobFromUi.
                sldtxtSharpness.fxSlider.setValue(jobParts.getSharpen().getStrength() * 4.0d);
                sldtxtNoise.fxSlider.setValue(jobParts.getNoise().getStrength());
                fxRotChkFlipH.setSelected(job.getFlipH().get());
                fxRotChkFlipV.setSelected(job.getFlipV().get());
                fxShakeChkAdaptive.setSelected(jobParts.getShake().isAdaptiveCrop());
                // Reverses the /50 scaling; the smoothing frame count is not restored because it
                // is always derived from this slider.
                sldtxtShake.fxSlider.setValue(jobParts.getShake().getSensitivity() * 50.0d);
                sldtxtCamStrength.fxSlider.setValue(jobParts.getFisheye().getStrength());
                
                fxColorChkAuto.setSelected(jobParts.getColor().isAutoLevels());
                sldtxtSaturation.fxSlider.setValue(jobParts.getColor().getSaturation());
                sldtxtShadow.fxSlider.setValue(jobParts.getColor().getShadowRecovery());
                sldtxtHighlight.fxSlider.setValue(jobParts.getColor().getHighlightRecovery());
                sldtxtShadowColStr.fxSlider.setValue(jobParts.getColor().getShadowColorStrength());
                sldtxtHighlightColStr.fxSlider.setValue(jobParts.getColor().getHighlightColorStrength());
                cpShadow.fxColorPicker.setValue(FxCvTools.getFxColorFromAwt(jobParts.getColor().getShadowColor()));
                cpHighlight.fxColorPicker.setValue(FxCvTools.getFxColorFromAwt(jobParts.getColor().getHighlightColor()));
                sldtxtTemp.fxSlider.setValue(jobParts.getColor().getTemp());
                sldtxtTint.fxSlider.setValue(jobParts.getColor().getTint());
                sldtxtWhitePoint.fxSlider.setValue(jobParts.getColor().getWhitePoint());
                sldtxtBlackpoint.fxSlider.setValue(jobParts.getColor().getBlackPoint());
                sldTxtVignette.fxSlider.setValue(jobParts.getColor().getVignette());
                fxColorSldLevels.fxSlider.setLowValue(jobParts.getColor().getLevelsLow());
                fxColorSldLevels.fxSlider.setMidValue(jobParts.getColor().getLevelsMid());
                fxColorSldLevels.fxSlider.setHighValue(jobParts.getColor().getLevelsHigh());
                sldtxtExposure.fxSlider.setValue(jobParts.getColor().getExposure());
                
                sldtxtTiltShiftStrength.fxSlider.setValue(jobParts.getTiltShift().getStrength());
                fxChkTsHiQ.setSelected(jobParts.getTiltShift().isHiQuality());
                fxChkTsZoom.setSelected(jobParts.getTiltShift().isZoom());
                
                sldtxtRoundedRadius.fxSlider.setValue(jobParts.getRoundedCorners().getRadius());
                cpRoundedCorners.fxColorPicker.setValue(FxCvTools.getFxColorFromAwt(jobParts.getRoundedCorners().getColor()));
                
                
                // Display data
                int caretPos = -1;
                
                // Replacing the text moves the caret. The position is saved only when the field
                // has focus, so typing is not disturbed when the job pushes its size back; -1
                // means there is nothing to restore.
                if (fxTxtHeight.isFocused()) {
                    caretPos = fxTxtHeight.getCaretPosition();
                }
                
                fxTxtHeight.setText(StringTools.toString(job.getOutHeight().get()));
                
                if (caretPos >= 0) {
                    fxTxtHeight.positionCaret(caretPos);
                }
                
                caretPos = -1;
                
                if (fxTxtWidth.isFocused()) {
                    caretPos = fxTxtWidth.getCaretPosition();
                }
                
                fxTxtWidth.setText(StringTools.toString(job.getOutWidth().get()));
                
                if (caretPos >= 0) {
                    fxTxtWidth.positionCaret(caretPos);
                }
                
                updateUiFromJobAspectRatio();
                
                // Flicker
                fxFlickerChkFix.setSelected(job.getFixFlicker().get());
                fxWatermarkChk.setSelected(job.getFixWatermark().get());
                
                sldTxtFlickerThresh.fxSlider.setValue(jobParts.getFlicker().getThreshold());
                sldTxtFlickerWindow.fxSlider.setValue(jobParts.getFlicker().getWindow());
                
                // Effect
                fxEffectChkFix.setSelected(jobParts.getEffect().isEnabled());
                effectSelector.select(jobParts.getEffect().getEffectName());
                effectSelector.selectedBlendMode.set(jobParts.getEffect().getBlendMode());
                sldTxtEffectOpacity.fxSlider.setValue(jobParts.getEffect().getOpacity());

                fxChkText.setSelected(job.getFixText().get());
                // Keeps the selected overlay object and rebuilds the list from the job's text
                // list, then selects that same object again.
                TextOverlay overlay = fxLstText.getSelectionModel().getSelectedItem();
                textOverlays.clear();
                textOverlays.addAll(jobParts.getText().getTextList());
                fxLstText.getSelectionModel().select(overlay);

                
                // Output
                
                String music = JavaApplication.getLabel("none2");
                
                // The music label shows the "none2" text unless the stored music file is readable.
                OutputSettings oSet = job.getJob().getOutputSettings();
                
                if (oSet.isMusicStreamFileReadable()) {
                    music = oSet.getMusicStream();
                }
                
                fxHyMusic.setText(music);
                sldtxtAudioVolume.fxSlider.setValue(oSet.getAudioVolume());
                
                createHistogram();
                updateRecSizeHyperlinks();
                updateJobMetaDataToUi();
            
            } finally {
                
                isAdjusting = false;
                
            }
        }
        
        // Runs whether or not a job is bound.
        enableControls();
        updateSHSliderColors();
        
    }

}
