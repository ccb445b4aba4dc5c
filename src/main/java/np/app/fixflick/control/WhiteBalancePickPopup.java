/*
 * A pop-over that shows an image sample from an IImageDataProvider, enlarged, along with its
 * average red, green and blue levels. On confirm it writes automatic white-balance temperature and
 * tint into a JobPartColor. The provider pushes each image through imageObserver, which stores the
 * sample and updates the label and preview. setImageDataProvider registers that observer and
 * unsetImageDataProvider removes it. setJobPart must be called before confirm for any values to be
 * written.
 */
package np.app.fixflick.control;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;

import org.controlsfx.control.PopOver;
import org.op.opencv.wb.WhiteBalanceCalculator;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.controls.popover.IPopOverCloseable;
import org.op.tools.misc.StringTools;
import org.op.video.job.jobparts.JobPartColor;
import org.op.video.tools.FxCvTools;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class WhiteBalancePickPopup extends AnchorPane implements IPopOverCloseable{
    public static final String FXML = "/np/app/fixflick/view/WhiteBalancePickPopup.fxml";

    @FXML public HBox fxContainer;
    @FXML public Button fxBtnClose;
    @FXML public Label fxLblRgb;
    @FXML public ImageView fxImage;

    private final IImageDataProvider.ImageObserver imageObserver = new IImageDataProvider.ImageObserver() {
        @Override
        public final void confirm() {
            // Temperature and tint are written only when both a job part and a sample exist. A
            // failed calculation is logged. The popup closes in every case by firing the close
            // button.
            if(jobPart != null && sampleMat != null) {
                try {
                    // Element 0 of the result is used as temperature and element 1 as tint.
                    int[] tempTint = WhiteBalanceCalculator.calcAutoWhiteBalance(sampleMat);
                    jobPart.setTemp(tempTint[0]);
                    jobPart.setTint(tempTint[1]);
                } catch (Exception e) {
                    JavaApplication.log(e);
                }
            }
            fxBtnClose.fire();
        }

        @Override
        public final void setImage(Image image) {
            try {
                updateSample(image);
                try {
                    Mat m = FxCvTools.getMat(image);
                    // Nearest-neighbour scaling by 30 keeps each sampled pixel as a sharp block,
                    // so a 5x5 sample becomes 150x150. If the conversion fails, the unscaled image
                    // is shown instead.
                    Imgproc.resize(m, m, new Size(m.width() * 30, m.height() * 30), 0, 0, Imgproc.INTER_NEAREST);
                    fxImage.setImage(FxCvTools.getImage(m));
                } catch (Exception e){
                    fxImage.setImage(image);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    private IImageDataProvider imageDataProvider = null;
    private JobPartColor jobPart = null;
    private Mat sampleMat = null;

    public void closePopOver() {

    }

    public PopOver.ArrowLocation getArrowLocation() {
        return PopOver.ArrowLocation.BOTTOM_CENTER;
    }

    public Button getCancelButton() {
        return null;
    }

    public Button getCloseButton() {
        return fxBtnClose;
    }

    public boolean isNoArrow() {
        return true;
    }

    public void setImageDataProvider(IImageDataProvider idp){
        try {
            this.imageDataProvider = idp;
            idp.addImageDataObserver(imageObserver);
        } catch (Exception e) {
        }
    }

    public void setJobPart(JobPartColor jpc){
        this.jobPart = jpc;
    }

    /**
     * Each call replaces sampleMat, so confirm always works on the most recent image.
     */
    private synchronized void updateSample(Image image) {
        sampleMat = FxCvTools.getMat(image);
        Scalar average = Core.mean(sampleMat);

        // Core.mean gives channels in BGR order, so val[2] is red. Each average is shown as a
        // percentage of 255: a mean of 128 reads 50.20%.
        double r = average.val[2] / 255 * 100, g = average.val[1] / 255 * 100, b = average.val[0] / 255 * 100;
        fxLblRgb.setText(new StringBuilder("R: ").append(StringTools.toString(r, 2)).append("%, ").
                append("G: ").append(StringTools.toString(g, 2)).append("%, ").
                append("B: ").append(StringTools.toString(b, 2)).append("%").
                toString());
    }

    /**
     * Exceptions are swallowed, including the case where no provider was ever set.
     */
    public void unsetImageDataProvider(){
        try {
            this.imageDataProvider.removeImageDataObserver(imageObserver);
        } catch (Exception e) {
        }
    }
}
