package app.scan.ui;

import android.view.WindowManager;
import android.widget.Toast;

/*
 * Runnable PdfSavedToast() shows a toast that the image was saved as PDF and dismisses the progress of the fragment.
 * */
public class PdfSavedToast implements Runnable
{
    public final SaveFragment fragment;

    public PdfSavedToast(SaveFragment fragment)
    {
        this.fragment=fragment;
    }

    @Override
    public void run() {
        try {
            // The progress is dismissed only if the toast did not throw; a BadTokenException skips
            // dismissProgress().
            Toast.makeText(fragment.getActivity(), "Image saved as PDF", Toast.LENGTH_LONG).show();
            fragment.dismissProgress();
        } catch (WindowManager.BadTokenException ignored) {}
    }
}
