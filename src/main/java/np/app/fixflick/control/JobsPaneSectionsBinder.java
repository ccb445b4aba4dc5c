/*
 * Keeps the first cut section of several video jobs in step. Moving one job's start frame moves
 * every other job's start to the same time in seconds. Moving an end frame moves the other ends to
 * the same distance from the end of their own video. doBinding must be called again whenever the
 * job list changes; it first detaches the listeners from the previous call and then builds new
 * ones. The shared updatingModel field marks the section being set by a listener, so that
 * section's own listeners ignore the change instead of passing it on again.
 */
package np.app.fixflick.control;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;

import np.app.fixflick.model.CutSectionModel;
import np.app.fixflick.model.JobModel;

import org.op.tools.app.JavaApplication;
import org.op.tools.numbers.MathTools;
import org.op.video.job.Job;

public class JobsPaneSectionsBinder
{
	
	/**
	 * Section currently being written by a listener; its listeners return at once while this is
	 * set, which stops changes from echoing back and forth. It is reset to null after each write
	 * and on exceptions.
	 */
	private CutSectionModel	updatingModel	= null;
	
	/**
	 * Sections and listeners from the last doBinding, kept only so the next call can detach them.
	 */
	private List<CutSectionModel> cutSectionModels = new ArrayList<>();
	private List<ChangeListener<Number>> frameListeners = new ArrayList<>();
	
	public void doBinding(ObservableList<JobModel> jms)
	{
		try
		{
			// remove previous listeners
			try
			{
				for (CutSectionModel css : cutSectionModels)
				{
					if (css != null)
					{
						for (ChangeListener<Number> cl : frameListeners)
						{
							css.endFrameProperty().removeListener(cl);
							css.startFrameProperty().removeListener(cl);
						}
					}
				}
			}
			catch (Exception e)
			{
				JavaApplication.log(e);
			}
			
			cutSectionModels.clear();
			frameListeners.clear();
			
			// With zero or one job there is nothing to keep in step, so the old listeners are
			// cleared and no new ones are added.
			if (jms.size() <= 1)
			{
				return;
			}
			
			for (JobModel jmCurrent : jms)
			{
				if (jmCurrent != null && !jmCurrent.getJob().isImage())
				{
					// Only the first cut section of each job takes part.
					final CutSectionModel cutSection = new CutSectionModel(jmCurrent.getJob().getCutSections().get(0), jmCurrent);
					
					ChangeListener<Number> wlEndFrameProperty = new ChangeListener<Number>()
					{
						@Override
						public void changed(ObservableValue<? extends Number> pObservable, Number pOldValue, Number pNewValue)
						{
							int newVal = pNewValue.intValue();
							try
							{
								if (cutSection == updatingModel) { return; }
								
								Job jobCS = cutSection.getJobModel().getJob();
								
								double secs = newVal / jobCS.getFps();
								double dur = jobCS.getVideoInfo().getDuration() / 1000.0;
								
								// Example: a 60 s video at 30 fps with its end moved to frame 1500
								// gives secs 50 and offsetSecs 10. Another 40 s video at 25 fps
								// then gets its end at (40 - 10) * 25 = 750.
								double offsetSecs = dur - secs; // how far from the end in secs.
								
								for (CutSectionModel css : cutSectionModels)
								{
									if (css != null && css != cutSection)
									{
										Job jobC = css.getJobModel().getJob();
										double durC = jobC.getVideoInfo().getDuration() / 1000.0;
										double secsC = durC - offsetSecs;
										
										int framesC = (int) (secsC * jobC.getFps());
										// The end is held between that section's own start frame
										// and its frame count, so it never comes before the start
										// or runs past the video.
										framesC = MathTools.clamp(framesC, css.startFrameProperty().get(), jobC.getFramesCount(false));
										
										// Setting the guard before the write makes css's own end
										// listener return, so the change is not spread again from
										// css.
										updatingModel = css; // the subsequent call (here) will update the other fields and won't go here again.
										css.endFrameProperty().set(framesC);
										updatingModel = null;
									}
									
								}
								
							}
							catch (Exception ex)
							{
								// Clearing the guard here keeps a failure partway through the loop
								// from leaving one section's listeners permanently ignored.
								updatingModel = null;
								JavaApplication.log(ex);
							}
							
						}
					};
					
					
					cutSection.endFrameProperty().addListener(wlEndFrameProperty);
					frameListeners.add(wlEndFrameProperty);
					
					ChangeListener<Number> wlStartFrameProperty = new ChangeListener<Number>()
					{
						@Override
						public void changed(ObservableValue<? extends Number> pObservable, Number pOldValue, Number pNewValue)
						{
							int newVal = pNewValue.intValue();
							try
							{
								if (cutSection == updatingModel) { return; }

								// The start keeps the same absolute time. For example, frame 90 at
								// 30 fps is 3 s, which becomes frame 75 at 25 fps, then is held
								// within 0 and that section's end frame.
								double secs = newVal / cutSection.getJobModel().getJob().getFps();
								
								for (CutSectionModel css : cutSectionModels)
								{
									if (css != null && css != cutSection)
									{
										int framesC = (int) (secs * css.getJobModel().getJob().getFps());
										framesC = MathTools.clamp(framesC, 0, css.endFrameProperty().get());
										
										updatingModel = css; // the subsequent call (here) will update the other fields and won't go here again.
										css.startFrameProperty().set(framesC);
										updatingModel = null;
									}
									
								}
								
							}
							catch (Exception ex)
							{
								updatingModel = null;
								JavaApplication.log(ex);
							}
						}
					};
					
					
					
					cutSection.startFrameProperty().addListener(wlStartFrameProperty);
					frameListeners.add(wlStartFrameProperty);
					
					cutSectionModels.add(cutSection);
				}
				
			}
			
			
		}
		catch (Exception e)
		{
			JavaApplication.log(e);
		}
	}
	
}
