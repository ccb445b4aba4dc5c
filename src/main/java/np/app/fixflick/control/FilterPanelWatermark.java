/*
 * Controller for the watermark filter panel: alpha and size sliders, a choice of stored watermark
 * images and nine position toggles. applyControlsToJob writes the controls into the job's
 * watermark part, and updateControlsFromJob reads them back, including after the job reports a
 * data change. The updating flag keeps each direction from triggering the other. initControls
 * creates the sliders the update methods read, so it needs to run before setParent supplies a job.
 */
package np.app.fixflick.control;

import java.io.File;
import java.util.HashMap;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Control;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

import np.app.fixflick.FileChooserManager;
import np.app.fixflick.FxApp;

import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.controls.SliderWithTextField;
import org.op.tools.fx.misc.StandardEventsListener;
import org.op.tools.observers.Delegs;
import org.op.video.job.jobparts.JobPartWatermark;
import org.op.video.storedimages.StoredImage;
import org.op.video.storedimages.StoredImageLibrary;

public class FilterPanelWatermark {
	public static final String FXML = "/np/app/fixflick/view/FilterPanelWatermark.fxml";

	@FXML
	public ToggleButton fxTbTL, fxTbT, fxTbTR, fxTbR, fxTbBR, fxTbB, fxTbBL, fxTbL, fxTbC;

	@FXML
	public VBox fxVbRoot;
	@FXML
	public HBox fxHbAlpha, fxHbSize;
	@FXML
	public ChoiceBox<String> fxCbWatermark;
	@FXML
	public Button fxBtnBrowse;

	private FiltersPanelBase fp;
	private SliderWithTextField slAlpha, slSize;
	/**
	 * Is being updated and should ignore event listeners.
	 */
	private boolean updating = false;
	/**
	 * Makes sure the data-changed observer is added to the job only once, even though
	 * ensureJobObserver runs on every sync.
	 */
	private boolean hasJobObserver = false;

	/**
	 * The two maps link choice-box positions and watermark ids both ways, because shown names can
	 * get suffixes and cannot be used to look up the image.
	 */
	private final HashMap<Integer, Integer> indexToWatermarkId = new HashMap<Integer, Integer>();
	private final HashMap<Integer, Integer> watermarkIdToIndex = new HashMap<Integer, Integer>();

	@FXML
	public void fxHandleBtnBrowse() {
		final FileChooser fc = FileChooserManager.createFileChooser(true, false);
		// Open dialog.
		final File f = fc.showOpenDialog(FxApp.getApp().getMainStage());
		if (f != null) {
			FileChooserManager.saveOpenedDir(f, 56);
			final StoredImageLibrary lib = StoredImageLibrary.getInstance();
			lib.addNew(f, StoredImage.TYPE_WATERMARK);
			// Force reload.
			reloadWatermarks();
			fxCbWatermark.getSelectionModel().selectLast();
		}
	}

	@FXML
	public void fxHandleTb() {
		applyControlsToJob();
		updateControlsFromJob();
	}

	private JobPartWatermark getWatermarkPart() {
		return fp.getJobParts().getWatermark();
	}

	/**
	 * Returns whether a panel, job and job parts are present. The observer is added lazily because
	 * the job may not exist when the controls are built, and its callback hops to the UI thread
	 * before touching controls.
	 */
	private boolean ensureJobObserver() {
		boolean haveObservers = fp != null && fp.getJob() != null && fp.getJobParts() != null;
		if (haveObservers && !hasJobObserver) {
			// Add the job observer now.
			fp.getJob().getJob().observersDataChanged.add(new Delegs.VoidObserver() {
				@Override
				public void invoke() {
					FxTools.runInUiThread(new Runnable() {
						@Override
						public void run() {
							updateControlsFromJob();
						}
					});
				}
			});
			hasJobObserver = true;
		}
		return haveObservers;
	}

	public void initControls() {
		// Both sliders run from 0 to 1 in steps of 0.01. Double-clicking resets alpha to 1 and
		// size to 0.1.
		slAlpha = SliderWithTextField.create(0.01, 0.01, 0, 1, 1, 0, true, false, false, 2);
		slAlpha.setDoubleClickDefaultValue(1);
		slAlpha.setTextOffsetValue(0.0);
		fxHbAlpha.getChildren().add(slAlpha.fxRoot);
		HBox.setHgrow(slAlpha.fxRoot, Priority.ALWAYS);

		slSize = SliderWithTextField.create(0.01, 0.01, 0, 1, 1, 0, true, false, false, 2);
		slSize.setDoubleClickDefaultValue(0.1);
		slSize.setTextOffsetValue(0.0);
		fxHbSize.getChildren().add(slSize.fxRoot);
		HBox.setHgrow(slSize.fxRoot, Priority.ALWAYS);

		// Load watermark images.
		reloadWatermarks();
		StandardEventsListener.initStandardEvents(new Control[] { slAlpha.fxSlider, slSize.fxSlider, fxCbWatermark }, new Runnable() {
			@Override
			public void run() {
				applyControlsToJob();
			}
		});
	}

