package app.scan.ui;

import android.view.WindowManager;
import android.widget.Toast;

/**
 * Shows the message as a short toast. A BadTokenException from a closed window is ignored.
 */
public class CannotReadPictureToastAlt implements Runnable {

    public final ResultFragment previewFragment;

    public CannotReadPictureToastAlt(ResultFragment previewFragment){
        this.previewFragment = previewFragment;
    }

    @Override
    public void run() {
        try{
            Toast.makeText(previewFragment.getActivity(), "Could not read picture", Toast.LENGTH_SHORT).show();
        } catch (WindowManager.BadTokenException e) {
        }
    }
}
