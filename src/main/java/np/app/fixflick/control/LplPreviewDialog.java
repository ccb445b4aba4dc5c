/*
 * Dialog that shows LPL presets as preview tiles. setData must be called before the dialog opens,
 * to supply an optional editor, the job, the installed presets and an optional install callback.
 * init first shows the installed presets, then downloads presets in a worker and, when that
 * finishes, replaces the tiles with them or shows an error label in the status bar. Each tile's
 * hyperlink first installs its preset, and once installed it applies the preset either to the
 * editor's filters panel or by storing its name on the job.
 */
package np.app.fixflick.control;

import java.util.ArrayList;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;

import np.app.fixflick.db.PresetWriter;
import np.app.fixflick.model.JobModel;
import np.app.fixflick.tools.PresetExportImport;

import org.op.opencv.CvTools;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.dialogs.PseudoModalDialog;
import org.op.video.job.presets.Preset;
import org.op.video.job.presets.PresetPreview;
import org.op.video.processor.Image2Process;
import org.op.video.tools.FxCvTools;
import org.opencv.core.Mat;

/** A dialog which shows the existing LPL library 
 */
public class LplPreviewDialog extends PseudoModalDialog{
	public static final String FXML = "/np/app/fixflick/view/LplPreviewDialog.fxml";
	@FXML	public HBox fxHbStatus;
	@FXML	public FlowPane fxFpRoot;
	
	/**
	 * When null, previews are drawn from the job's thumbnail, and applying a preset sets the job's
	 * LPL preset name.
	 */
	IEditor editor = null;
	
	List<Preset> presets = null;
	private List<Preset> installedPresets;
	JobModel job;
	
    Runnable onInstall;
    
	/**
	 * Clears the flow pane first, so each call replaces all tiles. For each preset it renders a
	 * preview of up to 200 by 200 from the editor player's current frame, or from the job's
	 * thumbnail when there is no editor.
	 */
	private void showPresets(final List<Preset> listPresets){

		fxFpRoot.getChildren().clear();
		final PresetPreview prevProc = new PresetPreview();
		
		//show available presets
		for (final Preset preset : listPresets) {
			Image2Process img;
			if(editor!=null) 
				img = editor.getPlayer().getCurrentImage();
			else
				img = new Image2Process(0, 0, this.job.getJob().getThumbnail().getMat(),job.getJob());
			Mat mat = prevProc.getPresetPreview(preset, img, 200, 200);
			Image fxImage = FxCvTools.getImage(mat);

			final VBox box = new VBox();	
			box.setSpacing(5);
			box.getChildren().add(new Label(preset.getName()));
			ImageView imageView = new ImageView(fxImage);
			imageView.setFitWidth(200);
			imageView.setFitHeight(200);
			imageView.setPreserveRatio(true);
			
			box.getChildren().add(imageView);
			
			// The link text doubles as state: while it reads the install label a click installs
			// the preset; after that it reads the apply label and a click applies it.
			final Hyperlink hyperlink = new Hyperlink(JavaApplication.getLabel("installpreset"));
			hyperlink.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
					if(hyperlink.getText().equals(JavaApplication.getLabel("installpreset"))){
						setApplyText(hyperlink);
						// The group is set before writing, so the installed copy is saved with
						// that group name.
						preset.setGroup("Example Studio Presets");
						new PresetWriter().writeSettings(preset);
						
                        if(onInstall != null){
                        	onInstall.run();
                        }
						// Returning here keeps an install click from also applying the preset.
						return;
					}
					
					if(preset != null){
						if(editor!=null){
							editor.getFiltersPanel().applyPreset(preset);
						}else{
							job.getLplPresetName().set(preset.getName());
						}
					}
				}
			});
			
			// Presets matched by name against the installed list start in apply mode.
			if(Preset.getNames(installedPresets).contains(preset.getName())){
				setApplyText(hyperlink);
			}
				
		
			box.getChildren().add(hyperlink);
			
			box.setAlignment(Pos.CENTER);
			box.setPrefWidth(200);
			box.setMinWidth(200);
			box.setMaxWidth(200);
			
			fxFpRoot.getChildren().add(box);
			// The native preview Mat is released once the FX image has been built from it.
			CvTools.release(mat);
		}
	}
	
	
	@FXML
	public void fxHandleBtnClose(){
		close();
	}
	
	@Override
	protected void init() {
		//show the installed presets
		showPresets(installedPresets);
		// The worker runnable fills this list, and the second runnable reads it to decide what to
		// show.
		final List<Preset> list = new ArrayList<Preset>();
		//display preset download status
		FxTools.runInWorker(new Runnable() {
			@Override
			public void run() {
				List<Preset> presets = (new PresetExportImport()).downloadPresetsFromLpl();
				list.addAll(presets); 
				
			}
		}, new Runnable() {
			@Override
			public void run() {
				fxHbStatus.getChildren().clear();
				presets = list;
				// An empty download leaves the installed-preset tiles in place and shows only the
				// error label.
				if(presets == null || presets.size() == 0){
					Label l = new Label(JavaApplication.getLabel("preseterror"));
					l.setTextAlignment(TextAlignment.CENTER);
					l.setAlignment(Pos.CENTER);
					fxHbStatus.getChildren().add(l);
					return;
				}
				// The downloaded tiles replace the installed ones, and installedPresets still
				// decides which links start as apply.
				showPresets(presets);
			}
		});
		
	}


	@Override
	protected boolean isPreventCloseApp() {
		return false;
	}
	
	private static void setApplyText(Hyperlink hyperlink){
		hyperlink.setText(JavaApplication.getLabel("apply"));
	}

	/**
	 * Only stores its arguments; nothing is rendered until init runs.
	 */
	public void setData(IEditor editor,JobModel job,List<Preset> installedPresets, Runnable onInstall){
		this.job = job;
		this.installedPresets = installedPresets;
		this.onInstall = onInstall;
		this.editor = editor;
		

	}

}
