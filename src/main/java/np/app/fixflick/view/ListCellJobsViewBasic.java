/*
 * Renders a job in the basic jobs view; it works like the advanced cell but does no navigator
 * linking. The constructor loads the row widget from FXML and passes it the jobs view. updateItem
 * resets the row's opacity and height, rebinds the widget to the new job and keeps a static
 * job-to-widget map, shared by all basic cells, up to date.
 */
package np.app.fixflick.view;

import java.util.Collection;
import java.util.HashMap;

import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;

import np.app.fixflick.control.JobsViewBasic;
import np.app.fixflick.control.ListWidgetJobsView;
import np.app.fixflick.control.ListWidgetJobsViewBasic;
import np.app.fixflick.model.JobModel;

import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;

public class ListCellJobsViewBasic extends ListCellJobsViewDraggable {
	/**
	 * This map is separate from the advanced cell's map, so lookups here only find widgets shown
	 * in basic views.
	 */
	private static HashMap<JobModel, ListWidgetJobsView> widgetsByJob = new HashMap<>();
	public static Collection<ListWidgetJobsView> getAllWidgets(){
		return widgetsByJob.values();
	}
	public static ListWidgetJobsView getWidget(JobModel jm){
		return widgetsByJob.get(jm);
	}
	
	private JobModel job;
	private ListWidgetJobsViewBasic widget = null;
	private HBox rootBox = new HBox();
	private JobsViewBasic jobsView;
	
	public ListCellJobsViewBasic(JobsViewBasic jobsPaneParent) {
		this.jobsView = jobsPaneParent;
		
		// load job renderer	
		FxRootControl root= FxTools.load("/np/app/fixflick/view/ListWidgetJobsViewBasic.fxml");
	    rootBox = (HBox) root.root;
	    // Loaded opacity and height, restored on every update.
	    this.baseOpacity = rootBox.getOpacity();
	    this.basePrefHeight = rootBox.getPrefHeight();
	    widget = (ListWidgetJobsViewBasic) root.controller;
	    widget.setJobsView(jobsView);
	    HBox.setHgrow(widget, Priority.ALWAYS);
	    setGraphic(rootBox);
	}

	@Override
	protected Pane getCellRoot() {
		return rootBox;
	}
	
	@Override
	protected void updateItem(JobModel item, boolean empty) {
		// Drops this cell's mapping for its previous job. The incoming job is mapped below only for
		// a non-empty cell.
		widgetsByJob.remove(job, widget);
		super.updateItem(item, empty);
	    setText(null);
	    if(rootBox != null){
	    	rootBox.setOpacity(baseOpacity);
	    	rootBox.setPrefHeight(basePrefHeight);
	    }
	    // When the cell empties the widget is not given null; it keeps the old job's details, but
	    // removing the graphic hides them.
	    if(empty) {
	      job = null;
	      setGraphic(null);
	    }
	    else {
	      job = item;
	      setGraphic(rootBox);
	      widget.showDetails(job);
	      if(job != null){
	          widgetsByJob.put(job, widget);
	      }
	    }
	}

	private double baseOpacity;
	private double basePrefHeight;

}
