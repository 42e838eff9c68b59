/*
 * Runnable that shows a long "Sharing failed" toast on the save fragment's activity, catching and
 * ignoring any BadTokenException.
 */
package app.scan.ui;

import android.view.WindowManager;
import android.widget.Toast;

public class ShareFailedToastRunnable implements Runnable
{
    public final SaveFragment fragment;

    public ShareFailedToastRunnable(SaveFragment fragment)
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
