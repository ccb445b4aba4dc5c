package org.op.video.job.jobparts;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.op.video.filter.TextOverlay;

/** Text overlays, each drawn in its own time span. */
public class JobPartText extends JobPart {
    private final List<TextOverlay> textList = new ArrayList<>();

    @Override
    protected void write(Map<String, String> m) {
    }

    @Override
    protected void read(Map<String, String> m) {
    }

    public List<TextOverlay> getTextList() {
        return textList;
    }

    public void add(TextOverlay overlay) {
        textList.add(overlay);
        changed();
    }
}
