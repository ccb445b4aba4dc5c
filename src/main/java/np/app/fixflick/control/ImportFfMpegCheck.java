/*
 * Checks whether FFmpeg is installed before imported files are used, and offers a download when
 * the list holds any non-image file. The download runs through a modal downloader dialog. When it
 * succeeds, the saved path is stored as an application option and the list is left as it was.
 * Declining, or a download that does not succeed, removes every non-image file from the caller's
 * list in place, so the list must be mutable and the caller should read it again afterwards. An
 * import that holds only images never shows the prompt.
 */
package np.app.fixflick.control;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.op.tools.app.JavaApplication;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.fx.FxDialogs;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.dialogs.DownloaderDialog;
import org.op.tools.misc.StringTools;
import org.op.video.meta.FileTypes;
import org.op.video.processor.ffmpeg.FfMpegDownload;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;

public class ImportFfMpegCheck
{
	
	private final Stage						parentStage;
	
	public ImportFfMpegCheck(Stage parent)
	{
		parentStage = parent;
	}
	
	public void checkFfMpeg(List<File> allFiles)
	{
		// if it's not installed, and there are any non-image files imported, ask to download
		
		if (new FfMpegExecutor().isFfMpegInstalled()) { return; }
		
		// Only the first non-image file matters: that iteration always returns, so the question is
		// asked at most once per call.
		for (File f : allFiles)
		{
			if (FileTypes.isImage(f.getName())) { continue; }
			else
			{
				int r = FxDialogs.yesNo(parentStage, JavaApplication.getLabel("cdlfft"), JavaApplication.getLabel("cdlffm1") + StringTools.BR + JavaApplication.getLabel("cdlffm2") + " " + JavaApplication.getLabel("cdlffm3"));
				
				// This code treats a result of 1 as the user agreeing to download.
				if (r == 1)
				{
					// download ffmpeg
					FxRootControl fxRoot = FxTools.load("/org/op/tools/fx/dialogs/DownloaderDialogFxml.fxml");
					DownloaderDialog dd = (DownloaderDialog) fxRoot.controller;
					// The save location is read once, so the same path goes to the dialog and, on
					// success, into the stored option.
					String saveFileTo = FfMpegDownload.getSaveLocation();
					dd.setData(FfMpegDownload.getUrl(), saveFileTo, FfMpegDownload.getMd5(), FfMpegDownload.getSize());
					dd.showModal(fxRoot, parentStage, JavaApplication.getLabel("cdlff"), StageStyle.TRANSPARENT, true, FxDialogs.cssSheets);
					if (dd.isSuccess())
					{
						AppOptionsStore.getInstance().setOption(54967435, saveFileTo);
					}					
					// A successful download keeps the video files, so the method returns before
					// the removal below.
					if (dd.isSuccess()) { return; }
				}
				
				// else continue
				// remove files that are not supported
				removeNonSupportedFiles(allFiles);
				return;
			}
		}
		
	}
	
	/**
	 * Collects every file whose name FileTypes does not class as an image, then removes them in
	 * one removeAll. Removing them inside the for-each over the same list would throw
	 * ConcurrentModificationException for standard lists.
	 */
	private static void removeNonSupportedFiles(List<File> allFiles)
	{
		List<File> toRemove = new ArrayList<File>();
		
		for (File f : allFiles)
		{
			if (!FileTypes.isImage(f.getName()))
			{
				toRemove.add(f);
			}
		}
		
		allFiles.removeAll(toRemove);
	}
	
}
