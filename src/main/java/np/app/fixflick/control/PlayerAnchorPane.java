/*
 * Base of the player panes: it holds a video player controller and the job, and subclasses supply
 * the frame drawing and the image views. initImageDataProviding must be called once the main image
 * view exists; only then are image observers fed from pointer events. resume casts this pane to
 * VideoPlayerUi, so subclasses that call it must implement that interface.
 */
package np.app.fixflick.control;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.fxml.FXML;
import javafx.geometry.Bounds;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;

import np.app.fixflick.model.JobModel;

import org.op.video.player.VideoPlayerC;
import org.op.video.player.VideoPlayerUi;
import org.op.video.processor.Image2Process;

/**
 * Base of the players. While observers are registered, moving over the picture hands them the
 * 5x5 pixel region of the unfiltered frame under the pointer, and a click confirms it.
 */
public abstract class PlayerAnchorPane extends AnchorPane implements IImageDataProvider {
    private static final int PICK = 5;

    @FXML public ImageView fxImgLoad;

    protected final VideoPlayerC vpc = new VideoPlayerC();
    protected JobModel job;
    protected boolean isPreviewFilters = true;
    /**
     * A copy-on-write list lets observers be added or removed while they are being notified.
     */
    private final List<ImageObserver> imageObservers = new CopyOnWriteArrayList<>();

    public abstract void setJob(JobModel job);

    public abstract Image2Process getCurrentImage();

    public abstract Image getShowingImageOriginal();

    protected abstract void applyFilters();

    protected abstract ImageView getMainImageView();

    protected abstract void updateFiltersQuick();

    public void setPreviewFilters(boolean isPreviewFilters) {
        this.isPreviewFilters = isPreviewFilters;
    }

    /** Shows the current frame again with the job's current fixes. */
    public void updateFilters() {
        applyFilters();
    }

    /** After a stop: this player takes the controller again and shows its frame. */
    public void resume() {
        if (job != null) {
            // The controller is handed back to this pane before it asks for the next frame, so the
            // frame is drawn here.
            vpc.setUi((VideoPlayerUi) this);
            vpc.showNextFrame((VideoPlayerUi) this, true);
        }
    }

    @Override
    public void addImageDataObserver(ImageObserver observer) {
        imageObservers.add(observer);
    }

    @Override
    public void removeImageDataObserver(ImageObserver observer) {
        imageObservers.remove(observer);
    }

    protected void initImageDataProviding() {
        final ImageView view = getMainImageView();
        view.addEventHandler(MouseEvent.ANY, e -> {
            Image img = getShowingImageOriginal();
            // An image narrower or shorter than 5 pixels cannot hold the region, so events are
            // ignored; events are also ignored when there are no observers.
            if (imageObservers.isEmpty() || img == null || img.getWidth() < PICK || img.getHeight() < PICK) {
                return;
            }
            // A click only confirms and does not send a new region.
            if (e.getEventType() == MouseEvent.MOUSE_CLICKED) {
                for (ImageObserver o : imageObservers) {
                    o.confirm();
                }
            } else if (e.getEventType() == MouseEvent.MOUSE_MOVED || e.getEventType() == MouseEvent.MOUSE_DRAGGED) {
                Bounds b = view.getLayoutBounds();
                // With the view 400 wide, the image 800 wide and the pointer at x 100: 100 / 400 *
                // 800 - 2 = 198, so the region spans 198..202, centred on pixel 200. Near an edge
                // the start is clamped to 0..width-5.
                int x = (int) Math.max(0, Math.min(img.getWidth() - PICK, e.getX() / b.getWidth() * img.getWidth() - PICK / 2));
                int y = (int) Math.max(0, Math.min(img.getHeight() - PICK, e.getY() / b.getHeight() * img.getHeight() - PICK / 2));
                // The 5x5 pixels at x, y are copied from the unfiltered frame into a new image
                // shared by all observers.
                Image region = new WritableImage(img.getPixelReader(), x, y, PICK, PICK);
                for (ImageObserver o : imageObservers) {
                    o.setImage(region);
                }
            }
        });
    }
}
