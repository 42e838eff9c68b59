/*
 * Runnable that shows a long "No picture was selected" toast over a CropFragment's activity, so it
 * can be posted to the UI thread.
 */
package app.scan.ui;

import android.view.WindowManager;
import android.widget.Toast;

public class CroppedPictureMissingToast implements Runnable
{
    public final CropFragment fragment;

    /**
     * Keeps only the fragment; nothing is shown until run() is called.
     */
    public CroppedPictureMissingToast(CropFragment cropFragment)
    {
        this.fragment=cropFragment;
    }

    @Override
    public void run() {
        try {
            // Looks up the fragment's activity when run() executes; only a BadTokenException is
            // caught.
            Toast.makeText(fragment.getActivity(), "No picture was selected", Toast.LENGTH_LONG).show();
        } catch (WindowManager.BadTokenException ignored) {}
    }
}
