/*
 * Renders a job in the advanced jobs view through an FXML-loaded widget, with drag-and-drop
 * reordering from the parent cell. A static map shared by all cells of this class records which
 * widget currently shows which job, so other code can look up a job's widget or go through all
 * shown widgets. Each update restores the row's loaded opacity and height and asks the jobs view
 * to relink its navigator.
 */
package np.app.fixflick.view;

import java.util.Collection;
import java.util.HashMap;

import javafx.application.Platform;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;

import np.app.fixflick.control.JobsViewAdvanced;
import np.app.fixflick.control.ListWidgetJobsView;
import np.app.fixflick.control.ListWidgetJobsViewAdvanced;
import np.app.fixflick.model.JobModel;

import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;

public class ListCellJobsViewAdvanced extends ListCellJobsViewDraggable {
	/**
	 * Only jobs bound to a non-empty cell get an entry; a recycled cell removes its own entry in
	 * updateItem.
	 */
	private static HashMap<JobModel, ListWidgetJobsView> widgetsByJob = new HashMap<>();
	public static Collection<ListWidgetJobsView> getAllWidgets(){
		return widgetsByJob.values();
	}
	public static ListWidgetJobsView getWidget(JobModel jm){
		return widgetsByJob.get(jm);
	}
	
	private JobModel job;
	private ListWidgetJobsViewAdvanced widget = null;
	private HBox rootBox = new HBox();
	final JobsViewAdvanced jobsView;
	
	public ListCellJobsViewAdvanced(JobsViewAdvanced parent) {
		this.jobsView = parent;
		
		// load job renderer	
		FxRootControl root= FxTools.load("/np/app/fixflick/view/ListWidgetJobsViewAdvanced.fxml");
	    rootBox = (HBox) root.root;
	    // The loaded opacity and preferred height are saved so each update can reset the row to
	    // them.
	    this.baseOpacity = rootBox.getOpacity();
	    this.basePrefHeight = rootBox.getPrefHeight();
	    widget = (ListWidgetJobsViewAdvanced) root.controller;
	    widget.setJobsView(jobsView);
	    HBox.setHgrow(widget, Priority.ALWAYS);
	    setGraphic(rootBox);
	    // The navigator is relinked once the cell is built and again after each update.
	    jobsView.linkNavigator();
	}

	@Override
	protected Pane getCellRoot() {
		return rootBox;
	}
	
	@Override
	protected void updateItem(JobModel item, boolean empty) {
		// Drops this cell's mapping for its previous job. The incoming job is mapped below only when
		// the cell is not empty, and then points to this cell's widget.
		widgetsByJob.remove(job, widget);
		super.updateItem(item, empty);
	    setText(null);
	    if(rootBox != null){
	    	rootBox.setOpacity(baseOpacity);
	    	rootBox.setPrefHeight(basePrefHeight);
	    }
	    if(empty) {
	      job = null;
	      // The widget is given null so it drops the previous job's details before the graphic is
	      // removed.
	      widget.showDetails(null);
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
	    // Relinking is posted to a later turn of the FX application thread, so it runs after this
	    // update and anything queued before it.
	    Platform.runLater(new Runnable(){
			@Override
			public void run() {
				jobsView.linkNavigator();
			}});
	}

	private double baseOpacity;
	private double basePrefHeight;

}
