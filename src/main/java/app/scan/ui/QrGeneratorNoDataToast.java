/*
 * When run, shows a short toast with the no-data-entered string, using the static
 * QrCodeGenerator.instance as its context.
 */
package app.scan.ui;

import android.view.WindowManager;
import android.widget.Toast;

import de.zallarex.document.qrcode.scanner.QrCodeGenerator;
import de.zallarex.document.qrcode.scanner.R;

public class QrGeneratorNoDataToast implements Runnable {

    public QrGeneratorNoDataToast(QrCodeGenerator qrCodeGenerator) {
    }

    @Override
    public void run() {
        // A BadTokenException means the window token is no longer valid, so the toast is skipped
        // instead of the run failing.
        try {
            Toast.makeText(QrCodeGenerator.instance, R.string.qr_generator_no_data_entered,
                    Toast.LENGTH_SHORT).show();
        }catch (WindowManager.BadTokenException ignored){}
    }
}
