/*
 * Modal dialog that takes a calibration photo by file chooser or drag and drop, calibrates it on a
 * worker thread, and shows the photo before and after undistortion, so the result can be saved
 * under a profile name. loadAndCalibrate is the shared entry point: loadCalibFile reads and
 * shrinks the image, the worker computes CalibData and the corrected image, and Platform.runLater
 * posts the results back to the image views. The calibData field is the state that Save depends
 * on. It is cleared at the start of every load and set only when this load's calibration succeeds
 * for the image still shown. The camera list mirrors the stored profiles through cameraNames and
 * is reloaded after a deletion.
 */
package np.app.fixflick.control;

import java.io.File;
import java.io.InputStream;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.stage.FileChooser;

import np.app.fixflick.FileChooserManager;
import np.app.fixflick.RootScene;
import np.app.fixflick.usercalib.UserCameras;
import np.app.fixflick.web.CameraSubmitter;

import org.op.opencv.CvTools;
import org.op.opencv.calibration.CalibData;
import org.op.opencv.calibration.Calibrator;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxBrowser;
import org.op.tools.fx.FxDialogs;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.dialogs.ModalDialog;
import org.op.tools.misc.ResourceLoader;
import org.op.tools.misc.StringTools;
import org.op.video.filter.FilterUndistort;
import org.opencv.core.Mat;
import org.opencv.core.Size;

public class CameraCalib extends ModalDialog {

    public static final String FXML = "/np/app/fixflick/view/CameraCalib.fxml";

    @FXML
    public HBox fxHboxOverlay;
    @FXML
    public ListView<String> fxLstCameras;
    /**
     * Backing list bound to fxLstCameras in initialize; refreshCameraList replaces its contents in
     * place, so the ListView updates without being rebound.
     */
    private ObservableList<String> cameraNames = FXCollections.observableArrayList();
    @FXML
    public Label fxLabelLoaded;
    @FXML
    public Label fxLabelCorrected;
    @FXML
    public ImageView fxImgBefore;
    @FXML
    public ImageView fxImgAfter;

    /**
     * Result of the last successful calibration; while it is null, Save does nothing. It is
     * written only on the FX thread: at the start of a load and inside runLater.
     */
    CalibData calibData = null;

    private RootScene rootScene;
    /**
     * Must be called before fxHandleBtnOpen, which uses rootScene's window as the owner of the
     * file chooser.
     */
    public void setParent(RootScene rootScene){
        this.rootScene=rootScene;
    }

