/*
 * Checks the camera profile library in two ways: the built-in profiles it ships with, and a user
 * camera that is saved, found by display name, listed and then deleted. Both tests use the shared
 * instance from CameraLibrary.getInstance. State and observers added in one test therefore stay
 * for the other.
 */
package org.op.opencv.profile;

import static org.junit.Assert.*;

import java.util.List;
import java.util.Map;

import np.app.fixflick.TestApp;
import np.app.fixflick.usercalib.UserCameras;

import org.junit.BeforeClass;
import org.junit.Test;
import org.op.opencv.CvLib;
import org.op.opencv.calibration.CalibData;
import org.op.tools.app.JavaApplication;

public class CameraLibraryTest {
    @BeforeClass
    public static void init() {
        // The native library is loaded before the app starts; the profiles hold OpenCV matrices
        // that the tests read.
        CvLib.loadLibrary();
        TestApp.start();
    }

    @Test
    public void builtInProfiles() {
        CameraLibrary lib = CameraLibrary.getInstance();
        assertTrue(lib.getCameras().size() >= 5);
        for (String cam : new String[] {"gopro hero3", "gopro hero3+"}) {
            // Each of the two hero3 models has three modes, with coverage falling from 1 for w to
            // 0.75 for m and 0.5 for s.
            assertEquals(1, lib.getCamera(cam, "w").getCoverage(), 1e-3);
            assertEquals(0.75, lib.getCamera(cam, "m").getCoverage(), 1e-3);
            assertEquals(0.5, lib.getCamera(cam, "s").getCoverage(), 1e-3);
        }
        Camera hero5 = lib.getCameraByDisplayName("GoPro Hero 5 Black Wide");
        assertNotNull(hero5);
        // the chooser marks the recording camera with a suffix; the lookup must still find it
        assertSame(hero5, lib.getCameraByDisplayName(hero5.getDisplayName() + JavaApplication.getLabel("reccamera")));
        // UNKNOWN is never a lookup result, yet with the first flag true it heads the sorted name
        // list.
        assertNull(lib.getCameraByDisplayName(Camera.UNKNOWN));
        assertEquals(Camera.UNKNOWN, lib.getCameraDisplayNamesSorted(true, false).get(0));
    }

    @Test
    public void userCameraSavedListedAndDeleted() {
        // The asserts below trace three of these keys: w becomes the size width 1280, fy lands at
        // camera matrix cell (1,1) as 610, and k1 at distortion cell (0,0) as -0.3.
        CalibData cd = new CalibData(Map.of("w", 1280.0, "h", 720.0, "fx", 600.0, "fy", 610.0, "cx", 640.0, "cy", 360.0, "k1", -0.3, "k2", 0.1));
        CameraLibrary lib = CameraLibrary.getInstance();
        int[] fired = {0};
        lib.observersUserCamerasListChanged.add(() -> fired[0]++);
        UserCameras uc = new UserCameras();
        // The name mixes an ampersand, an apostrophe and double quotes, and it must survive
        // storage and lookup unchanged.
        uc.saveCamera("Tom & Ann's \"cam\"", cd);
        Camera c = lib.getCameraByDisplayName("Tom & Ann's \"cam\"");
        assertEquals(1280, c.getSize().width, 0);
        assertEquals(610, c.getCalibData().camera.get(1, 1)[0], 1e-9);
        assertEquals(-0.3, c.getCalibData().distortionCoeffs.get(0, 0)[0], 1e-9);
        // The third flag decides whether user cameras are part of the list.
        assertTrue(lib.getCameraDisplayNamesSorted(null, false, true).contains("Tom & Ann's \"cam\""));
        assertFalse(lib.getCameraDisplayNamesSorted(null, false, false).contains("Tom & Ann's \"cam\""));
        uc.deleteCameras(List.of("Tom & Ann's \"cam\""));
        assertNull(lib.getCameraByDisplayName("Tom & Ann's \"cam\""));
        // The observer ran once for the save and once for the delete.
        assertEquals(2, fired[0]);
    }
}
