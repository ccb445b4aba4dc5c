package org.op.video.job;

import java.io.IOException;

/** The file is no photo or video that can be read. */
public class JobCreateException extends IOException {
    public JobCreateException(String message) {
        super(message);
    }
}
