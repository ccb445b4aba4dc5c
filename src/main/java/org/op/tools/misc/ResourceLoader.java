package org.op.tools.misc;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.op.tools.app.JavaApplication;
import org.op.tools.files.FileTools;

public class ResourceLoader {
    /**
     * Copies the stream into a new temporary file with the extension, in a folder of the
     * application under the system's temporary folder; null on failure.
     */
    public static File saveResourceToTempDir(InputStream stream, String extension, String appFolderName) {
        try (InputStream in = stream) {
            File dir = new File(System.getProperty("java.io.tmpdir"), appFolderName);
            dir.mkdirs();
            File file = File.createTempFile("res", "." + extension, dir);
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            FileTools.addTempFile(file);
            return file;
        } catch (Exception e) {
            JavaApplication.log(e);
            return null;
        }
    }
}
