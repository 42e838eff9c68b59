package de.zallarex.document.qrcode.scanner;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import util.ConsentChecks;

import app.scan.ui.AdLoadRunnable;
import app.scan.ui.CropFragment;
import app.scan.ui.SaveFragment;
import app.scan.ui.PreviewFragment;
import app.scan.ui.PreviewListener;
import app.scan.ui.RearrangeFragment;
import app.scan.ui.ResultFragment;

import org.opencv.android.OpenCVLoader;

import logging.AppLogger;

import static app.scan.ui.ImageStore.croppedUris;
import static app.scan.ui.ImageStore.displayUris;
import static app.scan.ui.ImageStore.isCropping;
import static app.scan.ui.ImageStore.pickedUris;
import static app.scan.ui.ImageStore.scannedUris;
import static app.scan.ui.ImageStore.uriStrings;

/**
 * The ScanActivity is the host Activity for the scanning process.
 */
public class ScanActivity extends Activity implements PreviewListener {
    public static Uri cameraImageUri;
    public File tempImageFile;
    public static String lastImagePath;
    /**
     * Stores the URI of the storage directory for PDFs, persisted in the preferences.
     */
    public static Uri pdfStorageUri;
    /**
     * Is activated after cancellation of the document scan.
     */
    public static boolean cancelled;
    public ProgressDialog progressDialog;
    public SharedPreferences preferences;
    public static SharedPreferences.Editor prefsEditor;
    public AppLogger logger;
    /**
     * When set, a cancelled result shows the preview instead of finishing the ScanActivity.
     */
    public static boolean finishOnCancel;
    /**
     * Stores the index of the latest image selected by user
     */
    public int selectedIndex = 0;
    public AdRequest adRequest;
    /**
     * Anchor views for snackbars.
     */
    public View bottomAnchorView;
    public View topAnchorView;
    /**
     * Can be null, use only after Singleton's initialization ensured
     */
    public static Context appContext;
    public static ScanActivity instance;
    public static String interstitialAdUnitId = "";
    /**
     * Set to false by the home screen's storage tile before it opens the scan.
     */
    public static boolean showAd = true;
    public static InterstitialAd interstitialAd;

    /**
     * Uses the static instance and appContext, so this must run after onCreate has set them.
     */
    public static void openShopIfNeeded() {
        if (ConsentChecks.isGmsAvailable(appContext) && !ConsentChecks.isShopBlocked()) {
            Intent toShopIntent = new Intent(instance, ShopActivity.class);
            instance.startActivity(toShopIntent);
        }
    }

    /**
     * Displays the CropFragment for the selected image
     *
     * @param position The position of the image on which cropping will be applied.
     */
    @Override
    public void cropPicture(int position) {
        logger.log("readPicture: ScanActivity_cropImage called");
        logger.log("readPicture: ScanActivity_cropImage: passed Uri position: " + position);
        Fragment fragment = new CropFragment();
        Bundle args = new Bundle();
        args.putInt("selectedImage", position);
        // The whole pickedUris list is appended on each call. croppedUris is not cleared here,
        // only in onDestroy.
        for (Uri uri : pickedUris) {
            croppedUris.add(uri);
        }
        if (pickedUris.size() > 1) {
            args.putBoolean("selectedMultiple", true);
        } else {
            args.putBoolean("selectedMultiple", false);
        }
        logger.log("readPicture: ScanActivity_cropImage: picture selected?: " + !pickedUris.isEmpty());
        logger.log("readPicture: ScanActivity_cropImage: raw picture exist?: " + !croppedUris.isEmpty());
        fragment.setArguments(args);
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        // add, not replace: the crop screen overlays the current fragment, and the back stack
        // entry lets Back remove it again.
        fragmentTransaction.add(R.id.content, fragment);
        fragmentTransaction.addToBackStack(CropFragment.class.toString());
        fragmentTransaction.commit();
    }

    /**
     * Displays the PreviewFragment for the scanned image.
     *
     * @param position The position of the image to be previewed
     */
    @Override
    public void previewPicture(int position) {
        logger.log("readPicture: ScanActivity_onScanFinish called");
        logger.log("readPicture: ScanActivity_onScanFinish: passed Uri position: " + position);
        Fragment fragment = new PreviewFragment();
        Bundle args = new Bundle();
        args.putInt("scannedImage", position);
        fragment.setArguments(args);
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        // replace drops the current fragment's view, and the back stack entry restores it on Back.
        fragmentTransaction.replace(R.id.content, fragment);
        fragmentTransaction.addToBackStack(ResultFragment.class.toString());
        fragmentTransaction.commit();
        logger.log("readPicture: ScanActivity_onScanFinish exit");
    }

