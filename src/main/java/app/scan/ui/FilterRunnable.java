/*
 * Background step queued by FilterListener: converts the fragment's picture with OpenCV and stores
 * the result in currentBitmap. It posts FilterErrorRunnable on OutOfMemoryError and then
 * FilterDoneRunnable in every case. BW thresholds a gray copy of the current picture, while Gray
 * rebuilds from originalBitmap with the stored turns and flip.
 */
package app.scan.ui;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.View;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class FilterRunnable implements Runnable {

    final ResultFragment.FilterListener filterListener;
    final View view;

    public FilterRunnable(ResultFragment.FilterListener filterListener, View view) {
        this.filterListener = filterListener;
        this.view = view;
    }

    @Override
    public void run() {
        try {
            Mat localMat = new Mat();
            Utils.bitmapToMat(filterListener.fragment.currentBitmap, localMat);
            Mat localMatOut = new Mat(filterListener.fragment.currentBitmap.getHeight(), filterListener.fragment.currentBitmap.getWidth(), CvType.CV_8UC4);
            // cvtColor reallocates localMatOut as one 8-bit channel, so BW applied after Gray
            // works on an already gray picture.
            Imgproc.cvtColor(localMat, localMatOut, Imgproc.COLOR_RGBA2GRAY);
            Matrix orientMatrix = new Matrix();
            ResultFragment.resetAdjustments(filterListener.fragment);
            switch (filterListener.filter) {
                case "Gray":
                    try {
                        // Gray starts from the original, so an earlier BW result does not carry
                        // over.
                        filterListener.fragment.currentBitmap = filterListener.fragment.originalBitmap;
                        filterListener.fragment.mirrored = false;
                        // Quarter turns: rotation 3 gives a 270 degree turn.
                        orientMatrix.preRotate(filterListener.fragment.rotation * 90);

                        // Reapply the current rotation to the original picture
                        filterListener.fragment.currentBitmap = Bitmap.createBitmap(filterListener.fragment.currentBitmap, 0, 0, filterListener.fragment.currentBitmap.getWidth(), filterListener.fragment.currentBitmap.getHeight(), orientMatrix, true);
                        // An odd flipCount means the shown picture is mirrored: after 3 flips the
                        // original is mirrored once here, after 2 not at all.
                        if (filterListener.fragment.flipCount % 2 != 0 && !filterListener.fragment.mirrored) {
                            filterListener.fragment.currentBitmap = ResultFragment.flipHorizontally(filterListener.fragment, filterListener.fragment.currentBitmap);
                            filterListener.fragment.mirrored = true;
                        }

                        Utils.bitmapToMat(filterListener.fragment.currentBitmap, localMat);
                        Imgproc.cvtColor(localMat, localMatOut, Imgproc.COLOR_RGBA2GRAY);
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                        filterListener.fragment.dismissProgress();
                    }
                    Imgproc.cvtColor(localMatOut, localMatOut, Imgproc.COLOR_GRAY2RGBA, 4);
                    // Back to four channels. The new bitmap takes the matrix size, so width and
                    // height swapped by a turn carry over.
                    filterListener.fragment.currentBitmap = Bitmap.createBitmap(localMatOut.width(), localMatOut.height(), Bitmap.Config.RGB_565);
                    break;
                case "BW":
                    // A pixel becomes 255 when it is above its 15x15 mean minus 40, else 0: a
                    // pixel of 100 in an area averaging 130 beats 90 and turns white.
                    Imgproc.adaptiveThreshold(localMatOut, localMatOut, 255, Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY, 15, 40);
                    filterListener.fragment.currentBitmap = Bitmap.createBitmap(localMatOut.width(), localMatOut.height(), Bitmap.Config.RGB_565);
                    break;
            }
            Utils.matToBitmap(localMatOut, filterListener.fragment.currentBitmap);
            localMatOut.release();
            localMat.release();
        } catch (OutOfMemoryError e) {
            filterListener.fragment.getActivity().runOnUiThread(new FilterErrorRunnable(this, e));
        }
        filterListener.fragment.getActivity().runOnUiThread(new FilterDoneRunnable(this));
    }

}
