/*
 * Compact thumbnail player, 200 px wide and at most 140 px high, with hover-shown controls, a
 * play/pause icon, no audio and no editor. Setting a job sizes the view, computes the aspect ratio
 * and jumps to the job's stored current frame; every shown frame set is also written back as the
 * job's thumbnail. A play click first starts video analysis when the job parts need it, and
 * playback does not start on that click. Many base-class hooks are left empty here.
 */
package np.app.fixflick.control;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;

import np.app.fixflick.model.JobModel;

import org.op.tools.app.JavaApplication;
import org.op.tools.misc.StringTools;
import org.op.tools.observers.Delegs;
import org.op.video.job.jobparts.JobParts;
import org.op.video.player.PlayerShowingImageSet;
import org.op.video.tools.FxCvTools;
import org.opencv.core.Mat;
import org.opencv.core.Size;

public class VideoPlayerMiniV extends VideoPlayerBase {

	private final Image playIcon;
	private final Image pauseIcon;
	public static final String FXML = "/np/app/fixflick/view/VideoPlayerMiniFxml.fxml";

	@FXML
	public VBox fxVboxContainer;

	@FXML
	public ImageView fxImgButton;

	/**
	 * Makes layoutContainer size the container only once, on the first image.
	 */
	private boolean layoutDone = false;

	public VideoPlayerMiniV() {
		this.playIcon = new Image(this.getClass()
				.getResource("/np/app/fixflick/img/icon-miniplay.png")
				.toExternalForm());
		this.pauseIcon = new Image(this.getClass()
				.getResource("/np/app/fixflick/img/icon-minipause.png")
				.toExternalForm());
	}

	@FXML
	public void fxHandleMouseEnter() {
		if (fxVboxContainer != null)
			fxVboxContainer.setVisible(true);
		
	}

	@FXML
	public void fxHandleMouseExit() {
		if (fxVboxContainer != null)
			fxVboxContainer.setVisible(false);
	}

	@Override
	public int getJobFramesCount() {
		try {
			return job.getJob().getFramesCount();
		} catch(Exception ex) {
			// Returns 1 when the job or its Job cannot be read.
			return 1;
		}
	}

	protected float getMaxPlayerHeight() {
		return 140;
	}

	public int getNrFrameToFetchBeforeCurrent() {
		return 2;
	}

	public int getPrefVideoWidth() {
		return 200;
	}

	public String getTooltipText(int frameNumber) {
		int ms = (int) ((double) frameNumber / getFps(false) * 1000);
		String timeHhMmSsMmm = StringTools.getMsToTimeStringReadable(ms);
		return timeHhMmSsMmm + " (#" + frameNumber + ")";
	}

	@Override
	public VideoEditor getVideoEditor() {
		// With no editor, crop padding is never added here.
		return null;
	}

	@Override
	public void handlePlayerResized() {
	}

	public void handlePlayingInRealtime(boolean isPlayingInRealtime) {
	}

	@Override
	protected void hideEditorLoaderImage() {
	}

	public void hideLoadingImage() {
	}

	@Override
	@FXML
	public void initialize() {
		// Loader and controls start hidden before the base setup runs; fxVboxContainer is used
		// without the null check the hover handlers make.
		setIsLoading(false);
		fxVboxContainer.setVisible(false);
		
		super.initialize();
	}

	public boolean isAudioPlay() {
		return false;
	}

	@Override
	public void seekAudio() {
	}

	public void setImage(Image img) {
		fxImgVideo.setImage(img);
		layoutContainer();
	}

	@Override
	public void setImage(PlayerShowingImageSet imageSet) {
		super.setImage(imageSet);

		// update the old thumbnail
		Mat newThumbMat = FxCvTools.getMat(imageSet.original.getImg());
		try {
			job.getJob().setThumbnail(newThumbMat);
		} catch (Exception ex) {
			JavaApplication.log(ex);
		}
		layoutContainer();
	}

