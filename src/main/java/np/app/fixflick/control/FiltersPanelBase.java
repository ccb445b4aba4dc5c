/*
 * Base controller of the filter sections: initialize builds the sliders into their HBox
 * placeholders and wires every control so that a change calls updateJobFromUi, which a subclass
 * writes into the parts from getJobParts. setJob binds a job: it drops the old one through unbind,
 * adds jobReset to the new job's observers, rebuilds the camera, output, speed and effect helpers
 * with isAdjusting set, fills the controls and runs obsJobSet. Tools opened in pop-overs change
 * the fixes directly and then run afterToolPopup, which copies the fixes into the controls and
 * back. Previews go through the editor's delayed update.
 */
package np.app.fixflick.control;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Control;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

import np.app.fixflick.FileChooserManager;
import np.app.fixflick.FxApp;
import np.app.fixflick.model.JobModel;
import np.app.fixflick.view.ListCellTextOverlay;

import org.controlsfx.control.PopOver;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.controls.ColorPickerControl;
import org.op.tools.fx.controls.LevelsSlider;
import org.op.tools.fx.controls.SliderWithTextField;
import org.op.tools.fx.controls.popover.PopOverCreator;
import org.op.tools.fx.misc.StandardEventsListener;
import org.op.tools.observers.Delegs;
import org.op.video.filter.FormattedText;
import org.op.video.filter.TextOverlay;
import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.op.video.job.codec.OutputMeta;
import org.op.video.job.jobparts.JobParts;
import org.op.video.job.presets.Preset;
import org.op.video.processor.Image2Process;
import org.op.video.tools.FxCvTools;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfFloat;
import org.opencv.core.MatOfInt;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

/**
 * Controller of the filter sections (FiltersPanel.fxml): builds the sliders into their places,
 * sends every control change to updateJobFromUi, hosts the watermark, tilt-shift, text, white
 * balance and rotate/crop tools. The sections are shown one at a time by FiltersPanelWrap.
 */
public abstract class FiltersPanelBase {
    @FXML protected AnchorPane fxApColor, fxApEffects, fxApFisheye, fxApFlicker, fxApMeta, fxApNoise, fxApOutput, fxApRotCrop,
            fxApShake, fxApSharp, fxApSpeed, fxApText, fxApTiltShift, fxApWatermark, fxApEffectGrid;
    @FXML protected CheckBox fxAudioChkMute, fxChkDeinterlace, fxChkText, fxChkTsHiQ, fxChkTsZoom, fxColorChkAuto, fxColorChkFix,
            fxEffectChkFix, fxFisheyeChkFix, fxFlickerChkFix, fxMetaChk, fxNoiseChkFix, fxRotChkFix, fxRotChkFlipH, fxRotChkFlipV,
            fxRoundedChkFix, fxShakeChkAdaptive, fxShakeChkFix, fxSharpChkFix, fxSpeedChkFix, fxTiltShiftChkFix, fxWatermarkChk,
            fxChkKeepAspect;
    @FXML protected Button fxBtnTsBottom, fxBtnTsCenter, fxBtnTsLeft, fxBtnTsRight, fxBtnTsTop, fxBtnWbPick, fxBtnRotCrop;
    @FXML protected ChoiceBox<String> fxCbFormat, fxFisheyeCbCamera;
    @FXML protected LevelsSlider fxColorSldLevels;
    @FXML protected ColorPickerControl cpHighlight, cpRoundedCorners, cpShadow;
    @FXML protected HBox fxHbCopyPaste, fxHboxFps, fxHboxSpeed, fxHboxTiltShift1, fxHboxTiltShift2, fxHboxTiltShift3, fxHbRecSize;
    @FXML protected Hyperlink fxHyMusic;
    @FXML protected ListView<TextOverlay> fxLstText;
    @FXML protected ImageView fxTiltShiftImg, fxImgHistogram;
    @FXML protected TextField fxTxtHeight, fxTxtWidth, fxTxtNewText, fxTxtMetaArtist, fxTxtMetaComment, fxTxtMetaCopyright, fxTxtMetaTitle;
    @FXML protected Label fxLblQuality, fxLblExpectedSize, fxLblQualityHint;
    @FXML protected VBox fxVbMain;
    @FXML protected TitledPane fxTpColorAdvanced;

