/*
 * Stand-in for OpenCV's Android loader (org.opencv.android.OpenCVLoader): the Android build's native
 * library can't load on a JVM, so this loads the natives that org.openpnp:opencv ships instead.
 */
package org.opencv.android;

public class OpenCVLoader {

    /**
     * Loads the OpenCV natives; true when they are loaded, false when loading fails.
     */
    public static boolean initDebug() {
        try {
            nu.pattern.OpenCV.loadLocally();
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }
}
