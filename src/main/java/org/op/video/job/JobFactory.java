/*
 * Turns a file path into a Job: getJob keys a static map by absolute path and, on a miss,
 * createJob checks that the file is readable and then sends it to the photo or video path by its
 * file type. The photo path decodes the image with OpenCV for its size and thumbnail, and adds
 * EXIF text and a matching library camera. The video path uses the ffmpeg metadata for size, rate
 * and frame count. The persistor overload attaches settings storage to a job, and readThumbnail
 * builds a small image again later, from the photo or from one ffmpeg frame.
 */
package org.op.video.job;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.op.opencv.CvLib;
import org.op.opencv.CvTools;
import org.op.opencv.profile.Camera;
import org.op.opencv.profile.CameraLibrary;
import org.op.video.meta.ExifReader;
import org.op.video.meta.FileTypes;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;
import org.op.video.processor.ffmpeg.meta.VideoInfo;
import org.op.video.processor.ffmpeg.meta.VideoMetaReader;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;

/**
 * Makes jobs from files: photos are read with OpenCV, videos are described by what ffmpeg reports
 * of them. With useCache the same path gives the same job.
 */
public class JobFactory {
    /**
     * While false, every getJob call builds a new job and the map is neither read nor filled.
     */
    public static boolean useCache = true;
    private static final Map<String, Job> cache = new ConcurrentHashMap<>();

    public static Job getJob(String fileName) throws JobCreateException {
        // Resolving against the working directory lets a relative name and the matching absolute
        // name share one entry.
        String key = new File(fileName).getAbsolutePath();
        Job job = useCache ? cache.get(key) : null;
        if (job == null) {
            job = createJob(fileName);
            if (useCache) {
                cache.put(key, job);
            }
        }
        return job;
    }

    /** The job with its settings loaded from the persistor, which then gets every change. */
    public static Job getJob(String fileName, IJobPersistor persistor) throws JobCreateException {
        Job job = getJob(fileName);
        // Compared by reference: a job already tied to this persistor is not loaded again, so its
        // in-memory changes are kept.
        if (job.persistor != persistor) {
            persistor.loadSettings(job);
            job.setPersistor(persistor);
        }
        return job;
    }

    /** A job of no file, holding settings only (presets, snapshots, merges). */
    public static Job getJobDummy() {
        Job job = new Job("", false);
        // A fixed 1920 x 1080 frame at 25 fps with zero frames and no video info, so the settings
        // have a size to work with.
        job.initMedia(new Size(1920, 1080), 25, 0, null);
        return job;
    }

    private static Job createJob(String fileName) throws JobCreateException {
        File f = new File(fileName);
        if (!f.isFile() || !f.canRead()) {
            throw new JobCreateException("cannot read " + fileName);
        }
        return FileTypes.isImage(fileName) ? createPhotoJob(fileName) : createVideoJob(fileName);
    }

    private static Job createPhotoJob(String fileName) throws JobCreateException {
        CvLib.loadLibrary();
        Mat img = CvTools.loadImage(fileName, Imgcodecs.IMREAD_COLOR);
        if (img.empty()) {
            throw new JobCreateException("no photo: " + fileName);
        }
        Job job = new Job(fileName, true);
        // Photos get 0 fps, one frame and no video info.
        job.initMedia(img.size(), 0, 1, null);
        job.setThumbnail(thumbnailOf(img));
        // Built before release because the size comes from the decoded image.
        String info = img.cols() + " x " + img.rows();
        CvTools.release(img);
        ExifReader exif = new ExifReader(new File(fileName));
        if (exif.hasJpegMeta()) {
            info += "\n" + exif.getMaker() + " " + exif.getModel() + "\nISO " + exif.getIso() + ", f/" + exif.getAperture()
                    + ", " + exif.getExposureTime() + " s, " + exif.getFocalLength() + " mm";
            // May be null when no library camera matches.
            job.setCamera(findCamera(exif.getMaker() + " " + exif.getModel()));
        }
        job.setMetaInfo(info);
        return job;
    }

