/*
 * Builds a grid of toggle buttons, one for each effect name in EffectsLibrary, each showing that
 * effect applied to a small copy of the job's thumbnail. The ToggleGroup and selectedEffect follow
 * each other: picking a tile writes its name, and setting the name selects the tile with that name
 * or clears the group. createEffectsGrid rebuilds the tiles for a job and then reselects the
 * current name on them.
 */
package np.app.fixflick.control;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;

import org.op.opencv.CvTools;
import org.op.opencv.effects.EffectsLibrary;
import org.op.video.job.Job;
import org.op.video.tools.FxCvTools;
import org.opencv.core.Mat;

/**
 * A grid of the library's effects, each shown on the job's thumbnail. The selected effect's name
 * ("" for none) follows the tiles and selects them when set.
 */
public class EffectsGrid {
    /**
     * Held and exposed here only; no tile or listener in this class sets it.
     */
    final StringProperty selectedBlendMode = new SimpleStringProperty("");
    private final StringProperty selectedEffect = new SimpleStringProperty("");
    private final ToggleGroup group = new ToggleGroup();
    private final int columns;
    private final int tileSize;

    /**
     * @param tileSize preview size, -1 for the default
     */
    EffectsGrid(Object unused, int columns, int tileSize) {
        this.columns = columns;
        // A tileSize of 0 or below gives 90.
        this.tileSize = tileSize > 0 ? tileSize : 90;
        // The two listeners call each other, but the loop stops at once: select sets the toggle,
        // the toggle writes back the same name, and an unchanged value fires no change event.
        group.selectedToggleProperty().addListener((o, a, t) -> selectedEffect.set(t == null ? "" : (String) t.getUserData()));
        selectedEffect.addListener((o, a, n) -> select(n));
    }

    void createEffectsGrid(Job job, AnchorPane container) {
        GridPane grid = new GridPane();
        grid.setHgap(6);
        grid.setVgap(6);
        Mat tn = job.getThumbnail().getMat();
        // The thumbnail is shrunk once with CvTools.fitIn to fit a tileSize square and shared by
        // all effects; without a thumbnail the tiles show only their names.
        Mat small = tn == null ? null : CvTools.resize(tn, CvTools.fitIn(tn.cols(), tn.rows(), tileSize, tileSize));
        EffectsLibrary lib = new EffectsLibrary();
        int i = 0;
        for (String n : lib.getEffectNames()) {
            ToggleButton b = new ToggleButton(n, small == null ? null : new ImageView(FxCvTools.getImage(lib.getEffect(n).apply(small))));
            b.setContentDisplay(ContentDisplay.TOP);
            b.setUserData(n);
            b.setToggleGroup(group);
            // Tiles fill row by row: with 3 columns the fifth effect (i = 4) goes to column 1 of
            // row 1.
            grid.add(b, i % columns, i / columns);
            i++;
        }
        // setAll replaces the grid of the previous job in the container.
        container.getChildren().setAll(grid);
        // The name chosen before the rebuild is selected again on the new tiles.
        select(selectedEffect.get());
    }

    void select(String effectName) {
        for (Toggle t : group.getToggles()) {
            if (t.getUserData().equals(effectName)) {
                group.selectToggle(t);
                return;
            }
        }
        // An unknown name, or "", clears the selection, which writes "" back into selectedEffect.
        group.selectToggle(null);
    }

    StringProperty selectedEffectProperty() {
        return selectedEffect;
    }

    StringProperty selectedBlendModeProperty() {
        return selectedBlendMode;
    }
}
