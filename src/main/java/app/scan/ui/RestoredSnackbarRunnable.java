/*
 * Runnable that shows a Snackbar at the activity's bottom anchor confirming a restored purchase.
 * Its OK action triggers the activity's purchaseDoneButton. Styling matches the failed-restore
 * Snackbar: dark accent background, white text of up to three lines, shown for 5000 milliseconds.
 */
package app.scan.ui;

import android.graphics.Color;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

import de.zallarex.document.qrcode.scanner.R;
import de.zallarex.document.qrcode.scanner.ShopActivity;

public class RestoredSnackbarRunnable implements Runnable
{
    public final ShopActivity activity;

    public RestoredSnackbarRunnable(ShopActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void run()
    {
        try
        {
            // A BadTokenException is caught around the whole build.
            Snackbar snackbar = Snackbar.make(this.activity.snackbarBottomAnchor,
                    this.activity.getResources().getString(R.string.upgrade_snackbar_restored),
                    Snackbar.LENGTH_LONG
            );
            snackbar.setActionTextColor(Color.WHITE);
            snackbar.setDuration(5000);

            // Both handlers are empty, so this callback has no effect on show or dismiss.
            final BaseTransientBottomBar.BaseCallback<Snackbar> callback = new BaseTransientBottomBar.BaseCallback<Snackbar>()
            {
                @Override
                public void onDismissed(Snackbar snackbar, int event)
                {
                }

                @Override
                public void onShown(Snackbar transientBottomBar)
                {
                }
            };

            snackbar.addCallback(callback);

            snackbar.setAction(this.activity.getResources().getString(R.string.ok),
                    new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            // callOnClick calls only the button's attached listener, without the
                            // accessibility event that performClick reports, and does nothing if
                            // no listener is set.
                            RestoredSnackbarRunnable.this.activity.purchaseDoneButton.callOnClick();
                        }
                    }
            );

            View snackbarView = snackbar.getView();
            snackbarView.setBackgroundColor(this.activity.getResources().getColor(R.color.colorAccentDark));
            TextView snackbarTextView = snackbarView.findViewById(R.id.snackbar_text);
            snackbarTextView.setTextColor(Color.WHITE);
            snackbarTextView.setMaxLines(3);

            snackbar.show();
        }
        catch (WindowManager.BadTokenException e) {}
    }
}
