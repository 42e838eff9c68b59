/*
 * Grid adapter that reads the static display URI list directly for its count, items and views at
 * each call. After the list changes, a new adapter is set, as the rearrange listener does.
 */
package app.scan.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

public class ThumbnailAdapter extends BaseAdapter {
    public Context context;

    public ThumbnailAdapter(Context context) {
        this.context = context;
    }

    public int getCount() {
        return ImageStore.displayUris.size();
    }

    public Object getItem(int position) {
        return ImageStore.displayUris.get(position);
    }

    public long getItemId(int position) {
        // The position is used as the id, so ids follow list order, not the picture.
        return position;
    }

    // create a new ImageView for each item referenced by the Adapter
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        if (convertView == null) {
            // if it's not recycled, initialize some attributes
            imageView = new ImageView(context);
            // Each new cell fills the column width and is a fixed 400 pixels tall.
            imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 400));
            imageView.setMaxHeight(300);
            imageView.setPadding(8, 8, 8, 8);
        } else {
            imageView = (ImageView) convertView;
        }
        // A recycled view keeps its size settings and only gets a new image, so a reused cell
        // shows the picture for its new position.
        imageView.setImageURI(ImageStore.displayUris.get(position));
        return imageView;
    }
}
