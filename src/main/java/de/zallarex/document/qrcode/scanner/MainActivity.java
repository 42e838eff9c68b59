/*
 * Home screen of the scanner. Each of four tiles (QR scan, QR generator, image from storage,
 * camera document scan) goes through runtime permission checks and, for non-premium users, an
 * interstitial ad before its activity opens. Huawei scan kit results come back to onActivityResult
 * and are unpacked into extras for QrScannerLandingPageActivity. The screen also runs a
 * first-start intro, the action-bar and popup menus (shop, rating, share, tutorial, support,
 * about) and the cleanup of temporary images. Shared state: onCreate sets the statics appContext
 * and instance, which the ad classes read, and pendingAction carries the tapped tile across the
 * asynchronous ad load.
 */
package de.zallarex.document.qrcode.scanner;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.FileProvider;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.review.ReviewInfo;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;

import app.scan.ui.ImageStore;
import app.scan.ui.ReviewRequestRunnable;

import de.zallarex.document.qrcode.scanner.barcodereader.BarcodeCaptureActivity;

import base.BaseActivity;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;

import util.ConsentChecks;

import org.opencv.android.OpenCVLoader;

import logging.AppLogger;

import androidx.core.app.ActivityCompat;

public class MainActivity extends BaseActivity {
    /**
     * Request code for the Huawei scan kit fallback started in startBarcodeScan. Its result is the
     * only one onActivityResult decodes.
     */
    private static final int CHOOSE_IMAGE = 1;
    /**
     * Request code for BarcodeCaptureActivity. Its result only triggers the upgrade snackbar here,
     * then goes on to super.onActivityResult.
     */
    private static final int RC_BARCODE_CAPTURE = 9001;
    /**
     * Request code for every ScanActivity launch, both camera (selectedMethod 4) and storage
     * (selectedMethod 5). These results are left to super.onActivityResult.
     */
    private static final int SCAN_SEQUENCE = 99;

    /**
     * Set once in onCreate. It picks whether the rate menu item uses ReviewRequestRunnable or the
     * store dialog.
     */
    public boolean gmsAvailable = false;
    private final ArrayList mQuestionAnswer = new ArrayList();
    public com.google.android.play.core.review.ReviewManager reviewManager;
    public ReviewInfo reviewInfo;
    /**
     * appContext and instance both point at the activity from the latest onCreate.
     * InterstitialLoadTask builds its dialog on appContext and MainActivityAdListener shows the ad
     * on instance, so both must be set before any ad load starts.
     */
    public static Context appContext;
    public static MainActivity instance;
    /**
     * Spinner shown while an ad loads. The 15-second timer, ProgressDismisser after a failed load
     * and onDestroy dismiss it, each checking for null first.
     */
    public ProgressDialog progressDialog;
    public RelativeLayout introWrapper;
    public RelativeLayout introPage1Layout;
    public RelativeLayout introPage2Layout;
    public RelativeLayout introPage3Layout;
    public static Button introPage2Button;
    public Menu optionsMenu;
    public View snackbarBottomAnchor;
    public View snackbarTopAnchor;
    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;
    /**
     * Comes from a resource boolean. On phones only, the intro locks portrait and finishing the
     * intro restores sensor rotation.
     */
    public static boolean isTablet;
    public static boolean backPressed;
    /** Set by BarcodeCaptureActivity when the widget's tap opened it. */
    public static boolean launchedFromWidget;
    /**
     * Filled from resources in onCreate for non-premium users only. InterstitialLoadTask passes it
     * to InterstitialAd.load.
     */
    public static String interstitialAdUnitId = "";
    /**
     * Null until a MobileAds.initialize completion callback builds it. loadAdThenScan checks it to
     * choose between loading an ad and running the action at once.
     */
    public AdRequest admobAdRequest;
    public AdRequest.Builder admobAdRequestBuilder;
    /**
     * Static holder for the loaded interstitial. MainActivityAdListener sets it on success and
     * clears it on failure; loadAdThenScan clears it when no request exists.
     */
    public static InterstitialAd interstitialAd;
    public boolean adLoading = false;
    /**
     * Action key of the last tapped tile (QR_Read, QR_Generate, LoadImage or Camera). It is read
     * after the asynchronous ad load or permission result to decide what to resume.
     */
    public String pendingAction;
    /**
     * Cached from the iapPurchasedPremium preference in onCreate and again in every onResume; the
     * listeners read it at click time.
     */
    public static Boolean premiumUser = false;
    public ImageView upgradeDiamond;
    public ImageView scannerMenuView;
    public LinearLayout qrScannerLayout;
    public LinearLayout youtubeLayout;
    /**
     * Mirrors the ratingRemindLater preference. While it is false, onPrepareOptionsMenu hides the
     * rate item.
     */
    public boolean ratingPending;
    public AppLogger logger;
    /**
     * Stays null until onResume finds diagnosticsEnabled stored, so the tiles log analytics events
     * only from then on.
     */
    public FirebaseAnalytics analytics;

