/*
 * Lets the user mark four corners of a document on a picture and turns that quadrilateral into an
 * upright rectangular image with OpenCV. The crop view holds corners in its own coordinates, and
 * WarpTask multiplies them by scale to get source-bitmap pixels. It then warps sourceBitmap, saves
 * the result through MediaStore and writes the new Uri into the shared ImageStore lists, either at
 * selectedIndex or appended. resetCropPoints builds the default corners, so sourceBitmap and scale
 * must be set before a reset or a scan. The static helpers take the fragment to reach its
 * activity, logger, selectedIndex and listener.
 */
package app.scan.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import de.zallarex.document.qrcode.scanner.CropImageView;
import de.zallarex.document.qrcode.scanner.R;
import de.zallarex.document.qrcode.scanner.ScanActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

import logging.AppLogger;

/**
 * Fragment containing the crop function
 */
public class CropFragment extends Fragment

{
    /**
     * Static, so the dialog that showProgress opens in onPreExecute is the one onPostExecute
     * dismisses; each showProgress call replaces the stored reference.
     */
    public static ProgressDialogFragment progressDialog;
    public View rootView;
    public CropImageView cropView;
    public FrameLayout sourceFrame;

    public Paint paint;
    public BitmapShader shader;

    /**
     * Source bitmap
     */
    public Bitmap sourceBitmap;

    /**
     * Result bitmap
     */
    public Bitmap resultBitmap;

    /**
     * Preview image
     */
    public static Bitmap previewBitmap;

    /**
     * Callback interface
     */
    public PreviewListener listener;

    /**
     * Factor from crop-view coordinates to source-bitmap pixels: a corner at (100, 50) with scale
     * 2.0 lands on pixel (200, 100).
     */
    public double scale;
    /**
     * Position in the ImageStore lists that a scan replaces and a load reads; -1 when the
     * arguments carry no "selectedImage" entry.
     */
    public int selectedIndex;
    public AppLogger logger;
    /**
     * Four corners in crop-view coordinates, ordered top-left, top-right, bottom-right,
     * bottom-left.
     */
    public List<PointF> cropPoints;

    public CropFragment()
    {

    }

