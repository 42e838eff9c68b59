/*
 * Hides the fragment's no-history text with GONE, so it takes no layout space; a BadTokenException
 * during this is ignored.
 */
package app.scan.ui;

import android.view.View;
import android.view.WindowManager;

public class HideViewRunnable implements Runnable
{
    public final SaveFragment fragment;

    public HideViewRunnable(SaveFragment fragment)
    {
        this.fragment=fragment;
    }

    @Override
    public void run()
    {
        try {
            fragment.noHistoryText.setVisibility(View.GONE);
        } catch (WindowManager.BadTokenException ignored) {}
    }
}
