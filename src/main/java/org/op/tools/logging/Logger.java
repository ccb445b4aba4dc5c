/*
 * Keeps one shared log instance. open replaces it with a new logger writing to log.txt in the
 * folder, and finishes the previous one, so that one falls back to standard error. Each line
 * starts with a millisecond timestamp.
 */
package org.op.tools.logging;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The application log: one file "log.txt" in the folder given to {@link #open(String)}. Before a
 * file is opened, and after {@link #finish()}, messages go to the standard error stream.
 */
public class Logger {
    private static Logger instance = new Logger();

    private PrintWriter out;
    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    public static Logger getLogger() {
        return instance;
    }

    public static synchronized Logger open(String folder) {
        Logger logger = new Logger();
        try {
            new File(folder).mkdirs();
            // The file is appended to and flushed on each println. If opening fails, out stays
            // null and this logger writes to standard error.
            logger.out = new PrintWriter(new FileWriter(new File(folder, "log.txt"), true), true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        instance.finish();
        instance = logger;
        return logger;
    }

    public synchronized void log(String message) {
        String line = format.format(new Date()) + " " + message;
        if (out != null) {
            out.println(line);
        } else {
            System.err.println(line);
        }
    }

    public synchronized void log(Exception e) {
        if (out != null) {
            log(e.toString());
            e.printStackTrace(out);
        } else {
            e.printStackTrace();
        }
    }

    public synchronized void finish() {
        if (out != null) {
            out.close();
            out = null;
        }
    }
}
