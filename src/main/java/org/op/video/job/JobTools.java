package org.op.video.job;

import org.op.tools.misc.StringTools;

public class JobTools {
    /** The time of a frame of the job; readable gives the short form ("1:02.3"). */
    public static String getTimeString(int frame, Job job, boolean readable) {
        int ms = job.getFps() > 0 ? (int) Math.round(frame * 1000 / job.getFps()) : 0;
        return readable ? StringTools.getMsToTimeStringReadable(ms) : StringTools.getMsToTimeString(ms);
    }
}
