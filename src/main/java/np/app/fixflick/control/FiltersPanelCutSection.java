/*
 * Binds the filter controls of FiltersPanelBase to the JobParts of one CutSection rather than to
 * the job's own parts. updateJobFromUi copies every control into those parts while isAdjusting and
 * the job's being-updated flag are set, then marks the job changed and refreshes analysis, preview
 * and slider colours. updateUiFromJob copies the parts back into the controls under the same
 * isAdjusting guard. setCutSection must be called before anything reaches getJobParts, which reads
 * the section directly. Several base hooks are empty overrides here.
 */
package np.app.fixflick.control;

import java.util.Collections;

import org.controlsfx.control.PopOver;
import org.op.opencv.profile.Camera;
import org.op.opencv.profile.CameraLibrary;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.controls.popover.PopOverCreator;
import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.op.video.job.copypaste.SettingsClipboard;
import org.op.video.job.copypaste.SettingsCopyChoice;
import org.op.video.job.jobparts.JobPart;
import org.op.video.job.jobparts.JobPartColor;
import org.op.video.job.jobparts.JobParts;
import org.op.video.tools.FxCvTools;

/**
 * Filters panel of one cut section: its controls read and write the section's own fixes, which
 * the section uses over the job's while its custom filters are on. Copy and paste go through the
 * settings clipboard, reset clears the section's fixes.
 */
public class FiltersPanelCutSection extends FiltersPanelBase {
    /**
     * Section whose parts every read and write goes through; it is null until setCutSection, and
     * both update methods skip their copying while it is null.
     */
    private CutSection cutSection;

    void setCutSection(CutSection cutSection) {
        this.cutSection = cutSection;
    }

    @Override
    protected JobParts getJobParts() {
        // Copy, paste, reset and both update methods all go through this, so they touch only this
        // section's parts and never the job's own parts.
        return cutSection.getJobParts();
    }

    @Override
    protected boolean isMultiFrameDenoiseAvailable() {
        // Multi-frame denoise is reported unavailable for every section panel.
        return false;
    }

    @Override
    protected void initCopyPasteHb() {
        // The box is shown above the filter buttons by FiltersPanelWrap.
    }

    @Override
    protected PopOver.ArrowLocation getRotatePopupArrowLocation() {
        return PopOver.ArrowLocation.LEFT_CENTER;
    }

    @Override
    protected CutSection getCutSection() {
        return cutSection;
    }

    @Override
    public void fxHandleBtnCopy() {
        if (job != null) {
            // With setAll(true) the copy takes every settings group; no group choice is asked of
            // the user here.
            SettingsCopyChoice all = new SettingsCopyChoice();
            all.setAll(true);
            Job j = job.getJob();
            // The section's parts are copied together with the job's output settings, the job
            // itself and its image flag, into the clipboard registered under ID_UI.
            SettingsClipboard.getInstance(SettingsClipboard.ID_UI).copySettings(getJobParts(), j.getOutputSettings(), j, j.isImage(), all);
        }
    }

    @Override
    public void fxHandleBtnPaste() {
        if (job != null) {
            // Pasting writes into this section's parts; textsChanged then runs, as it does after
            // reset.
            SettingsClipboard.getInstance(SettingsClipboard.ID_UI).pasteSettings(getJobParts(), job.getJob().getOutputSettings(), job.getJob());
            textsChanged();
        }
    }

    @Override
    public void fxHandleBtnReset() {
        if (job != null) {
            // Each part in the section's map resets itself; the text list is then cleared on its
            // own, so reset always leaves the section with no text entries.
            for (JobPart p : getJobParts().getAll().values()) {
                p.reset();
            }
            getJobParts().getText().getTextList().clear();
            textsChanged();
        }
    }

    @Override
    protected void closeOpenPops() {
        PopOverCreator.closeAllPops();
    }

    @Override
    protected void handleCbPresetSelected(String item) {
        // Presets apply to whole jobs.
    }

    @Override
    protected void initSpeedHelper() {
        // The speed is the job's.
    }

