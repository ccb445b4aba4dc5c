/*
 * Drives the output-format controls for a job. init fills the format box with image or video
 * codecs, selects the job's current codec, and enables or disables the quality inputs to match.
 * For videos, one listener on format, size, quality, frame rate and image-as-video duration
 * refreshes an expected-size label and a quality-level hint; for images both are hidden. The
 * expected-size text comes from a provider that can be replaced. Construct the helper, then call
 * init once; updateExpectedSize forces a refresh.
 */
package np.app.fixflick.control;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;

import np.app.fixflick.model.JobModel;

import org.op.tools.app.JavaApplication;
import org.op.tools.fx.controls.SliderWithTextField;
import org.op.video.job.Job;
import org.op.video.job.OutputSettings;
import org.op.video.job.codec.OutputCodec;
import org.op.video.job.codec.OutputCodecPhoto;
import org.op.video.job.codec.OutputCodecVideo;

public class ListOutputHelper
{
	
	/**
	 * Lets callers supply their own expected-size text through setExpectedSizeStringProvider in
	 * place of the default below.
	 */
	public interface IExpectedSizeStringProvider {
		String getExpectedSizeString(Job j);
	}
	
	/**
	 * One label per quality band, lowest first. The array holds one more entry than
	 * qualityThresholds, because the last label covers everything above the highest threshold.
	 */
	private static final String[] qualityLabels  = {JavaApplication.getLabel("ttquallo"), JavaApplication.getLabel("ttqualmed"), JavaApplication.getLabel("ttqualhi"), JavaApplication.getLabel("ttqualultra")};

	
	/**
	 * Inclusive upper bounds of the first three bands: quality 0 to 25 gives the first label, 26
	 * to 60 the second, 61 to 80 the third, and anything higher the last.
	 */
	private final int qualityThresholds[] = { 25, 60, 80 };

	
	private final ChoiceBox<String> formatChoice;
	private final SliderWithTextField qualitySlider;
	private final Label qualityLabel;
	private final Label expectedSizeLabel;
	private final Label qualityTooltipLabel;
	private final JobModel jobModel;
	private IExpectedSizeStringProvider expectedSizeProvider = new IExpectedSizeStringProvider() {		
		@Override
		public String getExpectedSizeString(Job j)
		{
			// A negative value after dividing by 1024 is treated as an unknown size and yields
			// empty text.
			long size = j.getOutputSettings().getExpectedOutputSize() / 1024L;
			if (size < 0)
			{
				return "";
			}
			else
			{
				// A small positive size is shown as at least 1 rather than 0.
				size = Math.max(1L, size);
				// The cast works only for video codecs; any exception thrown here is caught by
				// refreshExpectedSize.
				int bitrateKbps = ((OutputCodecVideo)j.getOutputSettings().getOutCodec()).getOutputBitratePerSecond(j);
				String s =  JavaApplication.getLabel("expfilesize") + " ~" + size + " MB, " + bitrateKbps + "kbps";
				return s;
			}		
		}
	};

	
	public ListOutputHelper(ChoiceBox<String> cbFormat, SliderWithTextField sldQuality, Label lbQuality, Label lbExpectedSize, Label lbQualityTooltip, JobModel j)
	{
		this.formatChoice = cbFormat;
		this.qualitySlider = sldQuality;
		this.qualityLabel = lbQuality;
		this.expectedSizeLabel = lbExpectedSize;
		this.qualityTooltipLabel = lbQualityTooltip;
		this.jobModel = j;
		
		if (qualityTooltipLabel != null)
		{
			qualityTooltipLabel.setVisible(!j.getJob().isImage());
		}
		
	}

	
	final void onFormatSelected(String pNewValue)
	{
		// A cleared selection, or a change while the box is disabled, leaves the quality controls
		// as they were.
		if (pNewValue == null || (formatChoice != null && formatChoice.isDisabled())) { return; }


		// adjust quality inputs enabled state:
		
		OutputCodec outFormat = OutputCodec.getCodec(pNewValue);
		
		// The slider, its text field and the optional label are enabled only for codecs that let
		// the user choose a quality.
		boolean qualityVisible = outFormat.canChooseQuality();
		qualitySlider.fxSlider.setDisable(!qualityVisible);
		qualitySlider.fxTextField.setDisable(!qualityVisible);
		if (qualityLabel != null) qualityLabel.setDisable(!qualityVisible);
		
	}
	
