/*
 * Shows one scanned picture and lets the user turn it, mirror it, filter it and tune its contrast
 * before saving it back. The public fields are shared editing state that the listeners and the
 * separate runnable classes read and replace. rotation and flipCount let the Original and Gray
 * filters rebuild currentBitmap from originalBitmap, while previewBitmap carries slider results
 * until Done commits them. Turns, flips and the Gray and BW filters run in the background and post
 * done or error runnables back to the UI thread. SaveImageTask writes currentBitmap out and
 * recycles the bitmaps.
 */
package app.scan.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.Toast;

import de.zallarex.document.qrcode.scanner.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

import logging.AppLogger;

public class ResultFragment extends Fragment {
    /**
     * Set in onCreateView; the listeners and the separate runnables log through it.
     */
    public AppLogger logger;

    /**
     * Stores the current view.
     */
    public View rootView;
    /**
     * The dialog that shows the progress to the user.
     */
    public static ProgressDialogFragment progressDialog;

    /**
     * The scanned picture in the imageView.
     */
    public ImageView imageView;

    /**
     * The number of quarter turns applied to the picture.
     */
    public int rotation;
    /**
     * Buttons for toggle view switching
     */
    public LinearLayout topBar, contrastOptions;

    /**
     * The original picture of the selected scan.
     */
    public Bitmap originalBitmap;
    /**
     * Current picture in the imageView.
     */
    public Bitmap currentBitmap;
    /**
     * Picture shown in the imageView during use of for example "contrast".
     */
    public Bitmap previewBitmap;
    /**
     * Save the number of flips
     */
    public int flipCount = 0;
    /**
     * Whether the pending flip has already been reapplied to the current picture.
     */
    public Boolean mirrored = false;

    /**
     * saveButton and contrastDoneButton trade visibility whenever the contrast sliders open or
     * close.
     */
    public Button saveButton, contrastDoneButton, watermarkButton;
    public FrameLayout frameLayout;

    /**
     * Used to interact with the UI.
     */
    public PreviewListener listener;
    /**
     * Used to manipulate the picture contrast. The user sees a preview of the changes that are applied later
     * if the user presses done.
     */
    public double contrast = 1;
    /**
     * Are used to manipulate the picture contrast. The user sees a preview of the changes that are applied later
     * if the user presses done.
     */
    public int brightness = 0;
    /**
     * Used as the gamma exponent in adjustBitmap and set to progress/100 by its slider; 1 leaves
     * pixels unchanged.
     */
    public double saturation = 1;
    /**
     * Is used to manipulate the watermark opacity
     **/
    public float watermarkOpacity = 12;

    /**
     * Are needed on order to manipulate the picture's contrast.
     */
    public SeekBar contrastSeekBar, brightnessSeekBar, saturationSeekBar;
    /**
     * Position of the picture in ImageStore's lists, set from the "selectedImage" argument by
     * getSelectedUri; it indexes displayUris and scannedUris alike.
     */
    public int selectedIndex = 0;


    /**
     * A visible dialog is dismissed before the static reference is replaced, so dismissProgress
     * reaches only the newest dialog. Synchronized on this fragment, as is dismissProgress.
     */
    public synchronized void showProgress(final String msg) {
        if (progressDialog != null && progressDialog.isVisible()) {
            progressDialog.dismissAllowingStateLoss();
        }
        progressDialog = null;
        progressDialog = new ProgressDialogFragment(msg);
        FragmentManager fm = getFragmentManager();
        progressDialog.show(fm, ProgressDialogFragment.class.toString());
    }

