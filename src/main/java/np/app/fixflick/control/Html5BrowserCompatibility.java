/*
 * Fills an HBox with one logo and label pair for each of seven browsers. Each label shows the
 * minimum browser version that Html5VideoCodecCompatibility reports for the chosen set of output
 * codecs, or a red "n/a" when it reports none. The logo map is static and filled on the first
 * call, so every instance shares it.
 */
package np.app.fixflick.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

import org.op.tools.fx.ImageLibrary;
import org.op.video.html5.Html5VideoCodecCompatibility;
import org.op.video.job.codec.CodecH264Mp4;
import org.op.video.job.codec.CodecOgg;
import org.op.video.job.codec.CodecWebm;
import org.op.video.job.codec.OutputCodec;

public class Html5BrowserCompatibility {

  /**
   * Keyed by the same browser names that show passes to getCompatibleVersion. A name missing here
   * yields a null image for that row.
   */
  private static final HashMap<String, Image> logoImages = new HashMap<>();

  public void show(final HBox parent, final boolean h264, final boolean webm, final boolean ogg) {
    if (logoImages.size() == 0) {
      logoImages.put("Android", ImageLibrary.IMG_LOGO_ANDROID);
      logoImages.put("Chrome", ImageLibrary.IMG_LOGO_CHROME);
      logoImages.put("Edge", ImageLibrary.IMG_LOGO_EDGE);
      logoImages.put("Firefox", ImageLibrary.IMG_LOGO_FIREFOX);
      logoImages.put("Internet Explorer", ImageLibrary.IMG_LOGO_INTERNETEXPLORER);
      logoImages.put("Opera", ImageLibrary.IMG_LOGO_OPERA);
      logoImages.put("Safari", ImageLibrary.IMG_LOGO_SAFARI);
    }
    // Clearing first lets repeated calls replace the rows instead of appending to them.
    parent.getChildren().clear();
    // Holds one codec for each true flag, in H.264, WebM, Ogg order, and is empty when all three
    // flags are false.
    ArrayList<OutputCodec> providedFormats = new ArrayList<>();
    if (h264) {
      providedFormats.add(new CodecH264Mp4());
    }
    if (webm) {
      providedFormats.add(new CodecWebm());
    }
    if (ogg) {
      providedFormats.add(new CodecOgg());
    }
    addCompatibilityRow(parent, "Android", providedFormats);
    addCompatibilityRow(parent, "Chrome", providedFormats);
    addCompatibilityRow(parent, "Edge", providedFormats);
    addCompatibilityRow(parent, "Firefox", providedFormats);
    addCompatibilityRow(parent, "Internet Explorer", providedFormats);
    addCompatibilityRow(parent, "Opera", providedFormats);
    addCompatibilityRow(parent, "Safari", providedFormats);
  }

  private void addCompatibilityRow(final HBox box, final String browser, final List<OutputCodec> providedFormats) {
    String minimumVersion = Html5VideoCodecCompatibility.getCompatibleVersion(browser, providedFormats);
    Image logo = logoImages.get(browser);
    ImageView imageView = new ImageView(logo);
    imageView.setFitHeight(16);
    imageView.setFitWidth(16);
    // Keeps the logo's proportions inside the 16x16 box.
    imageView.setPreserveRatio(true);
    box.getChildren().add(imageView);
    Tooltip.install(imageView, new Tooltip(browser));
    Label browserLabel = new Label();
    box.getChildren().add(browserLabel);
    // A null result means no version of this browser plays any provided format.
    if (minimumVersion != null) {
      browserLabel.setText(minimumVersion);
    } else {
      browserLabel.setText("n/a");
      browserLabel.setStyle("-fx-text-fill: red;");
    }
  }
}