    private static Job createVideoJob(String fileName) throws JobCreateException {
        VideoInfo vi;
        try {
            vi = new VideoMetaReader().getInfo(fileName);
        } catch (IOException e) {
            throw new JobCreateException(e.getMessage());
        }
        // A file ffmpeg can open but that reports no positive size, rate or duration is not taken
        // as a video.
        if (vi.getWidth() <= 0 || vi.getHeight() <= 0 || vi.getFps() <= 0 || vi.getDuration() <= 0) {
            throw new JobCreateException("no video: " + fileName);
        }
        Job job = new Job(fileName, false);
        // A 90 or 270 degree rotation tag swaps the stored size: a 1920 x 1080 stream tagged 90
        // becomes a 1080 x 1920 job.
        boolean turned = vi.getRotation() == 90 || vi.getRotation() == 270;
        Size size = turned ? new Size(vi.getHeight(), vi.getWidth()) : new Size(vi.getWidth(), vi.getHeight());
        // The duration is in milliseconds: 10000 ms at 29.97 fps gives 299.7, rounded to 300
        // frames.
        job.initMedia(size, vi.getFps(), (int) Math.round(vi.getDuration() * vi.getFps() / 1000), vi);
        String info = (int) size.width + " x " + (int) size.height + ", " + vi.getVideoCodec() + ", "
                + String.format(Locale.ROOT, "%.2f fps, %.1f s", vi.getFps(), vi.getDuration() / 1000);
        if (vi.getAudio() != null) {
            info += "\n" + vi.getAudio().getCodec() + ", " + vi.getAudio().getSampleRate() + " Hz, " + vi.getAudio().getChannels() + " ch";
        }
        job.setMetaInfo(info);
        return job;
    }

    /** The library camera whose name the recording camera's make and model name, ignoring case and spaces. */
    private static Camera findCamera(String makeModel) {
        // Lowercases the text and drops everything but letters, digits and '+', so "Canon EOS 5D"
        // becomes "canoneos5d".
        String mm = makeModel.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9+]", "");
        for (Camera c : CameraLibrary.getInstance().getCameras()) {
            String n = c.getCamera().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9+]", "");
            // A suffix match either way lets "eos5d" match "canoneos5d"; the first camera in
            // library order wins. Empty names are skipped because every string ends with an empty
            // one.
            if (!n.isEmpty() && (mm.endsWith(n) || n.endsWith(mm))) {
                return c;
            }
        }
        return null;
    }

    private static Mat thumbnailOf(Mat img) {
        // Shrunk to fit a MAX_SIZE square with its aspect ratio kept.
        return CvTools.resize(img, CvTools.fitIn(img.cols(), img.rows(), JobThumbnail.MAX_SIZE, JobThumbnail.MAX_SIZE));
    }

    /** The photo, or a frame from a tenth into the video, made small; null when none can be read. */
    static Mat readThumbnail(Job job) {
        CvLib.loadLibrary();
        // Dummy jobs have an empty name and no thumbnail.
        if (job.getFileName().isEmpty()) {
            return null;
        }
        if (job.isImage()) {
            Mat img = CvTools.loadImage(job.getFileName());
            return img.empty() ? null : thumbnailOf(img);
        }
        try {
            FfMpegExecutor fe = FfMpegExecutor.create();
            // Duration is in ms, so dividing by 10000 gives a tenth of it in seconds: 60000 ms
            // seeks to 6.000. Putting -ss before -i seeks the input; "-2" keeps the aspect ratio
            // with an even height; one PNG frame goes to standard output.
            for (String a : new String[] { "-ss", String.format(Locale.ROOT, "%.3f", job.getVideoInfo().getDuration() / 10000), "-i",
                    job.getFileName(), "-frames:v", "1", "-vf", "scale=" + JobThumbnail.MAX_SIZE + ":-2", "-f", "image2pipe", "-vcodec", "png", "-" }) {
                fe.addArgument(a);
            }
            fe.execute(true, "R");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = fe.getInputStream();
            // Reading the whole output before waitFor keeps ffmpeg from stalling on a full pipe.
            in.transferTo(bytes);
            fe.waitFor();
            if (bytes.size() == 0) {
                return null;
            }
            Mat m = CvTools.fromBytes(bytes.toByteArray(), Imgcodecs.IMREAD_COLOR);
            return m.empty() ? null : m;
        } catch (Exception e) {
            return null;
        }
    }
}
