/*
 * Shared row logic for job lists that show a photo thumbnail or a video mini player. showDetails
 * calls unbind and then bind, which swaps the container's content: a video uses a player loaded
 * once per row and reused for every later job, a photo uses a single image view. Photo previews
 * are made in a worker and applied only if they are still the latest request for the same job.
 * initRangeSlider ties a slider, created on first use, two-way to a model of the first cut
 * section; each frame change calls updateExpectedSizeUi, and unbind stops the player and releases
 * that binding.
 */
package np.app.fixflick.control;

import java.io.File;

import javafx.beans.InvalidationListener;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Hyperlink;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import np.app.fixflick.model.CutSectionModel;
import np.app.fixflick.model.JobModel;

import org.op.tools.fx.FxBrowser;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.controls.controlsfx.RangeSlider;
import org.op.video.job.CutSection;

/**
 * Row with the path link, a thumbnail (photos) or mini player (videos) in fxHboxTnContainer, and a
 * range slider on the first cut section of videos. The player stops when the pointer leaves the
 * row.
 */
public abstract class ListWidgetJobsViewWithCutSection extends ListWidgetJobsView {
    @FXML public Hyperlink fxHyPath;
    @FXML public HBox fxHbRange;

    private final ImageView tnView = new ImageView();
    private VideoPlayerBase player;
    private Node playerRoot;
    private RangeSlider rangeSlider;
    private CutSectionModel cutSectionModel;
    /**
     * Counts thumbnail requests, so a worker result is applied only if no later request has
     * started.
     */
    private int tnRequest;
    private final InvalidationListener rangeListener = o -> updateExpectedSizeUi();

    protected abstract String getPlayerFxmlFile();

    protected abstract void updateExpectedSizeUi();

    /** Opens the folder of the file. */
    @FXML
    public void fxHandleHyPath() {
        // The file name is made absolute before taking its parent, so a relative name still yields
        // a folder.
        FxBrowser.navigate(new File(job.getJob().getFileName()).getAbsoluteFile().getParentFile().toURI().toString());
    }

    @Override
    protected void bind() {
        super.bind();
        if (job == null) {
            return;
        }
        HBox box = (HBox) fxRoot.lookup("#fxHboxTnContainer");
        boolean video = !job.getJob().isImage();
        fxHbRange.setVisible(video);
        // Not managed as well as hidden, so the range row of a photo takes no space.
        fxHbRange.setManaged(video);
        if (video) {
            // The player and its pointer-exit handler are set up only once per row; later jobs
            // reuse them, so the handler is never added twice.
            if (player == null) {
                FxRootControl<VideoPlayerBase> f = FxTools.load(getPlayerFxmlFile());
                player = f.controller;
                playerRoot = f.root;
                fxRoot.addEventHandler(MouseEvent.MOUSE_EXITED, e -> stopPlayer());
            }
            box.getChildren().setAll(playerRoot);
            player.setJob(job);
        } else {
            // Photos fit into 200x140 with their proportions kept.
            tnView.setFitWidth(200);
            tnView.setFitHeight(140);
            tnView.setPreserveRatio(true);
            box.getChildren().setAll(tnView);
        }
    }

    @Override
    protected void unbind() {
        super.unbind();
        // The player is stopped before the job changes, so it does not keep playing the previous
        // job.
        stopPlayer();
        unbindRange();
    }

    private void unbindRange() {
        if (cutSectionModel != null) {
            rangeSlider.lowValueProperty().unbindBidirectional(cutSectionModel.startFrameProperty());
            rangeSlider.highValueProperty().unbindBidirectional(cutSectionModel.endFrameProperty());
            cutSectionModel.startFrameProperty().removeListener(rangeListener);
            cutSectionModel.endFrameProperty().removeListener(rangeListener);
            cutSectionModel = null;
        }
    }

    public void stopPlayer() {
        if (player != null && player.getController().isPlaying()) {
            player.stop();
        }
    }

    /**
     * Photos get their preview made in a worker; videos show their current frame again with the
     * fixes.
     */
    @Override
    public void updateThumbnail() {
        if (job == null) {
            return;
        }
        if (!job.getJob().isImage()) {
            if (player != null) {
                player.getController().applyFilters();
            }
            return;
        }
        final JobModel jm = job;
        // Two quick changes give requests 1 and 2; if the worker of request 1 finishes last, its
        // image is dropped because the counter is already 2.
        final int req = ++tnRequest;
        final Image[] img = new Image[1];
        FxTools.runInWorker(() -> img[0] = getImage(jm.getJob()), () -> {
            // The job check also drops a result when the row has moved on to another job in the
            // meantime.
            if (req == tnRequest && jm == job) {
                tnView.setImage(img[0]);
            }
        });
    }

    /**
     * Binds the range slider to the first cut section of the video, once per section. Releasing a
     * thumb shows its frame in the player.
     */
    protected void initRangeSlider() {
        if (job == null || job.getJob().isImage()) {
            return;
        }
        // Only the first cut section is shown; a video job must hold at least one.
        CutSection cs = job.getJob().getCutSections().get(0);
        // The same section object is already bound, so repeated calls do not rebind.
        if (cutSectionModel != null && cutSectionModel.getCutSection() == cs) {
            return;
        }
        unbindRange();
        if (rangeSlider == null) {
            // Starts at 0..1; the real maximum and values are set by updateCutSectUiFromModel.
            rangeSlider = new RangeSlider(0, 1, 0, 1);
            HBox.setHgrow(rangeSlider, Priority.ALWAYS);
            fxHbRange.getChildren().add(rangeSlider);
            rangeSlider.lowValueChangingProperty().addListener((o, a, changing) -> {
                if (!changing && player != null) {
                    player.goToFrame((int) rangeSlider.getLowValue(), false);
                }
            });
            rangeSlider.highValueChangingProperty().addListener((o, a, changing) -> {
                if (!changing && player != null) {
                    // The high value is treated as one past the last frame, so an end of 100 shows
                    // frame 99.
                    player.goToFrame((int) rangeSlider.getHighValue() - 1, false);
                }
            });
        }
        cutSectionModel = new CutSectionModel(cs, job);
        // Max and values are set in an order the slider accepts before binding, since the binding
        // then copies the model's start and end one at a time and a low above the current high
        // would be clamped.
        updateCutSectUiFromModel();
        rangeSlider.lowValueProperty().bindBidirectional(cutSectionModel.startFrameProperty());
        rangeSlider.highValueProperty().bindBidirectional(cutSectionModel.endFrameProperty());
        cutSectionModel.startFrameProperty().addListener(rangeListener);
        cutSectionModel.endFrameProperty().addListener(rangeListener);
    }

    /** Sets the range from the cut section, in an order the slider never clamps. */
    protected void updateCutSectUiFromModel() {
        if (cutSectionModel == null) {
            return;
        }
        int start = cutSectionModel.startFrameProperty().get();
        int end = cutSectionModel.endFrameProperty().get();
        // The maximum is at least the end frame, so an end beyond the frame count is not clamped.
        rangeSlider.setMax(Math.max(job.getJob().getFramesCount(), end));
        // With the slider at 0..1 and a section of 40..90, the start 40 is above the high 1, so
        // high goes to 90 first and low 40 fits. With the slider at 100..200 and a section of
        // 5..50, low goes to 5 first, so setting high to 50 is not clamped by the old low.
        if (start > rangeSlider.getHighValue()) {
            rangeSlider.setHighValue(end);
            rangeSlider.setLowValue(start);
        } else {
            rangeSlider.setLowValue(start);
            rangeSlider.setHighValue(end);
        }
    }
}
