/*
 * Builds the main window from the loaded FXML root by placing the toolbar, the view tabs and the
 * export pane into their placeholders. allJobs is the one list behind both job views: each change
 * to it saves the file list through JobPersistor and shows or hides the drag-here label. A
 * selection change in either view pushes the active view's selection to the toolbar and the export
 * pane. Files come in by a drop, by loadFilesList at start or by createJobs, which skips files
 * already open and reports the unreadable ones together in one dialog.
 */
package np.app.fixflick;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.input.DragEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

import np.app.fixflick.control.ExportPane;
import np.app.fixflick.control.ImportFfMpegCheck;
import np.app.fixflick.control.JobsView;
import np.app.fixflick.control.JobsViewBasic;
import np.app.fixflick.control.Toolbar;
import np.app.fixflick.control.ViewTabs;
import np.app.fixflick.db.JobPersistor;
import np.app.fixflick.hints.HintAppMail;
import np.app.fixflick.hints.HintAppRating;
import np.app.fixflick.hints.HintAppSettings;
import np.app.fixflick.hints.HintButtonMerge;
import np.app.fixflick.hints.HintButtonStart;
import np.app.fixflick.hints.HintDragHere;
import np.app.fixflick.hints.HintTabAdvanced;
import np.app.fixflick.hints.HintTabBasic;
import np.app.fixflick.hints.HintWidgetBasicFilters;
import np.app.fixflick.hints.HintWidgetBasicOutput;
import np.app.fixflick.model.JobModel;

import org.op.tools.app.JavaApplication;
import org.op.tools.files.FileTools;
import org.op.tools.fx.FxDialogs;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.controls.popover.HintedControl;
import org.op.video.job.Job;
import org.op.video.job.JobFactory;
import org.op.video.job.jobparts.JobDefaultOptions;

/**
 * The main window's scene: toolbar, the job views in their tabs, the export pane and the overlay
 * pane for pseudo-modal dialogs, all sharing one job list.
 */
public class RootScene extends Scene
{
    /**
     * Both job views show this list through viewTabs.setJobs, so taking a job out of it removes it
     * from both views, and each change to it saves the file list.
     */
    private final ObservableList<JobModel> allJobs = FXCollections.observableArrayList();
    private final Toolbar toolbar;
    private final ExportPane exportPane;
    private final ViewTabs viewTabs;
    private final Pane overlayPane;
    /**
     * Only held here; whoever shows a pseudo-modal dialog sets it, and others read it through
     * isShowingModalDialog.
     */
    private boolean showingModalDialog = false;

