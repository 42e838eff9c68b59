/*
 * Dialog fragment wrapping an indeterminate ProgressDialog that the user cannot close: it is not
 * cancelable, ignores outside touches and consumes the back key, so only code can dismiss it.
 */
package app.scan.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

@SuppressLint("ValidFragment")
public class ProgressDialogFragment extends DialogFragment
{
    public String message;

    // Required empty constructor
    public ProgressDialogFragment()
    {
        super();
    }

    /**
     * The message lives only in this field, so an instance recreated through the empty constructor
     * shows no message.
     */
    public ProgressDialogFragment(String message)
    {
        super();

        this.message = message;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final ProgressDialog dialog = new ProgressDialog(getActivity());

        dialog.setIndeterminate(true);
        dialog.setMessage(this.message);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                // Returning true consumes the back key; every other key falls through.
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });

        return dialog;
    }
}
