/*
 * Turns mouse drags on the crop control into changes of its crop rectangle. The rectangle is in
 * fractions of the image (0 to 1): pixel deltas are divided by the shown image width or height,
 * and the result is written back through setCropRect whenever crop settings exist. Width and
 * height are kept at no less than 0.15. With the aspect ratio locked, the height follows h = w /
 * aspect * originalAspect. For aspect 16:9 (1.778), original 4:3 (1.333) and w = 0.6, that gives h
 * = 0.45.
 */
package np.app.fixflick.control;

import javafx.scene.control.Button;

import org.op.tools.numbers.MathTools;
import org.op.tools.numbers.Rectangle4d;

public class ImageRotateCropCalculator {

  private final ImageRotateCrop cropControl;

  public ImageRotateCropCalculator(ImageRotateCrop parent) {
    this.cropControl = parent;
  }

  public void adjustAspectRatio() {
    if (null != cropControl.getCropSettings()) {
      if (cropControl.getCropSettings().isAspectRatioLocked()) {
        // Works on a clone and then sets it, so the settings get a new rectangle rather than an
        // edited one.
        final Rectangle4d cr = cropControl.getCropSettings().getCropRect().clone();
        cr.h = (cr.w / cropControl.getAspectRatio()) * cropControl.getCropSettings().getJob().getOriginalAspectRatio();
        cropControl.getCropSettings().setCropRect(cr);
      }
    }
  }

  /**
   * For the top-left corner, prevX and prevY act as the fixed right and bottom edges: x = prevX -
   * w and y = prevY - h. Only the locked-aspect case changes anything.
   */
  final void adjustCropForCorner(Button btnCropCorner, Rectangle4d cropRectNew, double prevX, double prevY, Rectangle4d cropRectOld) {
    if (cropRectOld == null) {
      // Do nothing
      return;
    }
    if (cropControl.isAspectRatioLocked()) {
      cropRectNew.h = (cropRectNew.w / cropControl.getAspectRatio()) * cropControl.getCropSettings().getJob().getOriginalAspectRatio();

      if (btnCropCorner == cropControl.getBtnCropTL()) {
        if (cropRectNew.w + cropRectNew.x > 1.0) {
          cropRectNew.w = 1.0 - cropRectNew.x;
        }
        if (cropRectNew.h + cropRectNew.y > 1.0) {
          cropRectNew.h = 1.0 - cropRectNew.y;
        }
        cropRectNew.x = prevX - cropRectNew.w;
        cropRectNew.y = prevY - cropRectNew.h;
        // If the top reaches 0, the old rectangle is restored.
        if (cropRectNew.y <= 0.0) {
          cropRectNew.w = cropRectOld.w;
          cropRectNew.x = cropRectOld.x;
          cropRectNew.y = cropRectOld.y;

          cropRectNew.h = cropRectOld.h;
        }
      } else if (btnCropCorner == cropControl.getBtnCropTR()) {
        if (cropRectNew.w + cropRectNew.x > 1.0) {
          cropRectNew.w = 1.0 - cropRectNew.x;

          if (cropRectOld != null) {
            // Once the width is cut at the right border, y goes back to its old value.
            cropRectNew.y = cropRectOld.y;
          }
        }
      } else if (btnCropCorner == cropControl.getBtnCropBR() || btnCropCorner == cropControl.getBtnCropBL()) {
        if (cropRectNew.w + cropRectNew.x > 1.0) {
          cropRectNew.w = 1.0 - cropRectNew.x;
        }
        if (cropRectNew.h + cropRectNew.y > 1.0) {
          cropRectNew.h = 1.0 - cropRectNew.y;
          // For the bottom-left corner, cutting the height at the bottom border also restores the
          // old x.
          if (btnCropCorner == cropControl.getBtnCropBL() && cropRectOld != null) {
            cropRectNew.x = cropRectOld.x;
          }
        }
      }
      if (null != cropControl.getCropSettings()) {
        cropControl.getCropSettings().setCropRect(cropRectNew);
      }
    }
  }

