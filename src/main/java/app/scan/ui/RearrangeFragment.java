/*
 * Fragment that shows each display image as a thumbnail in a grid and passes taps to a click
 * listener, which swaps pictures in the shared lists.
 */
package app.scan.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import de.zallarex.document.qrcode.scanner.R;

public class RearrangeFragment extends Fragment {
	public GridView gridView;
	public View rootView;
    /**
     * -1 means no picture is chosen yet. The click listener stores the first tapped position here
     * and resets it to -1 after the swap.
     */
    public int selectedPosition = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_rearrange, null);

        gridView = rootView.findViewById(R.id.gridview);
        gridView.setAdapter(new ThumbnailAdapter(getActivity()));

        gridView.setOnItemClickListener(new RearrangeItemClickListener(this));

        return rootView;
    }

}
