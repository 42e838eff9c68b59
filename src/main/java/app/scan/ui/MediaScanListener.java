/*
 * Receives the media scanner's completion callback with the scanned path and its content Uri, and
 * takes no action; the constructor stores nothing.
 */
package app.scan.ui;

import android.media.MediaScannerConnection;
import android.net.Uri;

import de.zallarex.document.qrcode.scanner.QrCodeGenerator;

public class MediaScanListener implements MediaScannerConnection.OnScanCompletedListener
{
    public MediaScanListener(QrCodeGenerator qrCodeGenerator) {}

    @Override
    public void onScanCompleted(String path, Uri uri)
    {
    }
}