	public void init()
	{
		if (formatChoice != null)
		{
			// Initialize the Output format chooser.
			formatChoice.getItems().clear();
		
			if (jobModel.getJob().isImage())
			{
				for (OutputCodecPhoto c : OutputSettings.OUT_CODECS_IMG)
				{
					formatChoice.getItems().add(c.getDisplayName());
				}
			}
			else
			{
				for (OutputCodecVideo c : OutputSettings.OUT_CODECS_VID)
				{
					formatChoice.getItems().add(c.getDisplayName());
				}
			}
			
			// select the job's current codec, else the first one.
			OutputCodec outCodec = jobModel.getJob().getOutputSettings().getOutCodec();
			// A codec whose name is not in the list selects the first item. A job without a codec
			// leaves the selection untouched.
			if (outCodec != null)
			{
				String displayName = outCodec.getDisplayName();
				if (formatChoice.getItems().contains(displayName))
				{
					formatChoice.getSelectionModel().select(displayName);
				}
				else if (formatChoice.getItems().size() > 0)
				{
					formatChoice.getSelectionModel().select(0);
				}
			}
			
			// The listener is added after the initial selection, so that selection does not
			// trigger it; the matching state is applied once below instead.
			formatChoice.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<String>()
			{
				@Override
				public void changed(ObservableValue<? extends String> pObservable, String pOldValue, String pNewValue)
				{
					onFormatSelected(pNewValue);
				}
			});
		}
		
		// init on load
		onFormatSelected(jobModel.getOutFormat().get());
		
		initExpectedFileSize();
		
	}
	
	protected void initExpectedFileSize()
	{
		boolean ji = jobModel.getJob().isImage();
		if (expectedSizeLabel != null) expectedSizeLabel.setVisible(!ji);
		
		if (!ji)
		{
			// One listener is shared by all six properties; any change recomputes both the size
			// text and the quality hint.
			ChangeListener<Object> wlCl = new ChangeListener<Object>()
			{
				@Override
				public void changed(ObservableValue<? extends Object> observable, Object pOldValue, Object pNewValue)
				{
					refreshExpectedSize();
					refreshQualityHint();
				}
			};
			
			jobModel.getOutFormat().addListener(wlCl);
			jobModel.getOutWidth().addListener(wlCl);
			jobModel.getOutHeight().addListener(wlCl);
			jobModel.getOutQuality().addListener(wlCl);
			jobModel.getOutFps().addListener(wlCl);
			jobModel.getImageOutputAsVideoDurationS().addListener(wlCl);
		}
		
		refreshExpectedSize();
		refreshQualityHint();
	}
	
	private void refreshExpectedSize()
	{
		try
		{
			if (expectedSizeLabel != null)
			{
				String s = expectedSizeProvider.getExpectedSizeString(jobModel.getJob());
				expectedSizeLabel.setText(s);
			}
			if (qualityTooltipLabel != null)
			{
				jobModel.getJob().getOutputSettings().getOutCodec().getQuality();
			}
		}
		catch (Exception e)
		{
			
		}
		
	}
	
	public void setExpectedSizeStringProvider(IExpectedSizeStringProvider essp)
	{
		this.expectedSizeProvider = essp;
	}
	
	public void updateExpectedSize()
	{
		refreshExpectedSize();
		refreshQualityHint();
	}
	
	private void refreshQualityHint()
	{		
		try
		{
			if (qualityTooltipLabel != null && !jobModel.getJob().isImage())
			{
				OutputCodec oc = jobModel.getJob().getOutputSettings().getOutCodec();
				// The hint is hidden first, so it stays hidden when the codec has no quality
				// choice or an exception occurs before setText.
				qualityTooltipLabel.setVisible(false);
				if (oc.canChooseQuality())
				{
					int q = oc.getQuality();
					String label = qualityLabels[qualityLabels.length - 1];
					// Picks the first band whose threshold is at least q. For example, q = 70
					// passes 25 and 60 and stops at 80, giving the third label; q = 95 keeps the
					// last label.
					for (int i = 0; i < qualityThresholds.length; i++)
					{
						if (q <= qualityThresholds[i])
						{
							label = qualityLabels[i];
							break;
						}
					}
					qualityTooltipLabel.setText(label);
					qualityTooltipLabel.setVisible(true);
				}
			}
		}
		catch (Exception e)
		{
	
		}
	}
	
}
