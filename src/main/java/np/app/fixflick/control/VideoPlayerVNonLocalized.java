/*
 * The same player as VideoPlayerV, paired with a separate non-localized FXML layout.
 */
package np.app.fixflick.control;

public class VideoPlayerVNonLocalized extends VideoPlayerV {
    public static final String FXML = "/np/app/fixflick/view/VideoPlayerNonLocalizedFxml.fxml";
}
