package org.op.video.processor.ffmpeg.execute;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.op.tools.db.options.AppOptionsStore;

/**
 * Runs ffmpeg with the added arguments. Mode "W" pipes getOutputStream() into ffmpeg's stdin, "R"
 * pipes ffmpeg's stdout to getInputStream(); stderr is always collected (getErrorOutput()).
 */
public class FfMpegExecutor {
    /** App option holding the path of a downloaded ffmpeg. */
    public static final int OPT_FFMPEG_PATH = 54967435;
    private static final int MAX_ERR = 200000;
    private static final List<FfMpegExecutor> running = new ArrayList<>();

    private final List<String> args = new ArrayList<>();
    private final StringBuilder err = new StringBuilder();
    private Process process;
    private Thread errReader;
    private BufferedOutputStream out;
    private BufferedInputStream in;

    public static FfMpegExecutor create() {
        return new FfMpegExecutor();
    }

    public void addArgument(String argument) {
        args.add(argument);
    }

    /** The downloaded ffmpeg when its option is set and the file exists, else ffmpeg on PATH, else "ffmpeg". */
    public String getFfMpegExecutablePath() {
        String p = AppOptionsStore.getInstance().getOption(OPT_FFMPEG_PATH);
        if (p != null && !p.isEmpty() && new File(p).isFile()) {
            // a downloaded file comes without the right to run it
            new File(p).setExecutable(true);
            return p;
        }
        String exe = File.separatorChar == '\\' ? "ffmpeg.exe" : "ffmpeg";
        String path = System.getenv("PATH");
        for (String dir : path == null ? new String[0] : path.split(File.pathSeparator)) {
            File f = new File(dir, exe);
            if (f.isFile() && f.canExecute()) {
                return f.getAbsolutePath();
            }
        }
        return exe;
    }

    public boolean isFfMpegInstalled() {
        return new File(getFfMpegExecutablePath()).isFile();
    }

    /** Starts ffmpeg; unless async, waits for it to end (then mode must not contain "R"). */
    public void execute(boolean async, String mode) throws IOException {
        List<String> cmd = new ArrayList<>();
        cmd.add(getFfMpegExecutablePath());
        cmd.addAll(args);
        ProcessBuilder pb = new ProcessBuilder(cmd);
        boolean read = mode != null && mode.contains("R");
        if (!read) {
            pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
        }
        process = pb.start();
        synchronized (running) {
            running.add(this);
        }
        if (mode != null && mode.contains("W")) {
            out = new BufferedOutputStream(process.getOutputStream());
        } else {
            process.getOutputStream().close();
        }
        if (read) {
            in = new BufferedInputStream(process.getInputStream());
        }
        errReader = new Thread(this::readErr, "ffmpeg-stderr");
        errReader.setDaemon(true);
        errReader.start();
        if (!async) {
            waitFor();
        }
    }

    private void readErr() {
        char[] buf = new char[4096];
        try (Reader r = new InputStreamReader(process.getErrorStream(), StandardCharsets.UTF_8)) {
            for (int n; (n = r.read(buf)) > 0;) {
                synchronized (err) {
                    err.append(buf, 0, n);
                    if (err.length() > MAX_ERR) {
                        err.delete(0, err.length() - MAX_ERR / 2);
                    }
                }
            }
        } catch (IOException e) {
            // process ended
        }
    }

    /** Waits for ffmpeg to end and returns its exit code (-1 when interrupted). */
    public int waitFor() {
        try {
            int rc = process.waitFor();
            errReader.join();
            return rc;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            process.destroyForcibly();
            return -1;
        } finally {
            synchronized (running) {
                running.remove(this);
            }
        }
    }

    public OutputStream getOutputStream() {
        return out;
    }

    public InputStream getInputStream() {
        return in;
    }

    public String getErrorOutput() {
        synchronized (err) {
            return err.toString();
        }
    }

    /** With waitForFinish, closes stdin and lets ffmpeg finish; otherwise kills it. */
    public void destroy(boolean waitForFinish) {
        if (process == null) {
            return;
        }
        if (waitForFinish) {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                // already closed
            }
            waitFor();
        } else {
            process.destroyForcibly();
            synchronized (running) {
                running.remove(this);
            }
        }
    }

    public static void destroyAll() {
        List<FfMpegExecutor> all;
        synchronized (running) {
            all = new ArrayList<>(running);
        }
        for (FfMpegExecutor e : all) {
            e.destroy(false);
        }
    }
}
