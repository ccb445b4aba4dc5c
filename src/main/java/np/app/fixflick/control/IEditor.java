/*
 * Contract for a video job editor: load a job, analyze its video, refresh the filter cache and
 * current frame, pause, resume and dispose.
 */
package np.app.fixflick.control;

import javafx.stage.Stage;

import np.app.fixflick.model.JobModel;

import org.op.tools.observers.Delegs;

public interface IEditor {
  void analyzeVideo(Delegs.BooleanObserver p);

  void dispose();

  abstract Stage getEditorDialogStage();

  abstract FiltersPanel getFiltersPanel();

  abstract PlayerAnchorPane getPlayer(); // player pane

  void resume();

  boolean setJob(JobModel jobModel);

  void setJobsView(JobsViewAdvanced jobsViewAdvanced);

  void stop();

  void updateFilterCacheAndShowCurrentFrame();

  void updateFilterCacheAndShowCurrentFrameDelayed();
}
