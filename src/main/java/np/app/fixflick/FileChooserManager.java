/*
 * Builds JavaFX open-file dialogs with extension filters and remembers the last-used folder
 * through numbered options in the options store. Both factories add filters, then start the dialog
 * in the folder from getInitialDir. saveOpenedDir writes what getInitialDir later reads, so both
 * must use the same option number (the factories read 56 and 76).
 */
package np.app.fixflick;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javafx.stage.FileChooser;

import org.op.tools.app.JavaApplication;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.files.FileTools;
import org.op.tools.fx.FxFileTools;
import org.op.video.meta.FileTypes;

public class FileChooserManager {

	public static FileChooser createFileChooser(boolean images, boolean videos) {
		return createFileChooser(images, videos, false);
	}

	public static FileChooser createFileChooser(boolean images, boolean videos, boolean audio) {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(JavaApplication.getLabel("copenfiles"));

		// Filters appear in the order videos, images, audio, each labelled with its patterns in
		// brackets.
		if (videos) {
			String exts = FxFileTools.getExtensionFilterDisplay(FileTypes.EXT_VIDEO);
			List<String> extlist = FxFileTools.getExtensionFilterList(FileTypes.EXT_VIDEO);
			FileChooser.ExtensionFilter extFilter;
			extFilter = new FileChooser.ExtensionFilter(JavaApplication.getLabel("cvideos")+ " (" + exts + ")", extlist);
			fileChooser.getExtensionFilters().add(extFilter);
		}

		if (images) {
			String exts = FxFileTools.getExtensionFilterDisplay(FileTypes.EXT_IMAGE);
			List<String> extlist = FxFileTools.getExtensionFilterList(FileTypes.EXT_IMAGE);
			FileChooser.ExtensionFilter extFilter;
			extFilter = new FileChooser.ExtensionFilter(JavaApplication.getLabel("cimages")+ " (" + exts + ")", extlist);
			fileChooser.getExtensionFilters().add(extFilter);
		}

		if (audio) {
			String exts = FxFileTools.getExtensionFilterDisplay(FileTypes.EXT_AUDIO);
			List<String> extlist = FxFileTools.getExtensionFilterList(FileTypes.EXT_AUDIO);
			FileChooser.ExtensionFilter extFilter;
			extFilter = new FileChooser.ExtensionFilter("Audio" + " (" + exts + ")", extlist);
			fileChooser.getExtensionFilters().add(extFilter);
		}


		FileChooser.ExtensionFilter extFilterAll;
		// Added last in every case, so any file can still be chosen.
		extFilterAll = new FileChooser.ExtensionFilter(JavaApplication.getLabel("callfiles"), "*.*");
		fileChooser.getExtensionFilters().add(extFilterAll);


		try {
			File initialDir = getInitialDir(56);
			fileChooser.setInitialDirectory(initialDir);
		} catch (IOException ioe1) {
			ioe1.printStackTrace();
		}

		return fileChooser;

	}

	public static FileChooser createFileChooser(String extension) {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(JavaApplication.getLabel("copenfiles"));


		if (extension != null) {
			FileChooser.ExtensionFilter extFilter;
			// For "mp4" this is a filter labelled "mp4" matching "*.mp4"; a null extension adds
			// none.
			extFilter = new FileChooser.ExtensionFilter(extension, "*." + extension);
			fileChooser.getExtensionFilters().add(extFilter);
		}


		try {
			File initialDir = getInitialDir(76);
			fileChooser.setInitialDirectory(initialDir);
		} catch (IOException ioe1) {
			ioe1.printStackTrace();
		}

		return fileChooser;

	}

	public static File getInitialDir(int appoption) throws IOException {
		// This is the fallback for a stored path that is null, missing on disk or otherwise
		// unusable.
		File res = new File(".").getCanonicalFile();

		try {
			String lastDir = AppOptionsStore.getInstance().getOption(appoption);
			// A null stored path throws a NullPointerException here, which the empty catch turns
			// into the fallback.
			File dirFile = new File(lastDir);
			if (!dirFile.exists()) return res;
			return dirFile.getCanonicalFile();
		} catch (Exception e1) {
		}

		return res;
	}

	public static void saveOpenedDir(File file, int appoption) {
		try {
			// Failures, including a null file, are ignored.
			String lastPath = file.getAbsolutePath();
			lastPath = FileTools.getPath(lastPath);
			AppOptionsStore.getInstance().setOption(appoption, lastPath);
		} catch (Exception e) {
		}

	}
}
