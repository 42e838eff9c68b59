/*
 * Supplies a ViewSwitcher with the views it alternates between: each makeView call builds a fresh
 * ImageView in the preview fragment's activity.
 */
package app.scan.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

public class ImageViewFactory implements ViewSwitcher.ViewFactory
{
    public final PreviewFragment fragment;

    public ImageViewFactory(PreviewFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public View makeView()
    {
        return new ImageView(this.fragment.getActivity());
    }
}
