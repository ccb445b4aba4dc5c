/*
 * Fills a camera ChoiceBox from the camera library and marks the job's recording camera with a
 * suffix. It also puts an unknown-camera entry at the top and selects the job's camera.
 * initCamerasList keeps the box, job, label and name checker in fields. The observer it registers
 * reads those fields to rebuild the list whenever the enabled or user camera lists change, and
 * keeps the user's previous choice if it is still listed. Each call to initCamerasList registers
 * one more observer with the library.
 */
package np.app.fixflick.control;

import java.util.List;

import javafx.scene.control.ChoiceBox;

import org.op.opencv.profile.Camera;
import org.op.opencv.profile.CameraLibrary;
import org.op.opencv.profile.ICamNameValidChecker;
import org.op.tools.app.JavaApplication;
import org.op.tools.observers.Delegs;
import org.op.video.job.Job;

public class ListCamerasHelper
{
	
	private ChoiceBox<String>	cbCamera		= null;
	private Job				job				= null;
	private String					unknownCamString	= null;
	private ICamNameValidChecker cameraNameChecker;
	
	/**
	 * Builds the library's sorted display names filtered by the checker. The job's camera entry is
	 * replaced, at the same position, by its name plus the recording suffix. The unknown entry is
	 * inserted at index 0, so select(0) picks it.
	 */
	private List<String> buildCameraList(Job j, String unknownCamStringGiven, ICamNameValidChecker camNameCheckerGiven)
	{
		final List<String> camNames = CameraLibrary.getInstance().getCameraDisplayNamesSorted(camNameCheckerGiven, false, true);
		
		// mark the job's camera in the list as the recording camera.
		if (j != null && j.getCamera() != null)
		{
			for (int i = 0; i < camNames.size(); i++)
			{
				String cs = camNames.get(i);
				if (cs.equals(j.getCamera().getDisplayName()))
				{
					cs = appendRecordingSuffix(cs); // denote that this is the recording cam.
					camNames.remove(i);
					camNames.add(i, cs);
					break;
				}
			}
		}
		
		// insert the unknown label at the top.
		if (unknownCamStringGiven == null)
		{
			camNames.add(0, Camera.UNKNOWN);
		}
		else
		{
			camNames.add(0, unknownCamStringGiven);
		}
		
		return camNames;
	}
	
	private static String appendRecordingSuffix(String camName)
	{
		camName = camName + JavaApplication.getLabel("reccamera");
		return camName;
	}
	
	public void initCamerasList(final ChoiceBox<String> cbCameraGiven, final Job j)
	{
		initCamerasList(cbCameraGiven, j, null, null);
	}
	
	public void initCamerasList(final ChoiceBox<String> cbCameraGiven, final Job j, final String unknownCamStringGiven, final ICamNameValidChecker camNameCheckerGiven)
	{
		cbCamera = cbCameraGiven;
		job = j;
		this.unknownCamString = unknownCamStringGiven;
		cameraNameChecker = camNameCheckerGiven;
		
		// Items are added only to an empty box, so a box filled earlier keeps its items; the
		// observer below rebuilds the list every time.
		if (cbCameraGiven.getItems().size() == 0)
		{
			final List<String> camNames = buildCameraList(j, unknownCamStringGiven, camNameCheckerGiven);
			
			cbCameraGiven.getItems().addAll(camNames);
		}
		
		// init
		selectCamFromJob(cbCameraGiven, j);
		
		final Delegs.VoidObserver camsListHasChanged = new Delegs.VoidObserver()
		{
			@Override
			public void invoke()
			{
				try
				{
					if (cbCamera == null || job == null) { return; }
					
					// The previous selection is read before clearing, because clearing the items
					// resets the selection.
					String previous = cbCamera.getSelectionModel().getSelectedItem();
					
					cbCamera.getItems().clear();
					final List<String> camNames = buildCameraList(job, unknownCamString, cameraNameChecker);
					cbCamera.getItems().addAll(camNames);
						
					// model changed, so set it
					selectCamFromJob(cbCamera, job);
					
					// select the previous item from the chooser, if any,
					// else select the first one.
					if (!camNames.contains(previous))
					{
						// Here the previous choice overrides the job-based selection made just
						// above. If that choice is no longer listed, index 0 is chosen, which is
						// the unknown entry.
						cbCamera.getSelectionModel().select(0);
					}
					else
					{
						cbCamera.getSelectionModel().select(previous);
					}
				}
				catch (Exception e)
				{
					JavaApplication.log(e);
				}
			}
			
		};
		
		CameraLibrary.getInstance().observersEnabledCamerasChanged.add(camsListHasChanged);
		CameraLibrary.getInstance().observersUserCamerasListChanged.add(camsListHasChanged);
		
	}
	
	public void selectCamFromJob(ChoiceBox<String> cbCamera, Job j)
	{
		try
		{
			Camera fishEyeCam = j.getJobParts().getFisheye().getCamera();
			
			// A fisheye camera on the job's parts takes precedence over the job's own camera.
			Camera cameraToUse = fishEyeCam != null ? fishEyeCam : j.getCamera();
			
			if (cameraToUse != null || cbCamera.getItems().size() == 0)
			{
				String selectedName = cameraToUse.getDisplayName();
				// A name missing from the list is taken to be the recording camera, which
				// buildCameraList lists with the suffix appended.
				if (!cbCamera.getItems().contains(selectedName))
				{
					// the camera is the one used to record.
					selectedName = appendRecordingSuffix(selectedName);
					
				}
				cbCamera.getSelectionModel().select(selectedName);
			}
			else
			{
				cbCamera.getSelectionModel().select(0);
			}
		}
		catch (Exception e2)
		{
			// Any failure while resolving the camera leaves nothing selected.
			cbCamera.getSelectionModel().select(null);
		}
	}
	
	
	
}
