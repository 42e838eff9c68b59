/*
 * Robolectric tests that walk the app from its launcher splash to the home screen and then drive
 * the home screen's intro, tiles, permission results, menus, premium state, about screen and
 * widget. Each test starts from the launch and home helpers, which open the splash and then follow
 * its next screen, and it advances time by idling the main looper so that delayed posts and failed
 * ad loads complete. setUp resets the static flags and counters that the splash, the home screen
 * and ConsentChecks share across tests. tearDown returns the process-wide ProcessLifecycleOwner to
 * a stopped state, so the next test's first start again counts as a start from the background.
 */
package de.zallarex.document.qrcode.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.core.content.FileProvider;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.google.android.gms.common.GoogleApiAvailability;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;

import de.zallarex.document.qrcode.scanner.barcodereader.BarcodeCaptureActivity;
import util.ConsentChecks;

/**
 * The home area from the app's own start: the launcher SplashActivity, the app-open flow of the
 * Application class, MainActivity's intro, tiles, permission results, menus and premium state,
 * AboutActivity and the widget. Google Play services are absent on this host; tests that need
 * them present use {@link GmsPresent}.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /** Google Play services answering SUCCESS, as on a device that has them. */
    @Implements(GoogleApiAvailability.class)
    public static class GmsPresent {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            // 0 is ConnectionResult.SUCCESS, the value that the availability checks compare
            // against.
            return 0;
        }
    }

    /**
     * This is the test's application. Later casts to AppOpenManager and to LifecycleObserver show
     * that it is the app's own Application class, which runs the app-open flow.
     */
    private Application app;
    /**
     * These are the default shared preferences that both the splash and the home screen read.
     * Tests commit flags here before the screens are built.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Static fields outlive a single test. If they were not reset here, a latch, a counter or
        // a cached context left by one test would change the path that the next test takes.
        SplashActivity.skipSplash = false;
        SplashActivity.pendingIndex = 0;
        SplashActivity.splashContext = null;
        MainActivity.appContext = null;
        MainActivity.instance = null;
        MainActivity.premiumUser = false;
        MainActivity.backPressed = false;
        MainActivity.launchedFromWidget = false;
        MainActivity.isTablet = false;
        // ConsentChecks reads this context to answer consent questions. Leaving it null means that
        // only the about test sets it, and only after changing the diagnostics switch.
        ConsentChecks.appContext = null;
        // FileProvider caches its roots per authority; each test has a new files directory.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
    }

    /** ProcessLifecycleOwner is one per JVM: leave it stopped and without this test's app. */
    @After
    public void tearDown() throws Exception {
        // ProcessLifecycleOwner.get() returns the same owner in every test, so each reset below
        // has to undo whatever this test did to it.
        Object owner = ProcessLifecycleOwner.get();
        LifecycleRegistry registry = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        // The app registered itself as an observer. Removing it stops a later test's lifecycle
        // events from reaching this test's Application.
        registry.removeObserver((LifecycleObserver) app);
        if (registry.getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            // Moving the state back below STARTED means that the next test's first activity start
            // produces a fresh ON_START.
            registry.setCurrentState(Lifecycle.State.CREATED);
        }
        set(owner, "mStartedCounter", 0);
        set(owner, "mResumedCounter", 0);
        set(owner, "mPauseSent", true);
        set(owner, "mStopSent", true);
    }

    private static void set(Object target, String name, Object value) throws Exception {
        // getDeclaredField searches only the runtime class itself, not its superclasses. A missing
        // name throws NoSuchFieldException, and that exception fails the tearDown.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    private void idle(long ms) {
        // This runs the main-looper tasks that fall due within the given milliseconds of simulated
        // time. Delayed posts such as the splash timers and the ad callbacks fire only through
        // calls like this one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private Intent nextStarted() {
        // Each call removes and returns the oldest recorded startActivity intent. It returns null
        // once every recorded intent has been taken.
        return shadowOf(app).getNextStartedActivity();
    }

    private static String target(Intent intent) {
        // This returns null both for a missing intent and for an implicit intent, so assertions
        // can compare explicit targets by class name alone.
        return intent == null || intent.getComponent() == null ? null : intent.getComponent().getClassName();
    }

    /** Starts the splash as the launcher does (process-start provider first). */
    private ActivityController<SplashActivity> launch() {
        // The ProcessLifecycleOwner is set up through this provider, and it has to exist before
        // the splash starts so that the splash's start reaches the app-open flow.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        // setup() carries the activity through create, start and resume, which is where the
        // app-open flow schedules its next step.
        return Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
    }

    /** The app's start up to the home screen: the splash's next screen, opened as it asks. */
    private MainActivity home() {
        launch();
        // Idling for 500 ms covers the 300 ms wait after ON_START, so the splash has started its
        // next screen by the time the intent is read.
        idle(500);
        Intent next = nextStarted();
        assertEquals(MainActivity.class.getName(), target(next));
        // The home screen is built from the exact intent that the splash started, so any extras on
        // that intent reach MainActivity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // This lets the tasks posted during the home screen's setup run, including ad loads that
        // fail in this environment.
        idle(100);
        return main;
    }

    private MainActivity homeAfterIntro() {
        // commit() writes the flag synchronously, so it is already stored when the home screen
        // reads it during setup, and the intro stays hidden.
        prefs.edit().putBoolean("showIntroDone", true).commit();
        return home();
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /** Clicks a dialog button; the dialog hands the click on through the main looper. */
    private static void press(AlertDialog dialog, int which) {
        // A dialog button's click reaches its listener only through the main looper, so the idle
        // call that follows is needed before any effect can be seen.
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Forgets the screens started so far. */
    private void drainStarted(MainActivity main) {
        // The loop body is empty on purpose. Because || short-circuits, a pass takes a for-result
        // start only once the plain queue is empty, and the loop keeps going until both queues
        // return null in the same pass.
        while (nextStarted() != null || shadowOf(main).getNextStartedActivityForResult() != null) {
        }
    }

    /** Opens the popup on the menu icon and clicks the item; false when the item is hidden. */
    private boolean popupItem(MainActivity main, int itemId) {
        // Clicking the menu icon opens a PopupWindow, and the application's shadow records that
        // window as the latest one.
        main.findViewById(R.id.scanner_menu).performClick();
        PopupWindow window = shadowOf(app).getLatestPopupWindow();
        // The popup's content is a ListView, and its adapter items are the menu's MenuItems, which
        // is why each item is cast when its id is compared.
        ListView list = (ListView) window.getContentView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((android.view.MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                // A click at position i, with a null view and id 0, runs the popup's item listener
                // for that MenuItem.
                list.performItemClick(null, i, 0);
                return true;
            }
        }
        // When no item matches, the popup is dismissed, so it is not left open on the screen.
        window.dismiss();
        return false;
    }

    @Test
    public void launchOpensHomeScreenThroughAppOpenFlow() {
        ActivityController<SplashActivity> splash = launch();
        // Right after launch, the splash records itself in this static field, and the app-open
        // flow uses it to open the next screen.
        assertTrue(SplashActivity.splashContext == splash.get());
        // No ad is ever available: 300 ms after ON_START the flow opens the next screen.
        assertNull(nextStarted());
        idle(500);
        // After the idle, the next screen has been started. The splash then finishes and clears
        // its static reference.
        assertEquals(MainActivity.class.getName(), target(nextStarted()));
        assertTrue(splash.get().isFinishing());
        assertNull(SplashActivity.splashContext);
        assertFalse("the latch is released for the home screen", SplashActivity.skipSplash);
        // Without Play services starts are not counted.
        assertEquals(0, SplashActivity.pendingIndex);
    }

    @Test
    public void premiumLaunchOpensHomeScreenFromSplash() {
        // For a premium user there is no wait at all. The next screen has already been started
        // when launch() returns, without any idling.
        prefs.edit().putBoolean("iapPurchasedPremium", true).commit();
        ActivityController<SplashActivity> splash = launch();
        assertEquals(MainActivity.class.getName(), target(nextStarted()));
        assertTrue(splash.get().isFinishing());
        assertNull(SplashActivity.splashContext);
    }

    @Test
    public void splashOpensHomeScreenWhereAppOpenFlowDoesNot() {
        // A process that already showed the home screen and latched the shop.
        drainStarted(home());
        // Setting the latch by hand makes the app-open flow leave the next screen to the splash
        // itself. The 1100 ms idle that follows covers the splash's own timer.
        SplashActivity.skipSplash = true;
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        idle(1100);
        assertEquals(MainActivity.class.getName(), target(nextStarted()));
        assertTrue(splash.get().isFinishing());
        // After the splash opens the home screen itself, it also clears the latch.
        assertFalse(SplashActivity.skipSplash);
    }

    @Test
    @Config(shadows = GmsPresent.class)
    public void appOpenFlowCountsStartsAndOffersShopOnce() {
        ActivityController<SplashActivity> splash = launch();
        // With Play services present, the counter traces as follows. It is 1 just after launch, 0
        // once the home screen is opened, 1 after the first return from the background, and it
        // stays at 1 after the second return.
        assertEquals(1, SplashActivity.pendingIndex);
        idle(500);
        Intent next = nextStarted();
        assertEquals(MainActivity.class.getName(), target(next));
        assertEquals(0, SplashActivity.pendingIndex);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        // The splash is taken through pause, stop and destroy, so that the home screen is the only
        // activity for the background round trip that follows.
        splash.pause().stop().destroy();

        // Back from the background with no ad available: the shop opens, once (skipSplash).
        toBackgroundAndBack(main);
        // Going to the background records a positive backgroundTime on the app.
        assertTrue(((AppOpenManager) app).backgroundTime > 0);
        assertEquals(1, SplashActivity.pendingIndex);
        idle(500);
        assertEquals(ShopActivity.class.getName(), target(nextStarted()));
        // Opening the shop sets skipSplash. That is why the second return from the background
        // opens nothing, and why the counter does not move again.
        assertTrue(SplashActivity.skipSplash);
        toBackgroundAndBack(main);
        idle(500);
        assertNull(nextStarted());
        assertEquals(1, SplashActivity.pendingIndex);
    }

    @Test
    @Config(shadows = GmsPresent.class)
    public void splashOpensNextScreenWhenShopIsDueOrAdFailsBeforeHome() {
        // The third counted start with only the splash up: its next screen opens at once.
        SplashActivity.pendingIndex = 2;
        ActivityController<SplashActivity> splash = launch();
        assertEquals(MainActivity.class.getName(), target(nextStarted()));
        assertTrue(splash.get().isFinishing());
        assertEquals(0, SplashActivity.pendingIndex);
        // An app open ad that fails to load while a splash is up opens its next screen too.
        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        ((AppOpenManager) app).adLoader.loadAd();
        idle(100);
        assertEquals(MainActivity.class.getName(), target(nextStarted()));
        assertNull(SplashActivity.splashContext);
    }

    /** ON_STOP through ProcessLifecycleOwner (after its delay), then ON_START. */
    private void toBackgroundAndBack(ActivityController<MainActivity> main) {
        // pause().stop() brings the started count to zero. The owner dispatches ON_STOP only after
        // its delay, and 1000 ms covers that delay.
        main.pause().stop();
        idle(1000);
        main.restart().resume();
    }

    @Test
    public void introLeadsThroughPagesOnFirstStartOnly() {
        MainActivity main = home();
        // On a first start the intro is visible, and a phone is locked to portrait until the last
        // intro page is closed.
        assertEquals(View.VISIBLE, main.introWrapper.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
        main.findViewById(R.id.introPage1Button1).performClick();
        assertEquals(View.VISIBLE, main.introPage2Layout.getVisibility());
        main.findViewById(R.id.introPage2Button1).performClick();
        // The first button on page 2 opens the shop. The intro stays on page 2 until the second
        // button is pressed.
        assertEquals(ShopActivity.class.getName(), target(nextStarted()));
        main.findViewById(R.id.introPage2Button2).performClick();
        assertEquals(View.VISIBLE, main.introPage3Layout.getVisibility());
        main.findViewById(R.id.introPage3Button1).performClick();
        assertEquals(View.GONE, main.introWrapper.getVisibility());
        assertTrue(prefs.getBoolean("showIntroDone", false));
        // Finishing the intro stores showIntroDone and returns the orientation to the sensor.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, main.getRequestedOrientation());

        // A new home screen built without an intent reads the stored flag and keeps the intro
        // hidden.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.GONE, again.introWrapper.getVisibility());
    }

    @Test
    public void premiumIntroSkipsPurchasePage() {
        prefs.edit().putBoolean("iapPurchasedPremium", true).commit();
        MainActivity main = home();
        main.findViewById(R.id.introPage1Button1).performClick();
        // For a premium user, the first page's button goes straight to page 3, and the purchase
        // page stays gone.
        assertEquals(View.GONE, main.introPage2Layout.getVisibility());
        assertEquals(View.VISIBLE, main.introPage3Layout.getVisibility());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletIsNotLockedToPortraitOnFirstStart() {
        MainActivity main = home();
        assertTrue(MainActivity.isTablet);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, main.getRequestedOrientation());
    }

    @Test
    public void qrTileAsksForCameraThenScansWithScanKitAfterFailedAd() {
        MainActivity main = homeAfterIntro();
        main.qrScannerLayout.performClick();
        AlertDialog confirm = latestDialog();
        // The QR tile explains why it needs the camera before it asks for it. Its positive button
        // sends request code 201, which asks for the camera alone.
        assertEquals(app.getString(R.string.permission_camera_qr_request_msg), message(confirm));
        press(confirm, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(201, request.requestCode);
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        drainStarted(main);

        // Robolectric records the request but does not answer it. The test grants the permission
        // and then delivers the result itself.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        main.onRequestPermissionsResult(201, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // The interstitial loads behind a spinner and fails: the scan goes on without an ad.
        assertTrue(main.adLoading);
        assertTrue(main.progressDialog.isShowing());
        idle(100);
        assertFalse(main.adLoading);
        assertFalse(main.progressDialog.isShowing());
        assertNull(MainActivity.interstitialAd);
        // Without Play services the scan kit takes the scan: no in-app capture, no shop.
        assertNull(nextStarted());
        assertFalse(main.isFinishing());
        // skipSplash is set on this path even though no screen is started.
        assertTrue(SplashActivity.skipSplash);
    }

    @Test
    @Config(shadows = GmsPresent.class)
    public void qrTileWithPlayServicesOpensCaptureAndShop() {
        MainActivity main = homeAfterIntro();
        drainStarted(main);
        // The latch is cleared after home() so that this click can open the shop again.
        SplashActivity.skipSplash = false;
        // Because the permission is granted in advance, the tile skips its explanation dialog and
        // the permission request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        main.qrScannerLayout.performClick();
        idle(100);
        java.util.List<String> started = new java.util.ArrayList<>();
        // Every plain start is collected, because the capture screen and the shop are both started
        // and their order is not asserted.
        for (Intent i = nextStarted(); i != null; i = nextStarted()) {
            started.add(target(i));
        }
        assertTrue(started.contains(BarcodeCaptureActivity.class.getName()));
        assertTrue(started.contains(ShopActivity.class.getName()));
        ShadowActivity.IntentForResult capture;
        // Other for-result starts are skipped until the capture screen's start is reached. Its
        // request code is asserted next.
        do {
            capture = shadowOf(main).getNextStartedActivityForResult();
        } while (!BarcodeCaptureActivity.class.getName().equals(target(capture.intent)));
        assertEquals(9001, capture.requestCode);
    }

    @Test
    public void qrGenerateTileOpensGeneratorAfterFailedAd() {
        MainActivity main = homeAfterIntro();
        main.findViewById(R.id.qrCreateLayout).performClick();
        // The failed ad load finishes during this idle, and only after it does the generator open.
        idle(100);
        assertEquals(QrCodeGenerator.class.getName(), target(nextStarted()));
    }

    @Test
    public void documentTilesAskForPermissionsThenOpenScanner() {
        MainActivity main = homeAfterIntro();
        // The second resume finds the stored diagnostics choice: tile events go to analytics.
        main.onPause();
        main.onResume();
        assertNotNull(main.analytics);

        main.findViewById(R.id.cameraLoadLayout).performClick();
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(200, request.requestCode);
        // The camera tile sends request code 200, which asks for two permissions, the camera and
        // image storage.
        assertEquals(2, request.requestedPermissions.length);

        main.findViewById(R.id.storageLoadLayout).performClick();
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        // The storage tile sends request code 300, and it also stores showAd=false in the
        // preferences and in ScanActivity's static field.
        assertEquals(300, shadowOf(main).getLastRequestedPermission().requestCode);
        assertFalse(prefs.getBoolean("showAd", true));
        assertFalse(ScanActivity.showAd);

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        // In each grant result, 0 is PERMISSION_GRANTED. Once both permissions are granted, the
        // camera tile's request opens ScanActivity for a result, with selectedMethod 4.
        main.onRequestPermissionsResult(200, request.requestedPermissions, new int[]{0, 0});
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ScanActivity.class.getName(), target(camera.intent));
        assertEquals(4, camera.intent.getIntExtra("selectedMethod", 0));
        // The storage permission is already held at this point, so the tile skips the dialog and
        // opens ScanActivity directly, with selectedMethod 5.
        main.findViewById(R.id.storageLoadLayout).performClick();
        ShadowActivity.IntentForResult storage = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ScanActivity.class.getName(), target(storage.intent));
        assertEquals(5, storage.intent.getIntExtra("selectedMethod", 0));
    }

    @Test
    public void deniedPermissionsWithRationaleOfferRetry() {
        MainActivity main = homeAfterIntro();
        PackageManager pm = app.getPackageManager();
        // Turning the rationale on makes a denial count as temporary. Each dialog's positive
        // button then sends the same request code again.
        shadowOf(pm).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        shadowOf(pm).setShouldShowRequestPermissionRationale(Manifest.permission.READ_MEDIA_IMAGES, true);

        // -1 is PERMISSION_DENIED.
        main.onRequestPermissionsResult(201, new String[]{Manifest.permission.CAMERA}, new int[]{-1});
        assertEquals(app.getString(R.string.permission_camera_documents_denied_msg), message(latestDialog()));
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(201, shadowOf(main).getLastRequestedPermission().requestCode);

        // Empty result arrays still produce the denied dialog, so the choice of dialog does not
        // depend on the arrays' length.
        main.onRequestPermissionsResult(200, new String[0], new int[0]);
        assertEquals(app.getString(R.string.permission_camera_and_storage_documents_denied_msg), message(latestDialog()));
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest both = shadowOf(main).getLastRequestedPermission();
        assertEquals(200, both.requestCode);
        assertEquals(2, both.requestedPermissions.length);

        main.onRequestPermissionsResult(300, new String[0], new int[0]);
        assertEquals(app.getString(R.string.permission_storage_denied_msg), message(latestDialog()));
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(300, shadowOf(main).getLastRequestedPermission().requestCode);
    }

    @Test
    public void permissionsDeniedForGoodOfferSettings() {
        MainActivity main = homeAfterIntro();
        // Each row pairs a request code with its expected message. No rationale is set here, so
        // each denial counts as permanent, and the dialog's positive button opens this app's
        // details page in the system settings.
        int[][] cases = {{201, R.string.permission_camera_qr_denied_permanently_msg},
                {200, R.string.permission_camera_or_storage_documents_denied_permanently_msg},
                {300, R.string.permission_storage_denied_permanently_msg}};
        for (int[] c : cases) {
            main.onRequestPermissionsResult(c[0], new String[0], new int[0]);
            assertEquals(app.getString(c[1]), message(latestDialog()));
            press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
            Intent settings = nextStarted();
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
            assertEquals(Uri.fromParts("package", app.getPackageName(), null), settings.getData());
        }
        // Camera held, storage denied for good: still the settings dialog for 200.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // This result arrives with the camera granted and storage still denied. Request code 200
        // still shows the permanent-denial dialog.
        main.onRequestPermissionsResult(200, new String[0], new int[0]);
        assertEquals(app.getString(R.string.permission_camera_or_storage_documents_denied_permanently_msg), message(latestDialog()));
    }

    @Test
    public void popupMenuWithoutPlayServices() throws Exception {
        MainActivity main = homeAfterIntro();
        assertFalse("shop hidden without Play services", popupItem(main, R.id.shop_menu_item));

        assertTrue(popupItem(main, R.id.share_menu_item));
        // The share, report and mail actions each start a chooser, and the intent they build is
        // wrapped in EXTRA_INTENT.
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        // Without Play services, the shared text links to the other app store and not to the Play
        // Store.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://appgallery.huawei.com/"));

        // Rating without the in-app review: the store dialog, whose "no" sends a problem report.
        assertTrue(popupItem(main, R.id.rate_menu_item));
        assertEquals(app.getString(R.string.rating_from_menu_popup_msg), message(latestDialog()));
        // The negative button on the store dialog sends a problem report. No log file exists yet,
        // so that report carries no attachment.
        press(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        Intent report = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(report.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("1.0.1 - Report Problem"));
        assertNull(report.getParcelableExtra(Intent.EXTRA_STREAM));

        // Support mail attaches a non-empty log through the "…provider" FileProvider authority.
        try (FileWriter log = new FileWriter(new File(main.getFilesDir(), "de.zallarex.document.qrcode.scanner.log"))) {
            log.write("crash");
        }
        assertTrue(popupItem(main, R.id.support_menu_item));
        Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(" - Support"));
        Uri attached = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("de.zallarex.document.qrcode.scanner.provider", attached.getAuthority());

        // Tutorial: YouTube app, else browser, else a dialog.
        assertTrue(popupItem(main, R.id.tutorial_menu_item));
        // The first tutorial tap starts an intent with a YouTube video URI.
        assertEquals(Uri.parse("vnd.youtube:YOUR_VIDEO_ID"), nextStarted().getData());
        // With checkActivities(true), Robolectric throws ActivityNotFoundException for intents
        // that nothing resolves. Both the app intent and the browser intent then fail, and the
        // dialog is shown. The setting is reverted right after.
        shadowOf(app).checkActivities(true);
        assertTrue(popupItem(main, R.id.tutorial_menu_item));
        assertEquals(app.getString(R.string.no_browser_installed_msg), message(latestDialog()));
        shadowOf(app).checkActivities(false);

        assertTrue(popupItem(main, R.id.about_menu_item));
        assertEquals(AboutActivity.class.getName(), target(nextStarted()));
    }

    @Test
    @Config(shadows = GmsPresent.class)
    public void menusWithPlayServices() {
        MainActivity main = homeAfterIntro();
        assertTrue(main.gmsAvailable);
        drainStarted(main);
        SplashActivity.skipSplash = false;
        // The shop opens once, latched by skipSplash.
        assertTrue(popupItem(main, R.id.shop_menu_item));
        assertEquals(ShopActivity.class.getName(), target(nextStarted()));
        assertTrue(popupItem(main, R.id.shop_menu_item));
        assertNull(nextStarted());

        // Rating goes to the in-app review; without the Play Store it launches nothing.
        assertTrue(popupItem(main, R.id.rate_menu_item));
        // During this idle, the review request completes without the Play Store. reviewInfo stays
        // null, and no fallback dialog is shown.
        idle(1000);
        assertNotNull(main.reviewManager);
        assertNull(main.reviewInfo);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // onOptionsItemSelected is called directly with a RoboMenuItem, so these actions are
        // tested without the popup.
        assertTrue(main.onOptionsItemSelected(new RoboMenuItem(R.id.share_menu_item)));
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        // With Play services present, the shared text links to the Play Store page.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://play.google.com/store/apps/details?id="));
        assertTrue(main.onOptionsItemSelected(new RoboMenuItem(R.id.tutorial_menu_item)));
        assertEquals(Uri.parse("vnd.youtube:YOUR_VIDEO_ID"), nextStarted().getData());
        assertTrue(main.onOptionsItemSelected(new RoboMenuItem(R.id.support_menu_item)));
        Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(" - Support"));

        // The options menu keeps the shop and the rate reminder for free users, and drops the shop for premium ones.
        MenuBuilder menu = new MenuBuilder(main);
        main.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shop_menu_item).isVisible());
        assertTrue(menu.findItem(R.id.rate_menu_item).isVisible());
        // The premium flag is read again on each prepare, so the same menu hides the shop once the
        // flag is set.
        prefs.edit().putBoolean("iapPurchasedPremium", true).commit();
        main.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.shop_menu_item).isVisible());
    }

    @Test
    public void youtubePanelOpensChannelAndHidesLater() {
        MainActivity main = homeAfterIntro();
        // The panel stays visible until it has been clicked once. The click opens the channel in
        // the YouTube app's package and stores ytSubscribed.
        assertEquals(View.VISIBLE, main.youtubeLayout.getVisibility());
        main.youtubeLayout.performClick();
        Intent channel = nextStarted();
        assertEquals("com.google.android.youtube", channel.getPackage());
        assertEquals("https://www.youtube.com/channel/YOUR_CHANNEL_ID", channel.getDataString());
        assertTrue(prefs.getBoolean("ytSubscribed", false));

        // A new home screen reads ytSubscribed and keeps the panel gone.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.GONE, again.youtubeLayout.getVisibility());
    }

    @Test
    public void aboutShowsVersionMailsAndSwitchesDiagnostics() {
        MainActivity main = homeAfterIntro();
        assertTrue(popupItem(main, R.id.about_menu_item));
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, nextStarted()).setup().get();
        ActionBar bar = about.getSupportActionBar();
        // The about screen enables up navigation in its action bar, and that is the path taken at
        // the end of this test.
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals("Version: 1.0.1", about.versionText.getText().toString());
        assertEquals(app.getString(R.string.adress), ((TextView) about.findViewById(R.id.textView_adress)).getText().toString());

        about.feedbackMailText.performClick();
        Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The feedback link builds an ACTION_SENDTO mail whose subject is the app name followed by
        // the version.
        assertEquals("SCANNED 1.0.1", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        Switch diagnostics = about.findViewById(R.id.switch_diagnostics);
        // Diagnostics default to on. Switching them off stores false, and after that
        // ConsentChecks, given a context, reports non-personalized ads.
        assertTrue(diagnostics.isChecked());
        diagnostics.performClick();
        assertFalse(prefs.getBoolean("diagnosticsEnabled", true));
        ConsentChecks.appContext = main;
        assertTrue(ConsentChecks.isNonPersonalizedAds());

        // The home button returns to MainActivity with FLAG_ACTIVITY_CLEAR_TOP set, so the
        // existing home screen is reused.
        assertTrue(about.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = nextStarted();
        assertEquals(MainActivity.class.getName(), target(up));
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void premiumStateSetsDiamondAndWidget() {
        ComponentName widget = new ComponentName(app, QrCodeWidget.class);
        PackageManager pm = app.getPackageManager();
        MainActivity free = homeAfterIntro();
        // For a free user the widget component stays disabled. Without Play services the diamond
        // is gone as well.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(widget));
        assertEquals(View.GONE, free.upgradeDiamond.getVisibility());
        // The diamond starts shaking 1 s after resume (the shake's frames run while idling).
        for (int i = 0; i < 5 && free.upgradeDiamond.getAnimation() == null; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertNotNull(free.upgradeDiamond.getAnimation());
        idle(1100);
        assertNull(free.upgradeDiamond.getAnimation());

        prefs.edit().putBoolean("iapPurchasedPremium", true).commit();
        // A home screen built after the premium flag is set marks the static premiumUser, enables
        // the widget component and builds no ad request.
        MainActivity premium = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(MainActivity.premiumUser);
        assertEquals(View.GONE, premium.upgradeDiamond.getVisibility());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(widget));
        assertNull(premium.admobAdRequest);
    }

    @Test
    @Config(shadows = GmsPresent.class)
    public void freeUserWithPlayServicesSeesDiamondThatOpensShop() {
        MainActivity main = homeAfterIntro();
        drainStarted(main);
        SplashActivity.skipSplash = false;
        // For a free user with Play services the diamond is shown, and tapping it opens the shop
        // while skipSplash is clear.
        assertEquals(View.VISIBLE, main.upgradeDiamond.getVisibility());
        main.upgradeDiamond.performClick();
        assertEquals(ShopActivity.class.getName(), target(nextStarted()));
    }

    @Test
    public void backFinishesHomeScreenOncePerPress() {
        MainActivity main = home();
        // A back press while the intro is still showing sets backPressed and finishes the home
        // screen.
        assertEquals(View.VISIBLE, main.introWrapper.getVisibility());
        main.onBackPressed();
        assertTrue(MainActivity.backPressed);
        assertTrue(main.isFinishing());
    }

    @Test
    public void widgetTapOpensBarcodeCapture() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Creating the widget runs its update. The assertion that follows checks that an update
        // alone does not set launchedFromWidget.
        int id = widgets.createWidget(QrCodeWidget.class, R.layout.qr_code_widget);
        assertFalse("an update is no launch", MainActivity.launchedFromWidget);
        widgets.getViewFor(id).findViewById(R.id.appwidget_text).performClick();
        Intent tap = nextStarted();
        assertEquals(BarcodeCaptureActivity.class.getName(), target(tap));
        // Only starting the capture screen from the widget's tap intent sets launchedFromWidget.
        Robolectric.buildActivity(BarcodeCaptureActivity.class, tap).setup();
        assertTrue(MainActivity.launchedFromWidget);
    }
}
