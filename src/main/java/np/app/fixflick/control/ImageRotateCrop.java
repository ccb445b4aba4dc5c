/*
 * Shows a downsized copy of the frame with a crop rectangle and four corner buttons over it, plus
 * an angle slider, all editing the JobPartRotate of the current Image2Process. Each drag works on
 * a clone of the rectangle saved at mouse press, moved by the total scene offset since then;
 * ImageRotateCropCalculator applies the edge changes and, for corners, the aspect adjustment, and
 * the overlay is then redrawn. Until setImage runs, getCropSettings is null, so drags and the
 * slider change nothing.
 */
package np.app.fixflick.control;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

import org.op.opencv.CvTools;
import org.op.tools.fx.controls.SliderWithTextField;
import org.op.tools.numbers.Rectangle4d;
import org.op.video.job.jobparts.JobPartRotate;
import org.op.video.processor.Image2Process;
import org.op.video.tools.FxCvTools;
import org.opencv.core.Size;

/**
 * Rotation angle and crop rectangle over the frame: the body of the rectangle moves it, the
 * corners resize it (held to the output's aspect ratio when locked).
 */
public class ImageRotateCrop extends FilterControlBase {
    @FXML public ImageView fxImage;
    @FXML public Pane fxPaneCrop;
    @FXML public Region fxRectCrop;
    @FXML public Button fxBtnCropTL, fxBtnCropTR, fxBtnCropBR, fxBtnCropBL;
    @FXML public HBox fxHbAngle;
    @FXML public CheckBox fxChkLock;

    /**
     * Built with this control as its argument; the package-private getters below expose the crop
     * settings, aspect ratio, lock state and corner buttons within the package.
     */
    private final ImageRotateCropCalculator calculator = new ImageRotateCropCalculator(this);
    private SliderWithTextField sldAngle;
    /**
     * Scene position and a clone of the crop rectangle taken at mouse press; pressRect is null
     * between drags, so a drag event with no recorded press does nothing.
     */
    private double pressX, pressY;
    private Rectangle4d pressRect;

    @Override
    protected ImageView getImageView() {
        return fxImage;
    }

    JobPartRotate getCropSettings() {
        return i2p == null ? null : i2p.getJobParts().getRotateCrop();
    }

    /** Width / height of the output. */
    double getAspectRatio() {
        // For example, a 1920x1080 output gives about 1.78.
        Size s = i2p.getJob().getOutputSettings().getOutSize();
        return s.width / s.height;
    }

    boolean isAspectRatioLocked() {
        return fxChkLock.isSelected();
    }

    Button getBtnCropTL() {
        return fxBtnCropTL;
    }

    Button getBtnCropTR() {
        return fxBtnCropTR;
    }

    Button getBtnCropBR() {
        return fxBtnCropBR;
    }

    Button getBtnCropBL() {
        return fxBtnCropBL;
    }

    @FXML
    @Override
    public void initialize() {
        sldAngle = SliderWithTextField.create(45, 0.5, -180, 180, 0, 2, true, false, false, 1);
        sldAngle.setDoubleClickDefaultValue(0);
        HBox.setHgrow(sldAngle.fxRoot, Priority.ALWAYS);
        fxHbAngle.getChildren().add(sldAngle.fxRoot);
        sldAngle.fxSlider.valueProperty().addListener((o, a, v) -> {
            // The equality check keeps setImage's own setValue from writing the same angle back
            // into the settings.
            if (getCropSettings() != null && getCropSettings().getAngle() != v.doubleValue()) {
                getCropSettings().setAngle(v.doubleValue());
            }
        });
        onDrag(fxRectCrop, (dx, dy, r) -> calculator.moveCrop(dx, dy, r));
        // Each corner combines one horizontal and one vertical change: left corners move the left
        // edge, right corners resize the width from the right, top corners move the top edge, and
        // bottom corners resize the height.
        onDrag(fxBtnCropTL, (dx, dy, r) -> {
            calculator.moveLeftEdge(dx, r, false);
            calculator.moveTopEdge(dy, r);
        });
        onDrag(fxBtnCropTR, (dx, dy, r) -> {
            calculator.resizeWidthRight(dx, r, false);
            calculator.moveTopEdge(dy, r);
        });
        onDrag(fxBtnCropBR, (dx, dy, r) -> {
            calculator.resizeWidthRight(dx, r, false);
            calculator.resizeHeight(dy, r);
        });
        onDrag(fxBtnCropBL, (dx, dy, r) -> {
            calculator.moveLeftEdge(dx, r, false);
            calculator.resizeHeight(dy, r);
        });
        fxChkLock.selectedProperty().addListener(o -> {
            // Showing a job's own flag (setImage) neither saves it again nor re-fits its crop.
            if (getCropSettings() != null && getCropSettings().isAspectRatioLocked() != fxChkLock.isSelected()) {
                getCropSettings().setAspectRatioLocked(fxChkLock.isSelected());
                calculator.adjustAspectRatio();
            }
            updateCropRect();
        });
    }