    @Override
    protected void updateJobFromUi() {
        // Returning while isAdjusting is set keeps this method from writing back while
        // updateUiFromJob is itself moving the controls; with no job or section there is nothing
        // to write to.
        if (isAdjusting || job == null || cutSection == null) {
            return;
        }
        Job j = job.getJob();
        JobParts p = getJobParts();
        try {
            // isAdjusting also blocks re-entry while the parts are written, and the job is marked
            // as being updated; finally clears both even if a setter throws, so later edits are
            // not locked out.
            isAdjusting = true;
            j.setBeingUpdated(true);
            JobPartColor c = p.getColor();
            c.setEnabled(fxColorChkFix.isSelected());
            c.setExposure(sldtxtExposure.fxSlider.getValue());
            c.setSaturation(sldtxtSaturation.fxSlider.getValue());
            // Sliders give doubles; the int casts truncate toward zero, so 12.7 is stored as 12
            // and -3.9 as -3.
            c.setShadowRecovery((int) sldtxtShadow.fxSlider.getValue());
            c.setHighlightRecovery((int) sldtxtHighlight.fxSlider.getValue());
            c.setShadowColorStrength((int) sldtxtShadowColStr.fxSlider.getValue());
            c.setHighlightColorStrength((int) sldtxtHighlightColStr.fxSlider.getValue());
            c.setShadowColor(FxTools.getAwtColorFromFx(cpShadow.fxColorPicker.getValue()));
            c.setHighlightColor(FxTools.getAwtColorFromFx(cpHighlight.fxColorPicker.getValue()));
            c.setTemp((int) sldtxtTemp.fxSlider.getValue());
            c.setTint((int) sldtxtTint.fxSlider.getValue());
            c.setLevels(fxColorSldLevels.fxSlider.getLowValue(), fxColorSldLevels.fxSlider.getMidValue(), fxColorSldLevels.fxSlider.getHighValue());
            // Auto levels is stored as a string in a one-entry map, for example autoLevels to
            // "true"; updateUiFromJob reads it back through isAutoLevels.
            c.setValues(Collections.singletonMap("autoLevels", "" + fxColorChkAuto.isSelected()));
            c.setWhitePoint((int) sldtxtWhitePoint.fxSlider.getValue());
            c.setBlackPoint((int) sldtxtBlackpoint.fxSlider.getValue());
            c.setVignette((int) sldTxtVignette.fxSlider.getValue());
            p.getSharpen().setEnabled(fxSharpChkFix.isSelected());
            // Strength is stored at a quarter of the slider value: a slider at 8 gives 2.0, and
            // updateUiFromJob multiplies by 4 to show it again.
            p.getSharpen().setStrength(sldtxtSharpness.fxSlider.getValue() / 4.0d);
            p.getShake().setEnabled(fxShakeChkFix.isSelected());
            p.getShake().setAdaptiveCrop(fxShakeChkAdaptive.isSelected());
            // One shake slider feeds two settings: sensitivity is value/50 and the smoothing frame
            // count value/16, so 40 gives 0.8 and 2.5. Only sensitivity is read back (times 50) in
            // updateUiFromJob.
            p.getShake().setSensitivity(sldtxtShake.fxSlider.getValue() / 50.0d);
            p.getShake().setSmoothNrFrames(sldtxtShake.fxSlider.getValue() / 16d);
            p.getRotateCrop().setEnabled(fxRotChkFix.isSelected());
            p.getRotateCrop().setFlipH(fxRotChkFlipH.isSelected());
            p.getRotateCrop().setFlipV(fxRotChkFlipV.isSelected());
            p.getFisheye().setEnabled(fxFisheyeChkFix.isSelected());
            p.getFisheye().setStrength(sldtxtCamStrength.fxSlider.getValue());
            // The camera is found by the combo box's display text; updateUiFromJob goes the other
            // way by matching items that start with the camera's display name.
            p.getFisheye().setCamera(CameraLibrary.getInstance().getCameraByDisplayName(fxFisheyeCbCamera.getValue()));
            p.getEffect().setEnabled(fxEffectChkFix.isSelected());
            p.getEffect().setEffectName(effectSelector.selectedEffectProperty().get());
            p.getEffect().setBlendMode(effectSelector.selectedBlendModeProperty().get());
            p.getEffect().setOpacity(sldTxtEffectOpacity.fxSlider.getValue());
            p.getTiltShift().setEnabled(fxTiltShiftChkFix.isSelected());
            p.getTiltShift().setStrength((int) sldtxtTiltShiftStrength.fxSlider.getValue());
            p.getTiltShift().setHiQuality(fxChkTsHiQ.isSelected());
            p.getTiltShift().setZoom(fxChkTsZoom.isSelected());
            p.getRoundedCorners().setEnabled(fxRoundedChkFix.isSelected());
            p.getRoundedCorners().setRadius(sldtxtRoundedRadius.fxSlider.getValue());
            p.getRoundedCorners().setColor(FxTools.getAwtColorFromFx(cpRoundedCorners.fxColorPicker.getValue()));
            p.getWatermark().setEnabled(fxWatermarkChk.isSelected());
        } finally {
            j.setBeingUpdated(false);
            isAdjusting = false;
        }
        // The job is reported changed only after its being-updated flag is cleared, and only then
        // are analysis, preview and the SH slider colours refreshed from the new values.
        j.changed(true);
        analyzeVideo(false, false);
        refreshPreview();
        updateSHSliderColors();
    }