    /**
     * Set while setJob builds the helpers; updateJobMetaDataFromUi checks it so filling the
     * controls does not write back into the job.
     */
    protected boolean isAdjusting;
    protected JobModel job;
    /** The output helper; contentPanel is the same object. */
    protected ListOutputHelper listOutput, contentPanel;
    /** Run after each setJob. */
    protected final ArrayList<Delegs.VoidObserver> obsJobSet = new ArrayList<>();
    /** The editor; videoPlayer is the same object. */
    protected IEditor player, videoPlayer;
    protected SliderWithTextField sldTxtEffectOpacity, sldTxtFlickerThresh, sldTxtFlickerWindow, sldTxtVignette, sldtxtAudioVolume,
            sldtxtBlackpoint, sldtxtCamStrength, sldtxtExposure, sldtxtHighlight, sldtxtHighlightColStr, sldtxtNoise, sldtxtQuality,
            sldtxtRoundedRadius, sldtxtSaturation, sldtxtShadow, sldtxtShadowColStr, sldtxtShake, sldtxtSharpness, sldtxtTemp,
            sldtxtTiltShiftStrength, sldtxtTint, sldtxtWhitePoint;
    protected ListSpeedFpsHelper speedFpsHelper;
    /**
     * The items of fxLstText; each cell is handed this panel.
     */
    protected final ObservableList<TextOverlay> textOverlays = FXCollections.observableArrayList();
    protected EffectsGrid effectSelector;
    protected VideoPlayerKeyHandler videoPlayerKeyHandler;
    protected FilterPanelWatermark watermark;
    protected TiltShiftControl tiltShift;
    /** Job and fixes for which the analysis was last asked, so a declined analysis is not asked again. */
    private String analysisAsked;
    /**
     * A data reset may come from any thread, so the refresh is moved to the UI thread; this one
     * instance is added in setJob and removed in unbind, so it must not be replaced.
     */
    private final Delegs.VoidObserver jobReset = new Delegs.VoidObserver() {
        @Override
        public void invoke() {
            FxTools.runInUiThread(FiltersPanelBase.this::updateUiFromJob);
        }
    };

    protected abstract void closeOpenPops();

    public abstract void fxHandleBtnCopy();

    public abstract void fxHandleBtnPaste();

    public abstract void fxHandleBtnReset();

    protected abstract CutSection getCutSection();

    protected abstract JobParts getJobParts();

    protected abstract PopOver.ArrowLocation getRotatePopupArrowLocation();

    protected abstract void handleCbPresetSelected(String item);

    protected abstract void initCopyPasteHb();

    protected abstract void initSpeedHelper();

    protected abstract boolean isMultiFrameDenoiseAvailable();

    protected abstract void updateJobFromUi();

    public abstract void updateUiFromJob();

