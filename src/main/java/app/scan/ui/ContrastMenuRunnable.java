/*
 * Puts the result screen into contrast editing when the popup's Contrast item is chosen: the Done
 * button and the slider bar become visible, while the top bar and the save button are hidden.
 * ActionListener's Contrast case undoes these four changes.
 */
package app.scan.ui;

import android.view.View;
import android.view.WindowManager;

public class ContrastMenuRunnable implements Runnable {
    final MoreOptionsMenuListener menuListener;

    public ContrastMenuRunnable(MoreOptionsMenuListener menuListener) {
        this.menuListener = menuListener;
    }

    @Override
    public void run() {
        try {
            menuListener.moreOptions.fragment.contrastDoneButton.setVisibility(View.VISIBLE);
            menuListener.moreOptions.fragment.contrastOptions.setVisibility(View.VISIBLE);
            menuListener.moreOptions.fragment.topBar.setVisibility(View.GONE);
            menuListener.moreOptions.fragment.saveButton.setVisibility(View.GONE);
        } catch (WindowManager.BadTokenException e) {
            // ignore
        }
    }
}