    /**
     * Clears calibData first, so a failed or still-running calibration cannot leave an older
     * result for Save. If loading fails, loadCalibFile has already shown an error and nothing else
     * changes. If the preview cannot be encoded, the method returns without a message and the
     * cursor is left as it was.
     */
    final void loadAndCalibrate(final File file){
        calibData=null;
        Mat sourceMat=loadCalibFile(file);
        if (sourceMat!=null) {
            //image is loaded  -- move error indicator behind the image preview
            fxHboxOverlay.toBack();
            fxHboxOverlay.setVisible(false);

            //show image
            InputStream inputStream = CvTools.getImageInputStream(sourceMat);
            if (inputStream != null){
                final Image image = new Image(inputStream);
                fxImgBefore.setImage(image);
                    fxLabelLoaded.setVisible(true);

                //set wait cursor in the dialog
                dialogStage.getScene().setCursor(Cursor.WAIT);

                // Calibration and undistortion run on a worker so the dialog stays responsive;
                // every UI change made from there goes through Platform.runLater.
                FxTools.runInWorker(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final CalibData calibrated= (new Calibrator()).calibrate(sourceMat);

                            //undistort
                            FilterUndistort filterUndistort=new FilterUndistort(null);
                            final Mat corrected=filterUndistort.undistort(sourceMat,calibrated,1.0);

                            //show in UI
                            InputStream inputStreamCorrected = CvTools.getImageInputStream(corrected);
                            if (inputStreamCorrected!=null) {
                                final Image correctedImage = new Image(inputStreamCorrected);

                                Platform.runLater(new Runnable() {
                                    @Override
                                    public void run() {
                                    // Kept for Save only while this image is still the one shown.
                                    if (fxImgBefore.getImage() == image) {
                                        calibData= calibrated;
                                    }
                                    fxLabelCorrected.setVisible(true);
                                    fxImgAfter.setImage(correctedImage);

                                    //restore default cursor in the dialog
                                    dialogStage.getScene().setCursor(Cursor.DEFAULT);
                                    }
                                });
                            } else {
                                // Throwing here sends a failed encoding into the catch below, so
                                // the user sees the same error dialog as for a calibration
                                // failure.
                                throw new IllegalStateException("corrected image not encoded");
                            }
                        }
                        catch (final Exception e){
                            Platform.runLater(new Runnable() {
                                @Override
                                public void run() {
                                    FxDialogs.error(dialogStage, JavaApplication.getLabel("ccaliberrort")
                                    , JavaApplication.getLabel("ccaliberrorm"));

                                    fxLabelCorrected.setVisible(false);
                                    fxImgAfter.setImage(null);
                                    //restore default cursor in the dialog
                                    dialogStage.getScene().setCursor(Cursor.DEFAULT);
                                }
                            });
                        }
                    }
                }, null);
            }
        }
    }

    /**
     * The drag and drop handlers are attached to the scene here, once the dialog stage exists, so
     * a file dropped anywhere on the dialog gets calibrated.
     */
    @Override
    protected void doWhenDialogOpen() {
        Scene scene=dialogStage.getScene();
        scene.setOnDragOver(new EventHandler<DragEvent>() {
            @Override
            public void handle(DragEvent event) {
                Dragboard db=event.getDragboard();
                // Only drags that carry at least one file are accepted, in LINK mode; other drags
                // are consumed without being accepted.
                if (db.getFiles()!=null && db.getFiles().size()>0){
                    event.acceptTransferModes(TransferMode.LINK);
                }
                else{
                    event.consume();
                }
            }
        });
        scene.setOnDragDropped(new EventHandler<DragEvent>() {
            @Override
            public void handle(DragEvent event) {
                Dragboard db=event.getDragboard();
                boolean success=false;
                if (db.hasFiles()){
                    // The drop is reported as successful as soon as files are present, before
                    // anything is loaded; load errors are shown through dialogs instead.
                    success=true;
                    final List<File> files=db.getFiles();
                    if (files!=null && files.size()>0){
                        //load the dropped file on the FX thread
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                // Only the first dropped file is used. Deferring the call lets the
                                // drop handler return before loading starts, since loading may
                                // open an error dialog.
                                loadAndCalibrate(files.get(0));
                            }
                        });
                    }
                }
                event.setDropCompleted(success);
                event.consume();
            }
        });
    }

    @FXML
    public void fxHandleBtnClose(){
        close();
    }

    @FXML
    public void fxHandleBtnDeleteCam(){
        //delete intersect set of selected items (delete only existing items)
        ObservableList<String> selected=getSelectedCams();
        if (selected.size()>0){
            // Profiles are deleted and the list is reloaded only when yesNo returns 1.
            if (FxDialogs.yesNo(dialogStage, JavaApplication.getLabel("cdelcamproft"), JavaApplication.getLabel("cdelcamprofm"))==1){
                new UserCameras().deleteCameras(selected);
                // Reloading from UserCameras, instead of removing the items locally, keeps the
                // list identical to the stored profiles.
                refreshCameraList();
            }
        }
    }

    @FXML
    public void fxHandleBtnOpen(){
        //show file opener
        try {
            FileChooser fileChooser = FileChooserManager.createFileChooser(true, true);
            //show open dialog

            File file = fileChooser.showOpenDialog(rootScene.getWindow());

            // Rejects a cancelled chooser (null) as well as paths that no longer exist or that are
            // directories.
            if (file != null && file.exists() && !file.isDirectory()) {
                //save dir for fast access
                FileChooserManager.saveOpenedDir(file, 56);

                //load and calibrate
                loadAndCalibrate(file);
            }
        }
        catch (Exception e){
            JavaApplication.log(e);
        }
    }

    @FXML
    public void fxHandleBtnSave(){
        // Does nothing until a calibration for the shown image has completed.
        if (calibData!=null){
            String profileName= FxDialogs.input(dialogStage, JavaApplication.getLabel("csaveprofile"), JavaApplication.getLabel("csavecamname"));
            // An empty or cancelled name saves nothing, but the dialog still closes below either
            // way.
            if (profileName!=null && profileName.length()>0){
                new UserCameras().saveCamera(profileName, calibData);
                FxDialogs.info(dialogStage, JavaApplication.getLabel("csavecamt"), JavaApplication.getLabel("csavecamm"));
            }
            close();
        }
    }

    @FXML
    public void fxHandleBtnSubmitCam(){
        //submit selected profiles
        ObservableList<String> selected=getSelectedCams();
        if (selected.size()>0){
            // Hands over a copy of the selected names, so later selection changes do not alter the
            // list being submitted.
            new CameraSubmitter().submit(dialogStage, selected);
        }
    }

    @FXML
    public void fxHandleHyperlinkChessboard(){
        //create temp file -- open file -- delete -- on exit
        InputStream stream=getClass().getResourceAsStream("/np/app/fixflick/res/chessboard.pdf");
        // The bundled PDF is copied to a temp file because the browser is given a file URI;
        // deleteOnExit removes the file when the JVM exits.
        File file= ResourceLoader.saveResourceToTempDir(stream, "pdf", JavaApplication.getApp().getAppFolderName());
        // If copying fails, the link does nothing.
        if (file!=null){
            file.deleteOnExit();
            FxBrowser.navigate(file.toURI().toString());
        }
    }

    @FXML
    public void fxHandleHyperlinkSample(){
        //create temp file -- open file -- delete -- on exit
        InputStream stream=getClass().getResourceAsStream("/np/app/fixflick/res/sample.jpg");
        // Same temp-file steps as the chessboard link, applied to the bundled sample photo.
        File file= ResourceLoader.saveResourceToTempDir(stream, "jpg", JavaApplication.getApp().getAppFolderName());
        if (file!=null){
            file.deleteOnExit();
            FxBrowser.navigate(file.toURI().toString());
        }
    }

    /**
     * Returns an empty list when nothing is selected, which the delete and submit handlers check
     * before acting.
     */
    public ObservableList<String> getSelectedCams(){
        //get selected cams names
        ObservableList<String> selected=fxLstCameras.getSelectionModel().getSelectedItems();
        //copy the list itself in order not to be influenced by underline observable list modification
        return FXCollections.observableArrayList(selected);
    }

    /**
     * Runs after FXML injection. It hides both result labels until an image and its correction
     * exist, and fills the list from the stored profiles.
     */
    @FXML
    public void initialize(){
        fxLabelLoaded.setVisible(false);
        fxLabelCorrected.setVisible(false);

        //multiselect
        fxLstCameras.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        fxLstCameras.setItems(cameraNames);
        refreshCameraList();

        //move overlay to top
        fxHboxOverlay.toFront();
    }

    /**
     * Returns the loaded image, halved repeatedly until neither side exceeds 1000 px, or null
     * after an error dialog that names the file. For example, 4000x3000 becomes 2000x1500 and then
     * 1000x750, which stops the loop because neither side is above 1000.
     */
    protected Mat loadCalibFile(java.io.File file) {
        try {
            Mat sourceImg=CvTools.loadImage(file.getAbsolutePath());
            if (!sourceImg.empty()) {
                //scale image to fit 1000 px if image is large -- do it untill fit
                Mat img=sourceImg;
                while (img.width()>1000 || img.height()>1000){
                    img=CvTools.resize(img, new Size(img.width()/2, img.height()/2));
                    // Each Mat is released once its half-size copy exists; the first pass releases
                    // the loaded original, and later passes release the previous copy.
                    CvTools.release(sourceImg);
                    sourceImg=img;
                }
                return  img;
            }
            // An empty Mat is turned into an exception so it reaches the same error dialog as a
            // read failure; its message is empty.
            throw new Exception("");
        }
        catch (Exception e){
            FxDialogs.error(dialogStage, JavaApplication.getLabel("cfilereaderrt"),JavaApplication.getLabel("cfilereaderrm") + file.getAbsolutePath()  + StringTools.BR + e.getMessage() );
            return null;
        }
    }

    private void refreshCameraList(){
        //refresh the list
        List<String> nameList=new UserCameras().loadCameraNames();
        cameraNames.clear();
        cameraNames.addAll(nameList);
    }
}
