/*
 * Provides the button handlers of the main window's toolbar. They open media files as new jobs,
 * copy, paste or reset the filter and output settings of the selected jobs, show the about,
 * settings and contact dialogs, run undo and redo, and open external links. The RootScene passed
 * to setParent supplies the active jobs view and the owner window. Without it, dialog owners fall
 * back to the application's main stage. initialize runs after FXML injection: it starts a
 * background version check, sets up or removes the rating button, and shows the license state.
 * updateSelectedItems must be called on each selection change so that copy, paste and reset are
 * enabled only when they can act.
 */
package np.app.fixflick.control;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import np.app.fixflick.FileChooserManager;
import np.app.fixflick.FxApp;
import np.app.fixflick.RootScene;
import np.app.fixflick.license.FxLicenseCheck;
import np.app.fixflick.model.JobModel;
import np.app.fixflick.web.LinkSocial;

import org.op.tools.app.JavaApplication;
import org.op.tools.files.FileTools;
import org.op.tools.fx.FxBrowser;
import org.op.tools.fx.FxDialogs;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.dialogs.AboutDialogPdf;
import org.op.tools.fx.dialogs.ModalDialog;
import org.op.tools.fx.web.ContactUs;
import org.op.tools.ui.SystemBrowser;
import org.op.tools.web.HttpRequestHelper;
import org.op.video.job.Job;
import org.op.video.job.copypaste.SettingsClipboard;
import org.op.video.job.jobparts.JobDefaultOptions;

public class Toolbar extends AnchorPane  {

    public final static String FXML = "/np/app/fixflick/view/Toolbar.fxml";

    /**
     * Set by setParent and null until then. The open, copy, paste and reset handlers read the
     * active jobs view from it; owner lookups fall back to the main stage while it is null.
     */
    private RootScene rootScene = null;

    @FXML public Label fxSep2;
    @FXML public Hyperlink fxHypNewerVersion;
    @FXML public Button fxBtnOpen;
    @FXML public Button fxBtnSettings;
    @FXML public Button fxBtnMail;
    @FXML public Button fxBtnRating;
    @FXML public Button fxBtnCopy;
    @FXML public Button fxBtnPaste;
    @FXML public Button fxBtnReset;

    @FXML public HBox fxHBoxButtons;
    @FXML public HBox fxHbLicense;


    /**
     * The open handler reads these flags on every click, so their setters take effect at the next
     * click.
     */
    private boolean openMultipleFiles = true;
    /**
     * Loaded again on each settings click, and its controller is cast to ModalDialog, so a
     * replacement FXML must use a ModalDialog controller.
     */
    private String fxmlSettings = "/np/app/fixflick/view/Settings.fxml";
    private boolean openVideos = true;
    private boolean openPhotos = true;


    /**
     * Runs the license check and shows the result in the license box.
     */
    private void runLicenseCheck() {
        // A new checker is created on each call and writes its result into fxHbLicense, so calling
        // this again refreshes the box.
        LicenseCheckUi lc = new LicenseCheckUi();
        lc.checkLicense(fxHbLicense);
    }


    @FXML
    public void fxHandleBtnAbout() {
        FxRootControl control;
        AboutDialogPdf aboutDialog;
        control = FxTools.load("/org/op/tools/fx/dialogs/AboutDialogPdfFxml.fxml");
        aboutDialog = (AboutDialogPdf)control.controller;
        aboutDialog.setLicenseCheck(new FxLicenseCheck());
        aboutDialog.setVersion(JavaApplication.getApp().getFullVersionInfo());
        aboutDialog.setWeblinks(JavaApplication.getApp().getWebLinks());
        aboutDialog.setEulaPdfPath(JavaApplication.getLabel("eulapath"));
        aboutDialog.setManualPdfPath(JavaApplication.getLabel("manpath"));
        aboutDialog.showModal(control, getOwnerStage(), JavaApplication.getLabel("about"), StageStyle.UTILITY, false, FxDialogs.cssSheets);

        // Rerun the license check
        runLicenseCheck();
    }


