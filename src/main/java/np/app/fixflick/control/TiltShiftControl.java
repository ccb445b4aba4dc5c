/*
 * Drives a draggable overlay that places a tilt-shift band on a downsized preview image.
 * Left/right buttons rotate the band, top/bottom buttons widen or narrow it, and the center button
 * moves it. While a drag runs, only the pending fields angleDelta, sizeDelta and dragOffset
 * change, and updateOverlay draws the stored values plus these deltas. On release the deltas are
 * folded into JobPartTiltShift and reset, and the editor refreshes its filter cache. setImage
 * loads the preview and registers one data-change observer per job that redraws the overlay on the
 * UI thread.
 */
package np.app.fixflick.control;

import javafx.event.EventHandler;
import javafx.geometry.Point2D;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;

import org.op.opencv.CvTools;
import org.op.tools.fx.FxTools;
import org.op.tools.numbers.MathTools;
import org.op.tools.observers.Delegs;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobPartTiltShift;
import org.op.video.processor.Image2Process;
import org.op.video.tools.FxCvTools;

public class TiltShiftControl extends FilterControlBase {

	/** Pending offset in pixels from dragging the center button, applied on release */
	private Point2 dragOffset= new Point2();
	/**
	 * Pending size change as a signed fraction of the showing image width; added to the stored
	 * size on release.
	 */
	private double sizeDelta= 0;
	/**
	 * Pending rotation in degrees, half a degree per scene pixel of horizontal drag.
	 */
	private double angleDelta= 0;
	/** The job whose data changes update the overlay */
	private Job observedJob= null;
	/** Scene coordinates of the mouse pressed point */
	final Point2 pressPoint= new Point2();
	/** Local coordinates of the mouse pressed point */
	final Point2 localPressPoint= new Point2();

	public TiltShiftControl(FiltersPanelBase fbp) {
		this.filtPanel= fbp;
	}

	@Override
	protected ImageView getImageView() { return this.filtPanel.fxTiltShiftImg; }

	/**
	 * Yields null when there is no image or the lookup throws; every caller treats null as no tilt
	 * shift to edit.
	 */
	final JobPartTiltShift getTiltShift() {
		try { return this.i2p.getJobParts().getTiltShift(); } catch (Exception e) { return null; } }

