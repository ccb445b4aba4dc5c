/*
 * Loads the built-in lens profiles once from the cameras.xml resource and combines them with a
 * replaceable list of user cameras. Lookups by camera and mode, by display name, and sorted name
 * lists all go through getCameras, which puts built-in cameras first. getInstance creates the
 * library on first use. setCamsUser swaps in the user list and notifies the user-list observers.
 */
package org.op.opencv.profile;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.op.opencv.calibration.CalibData;
import org.op.tools.app.JavaApplication;
import org.op.tools.observers.Delegs;
import org.opencv.core.Size;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Built-in lens profiles (read from cameras.xml beside this class) plus the user's own
 * calibrations set by the app.
 */
public class CameraLibrary {
    /**
     * Created lazily under the class lock in getInstance, so the XML is parsed once per process.
     */
    private static CameraLibrary instance;

    public final ArrayList<Delegs.VoidObserver> observersEnabledCamerasChanged = new ArrayList<>();
    /**
     * Observers are only invoked after setCamsUser; they may add or remove observers while being
     * invoked, because the loop runs over a copy.
     */
    public final ArrayList<Delegs.VoidObserver> observersUserCamerasListChanged = new ArrayList<>();

    private final List<Camera> camsBuiltIn = new ArrayList<>();
    /**
     * The reference is replaced, never modified in place, so a reader sees either the old list or
     * the new one as a whole.
     */
    private volatile List<Camera> camsUser = new ArrayList<>();

    public static synchronized CameraLibrary getInstance() {
        if (instance == null) {
            instance = new CameraLibrary();
        }
        return instance;
    }

    private CameraLibrary() {
        // Any failure, including a missing resource, a missing w or h (null unboxing) or a
        // non-numeric coverage attribute, ends up in the catch and makes construction fail.
        try (InputStream in = CameraLibrary.class.getResourceAsStream("cameras.xml")) {
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("calibration");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element e = (Element) nodes.item(i);
                Map<String, Object> values = new HashMap<>();
                parseCalibrationNode(e, values);
                // Each calibration element gives one Camera; its child values become both the
                // frame size and the CalibData.
                camsBuiltIn.add(new Camera(e.getAttribute("id"), e.getAttribute("mode"), new Size((Double) values.get("w"), (Double) values.get("h")),
                        Double.parseDouble(e.getAttribute("coverage")), e.getAttribute("name"), "", new CalibData(values)));
            }
        } catch (Exception e) {
            throw new IllegalStateException("built-in camera profiles unreadable", e);
        }
    }

    /** Puts every child element of a calibration node into values, numbers as Double. */
    public void parseCalibrationNode(Node node, Map<String, Object> values) {
        // Only element children are read, so whitespace text between tags is skipped; a repeated
        // child name keeps the last value. For example, <w> 1920 </w> becomes the Double 1920.0,
        // while non-numeric text stays a trimmed String.
        for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c.getNodeType() == Node.ELEMENT_NODE) {
                String text = c.getTextContent().trim();
                try {
                    values.put(c.getNodeName(), Double.valueOf(text));
                } catch (NumberFormatException e) {
                    values.put(c.getNodeName(), text);
                }
            }
        }
    }

    public void setCamsUser(List<Camera> cameras) {
        // The list is copied, so later changes to the caller's list do not show here.
        camsUser = new ArrayList<>(cameras);
        for (Delegs.VoidObserver o : new ArrayList<>(observersUserCamerasListChanged)) {
            o.invoke();
        }
    }

    /** Built-in cameras first, then the user's. */
    public List<Camera> getCameras() {
        List<Camera> all = new ArrayList<>(camsBuiltIn);
        all.addAll(camsUser);
        return all;
    }

    public Camera getCamera(String camera, String mode) {
        for (Camera c : getCameras()) {
            // Matching ignores case, and the first hit wins, so a built-in profile hides a user
            // one with the same camera and mode; null when there is none.
            if (c.getCamera().equalsIgnoreCase(camera) && c.getMode().equalsIgnoreCase(mode)) {
                return c;
            }
        }
        return null;
    }

    /** Also finds a name that carries the recording-camera suffix (label reccamera). */
    public Camera getCameraByDisplayName(String displayName) {
        if (displayName == null) {
            return null;
        }
        for (Camera c : getCameras()) {
            // The exact, case-sensitive match is tried before any suffix is stripped.
            if (c.getDisplayName().equals(displayName)) {
                return c;
            }
        }
        String suffix = JavaApplication.getLabel("reccamera");
        // The empty-suffix check stops endless recursion; a name ending in the suffix twice is
        // stripped twice.
        if (suffix != null && !suffix.isEmpty() && displayName.endsWith(suffix)) {
            return getCameraByDisplayName(displayName.substring(0, displayName.length() - suffix.length()));
        }
        return null;
    }

    public List<String> getCameraDisplayNamesSorted(boolean withUnknown, boolean withUser) {
        return getCameraDisplayNamesSorted(null, withUnknown, withUser);
    }

    /** A new, modifiable list; Camera.UNKNOWN first when asked, the user's cameras only when asked. */
    public List<String> getCameraDisplayNamesSorted(ICamNameValidChecker checker, boolean withUnknown, boolean withUser) {
        List<String> names = new ArrayList<>();
        for (Camera c : withUser ? getCameras() : camsBuiltIn) {
            // Duplicate display names are listed once, and the first camera in getCameras order
            // decides the checker test.
            if ((checker == null || checker.isValid(c)) && !names.contains(c.getDisplayName())) {
                names.add(c.getDisplayName());
            }
        }
        names.sort(String.CASE_INSENSITIVE_ORDER);
        if (withUnknown) {
            // Inserted after sorting, so Unknown stays first instead of being sorted in.
            names.add(0, Camera.UNKNOWN);
        }
        return names;
    }
}
