/*
 * Media-scan completion callback that ignores both the scanned path and the resulting Uri; the
 * fragment argument is not kept.
 */
package app.scan.ui;

import android.media.MediaScannerConnection;
import android.net.Uri;

public class EmptyScanListener implements MediaScannerConnection.OnScanCompletedListener
{
    public EmptyScanListener(SaveFragment fragment)
    {

    }

    @Override
    public void onScanCompleted(String path, Uri uri)
    {

    }
}
