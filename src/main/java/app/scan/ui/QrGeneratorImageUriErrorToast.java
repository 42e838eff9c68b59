/*
 * Shows a long "Error getting Image Uri." toast when run, taking its context from the static
 * QrCodeGenerator.instance rather than from any stored state.
 */
package app.scan.ui;

import android.view.WindowManager;
import android.widget.Toast;

import de.zallarex.document.qrcode.scanner.QrCodeGenerator;

/*
 * Runnable QrGeneratorImageUriErrorToast(QrCodeGenerator qrCodeGenerator) shows a toast that the image uri could not be obtained.
 * */
public class QrGeneratorImageUriErrorToast implements Runnable
{
    /**
     * Keeps no state, so every instance behaves the same; run() reads QrCodeGenerator.instance
     * when it executes, not at construction.
     */
    public QrGeneratorImageUriErrorToast(QrCodeGenerator qrCodeGenerator){}

    @Override
    public void run() {
        try {
            // Long toast through the static QrCodeGenerator.instance; the constructor argument is
            // ignored and a BadTokenException is swallowed.
            Toast.makeText(QrCodeGenerator.instance, "Error getting Image Uri.", Toast.LENGTH_LONG).show();
        } catch (WindowManager.BadTokenException ignored) {}
    }
}
