/*
 * Runnable that shows a long "Sharing failed" toast on the save fragment's activity; a
 * BadTokenException is caught and ignored.
 */
package app.scan.ui;

import android.view.WindowManager;
import android.widget.Toast;

public class ShareErrorToastRunnable implements Runnable
{
    public final SaveFragment fragment;

    public ShareErrorToastRunnable(SaveFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void run()
    {
        try {
            Toast.makeText(this.fragment.getActivity(), "Sharing failed", Toast.LENGTH_LONG).show();
        }
        catch (WindowManager.BadTokenException e) {}
    }
}
