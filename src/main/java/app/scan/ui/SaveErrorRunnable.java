/*
 * Runnable that swaps the save fragment's progress dialog for one showing the saving-error string,
 * catching and ignoring a BadTokenException.
 */
package app.scan.ui;

import android.view.WindowManager;

import de.zallarex.document.qrcode.scanner.R;

public class SaveErrorRunnable implements Runnable
{
    public final SaveFragment fragment;

    public SaveErrorRunnable(SaveFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void run()
    {
        try {
            this.fragment.dismissProgress();
            this.fragment.showProgress(this.fragment.getResources().getString(R.string.msg_error_saving));
        }
        catch (WindowManager.BadTokenException e) {}
    }
}
