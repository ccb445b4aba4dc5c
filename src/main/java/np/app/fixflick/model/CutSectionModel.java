/*
 * Mirrors a CutSection's start frame, end frame and enabled flag as JavaFX properties and keeps
 * both sides in sync. Edits to the properties are written back into the CutSection. The section's
 * start/end observer pushes its values back into the properties. The two syncing flags keep either
 * direction from triggering the other and looping forever.
 */
package np.app.fixflick.model;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

import org.op.tools.observers.Delegs;
import org.op.video.job.CutSection;

public class CutSectionModel {
	private CutSection cutSection;
	private JobModel jobModel;

	private IntegerProperty startFrame;
	private IntegerProperty endFrame;
	private BooleanProperty enabled;
	/**
	 * Each flag is true only inside its own try/finally, so an exception in a setter cannot leave
	 * syncing blocked.
	 */
	private boolean syncingFromCut = false;
	private boolean syncingToCut = false;

	public CutSectionModel(final CutSection cutSection, final JobModel jobModel) {
		this.cutSection = cutSection;
		this.jobModel = jobModel;
		startFrame = new SimpleIntegerProperty(cutSection.getStartFrame());
		endFrame = new SimpleIntegerProperty(cutSection.getEndFrame());
		enabled = new SimpleBooleanProperty(cutSection.isEnabled());

		final ChangeListener<Object> changeListener = new ChangeListener<Object>() {
			@Override
			public void changed(final ObservableValue<? extends Object> observable, final Object oldValue, final Object newValue) {
				// One listener serves all three properties and copies all three values on each
				// change. So an edit to any one of them rewrites the whole section.
				if (syncingFromCut || syncingToCut) {
					return;
				}
				try {
					syncingToCut = true;
					CutSectionModel.this.cutSection.setStartFrame(startFrame.getValue());
					CutSectionModel.this.cutSection.setEndFrame(endFrame.getValue());
					CutSectionModel.this.cutSection.setEnabled(enabled.getValue());
				} finally {
					syncingToCut = false;
				}
			}
		};
		startFrame.addListener(changeListener);
		endFrame.addListener(changeListener);
		enabled.addListener(changeListener);

		cutSection.obsEndStartChanged.add(new Delegs.VoidObserver() {
			@Override
			public void invoke() {
				// Only start and end are refreshed from the section here; enabled is not pulled
				// back by this observer.
				if (syncingFromCut || syncingToCut) {
					return;
				}
				try {
					syncingFromCut = true;
					endFrame.set(CutSectionModel.this.cutSection.getEndFrame());
					startFrame.set(CutSectionModel.this.cutSection.getStartFrame());
				} finally {
					syncingFromCut = false;
				}
			}
		});
	}

	public BooleanProperty enabledProperty() {
		return enabled;
	}

	public IntegerProperty endFrameProperty() {
		return endFrame;
	}

	public CutSection getCutSection() {
		return cutSection;
	}

	public JobModel getJobModel() {
		return jobModel;
	}

	public IntegerProperty startFrameProperty() {
		return startFrame;
	}

}