	@Override
	public void setIsPlaying(final boolean isPlaying, boolean forExport) {
		// The flag and icon are both updated on the FX thread, so a read right after this call can
		// still see the old value.
		Platform.runLater(new Runnable() {
			@Override
			public final void run() {
				VideoPlayerMiniV.this.isPlaying = isPlaying;
				if (VideoPlayerMiniV.this.isPlaying) {
					fxImgButton.setImage(pauseIcon);
				} else {
					fxImgButton.setImage(playIcon);
				}
			}
		});
	}

	public void setIsPlayingSound(boolean isPlaying) {
	}
	
	@Override
	public void setJob(JobModel job) {
		super.setJob(job);
		this.job = job;

		Size originalSize = job.getJob().getOriginalSize();
		// For a 1920 x 1080 source this gives about 1.78.
		aspectRatio = (float) (originalSize.width / originalSize.height);
		int prefWidth = getPrefVideoWidth();

		fxRootPane.setMaxWidth(prefWidth);
		fxRootPane.setMaxHeight(getMaxPlayerHeight());
		fxImgVideo.setFitWidth(prefWidth);
		fxImgVideo.setFitHeight(getMaxPlayerHeight());

		// Range 0 to 1 until updateSlider sets max to the slider width.
		fxSlider.setMax(1);
		fxSlider.setValue(0);

		// Restores the job's stored position without starting playback.
		goToFrame(job.getJob().getPlayerCurrentFrame(), false);
	}

	@Override
	protected void setVolumeLater() {
	}

	@Override
	protected boolean switchIsPlaying() {
		if (isPlaying) {
			return false;
		} else {
			final JobParts jobParts = job.getJob().getJobParts();
			// not started yet, check for analysis required
			if (jobParts.needsAnalysis()) {
				// Analysis starts, and its callback checks the result for shake and for
				// auto-levels color; false is returned, so the user must click again to play.
				final VideoAnalysisRunner runner = new VideoAnalysisRunner(job);
				runner.analyzeVideo(new Delegs.BooleanObserver() {

					@Override
					public void invoke(boolean success) {
						runner.checkAnalysisResult(
								jobParts.getShake().isEnabled(),
								jobParts.getColor().isEnabled()
										&& jobParts.getColor().isAutoLevels());
					}
				});
				return false;
			}
			return true;
		}
	}

	@Override
	protected void updateTooltipAndLabel() {
		// not used for minivideoplayer
	}

	/**
	 * Sizes and centers the container once to fit the video's aspect ratio.
	 */
	private void layoutContainer() {
		// Runs once per instance, so a later aspect change does not resize the container.
		if (aspectRatio > 0 && !layoutDone) {
			layoutDone = true;

			float availWidth = getPrefVideoWidth();
			float maxHeight = getMaxPlayerHeight();

			// Example: 16:9 gives 200 / 1.78 = 112, within 140, so 200 x 112 placed at x 0, y 14;
			// a square source gives 200 > 140, scaler 0.7, 140 x 140 at x 30, y 0.
			int nonscaledNewHeight = (int) ((float) availWidth / aspectRatio);
			// calculate min size...
			float widthScaler = 1.0f;

			if (nonscaledNewHeight > maxHeight) {
				widthScaler = (float) maxHeight / nonscaledNewHeight;
			}

			int newWidth = (int) (availWidth * widthScaler);
			int newHeight = (int) (nonscaledNewHeight * widthScaler);

			fxVboxContainer.setPrefWidth(newWidth);
			fxVboxContainer.setLayoutX((int) (availWidth - newWidth) / 2);

			fxVboxContainer.setPrefHeight(newHeight);
			fxVboxContainer
					.setLayoutY((float) (maxHeight - newHeight) / 2);
		}
	}

	public void updateSliderFromJob() {
		// Slider position from the job's stored frame: frame 30 of 120 with max 200 gives 50.
		final int sliderValue = (int) Math.round((double) job
				.getJob().getPlayerCurrentFrame()
				/ job.getJob().getFramesCount() * fxSlider.getMax());
		fxSlider.setValue(sliderValue);

		updateTooltipAndLabel();

	}
}
