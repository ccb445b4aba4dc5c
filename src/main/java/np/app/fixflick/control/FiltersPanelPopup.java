/*
 * Builds a cut-section filters panel from the regular FiltersPanel FXML by changing its controller
 * class name in the text, wraps it in FiltersPanelWrap and shows it in a utility stage owned by
 * the editor's window when there is one. The panel gets its section and editor before the wrap
 * binds it and before setJob, and it is unbound once the stage is hidden.
 */
package np.app.fixflick.control;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javafx.scene.Scene;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import np.app.fixflick.model.CutSectionModel;

import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;

/**
 * Shows the filters of one cut section in a small window beside the editor; changes preview in the
 * editor's player.
 */
public class FiltersPanelPopup {
    protected static void show(CutSectionModel cutSection, VideoEditor editor) {
        String fxml;
        try (InputStream in = FiltersPanelPopup.class.getResourceAsStream(FiltersPanel.FXML)) {
            fxml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // The match includes the closing quote, so only a controller name that ends exactly in
        // control.FiltersPanel is changed, and the loaded controller is a FiltersPanelCutSection.
        FxRootControl<FiltersPanelCutSection> fp = FxTools.loadFromString(fxml.replace("control.FiltersPanel\"", "control.FiltersPanelCutSection\""));
        final FiltersPanelCutSection panel = fp.controller;
        panel.setCutSection(cutSection.getCutSection());
        panel.setEditor(editor);
        FxRootControl<FiltersPanelWrap> wrap = FxTools.load(FiltersPanelWrap.FXML);
        wrap.controller.fxFpButtons.getChildren().remove(wrap.controller.fxBtnSpeed);
        wrap.controller.bindPanel(panel, true);
        panel.setJob(cutSection.getJobModel());

        Stage stage = new Stage(StageStyle.UTILITY);
        stage.setTitle(JavaApplication.getLabel("cscustom"));
        Scene scene = new Scene(wrap.root);
        try {
            Window owner = editor.getEditorDialogStage();
            stage.initOwner(owner);
            // Copying the owner's stylesheets gives the popup the same look as the editor.
            scene.getStylesheets().setAll(owner.getScene().getStylesheets());
        } catch (Exception e) {
            // no main window: a window of its own
        }
        stage.setScene(scene);
        stage.setOnHidden(e -> panel.unbind());
        stage.show();
    }
}
