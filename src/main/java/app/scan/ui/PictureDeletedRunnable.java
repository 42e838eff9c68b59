/*
 * Runnable that shows a short "Picture deleted" toast on the preview fragment's activity; a
 * BadTokenException is caught and ignored.
 */
package app.scan.ui;

import android.view.WindowManager;
import android.widget.Toast;

public class PictureDeletedRunnable implements Runnable
{
    public final PreviewFragment fragment;

    public PictureDeletedRunnable(PreviewFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void run()
    {
        try {
            Toast.makeText(this.fragment.getActivity(), "Picture deleted", Toast.LENGTH_SHORT).show();
        }
        catch (WindowManager.BadTokenException e) {}
    }
}
