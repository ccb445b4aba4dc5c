package org.op.video.processor.ffmpeg;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.op.video.job.Job;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

/**
 * Decodes a job's video with ffmpeg into raw BGR frames read from its stdout. The frame size is
 * that of an output "-s WxH" argument, else the job's size (ffmpeg scales to it).
 */
public abstract class QpVideoFramesReaderBase {
    protected Job job;
    protected String name;
    private final List<String> args = new ArrayList<>();
    private int width;
    private int height;
    private FfMpegExecutor fe;
    private DataInputStream in;
    private volatile boolean closed;

    public static long getMsTimeStamp(int frame, Job job) {
        return Math.round(frame * 1000.0 / (job.getFps() > 0 ? job.getFps() : 25));
    }

    /** With startFrame > 0 the video is read from that frame on. */
    public static <T extends QpVideoFramesReaderBase> T getReader(Job job, String[] inputArgs, String[] outputArgs, String name, Class<T> readerClass,
            int startFrame) {
        T r;
        try {
            r = readerClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        QpVideoFramesReaderBase b = r;
        b.job = job;
        b.name = name;
        b.args.addAll(Arrays.asList("-hide_banner", "-nostdin"));
        b.args.addAll(Arrays.asList(inputArgs));
        if (startFrame > 0) {
            b.args.addAll(Arrays.asList("-ss", String.format(Locale.ROOT, "%.4f", getMsTimeStamp(startFrame, job) / 1000.0)));
        }
        b.args.addAll(Arrays.asList("-i", job.getFileName()));
        b.args.addAll(Arrays.asList(outputArgs));
        int s = Arrays.asList(outputArgs).lastIndexOf("-s");
        if (s >= 0 && s + 1 < outputArgs.length) {
            String[] wh = outputArgs[s + 1].split("x");
            b.width = Integer.parseInt(wh[0]);
            b.height = Integer.parseInt(wh[1]);
        } else {
            b.width = (int) job.getOriginalSize().width;
            b.height = (int) job.getOriginalSize().height;
            b.args.addAll(Arrays.asList("-s", b.width + "x" + b.height));
        }
        b.args.addAll(Arrays.asList("-an", "-sn", "-f", "rawvideo", "-pix_fmt", "bgr24", "-"));
        return r;
    }

    /** Starts ffmpeg. */
    public synchronized void open() throws IOException {
        if (closed) {
            throw new IOException("reader closed");
        }
        fe = FfMpegExecutor.create();
        for (String a : args) {
            fe.addArgument(a);
        }
        fe.execute(true, "R");
        in = new DataInputStream(fe.getInputStream());
    }

    /** The next frame, or null at the end of the video. */
    public Mat readFrame() throws IOException {
        byte[] b = new byte[width * height * 3];
        try {
            in.readFully(b);
        } catch (EOFException e) {
            return null;
        }
        Mat m = new Mat(height, width, CvType.CV_8UC3);
        m.put(0, 0, b);
        return m;
    }

    /** Ends ffmpeg, also while it is still decoding. */
    public synchronized void close() {
        closed = true;
        if (fe != null) {
            fe.destroy(false);
        }
    }
}