    @Override
    public void updateUiFromJob() {
        // With no job or section the controls keep their current values, but enableControls and
        // updateSHSliderColors below still run.
        if (job != null && cutSection != null) {
            try {
                // isAdjusting stays set for every setter so that updateJobFromUi, if reached while
                // controls change, returns at once; finally clears it even if a getter throws.
                isAdjusting = true;
                JobParts p = getJobParts();
                JobPartColor c = p.getColor();
                fxColorChkFix.setSelected(c.isEnabled());
                sldtxtExposure.fxSlider.setValue(c.getExposure());
                sldtxtSaturation.fxSlider.setValue(c.getSaturation());
                sldtxtShadow.fxSlider.setValue(c.getShadowRecovery());
                sldtxtHighlight.fxSlider.setValue(c.getHighlightRecovery());
                sldtxtShadowColStr.fxSlider.setValue(c.getShadowColorStrength());
                sldtxtHighlightColStr.fxSlider.setValue(c.getHighlightColorStrength());
                cpShadow.fxColorPicker.setValue(FxCvTools.getFxColorFromAwt(c.getShadowColor()));
                cpHighlight.fxColorPicker.setValue(FxCvTools.getFxColorFromAwt(c.getHighlightColor()));
                sldtxtTemp.fxSlider.setValue(c.getTemp());
                sldtxtTint.fxSlider.setValue(c.getTint());
                fxColorSldLevels.fxSlider.setLowValue(c.getLevelsLow());
                fxColorSldLevels.fxSlider.setMidValue(c.getLevelsMid());
                fxColorSldLevels.fxSlider.setHighValue(c.getLevelsHigh());
                fxColorChkAuto.setSelected(c.isAutoLevels());
                sldtxtWhitePoint.fxSlider.setValue(c.getWhitePoint());
                sldtxtBlackpoint.fxSlider.setValue(c.getBlackPoint());
                sldTxtVignette.fxSlider.setValue(c.getVignette());
                fxSharpChkFix.setSelected(p.getSharpen().isEnabled());
                // Inverse of the division by 4 in updateJobFromUi: strength 2.0 shows as 8.
                sldtxtSharpness.fxSlider.setValue(p.getSharpen().getStrength() * 4.0d);
                fxShakeChkFix.setSelected(p.getShake().isEnabled());
                fxShakeChkAdaptive.setSelected(p.getShake().isAdaptiveCrop());
                sldtxtShake.fxSlider.setValue(p.getShake().getSensitivity() * 50.0d);
                fxRotChkFix.setSelected(p.getRotateCrop().isEnabled());
                fxRotChkFlipH.setSelected(p.getRotateCrop().isFlipH());
                fxRotChkFlipV.setSelected(p.getRotateCrop().isFlipV());
                fxFisheyeChkFix.setSelected(p.getFisheye().isEnabled());
                sldtxtCamStrength.fxSlider.setValue(p.getFisheye().getStrength());
                Camera cam = p.getFisheye().getCamera();
                // Index 0 is the fallback when no camera is set or no item matches. The loop
                // selects each item that starts with the camera's display name, so the last match
                // wins: items "Cam" and "Cam 2" with camera "Cam" end on "Cam 2".
                fxFisheyeCbCamera.getSelectionModel().select(0);
                for (String name : fxFisheyeCbCamera.getItems()) {
                    if (cam != null && name.startsWith(cam.getDisplayName())) {
                        fxFisheyeCbCamera.getSelectionModel().select(name);
                    }
                }
                fxEffectChkFix.setSelected(p.getEffect().isEnabled());
                effectSelector.select(p.getEffect().getEffectName());
                // The blend mode is set straight on the selector's property after the effect is
                // selected.
                effectSelector.selectedBlendMode.set(p.getEffect().getBlendMode());
                sldTxtEffectOpacity.fxSlider.setValue(p.getEffect().getOpacity());
                fxTiltShiftChkFix.setSelected(p.getTiltShift().isEnabled());
                sldtxtTiltShiftStrength.fxSlider.setValue(p.getTiltShift().getStrength());
                fxChkTsHiQ.setSelected(p.getTiltShift().isHiQuality());
                fxChkTsZoom.setSelected(p.getTiltShift().isZoom());
                fxRoundedChkFix.setSelected(p.getRoundedCorners().isEnabled());
                sldtxtRoundedRadius.fxSlider.setValue(p.getRoundedCorners().getRadius());
                cpRoundedCorners.fxColorPicker.setValue(FxCvTools.getFxColorFromAwt(p.getRoundedCorners().getColor()));
                fxWatermarkChk.setSelected(p.getWatermark().isEnabled());
                // The histogram is rebuilt after all values are in place and while isAdjusting is
                // still set.
                createHistogram();
            } finally {
                isAdjusting = false;
            }
        }
        enableControls();
        updateSHSliderColors();
    }
}
