/*
 * Makes the fragment's no-history text visible again; a BadTokenException raised while doing so is
 * ignored.
 */
package app.scan.ui;

import android.view.View;
import android.view.WindowManager;

public class ShowViewRunnable implements Runnable
{
    public final SaveFragment fragment;

    public ShowViewRunnable(SaveFragment fragment)
    {
        this.fragment=fragment;
    }

    @Override
    public void run()
    {
        try {
            fragment.noHistoryText.setVisibility(View.VISIBLE);
        } catch (WindowManager.BadTokenException ignored) {}
    }
}
