package org.op.video.player;

import org.opencv.core.Mat;

/**
 * A decoded frame as shown: unfiltered, with the job's fixes, and the frame itself.
 */
public class PlayerShowingImageSet {
    public final Mat originalMat;
    public final PlayerShowingImage original;
    public final PlayerShowingImage filtered;

    public PlayerShowingImageSet(Mat originalMat, PlayerShowingImage original, PlayerShowingImage filtered) {
        this.originalMat = originalMat;
        this.original = original;
        this.filtered = filtered;
    }
}
