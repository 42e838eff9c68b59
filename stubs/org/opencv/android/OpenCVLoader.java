// Stand-in for OpenCV's org.opencv.android.OpenCVLoader: initLocal() loads the desktop OpenCV
// natives packed in org.openpnp:opencv (the AAR's copy looks for the Android library and fails).
package org.opencv.android;

public class OpenCVLoader {

    /** Loads the natives once; true when OpenCV is usable. */
    public static boolean initLocal() {
        try {
            nu.pattern.OpenCV.loadLocally();
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
