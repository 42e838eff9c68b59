package de.zallarex.document.qrcode.scanner.barcodereader;

import android.content.Context;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

import de.zallarex.document.qrcode.scanner.barcodereader.ui.camera.GraphicOverlay;

/**
 * Tracker that passes each newly detected barcode on to the hosting activity.
 */
public class BarcodeTracker extends Tracker<Barcode> {
    /**
     * The hosting context, checked in the constructor to implement the listener.
     */
    public BarcodeUpdateListener barcodeUpdateListener;

    /**
     * Interface for the updated barcode
     */
    public interface BarcodeUpdateListener {
        /**
         * All barcode readers must implement onBarcodeDetected method
         *
         */
        void onBarcodeDetected(Barcode barcode);
    }

    /**
     * BarcodeTracker constructor
     *
     * @param overlay overlay ui (not used)
     * @param barcodeResult overlay item (not used)
     * @param context activity for initializing barcode update listener
     */
    public BarcodeTracker(GraphicOverlay<l6.BarcodeResult> overlay, l6.BarcodeResult barcodeResult, Context context) {
        // overlay and barcodeResult are ignored. A context that is not a listener throws at
        // creation rather than on the first detection.
        if (context instanceof BarcodeUpdateListener) {
            this.barcodeUpdateListener = (BarcodeUpdateListener) context;
        } else {
            throw new RuntimeException("Hosting activity must implement BarcodeUpdateListener");
        }
    }

    @Override
    public void onNewItem(int id, Barcode item) {
        // onNewItem fires once per tracked barcode id. Later frames of the same barcode go to
        // onUpdate, which does nothing, so holding the camera on one code triggers only once.
        this.barcodeUpdateListener.onBarcodeDetected(item);
    }

    @Override
    public void onUpdate(Detector.Detections<Barcode> detections, Barcode item) {
    }

    @Override
    public void onMissing(Detector.Detections<Barcode> detections) {
    }

    @Override
    public void onDone() {
    }
}
