/*
 * A JavaFX video player controller on top of VideoPlayerBase that drives the shared playback
 * controller vpc and reports state to an attached VideoEditor. The constructor installs the key
 * handler and takes its preview width from PerformanceChecker, either at once or when that
 * calculation finishes. FXML initialize wires the slider's focus and tooltip handling before
 * calling the base initialize. setJob registers this player as vpc's UI, resets the slider and
 * jumps to the job's saved frame. Play and sound state changes update the button icons on the FX
 * thread, and updateFilters re-registers the player with vpc and forces sound off under speed
 * fixing.
 */
package np.app.fixflick.control;

import java.io.File;
import java.util.HashMap;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.stage.FileChooser;
import javafx.stage.Screen;

import np.app.fixflick.FileChooserManager;
import np.app.fixflick.model.JobModel;

import javafx.scene.control.skin.SliderSkin;

import org.controlsfx.control.PopOver;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxDialogs;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.JavaFxApplication;
import org.op.tools.fx.controls.popover.PopOverCreator;
import org.op.tools.fx.controls.popover.PopOverTooltipText;
import org.op.tools.misc.StringTools;
import org.op.tools.observers.Delegs;
import org.op.video.analyzer.PerformanceChecker;
import org.op.video.job.JobTools;
import org.op.video.player.PlayerShowingImageSet;
import org.op.video.processor.ffmpeg.VideoPlayerFrameSaver;

public class VideoPlayerV extends VideoPlayerBase{
    public static final String FXML = "/np/app/fixflick/view/VideoPlayerFxml.fxml";
    /**
     * Evaluated once when the class is first used, together with the icons below, so
     * JavaFxApplication.getApp() must already return a JavaFxApplication by then. Small screens
     * get the "-lores" icon files.
     */
    private static String resolutionSuffix = ((JavaFxApplication) JavaFxApplication.getApp()).isScreenResHdOrSmaller() ? "-lores" : "";
    public static Image IMG_PLAY = new Image(VideoPlayerV.class.getResource("/np/app/fixflick/img/icon2-play" + resolutionSuffix + ".png").toExternalForm());
    public static Image IMG_PAUSE = new Image(VideoPlayerV.class.getResource("/np/app/fixflick/img/icon2-pause" + resolutionSuffix + ".png").toExternalForm());
    public static Image IMG_SOUND_ON = new Image(VideoPlayerV.class.getResource("/np/app/fixflick/img/icon2-sound" + resolutionSuffix + ".png").toExternalForm());
    public static Image IMG_SOUND_OFF = new Image(VideoPlayerV.class.getResource("/np/app/fixflick/img/icon2-nosound" + resolutionSuffix + ".png").toExternalForm());

    @FXML
    public Label fxLblTimestamp;
    @FXML
    public Label fxLblOutOfSync;
    @FXML
    public Label fxLblPopOver;
    @FXML
    public Button fxBtnPlayPause;
    @FXML
    public Button fxBtnMute;
    @FXML
    public Button fxBtnTools;

    private VideoEditor videoEditor = null;
    private boolean soundOn = true;

    private VideoPlayerKeyHandler keyHandler;
    PopOverTooltipText tooltip = null;

    @FXML
    public HBox fxHboxImg;
    /**
     * Holds the icon last set on each button, compared by reference so that setButtonImage is
     * skipped when the icon would not change.
     */
    private HashMap<Button, Image> buttonImages = new HashMap<>();
    private boolean playingInRealtime = true;
    /**
     * Timestamp used to refresh the out-of-sync label at most once every 500 ms.
     */
    private long lastSyncCheckTime = 0;
    private boolean soundInitialized = false;
    private boolean playingSound = false;
    private boolean showNonRealtimeWarning = true;
    /**
     * Last recommended size received from PerformanceChecker; -1 until one arrives, so the first
     * real value is always applied.
     */
    private int recVideoSize = -1;
    /**
     * Default preview width, used until PerformanceChecker supplies a recommended size.
     */
    private int previewWidth = 480;

