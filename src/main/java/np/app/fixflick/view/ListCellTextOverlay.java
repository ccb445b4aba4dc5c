/*
 * Shows one text overlay in a filters panel list through an FXML-loaded widget that is reused for
 * every item this cell displays.
 */
package np.app.fixflick.view;

import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;

import np.app.fixflick.control.FiltersPanelBase;
import np.app.fixflick.control.ListWidgetTextOverlay;

import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.video.filter.TextOverlay;

public class ListCellTextOverlay extends ListCell<TextOverlay> {

	private HBox rootBox = new HBox();
	private TextOverlay overlay = null;
	private FiltersPanelBase filtersPanel;
	private ListWidgetTextOverlay widget;
	
	/**
	 * The widget is given the owning panel once, when the cell is built.
	 */
	public ListCellTextOverlay(FiltersPanelBase parent) {
		this.filtersPanel = parent;
		// load text overlay renderer	
		FxRootControl root= FxTools.load("/np/app/fixflick/view/ListWidgetTextOverlay.fxml");
	    rootBox = (HBox) root.root;
	    widget = (ListWidgetTextOverlay) root.controller;
	    widget.setFiltersPanel(parent);
	    setGraphic(rootBox);
	}

	
	/**
	 * An empty cell drops its graphic; a filled cell refreshes the widget's details before the row
	 * is shown again.
	 */
	@Override
	protected void updateItem(TextOverlay item, boolean empty) {
	    super.updateItem(item, empty);
	    if(empty) {
	      overlay = null;
	      setGraphic(null);
	    }
	    else {
	      overlay = item;
	      widget.showDetails(overlay);
	      setGraphic(rootBox);
	    }
	}

	
}