    @FXML
    public void initialize() {
        // Arguments of sld: slider step, text step, min, max, default, decimals; e.g. exposure
        // runs from -3 to 3, starts at 0 and shows one decimal.
        sldtxtExposure = sld("sldtxtExposure", 1, 0.1, -3, 3, 0, 1);
        sldtxtQuality = sld("sldtxtQuality", 10, 1, 1, 100, 80, 0);
        sldtxtSharpness = sld("sldtxtSharpness", 5, 0.5, 0, 40, 4, 1);
        sldtxtNoise = sld("sldtxtNoise", 1, 0.1, 0, 10, 1, 1);
        sldtxtShake = sld("sldtxtShake", 10, 1, 1, 100, 25, 0);
        sldtxtSaturation = sld("sldtxtSaturation", 0.25, 0.01, 0, 2, 1, 2);
        sldtxtShadow = sld("sldtxtShadow", 10, 1, 0, 100, 0, 0);
        sldtxtHighlight = sld("sldtxtHighlight", 10, 1, 0, 100, 0, 0);
        sldtxtShadowColStr = sld("sldtxtShadowColStr", 10, 1, 0, 100, 0, 0);
        sldtxtHighlightColStr = sld("sldtxtHighlightColStr", 10, 1, 0, 100, 0, 0);
        sldtxtTemp = sld("sldtxtTemp", 20, 1, -100, 100, 0, 0);
        sldtxtTint = sld("sldtxtTint", 20, 1, -100, 100, 0, 0);
        sldtxtWhitePoint = sld("sldtxtWhitePoint", 5, 1, 0, 40, 0, 0);
        sldtxtBlackpoint = sld("sldtxtBlackpoint", 5, 1, 0, 40, 0, 0);
        sldTxtVignette = sld("sldTxtVignette", 10, 1, 0, 100, 0, 0);
        sldTxtFlickerThresh = sld("sldTxtFlickerThresh", 10, 1, 1, 100, 40, 0);
        sldTxtFlickerWindow = sld("sldTxtFlickerWindow", 1, 1, 1, 12, 2, 0);
        sldTxtEffectOpacity = sld("sldTxtEffectOpacity", 0.1, 0.01, 0, 1, 1, 2);
        sldtxtTiltShiftStrength = sld("sldtxtTiltShiftStrength", 10, 1, 0, 100, 50, 0);
        sldtxtRoundedRadius = sld("sldtxtRoundedRadius", 5, 0.5, 0, 50, 5, 1);
        sldtxtCamStrength = sld("sldtxtCamStrength", 0.5, 0.05, 0, 5, 1, 2);
        sldtxtAudioVolume = sld("sldtxtAudioVolume", 0.25, 0.01, 0, 2, 1, 2);

        fxLstText.setItems(textOverlays);
        fxLstText.setCellFactory(lv -> new ListCellTextOverlay(this));
        // 3 columns, and -1 for the default tile size.
        effectSelector = new EffectsGrid(null, 3, -1);

        FxRootControl<FilterPanelWatermark> wm = FxTools.load(FilterPanelWatermark.FXML);
        watermark = wm.controller;
        fxApWatermark.getChildren().add(wm.root);
        watermark.initControls();
        // The watermark controller gets the panel only after its controls are built.
        watermark.setParent(this);

        tiltShift = new TiltShiftControl(this);
        tiltShift.initialize();
        // The tilt-shift preview is redrawn each time its section is attached to a scene, using
        // the current frame at that moment.
        fxApTiltShift.sceneProperty().addListener((o, a, scene) -> {
            if (scene != null) {
                updateTiltShiftPreview();
            }
        });

        CheckBox[] boxes = {fxAudioChkMute, fxChkDeinterlace, fxChkText, fxChkTsHiQ, fxChkTsZoom, fxColorChkAuto, fxColorChkFix,
                fxEffectChkFix, fxFisheyeChkFix, fxFlickerChkFix, fxNoiseChkFix, fxRotChkFix, fxRotChkFlipH, fxRotChkFlipV,
                fxRoundedChkFix, fxShakeChkAdaptive, fxShakeChkFix, fxSharpChkFix, fxSpeedChkFix, fxTiltShiftChkFix, fxWatermarkChk,
                fxChkKeepAspect};
        // List.of rejects null elements, so each of these FXML fields must be injected or
        // initialize fails here.
        List<Control> controls = new ArrayList<>(List.of(boxes));
        for (SliderWithTextField s : sliders()) {
            controls.add(s.fxSlider);
        }
        controls.addAll(List.of(fxCbFormat, fxFisheyeCbCamera, cpShadow.fxColorPicker, cpHighlight.fxColorPicker, cpRoundedCorners.fxColorPicker));
        // Each listed control sends its changes to updateJobFromUi.
        StandardEventsListener.initStandardEvents(controls.toArray(new Control[0]), this::updateJobFromUi);
        // A value change made while not dragging updates the job at once; during a drag nothing is
        // written, and the listener below writes once when the drag ends.
        for (DoubleProperty p : fxColorSldLevels.fxSlider.valueProperties()) {
            p.addListener(o -> {
                if (!fxColorSldLevels.fxSlider.valueChangingProperty().get()) {
                    updateJobFromUi();
                }
            });
        }
        fxColorSldLevels.fxSlider.valueChangingProperty().addListener((o, a, changing) -> {
            if (!changing) {
                updateJobFromUi();
            }
        });
        effectSelector.selectedEffectProperty().addListener(o -> updateJobFromUi());
        // Width and height are taken on Enter or when the field loses focus, not on each
        // keystroke.
        for (TextField t : new TextField[] {fxTxtWidth, fxTxtHeight}) {
            t.setOnAction(e -> updateJobFromUi());
            t.focusedProperty().addListener((o, a, focused) -> {
                if (!focused) {
                    updateJobFromUi();
                }
            });
        }
        // Meta data is written on each keystroke and checkbox change through
        // updateJobMetaDataFromUi, not through updateJobFromUi.
        fxMetaChk.selectedProperty().addListener(o -> updateJobMetaDataFromUi());
        for (TextField t : new TextField[] {fxTxtMetaArtist, fxTxtMetaComment, fxTxtMetaCopyright, fxTxtMetaTitle}) {
            t.textProperty().addListener(o -> updateJobMetaDataFromUi());
        }
        // Key presses on the checkboxes go to the player's key handler once one is set.
        StandardEventsListener.setEventFilter(boxes, KeyEvent.KEY_PRESSED, e -> {
            if (videoPlayerKeyHandler != null) {
                videoPlayerKeyHandler.handle(e);
            }
        });
        initCopyPasteHb();
        enableControls();
    }

