/*
 * Keeps the list of text overlays and flattens it into indexed map keys, so copy, paste, reset and
 * XML see each overlay's text, time span, font and colours. read rebuilds every overlay from those
 * keys, giving each the job of the attached parts, or null when detached.
 */
package org.op.video.job.jobparts;

import java.awt.Font;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.op.video.filter.FormattedText;
import org.op.video.filter.TextOverlay;

/** Text overlays, each drawn in its own time span. */
public class JobPartText extends JobPart {
    private final List<TextOverlay> textList = new ArrayList<>();

    @Override
    protected void write(Map<String, String> m) {
        // A count key plus one set of keys per overlay, suffixed by its index; two overlays give
        // count 2 with text0 to stroke0 and text1 to stroke1.
        m.put("count", String.valueOf(textList.size()));
        for (int i = 0; i < textList.size(); i++) {
            TextOverlay t = textList.get(i);
            FormattedText f = t.getText();
            m.put("text" + i, f.getText());
            m.put("start" + i, String.valueOf(t.getStartMs()));
            m.put("end" + i, String.valueOf(t.getEndMs()));
            m.put("font" + i, f.getFont().getName());
            m.put("style" + i, String.valueOf(f.getFont().getStyle()));
            m.put("size" + i, String.valueOf(f.getFont().getSize()));
            m.put("color" + i, color(f.getColorText()));
            m.put("colorStroke" + i, color(f.getColorStroke()));
            m.put("stroke" + i, String.valueOf(f.isStroke()));
        }
    }

    @Override
    protected void read(Map<String, String> m) {
        // Without a count key the list is left untouched, so a map lacking text keys does not wipe
        // the overlays.
        if (!m.containsKey("count")) {
            return;
        }
        textList.clear();
        for (int i = 0; i < integer(m, "count", 0); i++) {
            FormattedText f = new FormattedText(parts == null ? null : parts.getJob(), str(m, "text" + i, ""));
            // Absent keys fall back to sans serif, bold, size 48, start 0, end Integer.MAX_VALUE
            // and no stroke; the colours fall back to the new FormattedText's own.
            f.setFont(new Font(str(m, "font" + i, Font.SANS_SERIF), integer(m, "style" + i, Font.BOLD), integer(m, "size" + i, 48)));
            f.setColorText(color(m, "color" + i, f.getColorText()));
            f.setColorStroke(color(m, "colorStroke" + i, f.getColorStroke()));
            f.setStroke(bool(m, "stroke" + i, false));
            textList.add(new TextOverlay(parts == null ? null : parts.getJob(), f, integer(m, "start" + i, 0), integer(m, "end" + i, Integer.MAX_VALUE)));
        }
    }

    public List<TextOverlay> getTextList() {
        // Returns the live list; edits made through it directly do not call changed().
        return textList;
    }

    public void add(TextOverlay overlay) {
        textList.add(overlay);
        changed();
    }
}
