package org.op.video.processor.ffmpeg.meta;

/** What ffmpeg reports of a media file; the video fields are 0/null when there is no video stream. */
public class VideoInfo {
    double duration;
    double fps;
    double tbr;
    int width;
    int height;
    int rotation;
    boolean interlaced;
    String videoCodec;
    AudioInfo audio;

    /** Milliseconds. */
    public double getDuration() {
        return duration;
    }

    /** The stream's fps, or its tbr when ffmpeg gives no fps. */
    public double getFps() {
        return fps;
    }

    /** Stored frame size, before the rotation is applied. */
    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** Clockwise degrees (0, 90, 180, 270) a player turns the frames by. */
    public int getRotation() {
        return rotation;
    }

    public boolean isInterlaced() {
        return interlaced;
    }

    public String getVideoCodec() {
        return videoCodec;
    }

    /** Null when there is no audio stream. */
    public AudioInfo getAudio() {
        return audio;
    }
}
