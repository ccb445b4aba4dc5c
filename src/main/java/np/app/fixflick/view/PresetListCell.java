/*
 * Shows one preset in a list belonging to the advanced jobs view through an FXML-loaded widget
 * reused across items, and hides the export button for some presets.
 */
package np.app.fixflick.view;

import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;

import np.app.fixflick.control.JobsViewAdvanced;
import np.app.fixflick.control.ListWidgetPreset;

import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.video.job.presets.Preset;

public class PresetListCell extends ListCell<Preset> {

	private HBox rootBox = new HBox();
	private Preset preset = null;
	private JobsViewAdvanced jobsView;
	private ListWidgetPreset widget;
	
	/**
	 * The widget is loaded once and linked to the jobs view before any preset is shown.
	 */
	public PresetListCell(JobsViewAdvanced parent) {
		this.jobsView = parent;
		// load preset renderer	
		FxRootControl root= FxTools.load("/np/app/fixflick/view/ListWidgetPreset.fxml");
	    rootBox = (HBox) root.root;
	    widget = (ListWidgetPreset) root.controller;
	    widget.setJobsView(jobsView);
	    setGraphic(rootBox);
	}

	
	@Override
	protected void updateItem(Preset item, boolean empty) {
	    super.updateItem(item, empty);
	    if(empty) {
	      preset = null;
	      setGraphic(null);
	    }
	    else {
	      preset = item;
	      widget.showDetails(preset);
	      // Export is visible only when isFromLpl returns false; the visibility is set on every
	      // update because the widget is reused across presets.
	      widget.fxBtnExport.setVisible(item != null && !item.isFromLpl());
	      setGraphic(rootBox);
	    }
	}
	
	

	
}
