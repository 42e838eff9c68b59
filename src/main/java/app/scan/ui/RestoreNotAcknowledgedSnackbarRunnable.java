/*
 * Runnable that shows a Snackbar at the activity's bottom anchor saying the restore failed because
 * the purchase was not acknowledged. It has an OK action and uses the same dark accent and white
 * styling as the other restore Snackbars.
 */
package app.scan.ui;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import de.zallarex.document.qrcode.scanner.R;
import de.zallarex.document.qrcode.scanner.ShopActivity;

public class RestoreNotAcknowledgedSnackbarRunnable implements Runnable
{
    public final ShopActivity activity;

    public RestoreNotAcknowledgedSnackbarRunnable(ShopActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void run()
    {
        // This runnable has no BadTokenException guard.
        Snackbar snackbar = Snackbar.make(this.activity.snackbarBottomAnchor,
                this.activity.getResources().getString(R.string.upgrade_snackbar_restore_failed_not_acknowledged),
                Snackbar.LENGTH_LONG
        );
        snackbar.setActionTextColor(Color.WHITE);
        // Shown for 5000 milliseconds, overriding LENGTH_LONG.
        snackbar.setDuration(5000);

        // The handler is empty; a Snackbar dismisses itself when its action is clicked, so OK only
        // closes the bar.
        snackbar.setAction(this.activity.getResources().getString(R.string.ok),
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // no action
                    }
                }
        );

        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(this.activity.getResources().getColor(R.color.colorAccentDark));
        TextView snackbarTextView = snackbarView.findViewById(R.id.snackbar_text);
        snackbarTextView.setTextColor(Color.WHITE);
        // Allows four lines, one more than the other restore Snackbars.
        snackbarTextView.setMaxLines(4);

        snackbar.show();
    }
}
