/*
 * Runs a barcode scanner screen that feeds camera frames, or a bitmap picked through a content
 * chooser, into a Play services BarcodeDetector that accepts all formats. onCreate builds the
 * camera source only if the camera permission is already held; otherwise it requests the
 * permission, and a grant recreates the activity so that the build runs again. onResume hands the
 * source to the preview to start, onPause stops it and onDestroy releases it. Barcodes from the
 * camera detector or from the picked image reach onBarcodeDetected, which copies the typed fields
 * into extras for the landing page and finishes this activity.
 */
package de.zallarex.document.qrcode.scanner.barcodereader;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import de.zallarex.document.qrcode.scanner.MainActivity;
import de.zallarex.document.qrcode.scanner.QrScannerLandingPageActivity;
import de.zallarex.document.qrcode.scanner.R;
import de.zallarex.document.qrcode.scanner.barcodereader.ui.camera.CameraSourcePreview;

import java.io.IOException;
import java.util.Calendar;

import base.BaseActivity;

import logging.AppLogger;

/**
 * Activity that scans barcodes with the camera or from a picked image and opens the
 * landing page for the first barcode found.
 */
public final class BarcodeCaptureActivity extends BaseActivity implements BarcodeTracker.BarcodeUpdateListener {
    /**
     * Set in onCreate only when the camera permission is held; it stays null otherwise and is set
     * to null after a failed start in onResume.
     */
    public m6.CameraSource cameraSource;
    public CameraSourcePreview preview;

    /**
     * Editor for the default shared preferences, used to write the showAd flag before the image
     * chooser opens.
     */
    public SharedPreferences.Editor prefsEditor;
    public AppLogger logger;
    /**
     * Static reference to the most recently created instance, assigned in onCreate.
     */
    public static BarcodeCaptureActivity instance;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        getSupportActionBar().hide();

        setContentView(R.layout.activity_barcode_capture);
        instance = this;
        // This is read on every creation, including the recreation after a permission grant, so
        // the static flag follows this intent's extra and is false when the extra is absent.
        MainActivity.launchedFromWidget = getIntent().getBooleanExtra("launchedFromWidget", false);
        this.logger = AppLogger.getInstance();

        this.preview = findViewById(R.id.preview);

        prefsEditor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();

