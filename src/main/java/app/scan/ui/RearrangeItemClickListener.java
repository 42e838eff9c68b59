/*
 * Click handler for the rearrange grid that works in two taps. The first tap records a position
 * and highlights it. The second swaps that position with the newly tapped one in all four shared
 * lists, clears the selection and rebuilds the grid.
 */
package app.scan.ui;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.AdapterView;

import de.zallarex.document.qrcode.scanner.R;

import java.util.Collections;

public class RearrangeItemClickListener implements AdapterView.OnItemClickListener {

    public final RearrangeFragment rearrangeFragment;

    public RearrangeItemClickListener(RearrangeFragment rearrangeFragment) {
        this.rearrangeFragment = rearrangeFragment;
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3) {

        if (rearrangeFragment.selectedPosition < 0) {
            // first position selected
            rearrangeFragment.selectedPosition = position;
            // The selector drawable marks the chosen cell until the second tap replaces it with a
            // transparent one.
            rearrangeFragment.gridView.setSelector(R.drawable.selector);
        } else {
            // second position selected > rearrange
            Collections.swap(ImageStore.displayUris, rearrangeFragment.selectedPosition, position);
            Collections.swap(ImageStore.scannedUris, rearrangeFragment.selectedPosition, position);
            Collections.swap(ImageStore.croppedUris, rearrangeFragment.selectedPosition, position);
            Collections.swap(ImageStore.uriStrings, rearrangeFragment.selectedPosition, position);
            // mark no position selected
            rearrangeFragment.selectedPosition = -1;
            // remove the selection highlight
            rearrangeFragment.gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));

            // refresh the grid view and adapter
            rearrangeFragment.gridView.setAdapter(new ThumbnailAdapter(rearrangeFragment.getActivity()));
            // A new adapter reads the swapped display list when the grid asks for views, so each
            // thumbnail appears at its new position.
            rearrangeFragment.gridView.deferNotifyDataSetChanged();
        }
    }
}