  final void resizeHeight(final double deltaY, final Rectangle4d cr) {
    // Example: a 100 px drag on a 400 px-high image adds 0.25. With y 0.5 and h 0.4, h becomes
    // 0.65, then is cut to 0.5.
    double h = deltaY / cropControl.getImageShowingHeight();
    cr.h = cr.h + h;
    cr.h = Math.max(0.15, cr.h);
    if (cr.h > 1.0 - cr.y) {
      cr.h = 1.0 - cr.y;
    }
    if (null != cropControl.getCropSettings()) {
      cropControl.getCropSettings().setCropRect(cr);
    }
  }

  final void moveLeftEdge(final double deltaX, final Rectangle4d cr, final boolean aspectRatioLocked) {
    if (cropControl.isAspectRatioLocked() && aspectRatioLocked) {
      double dx = deltaX / cropControl.getImageShowingWidth();
      // Limits a rightward move so the width cannot fall below 0.15.
      dx = Math.min(dx, cr.w - 0.15);

      // The width matching the current height at the locked aspect, which is the inverse of the
      // height formula.
      double maxWidth = cr.h * cropControl.getAspectRatio() / cropControl.getCropSettings().getJob().getOriginalAspectRatio();

      cr.x += dx;
      if (cr.x > 0.0) {
        cr.w -= dx;
      } else {
        // When x passes 0, the width becomes old x + old w, the right edge. Example: x 0.1, w 0.5
        // and dx -0.2 give x -0.1 and w 0.6.
        cr.w = (cr.x - dx) + cr.w;
      }
      cr.w = MathTools.clamp(cr.w, 0.0, maxWidth);
    } else {
      double dx = deltaX / cropControl.getImageShowingWidth();
      dx = Math.min(dx, cr.w - 0.15);
      cr.x += dx;
      if (cr.x > 0.0) {
        cr.w -= dx;
      } else {
        cr.w = (cr.x - dx) + cr.w;
      }
    }
    if (null != cropControl.getCropSettings()) {
      cropControl.getCropSettings().setCropRect(cr);
    }

  }

  final void resizeWidthRight(final double deltaX, final Rectangle4d cr, final boolean aspectRatioLocked) {
    if (cropControl.isAspectRatioLocked() && aspectRatioLocked) {
      double dx = deltaX / cropControl.getImageShowingWidth();
      // Limits a shrink so the width stays at least 0.15.
      dx = Math.max(dx, 0.15 - cr.w);

      // The widest width whose height at the locked aspect still fits below the top edge, which
      // stays where it is (see adjustCropForCorner).
      double maxWidth = (1.0 - cr.y) * cropControl.getAspectRatio() / cropControl.getCropSettings().getJob().getOriginalAspectRatio();

      cr.w += dx;
      if (cr.x + cr.w > 1.0) {
        cr.w = 1.0 - cr.x;
      }
      cr.w = MathTools.clamp(cr.w, 0.15, maxWidth);
    } else {
      double dx = deltaX / cropControl.getImageShowingWidth();
      cr.w += dx;
      cr.w = Math.max(0.15, cr.w);
    }
    if (null != cropControl.getCropSettings()) {
      cropControl.getCropSettings().setCropRect(cr);
    }

  }

  final void moveTopEdge(final double deltaY, final Rectangle4d cr) {
    double dy = deltaY / cropControl.getImageShowingHeight();
    // Limits a downward move so the height stays at least 0.15. Past 0, the height becomes the
    // bottom edge, as in moveLeftEdge.
    dy = Math.min(dy, cr.h - 0.15);
    cr.y += dy;
    if (cr.y > 0.0) {
      cr.h -= dy;
    } else {
      cr.h = (cr.y - dy) + cr.h;
    }
    if (null != cropControl.getCropSettings()) {
      cropControl.getCropSettings().setCropRect(cr);

    }
  }

  final void moveCrop(final double deltaX, final double deltaY, final Rectangle4d cr) {
    // Pixel deltas become fractions of the shown image, so x and y move by the same proportion at
    // any zoom.
    double dx = deltaX / cropControl.getImageShowingWidth();
    double dy = deltaY / cropControl.getImageShowingHeight();
    cr.x = cr.x + dx;
    cr.y = cr.y + dy;
    // Limit moving to visible area
    cr.x = Math.min(cr.x, 1.0 - cr.w);
    // Limit moving to visible area
    cr.y = Math.min(cr.y, 1.0 - cr.h);
    if (null != cropControl.getCropSettings()) {
      cropControl.getCropSettings().setCropRect(cr);
    }
  }
}
