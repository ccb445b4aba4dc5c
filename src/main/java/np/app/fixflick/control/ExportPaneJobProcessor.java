/*
 * Runs the export of selected jobs, either one output per job or all merged into one file.
 * processJobs is the entry point: it stops the players, analyzes the jobs that need it one after
 * another through analyzeJobsThen, then calls exportJobs, which opens the progress dialog over the
 * map built by getJobsMaps. For a merge, processJobsMerged builds a combined job with getMergerJob
 * and shows the merge options, then processMergeJob picks a free output file and calls processJobs
 * with the merge settings. The root scene's modal flag is set while the dialog is open, and
 * processJobs returns early while it is set.
 */
package np.app.fixflick.control;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Button;

import np.app.fixflick.RootScene;
import np.app.fixflick.model.JobModel;

import org.op.tools.app.JavaApplication;
import org.op.tools.files.FileTools;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.controls.popover.PopOverCreator;
import org.op.tools.misc.StringTools;
import org.op.tools.observers.Delegs;
import org.op.tools.threading.ThreadTools;
import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.op.video.job.JobFactory;
import org.op.video.job.OutputSettings;
import org.op.video.job.jobparts.JobDefaultOptions;
import org.opencv.core.Size;

public class ExportPaneJobProcessor {
	public interface IFolderGetter {
		String getOutFolder();
	}

	/**
	 * Analyzes the jobs one at a time by removing the head of the list and recursing from the
	 * runner's callback, so the next analysis starts only after the previous one reports. If a
	 * callback reports false, the chain stops there and the observer is not invoked.
	 */
	private void analyzeJobsThen(final List<JobModel> jobs, final OutputSettings settings, final Delegs.BooleanObserver observer) {
		if (jobs.size() > 0) {
			final JobModel model = jobs.remove(0);
			final VideoAnalysisRunner runner = new VideoAnalysisRunner(model);
			final Delegs.BooleanObserver ready = new Delegs.BooleanObserver() {
				@Override
				public void invoke(final boolean b) {
					if (b) {
						// Continue analyzing more jobs.
						analyzeJobsThen(jobs, settings, observer);
					}
				}
			};
			runner.analyzeVideo(ready);
		} else {
			// This is the end!
			observer.invoke(jobs.size() == 0);
		}
	}

	/**
	 * Builds a merged output path from the input names, for example "a.mp4" and "b.mov" give "a,
	 * b" plus the output codec's extension, in the output folder. It returns null when the folder
	 * is not writable or anything throws, and FileTools.makeSureDoesNotExist adjusts the path if
	 * that file already exists.
	 */
	private static String buildOutputFileName(final ObservableList<JobModel> jms, IFolderGetter folderGetter, OutputSettings settings) {
		try {
			final String separator = ", ";
			String s = "";
			for (final JobModel jm : jms) {
				final File f = new File(jm.getJob().getFileName(false));
				String n = f.getName();
				n = StringTools.replaceLast(n, "." + FileTools.getExtension(n), "");
				n = StringTools.truncate(n, 15);
				n = n.trim();
				s += n + separator;
			}
			// Strips the trailing separator; with no jobs the name stays empty.
			if (s.length() > separator.length()) {
				s = s.substring(0, s.length() - separator.length());
			}
			s = StringTools.truncate(s, 50);
			s = FileTools.replaceExtension(s, settings.getOutCodec().getFileExtension());
			final String folder = folderGetter.getOutFolder();
			if (!FileTools.canWriteToFolder(folder)) {
				return null;
			}
			final File f = new File(folder, s);
			String res = f.getAbsolutePath();
			res = FileTools.makeSureDoesNotExist(res);
			return res;
		} catch (final Exception e) {
			JavaApplication.log(e);
		}
		return null;
	}

