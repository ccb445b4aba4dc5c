/*
 * Adds drag-and-drop reordering of jobs to a list cell. A drag from a non-empty cell carries every
 * selected job's file name, one per line, and uses the selected job's thumbnail as the drag image.
 * Another cell highlights its top edge while hovered and, on drop, moves the matching jobs to just
 * above itself in the list. Subclasses only supply the pane that shows the highlight.
 */
package np.app.fixflick.view;

import java.util.ArrayList;

import javafx.event.EventHandler;
import javafx.scene.control.ListCell;
import javafx.scene.image.Image;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.Pane;

import np.app.fixflick.model.JobModel;

public abstract class ListCellJobsViewDraggable extends ListCell<JobModel> {
	/**
	 * Root pane of the rendered row; its inline style is replaced to show and to clear the drop
	 * marker.
	 */
	protected abstract Pane getCellRoot();
	
	protected ListCellJobsViewDraggable(){
		setOnDragDetected(new EventHandler<MouseEvent>() {
		        @Override
		        public void handle(MouseEvent event) {
		            // drag was detected, start drag-and-drop gesture
		    		if (getItem() == null) return;
		    		// Jobs are identified by file name, so two jobs with the same name both move
		    		// when either is dragged.
		    		String files = "";
		    		for(JobModel jm : getListView().getSelectionModel().getSelectedItems())
		    			files += jm.getJob().getFileName(false) + "\n";
		    		if(files.length() > 0){
		    			// The drag image comes from the selection model's selected item, the most
		    			// recently selected job, even when several jobs are selected.
		    			JobModel jm = getListView().getSelectionModel().getSelectedItem();
		    			Image thumb = jm.getJob().getThumbnail().getImage();
		    			Dragboard db = startDragAndDrop(TransferMode.MOVE);
		                // Put the choice data on a Dragboard
		                ClipboardContent content = new ClipboardContent();
		                content.putString(files); 
		                db.setDragView(thumb);
		                db.setContent(content);
		    		}
		            event.consume();
		        }
		    });

		    setOnDragOver(new EventHandler<DragEvent>() {
		        public void handle(DragEvent event) {
		            // A drop from the cell that started the drag is not accepted; any other cell
		            // accepts a move when text is present.
		            if (event.getGestureSource() != ListCellJobsViewDraggable.this &&
		                    event.getDragboard().hasString()) {
		                event.acceptTransferModes(TransferMode.MOVE);
		            }
		        }
		    });

		    setOnDragEntered(new EventHandler<DragEvent>() {
		        public void handle(DragEvent event) {
		        	if (event.getGestureSource() != ListCellJobsViewDraggable.this &&
		                    event.getDragboard().hasString()) {
		                // A 2-pixel top border pushed 6 pixels outward marks the insertion point
		                // above this cell.
		                getCellRoot().setStyle("-fx-border-color: -contcolor2-light; -fx-border-width: 2 0 0 0; -fx-border-insets: -6 0 0 0;");
		            }
		        }
		    });

		    setOnDragExited(new EventHandler<DragEvent>() {
		        public void handle(DragEvent event) {
		        	if (event.getGestureSource() != ListCellJobsViewDraggable.this &&
		                event.getDragboard().hasString()) {
		            	getCellRoot().setStyle("");
		            }
		        }
		    });

		    setOnDragDropped(new EventHandler<DragEvent>() {
		        public void handle(DragEvent event) {
		            // data dropped
		            // if there is a string data on dragboard, read it and use it
		    		if (getItem() == null) return;
		            Dragboard db = event.getDragboard();
		            
		            if (db.hasString()) {	            	
		            	// Index of the target job; unmatched jobs before it stay above the dragged
		            	// block, and the target and later jobs go below it.
		            	int indexDropped = getListView().getItems().indexOf(getItem());
		            	ArrayList<JobModel> newOrder = new ArrayList<JobModel>();
		            	ArrayList<JobModel> jobsBefore = new ArrayList<JobModel>();
		            	ArrayList<JobModel> jobsDragged = new ArrayList<JobModel>();
		            	ArrayList<JobModel> jobsAfter = new ArrayList<JobModel>();
		            	// Each line is a file name; a job moves when its name exactly equals any
		            	// line.
		            	String[] files = db.getString().split("\n");
		            	int indexCurrent = 0;
		            	for(JobModel jm : getListView().getItems()){
		            		boolean dragged = false;
		            		for(String f : files)
		            			if(jm.getJob().getFileName(false).equals(f)){
		            				jobsDragged.add(jm);
		            				dragged = true;
		            				break;
		            			}
		            		if(!dragged){
		            			// Example: jobs a,b,c,d,e with a and c dropped on e (index 4) give
		            			// before [b,d], dragged [a,c], after [e], so the order becomes
		            			// b,d,a,c,e.
		            			if(indexCurrent < indexDropped)
		            				jobsBefore.add(jm);
		            			else
		            				jobsAfter.add(jm);
		            		}
		            		indexCurrent++;
		            	}
		            	newOrder.addAll(jobsBefore);
		            	newOrder.addAll(jobsDragged);
		            	newOrder.addAll(jobsAfter);
		            	
		            	// Clearing and re-adding re-renders every cell; unlike the cut-section
		            	// cell, no model outside the list is updated here.
		            	getListView().getItems().clear();
		            	getListView().getItems().addAll(newOrder);

		                /* let the source know whether the string was successfully 
		                 * transferred and used */
		                event.setDropCompleted(true);

		                event.consume();
		            }
		        }
		    });

		    // The end of the gesture needs no cleanup, so the event is only consumed.
		    setOnDragDone(new EventHandler<DragEvent>() {
		        public void handle(DragEvent event) {
		            /* the drag-and-drop gesture ended */
		            event.consume();
		        }
		    });
	}
}
