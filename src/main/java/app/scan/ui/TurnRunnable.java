/*
 * Turns the current picture a quarter turn clockwise in the background for TurnListener and keeps
 * the fragment's rotation count in step. On OutOfMemoryError it posts TurnErrorRunnable, then
 * TurnDoneRunnable in every case.
 */
package app.scan.ui;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.View;

public class TurnRunnable implements Runnable {
    final ResultFragment.TurnListener turnListener;
    final View view;

    public TurnRunnable(ResultFragment.TurnListener turnListener, View view) {
        this.turnListener = turnListener;
        this.view = view;
    }

    @Override
    public void run() {
        try {
            Matrix orientMatrix = new Matrix();
            orientMatrix.preRotate(90);
            // Yields a bitmap with width and height swapped, so 800x600 becomes 600x800; the
            // source bitmap object is not altered.
            turnListener.fragment.currentBitmap = Bitmap.createBitmap(turnListener.fragment.currentBitmap, 0, 0, turnListener.fragment.currentBitmap.getWidth(), turnListener.fragment.currentBitmap.getHeight(), orientMatrix, true);
            turnListener.fragment.rotation++;
            // Keeps rotation within 0 to 3: the fourth turn wraps 3 back to 0.
            if (turnListener.fragment.rotation == 4)
                turnListener.fragment.rotation = 0;
        } catch (OutOfMemoryError e) {
            turnListener.fragment.getActivity().runOnUiThread(new TurnErrorRunnable(this, e));
        }
        turnListener.fragment.getActivity().runOnUiThread(new TurnDoneRunnable(this));
    }
}