    public RootScene(Parent root)
    {
        super(root);
        FxDialogs.addCss(getStylesheets(), FxDialogs.cssSheets);
        // The overlay placeholder is looked up by id in the loaded FXML; the cast requires it to
        // be a Pane.
        overlayPane = (Pane) root.lookup("#fxPaneOverlay");

        // Each part is loaded from its own FXML: its root goes into a placeholder and its
        // controller is kept in a field.
        FxRootControl<Toolbar> tb = FxTools.load(Toolbar.FXML);
        toolbar = tb.controller;
        Pane toolbarPane = fill("#fxPaneToolbar", tb.root);
        // The toolbar is given the placeholder pane that fill returns, not its own root.
        toolbar.setParent(this, toolbarPane);

        FxRootControl<ExportPane> ep = FxTools.load(ExportPane.FXML);
        exportPane = ep.controller;
        exportPane.setRootScene(this);
        fill("#fxPaneExport", ep.root);

        FxRootControl<ViewTabs> vt = FxTools.load(ViewTabs.FXML);
        viewTabs = vt.controller;
        // Set before the views are wired below, so both views show the shared list from the start.
        viewTabs.setJobs(allJobs);
        fill("#fxPaneViews", vt.root);

        // Both views get the listeners, but updateSelectedItems reads the active view's selection,
        // which need not be the view whose selection changed.
        for (JobsView view : new JobsView[] {viewTabs.getJobsViewBasic(), viewTabs.getJobsViewAdvanced()})
        {
            view.fxListJobs.getSelectionModel().getSelectedItems()
                    .addListener((ListChangeListener<JobModel>) c -> updateSelectedItems());
            // Delete takes the selected jobs out (a row's player stops as its row goes); an emptied
            // list shows the drag-here label and, while unseen, its hint.
            view.fxListJobs.setOnKeyPressed(e -> {
                if (e.getCode() == KeyCode.DELETE)
                {
                    // The selection shrinks while its rows are removed from allJobs, so it is
                    // copied before removeAll runs.
                    allJobs.removeAll(new ArrayList<>(view.getSelectedJobs()));
                    HintedControl.showNextHint();
                }
            });
        }
        // One change event gives one save, so the single addAll in createJobs saves the list only
        // once for a whole drop.
        allJobs.addListener((ListChangeListener<JobModel>) c -> {
            JobPersistor.getInstance().saveFilesList(allJobs);
            viewTabs.fxLblDragHere.setVisible(allJobs.isEmpty());
        });
        // Gives the toolbar and the export pane the starting selection, which is empty before any
        // job is loaded.
        updateSelectedItems();

        // Files dropped from outside; the list's own reorder drag carries no files.
        addEventFilter(DragEvent.DRAG_OVER, e -> {
            if (e.getDragboard().hasFiles())
            {
                // Accepting and consuming in a filter at scene level keeps the nodes below from
                // handling a drag that carries files.
                e.acceptTransferModes(TransferMode.COPY);
                e.consume();
            }
        });
        addEventFilter(DragEvent.DRAG_DROPPED, e -> {
            if (e.getDragboard().hasFiles())
            {
                // The file list is taken while the event is still running; dropFiles only gets to
                // it later through runLater.
                List<File> files = e.getDragboard().getFiles();
                e.setDropCompleted(true);
                e.consume();
                // Opening may ask about ffmpeg; that dialog waits until the drop has ended.
                Platform.runLater(() -> dropFiles(files));
            }
        });

        // The hints point at controls inside the toolbar, the tabs and the export pane, so they
        // can only be added once all three are loaded.
        JobsViewBasic basic = viewTabs.getJobsViewBasic();
        HintedControl.addHint(new HintDragHere(viewTabs));
        HintedControl.addHint(new HintWidgetBasicFilters(basic, basic.widgets));
        HintedControl.addHint(new HintWidgetBasicOutput(basic, basic.widgets));
        HintedControl.addHint(new HintTabBasic(viewTabs));
        HintedControl.addHint(new HintTabAdvanced(viewTabs));
        HintedControl.addHint(new HintButtonStart(exportPane));
        HintedControl.addHint(new HintButtonMerge(exportPane));
        HintedControl.addHint(new HintAppSettings(toolbar.fxBtnSettings));
        HintedControl.addHint(new HintAppMail(toolbar.fxBtnMail));
        HintedControl.addHint(new HintAppRating(toolbar.fxBtnRating));
    }

    /**
     * Puts n into the placeholder with the given id and anchors all four sides at 0 so it fills
     * the placeholder; the anchors only work if that placeholder is an AnchorPane. Returns the
     * placeholder.
     */
    private Pane fill(String id, Node n)
    {
        Pane pane = (Pane) getRoot().lookup(id);
        AnchorPane.setTopAnchor(n, 0.0);
        AnchorPane.setBottomAnchor(n, 0.0);
        AnchorPane.setLeftAnchor(n, 0.0);
        AnchorPane.setRightAnchor(n, 0.0);
        pane.getChildren().add(n);
        return pane;
    }

    /**
     * Opens the dropped files in name order; folders are left out.
     */
    void dropFiles(List<File> dropped)
    {
        // Example: a drop of "b.mp4", a folder and "a.jpg" leaves the folder out and opens a.jpg
        // before b.mp4.
        List<File> files = new ArrayList<>();
        for (File f : dropped)
        {
            if (f.isFile()) files.add(f);
        }
        FileTools.sortByName(files);
        createJobs(files);
    }

