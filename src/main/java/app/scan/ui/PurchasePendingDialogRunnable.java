/*
 * Runnable that shows a cancelable alert about a pending purchase with a single OK button. It
 * builds the alert from ShopActivity's static appContext.
 */
package app.scan.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.WindowManager;

import de.zallarex.document.qrcode.scanner.R;
import de.zallarex.document.qrcode.scanner.ShopActivity;

public class PurchasePendingDialogRunnable implements Runnable
{
    /**
     * The activity argument is not kept; only ShopActivity.appContext is used.
     */
    public PurchasePendingDialogRunnable(ShopActivity shopActivity)
    {
    }

    @Override
    public void run()
    {
        try
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(ShopActivity.appContext);
            builder.setCancelable(true);
            builder.setTitle(ShopActivity.appContext.getString(R.string.upgrade_popup_purchase_pending_title));
            builder.setMessage(ShopActivity.appContext.getString(R.string.upgrade_popup_purchase_pending_msg));
            builder.setPositiveButton(ShopActivity.appContext.getString(R.string.ok),
                    new DialogInterface.OnClickListener()
                    {
                        // OK and cancel both just close the dialog.
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // no action
                        }
                    });
            builder.setOnCancelListener(
                    new DialogInterface.OnCancelListener()
                    {
                        public void onCancel(DialogInterface dialog)
                        {
                            // no action
                        }
                    });
            builder.create().show();
        }
        catch (WindowManager.BadTokenException e)
        {
            // If the context's window cannot host the dialog, show throws BadTokenException; it is
            // logged under tag "readPicture" and no dialog appears.
            Log.e("readPicture", "Fail to display Dialog (BadTokenException)");
        }
    }
}
