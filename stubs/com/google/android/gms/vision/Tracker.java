// Stand-in for Google Play services vision: com.google.android.gms.vision.Tracker.
// Own code written from the app's callers (BarcodeTracker overrides these callbacks).
package com.google.android.gms.vision;

/**
 * Follows one detected item across frames: onNewItem when it first appears, onUpdate while it
 * stays, onMissing when a frame lacks it, onDone when it is gone.
 */
public class Tracker<T> {
    public void onNewItem(int id, T item) {
    }

    public void onUpdate(Detector.Detections<T> detections, T item) {
    }

    public void onMissing(Detector.Detections<T> detections) {
    }

    public void onDone() {
    }
}
