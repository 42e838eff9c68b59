/*
 * Dispatches choices from the More options popup. Contrast and Watermark post their runnables to
 * the UI thread; Flip opens the progress dialog and queues FlipMenuRunnable in the background. The
 * listener keeps the MoreOptionsListener, through which the runnables reach the fragment, and the
 * clicked view, which FlipMenuErrorRunnable uses to reopen the popup.
 */
package app.scan.ui;

import android.os.AsyncTask;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import de.zallarex.document.qrcode.scanner.R;

public class MoreOptionsMenuListener implements PopupMenu.OnMenuItemClickListener {

    final ResultFragment.MoreOptionsListener moreOptions;
    final View view;

    public MoreOptionsMenuListener(ResultFragment.MoreOptionsListener moreOptionsListener, View view) {
        this.moreOptions = moreOptionsListener;
        this.view = view;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // Items are matched on their title text, so a title must read exactly Contrast, Watermark
        // or Flip to act.
        switch ((String) menuItem.getTitle()) {
            case "Contrast":
                moreOptions.fragment.getActivity().runOnUiThread(new ContrastMenuRunnable(this));
                break;
            case "Watermark":
                moreOptions.fragment.getActivity().runOnUiThread(new WatermarkMenuRunnable(this));
                break;
            case "Flip":
                moreOptions.fragment.showProgress(moreOptions.fragment.getResources().getString(R.string.msg_turning_picture));
                moreOptions.fragment.logger.debug("readPicture: ResultFragment_flipCWButton: button clicked");
                AsyncTask.execute(new FlipMenuRunnable(this));
                break;
        }
        // Returns true even when no title matched, so the click always counts as handled.
        return true;
    }
}
