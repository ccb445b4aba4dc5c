package np.app.fixflick.control;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.op.tools.app.JavaApplication;
import org.op.tools.application.OsTools;

/**
 * The files exchanged with the Lightroom plugin, one path per line, in the program's writable
 * folder: the plugin writes the files to open, the program appends the files it exported for the
 * plugin to import.
 */
public class LightroomBridge {

    private static final String ARGS_FILE = "lviargs.txt";
    private static final String IMPORT_FILE = "lviimport.txt";

    public String getLviArgsFilePath() {
        return OsTools.getWritableDir(JavaApplication.getApp().getAppFolderName()) + ARGS_FILE;
    }

    String getImportFilePath() {
        return OsTools.getWritableDir(JavaApplication.getApp().getAppFolderName()) + IMPORT_FILE;
    }

    void importFilesInLightroom(List<File> files) {
        StringBuilder sb = new StringBuilder();
        for (File f : files) {
            sb.append(f.getAbsolutePath()).append('\n');
        }
        try {
            Files.write(new File(getImportFilePath()).toPath(), sb.toString().getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            JavaApplication.log(e);
        }
    }
}