    /**
     * place must be the id of an HBox inside fxVbMain; the slider grows to fill it and
     * double-click sets it back to value.
     */
    private SliderWithTextField sld(String place, double step, double textStep, double min, double max, double value, int decimals) {
        SliderWithTextField s = SliderWithTextField.create(step, textStep, min, max, value, 0, true, false, false, decimals);
        s.setDoubleClickDefaultValue(value);
        HBox box = (HBox) fxVbMain.lookup("#" + place);
        HBox.setHgrow(s.fxRoot, Priority.ALWAYS);
        box.getChildren().add(s.fxRoot);
        return s;
    }

    private SliderWithTextField[] sliders() {
        return new SliderWithTextField[] {sldTxtEffectOpacity, sldTxtFlickerThresh, sldTxtFlickerWindow, sldTxtVignette, sldtxtAudioVolume,
                sldtxtBlackpoint, sldtxtCamStrength, sldtxtExposure, sldtxtHighlight, sldtxtHighlightColStr, sldtxtNoise, sldtxtQuality,
                sldtxtRoundedRadius, sldtxtSaturation, sldtxtShadow, sldtxtShadowColStr, sldtxtShake, sldtxtSharpness, sldtxtTemp,
                sldtxtTiltShiftStrength, sldtxtTint, sldtxtWhitePoint};
    }

    /**
     * Shows the job (null clears the panel): camera list, output, speed and effect choosers are
     * built for it, and undo, redo and pastes that reset its data refill the controls.
     */
    public void setJob(JobModel j) {
        // unbind first, so the old job loses jobReset and the old speed helper is dropped before
        // the new job is set.
        unbind();
        job = j;
        if (j != null) {
            try {
                // The finally block clears isAdjusting even if a helper throws.
                isAdjusting = true;
                j.getJob().observersDataReset.add(jobReset);
                // The camera list is emptied before ListCamerasHelper fills it for the new job.
                fxFisheyeCbCamera.getItems().clear();
                new ListCamerasHelper().initCamerasList(fxFisheyeCbCamera, j.getJob());
                // A new output helper is made for each job; listOutput and contentPanel both point
                // to it.
                listOutput = contentPanel = new ListOutputHelper(fxCbFormat, sldtxtQuality, fxLblQuality, fxLblExpectedSize, fxLblQualityHint, j);
                listOutput.init();
                initSpeedHelper();
                effectSelector.createEffectsGrid(j.getJob(), fxApEffectGrid);
            } finally {
                isAdjusting = false;
            }
        }
        // Also runs for a null job, so the controls are filled even when the panel is cleared.
        updateUiFromJob();
        if (j != null && player != null) {
            // The watermark controls are filled only when an editor is set.
            watermark.updateControlsFromJob();
        }
        // Cleared so that the new job can be asked about its analysis.
        analysisAsked = null;
        // Iterates over a copy, so an observer can add or remove observers while it runs.
        for (Delegs.VoidObserver o : new ArrayList<>(obsJobSet)) {
            o.invoke();
        }
    }