    /**
     * Precondition: showProgress has run at least once, since progressDialog starts null. The
     * field is static, so every ResultFragment instance shares it.
     */
    public synchronized void dismissProgress() {
        progressDialog.dismissAllowingStateLoss();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The hosting activity must implement PreviewListener, or this cast throws
        // ClassCastException.
        listener = (PreviewListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_result, null);
        logger = AppLogger.getInstance();

        //Image preview
        imageView = (ImageView) rootView.findViewById(R.id.scannedImage);

        //TopBar
        topBar = (LinearLayout) rootView.findViewById(R.id.topBar);
        //Contrast options bar
        contrastOptions = (LinearLayout) rootView.findViewById(R.id.contrast_Options);
        //Frame layout around the picture
        frameLayout = (FrameLayout) rootView.findViewById(R.id.frameLayout);

        ImageView moreOptionsImage = (ImageView) rootView.findViewById(R.id.moreOptionsImage);
        // SRC_ATOP tints only the icon's drawn pixels white; each toolbar icon below gets the same
        // treatment.
        moreOptionsImage.getDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        LinearLayout moreOptionsLayout = (LinearLayout) rootView.findViewById(R.id.moreOptionsLayout);
        // Opens the popup whose items MoreOptionsMenuListener dispatches.
        moreOptionsLayout.setOnClickListener(new MoreOptionsListener());

        ImageView noFilterImage = (ImageView) rootView.findViewById(R.id.noFilterImage);
        noFilterImage.getDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        LinearLayout noFilterButton = (LinearLayout) rootView.findViewById(R.id.noFilterLayout);
        noFilterButton.setOnClickListener(new OriginalFilterListener());

        ImageView grayFilterImage = (ImageView) rootView.findViewById(R.id.grayFilterImage);
        grayFilterImage.getDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        LinearLayout grayscaleButton = (LinearLayout) rootView.findViewById(R.id.grayscaleLayout);
        // The filter string must match a case in FilterRunnable's switch; "Gray" and "BW" are the
        // two it handles.
        grayscaleButton.setOnClickListener(new FilterListener("Gray"));

        ImageView bwFilterImage = (ImageView) rootView.findViewById(R.id.bwFilterImage);
        bwFilterImage.getDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        LinearLayout bwFilterButton = (LinearLayout) rootView.findViewById(R.id.bwFilterLayout);
        bwFilterButton.setOnClickListener(new FilterListener("BW"));

        //BottomBar
        ImageView turnImage = (ImageView) rootView.findViewById(R.id.turnCWImage);
        turnImage.getDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        LinearLayout turnButton = (LinearLayout) rootView.findViewById(R.id.turnCWLayout);
        turnButton.setOnClickListener(new TurnListener());

        ImageView flipImage = (ImageView) rootView.findViewById(R.id.flipImage);
        flipImage.getDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        LinearLayout flipButton = (LinearLayout) rootView.findViewById(R.id.flipLayout);
        flipButton.setOnClickListener(new FlipListener());

        ImageView contrastImage = (ImageView) rootView.findViewById(R.id.contrastImage);
        contrastImage.getDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        LinearLayout contrastButton = (LinearLayout) rootView.findViewById(R.id.contrastLayout);
        contrastButton.setOnClickListener(new ContrastListener());

        saveButton = (Button) rootView.findViewById(R.id.saveButton);
        // The action string picks the branch in ActionListener: "Image" saves and "Contrast"
        // closes the sliders.
        saveButton.setOnClickListener(new ActionListener("Image"));


        //Contrast
        contrastDoneButton = (Button) rootView.findViewById(R.id.finish_contrast);
        contrastDoneButton.setOnClickListener(new ActionListener("Contrast"));

        //Watermark
        watermarkButton = (Button) rootView.findViewById(R.id.saveWatermark);
        watermarkButton.setOnClickListener(new ActionListener("Watermark"));

        contrastSeekBar = (SeekBar) rootView.findViewById(R.id.seekBar_Contrast);
        // Progress is set before the listener is attached, so building the view computes no
        // preview. When the bar moves, SeekBarListener maps progress back: contrast 1 + 0.1*p,
        // saturation 0.01*p. So the neutral values 1 and 1 stand at progress 0 and 100.
        contrastSeekBar.setProgress((int) ((contrast - 1) * 10));
        contrastSeekBar.setOnSeekBarChangeListener(new SeekBarListener("Contrast"));
        brightnessSeekBar = (SeekBar) rootView.findViewById(R.id.seekBar_Brightness);
        // Brightness maps one to one: progress 20 adds 20 to each channel in adjustBitmap.
        brightnessSeekBar.setProgress(brightness);
        brightnessSeekBar.setOnSeekBarChangeListener(new SeekBarListener("Brightness"));
        saturationSeekBar = (SeekBar) rootView.findViewById(R.id.seekBar_Saturation);
        saturationSeekBar.setProgress((int) (saturation * 100));
        saturationSeekBar.setOnSeekBarChangeListener(new SeekBarListener("Saturation"));


        //Set current picture as thumbnail in the imageView
        try {
            // Must run before the original is loaded, because getSelectedUri is what sets
            // selectedIndex from the arguments. The view first shows the display copy from
            // displayUris; edits then start from the scanned copy loaded next.
            imageView.setImageBitmap(loadBitmap(getSelectedUri()));
        } catch (NullPointerException e) {
            getActivity().runOnUiThread(new NoPictureFoundToast(this));
            logger.debug("Nullpointerexception when retrieving picture uri: " + getArguments().getInt("selectedImage"));
            logger.logException(e);
        }

        try {
            // scannedUris is read at the same selectedIndex. If that list is too short,
            // originalBitmap, and so currentBitmap, stays null and the alternative toast is shown.
            originalBitmap = loadBitmap(ImageStore.scannedUris.get(selectedIndex));
        } catch (IndexOutOfBoundsException e) {
            logger.debug("ResultFragment: IndexOutOfBounds when trying to get the original picture. Image position: " + selectedIndex);
            logger.logException(e);
            getActivity().runOnUiThread(new NoPictureFoundToastAlt(this));
        }

        // All three start as one object. Flips, turns and filters assign new bitmaps, so the
        // original stays unedited.
        currentBitmap = originalBitmap;
        previewBitmap = currentBitmap;

        return rootView;
    }