    @FXML
    public void fxHandleBtnCopy() {
        try {
            JobsView activeJobsview =  rootScene.getActiveJobsview();
            JobModel jobm;
            // The advanced view copies from the job open in its editor's filters panel; other
            // views copy from the first selected job. updateSelectedItems enables copy only for
            // exactly one selection, so get(0) is that job.
            if (activeJobsview instanceof JobsViewAdvanced) {
                JobsViewAdvanced jaview = (JobsViewAdvanced)activeJobsview;
                jobm = jaview.getOpenEditor().getFiltersPanel().getJob();
            } else {
                ObservableList<JobModel> sjobs = activeJobsview.getSelectedJobs();
                jobm = sjobs.get(0);  // only copy filters from 1 image
            }

            Job jobToCopyFrom = jobm.getJob();
            FxRootControl<FiltersCopy> control;
            FiltersCopy filtersCopy;
            control = FxTools.load("/np/app/fixflick/view/FiltersCopy.fxml");
            filtersCopy = control.controller;
            // The job's parts, output settings and image flag are passed so the dialog can offer
            // what to copy.
            filtersCopy.setJob(jobToCopyFrom, jobToCopyFrom.getJobParts(), jobToCopyFrom.getOutputSettings(), jobToCopyFrom.isImage());
            filtersCopy.showModal(control, FxApp.getApp().getMainStage(), JavaApplication.getLabel("copy"), StageStyle.UTILITY, false, FxDialogs.cssSheets);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    @FXML
    public void fxHandleBtnMail() {
        ContactUs us = new ContactUs();
        us.contact(getOwnerStage());
    }


    @FXML
    public void fxHandleBtnOpen() {
        try {
            FileChooser fileChooser = FileChooserManager.createFileChooser(openPhotos, openVideos);

            // Starts as an empty list because the single-file branch adds to it, and only when the
            // chooser returned a file. The multiple-file branch replaces the list with the
            // chooser's result, which is null when the dialog is canceled.
            List<File> selectedFiles = new ArrayList<> ();
            if (openMultipleFiles) {
                selectedFiles = fileChooser.showOpenMultipleDialog(getOwnerWindow());
            } else {
                File file = fileChooser.showOpenDialog( getOwnerWindow() );
                if (file != null) {
                    selectedFiles.add(file);
                }
            }

            // Covers both cases that open no jobs: null from a canceled multiple-file dialog, and
            // an empty list.
            if (selectedFiles != null && selectedFiles.size() > 0) {
                //Save last opened dir
                FileChooserManager.saveOpenedDir(selectedFiles.get(0), 56);
                // Sorting runs on a copy, so the chooser's list itself is never reordered before
                // the jobs are created.
                List<File> sortedFiles = new ArrayList<>();
                sortedFiles.addAll(selectedFiles);
                FileTools.sortByName(sortedFiles);
                rootScene.createJobs(sortedFiles);
            }
        } catch (Exception ex) {
            JavaApplication.log(ex);
        }
    }


    @FXML
    public void fxHandleBtnPaste() {
        try {
            JobsView activeJobsview =  rootScene.getActiveJobsview();
            ObservableList<JobModel> sjobs = activeJobsview.getSelectedJobs();
            // Pastes into each selected job's parts, output settings and job, then refreshes the
            // model with updateFromJob so that values shown from the model match the job.
            for (JobModel jobm : sjobs) {
                Job job = jobm.getJob();
                // The same clipboard ID is checked by updateSelectedItems to decide whether paste
                // is enabled.
                SettingsClipboard clipboard = SettingsClipboard.getInstance(SettingsClipboard.ID_UI);
                clipboard.pasteSettings(job.getJobParts(), job.getOutputSettings(), job);
                jobm.updateFromJob();
            }

            // The advanced view's open editor shows its job directly, so its filters panel and
            // current preview frame are refreshed after the models change.
            if (activeJobsview instanceof JobsViewAdvanced) {
                JobsViewAdvanced jaview = (JobsViewAdvanced)activeJobsview;
                jaview.getOpenEditor().getFiltersPanel().updateUiFromJob();
                jaview.getOpenEditor().updateFilterCacheAndShowCurrentFrame();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    @FXML
    public void fxHandleBtnRate() {
        try {
            // Uses the same reviewlink property that initialize checks to decide whether the
            // rating button stays.
            String url = String.valueOf(FxApp.getApp().getPropertyString("reviewlink"));
            SystemBrowser.navigate(url);
        } catch (Exception ex) {
            JavaApplication.log(ex);
        }
    }


    @FXML
    public void fxHandleBtnRedo() {
        try {
            // Any exception from redo is swallowed, so the click simply has no effect.
            JavaApplication.getApp().getUndoRedo().redo();
        } catch (Exception ex) {
        }
    }


    @FXML
    public void fxHandleBtnReset() {
        try {

            JobsView activeJobsview =  rootScene.getActiveJobsview();
            ObservableList<JobModel> sjobs = activeJobsview.getSelectedJobs();
            // Reset filter and output settings back to defaults
            for (JobModel jobm : sjobs) {
                // Parts and output settings are reset and interlacing is cleared before the
                // default options are applied. Only after these steps does updateFromJob copy the
                // result into the model.
                jobm.getJob().getJobParts().reset();
                jobm.getJob().getOutputSettings().reset();
                jobm.getJob().setInterlaced(false);

                JobDefaultOptions jdOpt  = new JobDefaultOptions();
                jdOpt.setDefaultOptions(jobm.getJob(), true);
                jobm.updateFromJob();
            }

            if (activeJobsview instanceof JobsViewAdvanced) {
                JobsViewAdvanced jaview = (JobsViewAdvanced)activeJobsview;
                jaview.getOpenEditor().getFiltersPanel().updateUiFromJob();
                jaview.getOpenEditor().updateFilterCacheAndShowCurrentFrame();
            }


        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    @FXML
    public void fxHandleBtnSettings() {
        FxRootControl control;
        ModalDialog dialog;
        control = FxTools.load(fxmlSettings);
        dialog = (ModalDialog) control.controller;
        dialog.showModal(control, getOwnerStage(), JavaApplication.getLabel("cset"), StageStyle.UTILITY, false, FxDialogs.cssSheets);
    }


    @FXML
    public void fxHandleBtnSocial() {
        LinkSocial.navigate();
    }


    @FXML
    public void fxHandleBtnUndo() {
        try {
            // Any exception from undo is swallowed, just as in redo.
            JavaApplication.getApp().getUndoRedo().undo();
        } catch (Exception ex) {
        }
    }


    @FXML
    public void fxHandleHypNewerVersion() {
        FxBrowser.navigate(JavaApplication.getLabel("linkdownload"));
    }


    /**
     * Used as the owner of modal dialogs. Before setParent has been called, this is the
     * application's main stage.
     */
    private Stage getOwnerStage() {
        if (rootScene != null) {
            return rootScene.getStage();
        }
        return FxApp.getApp().getMainStage();
    }


    /**
     * Used as the parent of the file choosers. It falls back to the owner stage when no root scene
     * is set.
     */
    private Window getOwnerWindow() {
        if (rootScene != null) {
            return rootScene.getWindow();
        }
        return getOwnerStage();
    }




    @FXML // FXML is called after linked controls are created
    public void initialize() {

        // Check for newer version of app
        final String checkVersionLink = String.valueOf(FxApp.getApp().getPropertyString("checknewversion")).trim();
        // String.valueOf turns a null property into the text "null", so both a missing and an
        // empty property skip the worker entirely.
        if (checkVersionLink.length() > 0 && !checkVersionLink.equalsIgnoreCase("null")) {

            FxTools.runInWorker(new Runnable() {
                @Override
                public void run() {
                    // The property is read again on the worker and "false" also disables the
                    // check. For example, "false" passes the outer test (length 5, not "null") but
                    // stops here before any request is sent.
                    final String versionCheckLink = String.valueOf(FxApp.getApp().getPropertyString("checknewversion")).trim();

                    if (versionCheckLink.equals("null") || versionCheckLink.equals("false")) {
                        return;
                    }

                    // Background thread here
                    HttpRequestHelper requester = new HttpRequestHelper();
                    // Runs on the worker thread, so the HTTP request does not block the UI; the
                    // hyperlink is touched only inside runLater.
                    final String response = requester.executeGetRequest(versionCheckLink);

                    // Update UI on the FX thread
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            // With a null response the hyperlink keeps whatever state it had.
                            if (response == null) {
                                return;
                            }
                            String strResponse = response.trim();
                            boolean isGoodResponse = false;
                            // Only short plain bodies count as a version string. "1.4.2" (5
                            // characters) is accepted, while an HTML page starting with "<" or any
                            // body of 10 or more characters is rejected and hides the link.
                            boolean isHtml = strResponse.startsWith("<");
                            if (!isHtml && strResponse.length() < 10) {
                                isGoodResponse = true;
                            }

                            // Any difference from the running version shows the link, not only a
                            // higher version number.
                            if (isGoodResponse &&
                                    !strResponse.equals(FxApp.getApp().getAppVersion())) {
                                fxHypNewerVersion.setVisible(true);
                                fxHypNewerVersion.setText(JavaApplication.getLabel("cnewversion"));
                            } else {
                                fxHypNewerVersion.setText("");
                                fxHypNewerVersion.setVisible(false);
                            }
                        }
                    });

                }
            }, null);
        }

        fxBtnOpen.setVisible(true);

        // Set up review link
        String reviewLink = String.valueOf(FxApp.getApp().getPropertyString("reviewlink"));
        // When no review link is set, the button is removed from the HBox rather than hidden, so
        // it takes no space. Otherwise its icon is loaded from the image folder by the reviewicon
        // property and fitted to 16 by 16 pixels.
        if (reviewLink.length() == 0 ||  reviewLink.equals("null")) {
            fxHBoxButtons.getChildren().remove(fxBtnRating);
        } else {
            Image img = new Image(getClass().getResource("/np/app/fixflick/img/" + FxApp.getApp().getPropertyString("reviewicon")).toExternalForm());
            ImageView imgView = new ImageView(img);
            imgView.setFitHeight(16);
            imgView.setFitWidth(16);
            fxBtnRating.setGraphic(imgView);
        }


        // Show license info
        runLicenseCheck();
    }


    /**
     * Takes effect at the next settings click, because the FXML is loaded per click.
     */
    public void setFxmlSettings(String dialogFxml) {
        this.fxmlSettings = dialogFxml;
    }


    public void setOpenMultipleFiles(boolean isOpenMultiple) {
        this.openMultipleFiles = isOpenMultiple;
    }


    public void setOpenPhotos(boolean isOpenPhotos) {
        openPhotos = isOpenPhotos;
    }


    public void setOpenVideos(boolean isOpenVideos) {
        openVideos = isOpenVideos;
    }


    /**
     * Stores the root scene used by the job handlers and the owner lookups.
     */
    public void setParent(RootScene root, Pane container) {
        rootScene = root;
    }


    /**
     * When jobs are selected in the joblistview we have to enable or disable certain buttons.
     */
    public void updateSelectedItems(ObservableList<JobModel> allSels) {
        // For example, with two jobs selected copy is disabled and reset is enabled. Paste is
        // enabled only if the UI clipboard holds a copy. Exceptions are ignored, leaving the
        // buttons as they were.
        try {
            int sels = allSels.size();
            fxBtnCopy.setDisable( sels != 1);   // only active if exactly one item is selected
            fxBtnReset.setDisable(sels == 0);   // only active if at least one item is selected
            boolean disablePaste = true;
            if (sels > 0 && SettingsClipboard.getInstance(SettingsClipboard.ID_UI).hasCopy()) {
                disablePaste = false;
            }
            fxBtnPaste.setDisable(disablePaste);

        } catch (Exception ex) {
        }
    }

}
