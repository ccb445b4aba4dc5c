/*
 * Drives a video editing view: it mirrors a job's cut sections into an observable list shown in a
 * list view, loads a video player and a filters panel, and keeps the export-mode radio buttons in
 * step with the job's output settings. initialize must run before setJob, because setJob uses the
 * filters panel and the list view that initialize sets up. stop and resume pause and restart both
 * the player and thumbnail extraction, and analyzeVideo runs the analysis between them. Each
 * cut-section edit updates the job's own section list and the model list together.
 */
package np.app.fixflick.control;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Control;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.SplitPane;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Callback;

import np.app.fixflick.FxApp;
import np.app.fixflick.model.CutSectionModel;
import np.app.fixflick.model.JobModel;
import np.app.fixflick.view.ListCellCutSection;

import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.controls.popover.PopOverCreator;
import org.op.tools.observers.Delegs;
import org.op.video.job.CutSection;
import org.op.video.processor.ffmpeg.VideoThumbnailExtractor;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;

public class VideoEditor extends EditorBase
{

	public static final String  FXML = "/np/app/fixflick/view/VideoEditor1.fxml";
	/**
	 * Holds one model per cut section of the job and backs fxListCutSections. addSection,
	 * removeCutSection and createCutSections keep it in step with the job's list by hand.
	 */
	protected final ObservableList<CutSectionModel> cutSections = FXCollections.observableArrayList();

	@FXML
	protected AnchorPane playerRoot;
	@FXML
	protected AnchorPane fxPlayerPane;
	@FXML
	protected AnchorPane fxAnchorRight;
	@FXML
	public ImageView fxImgLoader, fxImgExportOor;
	@FXML
	public ListView<CutSectionModel> fxListCutSections;
	@FXML
	public VBox fxVboxPlayer;
	@FXML
	public SplitPane fxSplitPlayer;

	@FXML
	public ToggleGroup fxGroupSectionExport = new ToggleGroup();
	@FXML
	public RadioButton fxRbSectIndividual, fxRbSectMerged;
	protected JobModel job = null;
	protected VideoPlayerV player;
	private VideoPlayerKeyHandler keyHandler;
	/**
	 * Fraction of the split pane's height given to the player. handlePlayerResized writes it, and
	 * the deferred runnable reads it later, so the most recent value wins.
	 */
	private float dividerRatio = 0.5f;
	protected FiltersPanel fp;
	@FXML
	public Button fxBtnAddCutSect;

	// while set and not showing, preview updates are skipped
	private JobsViewAdvanced jobsView = null;

	@Override
	public void setJobsView(JobsViewAdvanced jva)
	{
		jobsView = jva;
	}

	/**
	 * Fires through the data-reset observer that setJob registers. createCutSections only appends,
	 * so the list is cleared first to avoid duplicate models.
	 */
	protected void handleJobDataReset()
	{
		cutSections.clear();
		createCutSections();
	}

	protected void addSection()
	{
		// The section goes into the job's list before the model is built, and changed(false)
		// notifies the job's observers. The radios are then refreshed because the count may now be
		// above one.
		CutSection section = new CutSection(job.getJob());
		job.getJob().getCutSections().add(section);
		job.getJob().changed(false);
		cutSections.add(new CutSectionModel(section, job));
		updateSectionExportRadios();
	}

	@Override
	public void analyzeVideo(final Delegs.BooleanObserver callback)
	{
		try
		{
			// Player and thumbnail extraction are paused for the analysis; the callback resumes
			// them before passing the success flag on.
			stop();
			new VideoAnalysisRunner(job).analyzeVideo(new Delegs.BooleanObserver()
			{

				@Override
				public void invoke(boolean success)
				{
					resume();
					if (callback != null)
					{
						callback.invoke(success);
					}
				}
			});
		} catch (Exception e)
		{
			// ignored
		}
	}

	protected void createCutSections()
	{
		// Appends a model for every section in the job's order. Selecting the first one gives
		// setCutSectionStart and setCutSectionEnd a target.
		for (CutSection section : job.getJob().getCutSections().getList())
		{
			cutSections.add(new CutSectionModel(section, job));
		}
		if (cutSections.size() > 0)
		{
			fxListCutSections.getSelectionModel().select(0);
		}
		updateSectionExportRadios();
	}

	@Override
	public void dispose()
	{

		// Sets the inherited disposed flag and closes every open popover through the static
		// creator.
		disposed = true;
		PopOverCreator.closeAllPops();

	}// end method dispose;

