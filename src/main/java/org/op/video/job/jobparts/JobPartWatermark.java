/*
 * Holds a job's watermark settings and moves them to and from a string map. write stores each of
 * the five fields as its String.valueOf text. read takes each one back through integer or dbl,
 * passing the field's current value along with its key. Each setter stores its value and then
 * calls changed().
 */
package org.op.video.job.jobparts;

import java.util.Map;

public class JobPartWatermark extends JobPart {
    private int watermarkId = -1;
    private double alpha = 1;
    private double size = 0.1;
    /**
     * In the codes Filters.overlay reads, hAlign 2 places an overlay at the right and vAlign 4 at
     * the bottom.
     */
    private int hAlign = 2;
    private int vAlign = 4;

    @Override
    protected void write(Map<String, String> m) {
        m.put("watermarkId", String.valueOf(watermarkId));
        m.put("alpha", String.valueOf(alpha));
        m.put("size", String.valueOf(size));
        m.put("hAlign", String.valueOf(hAlign));
        m.put("vAlign", String.valueOf(vAlign));
    }

    @Override
    protected void read(Map<String, String> m) {
        watermarkId = integer(m, "watermarkId", watermarkId);
        alpha = dbl(m, "alpha", alpha);
        size = dbl(m, "size", size);
        hAlign = integer(m, "hAlign", hAlign);
        vAlign = integer(m, "vAlign", vAlign);
    }

    public int getWatermarkId() {
        return watermarkId;
    }

    /**
     * Like every setter here, this calls changed() only after the field holds the new value, so
     * whatever the change reaches already sees it.
     */
    public void setWatermarkId(int watermarkId) {
        this.watermarkId = watermarkId;
        changed();
    }

    public double getAlpha() {
        return alpha;
    }

    public void setAlpha(double alpha) {
        this.alpha = alpha;
        changed();
    }

    public double getSize() {
        return size;
    }

    public void setSize(double size) {
        this.size = size;
        changed();
    }

    public int gethAlign() {
        return hAlign;
    }

    public void sethAlign(int hAlign) {
        this.hAlign = hAlign;
        changed();
    }

    public int getvAlign() {
        return vAlign;
    }

    public void setvAlign(int vAlign) {
        this.vAlign = vAlign;
        changed();
    }
}
