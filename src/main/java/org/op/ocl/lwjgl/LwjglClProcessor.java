package org.op.ocl.lwjgl;

import java.lang.reflect.Method;

/**
 * OpenCL through LWJGL: enabled when org.lwjgl:lwjgl-opencl is present and finds a platform, and
 * the user has not disabled it. The classes are looked up at run time, so that the program also
 * runs without them.
 */
public class LwjglClProcessor {
    private static final LwjglClProcessor instance = new LwjglClProcessor();

    private Boolean platformFound;
    private boolean userDisabled;

    public static LwjglClProcessor getInstance() {
        return instance;
    }

    public synchronized boolean isOpenClEnabled() {
        if (platformFound == null) {
            platformFound = findPlatform();
        }
        return platformFound && !userDisabled;
    }

    public synchronized void setUserDisabled(boolean disabled) {
        userDisabled = disabled;
    }

    private static boolean findPlatform() {
        try {
            Method m = Class.forName("org.lwjgl.opencl.CL10").getMethod("clGetPlatformIDs",
                    Class.forName("org.lwjgl.PointerBuffer"), int[].class);
            int[] count = new int[1];
            return (Integer) m.invoke(null, null, count) == 0 && count[0] > 0;
        } catch (Throwable e) {
            return false;
        }
    }
}