	private void bindTiltButtons(Button[] buttons, final Delegs.IntIntObserver dragAction) {
		final EventHandler<MouseEvent> onMousePressedEventHandler = new EventHandler<MouseEvent>() {
                        @Override public final void handle(MouseEvent t) {
				if (null == TiltShiftControl.this.getTiltShift()) { return; }
				TiltShiftControl.this.pressPoint.x= t.getSceneX();
				TiltShiftControl.this.pressPoint.y= t.getSceneY();
				// The local press point is later compared with the band center to tell whether a
				// size drag moves inward or outward.
				Point2D d= TiltShiftControl.this.filtPanel.fxTiltShiftImg.sceneToLocal(TiltShiftControl.this.pressPoint.x, TiltShiftControl.this.pressPoint.y);
				TiltShiftControl.this.localPressPoint.x= d.getX();
				TiltShiftControl.this.localPressPoint.y= d.getY();
			}
		};

		final EventHandler<MouseEvent> onMouseDraggedEventHandler = new EventHandler<MouseEvent>() {
                        @Override public final void handle(MouseEvent t) {
				// Offsets are measured from the press point rather than from the previous event,
				// so each drag event replaces the pending delta instead of adding to it. Pressing
				// at x=100 and dragging to x=140 gives an offset of 40.
				double ox= t.getSceneX() - TiltShiftControl.this.pressPoint.x;
				double oy= t.getSceneY() - TiltShiftControl.this.pressPoint.y;
				dragAction.invoke((int) ox, (int) oy);
			}
		};
		final EventHandler<MouseEvent> onMouseReleasedEventHandler = new EventHandler<MouseEvent>() {
                        @Override public final void handle(MouseEvent t) {
				JobPartTiltShift tiltShift= TiltShiftControl.this.getTiltShift();
				if (null != tiltShift) {
					// The pixel offset becomes a fraction of the showing size: 50 px on a 500 px
					// wide image adds 0.1 to x. The result is clamped to 0..1.
					double x= TiltShiftControl.this.dragOffset.x / (TiltShiftControl.this.getImageShowingWidth()) + tiltShift.getX();
					double y= TiltShiftControl.this.dragOffset.y / (TiltShiftControl.this.getImageShowingHeight()) + tiltShift.getY();
					tiltShift.setX(MathTools.clamp(x, 0.0, 1.0));
					tiltShift.setY(MathTools.clamp(y, 0.0, 1.0));
					double a= tiltShift.getAlpha() + TiltShiftControl.this.angleDelta;
					// Only sums above 180 are reduced: 170 + 30 = 200 becomes 20, while negative
					// sums are stored unchanged.
					while (a > 180) {
						a -=180;
					}
					tiltShift.setAlpha(a);
                    double s= tiltShift.getSize() + TiltShiftControl.this.sizeDelta;
					tiltShift.setSize(MathTools.clamp(s, 0.0, 1.0));
				}
				// The deltas are cleared even when no tilt shift exists, so the next drag starts
				// from zero.
				TiltShiftControl.this.dragOffset.x = TiltShiftControl.this.dragOffset.y = 0;
				TiltShiftControl.this.angleDelta= 0;
				TiltShiftControl.this.sizeDelta= 0;
				TiltShiftControl.this.filtPanel.getEditor().updateFilterCacheAndShowCurrentFrameDelayed();
				// With the deltas cleared, the overlay now shows only the stored values.
				TiltShiftControl.this.updateOverlay();
			}
		};
		// All buttons in a group share the same three handler instances.
		for (Button btn : buttons) {
			btn.addEventHandler(MouseEvent.MOUSE_PRESSED, onMousePressedEventHandler);
			btn.addEventHandler(MouseEvent.MOUSE_DRAGGED, onMouseDraggedEventHandler);
			btn.addEventHandler(MouseEvent.MOUSE_RELEASED, onMouseReleasedEventHandler);
		}
	}

	@Override
	public void initialize() {
		bindTiltButtons(new Button[] {this.filtPanel.fxBtnTsLeft, this.filtPanel.fxBtnTsRight}, new Delegs.IntIntObserver() {
			@Override public final void invoke(int o1, int o2) {
				// Only the horizontal offset rotates; an offset of 40 px gives 20 degrees.
				TiltShiftControl.this.angleDelta= o1 * 0.5;
				TiltShiftControl.this.updateOverlay();
			}
		});
		bindTiltButtons(new Button[] {this.filtPanel.fxBtnTsTop, this.filtPanel.fxBtnTsBottom}, new Delegs.IntIntObserver() {
			@Override public final void invoke(int o1, int o2) {
				JobPartTiltShift tiltShift= TiltShiftControl.this.getTiltShift();
				if (null == tiltShift) { return; }
				// Drag length in pixels, normalised by the showing width: a drag of (30, 40) is 50
				// px, which on a 500 px wide image gives 0.1.
				TiltShiftControl.this.sizeDelta = Math.sqrt(o1*o1+o2*o2);
				TiltShiftControl.this.sizeDelta /= TiltShiftControl.this.getImageShowingWidth();
				// shrink the band when the drag moves towards the tilt shift center
				double d= Math.sqrt(Math.pow(TiltShiftControl.this.localPressPoint.x - tiltShift.getX() * TiltShiftControl.this.getImageShowingWidth(),2) +
				                    Math.pow(TiltShiftControl.this.localPressPoint.y - tiltShift.getY() * TiltShiftControl.this.getImageShowingHeight(),2));
				double dnew= Math.sqrt(Math.pow(TiltShiftControl.this.localPressPoint.x+o1 - tiltShift.getX() * TiltShiftControl.this.getImageShowingWidth(),2) +
				                       Math.pow(TiltShiftControl.this.localPressPoint.y+o2 - tiltShift.getY() * TiltShiftControl.this.getImageShowingHeight(),2));
				// If the dragged point ends closer to the band center than the press point, the
				// band shrinks instead of growing.
				if (dnew < d) TiltShiftControl.this.sizeDelta = -TiltShiftControl.this.sizeDelta;
				TiltShiftControl.this.updateOverlay();
			}
		});
		bindTiltButtons(new Button[] {this.filtPanel.fxBtnTsCenter}, new Delegs.IntIntObserver() {
			@Override public final void invoke(int o1, int o2) {
				// The center drag stores raw pixels; they are converted to fractions only on
				// release.
				TiltShiftControl.this.dragOffset.x= o1; TiltShiftControl.this.dragOffset.y= o2;
				TiltShiftControl.this.updateOverlay();
			}
		});
	}