	/**
	 * Maps each job to its child jobs. With merge settings, all selected jobs are merged into a single dummy job.
	 */
	protected HashMap<JobModel, List<JobModel>> getJobsMaps(final ObservableList<JobModel> selectedJobs, final OutputSettings outputSettingsMerge) {
		// Without merge settings each selected job maps to its own child jobs. With merge settings
		// the result has one dummy job whose cut sections come from all selected jobs, so the
		// dialog produces a single output.
		if (outputSettingsMerge == null) {
			// REGULAR JOBS.
			return JobModel.getJobsMap(selectedJobs);
		} else {
			// MERGE JOBS.
			final Job mergedJob = JobFactory.getJobDummy();
			mergedJob.setIsImage(false);
			mergedJob.getCutSections().clear();
			mergedJob.getJobParts().getSpeed().setEnabled(true);
			mergedJob.getJobParts().getNoise().setMultiFrames(false);
			OutputSettings.copy(outputSettingsMerge, mergedJob.getOutputSettings());
			mergedJob.getOutputSettings().setAudioVolume(outputSettingsMerge.getAudioVolume());
			mergedJob.getOutputSettings().setRemoveAudio(outputSettingsMerge.isRemoveAudio());
			for (final JobModel jm : selectedJobs) {
				// Works on a clone so that copying the merge output settings does not change the
				// user's job.
				final Job clone = (Job) jm.getJob().clone();
				// Set output settings.
				OutputSettings.copy(outputSettingsMerge, clone.getOutputSettings());
				if (!clone.isImage()) {
					mergedJob.getCutSections().addAll(clone.getCutSections());
				} else {
					// Image must be like another cut section.
					final double d = outputSettingsMerge.getJob().getOutputSettings().getImageOutputAsVideoDurationS();
					clone.getOutputSettings().setImageOutputAsVideoDurationS(d);
					mergedJob.getCutSections().add(new CutSection(clone));
				}
			}
			// Add merger job object.
			for (final CutSection cs : mergedJob.getCutSections().getList()) {
				cs.setMergerJob(outputSettingsMerge.getJob());
			}
			// Set the output size.
			mergedJob.setOriginalSize(outputSettingsMerge.getOutSize());
			// Map.
			HashMap<JobModel, List<JobModel>> map = JobModel.getJobsMap(new JobModel(mergedJob));
			return map;
		}
	}

	/**
	 * Builds the merge preview job from the lowest output fps and the smallest output width and
	 * height among the videos. For example, 1920x1080 at 30 fps and 1280x720 at 25 fps give
	 * 1280x720 at 25 fps. Images count only toward the size used when there are no videos, and
	 * each image is added as a one-frame cut section from frame 0 to frame 1.
	 */
	public Job getMergerJob(final ObservableList<JobModel> jms) {
		// Get minimum FPS and smallest video size.
		double minFps = 9999999;
		int w = 9999999;
		int h = 9999999;
		int wf = 9999999;
		int hf = 9999999;
		Size fs = null;
		for (final JobModel jm : jms) {
			if (!jm.getJob().isImage()) {
				if (jm.getJob().getOutputSettings().getOutFps() < minFps) {
					minFps = jm.getJob().getOutputSettings().getOutFps();
				}
				if (jm.getJob().getOutputSettings().getOutWidth() < w) {
					w = jm.getJob().getOutputSettings().getOutWidth();
					fs = jm.getJob().getOutputSettings().getOutSize();
				}
				if (jm.getJob().getOutputSettings().getOutHeight() < h) {
					h = jm.getJob().getOutputSettings().getOutHeight();
					fs = jm.getJob().getOutputSettings().getOutSize();
				}
			} else {
				if (jm.getJob().getOutputSettings().getOutWidth() < wf) {
					wf = jm.getJob().getOutputSettings().getOutWidth();
				}
				if (jm.getJob().getOutputSettings().getOutHeight() < hf) {
					hf = jm.getJob().getOutputSettings().getOutHeight();
				}
			}
		}
		// A minimum of 0, or the initial value when no video was seen, would give an unusable
		// frame rate.
		if (minFps == 0 || minFps >= 9999999) {
			// Fall back to 25 fps.
			minFps = 25;
		}
		Size defaultFs = new Size(w, h);
		// fs stays null only when no video was seen, so the smallest image size is used instead.
		if (fs == null) {
			// No videos, use the image size.
			defaultFs = new Size(wf, hf);
		}
		final Job mergerJob = JobFactory.getJobDummy();
		mergerJob.setIsImage(false);
		new JobDefaultOptions().setDefaultOptions(mergerJob, false);
		// Ensure some settings.
		mergerJob.getJobParts().getFisheye().setEnabled(false);
		mergerJob.getJobParts().getSpeed().setEnabled(true);
		mergerJob.getOutputSettings().setOutFps(minFps);
		mergerJob.getOutputSettings().setKeepAspectRatio(false);
		mergerJob.getOutputSettings().setOutSize(defaultFs);
		mergerJob.setOriginalSize(defaultFs);
		for (final JobModel jm : jms) {
			if (!jm.getJob().isImage()) {
				for (final CutSection cs : jm.getJob().getCutSections().getList()) {
					mergerJob.getCutSections().add(cs);
				}
			} else {
				final CutSection cs = new CutSection(jm.getJob());
				cs.setEnabled(true);
				cs.setStartFrame(0);
				cs.setEndFrame(1);
				mergerJob.getCutSections().add(cs);
			}
		}
		return mergerJob;
	}

