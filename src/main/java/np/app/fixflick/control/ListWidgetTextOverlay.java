/*
 * Row controller for one text overlay; deleting removes that overlay from the panel's job text
 * list and notifies the panel.
 */
package np.app.fixflick.control;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;

import org.op.video.filter.TextOverlay;

/**
 * Row of the text overlay list: the text and a button removing it from the fixes.
 */
public class ListWidgetTextOverlay {
    @FXML public Label fxLblText;
    @FXML public Button fxBtnDel;

    private FiltersPanelBase filtersPanel;
    private TextOverlay overlay;

    public void setFiltersPanel(FiltersPanelBase filtersPanel) {
        this.filtersPanel = filtersPanel;
    }

    public void showDetails(TextOverlay overlay) {
        this.overlay = overlay;
        fxLblText.setText(overlay.getText().getText());
    }

    @FXML
    public void fxHandleBtnDel() {
        // remove returns false when the overlay is already gone, so a second click triggers no
        // refresh; nothing happens before showDetails.
        if (overlay != null && filtersPanel.getJobParts().getText().getTextList().remove(overlay)) {
            filtersPanel.textsChanged();
        }
    }
}
