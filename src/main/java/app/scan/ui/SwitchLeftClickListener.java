/*
 * Click handler for the preview's left arrow. It moves the fragment's shared index back by one and
 * shows that picture; at the first picture it shows a toast suggesting 'Add' instead.
 */
package app.scan.ui;

import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

public class SwitchLeftClickListener implements View.OnClickListener {

    public final PreviewFragment previewFragment;

    public SwitchLeftClickListener(PreviewFragment previewFragment){
        this.previewFragment = previewFragment;
    }
    @Override
    public void onClick(View v) {
        if (previewFragment.currentIndex > 0) {
            previewFragment.currentIndex--;
            // The display list is used first; the scanned list is read at the same index only when
            // the display list is empty.
            if (!ImageStore.displayUris.isEmpty())
                previewFragment.imageSwitcher.setImageURI(ImageStore.displayUris.get(previewFragment.currentIndex));
            else
                previewFragment.imageSwitcher.setImageURI(ImageStore.scannedUris.get(previewFragment.currentIndex));
        } else {
            previewFragment.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    try{
                        Toast.makeText(previewFragment.getActivity(), "Press 'Add' to add a new image", Toast.LENGTH_SHORT).show();
                    } catch (WindowManager.BadTokenException e) {
                    }
                }
            });
        }
    }
}