	/**
	 * True when some selected job is an image or has at least one enabled cut section. A job with
	 * only disabled sections exports nothing.
	 */
	public boolean hasJobs(final ObservableList<JobModel> selectedJobs) {
		for (final JobModel m : selectedJobs) {
			if (m.getJob().isImage()) {
				return true;
			}
			for (final CutSection cs : m.getJob().getCutSections().getList()) {
				if (cs.isEnabled()) {
					// Has at least one cut section.
					return true;
				}
			}
		}
		return false;
	}

	public void processJobs(final ObservableList<JobModel> allJobs, final ObservableList<JobModel> selectedJobs, final boolean removeFinished, final OutputSettings outputSettingsMerge, final RootScene rootScene, final IFolderGetter ifg) {
		if (rootScene.isShowingModalDialog()) {
			// We can't process jobs as another modal is shown!
			return;
		}
		if (!hasJobs(selectedJobs)) {
			// Nothing to export.
			return;
		}
		// Pop-overs are closed and players stopped before analysis so the export does not compete
		// with playback.
		System.gc();
		// Pause the players.
		PopOverCreator.closeAllPops();
		rootScene.stopPlayers();
		// Collect the jobs that need analysis.
		final List<JobModel> analyzeList = new ArrayList<JobModel>();
		for (final JobModel j : selectedJobs) {
			if (j.getJob().getJobParts().needsAnalysis()) {
				analyzeList.add(j);
			}
		}
		if (analyzeList.size() > 0) {
			// First need to analyze videos.
			final Delegs.BooleanObserver ready = new Delegs.BooleanObserver() {
				@Override
				public void invoke(final boolean b) {
					if (b) {
						// Ready, continue the jobs!
						exportJobs(allJobs, selectedJobs, removeFinished, outputSettingsMerge, rootScene, ifg);
					}
				}
			};
			analyzeJobsThen(analyzeList, outputSettingsMerge, ready);
		} else {
			// Just do it!
			exportJobs(allJobs, selectedJobs, removeFinished, outputSettingsMerge, rootScene, ifg);
		}
	}

