package np.app.fixflick.control;

import org.op.video.processor.Image2Process;

/**
 * A filter control drawn over a small copy of the current frame.
 */
public abstract class FilterControlBase extends ImageFilterBase {
    public abstract void initialize();

    public abstract void setImage(Image2Process image);
}
