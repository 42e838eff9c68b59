/*
 * UI-thread runnable that swaps the save fragment's progress dialog for one naming scanned_images/
 * followed by imageName, and shows a long "Image saved" toast.
 */
package app.scan.ui;

import android.view.WindowManager;
import android.widget.Toast;

public class ImageSavedRunnable implements Runnable
{
    public final SaveFragment fragment;
    public final String imageName;

    public ImageSavedRunnable(SaveFragment fragment, String imageName)
    {
        this.fragment = fragment;
        this.imageName = imageName;
    }

    @Override
    public void run()
    {
        // A BadTokenException from any of these calls is caught and ignored.
        try {
            this.fragment.dismissProgress();
            this.fragment.showProgress(String.format("Image saved to: scanned_images/%s", imageName));
            Toast.makeText(this.fragment.getActivity(), "Image saved", Toast.LENGTH_LONG).show();
        }
        catch (WindowManager.BadTokenException e) {}
    }
}