    /**
     * The host activity must implement PreviewListener, otherwise the cast throws
     * ClassCastException while attaching.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        this.listener = (PreviewListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_scan, null);

        logger = AppLogger.getInstance();
        PreferenceManager.getDefaultSharedPreferences(ScanActivity.appContext).edit();

        // getArguments() must be non-null here, so arguments have to be set before the fragment is
        // shown.
        selectedIndex = getArguments().getInt("selectedImage", -1);

        Button scanButton = (Button) rootView.findViewById(R.id.scanButton);
        scanButton.setOnClickListener(new ScanClickListener());

        Button resetButton = (Button) rootView.findViewById(R.id.resetButton);
        resetButton.setOnClickListener(new ResetClickListener());

        cropView = (CropImageView) rootView.findViewById(R.id.sourceImageView);
        sourceFrame = (FrameLayout) rootView.findViewById(R.id.sourceFrame);

        // View.post queues the runnable on the UI thread, so it runs only after this method has
        // returned the view.
        sourceFrame.post(new DocumentDetectionRunnable(this));

        return rootView;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Destroying this fragment also closes its host activity.
        getActivity().finish();
    }

    /**
     * Starts a new warp with the corners the crop view currently holds; each click starts another
     * task.
     */
    public class ScanClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            List<PointF> points = cropView.getPoints();
            new WarpTask(points).execute();
        }
    }

    public class ResetClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // Rebuilds the default corners from sourceBitmap and scale, then hands the new list to
            // the crop view.
            resetCropPoints();
            cropView.setPoints(cropPoints);
        }
    }



    /**
     * onPreExecute opens the progress dialog, doInBackground builds, saves and registers the
     * cropped bitmap off the UI thread, and onPostExecute recycles it and dismisses the dialog.
     * The points list must hold at least four corners in top-left, top-right, bottom-right,
     * bottom-left order.
     */
    public class WarpTask extends AsyncTask<Void, Void, Bitmap>
    {
        public List<PointF> points;

        public WarpTask(List<PointF> points)
        {
            this.points = points;
        }

        @Override
        public void onPreExecute()
        {
            super.onPreExecute();

            showProgress(getString(R.string.msg_transforming_start));
        }

        @Override
        public Bitmap doInBackground(Void... params)
        {
            Bitmap bmp = sourceBitmap;

            // Indices 0 to 3 are read as top-left, top-right, bottom-right and bottom-left, the
            // order resetCropPoints produces; multiplying by scale gives source pixels.
            Point tl = new Point(points.get(0).x * scale, points.get(0).y * scale);
            Point tr = new Point(points.get(1).x * scale, points.get(1).y * scale);
            Point br = new Point(points.get(2).x * scale, points.get(2).y * scale);
            Point bl = new Point(points.get(3).x * scale, points.get(3).y * scale);

            logger.log("readPicture: Detected points: TL - " + tl + ", TR - " + tr + ", BR - " + br + ", BL - " + bl);

            // Push corners apart when they are too close to each other
            if ((euclideanDistance(tl, tr) < 30) || (euclideanDistance(tl, br) < 30) || (euclideanDistance(tl, bl) < 30))
            {
                // The 30 threshold and the 500 shift are in source pixels: if tl at (400, 300) is
                // too close to another corner, it moves to (-100, -200), up and left.
                tl = new Point(tl.x - 500, tl.y - 500);
            }

            if ((euclideanDistance(tr, br) < 30) || (euclideanDistance(tr, bl) < 30))
            {
                // tr moves right and up by 500, so x grows and y shrinks.
                tr = new Point(tr.x + 500, tr.y - 500);
            }

            if ((euclideanDistance(br, bl) < 30))
            {
                // br moves right and down by 500; bl is never moved, and each corner is shifted at
                // most once.
                br = new Point(br.x + 500, br.y + 500);
            }

            // Width takes the longer of the left and right edges, and height the longer of the top
            // and bottom edges: tl (0, 0), tr (800, 0), br (800, 1000), bl (0, 1000) give
            // resultWidth 1000 and resultHeight 800.
            int resultWidth = (int) Math.max(euclideanDistance(tl, bl), euclideanDistance(tr, br));
            int resultHeight = (int) Math.max(euclideanDistance(bl, br), euclideanDistance(tl, tr));

            // The map below transposes the page: resultWidth is its vertical extent, so it may not
            // exceed the source's height, and resultHeight may not exceed the source's width.
            if (resultHeight > sourceBitmap.getWidth())
            {
                resultHeight = sourceBitmap.getWidth();
            }

            if (resultWidth > sourceBitmap.getHeight())
            {
                resultWidth = sourceBitmap.getHeight();
            }

            Mat srcMat = new Mat();

            try
            {
                // Convert source bitmap to Mat
                Utils.bitmapToMat(bmp, srcMat);
            }
            catch (IllegalArgumentException e)
            {
                e.printStackTrace();
                // Report error
                logger.log("readPicture: ScanFragment_warp: Illegal Argument Exception");
                logger.logException(e);

                // doInBackground runs off the UI thread, so the toast is posted through
                // runOnUiThread.
                getActivity().runOnUiThread(new NoImageDetectedToast(CropFragment.this));
            }

            // resultHeight rows by resultWidth columns, with four 8-bit channels like the RGBA Mat
            // that bitmapToMat fills.
            Mat boundingMat = new Mat(resultHeight, resultWidth, CvType.CV_8UC4);

            // getPerspectiveTransform takes exactly four point pairs as 32-bit float two-channel
            // Mats, hence the two 4x1 CV_32FC2 Mats.
            Mat startM = new Mat(4, 1, CvType.CV_32FC2);
            Mat endM = new Mat(4, 1, CvType.CV_32FC2);
            // Source corners go in the order tl, bl, br, tr and map to (0, 0), (W-1, 0), (W-1,
            // H-1), (0, H-1), so the page's left edge becomes the top row; in the example above,
            // tl goes to (0, 0) and bl to (999, 0).
            startM.put(0, 0, tl.x, tl.y, bl.x, bl.y, br.x, br.y, tr.x, tr.y);
            endM.put(0, 0, 0.0, 0.0, resultWidth - 1, 0.0, resultWidth - 1, resultHeight - 1, 0.0, resultHeight - 1);

            Mat transform = Imgproc.getPerspectiveTransform(startM, endM);
            Imgproc.warpPerspective(srcMat, boundingMat, transform, new Size(resultWidth, resultHeight));
            // flipCode 0 mirrors the rows about the horizontal axis.
            Core.flip(boundingMat, boundingMat, 0);

            logger.log("readPicture: ScanFragment_warp: result width: " + resultWidth + ", ScanFragment_warp: result height: " + resultHeight);

            // matToBitmap needs a bitmap of exactly the Mat's size; RGB_565 drops the alpha
            // channel.
            Bitmap bounding = Bitmap.createBitmap(boundingMat.width(), boundingMat.height(), Bitmap.Config.RGB_565);
            Utils.matToBitmap(boundingMat, bounding);

            Matrix matrix = new Matrix();

            // The transposing map and the flip leave the page turned 90 degrees counter-clockwise,
            // so every result, square or not, is turned back by 90 degrees.
            matrix.preRotate(90);

            // The rotation swaps the sides, so the example's 1000 by 800 warp becomes an 800 by
            // 1000 bitmap, matching the page's 800-pixel top edge and 1000-pixel side edges.
            resultBitmap = Bitmap.createBitmap(bounding, 0, 0, resultWidth, resultHeight, matrix, true);

            // Mats wrap native memory, so each is released explicitly; the unrotated bitmap is
            // recycled once the rotated copy exists.
            srcMat.release();
            boundingMat.release();
            startM.release();
            endM.release();
            transform.release();
            bounding.recycle();

            Bitmap dst = resultBitmap;

            // Saving also records the Uri string in ImageStore.uriStrings; the returned Uri is
            // written into the lists below.
            Uri uri = saveBitmapToUri(CropFragment.this, dst);

            // While cropping, every result is appended to both lists; otherwise an index inside
            // scannedUris is overwritten and any larger one appends. With 3 entries, index 1 is
            // replaced and index 3 is added.
            if (ImageStore.isCropping)
            {
                ImageStore.scannedUris.add(uri);
                ImageStore.displayUris.add(uri);
            }
            else
            {
                if (selectedIndex < ImageStore.scannedUris.size())
                {
                    ImageStore.scannedUris.set(selectedIndex, uri);
                    ImageStore.displayUris.set(selectedIndex, uri);
                }
                else
                {
                    ImageStore.scannedUris.add(uri);

                    // In this branch displayUris is appended to only when it exists.
                    if (ImageStore.displayUris != null)
                    {
                        ImageStore.displayUris.add(uri);
                    }
                }
            }

            // This call is made from doInBackground, off the UI thread.
            listener.previewPicture(selectedIndex);

            // The picked sources and this fragment's corner list are emptied after the result is
            // stored; a later reset creates a fresh list.
            ImageStore.pickedUris.clear();
            cropPoints.clear();

            // Same object as resultBitmap, which onPostExecute recycles.
            return dst;
        }

        /**
         * Runs on the UI thread; after the recycle, neither result nor resultBitmap may be drawn.
         * dismissAllowingStateLoss closes the dialog even after the activity has saved its state.
         */
        @Override
        public void onPostExecute(Bitmap result)
        {
            super.onPostExecute(result);
            result.recycle();
            progressDialog.dismissAllowingStateLoss();
        }
    }

    /**
     * Default corners sit 100 / scale units inside a preview that is sourceWidth / scale wide and
     * 500 high. With a 2000-pixel-wide source and scale 2, left and top are 50, right is 950 and
     * bottom is 450.
     */
    public final void resetCropPoints()
    {
        RectF boundingRect = new RectF();

        Bitmap preview = Bitmap.createScaledBitmap(sourceBitmap, (int) (sourceBitmap.getWidth() / scale), 500, false);
        boundingRect.right = (int) (preview.getWidth() - (100 / scale));

        preview = Bitmap.createScaledBitmap(sourceBitmap, (int) (sourceBitmap.getWidth() / scale), 500, false);
        boundingRect.bottom = (int) (preview.getHeight() - (100 / scale));

        // The int cast truncates: scale 3 gives 33, not 33.3.
        boundingRect.top = (int) (100 / scale);
        boundingRect.left = (int) (100 / scale);

        // Flattened as x, y pairs in the corner order WarpTask reads.
        float[] points = {
                boundingRect.left, boundingRect.top,        // Top-left
                boundingRect.right, boundingRect.top,       // Top-right
                boundingRect.right, boundingRect.bottom,    // Bottom-right
                boundingRect.left, boundingRect.bottom};    // Bottom-left

        cropPoints = new ArrayList<PointF>(4);
        cropPoints.add(new PointF(points[0], points[1]));
        cropPoints.add(new PointF(points[2], points[3]));
        cropPoints.add(new PointF(points[4], points[5]));
        cropPoints.add(new PointF(points[6], points[7]));
    }

    /**
     * Evaluates the Euclidean distance between two points.
     *
     * @param a The first point.
     * @param b The second point.
     * @return The distance.
     */
    public double euclideanDistance(Point a, Point b)
    {
        double result = 0;

        try
        {
            Point diff = new Point(a.x - b.x, a.y - b.y);

            // Example: (0, 0) and (3, 4) give 5.
            result = Math.sqrt(Math.pow(diff.x, 2) + Math.pow(diff.y, 2));
        }
        catch(Exception e)
        {
            // A failing input such as a null point is only reported, and the method returns 0,
            // which WarpTask treats as closer than 30.
            System.err.println("Something went wrong in euclideanDistance function: " + e.getMessage());
        }

        return result;
    }

    /**
     * Loads a picture from the given URI
     *
     * @param fragment Fragment the picture is loaded for
     * @param pictureUri Uri of the image to scan
     * @return Bitmap created from the URI, or without one from the picture at selectedIndex of
     * pickedUris (cropping) or croppedUris; null if there is none
     */
    public static Bitmap loadBitmap(CropFragment fragment, Uri pictureUri)
    {
        // Returns null when no picture is found or when reading it throws IOException.
        Bitmap bitmap = null;

        try
        {
            if (pictureUri != null)
            {
                bitmap = MediaStore.Images.Media.getBitmap(fragment.getActivity().getContentResolver(), pictureUri);
            }
            else
            {
                if (ImageStore.isCropping)
                {
                    Uri uri;
                    if (ImageStore.pickedUris.size() > 0)
                    {
                        // Only emptiness is checked, so selectedIndex must be a valid position in
                        // pickedUris.
                        uri = ImageStore.pickedUris.get(fragment.selectedIndex);
                        bitmap = MediaStore.Images.Media.getBitmap(fragment.getActivity().getContentResolver(), uri);
                    }
                    else
                    {
                        fragment.getActivity().runOnUiThread(new PickedPictureMissingToast(fragment));
                        // Report error
                        fragment.logger.log("readPicture: ScanFragment_getUri: No picture was selected");
                        // With no picked pictures, the host previews index 0 and null is returned.
                        fragment.listener.previewPicture(0);
                    }
                }
                else
                {
                    Uri uri;
                    if (ImageStore.croppedUris.size() > 0)
                    {
                        // The same rule holds for croppedUris: it must be non-empty and hold
                        // selectedIndex.
                        uri = ImageStore.croppedUris.get(fragment.selectedIndex);
                        bitmap = MediaStore.Images.Media.getBitmap(fragment.getActivity().getContentResolver(), uri);
                    }
                    else
                    {
                        fragment.getActivity().runOnUiThread(new CroppedPictureMissingToast(fragment));
                        // Report error
                        fragment.logger.log("readPicture: ScanFragment_getUri: No picture was selected");

                        // Here the host activity is closed instead, and null is still returned.
                        fragment.getActivity().finish();
                    }
                }
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Inserts the bitmap into MediaStore, records its Uri string in ImageStore.uriStrings and
     * returns it parsed; the title is the current time in milliseconds followed by "_temp".
     */
    public static Uri saveBitmapToUri(CropFragment fragment, final Bitmap bitmap)
    {
        // Insert bitmap into MediaStore to get URI of image
        String timestamp = new Date().getTime() + "_temp";
        // insertImage returns the new row's Uri as a string, or null when the insert fails.
        String result = MediaStore.Images.Media.insertImage(fragment.getActivity().getContentResolver(), bitmap, timestamp, null);

        Uri uri = null;
        try
        {
            // uriStrings is created on the first save.
            if (ImageStore.uriStrings == null)
            {
                ImageStore.uriStrings = new ArrayList<String>();
                fragment.logger.log("readPicture: ScanFragment_getUriForBitmap: temp picture array created");
            }

            // When an existing entry is re-saved outside cropping, its earlier image is deleted
            // before the slot is reused: content Uris through the resolver, file Uris from disk.
            if (ImageStore.isCropping == false && fragment.selectedIndex < ImageStore.uriStrings.size())
            {
                if (ImageStore.uriStrings.get(fragment.selectedIndex).contains("content://"))
                {
                    fragment.getActivity().getContentResolver().delete(Uri.parse(ImageStore.uriStrings.get(fragment.selectedIndex)), null, null);
                }
                else if (ImageStore.uriStrings.get(fragment.selectedIndex).contains("file:///"))
                {
                    File f = new File(Uri.parse(ImageStore.uriStrings.get(fragment.selectedIndex)).getPath());
                    if (f.exists())
                    {
                        f.delete();
                    }
                }

                // During cropping, or when selectedIndex is past the end, the string is appended
                // instead.
                ImageStore.uriStrings.set(fragment.selectedIndex, result);
            }
            else
            {
                ImageStore.uriStrings.add(result);
            }
        }
        catch (NullPointerException e)
        {
            // A NullPointerException in this block, such as a null stored string, posts a toast,
            // then previews the current picture while cropping or closes the activity otherwise;
            // parsing below still runs.
            fragment.getActivity().runOnUiThread(new CannotReadPictureToast(fragment));
            // Report error
            fragment.logger.log("readPicture: ScanFragment_getUriForBitmap: could not scan image: " + e);

            if (ImageStore.isCropping)
            {
                fragment.listener.previewPicture(fragment.selectedIndex);
            }
            else
            {
                fragment.getActivity().finish();
            }
        }

        try
        {
            // If parsing throws, a toast is posted and null is returned.
            uri = Uri.parse(result);
        }
        catch (Exception ex)
        {
            fragment.getActivity().runOnUiThread(new ImageUriErrorToast(fragment));
        }

        return uri;
    }

    /**
     * Opens a non-cancelable spinner with the message and keeps it in the static progressDialog so
     * it can be dismissed later.
     */
    public synchronized void showProgress(String message)
    {
        progressDialog = new ProgressDialogFragment(message);
        FragmentManager manager = getFragmentManager();

        // The tag is the Class toString, "class app.scan.ui.ProgressDialogFragment".
        progressDialog.show(manager, ProgressDialogFragment.class.toString());
    }
}