    /**
     * OK runs the listener; Cancel has no listener and only closes the dialog. The tiles use this
     * to explain a permission before requesting it.
     */
    public static void showConfirmDialog(final MainActivity activity, String message, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity).setMessage(message).setPositiveButton("OK", listener).setNegativeButton("Cancel", null);
        dialog.create().show();
    }

    /**
     * Static so MainActivityAdListener can open the generator on a given activity after a failed
     * ad load.
     */
    public static void openQrGenerator(MainActivity activity) {
        Intent intent = new Intent(activity, QrCodeGenerator.class);
        activity.startActivity(intent);
    }

    /**
     * Does two things in turn. After a return from BarcodeCaptureActivity it may show an upgrade
     * snackbar. It then decodes Huawei scan kit results into extras for the landing page. Every
     * request code other than CHOOSE_IMAGE, including RC_BARCODE_CAPTURE and SCAN_SEQUENCE, falls
     * through to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Shown only to non-premium users on devices where the shop can open, since the snackbar
        // action starts a purchase. The result code is not checked, so it also appears after a
        // cancelled scan.
        if (requestCode == RC_BARCODE_CAPTURE && !premiumUser && ConsentChecks.isGmsAvailable(appContext) && !ConsentChecks.isShopBlocked()) {
            MainActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        Snackbar snackBar = Snackbar.make(snackbarBottomAnchor, getResources().getString(R.string.ad_closed_snackbar_msg), Snackbar.LENGTH_LONG);
                        snackBar.setActionTextColor(Color.WHITE);
                        // setDuration(3000) replaces the LENGTH_LONG passed to make, so the
                        // snackbar stays for 3 seconds.
                        snackBar.setDuration(3000);
                        snackBar.setAction(getResources().getString(R.string.ad_closed_snackbar_btn), new View.OnClickListener() {
                            public void onClick(View v) {
                                ShopActivity.startPurchaseFlow(false);
                            }
                        });
                        final View snackBarView = snackBar.getView();
                        snackBarView.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                        // Raising the text view's line limit to 5 keeps longer messages from being
                        // cut off.
                        TextView textView = snackBarView.findViewById(R.id.snackbar_text);
                        textView.setTextColor(Color.WHITE);
                        textView.setMaxLines(5);
                        snackBar.show();
                    } catch (WindowManager.BadTokenException e) {
                        // Catch exception: The calling thread has no sessionToken for the specified window
                    }
                }
            });
        }
        // CHOOSE_IMAGE is the request code given to ScanUtil.startScan, so on success the data
        // carries an HmsScan under SCAN_RESULT.
        if (requestCode == CHOOSE_IMAGE) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    Object obj = data.getParcelableExtra("SCAN_RESULT");
                    // A result that is not an HmsScan, or has empty original text, is dropped
                    // without a log. Only a null intent or a failed result code is logged below.
                    if (obj instanceof HmsScan) {
                        if (!TextUtils.isEmpty(((HmsScan) obj).getOriginalValue())) {
                            // Each scan form maps to its own set of extras plus a numeric
                            // Barcodetype for the landing page. A form with no case below still
                            // opens the landing page, but without a Barcodetype extra.
                            int mScanType = ((HmsScan) obj).getScanTypeForm();
                            Intent openLandingPage = new Intent(this, QrScannerLandingPageActivity.class);
                            switch (mScanType) {
                                case HmsScan.ARTICLE_NUMBER_FORM:
                                    openLandingPage.putExtra("ProductCode", ((HmsScan) obj).getShowResult());
                                    openLandingPage.putExtra("Barcodetype", 5);
                                    break;
                                case HmsScan.EMAIL_CONTENT_FORM:
                                    // The email address is used both as the mailto target and as
                                    // the text offered for copy and share.
                                    HmsScan.EmailContent emailContent;
                                    emailContent = ((HmsScan) obj).getEmailContent();
                                    openLandingPage.putExtra("MailtoAddress", emailContent.getAddressInfo());
                                    openLandingPage.putExtra("MailBody", emailContent.getBodyInfo());
                                    openLandingPage.putExtra("MailSubject", emailContent.getSubjectInfo());
                                    openLandingPage.putExtra("StringForCopy_Share", emailContent.getAddressInfo());
                                    openLandingPage.putExtra("Barcodetype", 2);
                                    break;
                                case HmsScan.TEL_PHONE_NUMBER_FORM:
                                    openLandingPage.putExtra("StringForCopy_Share", ((HmsScan) obj).getShowResult());
                                    openLandingPage.putExtra("Barcodetype", 4);
                                    break;
                                case HmsScan.PURE_TEXT_FORM:
                                    openLandingPage.putExtra("StringForCopy_Share", ((HmsScan) obj).getShowResult());
                                    openLandingPage.putExtra("Barcodetype", 7);
                                    break;
                                case HmsScan.SMS_FORM:
                                    openLandingPage.putExtra("StringForCopy_Share", ((HmsScan) obj).getShowResult());
                                    openLandingPage.putExtra("Barcodetype", 6);
                                    break;
                                case HmsScan.URL_FORM:
                                    // The parsed link value is preferred. If it is empty, the
                                    // displayed result is used instead: an empty link value with a
                                    // shown result of abc makes both the share text and the intent
                                    // data abc. Uri.parse does not check that the text is a valid
                                    // URL.
                                    String urlString = ((HmsScan) obj).linkUrl.getLinkValue();
                                    if (((HmsScan) obj).linkUrl.linkvalue.isEmpty()) {
                                        urlString = ((HmsScan) obj).getShowResult();
                                    }
                                    openLandingPage.putExtra("StringForCopy_Share", urlString);
                                    openLandingPage.setData(Uri.parse(urlString));
                                    openLandingPage.putExtra("Barcodetype", 8);
                                    break;
                                case HmsScan.WIFI_CONNECT_INFO_FORM:
                                    HmsScan.WiFiConnectionInfo wiFiInfo = ((HmsScan) obj).getWiFiConnectionInfo();
                                    // Cipher modes are renumbered for the landing page: 0 becomes
                                    // 1, 2 stays 2 and 1 becomes 3. Any other mode adds no
                                    // EncryptionType extra at all.
                                    int mCipherMode = wiFiInfo.getCipherMode();
                                    switch (mCipherMode) {
                                        case 0:
                                            openLandingPage.putExtra("EncryptionType", 1);
                                            break;
                                        case 2:
                                            openLandingPage.putExtra("EncryptionType", 2);
                                            break;
                                        case 1:
                                            openLandingPage.putExtra("EncryptionType", 3);
                                            break;
                                    }
                                    openLandingPage.putExtra("Password", wiFiInfo.getPassword());
                                    openLandingPage.putExtra("SSID", wiFiInfo.getSsidNumber());
                                    openLandingPage.putExtra("StringForCopy_Share", wiFiInfo.getSsidNumber());
                                    openLandingPage.putExtra("Barcodetype", 9);
                                    break;
                                case HmsScan.EVENT_INFO_FORM:
                                    HmsScan.EventInfo calendarEvent;
                                    calendarEvent = ((HmsScan) obj).getEventInfo();
                                    Calendar startCalendar = Calendar.getInstance();
                                    Calendar endCalendar = Calendar.getInstance();
                                    HmsScan.EventTime startTime = calendarEvent.getBeginTime();
                                    // EventTime holds the month as written (1-12); Calendar counts
                                    // from 0; a date without a time (hours and minutes -1) starts at
                                    // 00:00. Calendar.set keeps the seconds and milliseconds of the
                                    // current time from getInstance and uses the device's default
                                    // time zone. Start and End can therefore vary by up to a
                                    // second between scans of the same code.
                                    startCalendar.set(startTime.year, startTime.month - 1, startTime.day, Math.max(startTime.hours, 0), Math.max(startTime.minutes, 0));
                                    // Same conversion for the end time. For example, an end of
                                    // month 12, day 31, hours and minutes -1 becomes Calendar
                                    // month 11, December 31 at 00:00 local time.
                                    HmsScan.EventTime endTime = calendarEvent.getCloseTime();
                                    endCalendar.set(endTime.year, endTime.month - 1, endTime.day, Math.max(endTime.hours, 0), Math.max(endTime.minutes, 0));
                                    // QrScannerLandingPageActivity instead of Calendar application
                                    openLandingPage.putExtra("Summary", calendarEvent.getTheme());
                                    openLandingPage.putExtra("Description", calendarEvent.getAbstractInfo());
                                    openLandingPage.putExtra("Location", calendarEvent.getPlaceInfo());
                                    openLandingPage.putExtra("Organization", calendarEvent.getSponsor());
                                    openLandingPage.putExtra("Status", calendarEvent.getCondition());
                                    // Start and End travel as long extras holding milliseconds
                                    // since the epoch.
                                    openLandingPage.putExtra("Start", startCalendar.getTimeInMillis());
                                    openLandingPage.putExtra("End", endCalendar.getTimeInMillis());
                                    openLandingPage.putExtra("StringForCopy_Share", calendarEvent.getTheme());
                                    openLandingPage.putExtra("Barcodetype", 11);
                                    break;
                                case HmsScan.CONTACT_DETAIL_FORM:
                                    // i is declared outside the loops so that after each loop it
                                    // equals the number of entries written. Two addresses give
                                    // Address#0, Address#1 and AddressCount 2. An empty list
                                    // writes no count extra at all.
                                    int i;
                                    HmsScan.ContactDetail contactDetail;
                                    contactDetail = ((HmsScan) obj).getContactDetail();
                                    if (contactDetail.addressesInfos.length > 0) {
                                        for (i = 0; i < contactDetail.addressesInfos.length; i++) {
                                            openLandingPage.putExtra("Address#" + i, contactDetail.getAddressesInfos().get(i).addressDetails);
                                        }
                                        openLandingPage.putExtra("AddressCount", i);
                                    }
                                    if (contactDetail.eMailContents.length > 0) {
                                        for (i = 0; i < contactDetail.eMailContents.length; i++) {
                                            openLandingPage.putExtra("Mailaddress#" + i, contactDetail.getEmailContents().get(i).addressInfo);
                                        }
                                        openLandingPage.putExtra("MailaddressCount", i);
                                    }
                                    // Name, Organization and Title are added only when present.
                                    // Each phone number gets a matching PhonenumberType#i extra
                                    // with the same index.
                                    if (contactDetail.getPeopleName() != null) {
                                        openLandingPage.putExtra("Name", contactDetail.getPeopleName().getFullName());
                                    }
                                    if (contactDetail.getCompany() != null) {
                                        openLandingPage.putExtra("Organization", contactDetail.getCompany());
                                    }
                                    if (contactDetail.telPhoneNumbers.length > 0) {
                                        for (i = 0; i < contactDetail.telPhoneNumbers.length; i++) {
                                            openLandingPage.putExtra("Phonenumber#" + i, contactDetail.getTelPhoneNumbers().get(i).telPhoneNumber);
                                            openLandingPage.putExtra("PhonenumberType#" + i, contactDetail.getTelPhoneNumbers().get(i).useType);
                                        }
                                        openLandingPage.putExtra("PhonenumberCount", i);
                                    }
                                    if (contactDetail.getTitle() != null) {
                                        openLandingPage.putExtra("Title", contactDetail.getTitle());
                                    }
                                    if (contactDetail.contactLinks.length > 0) {
                                        for (i = 0; i < contactDetail.contactLinks.length; i++) {
                                            openLandingPage.putExtra("URL#" + i, contactDetail.getContactLinks()[i]);
                                        }
                                        openLandingPage.putExtra("URLCount", i);
                                    }
                                    // Contacts and locations pass the raw scanned text as the
                                    // intent data, while URLs pass the chosen urlString.
                                    openLandingPage.setData(Uri.parse(((HmsScan) obj).getOriginalValue()));
                                    openLandingPage.putExtra("Barcodetype", 1);
                                    break;
                                case HmsScan.LOCATION_COORDINATE_FORM:
                                    HmsScan.LocationCoordinate locationInfo;
                                    locationInfo = ((HmsScan) obj).getLocationCoordinate();
                                    // Coordinates are passed as separate Latitude and Longitude
                                    // extras in addition to the raw text.
                                    openLandingPage.putExtra("Latitude", locationInfo.getLatitude());
                                    openLandingPage.putExtra("Longitude", locationInfo.getLongitude());
                                    openLandingPage.setData(Uri.parse(((HmsScan) obj).getOriginalValue()));
                                    openLandingPage.putExtra("Barcodetype", 10);
                                    break;
                            }
                            startActivity(openLandingPage);
                        }
                    }
                } else {
                    logger.log("readPicture: MainActivity_onActivityResult: " + "No barcode captured, intent data is null");
                }
            } else {
                // CommonStatusCodes.getStatusCodeString turns the result code into a readable name
                // for the log.
                logger.log("readPicture: MainActivity_onActivityResult: " + "status code was not successful: " + CommonStatusCodes.getStatusCodeString(resultCode));
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * super.onBackPressed is not called, so any exit is left to BackPressGuard.check. backPressed
     * is reset first, and the check runs a second time while the intro overlay is visible.
     */
    @Override
    public void onBackPressed() {
        backPressed = false;
        BackPressGuard.check();
        if (introWrapper.getVisibility() == View.VISIBLE) {
            BackPressGuard.check();
        }
    }

    /**
     * Order matters here. The statics appContext and instance are set right after the layout,
     * prefs is created before the intro check reads it, and premiumUser is loaded before the ad
     * and widget branches use it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_main);
        appContext = this;
        instance = this;

        logger = AppLogger.getInstance();

        // initLocal returns true when the bundled native OpenCV library loads. The result is only
        // logged, and onResume repeats the same call.
        if (OpenCVLoader.initLocal()) {
            Log.d("readPicture", "MainActivity_onCreate: " + "OpenCV successfully loaded.");
            logger.log("readPicture: MainActivity_onCreate: " + "Internal OpenCV library not found. Using OpenCV Manager for initialization");
        }
        // Check for Google Play Services
        gmsAvailable = ConsentChecks.isGmsAvailable(appContext);
        // Set anchor points to display SnackBars at right positions

        snackbarBottomAnchor = findViewById(R.id.snackbarPositionBottom);
        snackbarTopAnchor = findViewById(R.id.snackbarPositionTop);

        // Handle Intro
        introWrapper = findViewById(R.id.introWrapperOuterLayout);

        // Intro flow: page 1 leads to page 2 (purchase offer) for non-premium users, or straight
        // to page 3 for premium users. Page 2 can skip to page 3, and page 3 closes the overlay.
        introPage1Layout = findViewById(R.id.introPage1WrapperLayout);
        Button introPage1Button1 = findViewById(R.id.introPage1Button1);
        // introPage3Layout, prefs and premiumUser get their values further down in onCreate. The
        // listeners read them only when clicked, after onCreate has returned.
        introPage1Button1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                introPage1Layout.setVisibility(View.GONE);
                if (premiumUser) {
                    introPage3Layout.setVisibility(View.VISIBLE);
                } else {
                    introPage2Layout.setVisibility(View.VISIBLE);
                }
            }
        });

        introPage2Layout = findViewById(R.id.introPage2WrapperLayout);
        Button introPage2Button1 = findViewById(R.id.introPage2Button1);

        introPage2Button = introPage2Button1;
        introPage2Button1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // startPurchaseFlow(false) is the same call the upgrade snackbar makes.
                ShopActivity.startPurchaseFlow(false);
            }
        });

        Button introPage2Button2 = findViewById(R.id.introPage2Button2);
        introPage2Button2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                introPage2Layout.setVisibility(View.GONE);
                introPage3Layout.setVisibility(View.VISIBLE);
            }
        });

        introPage3Layout = findViewById(R.id.introPage3WrapperLayout);
        Button introPage3Button1 = findViewById(R.id.introPage3Button1);
        introPage3Button1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                introWrapper.setVisibility(View.GONE);
                // Storing showIntroDone keeps the overlay from appearing in later onCreate calls.
                // commit writes synchronously, together with any other puts pending on the shared
                // editor.
                if (prefsEditor != null) {
                    prefsEditor.putBoolean("showIntroDone", true);
                    prefsEditor.commit();
                }
                // enable rotation
                if (!isTablet) {
                    // Undoes the portrait lock that onCreate applies on phones while the intro is
                    // shown.
                    instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
                // open the shop when premium has not been purchased
                if (!prefs.getBoolean("iapPurchasedPremium", false)) {
                    // The stored purchase flag is read at click time, not the cached premiumUser.
                    // openShop itself still requires Play Services and an unblocked shop.
                    openShop();
                }
            }
        });

        upgradeDiamond = findViewById(R.id.upgrade_diamond);
        upgradeDiamond.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // SplashActivity.skipSplash works as a guard: it is set before openShop, so
                // further taps do nothing while it stays true. The shop menu items, loadAdThenScan
                // and the failed-ad path use the same guard.
                if (!SplashActivity.skipSplash) {
                    SplashActivity.skipSplash = true;
                    openShop();
                }
            }
        });

        scannerMenuView = findViewById(R.id.scanner_menu);
        // Tapping the menu icon opens a PopupMenu built by OverflowMenuListener, since the action
        // bar is hidden above.
        scannerMenuView.setOnClickListener(new OverflowMenuListener());

        qrScannerLayout = findViewById(R.id.qrScannerLayout);
        // Each tile passes its action key. ActionClickListener stores the key in pendingAction
        // before any permission or ad handling.
        qrScannerLayout.setOnClickListener(new ActionClickListener("QR_Read"));

        LinearLayout qrCreateLayout = findViewById(R.id.qrCreateLayout);
        qrCreateLayout.setOnClickListener(new ActionClickListener("QR_Generate"));

        LinearLayout storageLoadLayout = findViewById(R.id.storageLoadLayout);
        storageLoadLayout.setOnClickListener(new ActionClickListener("LoadImage"));

        LinearLayout cameraLoadLayout = findViewById(R.id.cameraLoadLayout);
        cameraLoadLayout.setOnClickListener(new ActionClickListener("Camera"));

        logger.log("readPicture: MainActivity_onCreate: " + "ABI: " + Build.CPU_ABI);

        // prefs and the single shared prefsEditor are created here. Every later put in this class
        // goes through this one editor, so any commit writes all puts pending at that moment.
        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        prefsEditor = prefs.edit();

        isTablet = getResources().getBoolean(R.bool.isTablet);
        // On first start the intro overlay is shown and, on phones, rotation is locked to portrait
        // until page 3 is finished.
        if (!prefs.getBoolean("showIntroDone", false)) {
            //disable screen rotation
            if (!isTablet) {
                instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            introWrapper.setVisibility(View.VISIBLE);
        }

        // premiumUser is read from storage here. The diamond, ad setup and widget toggling below
        // depend on it.
        premiumUser = prefs.getBoolean("iapPurchasedPremium", false);
        // If premium is enabled: Hide diamond menu and set premiumUser. Otherwise enable ad loading
        if (premiumUser) {
            upgradeDiamond.setVisibility(View.GONE);
        } else {
            // Without Google Play Services, or with the shop blocked, the upgrade diamond is
            // hidden, but ads are still set up.
            if (!ConsentChecks.isGmsAvailable(appContext) || ConsentChecks.isShopBlocked()) {
                upgradeDiamond.setVisibility(View.GONE);
            }
           
            // Ad unit ids come from string resources. interstitialAdUnitId is static, so
            // InterstitialLoadTask reads it without a reference to this field.
            interstitialAdUnitId = getResources().getString(R.string.admob_interstitial_id);
            String bannerAdUnitId = getResources().getString(R.string.admob_banner_id);
            // MobileAds.initialize runs asynchronously, and admobAdRequest stays null until a
            // completion callback builds it. Until then loadAdThenScan skips the ad. The npa=1
            // network extra asks AdMob for non-personalized ads when ConsentChecks reports that
            // choice.
            MobileAds.initialize(MainActivity.this, initializationStatus -> {
                AdRequest.Builder builder = new AdRequest.Builder();
                if (ConsentChecks.isNonPersonalizedAds()) {
                    Bundle extras = new Bundle();
                    extras.putString("npa", "1");
                    builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
                }
                admobAdRequest = builder.build();
            });
        }

        // Disable QR-Code widget when premium is disabled
        if (!premiumUser) {
            // On every onCreate the home-screen widget component is disabled for non-premium users
            // and enabled for premium ones. DONT_KILL_APP keeps the process alive through the
            // change; an IllegalArgumentException, such as for an unknown component, is caught and
            // printed.
            try {
                appContext.getPackageManager().setComponentEnabledSetting(new ComponentName("de.zallarex.document.qrcode.scanner", "de.zallarex.document.qrcode.scanner.QrCodeWidget"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        } else {// Enable QR-Code widget when premium is enabled
            try {
                appContext.getPackageManager().setComponentEnabledSetting(new ComponentName("de.zallarex.document.qrcode.scanner", "de.zallarex.document.qrcode.scanner.QrCodeWidget"), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        // Second initialize for non-premium users. Its callback also assigns admobAdRequest, built
        // through the admobAdRequestBuilder field with the same npa handling; whichever callback
        // runs last sets the final value.
        if (!premiumUser) {
            MobileAds.initialize(MainActivity.this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                    admobAdRequestBuilder = new AdRequest.Builder();
                    if (ConsentChecks.isNonPersonalizedAds()) {
                        Bundle extras = new Bundle();
                        extras.putString("npa", "1");
                        admobAdRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
                    }
                    admobAdRequest = admobAdRequestBuilder.build();
                }
            });
        }

        // YouTube channel panel
        youtubeLayout = findViewById(R.id.panel5Layout);
        // open channel in the YT app (or browser)
        youtubeLayout.setOnClickListener(new View.OnClickListener() {
            // Storing ytSubscribed hides this panel from the next onCreate on. The first intent is
            // limited to the YouTube package. If that app is missing, the same channel opens in
            // any browser, and with no browser a dialog says so.
            public void onClick(View v) {
                prefsEditor.putBoolean("ytSubscribed", true);
                prefsEditor.commit();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/channel/YOUR_CHANNEL_ID"));
                intent.setPackage("com.google.android.youtube");
                Intent intentBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/channel/YOUR_CHANNEL_ID"));
                // Try to open YouTube app
                try {
                    appContext.startActivity(intent);
                    // If YouTube app does not exist, try to open YouTube in a browser
                } catch (ActivityNotFoundException eNoYouTubeAppInstalled) {
                    try {
                        appContext.startActivity(intentBrowser);
                        // Shouldn't happen, but informs the user at least...
                    } catch (ActivityNotFoundException eNoBrowserInstalled) {
                        try {
                            AlertDialog.Builder diag = new AlertDialog.Builder(appContext);
                            diag.setTitle(getResources().getString(R.string.no_browser_installed_title)).setMessage(getResources().getString(R.string.no_browser_installed_msg)).setCancelable(true).setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0, int arg1) {
                                }
                            });
                            diag.create().show();
                        } catch (WindowManager.BadTokenException e) {
                            // Catch exception: The calling thread has no sessionToken for the specified window
                        }
                    }
                }

            }
        });
        // runOnUiThread runs the hide at once here, because onCreate already runs on the UI
        // thread.
        if (prefs.getBoolean("ytSubscribed", false)) {
            MainActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        youtubeLayout.setVisibility(View.GONE);
                    } catch (WindowManager.BadTokenException e) {
                        // Catch exception: The calling thread has no sessionToken for the specified window
                    }
                }
            });
        }
    }


    /**
     * Dismisses the ad spinner, whose window belongs to this activity. It then deletes the
     * temporary images listed in ImageStore.uriStrings and empties every ImageStore list.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (progressDialog != null)
            progressDialog.dismiss();
        if (ImageStore.uriStrings != null && ImageStore.uriStrings.size() > 0) {
            for (String uri : ImageStore.uriStrings) {
                if (uri != null) {
                    if (uri.contains("content://")) {
                        getContentResolver().delete(Uri.parse(uri), null, null);
                    } else if (uri.contains("file:///")) {
                        File mFile = new File(Uri.parse(uri).getPath());
                        if (mFile.exists()) {
                            mFile.delete();
                        }
                    }
                }
            }
            ImageStore.uriStrings.clear();
            logger.log("readPicture: MainActivity_onDestroy: " + "temporary pictures deleted");
        }
        // The remaining ImageStore lists are only emptied; their files are not deleted here.
        if (ImageStore.displayUris != null) {
            ImageStore.displayUris.clear();
        }
        if (ImageStore.croppedUris != null) {
            ImageStore.croppedUris.clear();
        }
        if (ImageStore.pickedUris != null) {
            ImageStore.pickedUris.clear();
        }
        if (ImageStore.scannedUris != null) {
            ImageStore.scannedUris.clear();
        }
    }

    /**
     * Handles the action-bar menu. OverflowMenuListener repeats the same branches for the popup,
     * so keep the two in step when changing either. Each handled item returns true; unknown ids go
     * to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int mItemIDSelected = item.getItemId();
        if (mItemIDSelected == R.id.shop_menu_item) {
            // Same skipSplash guard as the diamond, so the shop opens at most once while the flag
            // stays true.
            if (!SplashActivity.skipSplash) {
                SplashActivity.skipSplash = true;
                openShop();
            }
            return true;
        } else if (mItemIDSelected == R.id.rate_menu_item) {
            // With Play Services, the in-app review runs through ReviewRequestRunnable. Otherwise
            // a dialog built from the rating_from_menu_popup strings offers the store page (yes)
            // or a feedback email (no).
            if (gmsAvailable) {
                runOnUiThread(new ReviewRequestRunnable(this));
            } else {
                try {
                    AlertDialog.Builder diag = new AlertDialog.Builder(appContext);
                    diag.setTitle(getResources().getString(R.string.rating_from_menu_popup_title)).setMessage(getResources().getString(R.string.rating_from_menu_popup_msg)).setCancelable(true).setPositiveButton(getResources().getString(R.string.rating_from_menu_popup_yes_button), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            // Choosing yes clears ratingPending and stores ratingRemindLater
                            // false, so onPrepareOptionsMenu hides the rate item afterwards.
                            ratingPending = false;
                            prefsEditor.putBoolean("ratingRemindLater", false);
                            prefsEditor.commit();

                            // The market scheme targets the installed store app, and Amazon
                            // installs get the amzn scheme instead. If no app handles either, the
                            // web store page is opened.
                            Uri uri = Uri.parse("market://details?id=de.zallarex.document.qrcode.scanner");
                            if (ConsentChecks.isAmazon()) {
                                uri = Uri.parse("amzn://apps/android?p=de.zallarex.document.qrcode.scanner");
                            }
                            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                            // NO_HISTORY, MULTIPLE_TASK and NEW_DOCUMENT open the store in a
                            // separate document task and keep it out of the history stack once the
                            // user leaves it.
                            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                            try {
                                startActivity(goToMarket);
                            } catch (ActivityNotFoundException e) {
                                Uri uriPlay = Uri.parse("http://play.google.com/store/apps/details?id=de.zallarex.document.qrcode.scanner");
                                startActivity(new Intent(Intent.ACTION_VIEW, uriPlay));
                            }
                        }
                    }).setNegativeButton(getResources().getString(R.string.rating_from_menu_popup_no_button), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            sendFeedbackEmail("Report Problem");
                        }
                    });
                    diag.create().show();
                } catch (WindowManager.BadTokenException e) {
                    // Catch exception: The calling thread has no sessionToken for the specified window
                }
            }
            return true;
        } else if (mItemIDSelected == R.id.share_menu_item) {
            Resources resource = this.getResources();
            // The store link depends on where the app runs. Amazon comes first, then devices
            // without Play Services get the AppGallery page, and all others get the Play page. The
            // shared text is msg1, a space, the link, a blank line, then msg2.
            String url = "https://play.google.com/store/apps/details?id=de.zallarex.document.qrcode.scanner";
            if (ConsentChecks.isAmazon()) {
                url = "https://www.amazon.com/dp/YOUR_ASIN";
            } else if (!ConsentChecks.isGmsAvailable(appContext)) {// Huawei appgallery
                url = "https://appgallery.huawei.com/#/app/YOUR_APPGALLERY_ID";
            }
            String shareContent = resource.getString(R.string.share_app_msg_1) + " " + url + "\n\n" + resource.getString(R.string.share_app_msg_2);
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareContent);
            sharingIntent.setType("text/plain");
            try {
                // createChooser lets the user pick the sharing app. ActivityNotFoundException is
                // only printed.
                Intent chooserIntent = Intent.createChooser(sharingIntent, "Share app via...");
                this.startActivity(chooserIntent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            return true;
        } else if (mItemIDSelected == R.id.tutorial_menu_item) {
            // Tries the vnd.youtube app scheme first, then the web watch page, then a dialog
            // saying no browser is installed.
            Uri uri = Uri.parse("vnd.youtube:YOUR_VIDEO_ID");
            Intent intentBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=YOUR_VIDEO_ID"));
            try {
                appContext.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (ActivityNotFoundException eNoYouTubeAppInstalled) {
                try {
                    appContext.startActivity(intentBrowser);
                } catch (ActivityNotFoundException eNoBrowserInstalled) {
                    try {
                        AlertDialog.Builder diag = new AlertDialog.Builder(appContext);
                        diag.setTitle(getResources().getString(R.string.no_browser_installed_title)).setMessage(getResources().getString(R.string.no_browser_installed_msg)).setCancelable(true).setPositiveButton(getResources().getString(R.string.ok), null);
                        diag.create().show();
                    } catch (WindowManager.BadTokenException e) {
                    }
                }
            }
            return true;
        } else if (mItemIDSelected == R.id.support_menu_item) {
            sendFeedbackEmail("Support");
            return true;
        } else if (mItemIDSelected == R.id.about_menu_item) {
            Intent intent;
            intent = new Intent(this, AboutActivity.class);
            // NO_ANIMATION suppresses the transition into AboutActivity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Stops the diamond's shake when leaving the screen. For premium users the diamond is hidden
     * and onResume never animates it.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (!premiumUser) {
            upgradeDiamond.clearAnimation();
        }
    }

    /**
     * Runs before the action-bar menu is shown. Clearing and re-inflating keeps items from piling
     * up across repeated calls.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Clear the menu first
        menu.clear();
        getMenuInflater().inflate(R.menu.main, menu);

        // Needed to display icons in the options menu
        optionsMenu = menu;
        // Only the internal MenuBuilder class has the hidden setOptionalIconsVisible method, and
        // calling it by reflection turns on icons in the menu. Any failure is swallowed, leaving
        // the menu without icons.
        if (optionsMenu.getClass().getSimpleName().equals("MenuBuilder")) {
            try {
                final Method m = optionsMenu.getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);
                m.setAccessible(true);
                m.invoke(optionsMenu, true);
            } catch (Exception e) {
            }
        }
        // The shop item hides when the shop cannot open on this device, and again below when
        // premium is stored.
        if (!ConsentChecks.isGmsAvailable(appContext) || ConsentChecks.isShopBlocked()) {
            optionsMenu.findItem(R.id.shop_menu_item).setVisible(false);
        }
        // Rating
        if (!ratingPending) {
            // The rate item stays visible only while ratingPending, loaded from ratingRemindLater
            // in onResume, is true.
            optionsMenu.findItem(R.id.rate_menu_item).setVisible(false);
        }
        // Remove shop item in options menu if premium is enabled
        if (prefs.getBoolean("iapPurchasedPremium", false)) {
            optionsMenu.findItem(R.id.shop_menu_item).setVisible(false);
        }
        // firstAppStart is written false the first time the menu is prepared. Later calls find it
        // false and skip the commit.
        if (prefs.getBoolean("firstAppStart", true)) {
            prefsEditor.putBoolean("firstAppStart", false);
            prefsEditor.commit();
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles three request codes: 200 for camera plus storage (document camera scan), 201 for
     * camera (QR scan) and 300 for storage (image from storage). grantResults is not read; each
     * case checks the permissions again with ContextCompat. After a denial, the code either offers
     * the system app settings when no rationale is shown (treated as permanent) or explains and
     * asks again with the same code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 200: {
                // Storage counts as granted if either WRITE_EXTERNAL_STORAGE or READ_MEDIA_IMAGES
                // is, which covers devices both before and from Android 13 (TIRAMISU).
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                        && (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED)) {
                    final Intent intent = new Intent(this, ScanActivity.class);
                    intent.putExtra("selectedMethod", 4);

                    // Same launch the Camera tile makes when the permissions are already present.
                    startActivityForResult(intent, SCAN_SEQUENCE);
                    MainActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                Toast.makeText(getApplicationContext(), "Permission Granted", Toast.LENGTH_SHORT).show();
                            } catch (WindowManager.BadTokenException e) {
                                // Catch exception: The calling thread has no sessionToken for the specified window
                            }
                        }
                    });
                } else {
                    // Each permission ends up granted, denied with a rationale (can be asked
                    // again) or denied without one (treated as permanent).
                    boolean showCameraRationale;
                    boolean showStorageRationale;
                    // Which of the two permissions were already granted before this request
                    boolean cameraGranted;
                    boolean storageGranted;
                    // Branches: nothing granted; only camera missing; only storage missing. The
                    // final else can be reached only if the grants change between these checks and
                    // the one above, and its all-false flags lead to the settings dialog.
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                            && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                            && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                        showCameraRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            showStorageRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_MEDIA_IMAGES);
                        } else {
                            showStorageRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        }
                        cameraGranted = false;
                        storageGranted = false;
                    } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        showCameraRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA);
                        showStorageRationale = false;
                        cameraGranted = false;
                        storageGranted = true;
                    } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                            && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                        showCameraRationale = false;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            showStorageRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_MEDIA_IMAGES);
                        } else {
                            showStorageRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        }
                        cameraGranted = true;
                        storageGranted = false;
                    } else {
                        showCameraRationale = false;
                        showStorageRationale = false;
                        cameraGranted = false;
                        storageGranted = false;
                    }
                    // The Permission Denied toast appears only when at least one permission can
                    // still be asked for with a rationale.
                    if (showCameraRationale || showStorageRationale) {
                        MainActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    Toast.makeText(getApplicationContext(), "Permission Denied", Toast.LENGTH_SHORT).show();
                                } catch (WindowManager.BadTokenException e) {
                                    // Catch exception: The calling thread has no sessionToken for the specified window
                                }
                            }
                        });
                    }
                    // Example: camera denied with a rationale and storage already granted gives
                    // showCamera true, cameraGranted false, showStorage false, storageGranted
                    // true. Neither half is true, so the camera-only retry dialog follows. If
                    // camera is denied without a rationale, the first half is true and the
                    // settings dialog opens.
                    if (!showCameraRationale && !cameraGranted || !showStorageRationale && !storageGranted) { // denied permanently
                        String message = getResources().getString(R.string.permission_camera_or_storage_documents_denied_permanently_msg);
                        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(getResources().getString(R.string.permission_denied_permanently_settings_btn), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface di, int arg1) {
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);
                            }
                        }).setNegativeButton("Cancel", null).create().show();
                    } else { // denied
                        // permission lists only what can be asked again. message stays empty only
                        // when no rationale flag is set, and the check below shows no dialog in
                        // that case.
                        String[] permission = new String[0];
                        final String message;
                        if (showCameraRationale && !showStorageRationale) {
                            permission = new String[]{Manifest.permission.CAMERA};
                            message = getResources().getString(R.string.permission_camera_documents_denied_msg);
                        } else if (!showCameraRationale && showStorageRationale) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                permission = new String[]{Manifest.permission.READ_MEDIA_IMAGES};
                            } else {
                                permission = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                            }
                            message = getResources().getString(R.string.permission_storage_documents_denied_msg);
                        } else if (showCameraRationale && showStorageRationale) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                permission = new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES};
                            } else {
                                permission = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                            }
                            message = getResources().getString(R.string.permission_camera_and_storage_documents_denied_msg);
                        } else {
                            message = "";
                        }
                        if (showCameraRationale || showStorageRationale) {
                            final String[] requested = permission;
                            new AlertDialog.Builder(this).setMessage(message).setPositiveButton(getResources().getString(R.string.permission_denied_try_again_btn), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface di, int arg1) {
                                    // Asks again with code 200, so the outcome comes back to this
                                    // same case.
                                    ActivityCompat.requestPermissions(MainActivity.this, requested, 200);
                                }
                            }).setNegativeButton("Cancel", null).create().show();
                        }
                    }
                }
                return;
            }
            case 201: {
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED) {
                    // Same route as the QR_Read tile: non-premium users see the interstitial
                    // first, and that path relies on pendingAction set when the tile was tapped.
                    if (!premiumUser) {
                        loadAdThenScan();
                    } else {
                        startBarcodeScan();
                    }
                    MainActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                Toast.makeText(getApplicationContext(), "Permission Granted", Toast.LENGTH_SHORT).show();
                            } catch (WindowManager.BadTokenException e) {
                                // Catch exception: The calling thread has no sessionToken for the specified window
                            }
                        }
                    });
                } else {
                    // Only camera is involved here. The else-if below is always true when reached,
                    // since it is the opposite of the first test.
                    boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA);
                    if (!showRationale) { // denied permanently
                        String message = getResources().getString(R.string.permission_camera_qr_denied_permanently_msg);
                        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(getResources().getString(R.string.permission_denied_permanently_settings_btn), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface di, int arg1) {
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);
                            }
                        }).setNegativeButton("Cancel", null).create().show();
                    } else if (showRationale) {
                        final String[] permission = new String[]{Manifest.permission.CAMERA};
                        String message = getResources().getString(R.string.permission_camera_documents_denied_msg);
                        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(getResources().getString(R.string.permission_denied_try_again_btn), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface di, int arg1) {
                                ActivityCompat.requestPermissions(MainActivity.this, permission, 201);
                            }
                        }).setNegativeButton("Cancel", null).create().show();
                    }
                }
                return;
            }
            case 300: {
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this,
                        Manifest.permission.READ_MEDIA_IMAGES)
                        == PackageManager.PERMISSION_GRANTED) {

                    // Same launch as the LoadImage tile, with selectedMethod 5.
                    final Intent intent = new Intent(this, ScanActivity.class);
                    intent.putExtra("selectedMethod", 5);
                    startActivityForResult(intent, SCAN_SEQUENCE);
                    MainActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                Toast.makeText(getApplicationContext(), "Permission Granted", Toast.LENGTH_SHORT).show();
                            } catch (WindowManager.BadTokenException e) {
                                // Catch exception: The calling thread has no sessionToken for the specified window
                            }
                        }
                    });

                } else {
                    boolean showRationale = false;
                    // The rationale is checked for the storage permission this Android level uses:
                    // READ_MEDIA_IMAGES from Android 13, WRITE_EXTERNAL_STORAGE before.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_MEDIA_IMAGES);
                    } else {
                        showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }
                    if (!showRationale) { // denied permanently
                        String message = getResources().getString(R.string.permission_storage_denied_permanently_msg);
                        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(getResources().getString(R.string.permission_denied_permanently_settings_btn), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface di, int arg1) {
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);
                            }
                        }).setNegativeButton("Cancel", null).create().show();
                    } else if (showRationale) {
                        final String[] permission;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            permission = new String[]{Manifest.permission.READ_MEDIA_IMAGES};
                        } else {
                            permission = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                        }
                        String message = getResources().getString(R.string.permission_storage_denied_msg);
                        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(getResources().getString(R.string.permission_denied_try_again_btn), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface di, int arg1) {
                                ActivityCompat.requestPermissions(MainActivity.this, permission, 300);
                            }
                        }).setNegativeButton("Cancel", null).create().show();
                    }
                }
                return;
            }
        }
    }

    /**
     * Runs on every return to the screen. It refreshes premium state, animates the diamond, loads
     * OpenCV again, applies the stored analytics choice and reloads the rating reminder flag.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Re-read from storage, so a purchase stored while another activity was in front takes
        // effect on return.
        premiumUser = prefs.getBoolean("iapPurchasedPremium", false);
        if (premiumUser) {
            // hide diamond button when premium was purchased
            upgradeDiamond.setVisibility(View.GONE);
        } else {
            // Handler() binds to this thread's looper, the UI thread. After 1000 ms the shake
            // starts, and 1000 ms later it is cleared. onPause also clears it if the user leaves
            // within that time.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            upgradeDiamond.startAnimation(AnimationUtils.loadAnimation(appContext, R.anim.shake2));
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            upgradeDiamond.clearAnimation();
                                        }
                                    });
                                }
                            }, 1000);
                        }
                    });
                }
            }, 1000);
        }
        if (OpenCVLoader.initLocal()) {
            Log.d("readPicture", "MainActivity_onResume: " + "OpenCV successfully loaded.");
            logger.log("readPicture: MainActivity_onResume: " + "Internal OpenCV library not found. Using OpenCV Manager for initialization");
        }

        // The FirebaseAnalytics instance is created only once diagnosticsEnabled has been stored.
        // Its stored value turns collection on or off.
        if (prefs.contains("diagnosticsEnabled")) {
            boolean isDiagnosticsEnabled = prefs.getBoolean("diagnosticsEnabled", true);
            analytics = FirebaseAnalytics.getInstance(MainActivity.appContext);
            analytics.setAnalyticsCollectionEnabled(isDiagnosticsEnabled);
        } else {
            // On first run the default true is only put into the shared editor. The next commit on
            // prefsEditor writes it, for example the one below when ratingRemindLater is also
            // missing. analytics is then created on a later onResume.
            prefsEditor.putBoolean("diagnosticsEnabled", true);
        }

        // ratingRemindLater defaults to true, so the rate item shows until the user chooses yes in
        // the rating dialog.
        if (!prefs.contains("ratingRemindLater")) {
            prefsEditor.putBoolean("ratingRemindLater", true);
            prefsEditor.commit();
        }
        ratingPending = prefs.getBoolean("ratingRemindLater", true);
    }

    /**
     * Click handler for the four tiles, keyed by action string. Each branch checks the permissions
     * it needs and either starts the action or explains and requests them. It then logs a
     * scanner_action analytics event when analytics exists.
     */
    public class ActionClickListener implements View.OnClickListener {
        public String action;

        ActionClickListener(String action) {
            this.action = action;
        }

        @Override
        public void onClick(View v) {
            // Stored first, because the ad callbacks and permission results run later and read
            // pendingAction to know which action to resume.
            pendingAction = this.action;

            switch (action) {
                // QR scanning needs only the camera. The result of request 201 resumes the same
                // route in onRequestPermissionsResult.
                case "QR_Read":
                    // QR reading with Camera
                    //1. permission request
                    if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        // start barcode scan
                        if (!premiumUser) {
                            loadAdThenScan();
                        } else {
                            startBarcodeScan();
                        }
                    } else {
                        // Permission is requested only after the user presses OK. Cancel leaves
                        // the tile without effect.
                        String message = getResources().getString(R.string.permission_camera_qr_request_msg);
                        showConfirmDialog(MainActivity.this, message, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.CAMERA}, 201);
                            }
                        });
                    }
                    if (analytics != null) {
                        Bundle params = new Bundle();
                        // Event params hold the device as maker / model, the Android SDK level
                        // with its release name, for example Android SDK: 33 (13), and the tapped
                        // tile's label.
                        params.putString("device", Build.MANUFACTURER + " / " + Build.MODEL);
                        ConsentChecks.appContext = appContext;
                        params.putString("android_os", "Android SDK: " + Build.VERSION.SDK_INT + " (" + Build.VERSION.RELEASE + ")");
                        params.putString("clicked_button", "QR Code Scanner");
                        analytics.logEvent("scanner_action", params);
                    }
                    break;
                // The document camera needs camera plus one storage permission. On success the
                // result returns under SCAN_SEQUENCE.
                case "Camera":
                    // Documents on Paper with back Camera
                    //Create intent
                    final Intent intent = new Intent(MainActivity.this, ScanActivity.class);
                    intent.putExtra("selectedMethod", 4);
                    //Request permission
                    if (ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                            && (ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                            || ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED)) {
                        startActivityForResult(intent, SCAN_SEQUENCE);
                    } else {
                        String message = getResources().getString(R.string.permission_camera_and_storage_documents_request_msg);
                        showConfirmDialog(MainActivity.this, message, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Camera is requested together with the storage permission for
                                // this Android level, under code 200.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{android.Manifest.permission.CAMERA, android.Manifest.permission.READ_MEDIA_IMAGES}, 200);
                                } else {
                                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 200);
                                }
                            }
                        });
                    }
                    if (analytics != null) {
                        Bundle params = new Bundle();
                        params.putString("device", Build.MANUFACTURER + " / " + Build.MODEL);
                        ConsentChecks.appContext = appContext;
                        params.putString("android_os", "Android SDK: " + Build.VERSION.SDK_INT + " (" + Build.VERSION.RELEASE + ")");
                        params.putString("clicked_button", "Scan Camera");
                        analytics.logEvent("scanner_action", params);
                    }
                    break;
                // Scanning a stored picture needs only a storage permission, and code 300 resumes
                // this launch.
                case "LoadImage":
                    // Scan a picture from storage
                    //Create intent
                    final Intent intent1 = new Intent(MainActivity.this, ScanActivity.class);
                    intent1.putExtra("selectedMethod", 5);
                    // ScanActivity's ad is turned off in storage and in its static flag before any
                    // permission check, so it is off even if the request is declined.
                    prefsEditor.putBoolean("showAd", false);
                    prefsEditor.commit();
                    ScanActivity.showAd = false;
                    //Request permission
                    if (ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                            && ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                        // Reached only when neither storage permission is granted.
                        String message = getResources().getString(R.string.permission_storage_request_msg);
                        showConfirmDialog(MainActivity.this, message, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{android.Manifest.permission.READ_MEDIA_IMAGES}, 300);
                                } else {
                                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 300);
                                }
                            }
                        });
                    } else {
                        startActivityForResult(intent1, SCAN_SEQUENCE);
                    }
                    if (analytics != null) {
                        Bundle params = new Bundle();
                        params.putString("device", Build.MANUFACTURER + " / " + Build.MODEL);
                        ConsentChecks.appContext = appContext;
                        params.putString("android_os", "Android SDK: " + Build.VERSION.SDK_INT + " (" + Build.VERSION.RELEASE + ")");
                        params.putString("clicked_button", "Scan Storage");
                        analytics.logEvent("scanner_action", params);
                    }
                    break;
                // The generator needs no permission. Non-premium users still go through
                // loadAdThenScan, which opens the generator directly when no ad request exists or
                // the load fails.
                case "QR_Generate":
                    if (!premiumUser) {
                        loadAdThenScan();
                    } else {
                        openQrGenerator(MainActivity.this);
                    }
                    if (analytics != null) {
                        Bundle params = new Bundle();
                        params.putString("device", Build.MANUFACTURER + " / " + Build.MODEL);
                        ConsentChecks.appContext = appContext;
                        params.putString("android_os", "Android SDK: " + Build.VERSION.SDK_INT + " (" + Build.VERSION.RELEASE + ")");
                        params.putString("clicked_button", "QR Code Generator");
                        analytics.logEvent("scanner_action", params);
                    }
                    break;
            }
        }
    }

    /**
     * Builds a PopupMenu from the same menu resource as the action bar, anchored on the scanner
     * menu icon. Only the shop visibility check runs here; the rating and premium hiding of
     * onPrepareOptionsMenu do not.
     */
    public class OverflowMenuListener implements View.OnClickListener {

        @Override
        public void onClick(final View v) {
            // A new popup is built on every tap, so the visibility check below always reflects the
            // current device state.
            PopupMenu popup = new PopupMenu(appContext, scannerMenuView);
            //Inflating the Popup using xml file
            popup.inflate(R.menu.main);
            // Disable premium menu entrance when the shop is not available
            if (!ConsentChecks.isGmsAvailable(appContext) || ConsentChecks.isShopBlocked()) {
                // findItem is null-checked in case the inflated menu lacks the shop item.
                if (popup.getMenu() != null && popup.getMenu().findItem(R.id.shop_menu_item) != null)
                    popup.getMenu().findItem(R.id.shop_menu_item).setVisible(false);
            }
            //registering popup with OnMenuItemClickListener
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.shop_menu_item:
                            if (!SplashActivity.skipSplash) {
                                SplashActivity.skipSplash = true;
                                openShop();
                            }
                            return true;
                        case R.id.rate_menu_item:
                            // Same rating logic as onOptionsItemSelected: the in-app review with
                            // Play Services, otherwise the yes/no store dialog.
                            if (gmsAvailable) {
                                runOnUiThread(new ReviewRequestRunnable(MainActivity.this));
                            } else {
                                try {
                                    AlertDialog.Builder diag = new AlertDialog.Builder(appContext);
                                    diag.setTitle(getResources().getString(R.string.rating_from_menu_popup_title)).setMessage(getResources().getString(R.string.rating_from_menu_popup_msg)).setCancelable(true).setPositiveButton(getResources().getString(R.string.rating_from_menu_popup_yes_button), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface arg0, int arg1) {
                                            // Yes clears the reminder both in memory and in
                                            // storage, which hides the rate item in the action-bar
                                            // menu.
                                            ratingPending = false;
                                            prefsEditor.putBoolean("ratingRemindLater", false);
                                            prefsEditor.commit();
                                            Uri uri = Uri.parse("market://details?id=de.zallarex.document.qrcode.scanner");
                                            if (ConsentChecks.isAmazon()) {
                                                uri = Uri.parse("amzn://apps/android?p=de.zallarex.document.qrcode.scanner");
                                            }

                                            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                                            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                                            try {
                                                startActivity(goToMarket);
                                            } catch (ActivityNotFoundException e) {
                                                Uri uriPlay = Uri.parse("http://play.google.com/store/apps/details?id=de.zallarex.document.qrcode.scanner");
                                                startActivity(new Intent(Intent.ACTION_VIEW, uriPlay));
                                            }
                                        }
                                    }).setNegativeButton(getResources().getString(R.string.rating_from_menu_popup_no_button), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface arg0, int arg1) {
                                            sendFeedbackEmail("Report Problem");
                                        }
                                    });
                                    diag.create().show();
                                } catch (WindowManager.BadTokenException e) {
                                    // Catch exception: The calling thread has no sessionToken for the specified window
                                }
                            }
                            return true;
                        case R.id.share_menu_item:
                            Resources resource = getResources();
                            // Same link choice as the action-bar share: Amazon, then AppGallery
                            // without Play Services, otherwise Play.
                            String url = "https://play.google.com/store/apps/details?id=de.zallarex.document.qrcode.scanner";
                            if (ConsentChecks.isAmazon()) {
                                url = "https://www.amazon.com/dp/YOUR_ASIN";
                            } else if (!ConsentChecks.isGmsAvailable(appContext)) {// Huawei appgallery
                                url = "https://appgallery.huawei.com/#/app/YOUR_APPGALLERY_ID";
                            }
                            String shareContent = resource.getString(R.string.share_app_msg_1) + " " + url + "\n\n" + resource.getString(R.string.share_app_msg_2);
                            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareContent);
                            sharingIntent.setType("text/plain");
                            try {
                                Intent chooserIntent = Intent.createChooser(sharingIntent, "Share app via...");
                                startActivity(chooserIntent);
                            } catch (ActivityNotFoundException e) {
                                e.printStackTrace();
                            }
                            return true;
                        case R.id.tutorial_menu_item:
                            // The app scheme is tried first, then the browser, then the dialog.
                            Uri uri = Uri.parse("vnd.youtube:YOUR_VIDEO_ID");
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            Intent intentBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=YOUR_VIDEO_ID"));
                            // Try to open YouTube app
                            try {
                                appContext.startActivity(intent);
                                // If YouTube app does not exist, try to open YouTube in a browser
                            } catch (ActivityNotFoundException eNoYouTubeAppInstalled) {
                                try {
                                    appContext.startActivity(intentBrowser);
                                    // Shouldn't happen, but informs the user at least...
                                } catch (ActivityNotFoundException eNoBrowserInstalled) {
                                    try {
                                        AlertDialog.Builder diag = new AlertDialog.Builder(appContext);
                                        diag.setTitle(getResources().getString(R.string.no_browser_installed_title)).setMessage(getResources().getString(R.string.no_browser_installed_msg)).setCancelable(true).setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface arg0, int arg1) {
                                            }
                                        });
                                        diag.create().show();
                                    } catch (WindowManager.BadTokenException e) {
                                        // Catch exception: The calling thread has no sessionToken for the specified window
                                    }
                                }
                            }
                            return true;
                        case R.id.support_menu_item:
                            // Both support entries send the same email with the Support subject
                            // suffix.
                            sendFeedbackEmail("Support");
                            return true;
                        case R.id.about_menu_item:
                            Intent intent1;
                            intent1 = new Intent(MainActivity.this, AboutActivity.class);
                            intent1.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            startActivity(intent1);
                            return true;
                        default:
                            // Any menu entry without a case here throws. Items added to the main
                            // menu resource need a branch in this switch.
                            throw new IllegalStateException("Unexpected value: " + item.getItemId());
                    }
                }
            });
            // The popup appears anchored on scannerMenuView.
            popup.show();//showing popup menu
        }
    }

    /**
     * Puts an ad in front of QR_Read or QR_Generate for non-premium users. If an ad request is
     * ready, InterstitialLoadTask shows the spinner and starts the load on the UI thread, then
     * MainActivityAdListener takes over. If not, any stored ad is cleared, pendingAction runs at
     * once and the shop may open. pendingAction must be non-null; other keys such as LoadImage
     * start nothing here.
     */
    public void loadAdThenScan() {
        if (admobAdRequest != null) {
            // adLoading is set before the load begins, and MainActivityAdListener resets it when
            // the load fails.
            adLoading = true;
            // Display a processing dialog while loading the ad
            MainActivity.this.runOnUiThread(new InterstitialLoadTask(this));
        } else {
            interstitialAd = null;
            logger.log("SHOPACTIVITY: " + "loadInterstitialAdBeforeQRScan(): admobAdRequest is null");

            // equals is called on pendingAction, so it must have been set by a tile click before
            // this call.
            if (pendingAction.equals("QR_Read")) {
                startBarcodeScan();
            } else if (pendingAction.equals("QR_Generate")) {
                startActivity(new Intent(this, QrCodeGenerator.class));
            }

            // Opens the shop at most once while SplashActivity.skipSplash stays true, as the
            // failed-load path in MainActivityAdListener does.
            if (!SplashActivity.skipSplash) {
                SplashActivity.skipSplash = true;
                openShop();
            }
        }
    }

    // Open the shop when it is available on this device
    public void openShop() {
        // The shop opens only with Play Services and an unblocked shop. If the intro is
        // unfinished, ShopActivity gets showIntroDone=false; otherwise no extra is added.
        if (ConsentChecks.isGmsAvailable(appContext) && !ConsentChecks.isShopBlocked()) {
            Intent intent = new Intent(this, ShopActivity.class);
            if (!prefs.getBoolean("showIntroDone", false)) {
                intent.putExtra("showIntroDone", false);
            }
            startActivity(intent);
        }
    }

    /**
     * Opens an app chooser for an email. The subject is built from the store flavour, premium
     * state and app version; the body describes the device; the app's log file is attached when it
     * has content.
     */
    public void sendFeedbackEmail(String subjectLine) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("plain/text");
        PackageInfo pInfo = null;
        try {
            // pInfo stays null if the package lookup fails, which puts ? in place of the version.
            pInfo = MainActivity.this.getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // Catch exception
        }
        // Attach the log file if it is not empty
        boolean hasAttachment = false;
        try {
            Uri fileUri;
            File fileLog;
            // FileProvider.getUriForFile throws if the file's folder is not covered by the
            // provider's configured paths. Any exception leaves the mail without an attachment.
            fileLog = new File(MainActivity.this.getFilesDir(), "de.zallarex.document.qrcode.scanner.log");
            fileUri = FileProvider.getUriForFile(getApplicationContext(), "de.zallarex.document.qrcode.scanner.provider", fileLog);
            // A missing file reports length 0, so an absent or empty log is skipped.
            if (fileLog.length() > 0 && fileUri != null) {
                emailIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                hasAttachment = true;
            }
        } catch (Exception eCouldNotAttachFile) {
            hasAttachment = false;
        }
        Resources resource = this.getResources();
        String mailSubject = resource.getString(R.string.feedback_mail_subject);
        // Amazon installs and installs with a blocked shop use the feedback_mail_subject_amazon
        // string.
        if (ConsentChecks.isAmazon() || ConsentChecks.isShopBlocked()) {
            mailSubject = resource.getString(R.string.feedback_mail_subject_amazon);
        }
        // Premium adds PRO before the version and + after it. With versionName V, versionCode C
        // and Support, the premium subject is base PRO V.C+ - Support; non-premium gives base V.C
        // - Support.
        mailSubject = mailSubject + " " + (premiumUser ? "PRO " : "") + (pInfo == null ? "?" : pInfo.versionName + "." + pInfo.versionCode) + (premiumUser ? "+" : "") + " - " + subjectLine;
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, mailSubject);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{resource.getString(R.string.feedback_mail_address)});
        String mailText = resource.getString(R.string.feedback_mail_android_device_text);
        mailText += "\n" + Build.MANUFACTURER + " / " + Build.MODEL;
        mailText += "\n" + "Android SDK: " + Build.VERSION.SDK_INT + " (" + Build.VERSION.RELEASE +")";
        // The crash-report sentence is added only when the log was actually attached.
        mailText += "\n" + "\n" + (hasAttachment ? "Attached is my last crash report:" : "");
        emailIntent.putExtra(Intent.EXTRA_TEXT, mailText);
        // The chooser title comes from resources; the recipient is the feedback_mail_address
        // string.
        startActivity(Intent.createChooser(emailIntent, resource.getString(R.string.feedback_mail_chooser)));
    }

    /**
     * Starts the camera barcode reader when Google Play Services is usable, otherwise the Huawei
     * scan kit. The scan kit's result comes back to onActivityResult under CHOOSE_IMAGE.
     */
    public final void startBarcodeScan() {
        // launch barcode activity.
        Intent intent = new Intent(MainActivity.this, BarcodeCaptureActivity.class);
        // AutoFocus on and UseFlash off are passed to BarcodeCaptureActivity.
        intent.putExtra("AutoFocus", true);
        intent.putExtra("UseFlash", false);

        // check that the device has play services available.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                this);
        boolean mGmsAvailable = true;
        // Any code other than SUCCESS selects the Huawei fallback. An error the user cannot
        // resolve also calls finish() on this activity, and the scan kit is still started
        // afterwards.
        if (code != ConnectionResult.SUCCESS) {
            if (GoogleApiAvailability.getInstance().isUserResolvableError(code)) {
                logger.log("readPicture: MainActivity_onActivityResult: " + "This device does not support Google Play Services. User has to take action.");
            } else {
                logger.log("readPicture: MainActivity_onActivityResult: " + "This device does not support Google Play Services.");
                finish();
            }
            mGmsAvailable = false;
        }
        // Start barcode capture to scan for barcodes
        if (mGmsAvailable) {
            // Its result comes back to onActivityResult under RC_BARCODE_CAPTURE and may show the
            // upgrade snackbar.
            startActivityForResult(intent, RC_BARCODE_CAPTURE);
        } else {
            // Fall back to the Huawei scan kit
            ScanUtil.startScan(this, CHOOSE_IMAGE, new HmsScanAnalyzerOptions.Creator().setHmsScanTypes(0).create());
        }
    }

}
