/*
 * Pseudo-modal dialog shown after an export. It shows a link to the save path, or to the first
 * exported file, and opens that path when clicked. On OK it can hand the exported files to
 * LightroomBridge. setData must be called before OK so that exportedFiles and the link text are
 * set; the import checkbox is shown only when the app reports Lightroom plugin mode.
 */
package np.app.fixflick.control;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;

import np.app.fixflick.FxApp;

import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxBrowser;
import org.op.tools.fx.controls.ValueRestore;
import org.op.tools.fx.dialogs.PseudoModalDialog;

public class ExportFinishedDialog extends PseudoModalDialog {

    public static final String FXML="/np/app/fixflick/view/ExportFinishedDialog.fxml";

    @FXML
    public javafx.scene.control.Hyperlink fxHyLink;
    @FXML
    public CheckBox fxChkLrImport;

    // files that were exported
    private List<File> exportedFiles = new ArrayList<>();
    //flag that avoids importing the files twice
    private boolean lightroomImported=false;


    /**
     * If savePath is null and exportedFiles is empty, the link keeps its text from the FXML.
     */
    public void setData(String savePath, List<File> exportedFiles){
        this.exportedFiles=exportedFiles;
        if (savePath!=null) {
            fxHyLink.setText(savePath);
        }
        else if (exportedFiles.size()>0){
            fxHyLink.setText(exportedFiles.get(0).getAbsolutePath());
        }

        //checkbox visibility
        fxChkLrImport.setVisible(FxApp.getApp().isLightroomPlugin());
    }


    @FXML
    public void fxHandleBtnOk(){
        //Add files to Lightroom project if necessary
        if (!lightroomImported && fxChkLrImport.isVisible() && fxChkLrImport.isSelected()){
            // Set before the import call, so a second OK press cannot repeat the import.
            lightroomImported=true;
            new LightroomBridge().importFilesInLightroom(exportedFiles);
        }

        close();
    }

    @FXML
    public void fxHandleHyperlink(){
        try {
            // Failures while opening the path are only logged.
            File f = new File(fxHyLink.getText());
            FxBrowser.navigate(f.toURI().toString());
        }
        catch (Exception e){
            JavaApplication.log(e);
        }
    }

    @Override
    protected void init(){
    }


    @FXML
    public void initialize(){
        ValueRestore.bind(fxChkLrImport,"fxChkLrImport");
    }

    @Override
    protected boolean isPreventCloseApp() {
        return false;
    }
}
