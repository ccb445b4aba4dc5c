package org.op.video.player;

import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import np.app.fixflick.control.VideoPlayerAudioFx;

import org.op.opencv.CvTools;
import org.op.tools.app.JavaApplication;
import org.op.tools.numbers.MathTools;
import org.op.video.job.Job;
import org.op.video.processor.Image2Process;
import org.op.video.processor.ffmpeg.QpVideoFramesReaderBase;
import org.op.video.processor.ffmpeg.QpVideoFramesReaderToMat;
import org.op.video.tools.FxCvTools;
import org.opencv.core.Mat;
import org.opencv.core.Size;

/**
 * Plays a job's video into its UI: ffmpeg decodes from the show index at the UI's width, each frame
 * goes to the UI unfiltered and with the fixes of the job (or of the cut section holding it). The
 * show index is one past the frame on screen; after a seek (first frame not shown) the next frame
 * shown is the one at the index, else a paused player shows the frame on screen again. Decoded
 * frames around the shown one stay cached: a paused seek decodes the UI's number of frames before
 * the target and as many after it, so stepping and refiltering need no decoding. The sound plays
 * through VideoPlayerAudioFx when the UI wants it.
 */
public class VideoPlayerC {
    private final ThreadPoolExecutor exec = new ThreadPoolExecutor(0, 1, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), r -> {
        Thread t = new Thread(r, "player");
        t.setDaemon(true);
        return t;
    });
    private final AtomicInteger gen = new AtomicInteger();
    private volatile VideoPlayerUi ui;
    private volatile int showFrameIndex;
    private volatile boolean playing;
    private volatile boolean firstFrameShown;
    private volatile boolean previewFilters = true;
    private volatile boolean sound = true;
    private final TreeMap<Integer, Mat> cache = new TreeMap<>();
    private Job cacheJob;
    private int cacheWidth;
    private Mat lastFrame;
    private int lastIndex;
    private VideoPlayerAudioFx audio;
    private Job audioJob;

    public void setUi(VideoPlayerUi ui) {
        this.ui = ui;
    }

    public VideoPlayerUi getUi() {
        return ui;
    }

    public boolean isPlaying() {
        return playing;
    }

    public int getShowFrameIndex() {
        return showFrameIndex;
    }

    public int getJobFramesCount() {
        Job j = ui == null ? null : ui.getJob();
        return j == null ? 1 : Math.max(1, j.getFramesCount());
    }

    public double getFps(boolean useSpeedAdjustment) {
        Job j = ui == null ? null : ui.getJob();
        double fps = j == null || j.getFps() <= 0 ? 25 : j.getFps();
        return j != null && useSpeedAdjustment && j.getJobParts().getSpeed().isEnabled() ? fps * j.getJobParts().getSpeed().getSpeed() : fps;
    }

    /** Turning the preview on shows the paused frame again with the fixes. */
    public void setPreviewFilters(boolean previewFilters) {
        boolean on = previewFilters && !this.previewFilters;
        this.previewFilters = previewFilters;
        if (on && !playing) {
            applyFilters();
        }
    }

    public void setSound(boolean sound) {
        this.sound = sound;
        VideoPlayerUi u = ui;
        if (u != null) {
            u.setIsPlayingSound(sound);
        }
        playAudio(playing && sound);
    }

    public void seekAudio() {
        VideoPlayerAudioFx a = audio;
        if (a != null && playing && sound) {
            a.seek(showFrameIndex);
        }
    }

    /** The UI's width changed: its frame is decoded again at the new width. */
    public void setPreviewWidth(VideoPlayerUi ui) {
        if (ui == this.ui && (playing || firstFrameShown)) {
            start(playing);
        }
    }

    public void setFirstFrameShown(VideoPlayerUi ui, boolean shown) {
        this.ui = ui;
        firstFrameShown = shown;
    }

    public void setShowFrameIndex(VideoPlayerUi ui, int frameIndex, boolean unused) {
        this.ui = ui;
        showFrameIndex = MathTools.clamp(frameIndex, 0, getJobFramesCount());
    }

    /**
     * Shows the next frame; with pausePlaying playing stops, else a playing player goes on from
     * the show index.
     */
    public void showNextFrame(VideoPlayerUi ui, boolean pausePlaying) {
        this.ui = ui;
        if (pausePlaying) {
            setPlaying(ui, false, false);
        }
        start(playing);
    }

    public void showPrevFrame(VideoPlayerUi ui) {
        showFrameIndex = Math.max(0, showFrameIndex - 2);
        firstFrameShown = false;
        showNextFrame(ui, true);
    }

    public void setPlaying(VideoPlayerUi ui, boolean play, boolean mayExtractThumbnails) {
        this.ui = ui;
        if (play != playing) {
            playing = play;
            ui.setIsPlaying(play, mayExtractThumbnails);
            if (play) {
                start(true);
            } else {
                gen.incrementAndGet();
                playAudio(false);
            }
        }
    }

    public void setPlaying(VideoPlayerUi ui, boolean play, boolean mayExtractThumbnails, boolean unused) {
        setPlaying(ui, play, mayExtractThumbnails);
    }

    public void stop() {
        playing = false;
        gen.incrementAndGet();
        playAudio(false);
    }

    /** Shows the last decoded frame again with the job's current fixes, unless a frame is on its way. */
    public void applyFilters() {
        final VideoPlayerUi u = ui;
        if (exec.getActiveCount() > 0 || !exec.getQueue().isEmpty()) {
            return;
        }
        exec.execute(() -> {
            Mat m;
            int i;
            synchronized (this) {
                m = lastFrame;
                i = lastIndex;
            }
            if (m != null && u != null && u.getJob() == cacheJob) {
                show(u, u.getJob(), m, i);
            }
        });
    }

    /** The frame to start from is taken now, so that a run still under way cannot change it. */
    private void start(boolean play) {
        int g = gen.incrementAndGet();
        int from = firstFrameShown && !play ? showFrameIndex - 1 : showFrameIndex;
        exec.execute(() -> run(g, play, from));
    }

    private void run(int g, boolean play, int startIdx) {
        VideoPlayerUi u = ui;
        Job job = u == null ? null : u.getJob();
        if (g != gen.get() || job == null) {
            return;
        }
        int w = Math.max(2, u.getPrefVideoWidth());
        Size s = job.getOriginalSize();
        int h = Math.max(2, (int) Math.round(w * s.height / s.width));
        int keep = Math.max(1, u.getNrFrameToFetchBeforeCurrent());
        synchronized (this) {
            if (job != cacheJob || w != cacheWidth) {
                cache.clear();
                lastFrame = null;
                cacheJob = job;
                cacheWidth = w;
            }
        }
        int frames = getJobFramesCount();
        int idx = play && startIdx >= frames ? 0 : MathTools.clamp(startIdx, 0, frames - 1);
        Mat m = cached(job.isImage() ? 0 : idx);
        if (job.isImage() || m != null && !play) {
            if (m == null) {
                m = CvTools.resize(CvTools.loadImage(job.getFileName()), new Size(w, h));
                put(0, m, 0, 1);
            }
            shown(u, job, m, job.isImage() ? 0 : idx);
            if (play) {
                playing = false;
                u.setIsPlaying(false, true);
            }
            return;
        }
        int from = play ? idx : Math.max(0, idx - keep);
        QpVideoFramesReaderBase r = QpVideoFramesReaderBase.getReader(job, new String[0], new String[] { "-s", w + "x" + h }, "player",
                QpVideoFramesReaderToMat.class, from);
        u.setIsLoading(true);
        try {
            r.open();
            long t0 = 0;
            for (int i = from, n = 0; i < frames && (play || i <= idx + keep); i++) {
                m = r.readFrame();
                if (m == null || g != gen.get()) {
                    break;
                }
                put(i, m, idx, keep);
                if (i < idx || i > idx && !play) {
                    continue;
                }
                if (g != gen.get()) {
                    break;
                }
                shown(u, job, m, i);
                u.setIsLoading(false);
                if (!play) {
                    continue;
                }
                if (n == 0) {
                    t0 = System.nanoTime();
                    playAudio(sound);
                }
                long wait = t0 + (long) (++n * 1e9 / getFps(previewFilters)) - System.nanoTime();
                u.handlePlayingInRealtime(wait > -2e9 / getFps(previewFilters));
                if (wait > 0) {
                    Thread.sleep(wait / 1000000, (int) (wait % 1000000));
                }
                idx = i + 1;
            }
        } catch (Exception e) {
            JavaApplication.log(e);
        } finally {
            r.close();
            u.setIsLoading(false);
            if (play && g == gen.get()) {
                playing = false;
                playAudio(false);
                u.setIsPlaying(false, true);
            }
        }
    }

    private synchronized Mat cached(int i) {
        return cache.get(i);
    }

    /** Caches a frame, dropping those farthest from the shown one beyond three times keep. */
    private synchronized void put(int i, Mat m, int around, int keep) {
        cache.put(i, m);
        while (cache.size() > 3 * keep + 1) {
            cache.remove(around - cache.firstKey() > cache.lastKey() - around ? cache.firstKey() : cache.lastKey());
        }
    }

    /** The frame is recorded before it is processed, so that a seek made meanwhile stays. */
    private void shown(VideoPlayerUi u, Job job, Mat m, int i) {
        firstFrameShown = true;
        job.setPlayerCurrentFrame(i);
        showFrameIndex = i + 1;
        show(u, job, m, i);
    }

    private void show(VideoPlayerUi u, Job job, Mat m, int idx) {
        synchronized (this) {
            lastFrame = m;
            lastIndex = idx;
        }
        PlayerShowingImage orig = new PlayerShowingImage(FxCvTools.getImage(m));
        PlayerShowingImage filt = orig;
        if (previewFilters) {
            try {
                filt = new PlayerShowingImage(FxCvTools.getImage(new Image2Process(0, idx, m, job).process()));
            } catch (Exception e) {
                JavaApplication.log(e);
            }
        }
        u.showImage(new PlayerShowingImageSet(m, orig, filt));
    }

    /** Plays or pauses the sound at the show index, making the audio player for a new job first. */
    private synchronized void playAudio(boolean play) {
        VideoPlayerUi u = ui;
        Job job = u == null ? null : u.getJob();
        if (play && u != null && job != audioJob && u.isAudioPlay()) {
            if (audio != null) {
                audio.dispose();
            }
            audioJob = job;
            audio = job.getVideoInfo() == null || job.getVideoInfo().getAudio() == null ? null : new VideoPlayerAudioFx(job);
            if (audio != null) {
                final VideoPlayerAudioFx a = audio;
                a.obsAudioExtraction.add(() -> a.playPause(playing && sound && a == audio, showFrameIndex));
                a.init();
            }
        }
        if (audio != null && (!play || job == audioJob)) {
            audio.playPause(play, showFrameIndex);
        }
    }
}