    /**
     * Reads the "selectedImage" argument into selectedIndex and returns the display Uri at that
     * position. Past the end of displayUris it shows a toast, calls listener.previewPicture(0) and
     * returns null.
     */
    public final Uri getSelectedUri() {
        selectedIndex = getArguments().getInt("selectedImage");
        Uri uri;
        // Bundle.getInt gives 0 when the argument is missing, so the first picture is chosen.
        if (selectedIndex < ImageStore.displayUris.size()) {
            uri = ImageStore.displayUris.get(selectedIndex);
        } else {
            // Posted to the UI thread, since this method is also called from
            // SaveImageTask.doInBackground.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        Toast.makeText(getActivity(), "No picture found", Toast.LENGTH_LONG).show();
                    } catch (WindowManager.BadTokenException e) {
                        // ignore
                    }
                }
            });
            logger.debug("readPicture: ResultFragment_getUri: No picture was selected");
            // Asks the activity to show the first picture instead.
            listener.previewPicture(0);
            return null;
        }
        return uri;
    }

    /**
     * Decodes the picture at uri through the content resolver. An IOException is logged and gives
     * null, so callers must cope with a null bitmap.
     */
    public final Bitmap loadBitmap(Uri uri) {
        Bitmap bitmap;
        //Attempt to get the bitmap corresponding to the Uri.
        try {
            bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri);
            logger.debug("readPicture: ResultFragment_getBitmap: uri: " + uri);
            return bitmap;
        } catch (IOException e) {
            e.printStackTrace();
            logger.debug("readPicture: ResultFragment_getBitmap: exception caught: " + e);
            return null;
        }
    }

    /**
     * Mirrors left to right into a copy of origin and returns the copy, so origin, which may be
     * originalBitmap, stays as it is. It also clears parent.mirrored. Callers that reapply a
     * pending flip set mirrored to true afterwards.
     */
    public static Bitmap flipHorizontally(ResultFragment parent, Bitmap origin) {
        origin = origin.copy(Bitmap.Config.ARGB_8888, true);
        // Four 8-bit channels, matching the ARGB_8888 copy that bitmapToMat reads.
        Mat localMat = new Mat(origin.getHeight(), origin.getWidth(), CvType.CV_8UC4);
        Utils.bitmapToMat(origin, localMat);
        // Flip code 1 mirrors around the vertical axis, swapping left and right; 0 would turn the
        // picture upside down instead.
        Core.flip(localMat, localMat, 1);
        Utils.matToBitmap(localMat, origin);
        localMat.release();
        parent.mirrored = false;
        return origin;
    }

    /**
     * Builds a new RGB_565 preview from bmp in two OpenCV steps and leaves bmp as it is. First
     * each channel value v becomes contrast*v + brightness, clamped to 0..255, then it passes
     * through a gamma table with saturation as the exponent. Example: contrast 1.5, brightness 20
     * and saturation 1 turn 100 into 170 and keep it there.
     */
    public static Bitmap adjustBitmap(final ResultFragment parent, final double contrast, final int brightness, final double saturation, Bitmap bmp) {
        Bitmap out_bmp = null;
        Mat tmp_mat = new Mat();

        Utils.bitmapToMat(bmp, tmp_mat);
        if (!tmp_mat.empty()) {
            Mat new_image = Mat.zeros(tmp_mat.size(), tmp_mat.type());
            byte[] buff = new byte[(int) (tmp_mat.total() * tmp_mat.channels())];
            tmp_mat.get(0, 0, buff);

            // Type -1 keeps 8-bit channels, so results clamp: 200 at contrast 1.5 gives 255, not
            // 300.
            tmp_mat.convertTo(new_image, -1, contrast, brightness);
            // gamma correction through a lookup table, driven by the saturation value
            final double GAMMA = saturation;
            // One row of 256 entries, one entry for each byte value.
            Mat lookUpTable = new Mat(1, 256, CvType.CV_8U);
            byte[] lookUpTableData = new byte[(int) (lookUpTable.total() * lookUpTable.channels())];
            for (int i = 0; i < lookUpTable.cols(); i++) {
                // Entry i is 255*(i/255)^saturation, rounded. At 0.5, i=64 maps to about 128,
                // which lightens dark tones. At 1 each entry equals i. At 0 every entry, 0
                // included, is 255.
                int value = (int) Math.round(Math.pow(i / 255.0, GAMMA) * 255.0);
                if (value > 255) {
                    value = 255;
                } else if (value < 0) {
                    value = 0;
                }
                // Values over 127 wrap in Java's signed byte, so 200 is stored as -56, but CV_8U
                // reads the same bits back as 200.
                lookUpTableData[i] = (byte) value;
            }
            lookUpTable.put(0, 0, lookUpTableData);

            Mat output = new Mat();
            // The one-channel table is applied to every channel of the four-channel image.
            Core.LUT(new_image, lookUpTable, output);

            // RGB_565 keeps no alpha, so the preview is opaque.
            out_bmp = Bitmap.createBitmap(output.width(), output.height(), Bitmap.Config.RGB_565);
            Utils.matToBitmap(output, out_bmp);
            new_image.release();
            lookUpTable.release();
            output.release();
        } else {
            parent.getSelectedUri().getPath();
        }
        tmp_mat.release();
        // Null after an empty matrix; SeekBarListener stores that null as the preview and shows
        // it.
        return out_bmp;

    }

    public class MoreOptionsListener implements View.OnClickListener {
        // outer fragment, used by the runnables of the popup menu
        final ResultFragment fragment = ResultFragment.this;

        @Override
        public void onClick(View view) {
            // The popup is anchored to the top bar. The clicked view is passed on so
            // FlipMenuErrorRunnable can call onClick with it to reopen this popup.
            PopupMenu popup = new PopupMenu(getActivity(), topBar);
            popup.inflate(R.menu.popup_menu_resultfragment);
            popup.setOnMenuItemClickListener(new MoreOptionsMenuListener(this, view));
            popup.show();
        }
    }

    /**
     * Runs on the UI thread, unlike the Gray and BW filters. It rebuilds currentBitmap from
     * originalBitmap with the stored quarter turns and flip parity, resets the sliders and shows
     * the result. This is the same rebuild FilterRunnable does for Gray, without the gray
     * conversion.
     */
    public class OriginalFilterListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            showProgress(getResources().getString(R.string.msg_applying_filter));
            logger.debug("readPicture: ResultFragment_OriginalButton: button clicked");
            Matrix orientMatrix = new Matrix();
            try {
                currentBitmap = originalBitmap;
                mirrored = false;
                orientMatrix.preRotate(rotation * 90);

                // Reapply the current rotation to the original picture
                currentBitmap = Bitmap.createBitmap(currentBitmap, 0, 0, currentBitmap.getWidth(), currentBitmap.getHeight(), orientMatrix, true);
                resetAdjustments(ResultFragment.this);
                // Reapplies one mirror when flipCount is odd, for example 1 or 3.
                if (flipCount % 2 != 0 && !mirrored) {
                    ResultFragment.this.currentBitmap = flipHorizontally(ResultFragment.this, currentBitmap);
                    mirrored = true;
                }
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                logger.debug("readPicture: ResultFragment_OriginalFilter: exception caught: " + e);
                dismissProgress();
            }
            // Already on the UI thread here, so runOnUiThread runs this at once instead of
            // queueing it.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    imageView.setImageBitmap(currentBitmap);
                    dismissProgress();
                }
            });
        }
    }

    /**
     * One instance per filter button. FilterRunnable reads filter to choose the operation and
     * fragment to reach the picture.
     */
    public class FilterListener implements View.OnClickListener {
        public String filter;
        // outer fragment, used by the filter runnables
        final ResultFragment fragment = ResultFragment.this;

        public FilterListener(String filter) {
            this.filter = filter;
        }

        @Override
        public void onClick(View view) {
            showProgress(getResources().getString(R.string.msg_applying_filter));
            logger.debug("readPicture: ResultFragment_FilterButton: button clicked");


            // AsyncTask.execute queues on AsyncTask's shared serial executor, so filter, turn and
            // flip jobs run one at a time in click order.
            AsyncTask.execute(new FilterRunnable(this, view));
        }
    }

    /**
     * Sets contrast, brightness and saturation back to the neutral 1, 0 and 1, and moves the
     * sliders to the matching progress 0, 0 and 100. A slider whose progress changes calls
     * SeekBarListener, which recomputes previewBitmap from currentBitmap with these values.
     */
    public static void resetAdjustments(ResultFragment parent) {
        parent.contrast = 1;
        parent.brightness = 0;
        parent.saturation = 1;
        parent.contrastSeekBar.setProgress((int) ((parent.contrast - 1) * 10));
        parent.brightnessSeekBar.setProgress(parent.brightness);
        parent.saturationSeekBar.setProgress((int) (parent.saturation * 100));
    }

    public class TurnListener implements View.OnClickListener {
        // outer fragment, used by the turn runnables
        final ResultFragment fragment = ResultFragment.this;

        @Override
        public void onClick(View view) {
            showProgress(getResources().getString(R.string.msg_turning_picture));
            logger.debug("readPicture: ResultFragment_TurnCWButton: button clicked");
            // TurnRunnable turns currentBitmap and counts the turn in rotation; TurnDoneRunnable
            // closes the dialog opened above.
            AsyncTask.execute(new TurnRunnable(this, view));
        }
    }

    public class FlipListener implements View.OnClickListener {
        // outer fragment, used by the flip runnables
        final ResultFragment fragment = ResultFragment.this;

        @Override
        public void onClick(View view) {
            showProgress(getResources().getString(R.string.msg_turning_picture));
            logger.debug("readPicture: ResultFragment_flipCWButton: button clicked");
            // FlipButtonRunnable mirrors currentBitmap and counts the flip in flipCount.
            AsyncTask.execute(new FlipButtonRunnable(this, view));
        }
    }

    /**
     * Opens the contrast sliders from the bottom bar, with the same four visibility changes
     * ContrastMenuRunnable makes from the popup.
     */
    public class ContrastListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        contrastDoneButton.setVisibility(View.VISIBLE);
                        contrastOptions.setVisibility(View.VISIBLE);
                        topBar.setVisibility(View.GONE);
                        saveButton.setVisibility(View.GONE);
                    } catch (WindowManager.BadTokenException e) {
                        // ignore
                    }
                }
            });
        }
    }

    public class ActionListener implements View.OnClickListener {
        public String action;

        public ActionListener(String action) {
            this.action = action;
        }

        @Override
        public void onClick(View view) {
            switch (action) {
                case "Contrast":
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                contrastDoneButton.setVisibility(View.GONE);
                                contrastOptions.setVisibility(View.GONE);
                                topBar.setVisibility(View.VISIBLE);
                                saveButton.setVisibility(View.VISIBLE);
                            } catch (WindowManager.BadTokenException e) {
                                // ignore
                            }
                        }
                    });
                    // Commits the preview, so later turns, flips, filters and the save work on the
                    // adjusted picture. previewBitmap holds the latest slider result or, if none
                    // was made, the picture assigned at load.
                    if (previewBitmap != null)
                        currentBitmap = previewBitmap;
                    break;
                case "Image":
                    // A new task for each click, since an AsyncTask instance can run only once.
                    new SaveImageTask().execute();
                    break;
                case "Watermark":
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                Objects.requireNonNull(ResultFragment.this);
                            } catch (WindowManager.BadTokenException e) {
                                return;
                            }
                            // the watermark preview is unavailable; this always throws
                            throw new NullPointerException();
                        }
                    });
                    break;
            }
        }
    }

    /**
     * One listener per slider, tagged with its setting. Each change rebuilds previewBitmap from
     * currentBitmap using all three current values, so moving a slider back and forth does not
     * stack effects. The preview becomes the picture only when Done is pressed.
     */
    public class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
        public String setting;

        public SeekBarListener(String setting) {
            this.setting = setting;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
            switch (setting) {
                case "Contrast":
                    // Progress 5 gives contrast 1.5; progress 0 keeps the neutral 1.
                    contrast = 1.0 + 0.1 * progress;
                    previewBitmap = adjustBitmap(ResultFragment.this, contrast, brightness, saturation, currentBitmap);
                    imageView.setImageBitmap(previewBitmap);
                    break;
                case "Brightness":
                    brightness = progress;
                    previewBitmap = adjustBitmap(ResultFragment.this, contrast, brightness, saturation, currentBitmap);
                    imageView.setImageBitmap(previewBitmap);
                    break;
                case "Saturation":
                    // Progress 50 gives exponent 0.5, which lightens darker tones; progress 0
                    // gives 0, which turns the preview white.
                    saturation = 0.01 * progress;
                    previewBitmap = adjustBitmap(ResultFragment.this, contrast, brightness, saturation, currentBitmap);
                    imageView.setImageBitmap(previewBitmap);
                    break;
                case "Watermark":
                    watermarkOpacity = progress;
                    // the watermark preview is unavailable; this always throws
                    throw new NullPointerException();
                default:
                    break;
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }

    /**
     * Background save. It stores currentBitmap in the MediaStore as a new image and swaps its
     * location in for the picture's old entry in uriStrings and displayUris. It deletes the old
     * file unless it is a scanned original, asks the activity to preview this position again, and
     * recycles the fragment's bitmaps, which cannot be drawn or edited afterwards.
     */
    public class SaveImageTask extends AsyncTask<Void, Void, Integer> {
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showProgress(getString(R.string.msg_transforming_start));
        }

        @Override
        public Integer doInBackground(Void... voids) {
            // Reads the fragment's state once at the start; index is the position that gets the
            // new Uri.
            Bitmap bitmap = currentBitmap;
            ArrayList<Uri> displayUris = ImageStore.displayUris;
            int index = selectedIndex;

            //Convert and store Bitmap with better quality, delete older scans in the public image store
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
            Date date = new Date();

            // insertImage saves the bitmap as a new picture titled with the current milliseconds
            // plus "_temp" and returns its Uri as text.
            String path = MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), bitmap,
                    String.valueOf(date.getTime()) + "_temp", null);
            //Delete old single unedited scans
            //Use the same indexing as the rest of uris to synchronize all data
            int uriStringsIndex = ImageStore.uriStrings.indexOf(getSelectedUri().toString());
            try {
                if (ImageStore.uriStrings.get(uriStringsIndex).contains("content://") && !ImageStore.scannedUris.contains(Uri.parse(ImageStore.uriStrings.get(uriStringsIndex)))) {
                    //Delete through the content resolver
                    getActivity().getContentResolver().delete(Uri.parse(ImageStore.uriStrings.get(uriStringsIndex)), null, null);
                } else if (ImageStore.uriStrings.get(uriStringsIndex).contains("file:///") && !ImageStore.scannedUris.contains(Uri.parse(ImageStore.uriStrings.get(uriStringsIndex)))) {
                    //Delete from internal dir
                    File file = new File(Uri.parse(ImageStore.uriStrings.get(uriStringsIndex)).getPath());
                    if (file.exists())
                        file.delete();
                }

                ImageStore.uriStrings.set(ImageStore.uriStrings.indexOf(getSelectedUri().toString()), path);
            } catch (NullPointerException e) {
                // A null entry in uriStrings makes contains throw; the toast is shown and the
                // steps below still run.
                getActivity().runOnUiThread(new CannotReadPictureToastAlt(ResultFragment.this));
                logger.debug("readPicture: ResultFragment_getUriForBitmap: could not scan image: " + e);
            }
            // The position captured at the start gets the new Uri, then the activity is asked to
            // show that position again.
            displayUris.set(index, Uri.parse(path));
            listener.previewPicture(selectedIndex);
            bitmap.recycle();
            currentBitmap.recycle();
            originalBitmap.recycle();
            if(previewBitmap != null)
                previewBitmap.recycle();
            // Passed to onPostExecute, which closes the progress dialog on the UI thread.
            return selectedIndex;
        }

        @Override
        public void onPostExecute(Integer index) {
            super.onPostExecute(index);
            dismissProgress();
        }
    }
}
