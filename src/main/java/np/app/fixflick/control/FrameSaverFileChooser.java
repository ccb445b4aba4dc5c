package np.app.fixflick.control;

import java.io.IOException;

import javafx.stage.FileChooser;

import np.app.fixflick.FileChooserManager;

import org.op.tools.app.JavaApplication;

/**
 * Save dialog for a frame: PNG or JPEG, in the folder a frame was last saved to (option 63).
 */
public class FrameSaverFileChooser {
    protected FileChooser createFileChooser() {
        FileChooser fc = new FileChooser();
        fc.setTitle(JavaApplication.getLabel("saveframe"));
        fc.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("PNG", "*.png"),
                new FileChooser.ExtensionFilter("JPEG", "*.jpg", "*.jpeg"));
        try {
            fc.setInitialDirectory(FileChooserManager.getInitialDir(63));
        } catch (IOException e) {
            JavaApplication.log(e);
        }
        return fc;
    }
}
