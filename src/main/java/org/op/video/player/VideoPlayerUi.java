package org.op.video.player;

import org.op.video.job.Job;

/**
 * A view that VideoPlayerC plays into. The calls may come from any thread.
 */
public interface VideoPlayerUi {
    Job getJob();

    /** Width the frames are decoded at. */
    int getPrefVideoWidth();

    /** Frames kept before the shown one, for stepping back without decoding. */
    int getNrFrameToFetchBeforeCurrent();

    /** Whether the view plays the sound. */
    boolean isAudioPlay();

    void showImage(PlayerShowingImageSet imageSet);

    void setIsPlaying(boolean isPlaying, boolean mayExtractThumbnails);

    void setIsPlayingSound(boolean isPlayingSound);

    void setIsLoading(boolean isLoading);

    void handlePlayingInRealtime(boolean isPlayingInRealtime);
}
