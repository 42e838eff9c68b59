/*
 * Tests the scanning paths end to end: a picture picked through the document picker, a live camera
 * preview frame, and HmsScan results handed to MainActivity. Each path ends in an intent for
 * QrScannerLandingPageActivity whose extras are checked key by key; several tests then build the
 * landing page from that intent and check its text and its copy, share and open buttons. Test
 * codes are drawn with ZXing writers into bitmaps, saved as PNG files or turned into NV21 preview
 * frames. The setup registers a picker for GET_CONTENT, and the class-level config adds the
 * DeviceHost.MediaBitmaps shadow for every test.
 */
package de.zallarex.document.qrcode.scanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.huawei.hms.ml.scan.HmsScan;

import de.zallarex.document.qrcode.scanner.barcodereader.BarcodeCaptureActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

/** Issue 5: QR scanning from a picture, from the camera and through the scan kit, and the result page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = DeviceHost.MediaBitmaps.class)
public class QrScanTest {
    /**
     * Calendar payload with timed local start and end values, used by both the picture and the
     * HmsScan paths.
     */
    static final String CALENDAR = "BEGIN:VEVENT\nSUMMARY:Team meeting\nDESCRIPTION:Plans\nLOCATION:Room 1\n"
            + "STATUS:CONFIRMED\nDTSTART:20240315T100000\nDTEND:20240315T113000\nEND:VEVENT";
    /**
     * vCard with two phone numbers of different TEL types and two ADR entries, so the indexed keys
     * and their counts can be checked.
     */
    static final String VCARD = "BEGIN:VCARD\nVERSION:3.0\nN:Roe;Jane\nFN:Jane Roe\nTITLE:Engineer\n"
            + "TEL;TYPE=CELL:+491701234\nTEL;TYPE=WORK:+4930555\nADR;TYPE=WORK:;;Main St 1;Berlin;;10115;DE\n"
            + "ADR;TYPE=HOME:;;Side St 2;Hamburg;;20095;DE\nURL:https://roe.example\nEND:VCARD";
    /**
     * All-day event whose start and end are plain dates with no time part.
     */
    static final String ALL_DAY = "BEGIN:VEVENT\nSUMMARY:Holiday\nDTSTART:20261224\nDTEND:20261225\nEND:VEVENT";

    private Application app;

    @Before
    public void registerPicturePicker() {
        app = RuntimeEnvironment.getApplication();
        // A device has a document picker for GET_CONTENT; Robolectric has none.
        ComponentName picker = new ComponentName("com.android.documentsui", "com.android.documentsui.PickActivity");
        // Adds the picker activity only if it is missing, so running the setup again adds no
        // duplicate.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(picker);
        IntentFilter filter = new IntentFilter(Intent.ACTION_GET_CONTENT);
        filter.addCategory(Intent.CATEGORY_OPENABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("image/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        // With this filter, the scanner's GET_CONTENT intent resolves to an activity.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(picker, filter);
    }

    /** Opens the scanner as the home-screen widget does. */
    private BarcodeCaptureActivity openScanner() {
        // A plain intent with no extras, so the scanner starts in its default scanning mode.
        return Robolectric.buildActivity(BarcodeCaptureActivity.class, new Intent(app, BarcodeCaptureActivity.class)).setup().get();
    }

    private static Bitmap qrBitmap(String content, int width, int height) throws Exception {
        return codeBitmap(BarcodeFormat.QR_CODE, content, width, height);
    }

    private static Bitmap codeBitmap(BarcodeFormat format, String content, int width, int height) throws Exception {
        // The writer lays the code out over the whole requested size, quiet zone included.
        BitMatrix matrix = new MultiFormatWriter().encode(content, format, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Set bits become opaque black and all others opaque white, so the code reads from
                // any colour channel.
                bitmap.setPixel(x, y, matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
            }
        }
        return bitmap;
    }

    /** Picks a picture (a QR code of the content, or a blank one) through the "QR from picture" button. */
    private Intent scanPicture(String content) throws Exception {
        // A null content gives a 300 by 300 bitmap with no code in it; otherwise a 400 by 400 QR
        // code of the content.
        return scanPicture(content == null ? Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888) : qrBitmap(content, 400, 400));
    }

    private Intent scanPicture(Bitmap picture) throws Exception {
        BarcodeCaptureActivity scanner = openScanner();
        scanner.findViewById(R.id.qrCodeImageButtonLayout).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(scanner).getNextStartedActivityForResult();
        // The picture button starts GET_CONTENT for a result with request code 1.
        assertEquals(1, pick.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());

        File file = File.createTempFile("picked", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the decoder sees exactly the modules that were drawn.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Clears the picker start, so the next started activity can only be what the scan result
        // opens.
        shadowOf(scanner).clearNextStartedActivities();
        // Delivers the picked file's URI as the picker's result, which runs the scanner's
        // onActivityResult.
        shadowOf(scanner).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Intent result = shadowOf(scanner).getNextStartedActivity();
        // A null result means nothing was started, as happens for a picture without a code; any
        // started activity must be the result page, with the scanner finishing.
        if (result != null) {
            assertEquals(QrScannerLandingPageActivity.class.getName(), result.getComponent().getClassName());
            assertTrue(scanner.isFinishing());
        }
        return result;
    }

    /** Checks key/value pairs against the intent's extras; arrays compare by content. */
    private static void assertExtras(Intent intent, Object... keysAndValues) {
        Bundle extras = intent.getExtras();
        // Arguments alternate key and expected value, so the array length must be even.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            String key = (String) keysAndValues[i];
            Object expected = keysAndValues[i + 1];
            assertTrue("missing " + key, extras.containsKey(key));
            // Array extras such as the address parts are compared element by element, because
            // arrays do not compare by content with equals.
            if (expected instanceof Object[]) {
                assertArrayEquals(key, (Object[]) expected, (Object[]) extras.get(key));
            } else {
                // Values compare with equals, so the boxed type must match as well: an int literal
                // only equals an Integer extra and 52.52 only a Double.
                assertEquals(key, expected, extras.get(key));
            }
        }
    }

    /** Start/End hold the event's minute; seconds come from the clock, as the code says. */
    private static void assertMinute(String key, long actual, int year, int month, int day, int hour, int minute) {
        Calendar expected = Calendar.getInstance();
        // Clearing zeroes the seconds and milliseconds before the minute is set in the local time
        // zone.
        expected.clear();
        expected.set(year, month, day, hour, minute);
        long offset = actual - expected.getTimeInMillis();
        // Accepts any moment within that minute: an actual value of 10:00:37 gives an offset of
        // 37000 ms and passes, while 09:59:59 gives a negative offset and fails.
        assertTrue(key + " off by " + offset + " ms", offset >= 0 && offset < 60000);
    }

    @Test
    public void pictureWithCodeOpensResultPageWithExtrasOfItsType() throws Exception {
        assertExtras(scanPicture("Hello scanner"), "Barcodetype", 7, "StringForCopy_Share", "Hello scanner");

        Intent url = scanPicture("https://example.com/page");
        assertExtras(url, "Barcodetype", 8, "StringForCopy_Share", "https://example.com/page");
        assertEquals(Uri.parse("https://example.com/page"), url.getData());

        // WEP gives EncryptionType 3, and the copy string for a Wi-Fi code is its SSID.
        assertExtras(scanPicture("WIFI:S:HomeNet;T:WEP;P:secret;;"),
                "Barcodetype", 9, "SSID", "HomeNet", "Password", "secret", "EncryptionType", 3, "StringForCopy_Share", "HomeNet");

        String mecard = "MECARD:N:Doe,John;ORG:ACME;TEL:+49301234;EMAIL:john@example.com;"
                + "URL:https://a.example;URL:https://b.example;ADR:Main St 1;;";
        Intent contact = scanPicture(mecard);
        // The MECARD name "Doe,John" comes back as "John Doe"; repeated fields get numbered keys
        // plus a count, and each address arrives as a string array.
        assertExtras(contact, "Barcodetype", 1, "Name", "John Doe", "Organization", "ACME",
                "Phonenumber#0", "+49301234", "PhonenumberCount", 1, "Mailaddress#0", "john@example.com", "MailaddressCount", 1,
                "URL#0", "https://a.example", "URL#1", "https://b.example", "URLCount", 2,
                "Address#0", new String[]{"Main St 1"}, "AddressCount", 1);
        assertEquals(Uri.parse(mecard), contact.getData());

        // A CELL number gets PhonenumberType 4 and a WORK number type 1.
        assertExtras(scanPicture(VCARD), "Barcodetype", 1, "Name", "Jane Roe", "Title", "Engineer",
                "Phonenumber#0", "+491701234", "PhonenumberType#0", 4, "Phonenumber#1", "+4930555", "PhonenumberType#1", 1,
                "PhonenumberCount", 2, "AddressCount", 2, "URL#0", "https://roe.example");

        assertExtras(scanPicture("MATMSG:TO:ann@example.com;SUB:Hi;BODY:See you;;"), "Barcodetype", 2,
                "MailtoAddress", "ann@example.com", "MailSubject", "Hi", "MailBody", "See you", "StringForCopy_Share", "ann@example.com");

        Intent geo = scanPicture("geo:52.52,13.405");
        // Coordinates arrive as double extras, not strings.
        assertExtras(geo, "Barcodetype", 10, "Latitude", 52.52, "Longitude", 13.405);
        assertEquals(Uri.parse("geo:52.52,13.405"), geo.getData());

        Intent event = scanPicture(CALENDAR);
        assertExtras(event, "Barcodetype", 11, "Summary", "Team meeting", "Description", "Plans", "Location", "Room 1",
                "Status", "CONFIRMED", "StringForCopy_Share", "Team meeting");
        assertMinute("Start", event.getLongExtra("Start", 0), 2024, Calendar.MARCH, 15, 10, 0);
        assertMinute("End", event.getLongExtra("End", 0), 2024, Calendar.MARCH, 15, 11, 30);
    }

    @Test
    public void pictureWithoutCodeShowsNotDetected() throws Exception {
        // The cast selects the content overload with null, which scans the blank picture.
        assertNull(scanPicture((String) null));
        assertEquals(app.getString(R.string.qr_code_not_detected), ShadowToast.getTextOfLatestToast());
    }

    /** The device's back camera, with the camera permission granted or not. */
    private void backCamera(boolean granted) {
        if (granted) {
            // The camera permission is granted before the scanner opens, so it can create its
            // camera source at once.
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        }
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        // Registers camera id 0 as a back camera mounted at 90 degrees.
        ShadowCamera.addCameraInfo(0, back);
    }

    /** The device creates the preview surface; a requested start then opens the camera, which previews. */
    private static Camera previewingCamera(BarcodeCaptureActivity scanner) {
        assertNotNull(scanner.cameraSource);
        // The fake holder never creates a surface by itself, so its callbacks are invoked here as
        // a device would when the preview surface appears.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(scanner.preview.surfaceView).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // Creating the surface is what opens the camera and starts the preview the assertions then
        // check.
        Camera camera = scanner.cameraSource.camera;
        assertNotNull(camera);
        assertTrue(shadowOf(camera).isPreviewing());
        return camera;
    }

    @Test
    public void cameraFrameWithCodeOpensResultPage() throws Exception {
        backCamera(true);
        ActivityController<BarcodeCaptureActivity> controller = Robolectric.buildActivity(
                BarcodeCaptureActivity.class, new Intent(app, BarcodeCaptureActivity.class)).setup();
        BarcodeCaptureActivity scanner = controller.get();
        Camera camera = previewingCamera(scanner);

        // An NV21 preview frame: the QR code as the luminance plane, neutral chroma.
        Camera.Size size = scanner.cameraSource.previewSize;
        Bitmap code = qrBitmap("https://example.com/live", size.width, size.height);
        // NV21 holds a full luminance plane of width times height bytes followed by half as many
        // interleaved chroma bytes; for 640 by 480 that is 307200 plus 153600 bytes.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // The low byte of a black or white pixel is 0 or 255, which becomes that pixel's
                // luminance.
                nv21[y * size.width + x] = (byte) (code.getPixel(x, y) & 0xFF);
            }
        }
        // 128 is the midpoint of the chroma range, so the frame carries no colour.
        java.util.Arrays.fill(nv21, size.width * size.height, nv21.length, (byte) 128);
        shadowOf(camera).invokePreviewCallback(nv21);

        Intent result = null;
        // Detection finishes off the main thread, so this polls up to 200 times 50 ms, about 10
        // seconds, draining the main looper each time so a posted start of the result page can
        // run.
        for (int i = 0; i < 200 && result == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            result = shadowOf(scanner).getNextStartedActivity();
        }
        assertNotNull("no result page after a camera frame", result);
        assertExtras(result, "Barcodetype", 8, "StringForCopy_Share", "https://example.com/live");
        assertTrue(scanner.isFinishing());
        // Driving the activity to destroy must release the camera it opened.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void withoutCameraPermissionAsksAndStartsTheCameraOnceGranted() {
        backCamera(false);
        BarcodeCaptureActivity scanner = openScanner();
        // Without the permission neither the activity nor its preview holds a camera source.
        assertNull(scanner.cameraSource);
        assertNull(scanner.preview.cameraSource);
        ShadowActivity.PermissionsRequest request = shadowOf(scanner).getLastRequestedPermission();
        // The camera permission is requested with request code 2.
        assertEquals(2, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);

        // "Deny", then open again: the reason is shown and the camera asked for again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        scanner = openScanner();
        assertEquals(app.getString(R.string.permission_camera_qr_request_msg), ShadowToast.getTextOfLatestToast());
        request = shadowOf(scanner).getLastRequestedPermission();
        assertEquals(2, request.requestCode);

        // "Allow": the preview shows the camera without opening the scanner again.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Reports the grant to the scanner that asked, which starts the camera in its existing
        // preview.
        scanner.onRequestPermissionsResult(2, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        // BarcodeCaptureActivity.instance has to refer to the scanner that received the grant for
        // its camera to be found previewing.
        previewingCamera(BarcodeCaptureActivity.instance);
    }

    @Test
    public void allDayEventStartsAtMidnightOfItsOwnDay() throws Exception {
        Intent picture = scanPicture(ALL_DAY);
        // Date-only values start at local midnight of their own day, with no shift to the day
        // before.
        assertMinute("Start", picture.getLongExtra("Start", 0), 2026, Calendar.DECEMBER, 24, 0, 0);
        assertMinute("End", picture.getLongExtra("End", 0), 2026, Calendar.DECEMBER, 25, 0, 0);

        // The same payload through the HmsScan path must give the same start and end.
        Intent kit = scanKitResult(openHome(), ALL_DAY, HmsScan.QRCODE_SCAN_TYPE);
        assertMinute("Start", kit.getLongExtra("Start", 0), 2026, Calendar.DECEMBER, 24, 0, 0);
        assertMinute("End", kit.getLongExtra("End", 0), 2026, Calendar.DECEMBER, 25, 0, 0);
    }

    @Test
    public void phoneSmsAndIsbnCodesShowTheirValueToCopyAndShare() throws Exception {
        Intent tel = scanPicture("tel:+4930123456");
        // The "tel:" scheme is dropped, so the page shows and copies the bare number.
        assertExtras(tel, "Barcodetype", 4, "StringForCopy_Share", "+4930123456");
        Activity page = Robolectric.buildActivity(QrScannerLandingPageActivity.class, tel).setup().get();
        assertEquals("+4930123456", shown(page));
        page.findViewById(R.id.landingPageCopyButton).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("+4930123456", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        Intent sms = scanPicture("SMSTO:+4930123456:hello");
        assertExtras(sms, "Barcodetype", 6);
        String text = shown(Robolectric.buildActivity(QrScannerLandingPageActivity.class, sms).setup().get());
        assertTrue(text, text.contains("+4930123456") && text.contains("hello"));

        // An EAN-13 picture gives Barcodetype 3 and the page shows it as a product code with the
        // share button visible.
        Intent isbn = scanPicture(codeBitmap(BarcodeFormat.EAN_13, "9783161484100", 400, 200));
        assertExtras(isbn, "Barcodetype", 3, "StringForCopy_Share", "9783161484100");
        Activity book = Robolectric.buildActivity(QrScannerLandingPageActivity.class, isbn).setup().get();
        assertEquals("Product code: 9783161484100", shown(book));
        assertEquals(View.VISIBLE, book.findViewById(R.id.landingPageShareButton).getVisibility());

        MainActivity main = openHome();
        assertExtras(scanKitResult(main, "tel:+4930123456", HmsScan.QRCODE_SCAN_TYPE),
                "Barcodetype", 4, "StringForCopy_Share", "+4930123456");
        assertExtras(scanKitResult(main, "SMSTO:+4930123456:hello", HmsScan.QRCODE_SCAN_TYPE), "Barcodetype", 6);
    }

    private static String shown(Activity page) {
        // Text the page shows in its content view for the intent it was built with.
        return ((TextView) page.findViewById(R.id.landingPageContent)).getText().toString();
    }

    @Test
    public void resultPageShowsWhatTheScannerSent() throws Exception {
        Activity contact = Robolectric.buildActivity(QrScannerLandingPageActivity.class, scanPicture(VCARD)).setup().get();
        // The landing page sets its static instance to itself when it is created.
        assertEquals(QrScannerLandingPageActivity.instance, contact);
        String text = shown(contact);
        assertTrue(text, text.contains("Name: Jane Roe") && text.contains("Title: Engineer"));
        assertTrue(text, text.contains("Address 1: Main St 1") && text.contains("Address 2: Side St 2"));
        assertTrue(text, text.contains("Phone 1 (mobile): +491701234") && text.contains("Phone 2 (work): +4930555"));
        assertTrue(text, text.contains("URL 1: https://roe.example"));
        // A contact has no copy/share string.
        assertEquals(View.GONE, contact.findViewById(R.id.landingPageCopyButton).getVisibility());

        text = shown(Robolectric.buildActivity(QrScannerLandingPageActivity.class, scanPicture("WIFI:S:Cafe;T:WPA;P:pw123;;")).setup().get());
        assertTrue(text, text.contains("Cafe") && text.contains("pw123") && text.contains("Encryption: WPA"));

        Intent eventIntent = scanPicture(CALENDAR);
        text = shown(Robolectric.buildActivity(QrScannerLandingPageActivity.class, eventIntent).setup().get());
        assertTrue(text, text.contains("Event: Team meeting") && text.contains("Location: Room 1") && text.contains("Status: CONFIRMED"));
        // Formats the start with the default locale in the same medium date and short time style,
        // so the expected text matches whatever the page shows.
        String start = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM, java.text.DateFormat.SHORT)
                .format(new java.util.Date(eventIntent.getLongExtra("Start", 0)));
        assertTrue(text, text.contains("Start: " + start) && start.contains("2024") && start.contains("15"));

        text = shown(Robolectric.buildActivity(QrScannerLandingPageActivity.class, scanPicture("geo:48.1,11.6")).setup().get());
        assertTrue(text, text.contains("Latitude: 48.1") && text.contains("Longitude: 11.6"));
    }

    @Test
    public void resultPageCopiesSharesAndOpens() throws Exception {
        Activity page = Robolectric.buildActivity(QrScannerLandingPageActivity.class, scanPicture("https://example.com/x")).setup().get();
        assertEquals("https://example.com/x", shown(page));

        page.findViewById(R.id.landingPageCopyButton).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://example.com/x", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        page.findViewById(R.id.landingPageShareButton).performClick();
        Intent chooser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("https://example.com/x", share.getStringExtra(Intent.EXTRA_TEXT));

        // The open button sends ACTION_VIEW with the intent's data URI, which the URL scan set.
        page.findViewById(R.id.landingPageOpenButton).performClick();
        Intent open = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.parse("https://example.com/x"), open.getData());

        // Text brings no data to open.
        Activity text = Robolectric.buildActivity(QrScannerLandingPageActivity.class, scanPicture("just text")).setup().get();
        // Plain text gets no data URI, so the open button is hidden.
        assertEquals(View.GONE, text.findViewById(R.id.landingPageOpenButton).getVisibility());
    }

    /** The scan kit hands its HmsScan back to MainActivity under "SCAN_RESULT", request code 1. */
    private static Intent scanKitResult(MainActivity main, String raw, int scanType) {
        // Calls onActivityResult directly with request code 1 and the HmsScan under "SCAN_RESULT",
        // as the kit returns it.
        main.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", new HmsScan(raw, scanType)));
        Intent result = shadowOf(main).getNextStartedActivity();
        assertEquals(QrScannerLandingPageActivity.class.getName(), result.getComponent().getClassName());
        return result;
    }

    private static MainActivity openHome() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Clears activities started during setup, so the next started activity is the result page
        // this scan opens.
        shadowOf(main).clearNextStartedActivities();
        return main;
    }

    @Test
    public void scanKitResultOfEachFormOpensResultPageWithItsExtras() {
        MainActivity main = openHome();
        int qr = HmsScan.QRCODE_SCAN_TYPE;

        // An EAN-13 result from the kit gives Barcodetype 5 with a ProductCode extra, unlike the
        // EAN-13 picture path, which gives 3.
        assertExtras(scanKitResult(main, "4006381333931", HmsScan.EAN13_SCAN_TYPE), "Barcodetype", 5, "ProductCode", "4006381333931");
        // Subject and body are taken from the mailto query parameters.
        assertExtras(scanKitResult(main, "mailto:bob@example.com?subject=Hey&body=Text", qr), "Barcodetype", 2,
                "MailtoAddress", "bob@example.com", "MailSubject", "Hey", "MailBody", "Text", "StringForCopy_Share", "bob@example.com");
        assertExtras(scanKitResult(main, "plain words", qr), "Barcodetype", 7, "StringForCopy_Share", "plain words");
        Intent url = scanKitResult(main, "https://example.org/kit", qr);
        assertExtras(url, "Barcodetype", 8, "StringForCopy_Share", "https://example.org/kit");
        assertEquals(Uri.parse("https://example.org/kit"), url.getData());
        // nopass gives EncryptionType 1 with no password extra checked; WPA gives 2.
        assertExtras(scanKitResult(main, "WIFI:S:Open;T:nopass;;", qr), "Barcodetype", 9, "SSID", "Open", "EncryptionType", 1);
        assertExtras(scanKitResult(main, "WIFI:S:Lab;T:WPA;P:k;;", qr), "Barcodetype", 9, "EncryptionType", 2, "Password", "k");

        Intent event = scanKitResult(main, CALENDAR, qr);
        assertExtras(event, "Barcodetype", 11, "Summary", "Team meeting", "Description", "Plans", "Location", "Room 1", "Status", "CONFIRMED");
        assertMinute("Start", event.getLongExtra("Start", 0), 2024, Calendar.MARCH, 15, 10, 0);
        assertMinute("End", event.getLongExtra("End", 0), 2024, Calendar.MARCH, 15, 11, 30);

        Intent contact = scanKitResult(main, VCARD, qr);
        assertExtras(contact, "Barcodetype", 1, "Name", "Jane Roe", "Title", "Engineer", "PhonenumberType#0", 4,
                "Phonenumber#1", "+4930555", "PhonenumberCount", 2, "AddressCount", 2, "URL#0", "https://roe.example", "URLCount", 1);
        assertEquals(Uri.parse(VCARD), contact.getData());

        Intent geo = scanKitResult(main, "geo:40.7,-74.0", qr);
        assertExtras(geo, "Barcodetype", 10, "Latitude", 40.7, "Longitude", -74.0);
        assertEquals(Uri.parse("geo:40.7,-74.0"), geo.getData());
    }
}
