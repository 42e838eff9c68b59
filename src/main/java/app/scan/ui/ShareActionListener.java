/*
 * Handles the share button with a dialog that always offers sharing the scan as an image or as a
 * PDF. Both answers go to the fragment's shareDialogListener, and the dialog appears without a
 * title at the bottom centre.
 */
package app.scan.ui;

import android.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;

// share button click will bring up a dialog to share an image or a PDF
public class ShareActionListener extends SaveFragment.SaveActionListener{

    public final SaveFragment fragment;

    public ShareActionListener(SaveFragment fragment, String actionType) {
        // SaveActionListener is an inner class of SaveFragment, so its constructor needs an
        // enclosing instance, given by the qualified fragment.super call.
        fragment.super(actionType);
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(fragment.getActivity());
        dialogBuilder
                .setMessage("Share as image or PDF?")
                .setPositiveButton("Image", fragment.shareDialogListener)
                .setNegativeButton("PDF", fragment.shareDialogListener);
        AlertDialog alert = dialogBuilder.create();
        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The gravity is set on the window attributes before show, which places the dialog at the
        // bottom centre.
        alert.getWindow().getAttributes().gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        alert.show();
    }
}