	@Override
	public void setImage(final Image2Process image) {
		// While isUpdatingFilters is set, one call is swallowed and the flag is cleared, so the
		// current image stays in place.
		if (this.isUpdatingFilters) { this.isUpdatingFilters = false; return; }
		this.i2p= image;
		this.originalMat= CvTools.clone(this.i2p.getMat());
		this.originalMat= downsizeMat(this.originalMat);
		final Image img= FxCvTools.getImage(this.originalMat);

		// One observer per job, however often the image is set.
		if (this.observedJob != image.getJob()) {
			this.observedJob= image.getJob();
			// The observer only redraws the overlay, and that redraw is passed to the UI thread
			// through FxTools.runInUiThread.
			image.getJob().observersDataChanged.add(new Delegs.VoidObserver() {
				@Override public final void invoke() {
					FxTools.runInUiThread(new Runnable() {
						@Override public final void run() {
							TiltShiftControl.this.updateOverlay();
						}
					});
				}
			});
		}

		getImageView().setImage(img);
	}

	public void updatePreview(Image2Process image) {
		try {
			// The cut section is applied before setImage reads the image's mat.
			image.setCutSection(this.filtPanel.getCutSection());
			this.setImage(image);
			this.updateOverlay();
		} catch (Exception e) {
			// preview update failures are ignored
		}
	}

	final void updateOverlay() {
		JobPartTiltShift tiltShift= getTiltShift();
		if (null == tiltShift) { return; }
		this.filtPanel.fxHboxTiltShift1.setRotate(tiltShift.getAlpha() + this.angleDelta);
		this.filtPanel.fxHboxTiltShift2.setRotate(tiltShift.getAlpha() + this.angleDelta);
		this.filtPanel.fxHboxTiltShift3.setRotate(tiltShift.getAlpha() + this.angleDelta);
		// Translation is relative to the image center: with a width of 400 and x = 0.75, the band
		// moves 100 px right, plus any pending drag offset.
		double x= (getImageShowingWidth()) * (tiltShift.getX()-0.5) + this.dragOffset.x;
		double y= (getImageShowingHeight()) * (tiltShift.getY()-0.5) + this.dragOffset.y;
		this.filtPanel.fxHboxTiltShift1.setTranslateX(x);
		this.filtPanel.fxHboxTiltShift1.setTranslateY(y);
		this.filtPanel.fxHboxTiltShift2.setTranslateX(x);
		this.filtPanel.fxHboxTiltShift2.setTranslateY(y);
		this.filtPanel.fxHboxTiltShift3.setTranslateX(x);
		this.filtPanel.fxHboxTiltShift3.setTranslateY(y);
		double s= tiltShift.getSize() + this.sizeDelta;
		// For display the size is kept within 0.01..0.99, narrower than the 0..1 range stored on
		// release.
		s= MathTools.clamp(s, 0.01, 0.99);
		// The top and bottom buttons sit symmetrically: s = 0.2 on a 300 px high image places them
		// at -60 and +60.
		this.filtPanel.fxBtnTsTop.setTranslateY(-s * getImageShowingHeight());
		this.filtPanel.fxBtnTsBottom.setTranslateY(s * getImageShowingHeight());
	}

}
