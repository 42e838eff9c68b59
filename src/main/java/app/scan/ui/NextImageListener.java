/*
 * Click handler that moves the preview fragment forward one image by incrementing its currentIndex
 * and showing the image at that position in its imageSwitcher. At the last entry of displayUris,
 * it leaves the index unchanged and shows a toast pointing to the Add button instead.
 */
package app.scan.ui;

import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

public class NextImageListener implements View.OnClickListener
{
    public final PreviewFragment fragment;

    public NextImageListener(PreviewFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v)
    {
        // The bound is displayUris's size: with 3 entries, index 1 moves to 2, while index 2 gets
        // the toast.
        if ((this.fragment.currentIndex + 1) < ImageStore.displayUris.size())
        {
            this.fragment.currentIndex++;
            if (!ImageStore.displayUris.isEmpty())
            {
                this.fragment.imageSwitcher.setImageURI(ImageStore.displayUris.get(this.fragment.currentIndex));
            }
            else
            {
                this.fragment.imageSwitcher.setImageURI(ImageStore.scannedUris.get(this.fragment.currentIndex));
            }
        }
        else
        {
            // runOnUiThread runs the toast immediately when called on the UI thread, as a click
            // handler is, and otherwise posts it.
            this.fragment.getActivity().runOnUiThread(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                Toast.makeText(NextImageListener.this.fragment.getActivity(), "Press 'Add' to add a new image", Toast.LENGTH_SHORT).show();
                            }
                            catch (WindowManager.BadTokenException e) {}
                        } // run
                    }
            );
        }
    }
}
