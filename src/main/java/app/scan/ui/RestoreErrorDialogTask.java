/*
 * Builds and shows a cancelable alert reporting that restoring a purchase failed, with the given
 * message placed into the error text. The settings button opens the system Settings screen, and
 * the support button sends a feedback email that carries the message. The dialog and its strings
 * come from the static ShopActivity.appContext, while both button actions go through the activity
 * field. A BadTokenException while showing is logged instead of thrown.
 */
package app.scan.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;

import de.zallarex.document.qrcode.scanner.R;
import de.zallarex.document.qrcode.scanner.ShopActivity;

/**
 * Show error dialog
 */
public class RestoreErrorDialogTask implements Runnable{

    public final ShopActivity activity;
    public final String message;

    public RestoreErrorDialogTask(ShopActivity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void run() {
        try {
            // Show the dialog!
            AlertDialog.Builder builder=new AlertDialog.Builder(ShopActivity.appContext);
            builder.setCancelable(true);
            builder.setTitle(ShopActivity.appContext.getString(R.string.upgrade_popup_restore_error_title));
            // String.format fills the localized template's format specifier with the message, so
            // the user sees the failure cause inside the translated text.
            builder.setMessage(String.format(ShopActivity.appContext.getString(R.string.upgrade_popup_restore_error_msg), message));
            builder.setNegativeButton(ShopActivity.appContext.getString(R.string.upgrade_popup_purchase_error_btn_settings), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_SETTINGS);
                    activity.startActivity(intent);
                }

            });
            builder.setNeutralButton(ShopActivity.appContext.getString(R.string.upgrade_popup_purchase_error_btn_support), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The message gets a fixed prefix; for example "timeout" is sent as "Purchase
                    // restore failed: timeout".
                    ShopActivity.sendFeedbackEmail(activity, "Purchase restore failed: "+message);
                }

            });
            // The cancel listener does nothing, so backing out only closes the dialog.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                }
            });
            builder.create().show();


        }catch (WindowManager.BadTokenException e) {
            Log.e("readPicture", "Fail to display Dialog (BadTokenException)");
        }
    }
}
