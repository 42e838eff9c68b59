package app.scan.ui;

import android.view.WindowManager;
import android.widget.Toast;

import de.zallarex.document.qrcode.scanner.QrCodeGenerator;

/*
 * Runnable ImageSavedToast(QrCodeGenerator qrCodeGenerator) shows a toast that an image was saved.
 * */
public class ImageSavedToast implements Runnable {
    public ImageSavedToast(final QrCodeGenerator qrCodeGenerator) {}
    @Override
    public void run() {
        try {
            // The toast uses the static QrCodeGenerator.instance; the constructor argument is
            // discarded, and a BadTokenException is swallowed.
            Toast.makeText(QrCodeGenerator.instance, "Image saved", Toast.LENGTH_LONG).show();
        } catch (WindowManager.BadTokenException ignored) {}
    }
}
