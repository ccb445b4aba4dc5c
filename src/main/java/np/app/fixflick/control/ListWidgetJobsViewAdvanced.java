/*
 * A job-list widget that shows a thumbnail, the file name, and a tooltip with the full input path
 * and metadata. It also tags its root with a photo or video style class. show removes both style
 * classes, then either clears every field when no job is attached or fills them from the job.
 * updateThumbnail does nothing while the jobs view is not showing.
 */
package np.app.fixflick.control;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import org.op.tools.files.FileTools;
import org.op.tools.misc.StringTools;

public class ListWidgetJobsViewAdvanced extends ListWidgetJobsView
{
	
	public final static String FXML = "/np/app/fixflick/view/ListWidgetJobsViewAdvanced.fxml";
	
	@FXML
	public ImageView fxImgThumbnail;
	@FXML
	public Label fxLbFileName;
	
	@FXML
	public Tooltip fxTtMeta;
	
	
	@FXML
	public void initialize()
	{
		showDetails(null);
	}
	
	@Override
	protected void show()
	{
		// Both classes are removed first, so a reused widget never carries both, or a stale one.
		fxRoot.getStyleClass().remove("jobwidgetvideo");
		fxRoot.getStyleClass().remove("jobwidgetphoto");
		
		if (job == null || job.getJob() == null)
		{
			fxImgThumbnail.setImage(null);
			fxLbFileName.setText("");
			fxTtMeta.setText("");
		}
		else
		{
			updateThumbnail();
			fxLbFileName.setText(FileTools.getFileName(job.getInFileName().get()));

			// A failure reading the metadata empties the tooltip instead of stopping show.
			try
			{
				fxTtMeta.setText(job.getInFileName().get() + StringTools.BR + StringTools.BR + job.getMeta().get());
			}
			catch (Exception e)
			{
				fxTtMeta.setText("");
			}
			
			if (job.getJob().isImage())
			{
				fxRoot.getStyleClass().add("jobwidgetphoto");
			}
			else
			{
				fxRoot.getStyleClass().add("jobwidgetvideo");
			}
		}
		
	}
	
	@Override
	public void updateThumbnail()
	{
		// Skips loading the image while the jobs view is hidden.
		if (!jobsView.isShowing) { return; }
		Image img = getImage();
		fxImgThumbnail.setImage(img);
	}
	
}