	/**
	 * Shows the export progress dialog for the given jobs.
	 */
	private void exportJobs(final ObservableList<JobModel> allJobs, final ObservableList<JobModel> jms, final boolean removeFinishedIfClosedClicked, final OutputSettings outputSettingsMerge, final RootScene rootScene, final IFolderGetter folderGetter) {
		// Returns before any dialog is shown when the output folder is not writable, so the modal
		// flag is not set. The flag is cleared only in the dialog's close callback.
		rootScene.stopPlayers();
		final String outFolder = folderGetter.getOutFolder();
		if (!FileTools.canWriteToFolder(outFolder)) {
			return;
		}
		rootScene.setShowingModalDialog(true);
		FxRootControl fc = FxTools.load("/np/app/fixflick/view/ExportProgress.fxml");
		final ExportProgressDialog dialog = (ExportProgressDialog) fc.controller;
		final HashMap<JobModel, List<JobModel>> jobsMap = getJobsMaps(jms, outputSettingsMerge);
		dialog.setJobs(jobsMap, outFolder);
		dialog.show(fc, JavaApplication.getLabel("export"), false, new Runnable() {
			@Override
			public void run() {
				// Finished jobs are removed from every child list. A parent whose list becomes
				// empty is dropped from allJobs, and one with unfinished children stays.
				if (removeFinishedIfClosedClicked) {
					// Remove finished jobs from the child lists.
					final ObservableList<JobModel> outputModels = FXCollections.observableArrayList(dialog.getFinishedJobs());
					for (final JobModel finished : outputModels) {
						for (final List<JobModel> childModels : jobsMap.values()) {
							childModels.remove(finished);
						}
					}
					// Now go through the entire map and remove every out of allJobs where count is 0.
					final ArrayList<JobModel> emptyParents = new ArrayList<>();
					for (final JobModel parent : jobsMap.keySet()) {
						if (jobsMap.get(parent).size() == 0) {
							emptyParents.add(parent);
						}
					}
					allJobs.removeAll(emptyParents);
				}
				rootScene.setShowingModalDialog(false);
				rootScene.resumePlayers();
			}
		});
	}

	/**
	 * Builds the merger job and shows the merge options with flags for images and flicker filters
	 * among the selection. When those options are confirmed, the callback waits 1500 ms and then
	 * hands off to the JavaFX thread, which closes the pop-overs and starts the merged export.
	 */
	public void processJobsMerged(final ObservableList<JobModel> allJobs, final ObservableList<JobModel> selectedJobs, final boolean removeFinishedIfClosedClicked, final RootScene rootScene, final Button fxBtnMerge, final IFolderGetter ifg) {
		final Job j = getMergerJob(selectedJobs);
		// Check for images and flicker.
		boolean hasImages = false;
		boolean hasFlicker = false;
		for (final JobModel jm : selectedJobs) {
			if (jm.getJob().isImage()) {
				hasImages = true;
			}
			if (jm.getJob().getJobParts().getFlicker().isEnabled()) {
				hasFlicker = true;
			}
		}
		MergedOutput.show(new JobModel(j), hasImages, hasFlicker, new Runnable() {
			@Override
			public void run() {
				ThreadTools.sleep(1500);
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						PopOverCreator.closeAllPops();
						processMergeJob(allJobs, selectedJobs, j, rootScene, ifg);
					}
				});
			}
		});
	}

	/**
	 * Passes removeFinished as false, so a merged export never removes jobs from the list. The
	 * merge settings route getJobsMaps into its merge branch.
	 */
	public void processMergeJob(final ObservableList<JobModel> allJobs, final ObservableList<JobModel> selectedJobs, final Job mergeJob, final RootScene rootScene, final IFolderGetter ifg) {
		// Merge into single output file.
		final OutputSettings mergeSettings = mergeJob.getOutputSettings();
		final String s = buildOutputFileName(selectedJobs, ifg, mergeSettings);
		if (s == null || s.length() == 0) {
			// An error occured.
			return;
		}
		mergeSettings.setExplicitOutputFile(s);
		processJobs(allJobs, selectedJobs, false, mergeSettings, rootScene, ifg);
	}
}
