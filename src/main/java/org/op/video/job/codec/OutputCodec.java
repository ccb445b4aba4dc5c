package org.op.video.job.codec;

import org.op.video.job.OutputSettings;

/** An output format. Two codecs are equal when they are of the same class. */
public abstract class OutputCodec {
    private int quality = 80;

    /** A new codec for the display name of one of OutputSettings.OUT_CODECS_IMG / _VID, else null. */
    public static OutputCodec getCodec(String displayName) {
        for (OutputCodec[] codecs : new OutputCodec[][] { OutputSettings.OUT_CODECS_IMG, OutputSettings.OUT_CODECS_VID }) {
            for (OutputCodec c : codecs) {
                if (c.getDisplayName().equals(displayName)) {
                    try {
                        return c.getClass().getDeclaredConstructor().newInstance();
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        return null;
    }

    public abstract String getDisplayName();

    /** Extension without the dot. */
    public abstract String getFileExtension();

    public boolean canChooseQuality() {
        return true;
    }

    /** 1..100. */
    public int getQuality() {
        return quality;
    }

    public void setQuality(int quality) {
        this.quality = Math.max(1, Math.min(100, quality));
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass();
    }

    @Override
    public int hashCode() {
        return getClass().hashCode();
    }
}
