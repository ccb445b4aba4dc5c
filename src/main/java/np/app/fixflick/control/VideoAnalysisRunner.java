package np.app.fixflick.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import np.app.fixflick.model.JobModel;

import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.controls.popover.PopOverCreator;
import org.op.tools.observers.Delegs;
import org.op.video.job.CutSection;

/**
 * Runs and checks the video analysis for a single job.
 */
public class VideoAnalysisRunner {

    private final JobModel job;


    public VideoAnalysisRunner(JobModel job) {
        this.job = job;
    }


    /**
     * Runs the video analysis of the job in the ExportProgressDialog.
     * The callback receives true if the analysis was not canceled.
     */
    public void analyzeVideo(final Delegs.BooleanObserver callback) {

        try {


            // Close any open popovers
            PopOverCreator.closeAllPops();

            FxRootControl<ExportProgressDialog> control;
            control = FxTools.load("/np/app/fixflick/view/ExportProgress.fxml");
            final ExportProgressDialog dialog = control.controller;

            // The dialog takes jobs grouped by a key job. Here the job maps to a list holding only
            // itself.
            HashMap<JobModel, List<JobModel>> jobs = new HashMap<>();
            List<JobModel> sjobs = new ArrayList<>();
            sjobs.add(job);
            jobs.put(job, sjobs);
            dialog.setJobs(jobs, "");
            dialog.setAnalysisOnly(true);
            // The Runnable runs when the dialog finishes. The callback gets false if the user
            // canceled, and a null callback is skipped.
            dialog.show(control, JavaApplication.getLabel("canalyze2"), false, new Runnable() {

                public void run() {
                    if (callback != null) {
                        callback.invoke(!dialog.isCanceled());
                    }
                }
            });

        } catch (Exception ex) {
        }
    }


    /**
     * Checks whether FixShake or Histogram analysis data is missing.
     * If FixShake data is missing, FixShake is turned off for the job and all its cut sections.
     * @return true if any of the wanted analysis data is missing
     */
    public boolean checkAnalysisResult(boolean wantsFixShake, boolean wantsHistogram) {
        boolean dialogShown = false;
        // Check analysis data
        if (wantsFixShake && (job.getJob().getAnalysisData().getFrameTransList() == null)) {
            dialogShown = true;
            // Reset fixShake UI and job
            job.getFixShake().set(false);
            // Disable fixShake for all cut sections
            List<CutSection> list = job.getJob().getCutSections().getList();
            for (CutSection part: list) {
                part.getJobParts().getShake().setEnabled(false);
            }
        }

        // Missing histogram data only sets the result; the job is left unchanged.
        if (wantsHistogram && (job.getJob().getAnalysisData().getHistogramMinMax() == null)) {
            dialogShown = true;
 
        }

        // True when any requested data is missing. Nothing is displayed by this method itself.
        return dialogShown;
    }

}
