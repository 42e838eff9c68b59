/*
 * Robolectric tests of the upgrade shop as the home screen's intro opens it, checking what the
 * screen shows and the premium flag the app stores after a purchase, a pending purchase, a restore
 * or a query error. Before each test, MainActivity is set up, its intro upgrade button is clicked,
 * and the recorded intent builds the ShopActivity that every test then drives. The home screen is
 * left stopped, not destroyed, so a test can bring it back and see the stored premium flag take
 * effect. After each test, both screens are destroyed and the looper clock is advanced.
 */
package de.zallarex.document.qrcode.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;

import app.shop.BillingCallbacks;

/** Issue 7: the shop as the home screen opens it, on the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShopTest {

    /**
     * Kept alive but stopped for the whole test, so premiumTakesEffectOnHomeScreen can restart it.
     */
    private ActivityController<MainActivity> home;
    private ActivityController<ShopActivity> shopController;
    private ShopActivity shop;

    /** First run: the intro's upgrade button opens the shop, which connects and lists the upgrade. */
    @Before
    public void openShopFromIntro() {
        // Sets up the process lifecycle provider before the first activity is built, so
        // ProcessLifecycleOwner already tracks starts and stops when MainActivity starts.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        home = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs whatever the home screen posted to the main looper during setup before the intro
        // button is clicked.
        idle();
        home.get().findViewById(R.id.introPage2Button1).performClick();
        // Under Robolectric the click only records the start intent; nothing launches the shop, so
        // it is built from this same intent below.
        Intent opened = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(ShopActivity.class.getName(), opened.getComponent().getClassName());
        // Moves home to the background as Android would when the shop covers it; home.restart()
        // later needs it stopped.
        home.pause().stop();
        shopController = Robolectric.buildActivity(ShopActivity.class, opened).setup();
        shop = shopController.get();
        // Lets the shop's posted billing work run, so every test starts with the upgrade already
        // listed and the client ready.
        idle();
    }

    /** Leaves the process in the background, as the next test's start expects. */
    @After
    public void closeScreens() {
        // Some tests destroy the shop themselves; this check keeps it from going through destroy a
        // second time.
        if (!shop.isDestroyed()) {
            shopController.pause().stop().destroy();
        }
        home.destroy();
        // One second is longer than the 700 ms ProcessLifecycleOwner waits before reporting the
        // process as stopped, so that delayed report runs here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads false when the key was never written, so a test that buys nothing sees no premium.
     */
    private boolean premium() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getBoolean("iapPurchasedPremium", false);
    }

    /**
     * The extra text is pasted raw before the closing brace and must start with a comma. For
     * example, purchase("x", ",\"acknowledged\":false") gives
     * {"productId":"x","purchaseToken":"token-1","acknowledged":false}. With an empty extra the
     * library's isAcknowledged defaults to true, so "" stands for an acknowledged purchase.
     */
    private static Purchase purchase(String sku, String extra) throws Exception {
        return new Purchase("{\"productId\":\"" + sku + "\",\"purchaseToken\":\"token-1\"" + extra + "}", "");
    }

    private void restore() {
        shop.findViewById(R.id.restoreButton).performClick();
        idle();
    }

    /**
     * A null result means no snackbar has been added to the shop's views.
     */
    private String snackbarText() {
        TextView text = shop.findViewById(R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    private void clickSnackbarAction() {
        shop.findViewById(R.id.snackbar_action).performClick();
        idle();
    }

    @Test
    public void shopListsTheUpgrade() {
        RecyclerView list = shop.productList;
        // Exactly one row, and its text is the upgrade's SKU string.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(shop.getString(R.string.upgrade_sku), ((TextView) list.getChildAt(0)).getText().toString());
        assertTrue(shop.billingManager.isReadyWithoutError());
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, shop.purchaseDoneButton.getVisibility());
    }

    @Test
    public void buyingAnswersUnpaidAndPremiumStaysOff() {
        // Clicks the only row, which starts the purchase flow for the upgrade.
        shop.productList.getChildAt(0).performClick();
        idle();
        assertEquals(shop.getString(R.string.upgrade_purchase_not_completed, 1), ShadowToast.getTextOfLatestToast());
        assertFalse(premium());
        assertEquals(View.VISIBLE, shop.productList.getVisibility());
    }

    @Test
    public void pendingPurchaseShowsPendingDialogAndNoPremium() throws Exception {
        // Calls the purchase listener directly with response code 0 (OK), so no purchase flow
        // needs to run first.
        shop.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(0).build(),
                Collections.singletonList(purchase(shop.getString(R.string.upgrade_sku), ",\"purchaseState\":2")));
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals(shop.getString(R.string.upgrade_popup_purchase_pending_title), shadowOf(dialog).getTitle().toString());
        assertFalse(premium());
    }

    /** Restore with an acknowledged upgrade: premium is stored, OK closes the shop, the latch opens. */
    @Test
    public void restoreUnlocksAcknowledgedUpgrade() throws Exception {
        // Added before restore so the restore query returns this acknowledged upgrade.
        shop.billingManager.billingClient.heldPurchases.add(purchase(shop.getString(R.string.upgrade_sku), ""));
        // Set beforehand so the assertFalse at the end proves that closing the shop after a
        // restore cleared it.
        SplashActivity.skipSplash = true;
        restore();
        assertTrue(premium());
        assertEquals(View.GONE, shop.productList.getVisibility());
        assertEquals(View.VISIBLE, shop.purchaseDoneButton.getVisibility());
        assertEquals(shop.getString(R.string.upgrade_snackbar_restored), snackbarText());
        clickSnackbarAction();
        assertTrue(shop.isFinishing());
        // Destroyed here so that skipSplash can be checked afterwards; @After then sees
        // isDestroyed() and skips it.
        shopController.pause().stop().destroy();
        assertFalse(SplashActivity.skipSplash);
    }

    @Test
    public void restoreBranchesWithoutPremium() throws Exception {
        // Another product only: nothing restored, nothing shown.
        shop.billingManager.billingClient.heldPurchases.add(purchase("other_product", ""));
        restore();
        assertFalse(premium());
        assertEquals(null, snackbarText());

        // The upgrade bought but not yet acknowledged.
        shop.billingManager.billingClient.heldPurchases.clear();
        shop.billingManager.billingClient.heldPurchases.add(
                purchase(shop.getString(R.string.upgrade_sku), ",\"acknowledged\":false"));
        restore();
        assertFalse(premium());
        assertEquals(shop.getString(R.string.upgrade_snackbar_restore_failed_not_acknowledged), snackbarText());
    }

    /** Nothing bought: the restore-failed snackbar, whose action mails support from the home screen. */
    @Test
    public void restoreWithoutPurchaseOffersSupportMail() {
        // No held purchases, so the restore finds nothing.
        restore();
        assertFalse(premium());
        assertEquals(shop.getString(R.string.upgrade_snackbar_restore_failed), snackbarText());
        clickSnackbarAction();
        // The chooser is recorded on the application, not on the shop, so it is read from the
        // application's shadow.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // endsWith leaves any prefix of the subject unchecked.
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("Purchase restore failed. Product not purchased."));
    }

    /** A failed SKU query leaves its error, and restore then shows the error dialog with it. */
    @Test
    public void failedQueryMakesRestoreShowErrorDialog() {
        // Response code 6 is ERROR; the null SKU list is the failed query's payload, and the
        // stored message carries the code.
        new BillingCallbacks(shop.billingManager).onQueryResult(BillingResult.newBuilder().setResponseCode(6).build(), null);
        assertEquals("Load - Query error: 6", shop.billingManager.getErrorMessage());
        restore();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(shop.getString(R.string.upgrade_popup_restore_error_title), shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Load - Query error: 6"));
        // The error takes the place of the snackbar.
        assertEquals(null, snackbarText());
    }

    /** Back home after the restore: no diamond, the scanner tile skips the ad, the widget is enabled. */
    @Test
    @Config(shadows = HomeTest.GmsPresent.class)
    public void premiumTakesEffectOnHomeScreen() throws Exception {
        // Checked first so the GONE after the restore shows a change rather than the default.
        assertEquals(View.VISIBLE, home.get().upgradeDiamond.getVisibility());
        shop.billingManager.billingClient.heldPurchases.add(purchase(shop.getString(R.string.upgrade_sku), ""));
        restore();
        clickSnackbarAction();
        shopController.pause().stop().destroy();
        // Brings the stopped home screen back through restart and resume, where it has to read the
        // premium flag again.
        home.restart().resume();
        idle();
        MainActivity main = home.get();
        assertEquals(View.GONE, main.upgradeDiamond.getVisibility());
        // Camera permission is granted so the tile click goes past the permission request to the
        // point where an ad would load.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        main.findViewById(R.id.qrScannerLayout).performClick();
        idle();
        assertFalse(main.adLoading);

        // A new MainActivity is built to read the widget's enabled state from the package manager
        // after the premium change.
        ActivityController<MainActivity> next = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, next.get().getPackageManager()
                .getComponentEnabledSetting(new ComponentName(next.get(), QrCodeWidget.class)));
        next.pause().stop().destroy();
        // Leaves home stopped so the @After destroy follows a normal lifecycle.
        home.pause().stop();
    }
}