        LinearLayout qrCodeImageButton = findViewById(R.id.qrCodeImageButtonLayout);
        qrCodeImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent getQrCodeFromPicture = new Intent(Intent.ACTION_GET_CONTENT);
                getQrCodeFromPicture.addCategory(Intent.CATEGORY_OPENABLE);
                getQrCodeFromPicture.setType("image/*");
                // commit writes synchronously, so showAd is already stored as false when the
                // chooser activity starts.
                prefsEditor.putBoolean("showAd", false);
                prefsEditor.commit();
                // resolveActivity returns null when no installed app handles openable image
                // content; in that case nothing launches and no result arrives.
                if (getQrCodeFromPicture.resolveActivity(getPackageManager()) != null) {
                    // onActivityResult matches request code 1 to read the picked image.
                    startActivityForResult(getQrCodeFromPicture, 1);
                }
            }
        });

        // Both extras default to false; further down they choose continuous-picture focus and
        // torch flash, and a false value gives a null mode.
        boolean autoFocus = getIntent().getBooleanExtra("AutoFocus", false);
        boolean useFlash = getIntent().getBooleanExtra("UseFlash", false);

        // Check for the camera permission before accessing the camera.  If the
        // permission is not granted yet, request permission.
        int rc = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (rc == PackageManager.PERMISSION_GRANTED) {
            Context context = getApplicationContext();

            // A barcode detector whose multi-processor creates a tracker for each
            // detected barcode.
            BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(context).setBarcodeFormats(Barcode.ALL_FORMATS).build();
            l6.BarcodeTrackerFactory barcodeTrackerFactory = new l6.BarcodeTrackerFactory(null, this);
            barcodeDetector.setProcessor(new MultiProcessor.Builder<>(barcodeTrackerFactory).build());

            // A detector that is not operational is still used. Only the low-storage case is shown
            // to the user.
            if (!barcodeDetector.isOperational()) {
                // Check for low storage.  If there is low storage, the native library will not be
                // downloaded, so detection will not become operational.
                IntentFilter lowStorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
                // Called with a null receiver, registerReceiver returns the current sticky
                // broadcast for the filter, which is non-null while the device is low on storage.
                boolean hasLowStorage = registerReceiver(null, lowStorageFilter) != null;

                if (hasLowStorage) {
                    Toast.makeText(this, R.string.low_storage_error, Toast.LENGTH_LONG).show();
                }
            }

            // The display size in pixels becomes the requested preview size, for example 1080x2340
            // on a portrait phone.
            Display display = getWindowManager().getDefaultDisplay();
            Point displaySize = new Point();
            display.getSize(displaySize);
            int width = displaySize.x, height = displaySize.y;

            // create new camera source
            Context cameraSourceContext = getApplicationContext();
            m6.CameraSource cameraSource = new m6.CameraSource(null);
            if (cameraSourceContext == null) {
                throw new IllegalArgumentException("No context supplied.");
            }
            cameraSource.context = cameraSourceContext;
            cameraSource.activity = this;

            cameraSource.facing = Camera.CameraInfo.CAMERA_FACING_BACK;

            // Each side must be between 1 and 1000000 or onCreate throws. For example, 1080x2340
            // passes and 0x2340 throws.
            if (width <= 0 || width > 1000000 || height <= 0 || height > 1000000) {
                throw new IllegalArgumentException("Invalid preview size: " + width + "x" + height);
            }

            cameraSource.requestedPreviewWidth = width;
            cameraSource.requestedPreviewHeight = height;

            cameraSource.requestedFps = 15.0f;

            cameraSource.focusMode = autoFocus ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : null;

            cameraSource.flashMode = useFlash ? Camera.Parameters.FLASH_MODE_TORCH : null;

            // FrameProcessor is an inner class, so it needs cameraSource as its enclosing
            // instance; barcodeDetector is the detector it is built with.
            cameraSource.frameProcessor = cameraSource.new FrameProcessor(barcodeDetector);

            // The field is assigned only after every check above has passed, so a throw leaves
            // this.cameraSource null.
            this.cameraSource = cameraSource;
        } else {
            String[] permissions = {Manifest.permission.CAMERA};

            // After an earlier denial the reason is shown along with the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                Toast.makeText(this, R.string.permission_camera_qr_request_msg, Toast.LENGTH_LONG).show();
            }
            // onRequestPermissionsResult matches request code 2. Until then cameraSource stays
            // null, so onResume starts nothing.
            ActivityCompat.requestPermissions(this, permissions, 2);
        }
    }

    /**
     * Once the camera asked for in onCreate (request 2) is granted, the activity is created again,
     * which builds the camera source that onResume starts.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults can be empty when the permission dialog is interrupted, hence the length
        // check. A denial does nothing and the screen stays without a camera.
        if (requestCode == 2 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            recreate();
        }
    }

    /**
     * Starts the camera preview.
     */
    @Override
    public void onResume() {
        super.onResume();

        // check that the device has play services available
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                getApplicationContext());
        // The error dialog is shown, but the camera start below still goes ahead; 9001 is the
        // request code passed to that dialog.
        if (code != ConnectionResult.SUCCESS) {
            GoogleApiAvailability.getInstance().getErrorDialog(this, code, 9001).show();
        }

        // This is null when the permission was missing or an earlier start failed, and in those
        // cases no preview starts.
        if (cameraSource != null) {
            try {
                this.preview.cameraSource = this.cameraSource;
                this.preview.startRequested = true;
                this.preview.startIfReady();
            } catch (IOException e) {
                Log.e("Barcode-reader", "Unable to start camera source.", e);
                cameraSource.release();
                cameraSource = null;
            }
        }
    }

    /**
     * Stops the camera.
     */
    @Override
    public void onPause() {
        super.onPause();

        // The source is stopped through the preview's reference, which onResume assigned, rather
        // than through this activity's field.
        if (this.preview != null) {
            if (this.preview.cameraSource != null) {
                this.preview.cameraSource.stop();
            }
        }
    }

    /**
     * Releases the camera source of the preview.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Release and clearing both go through the preview's reference, so a second call finds
        // null and does nothing.
        if (this.preview != null) {
            if (this.preview.cameraSource != null) {
                this.preview.cameraSource.release();
                this.preview.cameraSource = null;
            }
        }
    }

    /**
     * Barcode detected callback. Basically creating the intent
     * for opening landing page screen
     * @param barcode
     */
    @Override
    public void onBarcodeDetected(Barcode barcode) {
        // Called for every newly tracked barcode and for a picked image. The first call starts the
        // landing page and finishes this activity; later ones find it finishing and do nothing.
        if (isFinishing()) {
            return;
        }
        Log.d("readPicture", "BarcodeCaptureActivity_onBarcodeDetected: barcode raw value: " + barcode.rawValue);
        // Every format gets Barcodetype, and the switch below adds type-specific extras. Formats
        // without a case carry only Barcodetype.
        Intent qrCodeIntent = new Intent(this, QrScannerLandingPageActivity.class);

        // valueFormat is the kind of content, not the symbology in format. For example, a QR code
        // that holds a link takes the URL case.
        switch (barcode.valueFormat) {
            case Barcode.CONTACT_INFO: {
                Barcode.ContactInfo contactInfo = barcode.contactInfo;
                if (contactInfo.addresses != null && contactInfo.addresses.length > 0) {
                    // Each list is written as indexed keys plus a count. For example, two
                    // addresses give Address#0, Address#1 and AddressCount 2. A null or empty list
                    // writes no count at all.
                    int count = 0;
                    for (int i = 0; i < contactInfo.addresses.length; i++) {
                        // addressLines is a String array, so each Address extra holds an array of
                        // lines.
                        qrCodeIntent.putExtra("Address#" + i, contactInfo.addresses[i].addressLines);
                        count++;
                    }
                    qrCodeIntent.putExtra("AddressCount", count);
                }
                if (contactInfo.emails != null && contactInfo.emails.length > 0) {
                    int count = 0;
                    for (int i = 0; i < contactInfo.emails.length; i++) {
                        qrCodeIntent.putExtra("Mailaddress#" + i, contactInfo.emails[i].address);
                        count++;
                    }
                    qrCodeIntent.putExtra("MailaddressCount", count);
                }
                if (contactInfo.name != null) {
                    qrCodeIntent.putExtra("Name", contactInfo.name.formattedName);
                }
                if (contactInfo.organization != null) {
                    qrCodeIntent.putExtra("Organization", contactInfo.organization);
                }
                if (contactInfo.phones != null && contactInfo.phones.length > 0) {
                    int count = 0;
                    for (int i = 0; i < contactInfo.phones.length; i++) {
                        qrCodeIntent.putExtra("Phonenumber#" + i, contactInfo.phones[i].number);
                        // The phone type is stored as the int constant from Barcode.Phone, next to
                        // the number with the same index.
                        qrCodeIntent.putExtra("PhonenumberType#" + i, contactInfo.phones[i].type);
                        count++;
                    }
                    qrCodeIntent.putExtra("PhonenumberCount", count);
                }
                if (contactInfo.title != null) {
                    qrCodeIntent.putExtra("Title", contactInfo.title);
                }
                if (contactInfo.urls != null && contactInfo.urls.length > 0) {
                    int count = 0;
                    for (int i = 0; i < contactInfo.urls.length; i++) {
                        qrCodeIntent.putExtra("URL#" + i, contactInfo.urls[i]);
                        count++;
                    }
                    qrCodeIntent.putExtra("URLCount", count);
                }
                // Uri.parse does not validate its input, so the raw contact text becomes the
                // intent data unchanged.
                qrCodeIntent.setData(Uri.parse(barcode.rawValue));
                break;
            }
            case Barcode.EMAIL: {
                Barcode.Email email = barcode.email;
                // The email case sets no intent data, only extras.
                qrCodeIntent.putExtra("MailtoAddress", email.address);
                qrCodeIntent.putExtra("MailBody", email.body);
                qrCodeIntent.putExtra("MailSubject", email.subject);
                qrCodeIntent.putExtra("StringForCopy_Share", email.address); // field for copy button and share
                break;
            }
            case Barcode.GEO: {
                Barcode.GeoPoint geoPoint = barcode.geoPoint;
                // lat and lng are doubles and are put as double extras.
                qrCodeIntent.putExtra("Latitude", geoPoint.lat);
                qrCodeIntent.putExtra("Longitude", geoPoint.lng);
                qrCodeIntent.setData(Uri.parse(barcode.rawValue));
                break;
            }
            case Barcode.CALENDAR_EVENT: {
                Barcode.CalendarEvent calendarEvent = barcode.calendarEvent;
                //Insert for Calendar Intent
                Calendar StartCal = Calendar.getInstance();
                Calendar EndCal = Calendar.getInstance();

                Barcode.CalendarDateTime start = calendarEvent.start;
                // CalendarDateTime holds the month as written (1-12); Calendar counts from 0.
                // Hours and minutes are -1 for a date without a time, which starts at 00:00.
                // Seconds and milliseconds are not set, so they keep the values of the current
                // time from getInstance.
                StartCal.set(start.year, start.month - 1, start.day, Math.max(start.hours, 0), Math.max(start.minutes, 0));
                Barcode.CalendarDateTime end = calendarEvent.end;
                EndCal.set(end.year, end.month - 1, end.day, Math.max(end.hours, 0), Math.max(end.minutes, 0));

                qrCodeIntent.putExtra("Summary", calendarEvent.summary);
                qrCodeIntent.putExtra("Description", calendarEvent.description);
                qrCodeIntent.putExtra("Location", calendarEvent.location);
                qrCodeIntent.putExtra("Organization", calendarEvent.organizer);
                qrCodeIntent.putExtra("Status", calendarEvent.status);
                // Both times are sent as epoch milliseconds, computed in the default time zone
                // that Calendar.getInstance uses.
                qrCodeIntent.putExtra("Start", StartCal.getTimeInMillis());
                qrCodeIntent.putExtra("End", EndCal.getTimeInMillis());
                qrCodeIntent.putExtra("StringForCopy_Share", calendarEvent.summary); // field for copy button and share
                break;
            }
            case Barcode.PRODUCT: {
                // Unlike ISBN, PRODUCT sets no StringForCopy_Share.
                qrCodeIntent.putExtra("ProductCode", barcode.displayValue);
                break;
            }
            case Barcode.ISBN: {
                qrCodeIntent.putExtra("ProductCode", barcode.displayValue);
                qrCodeIntent.putExtra("StringForCopy_Share", barcode.displayValue); // field for copy button and share
                break;
            }
            // Phone, SMS and text share one case that passes only the display value for copy and
            // share.
            case Barcode.PHONE:
            case Barcode.SMS:
            case Barcode.TEXT: {
                qrCodeIntent.putExtra("StringForCopy_Share", barcode.displayValue); // field for copy button and share
                break;
            }
            case Barcode.URL: {
                qrCodeIntent.putExtra("StringForCopy_Share", barcode.displayValue); // field for copy button and share
                // The landing page gets the link both as a string extra and as the intent's data
                // Uri.
                qrCodeIntent.setData(Uri.parse(barcode.displayValue));
                break;
            }
            case Barcode.WIFI: {
                Barcode.WiFi wiFi = barcode.wifi;
                // encryptionType is one of the int constants of Barcode.WiFi. The password is
                // passed as a plain string extra.
                qrCodeIntent.putExtra("EncryptionType", wiFi.encryptionType);
                qrCodeIntent.putExtra("Password", wiFi.password);
                qrCodeIntent.putExtra("SSID", wiFi.ssid);
                qrCodeIntent.putExtra("StringForCopy_Share", wiFi.ssid);// field for copy button and share
                break;
            }
        }

        // This extra is set after the switch, so it is present for every format, including those
        // without a case.
        qrCodeIntent.putExtra("Barcodetype", barcode.valueFormat);
        startActivity(qrCodeIntent);
        // After finish, isFinishing returns true, so detections that arrive later return early.
        finish();
    }

    /**
     * Called when the picture picked from the gallery is returned;
     * reads the first qr code found in it
     * @param requestCode
     * @param resultCode
     * @param resultIntent
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        super.onActivityResult(requestCode, resultCode, resultIntent);
        // Only the chooser started with request 1 is handled. A cancelled pick returns a result
        // other than RESULT_OK and is ignored.
        if (resultCode == RESULT_OK && requestCode == 1) {
            if (resultIntent != null) {
                final Uri uri = resultIntent.getData();
                Bitmap bitmap = null;
                try {
                    // On IOException the bitmap stays null and no detection runs, but the detector
                    // below is still built and then released.
                    bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Unlike the camera detector, this one gets no processor, because its results come
                // straight back from detect.
                BarcodeDetector detector = new BarcodeDetector.Builder(getApplicationContext())
                        .setBarcodeFormats(Barcode.ALL_FORMATS)
                        .build();

                // Check for low storage.  If there is low storage, the native library will not be
                // downloaded, so detection will not become operational.
                if (!detector.isOperational()) {
                    IntentFilter lowStorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
                    boolean hasLowStorage = registerReceiver(null, lowStorageFilter) != null;

                    if (hasLowStorage) {
                        Toast.makeText(this, R.string.low_storage_error, Toast.LENGTH_LONG).show();
                    }
                }
                if (bitmap != null) {
                    Frame frame = new Frame.Builder().setBitmap(bitmap).build();
                    Toast message = Toast.makeText(this, R.string.qr_code_detection_started, Toast.LENGTH_LONG);
                    message.show();
                    SparseArray<Barcode> barcodeSparseArray = null;
                    try {
                        // detect runs synchronously on the main thread, so the "started" toast is
                        // cancelled as soon as it returns.
                        barcodeSparseArray = detector.detect(frame);
                    } catch (Exception ex) {
                        logger.log("readPicture: BarcodeCaptureActivity_onActivityResult: an error occurred while scanning qr code");
                        logger.logException(ex);
                        ex.printStackTrace();
                    }
                    message.cancel();
                    Toast messageResult;
                    // A null array, which comes from a caught exception, and an empty array both
                    // lead to the "not detected" toast.
                    if (barcodeSparseArray == null || barcodeSparseArray.size() == 0) {
                        messageResult = Toast.makeText(this, R.string.qr_code_not_detected, Toast.LENGTH_LONG);
                    } else {
                        // there were at least one qr code
                        // it reads only the first one
                        messageResult = Toast.makeText(this, R.string.qr_code_detected, Toast.LENGTH_LONG);
                        // SparseArray orders its entries by key, so valueAt(0) is the barcode with
                        // the lowest key, and any others are ignored.
                        onBarcodeDetected(barcodeSparseArray.valueAt(0));
                    }
                    messageResult.show();
                }
                // Every picked image that returns data reaches this release, whether or not a
                // barcode was found.
                detector.release();
            }
        }
    }
}
