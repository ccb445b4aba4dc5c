package org.op.tools.threading;

/**
 * Ends the child processes of this program that are still running.
 */
public class ProcessTools {
    public static void terminateForcibly() {
        ProcessHandle.current().descendants().forEach(ProcessHandle::destroyForcibly);
    }
}
