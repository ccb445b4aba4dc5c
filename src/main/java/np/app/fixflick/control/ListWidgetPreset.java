/*
 * Row controller for one preset. setJobsView and showDetails must run before the buttons are used,
 * since apply and delete go through the Advanced view. Apply hands the preset to the open editor's
 * fixes panel, delete removes it by name after confirmation and refreshes the list, and export
 * passes it to the preset exporter.
 */
package np.app.fixflick.control;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;

import np.app.fixflick.FxApp;
import np.app.fixflick.db.PresetWriter;
import np.app.fixflick.tools.PresetExportImport;

import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxDialogs;
import org.op.video.job.presets.Preset;

/**
 * Row of the presets list of the Advanced view: apply to the open job, delete, export.
 */
public class ListWidgetPreset {

    @FXML public Button fxBtnExport;
    @FXML Label fxLblName;

    private JobsViewAdvanced jobsView;
    private Preset preset;

    public void setJobsView(JobsViewAdvanced jobsView) {
        this.jobsView = jobsView;
    }

    public void showDetails(Preset preset) {
        this.preset = preset;
        fxLblName.setText(preset.getName());
    }

    @FXML
    public void fxHandleBtnApply() {
        jobsView.getOpenEditor().getFiltersPanel().applyPreset(preset);
    }

    @FXML
    public void fxHandleBtnDelete() {
        // Only a dialog result of 1 deletes; any other answer leaves the preset in place.
        if (FxDialogs.yesNo(FxApp.getApp().getMainStage(), JavaApplication.getLabel("delpreset"), preset.getName()) == 1) {
            new PresetWriter().deletePreset(preset.getName());
            jobsView.updatePresets();
        }
    }

    @FXML
    public void fxHandleBtnExport() {
        new PresetExportImport().exportPreset(preset);
    }
}