    /**
     * Displays the RearrangeFragment
     */
    @Override
    public void rearrangePictures() {
        logger.log("readPicture: ScanActivity_onRearrangePictures called");
        Fragment fragment = new RearrangeFragment();
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.content, fragment);
        fragmentTransaction.addToBackStack(RearrangeFragment.class.toString());
        fragmentTransaction.commit();
        logger.log("readPicture: ScanActivity_onRearrangePictures exit");
    }

    /**
     * Displays the SaveFragment for a filtered image
     *
     * @param position The position of the image on which filters have been already applied.
     */
    @Override
    public void savePicture(int position) {
        logger.log("readPicture: ScanActivity_onApplyFilterFinish called");
        logger.log("readPicture: ScanActivity_onApplyFilterFinish: passed Uri: " + position);
        Fragment fragment = new SaveFragment();
        Bundle args = new Bundle();
        args.putInt("finalImage", position);
        fragment.setArguments(args);
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.content, fragment);
        fragmentTransaction.addToBackStack(SaveFragment.class.toString());
        fragmentTransaction.commit();
        logger.log("readPicture: ScanActivity_onApplyFilterFinish exit");
    }

    /**
     * Displays the ResultFragment for the image to be filtered.
     * @param selectedImage The position of the image to be filtered
     */
    @Override
    public void applyFilter(int selectedImage) {
        logger.log("readPicture: ScanActivity_onApplyFilter called");
        logger.log("readPicture: ScanActivity_onApplyFilter: passed Uri position: " + selectedImage);
        Fragment fragment = new ResultFragment();
        Bundle args = new Bundle();
        args.putInt("selectedImage", selectedImage);
        fragment.setArguments(args);
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.content, fragment);
        fragmentTransaction.addToBackStack(ResultFragment.class.toString());
        fragmentTransaction.commit();
        logger.log("readPicture: ScanActivity_onApplyFilter exit");
    }

    /**
     * @return File the generated temporary image file
     */
    public final File createImageFile() throws IOException {
        // Names only resolve to the second, so two calls within one second yield the same path.
        // The pattern uses the default locale.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "IMG_" + timeStamp;
        // This builds a path only and creates no file, so exists() below reports on whatever is
        // already there.
        File imageFile = new File(getFilesDir(), imageFileName + ".jpg");
        logger.logFlag("readPicture: image file created?", imageFile.exists());
        lastImagePath = imageFile.getAbsolutePath();
        return imageFile;
    }

    /**
     * Evaluates the selected input type passed in the starting intent
     * @return int the selected input method
     */
    public int getSelectedMethod() {
        Intent intent = getIntent();
        // Defaults to 0 when the extra is absent. 0 matches neither branch of startSelectedMethod,
        // so nothing starts.
        return intent.getIntExtra("selectedMethod", 0);
    }

    /**
     * Starts the selected scan method
     * @param selectedInputMethod the selected input method
     */
    public final void startSelectedMethod(int selectedInputMethod) {
        // 5 opens the system image picker as request 1, with multiple selection allowed. 4 opens
        // the in-app camera as request 2. Other values do nothing.
        if (selectedInputMethod == 5) {
            Intent getContentIntent = new Intent();
            getContentIntent.setType("image/*");
            getContentIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            getContentIntent.setAction(Intent.ACTION_GET_CONTENT);
            // Without a handler nothing is launched and no result comes back, so the activity
            // stays open.
            if (getContentIntent.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(Intent.createChooser(getContentIntent, "Select Picture"), 1);
            }
        } else if (selectedInputMethod == 4) {
            Intent cameraIntent = new Intent(this, OpenCvCameraActivity.class);
            if (cameraIntent.resolveActivity(getPackageManager()) != null) {
                // Reset so that a failed createImageFile cannot leave an older file in use.
                tempImageFile = null;
                try {
                    tempImageFile = createImageFile();
                } catch (IOException e) {
                    logger.log("readPicture: ScanActivity_onCreate: error while accessing camera");
                    e.printStackTrace();
                    logger.logException(e);
                }
                // Continue only if the File was successfully created
                if (tempImageFile != null) {
                    try {
                        // The authority must match the FileProvider declared for the app. A file
                        // outside its configured paths throws, which is caught below without
                        // launching the camera.
                        cameraImageUri = FileProvider.getUriForFile(this, "de.zallarex.document.qrcode.scanner.fileprovider", tempImageFile);
                        logger.logFlag("readPicture: photo path created", lastImagePath != null);
                        // Result code 2 is matched in onActivityResult, which adds cameraImageUri
                        // to pickedUris.
                        startActivityForResult(cameraIntent, 2);
                        logger.log("readPicture: ScanActivity_onCreate: starting camera activity for result");
                    } catch (Exception e) {
                        logger.log("readPicture: ScanActivity_onCreate: an error occurred during opening camera");
                        logger.logException(e);
                    }
                }
            }
        }
    }

    /**
     * Assigns the image acquired by the appropriate input method to the image store
     * Selects the latest image acquired for cropping
     *
     * @param requestCode The request code identifying the caller of this intent
     * @param resultCode  The result code of the activity indicating successful completion, cancellation or an error
     * @param data        The intent extras containing the image passed
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any cancelled request lands here, whatever its code. The snackbar below also runs after a
        // cancel; the crop-or-preview choice does not.
        if (resultCode == RESULT_CANCELED) {
            cancelled = true;
            if (!finishOnCancel) {
                finish();
            } else {
                // With finishOnCancel set, a cancel returns to the preview of the first page;
                // selectedIndex counts pickedUris, not the pages left after a delete.
                previewPicture(0);
            }
        } else if (resultCode == RESULT_OK && requestCode == 1 && data != null) {
            logger.log("readPicture: ScanActivity_onActivityResult: loaded picture from storage");
            ClipData clipData = data.getClipData();
            // A single pick arrives in getData and multiple picks arrive in ClipData. getData is
            // checked first, so it wins when both are set.
            if (data.getData() != null) {
                pickedUris.add(data.getData());
                // indexOf returns the first match, so picking a URI already in the list selects
                // the earlier entry.
                selectedIndex = pickedUris.indexOf(data.getData());
            } else if (clipData != null) {
                // After the loop selectedIndex points at the last clip item. An empty clip leaves
                // it unchanged.
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    ClipData.Item item = clipData.getItemAt(i);
                    Uri uri = item.getUri();
                    pickedUris.add(uri);
                    selectedIndex = pickedUris.indexOf(uri);
                }
            }
        } else if (resultCode == RESULT_OK && requestCode == 2 && cameraImageUri != null) {
            logger.log("readPicture: ScanActivity_onActivityResult: loaded picture from camera");
            pickedUris.add(cameraImageUri);
            selectedIndex = pickedUris.indexOf(cameraImageUri);
        } else if (resultCode == RESULT_OK && requestCode == 3) {
            // Request 3 returns the chosen PDF directory. The persistable grant keeps access
            // across restarts, and onCreate reads the stored string form back.
            pdfStorageUri = data.getData();
            appContext.getContentResolver().takePersistableUriPermission(pdfStorageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            prefsEditor.putString("pdfStorageDirectory", ScanActivity.pdfStorageUri.toString());
            // commit writes synchronously; the folder result ends here and leaves the scan open.
            prefsEditor.commit();
            return;
        }
        // The purchase hint appears only when ads are on, consent is required and consent is not
        // yet given.
        if (!MainActivity.premiumUser && ConsentChecks.isGmsAvailable(appContext) && !ConsentChecks.isShopBlocked()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // BadTokenException is thrown when the window is already gone, for example
                    // after finish above, and is ignored.
                    try {
                        Snackbar snackbar = Snackbar.make(bottomAnchorView, getResources().getString(R.string.ad_closed_snackbar_msg), Snackbar.LENGTH_LONG);
                        snackbar.setActionTextColor(Color.WHITE);
                        snackbar.setDuration(3000);
                        snackbar
                                .setAction(getResources().getString(R.string.ad_closed_snackbar_btn), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        ShopActivity.startPurchaseFlow(false);
                                    }
                                });
                        View snackbarView = snackbar.getView();
                        snackbarView.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                        TextView textView = snackbarView.findViewById(R.id.snackbar_text);
                        textView.setTextColor(Color.WHITE);
                        textView.setMaxLines(5);
                        snackbar.show();
                    } catch (WindowManager.BadTokenException e) {}
                }
            });
        }
        if (resultCode == RESULT_CANCELED) {
            return;
        }
        // When images are picked, the newest one is cropped. When none are, a session that is
        // already cropping returns to the preview of the first image; otherwise the activity ends.
        if (pickedUris.size() > 0) {
            isCropping = true;
            cropPicture(selectedIndex);
        } else {
            logger.log("readPicture: ScanActivity_onActivityResult: no picture selected");
            Toast.makeText(this, "No image was selected", Toast.LENGTH_LONG).show();
            logger.log("readPicture: ScanActivity_onActivityResult: adding picture?: " + isCropping);
            if (isCropping) {
                previewPicture(0);
            } else {
                finish();
            }
        }
    }

    /**
     * Sets up the activity that hosts fragments
     *
     * @param savedInstanceState The saved instance state of the activity
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        // Static references let other classes reach this activity. Each new instance overwrites
        // them.
        appContext = this;
        instance = this;
        // Static flags outlive the activity, so each creation resets this one and the first cancel
        // finishes.
        finishOnCancel = false;
        logger = AppLogger.getInstance();
        preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        prefsEditor = preferences.edit();
        logger.log("readPicture: ScanActivity_onCreate: submitted content: " + getSelectedMethod());
        // Restores the directory saved after request 3. Otherwise the static pdfStorageUri keeps
        // any earlier value.
        if (!preferences.getString("pdfStorageDirectory", "").equals("")) {
            pdfStorageUri = Uri.parse(preferences.getString("pdfStorageDirectory", ""));
        }
        bottomAnchorView = findViewById(R.id.snackbarPositionBottom);
        topAnchorView = findViewById(R.id.snackbarPositionTop);
        // Resets crop and cancel state so nothing carries over from a previous instance.
        isCropping = false;
        cancelled = false;
        if (OpenCVLoader.initLocal()) {
            Log.d("readPicture", "ScanActivity_onCreate: OpenCV successfully loaded.");
            logger.log("readPicture: ScanActivity_onCreate: Internal OpenCV library not found. Using OpenCV Manager for initialization");
        }
        // Ad-free users start scanning at once. Otherwise the scan starts only after ad SDK
        // initialization completes.
        if (MainActivity.premiumUser) {
            startSelectedMethod(getSelectedMethod());
        } else {
            interstitialAdUnitId = getResources().getString(R.string.admob_interstitial_id);
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                    AdRequest.Builder builder = new AdRequest.Builder();
                    // Request non-personalized ads
                    if (ConsentChecks.isNonPersonalizedAds()) {
                        Bundle extras = new Bundle();
                        // npa set to 1 is the AdMob network extra that requests non-personalized
                        // ads.
                        extras.putString("npa", "1");
                        builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
                    }
                    adRequest = builder.build();
                    if (adRequest != null) {
                        runOnUiThread(new AdLoadRunnable(ScanActivity.this));
                    } else {
                        ScanActivity.interstitialAd = null;

                        // Need to log the error
                        logger.log("SCANACTIVITY: loadInterstitialAdBeforeDocumentScan(): admobAdRequest is null");
                        // Without a request no ad is shown, so scanning starts directly here.
                        startSelectedMethod(getSelectedMethod());
                        SplashActivity.skipSplash = true;
                        openShopIfNeeded();
                    }
                }
            });
        }
    }

    /**
     * Clears pictures from memory when activity is destroyed
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing the dialog avoids a leaked window when the activity is destroyed with it
        // open.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (uriStrings.size() > 0 && !uriStrings.isEmpty()) {
            for (String path : uriStrings) {
                if (path != null) {
                    if (path.contains("content://")) {
                        getContentResolver().delete(Uri.parse(path), null, null);
                    } else if (path.contains("file:///")) {
                        File file = new File(Uri.parse(path).getPath());
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                }
            }
            uriStrings.clear();
            logger.log("readPicture: ScanActivity_onDestroy: temporary pictures deleted");
        }
        // The camera's photo is a temporary file too; it is null when none was taken.
        if (lastImagePath != null) {
            new File(lastImagePath).delete();
        }
        // These lists are static, so without clearing they would carry into the next scan session.
        displayUris.clear();
        croppedUris.clear();
        pickedUris.clear();
        scannedUris.clear();
    }
}
