/*
 * Runnable that shows the short "Could not read picture" toast for the result fragment's activity.
 * A BadTokenException from a window that is gone is swallowed, so nothing appears.
 */
package app.scan.ui;

import android.view.WindowManager;
import android.widget.Toast;

public class CannotReadPictureToastAlt implements Runnable {

    public final ResultFragment fragment;

    public CannotReadPictureToastAlt(ResultFragment fragment){
        this.fragment = fragment;
    }

    @Override
    public void run() {
        try{
            Toast.makeText(fragment.getActivity(), "Could not read picture", Toast.LENGTH_SHORT).show();
        } catch (WindowManager.BadTokenException e) {
        }
    }
}
