package org.op.video.job;

/** Results of the video analysis: the per-frame motion path and the histogram min/max (column S_DATA). */
public class JobAnalysisData extends PersistableJobData {
    private static final String FRAME_TRANS = "frameTransList";
    private static final String HISTOGRAM = "histogramMinMax";

    @Override
    public String getDbColumn() {
        return "S_DATA";
    }

    public Object getFrameTransList() {
        return data.get(FRAME_TRANS);
    }

    /** A serializable value. */
    public void setFrameTransList(Object list) {
        put(FRAME_TRANS, list);
    }

    public Object getHistogramMinMax() {
        return data.get(HISTOGRAM);
    }

    /** A serializable value. */
    public void setHistogramMinMax(Object minMax) {
        put(HISTOGRAM, minMax);
    }
}
