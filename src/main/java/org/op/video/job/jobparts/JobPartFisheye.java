/*
 * Stores the lens fix's camera by its display name in the map, and looks that name up again in
 * CameraLibrary when reading back.
 */
package org.op.video.job.jobparts;

import java.util.Map;

import org.op.opencv.profile.Camera;
import org.op.opencv.profile.CameraLibrary;

/** Lens fix by a camera profile; strength 1 is the profile's full correction. */
public class JobPartFisheye extends JobPart {
    private Camera camera;
    private double strength = 1;

    @Override
    protected void write(Map<String, String> m) {
        // An empty string stands for no camera, so a part without a camera still writes the key.
        m.put("camera", camera == null ? "" : camera.getDisplayName());
        m.put("strength", String.valueOf(strength));
    }

    @Override
    protected void read(Map<String, String> m) {
        String name = m.get("camera");
        // An absent key keeps the current camera, while an empty name clears it.
        if (name != null) {
            camera = name.isEmpty() ? null : CameraLibrary.getInstance().getCameraByDisplayName(name);
        }
        strength = dbl(m, "strength", strength);
    }

    public Camera getCamera() {
        return camera;
    }

    public void setCamera(Camera camera) {
        this.camera = camera;
        changed();
    }

    public double getStrength() {
        return strength;
    }

    public void setStrength(double strength) {
        this.strength = strength;
        changed();
    }
}
