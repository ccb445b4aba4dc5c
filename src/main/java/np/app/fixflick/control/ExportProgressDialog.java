/*
 * Exports (or only analyses) jobs on a daemon thread started by init, one JobProcessor per job.
 * The processor in use sits in a volatile field so Cancel on the UI thread can stop it, and the
 * canceled flag ends the loop before the next job. All label and progress updates go back to the
 * UI thread through Platform.runLater. At the end the counters are stored, the dialog closes, and
 * the finished dialog is shown if at least one file was written.
 */
package np.app.fixflick.control;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;

import np.app.fixflick.model.JobModel;

import org.op.tools.app.JavaApplication;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.dialogs.PseudoModalDialog;
import org.op.video.job.Job;
import org.op.video.job.JobProcessor;

/**
 * Runs the export (or only the analysis) of the jobs in a worker, with the progress of the current
 * job and of all; Cancel stops ffmpeg. In DEMO every output carries the trial mark. A finished
 * export counts the videos and photos (options 58 and 59) and shows the ExportFinishedDialog.
 */
public class ExportProgressDialog extends PseudoModalDialog {
    @FXML
    public Label fxLblJob;
    @FXML
    public ProgressBar fxPbJob;
    @FXML
    public ProgressBar fxPbAll;
    @FXML
    public Button fxBtnCancel;

    /**
     * Only the value lists are used; the keys are not read in this class.
     */
    private HashMap<JobModel, List<JobModel>> jobs;
    private String outFolder;
    private boolean analysisOnly;
    /**
     * Set on the UI thread and read by the worker before each job, so a cancel takes effect
     * between jobs as well as inside one.
     */
    private volatile boolean canceled;
    private volatile boolean running;
    private volatile JobProcessor processor;
    /**
     * The worker adds to this list while the UI thread may read it.
     */
    private final List<JobModel> finished = new CopyOnWriteArrayList<>();

    void setJobs(HashMap<JobModel, List<JobModel>> jobs, String outFolder) {
        this.jobs = jobs;
        this.outFolder = outFolder;
    }

    void setAnalysisOnly(boolean analysisOnly) {
        this.analysisOnly = analysisOnly;
    }

    public boolean isCanceled() {
        return canceled;
    }

    List<JobModel> getFinishedJobs() {
        return finished;
    }

    @FXML
    public void fxHandleBtnCancel() {
        canceled = true;
        JobProcessor p = processor;
        if (p != null) {
            p.cancel();
        }
    }

    @Override
    protected boolean isPreventCloseApp() {
        // App closing is blocked from init until the worker's last runLater clears the flag.
        return running;
    }

    @Override
    protected void init() {
        running = true;
        // The order of the jobs follows the HashMap's iteration of its lists, which is not fixed.
        List<JobModel> all = new ArrayList<>();
        for (List<JobModel> l : jobs.values()) {
            all.addAll(l);
        }
        Thread t = new Thread(() -> run(all), "export");
        t.setDaemon(true);
        t.start();
    }

    private void run(List<JobModel> all) {
        List<File> files = new ArrayList<>();
        String merged = null;
        int videos = 0, photos = 0;
        for (int i = 0; i < all.size() && !canceled; i++) {
            Job job = all.get(i).getJob();
            // Share done before this job starts; example: with 4 jobs the third (i = 2) starts at
            // 0.5, and at half of that job the overall bar shows 0.5 + 0.5 / 4 = 0.625.
            final double overall = i / (double) all.size();
            Platform.runLater(() -> {
                fxLblJob.setText(new File(job.getFileName()).getName());
                fxPbJob.setProgress(0);
                fxPbAll.setProgress(overall);
            });
            JobProcessor p = new JobProcessor(outFolder);
            p.obsProgress.add((done, total) -> Platform.runLater(() -> {
                // Math.max keeps a total of 0 from dividing by zero.
                fxPbJob.setProgress(done / (double) Math.max(1, total));
                // Reads the job bar set on the line above in the same runnable, so both bars
                // agree.
                fxPbAll.setProgress(overall + fxPbJob.getProgress() / all.size());
            }));
            processor = p;
            try {
                if (analysisOnly) {
                    p.analyze(job);
                } else {
                    File f = new File(p.process(job, true));
                    // A cancelled export adds no file and no count, and the job does not go into
                    // finished.
                    if (!p.isCanceled()) {
                        files.add(f);
                        // When the first cut section has a merger job, the finished dialog opens
                        // on this output file instead of the folder; if several jobs do this, the
                        // last one wins.
                        if (job.getCutSections().size() > 0 && job.getCutSections().get(0).getMergerJob() != null) {
                            merged = f.getPath();
                        }
                        if (job.isImage()) {
                            photos++;
                        } else {
                            videos++;
                        }
                    }
                }
                // An analysis that was not cancelled is also recorded as finished.
                if (!p.isCanceled()) {
                    finished.add(all.get(i));
                }
            } catch (Exception e) {
                JavaApplication.log(e);
            }
        }
        processor = null;
        // Counts are added for an export even if it was cancelled part way, covering the jobs
        // completed before that.
        if (!analysisOnly) {
            AppOptionsStore.getInstance().setOption(58, AppOptionsStore.getInstance().getOptionAsInt(58) + videos);
            AppOptionsStore.getInstance().setOption(59, AppOptionsStore.getInstance().getOptionAsInt(59) + photos);
        }
        final String savePath = merged != null ? merged : outFolder;
        Platform.runLater(() -> {
            // Cleared on the UI thread just before close, so isPreventCloseApp no longer blocks
            // closing.
            running = false;
            close();
            // The finished dialog is shown only for an export that wrote at least one file.
            if (!analysisOnly && !files.isEmpty()) {
                FxRootControl<ExportFinishedDialog> rc = FxTools.load(ExportFinishedDialog.FXML);
                rc.controller.setData(savePath, files);
                rc.controller.show(rc, JavaApplication.getLabel("export"), false, null);
            }
        });
    }
}
