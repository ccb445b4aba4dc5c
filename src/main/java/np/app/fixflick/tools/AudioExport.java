/*
 * Asks the user where to save, using the extractor's file extension, and, once a file is chosen,
 * runs the extractor's audio extraction inside a progress dialog loaded from FXML. Cancelling the
 * dialog does nothing.
 */
package np.app.fixflick.tools;

import java.io.File;

import javafx.stage.FileChooser;

import np.app.fixflick.FileChooserManager;
import np.app.fixflick.FxApp;
import np.app.fixflick.control.SimpleProgress;

import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.video.converting.VideoAudioExtractor;

public class AudioExport
{
	public void export(VideoAudioExtractor vae)
	{
		FileChooser fch = FileChooserManager.createFileChooser(vae.getExtension());
		final File file = fch.showSaveDialog(FxApp.getApp().getMainStage());
		if (file != null)
		{
			FileChooserManager.saveOpenedDir(file, 76);
			FxRootControl rc = FxTools.load("/np/app/fixflick/view/SimpleProgress.fxml");
			SimpleProgress sp = (SimpleProgress)rc.controller;
			// The extraction is handed over as a Runnable rather than called here, so it starts
			// only when the progress control runs it.
			sp.setRun(new Runnable() {
				@Override
				public void run()
				{
					vae.extractAudio(file);
				}
			});
			sp.show(rc, JavaApplication.getLabel("export"), false, null);
		}
	}
}
