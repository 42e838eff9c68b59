/*
 * Turns the user's chosen pictures into crop input for a CropFragment. When several pictures were
 * picked, each one is loaded and saved again, its new Uri is added to the scanned and display
 * lists, and the preview then opens at index 0. When one picture was picked, the Uri at the
 * fragment's selectedIndex is taken from either the picked or the cropped list and loaded. OpenCV
 * then searches it for the largest four-sided contour, and the extreme points of that contour
 * become the four crop corners. The preview bitmap, the crop view points and a shader paint are
 * then set on the fragment. The code reads and clears the shared ImageStore lists, so they must be
 * filled before run() is called.
 */
package app.scan.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.net.Uri;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import de.zallarex.document.qrcode.scanner.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.CvException;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.imgproc.Imgproc;

public class DocumentDetectionRunnable implements Runnable
{

    public final CropFragment fragment;

    public DocumentDetectionRunnable(CropFragment cropFragment)
    {
        this.fragment=cropFragment;
    }

    @Override
    public void run() {
        // getArguments() must be non-null here, and a missing selectedMultiple flag defaults to
        // false, which sends the fragment down the single-picture path.
        if (fragment.getArguments().getBoolean("selectedMultiple", false)) {
            /*
             ************ a) multiple pictures selected *******************+*/
            fragment.logger.log("readPicture: ScanFragment_init: multiple pictures selected");
            fragment.showProgress(fragment.getString(R.string.msg_transforming_start));
            for (int i = 0; i < ImageStore.pickedUris.size(); i++) {
                Bitmap bitmap = CropFragment.loadBitmap(fragment, ImageStore.pickedUris.get(i));
                if (bitmap == null) {
                    // A picture that can't be read is left out, and the user is told.
                    fragment.getActivity().runOnUiThread(new CannotReadPictureToast(fragment));
                    continue;
                }
                // Each readable picture is saved to a new Uri, and that Uri goes into both
                // scannedUris and displayUris.
                Uri imageUri = CropFragment.saveBitmapToUri(fragment, bitmap);
                ImageStore.scannedUris.add(imageUri);
                ImageStore.displayUris.add(imageUri);
                // Recycled right after saving to free pixel memory before the next load.
                bitmap.recycle();
            }
            // The progress shown before the loop is closed only after every picture is handled,
            // and then pickedUris is emptied, so only the saved copies in scannedUris and
            // displayUris remain.
            CropFragment.progressDialog.dismissAllowingStateLoss();
            ImageStore.pickedUris.clear();
            fragment.listener.previewPicture(0);
        } else {
            /*
             ************** b) one picture selected **********************/

            fragment.logger.log("readPicture: ScanFragment_getUri: argument integer: " + fragment.selectedIndex);
            // get the uri of the selected picture
            final Uri uri;
            // isCropping chooses the source list: pickedUris when it is set, croppedUris
            // otherwise. In both cases selectedIndex must be a valid index into the chosen list.
            if (ImageStore.isCropping) {
                if (ImageStore.pickedUris.size() > 0) {
                    uri = ImageStore.pickedUris.get(fragment.selectedIndex);
                } else {
                    //ErrorMessage
                    fragment.getActivity().runOnUiThread(new NoPictureSelectedToast(fragment));
                    fragment.logger.log("readPicture: ScanFragment_getUri: No picture was selected");
                    fragment.listener.previewPicture(0);
                    return;
                }
            } else {
                if (ImageStore.croppedUris.size() > 0) {
                    uri = ImageStore.croppedUris.get(fragment.selectedIndex);
                } else {
                    //ErrorMessage
                    fragment.getActivity().runOnUiThread(new NoPictureSelectedToastAlt(fragment));
                    fragment.logger.log("readPicture: ScanFragment_getUri: No picture was selected");
                    // With no cropped Uri there is nothing to show, so the activity is closed
                    // instead of falling back to the preview.
                    fragment.getActivity().finish();
                    return;
                }
            }

            // get the corresponding bitmap
            fragment.sourceBitmap = CropFragment.loadBitmap(fragment, uri);
            // detect edges in the bitmap using OpenCV
            if (fragment.sourceBitmap != null) {
                // Detection runs on a copy that is 500 pixels high, and scale is the ratio of the
                // original to that copy. For example, a 2000×1500 bitmap gives scale 3.0 and a
                // 666×500 copy, because the int cast truncates 2000/3.0.
                fragment.scale = fragment.sourceBitmap.getHeight() / 500.0;
                Bitmap bitmap = Bitmap.createScaledBitmap(fragment.sourceBitmap, (int) (fragment.sourceBitmap.getWidth() / fragment.scale), 500, false);
                Mat original = new Mat();
                Utils.bitmapToMat(bitmap, original);
                // The gray conversion and a 5×5 blur reduce noise before edge detection; a sigma
                // of 0 lets OpenCV derive the blur width from the kernel size.
                Imgproc.cvtColor(original, original, Imgproc.COLOR_RGBA2GRAY);
                Imgproc.GaussianBlur(original, original, new org.opencv.core.Size(5, 5), 0);
                Mat edges = new Mat(bitmap.getWidth(), bitmap.getHeight(), CvType.CV_8UC1);
                Mat modifiedImage = null;

                try {
                    // Canny uses hysteresis: gradients above 200 start edges, and gradients
                    // between 75 and 200 are kept only where they connect to those. A CvException
                    // is only logged, and the contour search below still runs on edges.
                    Imgproc.Canny(original, edges, 75.0, 200.0);
                } catch (CvException e) {
                    Log.d("readPicture", "OpenCV error: " + e);
                }

                Bitmap newBitmap = Bitmap.createBitmap(edges.cols(), edges.rows(), Bitmap.Config.RGB_565);

                // findContours receives a clone rather than the edge map itself. RETR_LIST returns
                // every contour without a hierarchy, and CHAIN_APPROX_SIMPLE keeps only the end
                // points of straight segments.
                modifiedImage = edges.clone();
                ArrayList<MatOfPoint> contours = new ArrayList<>();
                Imgproc.findContours(modifiedImage, contours, new Mat(), Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);
                try {
                    // The order comes from ContourAreaComparator. If a comparator breaks the sort
                    // contract, the sort can throw IllegalArgumentException; that is logged and
                    // the list is used in whatever order it then has.
                    Collections.sort(contours, new ContourAreaComparator(fragment));
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    fragment.logger.log("readPicture: ScanFragment_edgeDetection: illegal argument: " + e);
                }

                if (contours.size() > 5) {
                    // With more than five contours this keeps the first four and the last one. For
                    // example, with 8 contours the indices 4 to 6 are removed, leaving 0–3 and 7.
                    contours.subList(4, contours.size() - 1).clear();
                }
                int max_cont = -1;
                MatOfPoint2f approxCurve = new MatOfPoint2f();
                double maxArea = 0;
                List<MatOfPoint> largest_contours = new ArrayList<>();
                // A contour is accepted only if three things hold: its area beats the best
                // accepted area so far, its polygon approximation has exactly four vertices, and
                // its area exceeds 150. For example, areas of 900 with five vertices and then 600
                // with four vertices select the 600 one.
                for (int i = 0; i < contours.size(); i++) {
                    MatOfPoint points = contours.get(i);
                    double area = Imgproc.contourArea(contours.get(i));
                    if (maxArea < area) {
                        //Convert contours(i) from MatOfPoint to MatOfPoint2f
                        MatOfPoint2f contour2f = new MatOfPoint2f(points.toArray());
                        // The approximation tolerance is 2% of the closed perimeter, for example
                        // 20 pixels for a perimeter of 1000.
                        double approxDistance = Imgproc.arcLength(contour2f, true) * 0.02;
                        Imgproc.approxPolyDP(contour2f, approxCurve, approxDistance, true);
                        // Minimum size allowed for consideration
                        if (approxCurve.total() == 4 && area > 150.0) {
                            largest_contours.add(points);
                            maxArea = area;
                            max_cont = i;
                        }
                    }
                }

                if (max_cont != -1) {
                    // Corners are picked from every point of the chosen contour, not from its
                    // four-point approximation, and they are in the coordinates of the 500-high
                    // copy.
                    List<org.opencv.core.Point> cornerPoints = contours.get(max_cont).toList();
                    PointF topLeft = null;
                    PointF topRight = null;
                    PointF bottomRight = null;
                    PointF bottomLeft = null;
                    // Each corner keeps an extreme: topLeft the smallest x+y, bottomRight the
                    // largest x+y, topRight the largest x-y, bottomLeft the smallest x-y; e.g.
                    // (10,490) gives x+y 500, x-y -480.
                    topLeft = new PointF(10000, 10000);
                    topRight = new PointF(0, 100000);
                    bottomRight = new PointF(0, 0);
                    bottomLeft = new PointF(100000, 0);

                    for (org.opencv.core.Point corners : cornerPoints) {
                        float cornersX = (float) corners.x;
                        float cornersY = (float) corners.y;
                        //Condition for each of the 4 corners
                        if (cornersX + cornersY < topLeft.x + topLeft.y) {
                            topLeft = new PointF(cornersX, cornersY);
                        }
                        if (cornersX - cornersY > topRight.x - topRight.y) {
                            topRight = new PointF(cornersX, cornersY);
                        }
                        if (cornersX + cornersY > bottomRight.x + bottomRight.y) {
                            bottomRight = new PointF(cornersX, cornersY);
                        }
                        if (cornersX - cornersY < bottomLeft.x - bottomLeft.y) {
                            bottomLeft = new PointF(cornersX, cornersY);
                        }
                    }
                    //create array list of corners
                    fragment.cropPoints = new ArrayList<PointF>(4);
                    fragment.cropPoints.add(topLeft);
                    fragment.cropPoints.add(topRight);
                    fragment.cropPoints.add(bottomRight);
                    fragment.cropPoints.add(bottomLeft);
                } else {
                    // if no contour/ rectangle was found, take over the absolute points of the image
                    fragment.resetCropPoints();
                }
                // The Mats hold native memory outside the Java heap, so they are released here;
                // once detection is done, only the crop points are kept.
                original.release();
                edges.release();
                modifiedImage.release();
                approxCurve.release();

                fragment.logger.log("readPicture: ScanFragment_init: corner points: " + fragment.cropPoints);

                final int frameWidth = fragment.sourceFrame.getWidth();

                fragment.logger.log("readPicture: ScanFragment_scaledBitmap: scaledBitmap called");
                // This is the same ratio as before, recomputed with float division.
                fragment.scale = (float) fragment.sourceBitmap.getHeight() / 500;

                Matrix matrix = new Matrix();
                RectF source = new RectF(0, 0, fragment.sourceBitmap.getWidth(), fragment.sourceBitmap.getHeight());
                RectF dest = new RectF(0, 0, frameWidth, 500);
                // CENTER scales by the smaller of the two ratios, which keeps the aspect ratio,
                // and centres the result. For example, 2000×1500 fitted into a 1080×500 frame uses
                // min(0.54, 0.333), giving about 667×500.
                matrix.setRectToRect(source, dest, Matrix.ScaleToFit.CENTER);
                CropFragment.previewBitmap = Bitmap.createBitmap(fragment.sourceBitmap, 0, 0, fragment.sourceBitmap.getWidth(), fragment.sourceBitmap.getHeight(), matrix, true);
                fragment.cropView.setImageBitmap(CropFragment.previewBitmap);
                fragment.cropView.setPoints(fragment.cropPoints);
                matrix = new Matrix();
                // CLAMP repeats the preview's edge pixels wherever the shader samples outside the
                // bitmap, so the paint draws with the preview's own pixels.
                fragment.shader = new BitmapShader(CropFragment.previewBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                fragment.paint = new Paint();
                fragment.paint.setShader(fragment.shader);
                // The picked list is emptied once its picture is on screen.
                ImageStore.pickedUris.clear();
            } else {

                fragment.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //Load failed.
                        try {
                            // A BadTokenException, which is thrown when the activity window can no
                            // longer show the toast, is ignored.
                            Toast.makeText(fragment.getActivity(), "No image detected", Toast.LENGTH_SHORT).show();
                        } catch (WindowManager.BadTokenException e) {
                        }
                    }
                });
                fragment.logger.log("readPicture: ScanFragment_init: no picture detected");
                // With no loadable bitmap the crop cannot go on, so the activity is finished right
                // after the toast is posted.
                fragment.getActivity().finish();
            }
        }
    }
}