    /**
     * Runs on each selection change in either view and once in the constructor.
     */
    private void updateSelectedItems()
    {
        ObservableList<JobModel> sel = getSelectedJobs();
        toolbar.updateSelectedItems(sel);
        exportPane.updateSelectedItems(sel);
    }

    /**
     * Opens the files that JobsListRestore builds from the launch arguments, then shows the next
     * hint that is due.
     */
    void loadFilesList(String[] args)
    {
        createJobs(new JobsListRestore().getFilesList(args));
        HintedControl.showNextHint();
    }

    /**
     * Opens the files not yet in the list as jobs, with their stored settings or the defaults, and
     * selects them. Files that cannot be opened are reported.
     */
    public void createJobs(List<File> files)
    {
        // The caller's list is copied, and the ffmpeg check gets that copy before any file is
        // opened.
        List<File> toOpen = new ArrayList<>(files);
        new ImportFfMpegCheck(getStage()).checkFfMpeg(toOpen);
        List<JobModel> added = new ArrayList<>();
        StringBuilder failed = new StringBuilder();
        for (File f : toOpen)
        {
            // isOpen only looks at jobs already in allJobs, matching by absolute path.
            if (isOpen(f)) continue;
            try
            {
                Job job = JobFactory.getJob(f.getAbsolutePath(), JobPersistor.getInstance());
                // A job with no stored settings gets the default options; a job that has saved
                // data keeps it.
                if (job.getSavedData().isEmpty()) new JobDefaultOptions().setDefaultOptions(job, true);
                added.add(new JobModel(job));
            }
            catch (Exception e)
            {
                JavaApplication.log(e);
                // Each failed path goes on its own line of the message, so one dialog covers all
                // the files of the call.
                failed.append("\n").append(f.getAbsolutePath());
            }
        }
        if (!added.isEmpty())
        {
            // The new jobs go in with one addAll, and then the active view's selection is replaced
            // by them, so the toolbar and export pane act on the new jobs.
            allJobs.addAll(added);
            JobsView view = getActiveJobsview();
            view.fxListJobs.getSelectionModel().clearSelection();
            for (JobModel jm : added)
            {
                view.fxListJobs.getSelectionModel().select(jm);
            }
            // The rows are built at the next layout; the hints at them can show only after it.
            HintedControl.showNextHintAfterLayout(this);
        }
        if (failed.length() > 0)
        {
            FxDialogs.error(getStage(), JavaApplication.getLabel("cfilereaderrt"), JavaApplication.getLabel("cfilereaderrm") + failed);
        }
    }

    /**
     * Compares absolute paths, so a relative path and an absolute path to the same file count as
     * the same file; each call scans the whole list.
     */
    private boolean isOpen(File f)
    {
        for (JobModel jm : allJobs)
        {
            if (new File(jm.getJob().getFileName()).getAbsoluteFile().equals(f.getAbsoluteFile())) return true;
        }
        return false;
    }

    public ObservableList<JobModel> getAllJobs()
    {
        return allJobs;
    }

    public ObservableList<JobModel> getSelectedJobs()
    {
        return getActiveJobsview().getSelectedJobs();
    }

    public JobsView getActiveJobsview()
    {
        return viewTabs.getActiveJobsview();
    }

    public Stage getStage()
    {
        // The cast needs the scene's window to be a Stage; before the scene is shown, getWindow
        // gives null.
        return (Stage) getWindow();
    }

    Pane getOverlayPane()
    {
        return overlayPane;
    }

    public boolean isShowingModalDialog()
    {
        return showingModalDialog;
    }

    public void setShowingModalDialog(boolean showing)
    {
        showingModalDialog = showing;
    }

    /**
     * Only the active view's players are stopped or resumed; disposePlayers below acts on both
     * views.
     */
    public void stopPlayers()
    {
        viewTabs.getActiveJobsview().stopPlayers();
    }

    public void resumePlayers()
    {
        viewTabs.getActiveJobsview().resumePlayers();
    }

    void disposePlayers()
    {
        viewTabs.getJobsViewBasic().disposePlayers();
        viewTabs.getJobsViewAdvanced().disposePlayers();
    }
}