    /** Detaches the panel from its job, so it writes into it no more. */
    public void unbind() {
        // The speed and fps controls are taken out of their boxes; initSpeedHelper builds them
        // again for the next job.
        if (speedFpsHelper != null) {
            speedFpsHelper.unbind();
            speedFpsHelper = null;
            fxHboxSpeed.getChildren().clear();
            fxHboxFps.getChildren().clear();
        }
        if (job != null) {
            job.getJob().observersDataReset.remove(jobReset);
            job = null;
        }
    }

    public JobModel getJob() {
        return job;
    }

    public void setEditor(IEditor editor) {
        player = videoPlayer = editor;
    }

    public IEditor getEditor() {
        return player;
    }

    /** Applies the preset's settings to the job and shows them. */
    public void applyPreset(Preset preset) {
        if (job == null) {
            return;
        }
        preset.apply(job.getJob());
        // Order: the preset changes the job, the model is refreshed from it, then the controls,
        // then the preview.
        job.updateFromJob();
        updateUiFromJob();
        refreshPreview();
    }

    protected void refreshPreview() {
        if (player != null) {
            // Delayed, so a burst of changes is folded into fewer redraws.
            player.updateFilterCacheAndShowCurrentFrameDelayed();
        }
    }

    /**
     * The player's current frame whose fixes are this panel's own, so tools editing them through
     * the image change this panel's job or cut section.
     */
    protected Image2Process getPanelImage() {
        // Null when there is no editor, no player or no current frame.
        Image2Process i = player == null || player.getPlayer() == null ? null : player.getPlayer().getCurrentImage();
        if (i == null) {
            return null;
        }
        final JobParts parts = getJobParts();
        // Same frame index, mat and job as the player's frame, but getJobParts returns this
        // panel's parts, so a tool using the image works on the job or cut section this panel
        // edits.
        return new Image2Process(0, i.getFrameIndex(), i.getMat(), i.getJob()) {
            @Override
            public JobParts getJobParts() {
                return parts;
            }
        };
    }

    private void updateTiltShiftPreview() {
        try {
            Image2Process i = getPanelImage();
            if (i != null) {
                tiltShift.updatePreview(i);
            }
        } catch (Exception e) {
            JavaApplication.log(e);
        }
    }

    /** After a pop-over changed the fixes directly: show them, save them, preview them. */
    private void afterToolPopup() {
        updateUiFromJob();
        // The fixes are copied into the controls first, so updateJobFromUi then writes the same
        // values back and with that saves and previews them.
        updateJobFromUi();
    }

    @FXML
    public void fxHandleBtnWbPick() {
        if (job == null || player == null) {
            return;
        }
        FxRootControl<WhiteBalancePickPopup> rc = FxTools.load(WhiteBalancePickPopup.FXML);
        final WhiteBalancePickPopup wb = rc.controller;
        wb.setJobPart(getJobParts().getColor());
        wb.setImageDataProvider(player.getPlayer());
        // When the pop-over closes, the image provider is detached before the controls and job are
        // refreshed.
        new PopOverCreator().createPopOver(fxBtnWbPick, rc.root, wb, () -> {
            wb.unsetImageDataProvider();
            afterToolPopup();
        }, null);
    }

