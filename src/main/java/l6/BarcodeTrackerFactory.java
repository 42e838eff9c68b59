/*
 * Builds per-barcode trackers for a detector's MultiProcessor, all sharing one overlay and one
 * context.
 */
package l6;

import android.content.Context;

import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

import de.zallarex.document.qrcode.scanner.barcodereader.BarcodeTracker;
import de.zallarex.document.qrcode.scanner.barcodereader.ui.camera.GraphicOverlay;

/**
 * Factory of the camera detector's MultiProcessor: makes one BarcodeTracker for each newly
 * detected barcode, reporting to the given context (the scanning activity).
 */
public class BarcodeTrackerFactory implements MultiProcessor.Factory<Barcode> {
    public final GraphicOverlay<BarcodeResult> overlay;
    public final Context context;

    public BarcodeTrackerFactory(GraphicOverlay<BarcodeResult> overlay, Context context) {
        this.overlay = overlay;
        this.context = context;
    }

    @Override
    public Tracker<Barcode> create(Barcode barcode) {
        // Each call makes a fresh BarcodeResult on the shared overlay. The barcode itself is not
        // passed on, because MultiProcessor delivers its updates to the returned tracker.
        return new BarcodeTracker(overlay, new BarcodeResult(overlay), context);
    }
}
