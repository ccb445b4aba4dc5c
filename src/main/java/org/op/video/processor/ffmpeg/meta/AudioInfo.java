/*
 * Audio stream facts that VideoMetaReader fills in from ffmpeg's report; channels is 0 for a
 * layout it does not recognise.
 */
package org.op.video.processor.ffmpeg.meta;

public class AudioInfo {
    String codec;
    int sampleRate;
    int channels;

    public String getCodec() {
        return codec;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannels() {
        return channels;
    }
}
