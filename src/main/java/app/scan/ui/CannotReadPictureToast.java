/*
 * Runnable that shows a short "Could not read picture" toast over the crop fragment's activity. It
 * ignores a BadTokenException when that window can no longer host the toast.
 */
package app.scan.ui;

import android.view.WindowManager;
import android.widget.Toast;

public class CannotReadPictureToast implements Runnable {

    public final CropFragment fragment;

    public CannotReadPictureToast(CropFragment fragment){
        this.fragment = fragment;
    }

    @Override
    public void run() {
        try {
            Toast.makeText(fragment.getActivity(), "Could not read picture", Toast.LENGTH_SHORT).show();
        } catch (WindowManager.BadTokenException e) {
        }
    }
}
