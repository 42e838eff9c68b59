/*
 * Runnable that shows a long "No picture was selected" toast over a CropFragment's activity. It
 * shows the same message as CroppedPictureMissingToast.
 */
package app.scan.ui;

import android.view.WindowManager;
import android.widget.Toast;

public class PickedPictureMissingToast implements Runnable
{
    public final CropFragment fragment;

    /**
     * Stores the fragment; the toast appears only when run() executes.
     */
    public PickedPictureMissingToast(CropFragment cropFragment)
    {
        this.fragment=cropFragment;
    }

    @Override
    public void run() {
        try {
            // Uses the fragment's activity at the time run() executes; only BadTokenException is
            // caught.
            Toast.makeText(fragment.getActivity(), "No picture was selected", Toast.LENGTH_LONG).show();
        } catch (WindowManager.BadTokenException ignored) {}
    }
}
