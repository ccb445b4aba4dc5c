package org.op.opencv.profile;

import org.op.opencv.calibration.CalibData;
import org.opencv.core.Size;

/**
 * A lens profile: camera model, recording mode (e.g. w, m, s), the calibrated frame size, the part
 * of the sensor the mode covers (1 = full width) and its calibration.
 */
public class Camera {
    public static final String UNKNOWN = "Unknown";

    private final String camera;
    private final String mode;
    private final Size size;
    private final double coverage;
    private final String displayName;
    private final CalibData calibData;

    public Camera(String camera, String mode, Size size, double coverage, String displayName, String description, CalibData calibData) {
        this.camera = camera;
        this.mode = mode;
        this.size = size;
        this.coverage = coverage;
        this.displayName = displayName;
        this.calibData = calibData;
    }

    public String getCamera() {
        return camera;
    }

    public String getMode() {
        return mode;
    }

    public Size getSize() {
        return size;
    }

    public double getCoverage() {
        return coverage;
    }

    public String getDisplayName() {
        return displayName;
    }

    public CalibData getCalibData() {
        return calibData;
    }
}