    @FXML
    public void fxHandleBtnRotCrop() {
        Image2Process image = getPanelImage();
        if (job == null || image == null) {
            return;
        }
        FxRootControl<ImageRotateCropPopup> rc = FxTools.load(ImageRotateCropPopup.FXML);
        rc.controller.setArrowLoc(getRotatePopupArrowLocation());
        // The job model is passed only when the panel edits the whole job, i.e. when there is no
        // cut section.
        rc.controller.setImage(image, getCutSection() == null ? job : null);
        new PopOverCreator().createPopOver(fxBtnRotCrop, rc.root, rc.controller, this::afterToolPopup, null);
    }

    @FXML
    public void fxHandleBtnAddText() {
        String t = fxTxtNewText.getText().trim();
        if (job == null || t.isEmpty()) {
            return;
        }
        Job j = job.getJob();
        // The new text gets 0 and Integer.MAX_VALUE as its bounds.
        getJobParts().getText().add(new TextOverlay(j, new FormattedText(j, t), 0, Integer.MAX_VALUE));
        fxTxtNewText.clear();
        textsChanged();
    }

    /** The text list of the fixes changed: show, save and preview it. */
    protected void textsChanged() {
        updateUiFromJob();
        if (job != null) {
            job.getJob().changed(true);
        }
        refreshPreview();
    }

    /** Chooses the music put under the output; cancelling the chooser removes it. */
    @FXML
    public void fxHandleHyMusic() {
        if (job == null) {
            return;
        }
        FileChooser fc = FileChooserManager.createFileChooser(false, false, true);
        File f = fc.showOpenDialog(FxApp.getApp().getMainStage());
        // A cancelled chooser gives null, which removes the music.
        job.getJob().getOutputSettings().setMusicStream(f == null ? null : f.getPath());
        job.getJob().changed(true);
        updateUiFromJob();
    }

    protected void analyzeVideo(boolean wantsShake, boolean wantsHistogram) {
        if (job == null || player == null || job.getJob().isImage() || !getJobParts().needsAnalysis()) {
            return;
        }
        // File name plus the shake and auto-levels flags, e.g. "a.mp4truefalse"; switching a flag
        // gives a new key and asks again, while the same combination is asked only once until
        // setJob clears analysisAsked.
        String key = job.getJob().getFileName() + getJobParts().getShake().isEnabled() + getJobParts().getColor().isAutoLevels();
        if (key.equals(analysisAsked)) {
            return;
        }
        analysisAsked = key;
        // The callback uses the editor that was set when the analysis was asked for, even if
        // setEditor changes it meanwhile.
        final IEditor editor = player;
        Platform.runLater(() -> editor.analyzeVideo(ok -> {
            if (ok) {
                editor.updateFilterCacheAndShowCurrentFrameDelayed();
            }
        }));
    }

    /** Luminance histogram of the current frame. */
    protected void createHistogram() {
        Image2Process i = getPanelImage();
        if (fxImgHistogram == null || i == null || i.getMat() == null || i.getMat().empty()) {
            return;
        }
        Mat grey = new Mat(), hist = new Mat();
        // The frame is taken as BGR and turned into one grey channel.
        Imgproc.cvtColor(i.getMat(), grey, Imgproc.COLOR_BGR2GRAY);
        // 128 bins over 0 to 256, so each bin holds 2 grey levels; the counts are then scaled so
        // the largest bin becomes 60, the image height.
        Imgproc.calcHist(List.of(grey), new MatOfInt(0), new Mat(), hist, new MatOfInt(128), new MatOfFloat(0, 256));
        Core.normalize(hist, hist, 0, 60, Core.NORM_MINMAX);
        Mat img = new Mat(60, 256, CvType.CV_8UC3, new Scalar(40, 40, 40));
        // Bin b is drawn as the 2-pixel column at x = 2b and 2b + 1, rising from the bottom; a bin
        // scaled to 60 fills the whole height.
        for (int b = 0; b < 128; b++) {
            Imgproc.rectangle(img, new Point(2 * b, 60 - hist.get(b, 0)[0]), new Point(2 * b + 1, 60), new Scalar(200, 200, 200), -1);
        }
        fxImgHistogram.setImage(FxCvTools.getImage(img));
    }