	/**
	 * Forces an image reload from the library and update of the combo box.
	 */
	private void reloadWatermarks() {
		try {
			// Setting updating makes applyControlsToJob ignore any events fired while the items
			// are cleared and refilled.
			updating = true;
			fxCbWatermark.getItems().clear();
			indexToWatermarkId.clear();
			watermarkIdToIndex.clear();
			final StoredImageLibrary lib = StoredImageLibrary.getInstance();
			for (StoredImage each : lib.getImages(StoredImage.TYPE_WATERMARK)) {
				String name = each.getName();
				int c = 1;
				// Repeated names get a counter. For example, three images named "Logo" are shown
				// as "Logo", "Logo (1)" and "Logo (2)".
				while (fxCbWatermark.getItems().contains(name)) {
					name = each.getName() + " (" + c + ")";
					c++;
				}
				fxCbWatermark.getItems().add(name);
				int index = fxCbWatermark.getItems().size() - 1;
				indexToWatermarkId.put(index, each.getId());
				watermarkIdToIndex.put(each.getId(), index);
			}
		} finally {
			updating = false;
		}
	}

	public void setParent(final FiltersPanelBase filterPanelBase) {
		this.fp = filterPanelBase;
		updateControlsFromJob();
	}

	private void applyControlsToJob() {
		if (ensureJobObserver() && !updating) {
			// Prevent UI update.
			updating = true;
			getWatermarkPart().setAlpha(slAlpha.fxSlider.getValue());
			getWatermarkPart().setSize(slSize.fxSlider.getValue());
			try {
				// Combo box.
				int watermarkIndex = fxCbWatermark.getSelectionModel().getSelectedIndex();
				// With no selection the index is -1 and has no entry, so the watermark id becomes
				// -1.
				Integer wid = indexToWatermarkId.get(watermarkIndex);
				if (wid != null) {
					getWatermarkPart().setWatermarkId(wid);
				} else {
					getWatermarkPart().setWatermarkId(-1);
				}
			} catch (Exception e) {
				JavaApplication.log(e);
			}
			JobPartWatermark p = getWatermarkPart();
			// Update hAlign, vAlign (vAlign: 3 top, 1 center, 4 bottom; hAlign: 0 left, 1 center, 2 right).
			if (fxTbB.isSelected()) {
				p.setvAlign(4);
				p.sethAlign(1);
			} else if (fxTbBL.isSelected()) {
				p.setvAlign(4);
				p.sethAlign(0);
			} else if (fxTbL.isSelected()) {
				p.setvAlign(1);
				p.sethAlign(0);
			} else if (fxTbTL.isSelected()) {
				p.setvAlign(3);
				p.sethAlign(0);
			} else if (fxTbT.isSelected()) {
				p.setvAlign(3);
				p.sethAlign(1);
			} else if (fxTbTR.isSelected()) {
				p.setvAlign(3);
				p.sethAlign(2);
			} else if (fxTbR.isSelected()) {
				p.setvAlign(1);
				p.sethAlign(2);
			} else if (fxTbBR.isSelected()) {
				p.setvAlign(4);
				p.sethAlign(2);
			} else if (fxTbC.isSelected()) {
				p.setvAlign(1);
				p.sethAlign(1);
			}
			updating = false;
			// Refreshes the player's filtered frame so the change shows in the preview.
			fp.player.updateFilterCacheAndShowCurrentFrameDelayed();
		}
	}

	final void updateControlsFromJob() {
		if (ensureJobObserver() && !updating) {
			// Prevent UI update.
			updating = true;
			slAlpha.fxSlider.setValue(getWatermarkPart().getAlpha());
			slSize.fxSlider.setValue(getWatermarkPart().getSize());
			try {
				// Combo box.
				int wid = getWatermarkPart().getWatermarkId();
				// An id of -1, or an id whose image is no longer in the library, clears the
				// selection.
				if (wid >= 0 && watermarkIdToIndex.containsKey(wid)) {
					int watermarkIndex = watermarkIdToIndex.get(wid);
					fxCbWatermark.getSelectionModel().select(watermarkIndex);
				} else {
					fxCbWatermark.getSelectionModel().select(-1);
				}
			} catch (Exception e) {
				JavaApplication.log(e);
			}
			JobPartWatermark p = getWatermarkPart();
			// Select the toggle matching hAlign, vAlign.
			if (p.getvAlign() == 4 && p.gethAlign() == 1) {
				fxTbB.setSelected(true);
			} else if (p.getvAlign() == 4 && p.gethAlign() == 0) {
				fxTbBL.setSelected(true);
			} else if (p.getvAlign() == 1 && p.gethAlign() == 0) {
				fxTbL.setSelected(true);
			} else if (p.getvAlign() == 3 && p.gethAlign() == 0) {
				fxTbTL.setSelected(true);
			} else if (p.getvAlign() == 3 && p.gethAlign() == 1) {
				fxTbT.setSelected(true);
			} else if (p.getvAlign() == 3 && p.gethAlign() == 2) {
				fxTbTR.setSelected(true);
			} else if (p.getvAlign() == 1 && p.gethAlign() == 2) {
				fxTbR.setSelected(true);
			} else if (p.getvAlign() == 4 && p.gethAlign() == 2) {
				fxTbBR.setSelected(true);
			} else if (p.getvAlign() == 1 && p.gethAlign() == 1) {
				fxTbC.setSelected(true);
			}
			updating = false;
			fp.player.updateFilterCacheAndShowCurrentFrameDelayed();
		}
	}
}
