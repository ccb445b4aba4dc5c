package np.app.fixflick.control;

import javafx.scene.image.Image;

/**
 * Hands a picked region of the shown picture to observers.
 */
public interface IImageDataProvider {
    interface ImageObserver {
        void confirm();

        void setImage(Image image);
    }

    void addImageDataObserver(ImageObserver observer);

    void removeImageDataObserver(ImageObserver observer);
}
