/*
 * A list cell for cut sections that lets the user reorder the list view's items by dragging.
 * Dragging a cell puts the identity hash codes of every selected section on the dragboard as
 * newline-separated text. Hovering over another cell draws a top border on the pane the subclass
 * supplies. Dropping rebuilds the list with the dragged sections placed just before the target
 * cell, then copies the editor's cut sections back into the job and marks the job changed.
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

import np.app.fixflick.control.VideoEditor;
import np.app.fixflick.model.CutSectionModel;

import org.op.video.job.Job;

abstract class DraggableCutSectionCell extends ListCell<CutSectionModel> {

	/**
	 * Pane whose inline style is replaced to show, and later clear, the drop marker while a drag
	 * hovers over this cell.
	 */
	protected abstract Pane getCellRoot();
	/**
	 * Editor whose cut-section list is copied into the job after each drop.
	 */
	protected final VideoEditor vidEditor;
	
	protected DraggableCutSectionCell(VideoEditor vidEditor){
		this.vidEditor = vidEditor;
		// A move gesture starts only from a non-empty cell, and its payload covers the whole
		// selection, not just this cell.
		setOnDragDetected(new EventHandler<MouseEvent>() {
		        @Override
		        public void handle(MouseEvent event) {
		            // drag was detected, start drag-and-drop gesture
		    		if (getItem() == null) return;
		            // selected sections are identified by their identity hash codes
		    		String files = "";
		    		for(CutSectionModel csm : getListView().getSelectionModel().getSelectedItems())
		    			files += System.identityHashCode(csm) + "\n";
		    		// An empty selection gives an empty string; then no drag starts, but the event
		    		// is still consumed.
		    		if(files.length() > 0){
		    			Image thumb = null;
		    			// thumb stays null, so the drag view is set with no image.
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
		            // A move is accepted from any other cell carrying text; a drag released over
		            // its own source cell is not accepted.
		            if (event.getGestureSource() != DraggableCutSectionCell.this &&
		                    event.getDragboard().hasString()) {
		                event.acceptTransferModes(TransferMode.MOVE);
		            }
		        }
		    });

		    setOnDragEntered(new EventHandler<DragEvent>() {
		        public void handle(DragEvent event) {
		        	if (event.getGestureSource() != DraggableCutSectionCell.this &&
		                    event.getDragboard().hasString()) {
		                // A 1-pixel top border, pulled up 1 pixel by its inset, marks the gap
		                // above this cell where the dragged sections will be inserted.
		                getCellRoot().setStyle("-fx-border-color: -contcolor2-light; -fx-border-width: 1 0 0 0; -fx-border-insets: -1 0 0 0;");
		            }
		        }
		    });

		    setOnDragExited(new EventHandler<DragEvent>() {
		        public void handle(DragEvent event) {
		        	if (event.getGestureSource() != DraggableCutSectionCell.this &&
		                event.getDragboard().hasString()) {
		            	// Resetting the whole inline style clears the marker, and any other inline
		            	// style on the root with it.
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
		            	// Position of the target in the current list; unmatched items at or after
		            	// it go after the dragged block.
		            	int indexDropped = getListView().getItems().indexOf(getItem());
		            	ArrayList<CutSectionModel> newOrder = new ArrayList<CutSectionModel>();
		            	ArrayList<CutSectionModel> jobsBefore = new ArrayList<CutSectionModel>();
		            	ArrayList<CutSectionModel> jobsDragged = new ArrayList<CutSectionModel>();
		            	ArrayList<CutSectionModel> jobsAfter = new ArrayList<CutSectionModel>();
		            	// Each line is one identity hash code from the drag source, so only
		            	// section objects that are still in this list can match.
		            	String[] files = db.getString().split("\n");
		            	int indexCurrent = 0;
		            	for(CutSectionModel csm : getListView().getItems()){
		            		boolean dragged = false;
		            		for(String f : files)
		            			if(String.valueOf(System.identityHashCode(csm)).equals(f)){
		            				jobsDragged.add(csm);
		            				dragged = true;
		            				break;
		            			}
		            		if(!dragged){
		            			// Example: items A,B,C,D with B and D dropped on C (index 2) give
		            			// before [A], dragged [B,D], after [C], so the new order is
		            			// A,B,D,C.
		            			if(indexCurrent < indexDropped)
		            				jobsBefore.add(csm);
		            			else
		            				jobsAfter.add(csm);
		            		}
		            		indexCurrent++;
		            	}
		            	newOrder.addAll(jobsBefore);
		            	newOrder.addAll(jobsDragged);
		            	newOrder.addAll(jobsAfter);
		            	
		            	// Replacing the list contents makes the list view show every cell in the
		            	// new order.
		            	getListView().getItems().clear();
		            	getListView().getItems().addAll(newOrder);
		            	 
		            	try{ // store the new order in the job
		            		System.out.println("save");
		            		// The job is read from the first section of the new order, which holds
		            		// at least the drop target's item.
		            		Job job = newOrder.get(0).getJobModel().getJob();
		            		job.getCutSections().clear();
		            		// The job's sections are rebuilt from the editor's list rather than
		            		// from newOrder, in the order the editor returns them.
		            		for(CutSectionModel c : vidEditor.getCutSections())
		            			job.getCutSections().add(c.getCutSection());
		            	    // Any exception in this block is printed and swallowed, so the drop
		            	    // still completes and the list keeps its new order.
		            	    job.changed(false);
		            	}catch (Exception e){e.printStackTrace();}
		            	
		                /* let the source know whether the string was successfully 
		                 * transferred and used */
		                event.setDropCompleted(true);

		                event.consume();
		            }
		        }
		    });

		    // Nothing is cleaned up when the gesture ends; the handler only consumes the event.
		    setOnDragDone(new EventHandler<DragEvent>() {
		        public void handle(DragEvent event) {
		            /* the drag-and-drop gesture ended */
		            event.consume();
		        }
		    });
	}
}
