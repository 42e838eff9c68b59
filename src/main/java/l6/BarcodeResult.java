/*
 * Ties a barcode's overlay item to the overlay it belongs to; the reference is fixed at
 * construction.
 */
package l6;

import de.zallarex.document.qrcode.scanner.barcodereader.ui.camera.GraphicOverlay;

/**
 * Overlay item for one tracked barcode. BarcodeTracker receives it but draws nothing with it.
 */
public class BarcodeResult {
    public final GraphicOverlay<BarcodeResult> overlay;

    public BarcodeResult(GraphicOverlay<BarcodeResult> overlay) {
        this.overlay = overlay;
    }
}
