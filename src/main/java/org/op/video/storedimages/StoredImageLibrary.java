package org.op.video.storedimages;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.op.opencv.CvTools;
import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;

/** The user's stored images (e.g. watermarks), read once per type through the reader and cached. */
public class StoredImageLibrary {
    private static StoredImageLibrary instance;

    private final Map<Integer, List<StoredImage>> cache = new HashMap<>();
    private IStoredImageReader reader;
    private IStoredImageWriter writer;

    public static synchronized StoredImageLibrary getInstance() {
        if (instance == null) {
            instance = new StoredImageLibrary();
        }
        return instance;
    }

    public synchronized void setReader(IStoredImageReader reader) {
        this.reader = reader;
        cache.clear();
    }

    public synchronized void setWriter(IStoredImageWriter writer) {
        this.writer = writer;
    }

    public synchronized List<StoredImage> getImages(int type) {
        List<StoredImage> list = cache.get(type);
        if (list == null) {
            list = reader == null ? new ArrayList<>() : new ArrayList<>(reader.read(type));
            cache.put(type, list);
        }
        return new ArrayList<>(list);
    }

    /** Null when no image of the type has that id. */
    public synchronized StoredImage getImage(int type, int id) {
        for (StoredImage si : getImages(type)) {
            if (si.getId() == id) {
                return si;
            }
        }
        return null;
    }

    /** Loads the file (keeping its alpha channel), stores it through the writer and lists it; a non-image is ignored. */
    public synchronized void addNew(File file, int type) {
        Mat m = CvTools.loadImage(file.getPath(), Imgcodecs.IMREAD_UNCHANGED);
        if (m.empty()) {
            return;
        }
        StoredImage si = new StoredImage();
        si.setName(file.getName());
        si.setType(type);
        si.setImg(m);
        if (writer != null) {
            si.setId(writer.save(si));
            si.setSaved(si.getId() > 0);
        }
        getImages(type);
        cache.get(type).add(si);
    }
}
