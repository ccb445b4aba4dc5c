package org.op.video.storedimages;

import java.util.List;

public interface IStoredImageReader {
    /** Images of the type, or of every type for type <= 0. */
    List<StoredImage> read(int type);
}
