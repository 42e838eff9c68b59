/*
 * Answers a dialog click by requesting storage access on the generator's static instance with
 * request code 300, which the permission result will carry back. The clicked button is not
 * checked. API levels above S_V2, that is 33 and up, ask for READ_MEDIA_IMAGES, and lower levels
 * ask for WRITE_EXTERNAL_STORAGE.
 */
package app.scan.ui;

import android.Manifest;
import android.content.DialogInterface;
import android.os.Build;

import de.zallarex.document.qrcode.scanner.QrCodeGenerator;

import androidx.core.app.ActivityCompat;

public class StoragePermissionClickListener implements DialogInterface.OnClickListener
{
    public StoragePermissionClickListener(QrCodeGenerator qrCodeGenerator){}
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // No explanation needed; request the permission
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
            ActivityCompat.requestPermissions(QrCodeGenerator.instance, new String[]{Manifest.permission.READ_MEDIA_IMAGES},300);
        }  else {
            ActivityCompat.requestPermissions(QrCodeGenerator.instance, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},300);
        }
    }
}
