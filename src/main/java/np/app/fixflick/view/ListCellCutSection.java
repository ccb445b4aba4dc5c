/*
 * Renders one cut section in the editor's list by reusing a single FXML-loaded row and its
 * controller, and inherits drag-and-drop reordering from the parent cell. The constructor loads
 * the row, gives the editor to the controller and attaches hints to two of its controls.
 * updateItem then points the controller at each new section.
 */
package np.app.fixflick.view;

import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

import np.app.fixflick.control.VideoEditor;
import np.app.fixflick.control.VideoEditorCutSection;
import np.app.fixflick.hints.HintCutSectMerge;
import np.app.fixflick.hints.HintCutSectStartEnd;
import np.app.fixflick.model.CutSectionModel;

import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.controls.popover.HintedControl;

public class ListCellCutSection extends DraggableCutSectionCell {
	private VideoEditorCutSection sectionController = null;
	private HBox cellGraphic = new HBox();
	private CutSectionModel model = null;
	
	
	public ListCellCutSection(VideoEditor vidEditorParent) {
		super(vidEditorParent);
		
		// The row is loaded once per cell and reused for every item this cell shows.
		FxRootControl root= FxTools.load("/np/app/fixflick/view/VideoEditorCutSection.fxml");
		cellGraphic = (HBox) root.root;
		sectionController = (VideoEditorCutSection) root.controller;
	    sectionController.setVideoEditor(vidEditor);
	    setGraphic(cellGraphic);
	    HintedControl.addHint(new HintCutSectStartEnd(sectionController.fxBtnStart));
	    HintedControl.addHint(new HintCutSectMerge(sectionController.fxTbCustomFilters));
	}

	@Override
	protected Pane getCellRoot() {
		return cellGraphic;
	}
	
	@Override
	protected void updateItem(CutSectionModel item, boolean empty) {
	    super.updateItem(item, empty);
	    setText(null);
	    // An empty cell drops its graphic and model so no old row stays visible; a filled cell
	    // restores the graphic and refreshes its details.
	    if(empty) {
	      model = null;
	      setGraphic(null);
	    }
	    else {
	      model = item;
	      setGraphic(cellGraphic);
	      sectionController.showDetails(model);
	    }
	}


}
