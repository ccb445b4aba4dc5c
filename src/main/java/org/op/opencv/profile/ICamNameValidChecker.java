/*
 * Filter deciding which cameras CameraLibrary lists by display name.
 */
package org.op.opencv.profile;

public interface ICamNameValidChecker {
    boolean isValid(Camera camera);
}
