package np.app.fixflick.control;

import java.util.HashMap;

import javafx.collections.ListChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.SelectionMode;

import np.app.fixflick.model.JobModel;
import np.app.fixflick.view.ListCellJobsViewBasic;

/**
 * The Basic view: one row per job. widgets gives the row widget showing a job, for the hints.
 */
public class JobsViewBasic extends JobsView {

    public static final String FXML = "/np/app/fixflick/view/JobsViewBasic.fxml";

    public final HashMap<JobModel, ListWidgetJobsViewBasic> widgets = new HashMap<>() {
        @Override
        public ListWidgetJobsViewBasic get(Object jm) {
            return (ListWidgetJobsViewBasic) ListCellJobsViewBasic.getWidget((JobModel) jm);
        }
    };

    @FXML
    public void initialize() {
        fxListJobs.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        fxListJobs.setCellFactory(lv -> new ListCellJobsViewBasic(this));
        JobsPaneSectionsBinder binder = new JobsPaneSectionsBinder();
        getSelectedJobs().addListener((ListChangeListener<JobModel>) c -> binder.doBinding(getSelectedJobs()));
    }

    /**
     * The rows' players play only while the pointer is over them, so there is nothing to resume.
     */
    @Override
    public void stopPlayers() {
        for (ListWidgetJobsView w : ListCellJobsViewBasic.getAllWidgets()) {
            ((ListWidgetJobsViewWithCutSection) w).stopPlayer();
        }
    }

    @Override
    public void disposePlayers() {
        stopPlayers();
    }
}