    public VideoPlayerV(){
        keyHandler = new VideoPlayerKeyHandler(this);

        // A positive size means the performance check has already finished. Otherwise the observer
        // applies the size once obsCalcDone fires.
        if(PerformanceChecker.getInstance().getRecVideoSize() > 0)
            loadPreviewWidth(PerformanceChecker.getInstance().getRecVideoSize());
        else {
            PerformanceChecker.getInstance().obsCalcDone.add(new Delegs.VoidObserver() {
                @Override
                public final void invoke() {
                    loadPreviewWidth(PerformanceChecker.getInstance().getRecVideoSize());
                }
            });
        }
    }

    @FXML
    public
    void fxHandleBtnMute(){
        // While filters are previewed with speed fixing on and an output speed other than 1.0,
        // pressing mute always leaves sound off. For example, with an output speed of 2.0 the
        // result is false whatever soundOn was. In all other cases the button toggles sound.
        soundOn = isPreviewFilters && job.getFixSpeed().get() && job.getOutSpeed().get() != 1.0 ? false : !soundOn;
        vpc.setSound(soundOn);
    }

    @FXML
    public void fxHandleBtnTools() {
        // A new tools pop-over is loaded on every click and is given this player as its target.
        FxRootControl<PopOverPlayerTools> fxRoot = FxTools.load("/np/app/fixflick/view/PopOverPlayerTools.fxml");
        PopOverPlayerTools controller = fxRoot.controller;
        controller.setPlayer(this);
        PopOverCreator p = new PopOverCreator();
        p.createPopOver(fxBtnTools, fxRoot.root, controller, null, null);
    }

    @FXML
    public void fxHandleKeyPressed(KeyEvent ke){
       keyHandler.handle(ke);
    }

    /**
     * setJob sets the slider maximum to 1, so the value is a fraction of the job. For example, a
     * value of 0.5 over 1000 frames labels frame 500, while the thumb is being dragged.
     */
    @FXML
    public void fxHandleSliderMouseDragged(){
        double v = fxSlider.getValue();
        v *= vpc.getJobFramesCount();
        v /= fxSlider.getMax();
        v = Math.round(v);
        updateLabel((int) v);
    }

    public int getNrFrameToFetchBeforeCurrent() {
        return 25;
    }

    public int getPrefVideoWidth() {
        return this.previewWidth;
    }

    /**
     * Produces the job time string followed by the frame number, for example "... (#120)".
     */
    @Override
    public String getTooltipText(int frameNumber) {
        String s = JobTools.getTimeString(frameNumber, getJob(), true);
        return s + " (#" + frameNumber + ")";
    }

    @Override
    public VideoEditor getVideoEditor(){
        return videoEditor;
    }

    @Override
    public void handlePlayerResized() {
        // Deferred so that the editor's resize handling runs on the FX application thread.
        Platform.runLater(new Runnable(){
            @Override
            public void run() {
                videoEditor.handlePlayerResized();
            }
        });
    }

    /**
     * With no vpc the player counts as realtime. The label is refreshed at most every 500 ms, so a
     * change inside that window shows only on a later call. Any exception is ignored.
     */
    public void handlePlayingInRealtime(boolean playingInRealtime){
        try {
            if(vpc == null) playingInRealtime = true;
            this.playingInRealtime = playingInRealtime;
            if(System.currentTimeMillis() - lastSyncCheckTime > 500) {
                lastSyncCheckTime = System.currentTimeMillis();
                if(fxLblOutOfSync != null)
                    fxLblOutOfSync.setVisible(!this.playingInRealtime && showNonRealtimeWarning);
            }
        } catch(Exception e){
        }
    }

    @Override
    protected void hideEditorLoaderImage() {
        videoEditor.hideLoaderImage();
    }

    public void hideLoadingImage(){
        Platform.runLater(new Runnable(){
            @Override
            public void run() {
                videoEditor.hideLoaderImage();
            }
        });
    }

