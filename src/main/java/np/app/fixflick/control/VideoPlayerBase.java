/*
 * Abstract JavaFX player pane that shows frames supplied through the vpc controller and keeps a
 * position slider, play/pause handling and filter preview in step with it. Frames arrive as a
 * PlayerShowingImageSet through showImage, which moves to the FX thread, stores the set, picks the
 * original or filtered image, may add crop padding and then refreshes the slider. Button clicks,
 * slider drags, frame steps and goToFrame are forwarded to vpc. Subclasses decide how play/pause
 * switches and supply audio seeking, resizing, tooltips and the editor that holds the crop
 * settings.
 */
package np.app.fixflick.control;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Slider;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;

import np.app.fixflick.model.JobModel;

import org.op.opencv.CvTools;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.controls.SliderSkinSafeDrag;
import org.op.tools.misc.StringTools;
import org.op.tools.numbers.MathTools;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobPartRotate;
import org.op.video.player.PlayerShowingImage;
import org.op.video.player.PlayerShowingImageSet;
import org.op.video.player.VideoPlayerC;
import org.op.video.player.VideoPlayerUi;
import org.op.video.processor.Image2Process;
import org.op.video.processor.Preview;
import org.op.video.tools.FxCvTools;
import org.opencv.core.Mat;

public abstract class VideoPlayerBase extends PlayerAnchorPane
		implements VideoPlayerUi {
	public static Image IMG_LOAD = new Image(VideoPlayerV.class
			.getResource("/np/app/fixflick/img/ajax-loader3.gif")
			.toExternalForm());
	@FXML
	public ImageView fxImgVideo;
	@FXML
	public Slider fxSlider;
	@FXML
	public VBox fxVbox;

	@FXML
	public AnchorPane fxRootPane;

	/**
	 * Volatile so a value written on one thread, such as in a runLater task, is seen by readers on
	 * others.
	 */
	protected volatile boolean isPlaying = false;

	/**
	 * Width divided by height; stays 1 until a subclass computes it from the job.
	 */
	protected float aspectRatio = 1.0f;

	/**
	 * Last frame set shown; while it is null, getPreviewImage and getShowingImageOriginal return
	 * null, and getCurrentImage returns null through its catch.
	 */
	PlayerShowingImageSet imageSet = null;

	private boolean padCropArea = false;

	/**
	 * set while the user drags the slider
	 */
	private volatile boolean userDragging = false;

	/**
	 * used to return to when user was playing and came back
	 */
	private boolean playingBeforeDrag = false;

	@Override
	protected void applyFilters() {
		vpc.applyFilters();
	}

	@FXML
	public void fxHandleBtnPlayPause() {
		// The subclass decides the new state, which may stay false, for example while analysis
		// must run first.
		isPlaying = switchIsPlaying();
		vpc.setUi(this);
		vpc.setPlaying(this, isPlaying, true, true);
	}

	@FXML
	public void fxHandleSliderMousePressed() {
		userDragging = true; // while user is dragging, no update of ui slider
								// is made
		playingBeforeDrag = vpc.isPlaying();
		vpc.setPlaying(this, false, true, true); // stop
	}

	@FXML
	public void fxHandleSliderMouseReleased() {
		// The value is a fraction of max scaled to frames; updateSlider sets max to the slider
		// width, so width 400, value 100 and 1000 frames give frame 250.
		int frame = (int) Math.round(fxSlider.getValue() / fxSlider.getMax()
				* job.getJob().getFramesCount());
		vpc.setUi(this);
		vpc.setFirstFrameShown(this, false);
		vpc.setShowFrameIndex(this, frame, true);
		vpc.showNextFrame(this, true);
		vpc.setPlaying(this, playingBeforeDrag, true); // continue if it was
														// playing
		userDragging = false;
	}

	public float getAspectRatio() {
		return aspectRatio;
	}

	public VideoPlayerC getController() {
		return vpc;
	}

	@Override
	public Image2Process getCurrentImage() {
		try {
			Mat origK = CvTools.clone(imageSet.originalMat);
			// The shown frame is taken as showFrameIndex minus one, and the pixels come from
			// CvTools.clone rather than imageSet.originalMat itself; any exception, including a
			// null imageSet, yields null.
			return new Image2Process(0, vpc.getShowFrameIndex() - 1,
					origK, job.getJob());
		} catch (Exception ex) {
			return null;
		}
	}

	

	public double getFps(boolean useSpeedAdjustment) {
		return vpc.getFps(useSpeedAdjustment);
	}

	

	public Job getJob() {
		if (job != null) {
			return job.getJob();
		}
		return null;
	}

	public int getJobFramesCount() {
		return vpc.getJobFramesCount();
	}
	
	@Override
	protected ImageView getMainImageView() {
		return fxImgVideo;
	}

	
	public int getShowingFrameIndex() {
		return vpc.getShowFrameIndex();
	}

	private Image getPreviewImage() {
		if (imageSet == null) {
			return null;
		}
		PlayerShowingImage fit = imageSet.original;
		
		if (isPreviewFilters)
			fit = imageSet.filtered;

		// Padding is sized to the original image width even when the filtered image is chosen.
		applyCropPadding(fit, (int)imageSet.original.getImg().getWidth());

		return fit.getImg();
	}

	
	public Image getShowingImageOriginal() {
		if (imageSet == null) {
			return null;
		}
		return imageSet.original.getImg();
	}

	
	public Slider getSlider() {
		return fxSlider;
	}

	public String getTooltipText(int frameNumber) {
		// Frame over unadjusted fps, in milliseconds: frame 75 at 25 fps gives 3000 ms, shown with
		// "(#75)".
		int ms = (int) ((double) frameNumber / getFps(false) * 1000);
		String timeHhMmSsMmm = StringTools.getMsToTimeStringReadable(ms);
		return timeHhMmSsMmm + " (#" + frameNumber + ")";
	}

	abstract public VideoEditor getVideoEditor();

	public void goToFrame(int frameToGo, boolean playingAfterwards) {
		// The target is clamped with MathTools.clamp between 0 and the job's frame count before it
		// reaches the controller.
		int frameMoveToFixed = MathTools.clamp(frameToGo, 0,
				getJobFramesCount());
		
		
		vpc.setShowFrameIndex(this, frameMoveToFixed, false);

		vpc.setFirstFrameShown(this, false);
		vpc.showNextFrame(this, playingAfterwards);
	}

	@FXML
	public void initialize() {
		if (fxImgLoad != null)
			fxImgLoad.setImage(IMG_LOAD);

		initImageDataProviding();

		SliderSkinSafeDrag.attach(fxSlider);

	}

	public boolean isPadCropArea() {
		return padCropArea;
	}

	public boolean isPlaying() {
		return isPlaying;
	}

	/**
	 * Adds crop padding to the image when padding is enabled and filters are
	 * previewed.
	 */
	final void applyCropPadding(PlayerShowingImage fit, int targetWidth) {
		try {
			if (fit != null) {
				if (padCropArea) {
					// Skipped when the image is already padded, so padding is not added twice.
					if (!fit.isPaddedCrop()) {
						// getVideoEditor may return null, as the mini player's does; the
						// NullPointerException that follows is caught below and ends the call
						// without padding.
						FiltersPanel filtersPanel = getVideoEditor().getFiltersPanel();
						JobPartRotate rotateCrop = filtersPanel.getJobParts().getRotateCrop();
						if (rotateCrop.isEnabled()) {
							if (isPreviewFilters)
								fit.addCropPadding(rotateCrop, targetWidth);
						}
					}
				}
			}
		} catch(NullPointerException ex) {
			return;
		} catch (Exception ex) {
			JavaApplication.log(ex);
		}
	}

	abstract public void handlePlayerResized();

	abstract public void seekAudio();

	protected void setImage(PlayerShowingImageSet imageSet) {
		this.imageSet = imageSet;
		Image previewImage = getPreviewImage();
		fxImgVideo.setImage(previewImage);
	}

	public final void setIsLoading(final boolean isLoading) {
		// Runs on the FX thread, so callers on worker threads can toggle the loader.
		Platform.runLater(new Runnable() {

			@Override
			public final void run() {
				if (fxImgLoad != null) {
					fxImgLoad.setVisible(isLoading);
				}
			}
		});
	}

	public abstract void setIsPlaying(final boolean isPlaying,
			boolean forExport);

	@Override
	public void setJob(JobModel job) {
		this.job = job;
	}

	public void setPadCropArea(boolean padCropArea) {
		this.padCropArea = padCropArea;
	}

	@Override
	public void setPreviewFilters(boolean isPreviewFilters) {
		super.setPreviewFilters(isPreviewFilters);
		vpc.setPreviewFilters(isPreviewFilters);
		// Redraws the current set so the toggle shows at once without a new frame.
		setImage(imageSet);
	}

	abstract protected void setVolumeLater();

	public final void showImage(final PlayerShowingImageSet imageSet) {
		// Frame sets may come from other threads; the loader is hidden, the image set and the
		// slider updated, in that order, on the FX thread.
		Platform.runLater(new Runnable() {
			@Override
			public final void run() {
				hideEditorLoaderImage();
				setImage(imageSet);
				updateSlider();
			}
		});
	}

	public void showNextFrame(boolean pausePlaying) {
		// Playback is stopped before stepping, so each step shows one frame and stays there.
		vpc.setPlaying(this, false, true);
		vpc.setFirstFrameShown(this, false);
		vpc.showNextFrame(this, pausePlaying);
	}

	public void showPrevFrame() {
		vpc.setPlaying(this, false, true);
		vpc.setFirstFrameShown(this, false);
		vpc.showPrevFrame(this);
	}

	public void stop() {
		setIsPlaying(false, false);
		vpc.stop();
	}

	/**
	 * Decides whether playback should start after a play/pause click.
	 */
	protected abstract boolean switchIsPlaying();

	protected abstract void hideEditorLoaderImage();

	protected abstract void updateTooltipAndLabel();

	/**
	 * Renders a quick filter preview in a worker thread.
	 */
	@Override
	protected void updateFiltersQuick() {
		FxTools.runInWorker(new Runnable() {
			@Override
			public final void run() {
				try {
					Image2Process currentImage = getCurrentImage();

					Preview icreator = new Preview();
					// The preview is made within 200 x 200, and the same width is passed as the
					// padding target; padding is tried only when a full frame set has been shown.
					// Any exception is swallowed, leaving the previous image on screen.
					Mat preview = icreator.getPreview(job.getJob(),
							currentImage, 200,200);
					final int availWidth = 200;
					final PlayerShowingImage image = new PlayerShowingImage(
							FxCvTools.getImage(preview));
					
					FxTools.runInUiThread(new Runnable() {
						@Override
						public void run() {
							if (imageSet != null && imageSet.original != null) {
								applyCropPadding(image, availWidth);
							}
							fxImgVideo.setImage(image.getImg());
						}
					});
				} catch (Exception e) {
				}
			}
		});

	}

	public final void updateSlider() {
		// Skipped while the user drags, so the thumb does not jump under the pointer; the check
		// runs before runLater, so a refresh queued earlier can still land.
		if (userDragging) {
			return;
		}
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				// Max is the slider width in pixels, so value equals pixel offset: frame 250 of
				// 1000 on a 400-pixel slider gives 100.
				fxSlider.setMax(fxSlider.getWidth());
				int framesCount = vpc.getJobFramesCount();
				int showFrameIndex = vpc.getShowFrameIndex();
				final int posValue = ((int) Math.round((double) showFrameIndex
						/ framesCount * fxSlider.getMax()));
				fxSlider.setValue(posValue);

				updateTooltipAndLabel();
			}
		});
	}
}
