/*
 * Runnable that shows a short "Last picture deleted" toast on the preview fragment's activity; a
 * BadTokenException is caught and ignored.
 */
package app.scan.ui;

import android.view.WindowManager;
import android.widget.Toast;

public class LastPictureDeletedRunnable implements Runnable
{
    public final PreviewFragment fragment;

    public LastPictureDeletedRunnable(PreviewFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void run()
    {
        try {
            Toast.makeText(this.fragment.getActivity(), "Last picture deleted", Toast.LENGTH_SHORT).show();
        }
        catch (WindowManager.BadTokenException e) {}
    }
}
