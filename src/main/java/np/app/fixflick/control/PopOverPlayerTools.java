/*
 * Tool pop-over for a video player. setPlayer must run first: it mirrors the player's crop-padding
 * flag into its checkbox and enables audio export only when the job has audio. After that, each
 * button or checkbox acts directly on that player. Nothing is bound, so closing needs no cleanup.
 */
package np.app.fixflick.control;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.AnchorPane;

import np.app.fixflick.tools.AudioExport;

import org.controlsfx.control.PopOver;
import org.op.tools.fx.controls.popover.IPopOverCloseable;
import org.op.tools.fx.controls.popover.PopOverCreator;
import org.op.video.converting.VideoAudioExtractor;

/**
 * The player's tools: save the shown frame, export the sound, show the crop in the whole picture,
 * warn when the preview is slower than real time.
 */
public class PopOverPlayerTools extends AnchorPane implements IPopOverCloseable {
    @FXML public Button fxBtnExportAudio;
    @FXML public Button fxBtnClose;
    @FXML public CheckBox fxChkPadCrop;
    @FXML public CheckBox fxChkRealtimeWarning;

    private VideoPlayerV player;

    protected void setPlayer(VideoPlayerV player) {
        this.player = player;
        fxChkPadCrop.setSelected(player.isPadCropArea());
        // Disabled when the job has no video info yet or the video carries no audio.
        fxBtnExportAudio.setDisable(player.getJob().getVideoInfo() == null || player.getJob().getVideoInfo().getAudio() == null);
    }

    @FXML
    public void fxHandleBtnSaveFrame() {
        // Closes this and any other open pop-over before the action starts.
        PopOverCreator.closeAllPops();
        player.saveFrame();
    }

    @FXML
    public void fxHandleBtnExportAudio() {
        PopOverCreator.closeAllPops();
        // The extractor is built on the player's current job, so the sound exported is that of the
        // video being shown.
        new AudioExport().export(new VideoAudioExtractor(player.getJob()));
    }

    @FXML
    public void fxHandleChkPadCrop() {
        player.setPadCropArea(fxChkPadCrop.isSelected());
        // The new flag only takes effect once the player's filters are rebuilt, hence the update
        // right after setting it.
        player.updateFilters();
    }

    @FXML
    public void fxHandleChkRealtimeWarning() {
        player.setShowNonRealtimeWarning(fxChkRealtimeWarning.isSelected());
    }

    @Override
    public void closePopOver() {
    }

    @Override
    public PopOver.ArrowLocation getArrowLocation() {
        return PopOver.ArrowLocation.BOTTOM_RIGHT;
    }

    @Override
    public Button getCancelButton() {
        return null;
    }

    @Override
    public Button getCloseButton() {
        return fxBtnClose;
    }

    @Override
    public boolean isNoArrow() {
        return false;
    }
}
