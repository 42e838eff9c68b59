/*
 * Shows a long toast saying sharing failed, using the generator's static instance as context. A
 * BadTokenException is ignored, and the constructor keeps nothing.
 */
package app.scan.ui;

import android.view.WindowManager;
import android.widget.Toast;

import de.zallarex.document.qrcode.scanner.QrCodeGenerator;

/*
 * Runnable SharingFailedToast(QrCodeGenerator qrCodeGenerator) shows a toast that sharing failed.
 * */
public class SharingFailedToast implements Runnable {
    public SharingFailedToast(final QrCodeGenerator qrCodeGenerator){}
    @Override
    public void run() {
        try {
            Toast.makeText(QrCodeGenerator.instance, "Sharing failed", Toast.LENGTH_LONG).show();
        } catch (WindowManager.BadTokenException ignored) {}
    }
}