    private interface Drag {
        void moved(double dx, double dy, Rectangle4d rect);
    }

    /** A drag changes a copy of the rectangle the press found; corners then keep the aspect. */
    private void onDrag(final Node node, final Drag drag) {
        // Cloning at press lets every drag event recompute from the same start rather than build
        // on the last step; consuming stops the press bubbling to parent nodes.
        node.addEventHandler(MouseEvent.MOUSE_PRESSED, e -> {
            if (getCropSettings() != null) {
                pressX = e.getSceneX();
                pressY = e.getSceneY();
                pressRect = getCropSettings().getCropRect().clone();
            }
            e.consume();
        });
        node.addEventHandler(MouseEvent.MOUSE_DRAGGED, e -> {
            if (pressRect != null) {
                Rectangle4d r = pressRect.clone();
                // dx and dy are totals since the press, for example a press at x 100 and a drag at
                // x 130 gives dx 30, whatever events came between.
                drag.moved(e.getSceneX() - pressX, e.getSceneY() - pressY, r);
                if (node != fxRectCrop) {
                    // Corner drags then pass the untouched press rectangle and its right and
                    // bottom edges (x 0.2 with w 0.5 gives 0.7) to the aspect adjustment; a drag
                    // on the rectangle's body skips it.
                    calculator.adjustCropForCorner((Button) node, r, pressRect.x + pressRect.w, pressRect.y + pressRect.h, pressRect);
                }
                updateCropRect();
            }
            e.consume();
        });
        // Clearing on release ends the drag, so later drag events are ignored until the next
        // press.
        node.addEventHandler(MouseEvent.MOUSE_RELEASED, e -> pressRect = null);
    }

    @Override
    public void setImage(Image2Process image) {
        i2p = image;
        originalMat = downsizeMat(CvTools.clone(image.getMat()));
        fxImage.setImage(FxCvTools.getImage(originalMat));
        // i2p is set first, so the slider and lock listeners compare against this job's values,
        // find them equal and write nothing back.
        sldAngle.fxSlider.setValue(getCropSettings().getAngle());
        fxChkLock.setSelected(getCropSettings().isAspectRatioLocked());
        updateCropRect();
    }

    /** Places the rectangle and its corners over the shown image. */
    private void updateCropRect() {
        if (getCropSettings() == null) {
            return;
        }
        double w = getImageShowingWidth(), h = getImageShowingHeight();
        fxPaneCrop.setMinSize(w, h);
        fxPaneCrop.setMaxSize(w, h);
        Rectangle4d r = getCropSettings().getCropRect();
        // The rectangle is held in fractions of the image, and its far edges are capped at 1: x
        // 0.8 with w 0.3 on a 500-wide image gives x0 400 and x1 500, not 550.
        double x0 = r.x * w, y0 = r.y * h, x1 = Math.min(1, r.x + r.w) * w, y1 = Math.min(1, r.y + r.h) * h;
        fxRectCrop.resizeRelocate(x0, y0, x1 - x0, y1 - y0);
        fxBtnCropTL.relocate(x0, y0);
        // Right and bottom buttons are moved 12 pixels inward so they sit inside the rectangle's
        // far edges.
        fxBtnCropTR.relocate(x1 - 12, y0);
        fxBtnCropBR.relocate(x1 - 12, y1 - 12);
        fxBtnCropBL.relocate(x0, y1 - 12);
    }
}
