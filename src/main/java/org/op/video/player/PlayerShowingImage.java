/*
 * Wraps an image shown by the player. addCropPadding can replace it with a version in which the
 * cropped picture sits, scaled, where its crop rectangle lies in the full frame, surrounded by
 * dark grey. paddedCrop records that this replacement happened.
 */
package org.op.video.player;

import javafx.scene.image.Image;

import org.op.tools.numbers.Rectangle4d;
import org.op.video.job.jobparts.JobPartRotate;
import org.op.video.tools.FxCvTools;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class PlayerShowingImage {
    private Image img;
    private boolean paddedCrop;

    public PlayerShowingImage(Image img) {
        this.img = img;
    }

    public Image getImg() {
        return img;
    }

    public boolean isPaddedCrop() {
        return paddedCrop;
    }

    /**
     * Places the cropped picture where its crop rectangle lies in a dark frame targetWidth wide, so
     * that the crop is seen in the whole picture.
     */
    public void addCropPadding(JobPartRotate rotateCrop, int targetWidth) {
        Rectangle4d c = rotateCrop.getCropRect();
        // Nothing changes without a crop, with an empty crop or without an image; paddedCrop then
        // stays false.
        if (c == null || c.w <= 0 || c.h <= 0 || img == null) {
            return;
        }
        Mat m = FxCvTools.getMat(img);
        // The scale makes the picture c.w of targetWidth. For example, with targetWidth 800, c.w
        // 0.5 and 400 columns, s is 1. With 300 rows and c.h 0.5, fullH is 600. Then c.x 0.25 and
        // c.y 0.5 give left 200 and top 300.
        double s = targetWidth * c.w / m.cols();
        int w = Math.max(1, (int) Math.round(m.cols() * s)), h = Math.max(1, (int) Math.round(m.rows() * s));
        int fullH = (int) Math.round(h / c.h);
        Imgproc.resize(m, m, new Size(w, h));
        int left = Math.max(0, (int) Math.round(c.x * targetWidth)), top = Math.max(0, (int) Math.round(c.y * fullH));
        // Math.max keeps the right and bottom borders from going negative when rounding pushes the
        // picture past targetWidth or fullH.
        Core.copyMakeBorder(m, m, top, Math.max(0, fullH - top - h), left, Math.max(0, targetWidth - left - w), Core.BORDER_CONSTANT,
                new Scalar(40, 40, 40, 255));
        img = FxCvTools.getImage(m);
        // Set only after the padded image replaced img.
        paddedCrop = true;
    }
}