    @Override
    @FXML
    public void initialize(){
        super.setIsLoading(false);

        // Whenever the slider gains focus, focus is passed on to the video image.
        this.fxSlider.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue observable, Boolean oldValue, Boolean newValue) {
                if(newValue)
                    fxImgVideo.requestFocus();
            }
        });

        tooltip = new PopOverTooltipText(fxLblTimestamp, PopOver.ArrowLocation.RIGHT_CENTER);

        this.fxSlider.addEventHandler(MouseEvent.MOUSE_ENTERED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                try {
                    // Takes skin child 1 to be the slider thumb. If that lookup fails, the stack
                    // trace is printed and the tooltip is not opened.
                    SliderSkin skin = (SliderSkin) fxSlider.getSkin();
                    StackPane thumb = (StackPane) skin.getChildren().get(1);
                    tooltip.setNodeToPressWhenClosing(thumb);
                    tooltip.handleMouseEntered();
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        });
        this.fxSlider.addEventHandler(MouseEvent.MOUSE_EXITED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                tooltip.handleMouseExited();
            }
        });

        // The base initialize runs last, after this player's listeners and tooltip are in place.
        super.initialize();
    }

    public boolean isAudioPlay() {
        return true;
    }

    public void saveFrame(){
        try {
            // Playback stops while the dialog is open. A failed save is shown to the user. The
            // finally block resumes playback whether the save succeeds, fails or is cancelled.
            stop();
            FrameSaverFileChooser fileChooser = new FrameSaverFileChooser();
            FileChooser fc = fileChooser.createFileChooser();
            File file = fc.showSaveDialog(((JavaFxApplication) JavaApplication.getApp()).getMainStage());

            if (file != null) {
                // Saves the frame before the current showing index, clamped at 0, as
                // updateTooltipAndLabel does. A showing index of 1 saves frame 0. A cancelled
                // dialog returns null and nothing is saved.
                new VideoPlayerFrameSaver().saveFrame(job.getJob(), Math.max(0, getShowingFrameIndex() - 1), isPreviewFilters, file);
                FileChooserManager.saveOpenedDir(file, 63);
            }
        } catch (Exception e){
            JavaApplication.log(e);
            FxDialogs.error(((JavaFxApplication) JavaApplication.getApp()).getMainStage(), JavaApplication.getLabel("saveframe"),
                    JavaApplication.getLabel("saveframeerr") + e.getMessage());
        } finally {
            resume();
        }
    }

    @Override
    public void seekAudio() {
        vpc.seekAudio();
    }

    @Override
    public void setImage(PlayerShowingImageSet imageSet) {
        super.setImage(imageSet);
        // The export range is refreshed only once an editor has been attached.
        if(videoEditor != null) {
            videoEditor.updateExportOor();
        }
    }

    @Override
    public void setIsPlaying(final boolean play, boolean mayExtractThumbnails){
        // Starting playback cancels thumbnail extraction. Pausing starts it only when
        // mayExtractThumbnails is true.
        if(videoEditor != null) {
            if (play)
                videoEditor.cancelThumbnailExtraction();
            else if(mayExtractThumbnails){
                videoEditor.startThumbnailExtraction();
            }
        }

        Platform.runLater(new Runnable(){
            @Override
            public void run() {
                // isPlaying changes only when this task runs, so code on other threads reads the
                // old value until then. Pausing also hides the out-of-sync label.
                isPlaying = play;
                if (isPlaying){
                    if (buttonImages.get(fxBtnPlayPause) != IMG_PAUSE) {
                        FxTools.setButtonImage(fxBtnPlayPause, IMG_PAUSE);
                        buttonImages.put(fxBtnPlayPause, IMG_PAUSE);
                    }
                } else{
                    if (buttonImages.get(fxBtnPlayPause) != IMG_PLAY) {
                        FxTools.setButtonImage(fxBtnPlayPause, IMG_PLAY);
                        buttonImages.put(fxBtnPlayPause, IMG_PLAY);
                    }
                    if(null != fxLblOutOfSync) fxLblOutOfSync.setVisible(false);
                }
            }
        });
    }

    public void setIsPlayingSound(final boolean sound) {
        // Returns early only for a repeated value after the first call, so the first call always
        // sets the mute icon.
        if(sound == playingSound && soundInitialized) return;
        playingSound = sound;
        soundInitialized = true;

        Platform.runLater(new Runnable(){
            @Override
            public void run() {
                if (sound){
                    if (buttonImages.get(fxBtnMute) != IMG_SOUND_ON) {
                        FxTools.setButtonImage(fxBtnMute, IMG_SOUND_ON);
                        buttonImages.put(fxBtnMute, IMG_SOUND_ON);
                    }
                } else{
                    if (buttonImages.get(fxBtnMute) != IMG_SOUND_OFF) {
                        FxTools.setButtonImage(fxBtnMute, IMG_SOUND_OFF);
                        buttonImages.put(fxBtnMute, IMG_SOUND_OFF);
                    }
                }
            }
        });
    }

    @Override
    public void setJob(JobModel j) {
        super.setJob(j);
        vpc.stop();
        vpc.setUi(this);
        aspectRatio = (float) (job.getJob().getOriginalSize().width / job.getJob().getOriginalSize().height);
        fxSlider.setMax(1);
        fxSlider.setValue(0);

        double w = job.getJob().getOriginalSize().width;
        double h = job.getJob().getOriginalSize().height;

        // The initial fit height is 60% of the primary screen height, capped at the video height.
        // The bindings below then make the fit size follow fxHboxImg.
        double percentage = 0.6;
        h = Screen.getPrimary().getBounds().getHeight() * percentage;

        fxImgVideo.setFitWidth(w);
        fxImgVideo.setFitHeight(Math.min(h, job.getJob().getOriginalSize().height));

        fxImgVideo.fitWidthProperty().bind(fxHboxImg.widthProperty());
        fxImgVideo.fitHeightProperty().bind(fxHboxImg.heightProperty());

        // Playback resumes at the frame stored on the job.
        goToFrame(j.getJob().getPlayerCurrentFrame(), false);
    }

    /**
     * Acts only when the width changes. Filters are refreshed only while vpc is driving this
     * player.
     */
    public void setPreviewWidth(int pW){
        if(previewWidth != pW) {
            previewWidth = pW;
            vpc.setPreviewWidth(this);

            if(vpc.getUi() == this)
                super.updateFilters();
        }
    }

    /**
     * Repeated sizes are ignored, so a second notification with the same value does nothing.
     */
    private void loadPreviewWidth(int width){
        if(this.recVideoSize != width) {
            this.recVideoSize = width;
            setPreviewWidth(this.recVideoSize);
        }
    }

    public void setShowNonRealtimeWarning(boolean showNonRealtimeWarning) {
        this.showNonRealtimeWarning = showNonRealtimeWarning;
    }

    public void setVideoEditor(VideoEditor videoEditor){
        this.videoEditor = videoEditor;
    }

    @Override
    protected void setVolumeLater() {

    }

    /**
     * Returns the playing state that a toggle would produce: true when paused, false when playing.
     */
    @Override
    protected boolean switchIsPlaying() {
        return !isPlaying ? true : false;
    }

    @Override
    public void updateFilters() {
        // Makes this player vpc's UI again before the next frame is requested. The frame request
        // is told whether playback is paused.
        vpc.setUi(this);
        vpc.showNextFrame(this, !isPlaying);
        // While speed fixing is on with an output speed other than 1.0, sound is turned off, and
        // vpc is told only if it was on.
        if(job != null && job.getFixSpeed() != null && job.getFixSpeed().get() && job.getOutSpeed().get() != 1.0 && vpc != null){
            if(soundOn) {
                soundOn = false;
                vpc.setSound(soundOn);
            }
        }
        super.updateFilters();
    }

    public void updateLabel(int showIdx){
        // Converts a frame index to milliseconds. For example, frame 75 at 25 fps gives 3000 ms.
        int ms = (int) (showIdx / getFps(false) * 1000);
        String s = StringTools.getMsToTimeString(ms);
        this.fxLblTimestamp.setText(s);
    }

    @Override
    protected void updateTooltipAndLabel() {
        // Shows the frame before vpc's showing index, clamped at 0, the same index that saveFrame
        // uses.
        int showIdx = Math.max(0, vpc.getShowFrameIndex() - 1);
        String s = getTooltipText(showIdx);
        tooltip.setText(s);
        updateLabel(showIdx);
    }
}
