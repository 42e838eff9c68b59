package app.scan.ui;

import android.view.WindowManager;
import android.widget.Toast;

/**
 * Shows the message as a long toast. A BadTokenException from a closed window is ignored.
 */
public class NoImageDetectedToast implements Runnable {

    public final CropFragment transformFragment;

    public NoImageDetectedToast(CropFragment transformFragment){
        this.transformFragment = transformFragment;
    }

    @Override
    public void run() {
        try{
            Toast.makeText(transformFragment.getActivity(), "No image detected for transformation", Toast.LENGTH_LONG).show();
        } catch (WindowManager.BadTokenException e) {
        }
    }
}
