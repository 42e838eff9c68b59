package app.scan.ui;

import android.view.WindowManager;
import android.widget.Toast;

/**
 * Shows the message as a long toast. A BadTokenException from a closed window is ignored.
 */
public class NoPictureSelectedToastAlt implements Runnable {

    public final CropFragment transformFragment;

    public NoPictureSelectedToastAlt(CropFragment transformFragment){
        this.transformFragment = transformFragment;
    }
    @Override
    public void run() {
        try{
            Toast.makeText(transformFragment.getActivity(), "No picture was selected", Toast.LENGTH_LONG).show();
        } catch (WindowManager.BadTokenException e) {
        }
    }
}
