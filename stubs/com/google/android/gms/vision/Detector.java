// Stand-in for Google Play services vision: com.google.android.gms.vision.Detector (the real
// detectors live in Google Play services). Own code written from the app's callers.
package com.google.android.gms.vision;

import android.util.SparseArray;

/**
 * Finds items of type T in a Frame. receiveFrame runs detect and hands the result on to the
 * processor set with setProcessor.
 */
public abstract class Detector<T> {
    private Processor<T> processor;

    public abstract SparseArray<T> detect(Frame frame);

    public boolean isOperational() {
        return true;
    }

    public void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    public void receiveFrame(Frame frame) {
        SparseArray<T> items = detect(frame);
        // Without a processor the detections are dropped silently here; the Play services Detector
        // throws IllegalStateException instead.
        if (processor != null) {
            processor.receiveDetections(new Detections<T>(items));
        }
    }

    public void release() {
        if (processor != null) {
            processor.release();
            processor = null;
        }
    }

    /** The items found in one frame, keyed by tracking id. */
    public static class Detections<T> {
        private final SparseArray<T> items;

        public Detections(SparseArray<T> items) {
            this.items = items;
        }

        public SparseArray<T> getDetectedItems() {
            return items;
        }
    }

    /** Receives the detections of each frame. */
    public interface Processor<T> {
        void receiveDetections(Detections<T> detections);

        void release();
    }
}
