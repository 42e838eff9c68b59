/*
 * Tests the QR generator activity by opening it from the intent the home screen's tile starts,
 * then driving its spinners, text fields and buttons the way a user would and decoding the
 * generated bitmap with ZXing. Each test gets a fresh generator from the setup method, so the
 * state the tests share is that activity plus Robolectric's shadows: toasts, clipboard, popup
 * windows, started activities and permission requests. The helpers fix the order every check
 * needs: type or pick, click generate, drain the main looper, then inspect. Export checks go
 * through the popup menu, the public Documents folder and FileProvider; permission checks call
 * onRequestPermissionsResult directly instead of going through a system dialog.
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
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;

import androidx.core.content.FileProvider;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;

/** Issue 4: the QR generator as the home screen's "QR generate" tile opens it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class QrGeneratorTest {

    /**
     * Authority every shared content URI must carry; assertSharedThroughFileProvider compares the
     * chooser's URI against it.
     */
    private static final String FILE_PROVIDER = "de.zallarex.document.qrcode.scanner.fileprovider";
    /**
     * Set anew before each test by openGeneratorFromHomeTile, so no test sees another test's
     * inputs or code.
     */
    private QrCodeGenerator generator;

    @Before
    public void openGeneratorFromHomeTile() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drains work the home activity posted during setup, so the clear below also drops
        // anything it started on its own.
        idle();
        // After this clear, the next started activity can only come from the tile click.
        shadowOf(home).clearNextStartedActivities();
        home.findViewById(R.id.qrCreateLayout).performClick();
        // Runs main-looper tasks due within the next 100 ms, not just those due now, so a start
        // posted with a short delay has happened before the intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(QrCodeGenerator.class.getName(), opened.getComponent().getClassName());
        // The generator is built from the exact intent the tile sent, so any extras the home
        // screen adds reach it unchanged.
        generator = Robolectric.buildActivity(QrCodeGenerator.class, opened).setup().get();
        idle();
    }

    private static void idle() {
        // Spinner selection callbacks and other posted UI work run only when the paused main
        // looper is drained; every helper that changes state calls this before anything is
        // inspected.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Selecting a position is delivered to the listener through the looper, hence the idle;
     * selecting the already selected position sends no callback at all.
     */
    private void pick(int spinnerId, int position) {
        ((Spinner) generator.findViewById(spinnerId)).setSelection(position);
        idle();
    }

    /**
     * No idle is needed here because setText updates the field at once; the activity reads it only
     * when generate is clicked.
     */
    private void type(int editTextId, String text) {
        ((EditText) generator.findViewById(editTextId)).setText(text);
    }

    private void generate() {
        generator.findViewById(R.id.btnGenerateQr).performClick();
        idle();
    }

    /**
     * Returns null when the image view has no drawable, which is how the tests see that a code was
     * cleared or never made.
     */
    private Bitmap shownCode() {
        BitmapDrawable drawable = (BitmapDrawable) ((ImageView) generator.findViewById(R.id.ivQrCode)).getDrawable();
        return drawable == null ? null : drawable.getBitmap();
    }

    /**
     * Copies the ARGB pixels into a luminance source, binarizes them and decodes with TRY_HARDER;
     * if no QR code is found, ZXing throws and the calling test fails.
     */
    private static String decode(Bitmap bitmap) throws Exception {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        Map<DecodeHintType, Object> hints = Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(w, h, pixels))), hints).getText();
    }

    private boolean visible(int id) {
        return generator.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Opens the export menu (export button or long press on the code) and picks the item with that id. */
    private void export(int itemId, boolean fromButton) {
        if (fromButton) {
            generator.findViewById(R.id.btnExportQr).performClick();
        } else {
            generator.findViewById(R.id.ivQrCode).performLongClick();
        }
        idle();
        // The export menu shows as a popup window, so the latest one registered with the
        // application shadow is the menu just opened.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = findList(popup.getContentView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The adapter's items are the menu's MenuItems, so the wanted entry is found by its
            // resource id rather than by its position or title.
            if (((android.view.MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                // Clicks row i with no view and an id equal to the position, which is enough for
                // the popup's item listener to dispatch the choice.
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        // Reached only when the popup opened but has no entry with this id.
        throw new AssertionError("menu item missing");
    }

    /**
     * Depth-first search that returns the first ListView inside the popup's content, or null if
     * there is none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) return list;
            }
        }
        return null;
    }

    @Test
    public void pickingEachTypeShowsItsInputsAndClearsTheOldCode() {
        int[] blocks = {R.id.ll_textviewSingle, R.id.ll_contacts, R.id.ll_location, R.id.ll_wifinetwork};
        // Maps each spinner position to the input block it should show: positions 0 to 2 share the
        // single text field, 3 is the contact block, 4 the location block and 5 the Wi-Fi block.
        int[] blockOfType = {0, 0, 0, 1, 2, 3};
        // Labels for the three types that share the text field, indexed by the same spinner
        // positions 0 to 2.
        int[] labelOfType = {R.id.textViewUrl, R.id.textMail, R.id.textPhone};
        // inputs every type can make a code from, so each pick has a code to clear
        type(R.id.etName, "Ann");
        type(R.id.etLatitude, "1.5");
        type(R.id.etLongitude, "2.5");
        // Walks from 5 down to 0 so that every pick differs from the current selection and really
        // fires the listener; picking the same position again would clear nothing.
        for (int position = 5; position >= 0; position--) {
            // Generating at the current type before each pick makes sure there is a code for the
            // pick to clear; the name and coordinates typed above let the contact and location
            // types produce one too.
            type(R.id.qrInput, "left over");
            generate();
            assertNotNull(shownCode());
            pick(R.id.spinnerQrChoice, position);
            assertNull("old code stays at type " + position, shownCode());
            for (int b = 0; b < blocks.length; b++) {
                assertEquals("block " + b + " at type " + position, b == blockOfType[position], visible(blocks[b]));
            }
            if (position < 3) {
                for (int l = 0; l < labelOfType.length; l++) {
                    assertEquals(l == position, visible(labelOfType[l]));
                }
                assertEquals(position == 0 ? "https://" : "",
                        ((EditText) generator.findViewById(R.id.qrInput)).getText().toString());
            }
        }
    }

    @Test
    public void generateEncodesTheContentOfEachType() throws Exception {
        pick(R.id.spinnerQrChoice, 0);
        type(R.id.qrInput, "https://example.org/a?b=c");
        generate();
        Bitmap code = shownCode();
        // 3/4 of the shorter side of the 720 x 1280 px screen
        assertEquals(540, code.getWidth());
        assertEquals(540, code.getHeight());
        // The export button appears only once a code is on screen.
        assertTrue(visible(R.id.btnExportQr));
        assertEquals("https://example.org/a?b=c", decode(code));

        pick(R.id.spinnerQrChoice, 1);
        // The surrounding spaces are trimmed before the "mailto:" prefix is added; the phone
        // number below keeps its inner spaces after "tel:".
        type(R.id.qrInput, "  ann@example.org ");
        generate();
        assertEquals("mailto:ann@example.org", decode(shownCode()));

        pick(R.id.spinnerQrChoice, 2);
        type(R.id.qrInput, "+49 89 123456");
        generate();
        assertEquals("tel:+49 89 123456", decode(shownCode()));

        pick(R.id.spinnerQrChoice, 3);
        type(R.id.etName, "Doe;Ann");
        type(R.id.etAdress, "Main St 1");
        type(R.id.etPhone, "0123");
        type(R.id.etMail, "ann@example.org");
        type(R.id.etWebsite, "https://ann.example.org");
        type(R.id.etMemo, "note: hi");
        generate();
        // The ';' inside the name and the ':' inside the memo come out backslash-escaped, the
        // fields follow in the order N, ADR, TEL, EMAIL, URL, NOTE, and the whole string ends with
        // ";;".
        assertEquals("MECARD:N:Doe\\;Ann;ADR:Main St 1;TEL:0123;EMAIL:ann@example.org;"
                + "URL:https://ann.example.org;NOTE:note\\: hi;;", decode(shownCode()));

        pick(R.id.spinnerQrChoice, 4);
        // Only the number is kept from "lat 48.137", and the minus sign of the longitude survives
        // into the geo URI.
        type(R.id.etLatitude, "lat 48.137");
        type(R.id.etLongitude, "-11.5");
        generate();
        assertEquals("geo:48.137,-11.5", decode(shownCode()));

        pick(R.id.spinnerQrChoice, 5);
        type(R.id.etSsid, "Home");
        type(R.id.etPassword, "secret");
        // Network type position 1 gives "T:WPA"; position 2 below gives "T:nopass" with an empty
        // password field.
        pick(R.id.spinnerNetworkType, 1);
        generate();
        assertEquals("WIFI:T:WPA;S:Home;P:secret;;", decode(shownCode()));
        pick(R.id.spinnerNetworkType, 2);
        type(R.id.etPassword, "");
        generate();
        assertEquals("WIFI:T:nopass;S:Home;P:;;", decode(shownCode()));
    }

    @Test
    public void missingInputShowsNoDataToastAndNoCode() {
        pick(R.id.spinnerQrChoice, 1);
        type(R.id.qrInput, "ann@example.org");
        generate();
        assertNotNull(shownCode());
        // Whitespace alone counts as no data.
        type(R.id.qrInput, "   ");
        generate();
        assertEquals("No data entered", ShadowToast.getTextOfLatestToast());
        // A failed generate removes the earlier code instead of leaving it on screen.
        assertNull("previous code shown again", shownCode());
        assertFalse("nothing to export", visible(R.id.btnExportQr));

        // a location without "digits.digits" in both fields makes no code either
        pick(R.id.spinnerQrChoice, 4);
        type(R.id.etLatitude, "48.1");
        type(R.id.etLongitude, "11.5");
        generate();
        assertNotNull(shownCode());
        // "11" has no decimal part, so the location check rejects it and no code is made.
        type(R.id.etLongitude, "11");
        generate();
        assertNull(shownCode());
    }

    @Test
    public void exportSavesJpegIntoDocumentsAndSharesItThroughFileProvider() throws Exception {
        pick(R.id.spinnerQrChoice, 0);
        type(R.id.qrInput, "saved code");
        generate();
        // Saves through a long press on the code; the share step later uses the export button, so
        // both ways of opening the menu are covered.
        export(R.id.downloadQr, false);

        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                generator.fileName);
        // The saved name is a fixed prefix, an eight-digit date, an underscore, a six-digit time
        // and ".jpg".
        assertTrue(saved.getName().matches("QR_Scanner_qrcode_\\d{8}_\\d{6}\\.jpg"));
        try (InputStream in = new FileInputStream(saved)) {
            // Decoding the file read back from disk shows the JPEG still holds a readable code
            // after compression.
            assertEquals("saved code", decode(BitmapFactory.decodeStream(in)));
        }
        assertEquals("Image saved", ShadowToast.getTextOfLatestToast());

        assertSharedThroughFileProvider(saved);
    }

    /** Shares from the export menu and checks that the chooser hands on the saved file. */
    private void assertSharedThroughFileProvider(File saved) throws Exception {
        // On a device the public Documents folder lies in external storage; Robolectric puts the two
        // apart, and FileProvider keeps the roots of an earlier test in a static cache.
        ShadowEnvironment.setExternalStorageDirectory(saved.getParentFile().getParentFile().toPath());
        // FileProvider keeps its resolved roots in a private static map; reflection empties it so
        // the roots are rebuilt from the storage directory set just above.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        export(R.id.shareQr, true);
        Intent chooser = shadowOf(generator).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        Uri uri = send.getData();
        assertEquals(FILE_PROVIDER, uri.getAuthority());
        // The path starts with the provider's "documents" root name, followed by the saved file's
        // name.
        assertEquals("/documents/" + saved.getName(), uri.getPath());
    }

    @Test
    public void shareBeforeSaveWritesTheCodeOnScreenAndHandsItOn() throws Exception {
        pick(R.id.spinnerQrChoice, 0);
        type(R.id.qrInput, "shared code");
        generate();
        // fileName is already set after generate, before any save, so the test knows where sharing
        // will write the file.
        File shared = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                generator.fileName);
        assertSharedThroughFileProvider(shared);
        try (InputStream in = new FileInputStream(shared)) {
            assertEquals("shared code", decode(BitmapFactory.decodeStream(in)));
        }
    }

    @Test
    public void saveOrShareWithoutACodeSaysSoAndWritesNothing() {
        // Counts toasts already shown, so only the four attempts below are measured.
        int toasts = ShadowToast.shownToastCount();
        // long press on the empty image before any generate
        export(R.id.downloadQr, false);
        export(R.id.shareQr, false);
        // a type change clears the code and leaves the export button
        type(R.id.qrInput, "cleared code");
        generate();
        pick(R.id.spinnerQrChoice, 1);
        export(R.id.downloadQr, true);
        export(R.id.shareQr, true);
        // One toast for each of the four save or share attempts, all reporting missing data.
        assertEquals(toasts + 4, ShadowToast.shownToastCount());
        assertEquals("No data entered", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(generator).getNextStartedActivity());
        // Neither save nor share wrote a file under the generator's save directory and file name.
        assertFalse(new File(generator.saveDirectory, generator.fileName).exists());
    }

    @Test
    public void copyAsksForStoragePermissionThenPutsMediaStoreImageOnClipboard() throws Exception {
        pick(R.id.spinnerQrChoice, 0);
        type(R.id.qrInput, "copied code");
        generate();
        ClipboardManager clipboard = (ClipboardManager) generator.getSystemService(Context.CLIPBOARD_SERVICE);
        // A known clip shows whether the copy touched the clipboard before the permission was
        // granted.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "the user's own"));
        export(R.id.copyQr, true);

        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("copy waits for the permission", "the user's own", clipboard.getPrimaryClip().getItemAt(0).getText());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The dialog's positive button requests the permission with request code 300, which
        // onRequestPermissionsResult expects.
        assertEquals(300, shadowOf(generator).getLastRequestedPermission().requestCode);
        String[] asked = shadowOf(generator).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, asked[0]);

        shadowOf(generator.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // Feeds the grant back as the system would; the pending copy then completes and puts a
        // MediaStore image URI on the clipboard.
        generator.onRequestPermissionsResult(300, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        Uri copied = clipboard.getPrimaryClip().getItemAt(0).getUri();
        assertEquals(MediaStore.AUTHORITY, copied.getAuthority());
        try (InputStream in = generator.getContentResolver().openInputStream(copied)) {
            assertEquals("copied code", decode(BitmapFactory.decodeStream(in)));
        }
    }

    @Test
    public void deniedStoragePermissionOffersRetryOrSettings() {
        String[] asked = {Manifest.permission.READ_MEDIA_IMAGES};
        int[] denied = {PackageManager.PERMISSION_DENIED};
        PackageManager pm = generator.getPackageManager();

        // With the rationale flag set, a denial is treated as retryable and the dialog's button
        // asks again with the same request code.
        shadowOf(pm).setShouldShowRequestPermissionRationale(Manifest.permission.READ_MEDIA_IMAGES, true);
        generator.onRequestPermissionsResult(300, asked, denied);
        AlertDialog retry = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(generator.getString(R.string.permission_storage_denied_qrgenerator_msg),
                shadowOf(retry).getMessage().toString());
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(300, shadowOf(generator).getLastRequestedPermission().requestCode);

        // Without a rationale the denial counts as permanent, and the dialog's button opens this
        // app's details screen in system settings instead.
        shadowOf(pm).setShouldShowRequestPermissionRationale(Manifest.permission.READ_MEDIA_IMAGES, false);
        generator.onRequestPermissionsResult(300, asked, denied);
        AlertDialog settings = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(generator.getString(R.string.permission_storage_denied_permanently_qrgenerator_msg),
                shadowOf(settings).getMessage().toString());
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent opened = shadowOf(generator).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.getAction());
        assertEquals("package:" + generator.getPackageName(), opened.getDataString());
    }
}
