/*
 * A player variant with a mask image laid over the video. After the base initialization, the
 * mask's fit size and x/y position are bound to the video image's, so the mask stays aligned when
 * the player resizes.
 */
package np.app.fixflick.control;

import javafx.fxml.FXML;
import javafx.scene.image.ImageView;

public class VideoPlayerVWithMask extends VideoPlayerV {
    public static final String FXML = "/np/app/fixflick/view/VideoPlayerWithMask.fxml";

    @FXML
    public ImageView fxImgMask;

    @Override
    public void initialize() {
        super.initialize();

        fxImgMask.fitWidthProperty().bind(fxImgVideo.fitWidthProperty());
        fxImgMask.fitHeightProperty().bind(fxImgVideo.fitHeightProperty());
        fxImgMask.xProperty().bind(fxImgVideo.xProperty());
        fxImgMask.yProperty().bind(fxImgVideo.yProperty());
    }
}
