package org.op.video.storedimages;

public interface IStoredImageWriter {
    /** Returns the new id, 0 on failure. */
    int save(StoredImage image);
}
