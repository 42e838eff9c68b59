/*
 * Opens the system picker for a directory tree through the fragment's activity, then puts the
 * current ScanActivity.pdfStorageUri into the fragment's path text. If no app can handle the
 * picker, the user sees a long toast on the UI thread and the failure is logged.
 */
package app.scan.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import de.zallarex.document.qrcode.scanner.ScanActivity;

// called when the user clicks on the "Change Directory" button
public class ChooseFolderClickListener implements View.OnClickListener {

    public final SaveFragment fragment;

    public ChooseFolderClickListener(SaveFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        try {
            // Request code 3 lets the activity recognise the picker's result. The call returns at
            // once, so the next line shows the uri that was set before any choice is made.
            fragment.getActivity().startActivityForResult(intent, 3);
            fragment.directoryPathText.setText(ScanActivity.pdfStorageUri.toString());
        } catch (ActivityNotFoundException e) {
            fragment.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A BadTokenException means the window can no longer show the toast, so it is
                    // dropped here instead of crashing the click.
                    try {
                        Toast.makeText(fragment.getActivity(), "Choosing Directory failed", Toast.LENGTH_LONG).show();
                    } catch (WindowManager.BadTokenException ignored) {
                    }
                }
            });
            fragment.logger.log("SaveFragment_shareFile: Sharing the image failed");
        }
    }
}
