/*
 * Keeps at most one VideoEditor, for the selected job, in fxApEditor. One is created on a
 * selection change or through linkNavigator, and disposePlayers tears the old one down first.
 * openSelected does nothing while the view is not showing or while the editor already holds the
 * selected job, so the isShowing flag set by the tabs decides when loading happens. The presets
 * list is reloaded from PresetReader after saves and imports, and the preview checkbox is applied
 * to each new editor's player.
 */
package np.app.fixflick.control;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ListView;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import np.app.fixflick.FxApp;
import np.app.fixflick.db.PresetReader;
import np.app.fixflick.db.PresetWriter;
import np.app.fixflick.hints.HintCutSect;
import np.app.fixflick.hints.HintFiltersPaneAdvanced;
import np.app.fixflick.hints.HintPresets;
import np.app.fixflick.hints.HintPreview;

import np.app.fixflick.model.JobModel;
import np.app.fixflick.tools.PresetExportImport;
import np.app.fixflick.view.ListCellJobsViewAdvanced;
import np.app.fixflick.view.PresetListCell;

import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxDialogs;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.controls.popover.HintedControl;
import org.op.video.job.Job;
import org.op.video.job.presets.Preset;

/**
 * The Advanced view: the job list beside the editor of the selected job. The editor is opened
 * only while the view is showing.
 */
public class JobsViewAdvanced extends JobsView {

    public static final String FXML = "/np/app/fixflick/view/JobsViewAdvanced.fxml";

    @FXML public CheckBox fxChkPreview;
    @FXML public AnchorPane fxApEditor;
    @FXML public ListView<Preset> fxListPresets;
    @FXML public Button fxBtnPresets;

    /**
     * Null while no job is open and after disposePlayers; the preset save and Lpl handlers expect
     * it to be set.
     */
    private VideoEditor editor;

    @FXML
    public void initialize() {
        fxListJobs.setCellFactory(lv -> new ListCellJobsViewAdvanced(this));
        // Every selection change goes through openSelected, which ignores it while the view is
        // hidden.
        fxListJobs.getSelectionModel().selectedItemProperty().addListener((o, old, jm) -> openSelected());
        fxListPresets.setCellFactory(lv -> new PresetListCell(this));
        updatePresets();
        HintedControl.addHint(new HintPreview(fxChkPreview));
        HintedControl.addHint(new HintPresets(fxBtnPresets));
    }

    @FXML
    public void fxHandleChkPreview() {
        if (editor != null) {
            // Only the open editor's player is told here; a newly opened editor reads the checkbox
            // in openSelected.
            editor.getPlayer().setPreviewFilters(fxChkPreview.isSelected());
        }
    }

    public IEditor getOpenEditor() {
        return editor;
    }

    public boolean isShowing() {
        return isShowing;
    }

    /**
     * Links the list to the editor: selects the first job when none is selected and, while the
     * view is showing, opens the selected job in the editor.
     */
    public void linkNavigator() {
        if (fxListJobs.getSelectionModel().isEmpty() && !fxListJobs.getItems().isEmpty()) {
            fxListJobs.getSelectionModel().select(0);
        }
        openSelected();
    }

    /** A cleared selection keeps the editor while its job is still listed. */
    private void openSelected() {
        JobModel jm = fxListJobs.getSelectionModel().getSelectedItem();
        // Nothing happens while hidden, when the editor already shows jm, or when the selection is
        // empty but the editor's job is still listed; an editor whose job has left the list is
        // disposed below.
        if (!isShowing || editor != null && (editor.getJob() == jm || jm == null && fxListJobs.getItems().contains(editor.getJob()))) {
            return;
        }
        // The old editor is stopped, disposed and removed before a new one loads, so only one
        // lives at a time; when jm is null this leaves the pane empty.
        disposePlayers();
        if (jm != null) {
            FxRootControl<VideoEditor> rc = FxTools.load(VideoEditor.FXML);
            editor = rc.controller;
            editor.setJobsView(this);
            editor.setJob(jm);
            editor.getPlayer().setPreviewFilters(fxChkPreview.isSelected());
            Node root = rc.root;
            // Zero anchors on all four sides make the editor fill fxApEditor.
            AnchorPane.setTopAnchor(root, 0.0);
            AnchorPane.setBottomAnchor(root, 0.0);
            AnchorPane.setLeftAnchor(root, 0.0);
            AnchorPane.setRightAnchor(root, 0.0);
            fxApEditor.getChildren().add(root);
            // Hints are added for each new editor, because they point at that editor's own
            // controls.
            HintedControl.addHint(new HintFiltersPaneAdvanced(editor.getFiltersPanel().fxTpColorAdvanced));
            HintedControl.addHint(new HintCutSect(editor.fxBtnAddCutSect));
        }
    }

    @Override
    public void stopPlayers() {
        if (editor != null) {
            // Unlike disposePlayers, the editor and its pane are kept, so resumePlayers can
            // continue with it.
            editor.stop();
        }
    }

    @Override
    public void resumePlayers() {
        // linkNavigator runs first, so a selection that changed while the view was away gets its
        // own editor before resume.
        linkNavigator();
        if (editor != null) {
            // A kept editor's panel shows what the Basic view changed meanwhile.
            editor.getFiltersPanel().updateUiFromJob();
            editor.resume();
        }
    }

    @Override
    public void disposePlayers() {
        if (editor != null) {
            editor.stop();
            editor.dispose();
            fxApEditor.getChildren().clear();
            editor = null;
        }
    }

    public void updatePresets() {
        fxListPresets.getItems().setAll(new PresetReader().readPresets());
    }

    /**
     * Saves the open job's settings under a name asked for, with the groups chosen in the copy
     * dialog.
     */
    @FXML
    public void fxHandleBtnPresetSave() {
        // Reads the open editor's job, so an editor must be open when this is called.
        Job job = editor.getJob().getJob();
        Stage stage = FxApp.getApp().getMainStage();
        String name = FxDialogs.input(stage, JavaApplication.getLabel("savepreset"), JavaApplication.getLabel("presetname"));
        // A cancel or a blank name stops before the copy dialog opens; the name is saved trimmed.
        if (name == null || name.trim().isEmpty()) {
            return;
        }
        FxRootControl<FiltersCopy> c = FxTools.load(FiltersCopy.FXML);
        c.controller.setJob(job, job.getJobParts(), job.getOutputSettings(), job.isImage());
        c.controller.setDoCopy(false);
        c.controller.showModal(c, stage, JavaApplication.getLabel("savepreset"), StageStyle.UTILITY);
        // With no choice made nothing is written and the list is left as is.
        if (c.controller.getMadeChoice() != null) {
            new PresetWriter().writeSettings(new Preset(name.trim(), "", job, c.controller.getMadeChoice()));
            updatePresets();
        }
    }

    @FXML
    public void fxHandleBtnPresetImport() {
        // The current list is passed to the importer, and each preset it returns is written
        // separately before one reload.
        for (Preset p : new PresetExportImport().importPresetsFromFile(fxListPresets.getItems())) {
            new PresetWriter().writeSettings(p);
        }
        updatePresets();
    }

    @FXML
    public void fxHandleBtnLpl() {
        FxRootControl<LplPreviewDialog> f = FxTools.load(LplPreviewDialog.FXML);
        // updatePresets is passed so the dialog can reload the list; the open editor and its job
        // come along with the stored presets.
        f.controller.setData(editor, editor.getJob(), new PresetReader().readLplPresets(), this::updatePresets);
        f.controller.show(f, JavaApplication.getLabel("presetslqd"), false, null);
    }
}
