/*
 * Pane with the start, merge and output-folder buttons of the export area. It reads the job lists
 * from RootScene and hands them to ExportPaneJobProcessor, passing itself as the IFolderGetter
 * that supplies the output folder. outFolder is the shared state: restored from the options store
 * at startup when restorefileslist is set, replaced through the directory chooser, and reset to an
 * empty string whenever it is not a usable folder. updateSelectedItems keeps the button labels and
 * enabled states in step with the job count. setRootScene must be called before the start, merge
 * or getOutFolder paths run.
 */
package np.app.fixflick.control;

import java.io.File;

import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;

import np.app.fixflick.FxApp;
import np.app.fixflick.RootScene;
import np.app.fixflick.model.JobModel;

import org.op.tools.app.JavaApplication;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.files.FileTools;
import org.op.tools.fx.FxBrowser;
import org.op.tools.fx.FxDialogs;

public class ExportPane extends AnchorPane implements ExportPaneJobProcessor.IFolderGetter {
    public static final String FXML = "/np/app/fixflick/view/ExportPane.fxml";

    @FXML
    public VBox fxVbox;

    private RootScene rootScene;
    public void setRootScene(RootScene rootScene){
        this.rootScene=rootScene;
    }


    @FXML
    public Button fxBtnStart;
    @FXML
    public Button fxBtnMerge;
    @FXML
    public Button fxBtnOutFolder;

    private String outFolder;


    @FXML
    public void initialize(){
        //get out folder

        boolean restore=FxApp.getApp().getPropertyBool("restorefileslist");
        // When restoring is on, a missing stored path becomes an empty string, which
        // refreshOutFolderButton below turns into the default label.
        if (restore) {
            String loadedPath=AppOptionsStore.getInstance().getOption(67);
            if (loadedPath!=null){
                outFolder=loadedPath;
            }
            else{
                outFolder="";
            }
        }

        if (restore){
            refreshOutFolderButton();
        }
        else{
            // When restoring is off, outFolder starts empty, so getOutFolder asks for a folder on
            // first use.
            fxBtnOutFolder.setText(JavaApplication.getLabel("saveto"));
            outFolder="";
        }
    }

    @FXML
    public void fxHandleBtnStart() {
        //get items attached to the main scene
        ObservableList<JobModel> all= rootScene.getAllJobs();
        ObservableList<JobModel> selected= rootScene.getSelectedJobs();

        // The processor gets both the full and the selected job lists, and it can obtain the
        // output folder through this pane's getOutFolder.
        new ExportPaneJobProcessor().processJobs(all, selected, false, null, rootScene, this);
    }

    @FXML
    public void fxHandleBtnMerge() {
        //get items attached to the main scene
        ObservableList<JobModel> all= rootScene.getAllJobs();
        ObservableList<JobModel> selected= rootScene.getSelectedJobs();

        new ExportPaneJobProcessor().processJobsMerged(all, selected, false, rootScene, fxBtnMerge, this);
    }

    @FXML
    public void fxHandleBtnBrowse(MouseEvent me){
        try {
            // A primary click chooses a folder. A secondary click opens the current folder in the
            // browser, but only when one is set.
            if (me.getButton()== MouseButton.PRIMARY) {
                chooseOutFolder();
            } else if (me.getButton() == MouseButton.SECONDARY) {
                //do this only if out folder is set
                if (outFolder != null && outFolder.length() > 0) {
                    FxBrowser.navigate(new File(outFolder).toURI().toString());
                }
            }
        }
        catch (Exception e){
            JavaApplication.log(e);
        }
    }

    /**
     * Start is enabled for one or more jobs, and merge needs at least two. For example, 3 jobs
     * show the start and merge labels each followed by " (3)", while 1 job enables start only. A
     * null list counts as zero.
     */
    public void updateSelectedItems(ObservableList<JobModel> jobModels){
        //show current status - items count affected
        try {
            int count = 0;
            if (jobModels != null) {
                count = jobModels.size();
            }
            if (count > 0) {
                fxBtnStart.setText(JavaApplication.getLabel("start") + " (" + count + ")");
                fxBtnStart.setDisable(false);
            } else {
                fxBtnStart.setText(JavaApplication.getLabel("start"));
                fxBtnStart.setDisable(true);
            }

            //merge button
            if (count >= 2) {
                fxBtnMerge.setText(JavaApplication.getLabel("merge") + " (" + count + ")");
                fxBtnMerge.setDisable(false);
            } else {
                fxBtnMerge.setText(JavaApplication.getLabel("merge"));
                fxBtnMerge.setDisable(true);
            }
        }
        catch (Exception e){
        }
    }

    /**
     * Cancelling leaves outFolder and the stored option unchanged. A chosen folder is stored under
     * the same option that initialize reads, then checked for display.
     */
    private void chooseOutFolder(){
        //show dialog
        DirectoryChooser chooser=new DirectoryChooser();
        File folder=chooser.showDialog(FxApp.getApp().getMainStage());
        //check if correct
        if (folder!=null) {
            outFolder=folder.getAbsoluteFile().toString();
            //save
            AppOptionsStore.getInstance().setOption(67, outFolder);
            refreshOutFolderButton();
        }
    }

    private void refreshOutFolderButton(){
        //show out folder on the button if it is writable
        File fixedFolder=new File(outFolder);
        // A folder that is missing or not writable is dropped, so after this call outFolder is
        // either a writable directory or empty.
        if (fixedFolder.isDirectory() && fixedFolder.canWrite()){
            fxBtnOutFolder.setText(outFolder);
        }
        else{
            fxBtnOutFolder.setText(JavaApplication.getLabel("saveto"));
            outFolder="";
        }
    }

    /**
     * Returns a writable folder or an empty string. An unwritable outFolder is cleared, then the
     * user is told and shown the chooser; if the user cancels, the empty string is returned and
     * callers must handle it.
     */
    @Override
    public String getOutFolder(){
        //check if outfolder is OK
        if (!FileTools.canWriteToFolder(outFolder)){
            outFolder="";
        }

        //ask the user for a folder if none is set
        if (outFolder.length()==0) {
            //inform the user
            FxDialogs.info(rootScene.getStage(), JavaApplication.getLabel("cnooutfldrt")
                    , JavaApplication.getLabel("cnooutfldrm"));

            //browse
            chooseOutFolder();
        }
        return outFolder;
    }
}