	private void updateSectionExportRadios()
	{
		try
		{
			// The export-mode radios are enabled only with two or more sections; with zero or one
			// section there is nothing to choose between.
			boolean hasMultipleSections = cutSections.size() > 1;
			if (fxRbSectIndividual != null)
			{
				fxRbSectIndividual.setDisable(!hasMultipleSections);
			}
			if (fxRbSectMerged != null)
			{
				fxRbSectMerged.setDisable(!hasMultipleSections);
			}
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	@FXML
	public void fxHandleBtnAddSection()
	{
		addSection();
	}

	@FXML
	public void fxHandleKeyPressed(KeyEvent ke)
	{
		keyHandler.handle(ke);
	}

	@FXML
	public void fxHandleToggleSectionExport()
	{
		// exports all sections individually either merged
		if (fxRbSectIndividual.isSelected() || fxRbSectMerged.isSelected())
		{
			// Stores true when Individual is selected and false when Merged is.
			job.getJob().getOutputSettings().setCutSectionsExportIndividually(fxRbSectIndividual.isSelected());
		} else
		{
			// nothing selected: restore the selection from the output settings
			fxRbSectIndividual.setSelected(job.getJob().getOutputSettings().isExportSectionsIndividually());
			fxRbSectMerged.setSelected(!fxRbSectIndividual.isSelected());
		}
	}

	public ObservableList<CutSectionModel> getCutSections()
	{
		return cutSections;
	}

	@Override
	public Stage getEditorDialogStage()
	{
		// Editor dialogs are owned by the application's main stage.
		return FxApp.getApp().getMainStage();
	}

	@Override
	public FiltersPanel getFiltersPanel()
	{
		return fp;
	}

	public JobModel getJob()
	{
		return job;
	}

	@Override
	public PlayerAnchorPane getPlayer()
	{
		return player;
	}

	public void handlePlayerResized()
	{
		if (fxSplitPlayer == null || player == null || playerRoot == null)
		{
			return;
		}
		try
		{
			// The aspect is clamped to at least 1. For example, a width of 800, an aspect of 1.6
			// and a split height of 900 give (800 / 1.6 + 40) / 900 = 0.6, which is then capped at
			// 0.95.
			float aspect = Math.max(1, player.getAspectRatio());
			dividerRatio = (float) (playerRoot.getWidth() / aspect + 40) / (float) fxSplitPlayer.getHeight();
			dividerRatio = (float)Math.min(0.95, dividerRatio);
			// The divider is moved later on the FX application thread, not inside the width-change
			// event.
			Platform.runLater(new Runnable()
			{
				
				@Override
				public void run()
				{
					fxSplitPlayer.setDividerPosition(0, dividerRatio);
					
				}
			});
		} catch (Exception e)
		{
			
		}
	}

	public void hideLoaderImage()
	{
		// Shrinks the fit size to zero and also hides the image; once hidden, further calls do
		// nothing.
		if (fxImgLoader.isVisible())
		{
			fxImgLoader.setFitHeight(0);
			fxImgLoader.setFitWidth(0);
			fxImgLoader.setVisible(false);
		}
	}

	@FXML
	public void initialize()
	{
		// kill ffmpeg instances launched before
		FfMpegExecutor.destroyAll();

		// Both radios share one group, so selecting one deselects the other.
		fxRbSectIndividual.setToggleGroup(fxGroupSectionExport);
		fxRbSectMerged.setToggleGroup(fxGroupSectionExport);
		fxListCutSections.setItems(cutSections);
		// The job may still be null here; setJob hands the job to the panel again.
		fp = (FiltersPanel) FiltersPanel.getNewFiltersPanel().controller;

		fp.setJob(job);
		fp.setEditor(this);

		FxRootControl<FiltersPanelWrap> fpw = FxTools.load(FiltersPanelWrap.FXML);

		fpw.controller.bindPanel(fp, false);

		fxAnchorRight.getChildren().add(fpw.root);

		startDelayedUpdateThread();

		updateSectionExportRadios();
	}

	@Override
	protected void quickUpdatePreview()
	{
		// skip updates while JobsView is set but not showing
		if (jobsView != null && !jobsView.isShowing() || player == null)
		{
			return;
		}
		// Reached only when a player exists and either no jobs view is set or that view is
		// showing, since && binds tighter than ||.
		player.updateFiltersQuick();
	}

	public void removeCutSection(CutSectionModel cutSectModel)
	{
		// The last section is never removed. It is reset to span from 0 to the player's frame
		// count instead, so with 1200 frames it becomes 0 to 1200.
		if (cutSections.size() > 1)
		{
			job.getJob().getCutSections().remove(cutSectModel.getCutSection());
			cutSections.remove(cutSectModel);
			job.getJob().changed(false);
		} else
		{
			cutSectModel.startFrameProperty().set(0);
			cutSectModel.endFrameProperty().set(player.getJobFramesCount());
		}
		updateSectionExportRadios();
	}

	@Override
	public void resume()
	{
		// Exceptions are swallowed, so if the player call throws, thumbnail extraction is not
		// started.
		super.resume();
		try
		{
			// resume all
			player.resume();
			startThumbnailExtraction();
		} catch (Exception e)
		{

		}
	}

	// cut sections
	public void setCutSectionEnd(int i)
	{
		try
		{
			// getSelectedItem returns null when nothing is selected; the resulting exception is
			// caught, so the call has no effect.
			CutSectionModel section = fxListCutSections.getSelectionModel().getSelectedItem();
			section.endFrameProperty().set(i);
		} catch (Exception e)
		{
			// ignored when no section is selected
		}
	}

	public void setCutSectionStart(int i)
	{
		try
		{
			CutSectionModel section = fxListCutSections.getSelectionModel().getSelectedItem();
			section.startFrameProperty().set(i);
		} catch (Exception e)
		{
		}
	}

	@Override
	public boolean setJob(JobModel j)
	{
		job = j;
		// Needs fxListCutSections and fp from initialize; the radios are then set from the saved
		// output settings.
		createCutSections();
		
		fp.setJob(job);
		
		boolean exportSectionsIndividually = job.getJob().getOutputSettings().isExportSectionsIndividually();
		fxRbSectIndividual.setSelected(exportSectionsIndividually);
		fxRbSectMerged.setSelected(!exportSectionsIndividually);

		FxRootControl<VideoPlayerV> playerControl = FxTools.load("/np/app/fixflick/view/VideoPlayerFxml.fxml");
		player = playerControl.controller;

		player.setJob(job);
		player.setVideoEditor(this);
		playerRoot = (AnchorPane) playerControl.root;
		// Index 0 places the loaded player above the VBox's other children.
		fxVboxPlayer.getChildren().add(0, playerRoot);
		playerRoot.widthProperty().addListener(new ChangeListener<Number>()
		{
			@Override
			public void changed(ObservableValue<? extends Number> o, Number oldVal, Number newVal)
			{
				// Any width change recomputes the divider position.
				handlePlayerResized();
			}
		});

		keyHandler = new VideoPlayerKeyHandler(player);
		fp.setVideoPlayerKeyHandler(keyHandler);

		keyHandler.setControlEventFilters(new Control[] { fxRbSectIndividual, fxRbSectMerged });

		fxListCutSections.setCellFactory(new Callback<ListView<CutSectionModel>, ListCell<CutSectionModel>>()
		{

			@Override
			public ListCell<CutSectionModel> call(ListView<CutSectionModel> param)
			{
				return new ListCellCutSection(VideoEditor.this);
			}
		});

		// When the job's data is reset, the cut-section models are rebuilt from it.
		job.getJob().observersDataReset.add(new Delegs.VoidObserver()
		{

			@Override
			public void invoke()
			{
				handleJobDataReset();
			}
		});

		return true;
	}// end method setJob;

	/**
	 * Guards thumbnailsRunning so that starting and cancelling extraction never interleave.
	 */
	final private Object thumbnailLock = new Object();
	/**
	 * Stops a second extraction from starting while one is marked running. Only
	 * cancelThumbnailExtraction clears it.
	 */
	private volatile boolean thumbnailsRunning = false;

	final void startThumbnailExtraction()
	{
		synchronized (thumbnailLock)
		{
			if (!thumbnailsRunning)
			{
				try
				{
					thumbnailsRunning = true;
					VideoThumbnailExtractor.getExtractor().beginExtractThumbnails(job.getJob());
				} catch (Exception ex)
				{
					// ignored
				}
			}
		}
	}

	@Override
	public void stop()
	{
		super.stop();
		try
		{
			player.stop();
			cancelThumbnailExtraction();
		} catch (Exception e)
		{

		}

	}

	final void cancelThumbnailExtraction()
	{
		synchronized (thumbnailLock)
		{
			try
			{
				if (thumbnailsRunning)
				{
					thumbnailsRunning = false;
					VideoThumbnailExtractor.getExtractor().cancel();
				}
			} catch (Exception ex)
			{
				// ignored
			}
		}

	}

	/**
	 * Quick respond, but does nothing if JobsView is set and not showing.
	 */
	@Override
	public void updateFilterCacheAndShowCurrentFrame()
	{
		if (jobsView != null && !jobsView.isShowing() || player == null)
		{
			return;
		}
		player.updateFilters();
	}// end method updateFilterCacheAndShowCurrentFrame;

	/**
	 * Shows the out-of-export-range indicator and dims the video when the
	 * showing frame is outside every active cut section; hides it otherwise.
	 */
	public void updateExportOor()
	{
		try
		{
			// Subtracts one before the lookup, so a showing index of 1 is checked as frame 0.
			int frameIndex = player.getShowingFrameIndex() - 1;
			// An empty section list counts every frame as in range.
			boolean isInActiveCutSect = job.getJob().getCutSections().size() == 0 || job.getJob().getCutSections().isFrameInActiveCutSection(frameIndex);
			boolean isOor = !isInActiveCutSect;
			if (!isOor)
			{
				if (fxImgExportOor != null)
				{
					fxImgExportOor.setVisible(false);
				}
				player.fxImgVideo.setOpacity(1);
			} else
			{
				if (fxImgExportOor != null)
				{

					fxImgExportOor.setVisible(true);
				}
				player.fxImgVideo.setOpacity(0.5);

			}
		} catch (Exception e)
		{
			// Errors are logged rather than thrown, so display updates never fail the caller.
			JavaApplication.log(e);
		}
	}// end method updateExportOor;

}// end class VideoEditor;
