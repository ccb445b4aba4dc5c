/*
 * Static helpers for files and paths: a shared list of temporary files to delete later, a write
 * test for folders, and splitting of names and extensions. It also picks a free path when the
 * target exists, reads and writes UTF-8 text, and sorts files by name. Read and write failures are
 * logged through JavaApplication and not thrown, except in copyFile.
 */
package org.op.tools.files;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.op.tools.app.JavaApplication;

public class FileTools {
    private static final List<File> tempFiles = Collections.synchronizedList(new ArrayList<>());

    /**
     * Registers a temporary file that {@link #deleteTempFiles()} removes.
     */
    public static void addTempFile(File file) {
        tempFiles.add(file);
    }

    public static void deleteTempFiles() {
        // Iterating a synchronizedList needs its lock held by hand; failed deletions are ignored
        // and the list is cleared anyway.
        synchronized (tempFiles) {
            for (File file : tempFiles) {
                file.delete();
            }
            tempFiles.clear();
        }
    }

    public static boolean canWriteToFolder(String folder) {
        if (folder == null) {
            return false;
        }
        File dir = new File(folder);
        if (!dir.isDirectory()) {
            return false;
        }
        try {
            // Creates a real empty file and deletes it; true only if both steps succeed.
            File probe = File.createTempFile("write", ".tmp", dir);
            return probe.delete();
        } catch (IOException e) {
            return false;
        }
    }

    public static void copyFile(File source, File destination) throws IOException {
        Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * The extension without the dot, or "" when the name has none.
     */
    public static String getExtension(String fileName) {
        String name = getFileName(fileName);
        // Only the name part is searched, so a dot in a folder name does not count:
        // "archive.tar.gz" gives "gz", "a.b/c" gives "".
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    public static String getFileName(String path) {
        return new File(path).getName();
    }

    /**
     * The folder part of the path, ending with a separator.
     */
    public static String getPath(String path) {
        File file = new File(path);
        // A relative path is resolved against the working folder, so "x.txt" gives that folder; a
        // root path has no parent and gives "".
        String parent = file.getAbsoluteFile().getParent();
        if (parent == null) {
            return "";
        }
        return parent.endsWith(File.separator) ? parent : parent + File.separator;
    }

    /**
     * Returns the path, or, when a file exists there, the first free one with "_1", "_2"... before
     * the extension.
     */
    public static String makeSureDoesNotExist(String path) {
        if (!new File(path).exists()) {
            return path;
        }
        String ext = getExtension(path);
        // For an existing "clip.mp4" the base is "clip", and the loop tries "clip_1.mp4",
        // "clip_2.mp4" and so on until one is free.
        String base = ext.isEmpty() ? path : path.substring(0, path.length() - ext.length() - 1);
        String suffix = ext.isEmpty() ? "" : "." + ext;
        int i = 1;
        while (new File(base + "_" + i + suffix).exists()) {
            i++;
        }
        return base + "_" + i + suffix;
    }

    public static String readFileAsString(String path) {
        try {
            // Reads the whole file into memory; on failure the error is logged and null is
            // returned.
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            JavaApplication.log(e);
            return null;
        }
    }

    public static String replaceExtension(String fileName, String newExtension) {
        String ext = getExtension(fileName);
        // "a.txt" with "csv" gives "a.csv"; "a" with no extension gives "a.csv".
        String base = ext.isEmpty() ? fileName : fileName.substring(0, fileName.length() - ext.length() - 1);
        return base + "." + newExtension;
    }

    public static void saveStringToFile(File file, String content) {
        try {
            Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            JavaApplication.log(e);
        }
    }

    public static void sortByName(List<File> files) {
        // Compares only the names, ignoring case and the folders.
        files.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));
    }
}
