/*
 * Runnable that shows a long "No picture found" toast for the result fragment's activity. It
 * swallows a BadTokenException when the window is no longer valid.
 */
package app.scan.ui;

import android.view.WindowManager;
import android.widget.Toast;

public class NoPictureFoundToast implements Runnable {

    public final ResultFragment fragment;

    public NoPictureFoundToast(ResultFragment fragment){
        this.fragment = fragment;
    }

    @Override
    public void run() {
        try{
            Toast.makeText(fragment.getActivity(), "No picture found", Toast.LENGTH_LONG).show();
        } catch (WindowManager.BadTokenException e) {
        }
    }
}
