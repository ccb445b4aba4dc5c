/*
 * Controller that loads the two job views into their tabs and gives both lists the same job list.
 * On each tab change, it moves the showing flag, the player state and the selection from the
 * hidden view to the shown one.
 */
package np.app.fixflick.control;

import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

import np.app.fixflick.model.JobModel;

import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.controls.popover.HintedControl;

/**
 * The Basic and Advanced tabs with their job views, and the drag-here label shown while the list
 * is empty. On a switch the hidden view's players stop and the selection is carried over; the
 * hidden Basic view keeps none, so its sections binder links no jobs while another view shows.
 */
public class ViewTabs {

    public static final String FXML = "/np/app/fixflick/view/ViewTabs.fxml";

    @FXML public TabPane fxTabPane;
    @FXML public Tab fxTabBasic;
    @FXML public Tab fxTabAdvanced;
    @FXML public Label fxLblDragHere;

    private JobsViewBasic jobsViewBasic;
    private JobsViewAdvanced jobsViewAdvanced;

    @FXML
    public void initialize() {
        FxRootControl<JobsViewBasic> basic = FxTools.load(JobsViewBasic.FXML);
        jobsViewBasic = basic.controller;
        fxTabBasic.setContent(basic.root);
        FxRootControl<JobsViewAdvanced> advanced = FxTools.load(JobsViewAdvanced.FXML);
        jobsViewAdvanced = advanced.controller;
        fxTabAdvanced.setContent(advanced.root);
        // The flags start from whichever tab the FXML has selected; the listener only corrects
        // them on later changes.
        jobsViewBasic.isShowing = fxTabBasic.isSelected();
        jobsViewAdvanced.isShowing = fxTabAdvanced.isSelected();
        fxTabPane.getSelectionModel().selectedItemProperty().addListener((o, old, tab) -> {
            JobsView hidden = getView(old);
            JobsView shown = getView(tab);
            hidden.isShowing = false;
            hidden.stopPlayers();
            shown.isShowing = true;
            shown.fxListJobs.getSelectionModel().clearSelection();
            // toArray takes a snapshot of the old selection before any selection model changes.
            // For example, jobs A and C selected in Basic end up selected in Advanced.
            for (JobModel jm : hidden.getSelectedJobs().toArray(new JobModel[0])) {
                shown.fxListJobs.getSelectionModel().select(jm);
            }
            // Only Basic drops its selection when hidden. Advanced keeps its own, which is cleared
            // anyway before it is next shown.
            if (hidden == jobsViewBasic) {
                hidden.fxListJobs.getSelectionModel().clearSelection();
            }
            // Players resume only after the new selection is in place.
            shown.resumePlayers();
            HintedControl.showNextHintAfterLayout(fxTabPane.getScene());
        });
    }

    private JobsView getView(Tab tab) {
        // Any tab other than Advanced, null included, maps to the Basic view.
        return tab == fxTabAdvanced ? jobsViewAdvanced : jobsViewBasic;
    }

    public void setJobs(ObservableList<JobModel> jobs) {
        jobsViewBasic.fxListJobs.setItems(jobs);
        jobsViewAdvanced.fxListJobs.setItems(jobs);
        // Evaluated once per call, not bound to the list.
        fxLblDragHere.setVisible(jobs.isEmpty());
    }

    public JobsViewBasic getJobsViewBasic() {
        return jobsViewBasic;
    }

    public JobsViewAdvanced getJobsViewAdvanced() {
        return jobsViewAdvanced;
    }

    public JobsView getActiveJobsview() {
        return getView(fxTabPane.getSelectionModel().getSelectedItem());
    }
}
