/*
 * Runnable that shows a long "Error getting Image Uri." toast over the crop fragment's activity.
 * It ignores a BadTokenException if that window can't display the toast.
 */
package app.scan.ui;

import android.view.WindowManager;
import android.widget.Toast;

public class ImageUriErrorToast implements Runnable {

    public final CropFragment fragment;

    public ImageUriErrorToast(CropFragment fragment){
        this.fragment = fragment;
    }


    @Override
    public void run() {
        try {
            Toast.makeText(fragment.getActivity(), "Error getting Image Uri.", Toast.LENGTH_LONG).show();
        } catch (WindowManager.BadTokenException e) {
        }
    }
}