    protected void enableControls() {
        for (Node n : new Node[] {fxApColor, fxApEffects, fxApFisheye, fxApFlicker, fxApMeta, fxApNoise, fxApOutput, fxApRotCrop, fxApShake,
                fxApSharp, fxApSpeed, fxApText, fxApTiltShift, fxApWatermark}) {
            // Without a job each section is disabled.
            n.setDisable(job == null);
        }
        // For an image job the audio, music, deinterlace and quality-hint controls are disabled.
        boolean image = job != null && job.getJob().isImage();
        for (Node n : new Node[] {fxAudioChkMute, sldtxtAudioVolume.fxRoot, fxHyMusic, fxChkDeinterlace, fxLblQualityHint}) {
            n.setDisable(image);
        }
    }

    /**
     * Requires a job to be set; there is no null check.
     */
    protected void updateJobFromUiAspectRatio() {
        job.getJob().getOutputSettings().setKeepAspectRatio(fxChkKeepAspect.isSelected());
    }

    protected void updateUiFromJobAspectRatio() {
        fxChkKeepAspect.setSelected(job.getJob().getOutputSettings().isKeepAspectRatio());
    }

    protected void updateJobMetaDataFromUi() {
        if (job == null || isAdjusting) {
            return;
        }
        OutputMeta m = job.getJob().getOutputSettings().getMeta();
        m.setEnabled(fxMetaChk.isSelected());
        m.setArtist(fxTxtMetaArtist.getText());
        m.setComment(fxTxtMetaComment.getText());
        m.setCopyright(fxTxtMetaCopyright.getText());
        m.setTitle(fxTxtMetaTitle.getText());
        // Marks the job changed with false, where the text and music changes use true.
        job.getJob().changed(false);
    }

    /**
     * Requires a job to be set.
     */
    protected void updateJobMetaDataToUi() {
        OutputMeta m = job.getJob().getOutputSettings().getMeta();
        fxMetaChk.setSelected(m.isEnabled());
        fxTxtMetaArtist.setText(m.getArtist());
        fxTxtMetaComment.setText(m.getComment());
        fxTxtMetaCopyright.setText(m.getCopyright());
        fxTxtMetaTitle.setText(m.getTitle());
    }

    /** Links that set the output to the source width or a common smaller one, same aspect. */
    protected void updateRecSizeHyperlinks() {
        fxHbRecSize.getChildren().clear();
        if (job == null || job.getJob().getOriginalSize() == null) {
            return;
        }
        int source = (int) job.getJob().getOriginalSize().width;
        // Example: a 1600 px wide source with a 1600×900 output gives the links 1600×900, 1280×720
        // and 640×360; 1920 is left out as it is not smaller than the source.
        int[] widths = {source, 1920, 1280, 640};
        for (int i = 0; i < widths.length; i++) {
            if (i == 0 || widths[i] < source) {
                // The height keeps the output's aspect, h = round(w × outHeight / outWidth), at
                // least 1; an output width of 0 is counted as 1.
                final int w = widths[i], h = (int) Math.max(1, Math.round(w * (double) job.getOutHeight().get() / Math.max(1, job.getOutWidth().get())));
                Hyperlink link = new Hyperlink(w + "\u00d7" + h);
                link.setOnAction(e -> {
                    fxTxtWidth.setText("" + w);
                    fxTxtHeight.setText("" + h);
                    updateJobFromUi();
                });
                fxHbRecSize.getChildren().add(link);
            }
        }
    }

    /** Tints the colour-strength sliders with their chosen colours. */
    protected void updateSHSliderColors() {
        tint(sldtxtShadowColStr, cpShadow);
        tint(sldtxtHighlightColStr, cpHighlight);
    }

    private static void tint(SliderWithTextField s, ColorPickerControl c) {
        // Color.toString gives "0x" with eight hex digits (RGBA), and replacing "0x" with "#"
        // turns it into a CSS colour.
        s.fxSlider.setStyle("-fx-control-inner-background: " + c.fxColorPicker.getValue().toString().replace("0x", "#") + ";");
    }
}
