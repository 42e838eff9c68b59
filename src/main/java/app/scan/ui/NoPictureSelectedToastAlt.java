/*
 * Runnable that shows a long "No picture was selected" toast over the crop fragment's activity. A
 * BadTokenException from an invalid window is caught and ignored.
 */
package app.scan.ui;

import android.view.WindowManager;
import android.widget.Toast;

public class NoPictureSelectedToastAlt implements Runnable {

    public final CropFragment fragment;

    public NoPictureSelectedToastAlt(CropFragment fragment){
        this.fragment = fragment;
    }
    @Override
    public void run() {
        try{
            Toast.makeText(fragment.getActivity(), "No picture was selected", Toast.LENGTH_LONG).show();
        } catch (WindowManager.BadTokenException e) {
        }
    }
}
