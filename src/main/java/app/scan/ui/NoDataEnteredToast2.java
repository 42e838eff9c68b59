/*
 * Shows a short toast with the no-data-entered string resource on the generator's static instance.
 * A BadTokenException, thrown if that window can no longer show it, is ignored, and the
 * constructor argument is not kept.
 */
package app.scan.ui;

import android.view.WindowManager;
import android.widget.Toast;

import de.zallarex.document.qrcode.scanner.QrCodeGenerator;
import de.zallarex.document.qrcode.scanner.R;

/*
 * Runnable NoDataEnteredToast2(QrCodeGenerator qrCodeGenerator) shows a toast that no data was entered.
 * */
public class NoDataEnteredToast2 implements Runnable {
    public NoDataEnteredToast2(final QrCodeGenerator qrCodeGenerator){}
    @Override
    public void run() {
        try {
            Toast.makeText(QrCodeGenerator.instance,R.string.qr_generator_no_data_entered, Toast.LENGTH_SHORT).show();
        } catch (WindowManager.BadTokenException ignored) {}
    }
}
