package np.app.fixflick.control;

import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.ListView;

import np.app.fixflick.model.JobModel;

/**
 * A list of the jobs; the tabs show one view at a time, the one showing has isShowing set.
 */
public abstract class JobsView {

    @FXML public ListView<JobModel> fxListJobs;

    boolean isShowing = false;

    public ObservableList<JobModel> getSelectedJobs() {
        return fxListJobs.getSelectionModel().getSelectedItems();
    }

    /**
     * Pause, resume and release the players of the view; a view without players has none to
     * handle.
     */
    public void stopPlayers() {
    }

    public void resumePlayers() {
    }

    public void disposePlayers() {
    }
}
