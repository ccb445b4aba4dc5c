package org.op.video.job;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.op.opencv.profile.Camera;
import org.op.tools.observers.Delegs;
import org.op.video.job.jobparts.JobParts;
import org.op.video.processor.ffmpeg.meta.VideoInfo;
import org.opencv.core.Mat;
import org.opencv.core.Size;

/**
 * One photo or video with its fixes, output settings and cut sections. Every change of a setting
 * is reported to the job's persistor, unless the job is being updated.
 */
public class Job implements Cloneable {
    public ArrayList<Delegs.VoidObserver> observersDataChanged = new ArrayList<>();
    public ArrayList<Delegs.VoidObserver> observersDataReset = new ArrayList<>();
    private String fileName;
    private boolean isImage;
    private Size originalSize;
    private double fps;
    private int framesCount;
    private VideoInfo videoInfo;
    private boolean interlaced;
    private Camera camera;
    private String metaInfo = "";
    private int playerCurrentFrame;
    private JobThumbnail thumbnail = new JobThumbnail(this);
    private TreeMap<Long, Mat> videoThumbnails = new TreeMap<>();
    private JobParts jobParts = new JobParts(this);
    private OutputSettings outputSettings;
    private CutSections cutSections = new CutSections();
    private List<SavedJobData> savedData = new CopyOnWriteArrayList<>();
    private Object syncWriteData = new Object();
    private JobAdditionalData additionalData = new JobAdditionalData();
    private JobAnalysisData analysisData = new JobAnalysisData();
    IJobPersistor persistor;
    private volatile boolean beingUpdated;
    private volatile boolean undoingOrRedoing;

    Job(String fileName, boolean isImage) {
        this.fileName = fileName;
        this.isImage = isImage;
        outputSettings = new OutputSettings(this);
    }

    void setPersistor(IJobPersistor persistor) {
        this.persistor = persistor;
    }

    /** Media facts are known: output settings and the one cut section start from them. */
    void initMedia(Size size, double fps, int framesCount, VideoInfo videoInfo) {
        this.originalSize = size;
        this.fps = fps;
        this.framesCount = framesCount;
        this.videoInfo = videoInfo;
        if (videoInfo != null) {
            interlaced = videoInfo.isInterlaced();
        }
        outputSettings.reset();
        cutSections.clear();
        if (!isImage) {
            cutSections.add(new CutSection(this));
        }
    }

    /**
     * Reports a change of the settings to the persistor (unless being updated); with notify also
     * to observersDataChanged.
     */
    public void changed(boolean notify) {
        if (!beingUpdated && persistor != null) {
            persistor.saveSettings(this, undoingOrRedoing);
        }
        if (notify) {
            fire(observersDataChanged);
        }
    }

    /** Lets the size and section listeners catch up after the settings were replaced. */
    public void changeHandling() {
        fire(outputSettings.obsSizeChanged);
        for (CutSection cs : cutSections.getList()) {
            fire(cs.obsEndStartChanged);
        }
    }

    public void triggerDataReset() {
        fire(observersDataReset);
    }

    private static void fire(List<Delegs.VoidObserver> observers) {
        for (Delegs.VoidObserver o : new ArrayList<>(observers)) {
            o.invoke();
        }
    }

    /** A deep copy of the settings and sections, without persistor and observers. */
    @Override
    public Object clone() {
        Job j = new Job(fileName, isImage);
        j.originalSize = originalSize == null ? null : originalSize.clone();
        j.fps = fps;
        j.framesCount = framesCount;
        j.videoInfo = videoInfo;
        j.interlaced = interlaced;
        j.camera = camera;
        j.metaInfo = metaInfo;
        j.thumbnail = thumbnail;
        j.videoThumbnails = videoThumbnails;
        j.analysisData = analysisData;
        j.additionalData.setPersistedData(additionalData.getPersistableData());
        j.jobParts.copyFrom(jobParts);
        j.outputSettings.copyAll(outputSettings);
        for (CutSection cs : cutSections.getList()) {
            j.cutSections.add(cs.getJob() == this ? cs.copy(j) : cs);
        }
        return j;
    }

    public String getFileName() {
        return fileName;
    }

    /** The input's full path (both forms are the input here). */
    public String getFileName(boolean b) {
        return fileName;
    }

    public File getInput(boolean b) {
        return new File(fileName);
    }

    public boolean isImage() {
        return isImage;
    }

    public void setIsImage(boolean isImage) {
        this.isImage = isImage;
    }

    public Size getOriginalSize() {
        return originalSize;
    }

    public void setOriginalSize(Size size) {
        originalSize = size;
    }

    public double getOriginalAspectRatio() {
        return originalSize == null || originalSize.height == 0 ? 1 : originalSize.width / originalSize.height;
    }

    public double getFps() {
        return fps;
    }

    public int getFramesCount() {
        return framesCount;
    }

    /** With activeOnly, only the frames in enabled cut sections. */
    public int getFramesCount(boolean activeOnly) {
        if (!activeOnly) {
            return framesCount;
        }
        int n = 0;
        for (CutSection cs : cutSections.getList()) {
            if (cs.isEnabled()) {
                n += cs.getEndFrame() - cs.getStartFrame();
            }
        }
        return n;
    }

    public VideoInfo getVideoInfo() {
        return videoInfo;
    }

    public void setVideoInfo(VideoInfo videoInfo) {
        this.videoInfo = videoInfo;
    }

    public boolean isInterlaced() {
        return interlaced;
    }

    public void setInterlaced(boolean interlaced) {
        this.interlaced = interlaced;
        changed(false);
    }

    /** The camera that recorded the file, when the library knows it; else null. */
    public Camera getCamera() {
        return camera;
    }

    void setCamera(Camera camera) {
        this.camera = camera;
    }

    public String getMetaInfo() {
        return metaInfo;
    }

    void setMetaInfo(String metaInfo) {
        this.metaInfo = metaInfo;
    }

    public int getPlayerCurrentFrame() {
        return playerCurrentFrame;
    }

    public void setPlayerCurrentFrame(int frame) {
        playerCurrentFrame = frame;
    }

    public JobThumbnail getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(Mat thumbnail) {
        this.thumbnail.setMat(thumbnail);
    }

    /** The stored video thumbnail at or before the time, else the first one after it, else null. */
    public Mat getVideoThumbnail(long msTimestamp) {
        synchronized (videoThumbnails) {
            Map.Entry<Long, Mat> e = videoThumbnails.floorEntry(msTimestamp);
            if (e == null) {
                e = videoThumbnails.ceilingEntry(msTimestamp);
            }
            return e == null ? null : e.getValue();
        }
    }

    public void putVideoThumbnail(long msTimestamp, Mat thumbnail) {
        synchronized (videoThumbnails) {
            videoThumbnails.put(msTimestamp, thumbnail);
        }
    }

    public JobParts getJobParts() {
        return jobParts;
    }

    public OutputSettings getOutputSettings() {
        return outputSettings;
    }

    public CutSections getCutSections() {
        return cutSections;
    }

    public List<SavedJobData> getSavedData() {
        return savedData;
    }

    public Object getSyncWriteData() {
        return syncWriteData;
    }

    public JobAdditionalData getAdditionalData() {
        return additionalData;
    }

    public JobAnalysisData getAnalysisData() {
        return analysisData;
    }

    public boolean isBeingUpdated() {
        return beingUpdated;
    }

    public void setBeingUpdated(boolean beingUpdated) {
        this.beingUpdated = beingUpdated;
    }


    public void setUndoingOrRedoing(boolean b) {
        undoingOrRedoing = b;
    }
}
