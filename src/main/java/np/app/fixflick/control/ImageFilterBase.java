/*
 * Provides shared image-sizing helpers for filter views, each built around an ImageView that the
 * subclass returns from getImageView. downsizeMat shrinks an OpenCV Mat to the view's fit box
 * before it is shown. The two showing-size methods work out how large the image is drawn on screen
 * when it keeps its aspect ratio inside that box.
 */
package np.app.fixflick.control;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import org.op.opencv.CvTools;
import org.op.video.processor.Image2Process;
import org.opencv.core.Mat;

abstract class ImageFilterBase {
    protected Image2Process i2p;
    protected FiltersPanelBase filtPanel;

    protected Mat originalMat = null;
    protected boolean isUpdatingFilters = false;

    protected abstract ImageView getImageView();

    protected Mat downsizeMat(Mat mNew){
        int w1 = mNew.width();
        double w2 = getImageView().getFitWidth();
        int h1 = mNew.height();
        double h2 = getImageView().getFitHeight();
        // Resizes only when the Mat is wider and taller than the fit box: 1920x1080 into 800x600
        // is shrunk, while 1920x500 is returned unchanged. When a resize happens, the passed Mat
        // is released, so callers must use only the returned Mat afterwards.
        if(w1 > w2 && h1 > h2){
            Mat m = CvTools.resize(mNew, CvTools.fitIn(w1, h1, w2, h2));
            CvTools.release(mNew);
            mNew = m;
        }
        return mNew;
    }

    /**
     * Returns 1 when no image is set. If the image is relatively wider than the box, the height
     * comes from the box width: 1600x900 (1.78) in 800x600 (1.33) gives 800 / 1.78 = 450.
     * Otherwise the full fit height is used.
     */
    protected double getImageShowingHeight(){
        Image img = getImageView().getImage();
        if(img == null) return 1;
        double proportion = img.getWidth() / img.getHeight();
        double w = getImageView().getFitWidth();
        double h = getImageView().getFitHeight();
        double fillProportion = w / h;
        double height = h;
        if(proportion >= fillProportion){
            height = Math.min(w / proportion, h);
        }
        return height;
    }

    /**
     * Mirrors getImageShowingHeight. A relatively taller image is limited by the box height:
     * 600x900 (0.67) in 800x600 gives 600 * 0.67 = 400. Otherwise the full fit width is used.
     */
    protected double getImageShowingWidth(){
        Image img = getImageView().getImage();
        if(img == null) return 1;
        double proportion = img.getWidth() / img.getHeight();
        double h = getImageView().getFitHeight();
        double w = getImageView().getFitWidth();
        double fillProportion = w / h;
        double width = w;
        if(proportion < fillProportion){
            width = Math.min(w, h * proportion);
        }
        return width;
    }

    final class SizeValues{
        double width = 0, height = 0;
    }
}
