/*
 * Exercises document capture through ScanActivity under Robolectric with native graphics. Pictures
 * are drawn in code, stored through DeviceHost's media provider, and handed to the activity as
 * picker or camera results. Each test starts a scan with a selectedMethod extra (5 for storage, 4
 * for camera) and answers the request it finds. It then pumps the main looper with waitFor until
 * the crop or preview fragment shows, and inspects fragment fields, ImageStore lists and decoded
 * output. setUp resets static state and registers the providers and a picker before every test,
 * and the nested shadows feed the camera its JPEG and keep the magnifier quiet.
 */
package de.zallarex.document.qrcode.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import app.scan.ui.ContourAreaComparator;
import app.scan.ui.CropFragment;
import app.scan.ui.ImageStore;
import app.scan.ui.PreviewFragment;

/**
 * Document capture (issue 6, jobs 1, 2, 3 and 7) from ScanActivity as the home tiles start it:
 * picker or camera, corner detection, crop and warp, cancel. Pictures are drawn here: a light
 * page on a dark background with a dark mark at the page's top-left corner.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w540dp-h960dp-mdpi", shadows = {DocCaptureTest.DeviceCamera.class, DeviceHost.MediaBitmaps.class, DocCaptureTest.Magnifier.class})
public class DocCaptureTest {
    // Opaque colours whose green channels are far apart (0x20 against 0xF0); assertMarkTopLeft and
    // nv21 read only green.
    static final int DARK = 0xFF202020, LIGHT = 0xFFF0F0F0;
    /** A page in a 600x1000 picture: TL, TR, BR, BL (not a rectangle). */
    static final float[] PAGE = {120, 180, 470, 150, 500, 820, 90, 850};

    @Before
    public void setUp() {
        // Registered under MediaStore's authority so EXTERNAL_CONTENT_URI resolves to DeviceHost's
        // provider.
        Robolectric.setupContentProvider(DeviceHost.MediaProvider.class, MediaStore.AUTHORITY);
        Robolectric.setupContentProvider(FileProvider.class);
        // FileProvider keeps its roots in a static cache; each test has a new files directory.
        try {
            // If the field cannot be reached, setup fails with an AssertionError rather than
            // running with roots from an earlier test's directory.
            java.lang.reflect.Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // These statics outlive a single test; clearing them keeps counts such as
        // scannedUris.size() local to each test.
        MainActivity.premiumUser = false;
        for (List<?> list : Arrays.asList(ImageStore.pickedUris, ImageStore.croppedUris, ImageStore.scannedUris,
                ImageStore.displayUris, ImageStore.uriStrings)) {
            list.clear();
        }
        // The device's picture picker.
        ResolveInfo picker = new ResolveInfo();
        // Makes an image GET_CONTENT intent resolve to an activity, so the package manager reports
        // a picker for it.
        picker.activityInfo = new ActivityInfo();
        picker.activityInfo.packageName = "com.android.documentsui";
        picker.activityInfo.name = "com.android.documentsui.picker.PickActivity";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), picker);
    }

    // ---- job 1 and 3: one picture from storage, detected corners, warp, preview ----

    @Test
    public void storagePickDetectsPageCornersAndScanWarpsItUprightIntoPreview() throws Exception {
        // A 600x1000 picture with the PAGE quad and its mark; startScan(5) opens the storage
        // picker.
        Uri picked = storeJpeg(drawPage(600, 1000, PAGE, true));
        ScanActivity scan = startScan(5);
        Intent request = pickerRequest(scan);
        // A single data URI, with no clip data, is the one-picture path that leads to the crop
        // screen.
        shadowOf(scan).receiveResult(request, Activity.RESULT_OK, new Intent().setData(picked));
        CropFragment crop = cropScreen(scan);

        // Detection works on the picture scaled to 500 rows (factor 2 here).
        assertEquals(2.0, crop.scale, 1e-6);
        // Points are in detection-image coordinates; multiplying by scale (1000 rows down to 500
        // gives 2) returns source pixels, within 8 px.
        List<PointF> corners = crop.cropView.getPoints();
        for (int i = 0; i < 4; i++) {
            PointF p = corners.get(i);
            assertEquals("corner " + i + " x", PAGE[2 * i], p.x * crop.scale, 8);
            assertEquals("corner " + i + " y", PAGE[2 * i + 1], p.y * crop.scale, 8);
        }

        // Scanning warps on a worker thread, so waitFor keeps pumping the looper until the preview
        // shows.
        crop.rootView.findViewById(R.id.scanButton).performClick();
        waitFor(() -> current(scan) instanceof PreviewFragment);
        // One warped page is recorded and the picked list has been consumed.
        assertEquals(1, ImageStore.scannedUris.size());
        assertTrue(ImageStore.pickedUris.isEmpty());
        Bitmap page = load(scan, ImageStore.scannedUris.get(0));
        // The longer of top/bottom (411 px) by the longer of left/right (671 px), upright.
        assertEquals(411, page.getWidth(), 10);
        assertEquals(671, page.getHeight(), 10);
        assertMarkTopLeft(page);

        // Back from the preview: the crop screen has no picture left, says so and shows the preview.
        scan.getFragmentManager().popBackStackImmediate();
        // Lets the pop settle before the test checks which fragment shows.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(scan.isFinishing());
        assertTrue(current(scan) instanceof PreviewFragment);

        // Contours are ordered by area, also when the areas differ by less than one.
        MatOfPoint ten = new MatOfPoint(new Point(0, 0), new Point(2, 0), new Point(2, 5), new Point(0, 5));
        MatOfPoint tenAndAHalf = new MatOfPoint(new Point(0, 0), new Point(3, 0), new Point(0, 7));
        assertTrue(new ContourAreaComparator(crop).compare(ten, tenAndAHalf) > 0);

        // A leaning page, its top edge left of its bottom edge: the outline keeps TL, TR, BR, BL.
        float[] leaning = {100, 150, 260, 130, 520, 860, 330, 880};
        // pickOne starts a new scan. Drawn corners are mapped back with mapToImage and doubled by
        // the 1000-to-500 row scale.
        CropImageView view = cropScreen(pickOne(drawPage(600, 1000, leaning, false))).cropView;
        PointF[] drawn = {view.topLeft, view.topRight, view.bottomRight, view.bottomLeft};
        for (int i = 0; i < 4; i++) {
            PointF p = view.mapToImage(drawn[i]);
            assertEquals("leaning corner " + i + " x", leaning[2 * i], p.x * 2, 8);
            assertEquals("leaning corner " + i + " y", leaning[2 * i + 1], p.y * 2, 8);
        }
    }

    // ---- job 3: no page found -> inset rectangle; drag; reset; square and portrait warps ----

    @Test
    public void withoutPageTheInsetCornersAreUsedDraggedResetAndWarpedToFullSize() throws Exception {
        // Portrait picture, nothing four-cornered: the inset rectangle, 100 px in from each edge.
        ScanActivity scan = pickOne(drawPage(600, 1000, null, true));
        CropFragment crop = cropScreen(scan);
        // The 4-value shorthand is TL (50,50) to BR (250,450) at detection scale. Doubled, that is
        // 100 px in from each edge of the 600x1000 source.
        assertPoints(crop.cropView.getPoints(), 50, 50, 250, 450);

        // Dragging the top-left corner moves it; a drag that would fold the quad is refused.
        CropImageView view = crop.cropView;
        PointF tl = new PointF(view.topLeft.x, view.topLeft.y);
        // Moves the top-left corner 30 px right and 20 px down in view pixels.
        drag(view, tl.x, tl.y, tl.x + 30, tl.y + 20);
        PointF moved = view.mapToImage(new PointF(tl.x + 30, tl.y + 20));
        // Drags top-right past bottom-left, which would cross the quad's edges; the checks below
        // expect this corner to stay put.
        drag(view, view.topRight.x, view.topRight.y, view.bottomLeft.x - 40, view.bottomLeft.y + 40);
        List<PointF> dragged = view.getPoints();
        assertEquals(moved.x, dragged.get(0).x, 0.01);
        assertEquals(moved.y, dragged.get(0).y, 0.01);
        assertTrue(moved.x > 50 && moved.y > 50);
        // Only the first drag took effect: the other three corners keep the inset values.
        assertPoints(dragged.subList(1, 4), 250, 50, 250, 450, 50, 450);

        crop.rootView.findViewById(R.id.resetButton).performClick();
        // Reset returns all four corners to the inset rectangle.
        assertPoints(crop.cropView.getPoints(), 50, 50, 250, 450);

        // The default corners span 400x800 source pixels: the whole height survives the warp.
        crop.rootView.findViewById(R.id.scanButton).performClick();
        waitFor(() -> current(scan) instanceof PreviewFragment);
        Bitmap page = load(scan, ImageStore.scannedUris.get(0));
        // (250-50)*2 = 400 by (450-50)*2 = 800 source pixels.
        assertEquals(400, page.getWidth(), 1);
        assertEquals(800, page.getHeight(), 1);
        assertMarkTopLeft(page);
    }

    @Test
    public void squareCropIsTurnedUprightToo() throws Exception {
        // A 1000x1000 picture also scales by 2. Its 100 px inset leaves an 800x800 page.
        ScanActivity scan = pickOne(drawPage(1000, 1000, null, true));
        CropFragment crop = cropScreen(scan);
        crop.rootView.findViewById(R.id.scanButton).performClick();
        waitFor(() -> current(scan) instanceof PreviewFragment);
        Bitmap page = load(scan, ImageStore.scannedUris.get(0));
        assertEquals(800, page.getWidth(), 1);
        assertEquals(800, page.getHeight(), 1);
        assertMarkTopLeft(page);
    }

    // ---- job 1: several pictures are saved as they are ----

    @Test
    public void severalPicksAreSavedAsTheyAreAndThePreviewOpens() throws Exception {
        Uri a = storeJpeg(drawPage(600, 1000, PAGE, true));
        // A second picture with no quad and no mark; it must come back at 400x300.
        Uri b = storeJpeg(drawPage(400, 300, null, false));
        ScanActivity scan = startScan(5);
        Intent data = new Intent();
        ClipData clip = ClipData.newRawUri("pictures", a);
        clip.addItem(new ClipData.Item(b));
        // A third picture that can't be read is left out, and the user is told.
        clip.addItem(new ClipData.Item(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 999)));
        data.setClipData(clip);
        shadowOf(scan).receiveResult(pickerRequest(scan), Activity.RESULT_OK, data);
        waitFor(() -> current(scan) instanceof PreviewFragment);

        assertEquals("Could not read picture", ShadowToast.getTextOfLatestToast());
        // Only the two readable pictures are kept, each at its original size.
        assertEquals(2, ImageStore.scannedUris.size());
        assertTrue(ImageStore.pickedUris.isEmpty());
        Bitmap first = load(scan, ImageStore.scannedUris.get(0));
        Bitmap second = load(scan, ImageStore.scannedUris.get(1));
        assertEquals(Arrays.asList(600, 1000, 400, 300),
                Arrays.asList(first.getWidth(), first.getHeight(), second.getWidth(), second.getHeight()));
    }

    // ---- job 2: camera ----

    @Test
    public void cameraOutlinesThePageAndItsPictureOpensTheCropScreen() throws Exception {
        // Registers a back-facing camera as id 0 so the camera activity finds one to open.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        ActivityController<ScanActivity> scanning = startScanController(4);
        ScanActivity scan = scanning.get();
        ShadowActivity.IntentForResult request = shadowOf(scan).getNextStartedActivityForResult();
        // The camera is started with request code 2, and the photo path is chosen before it opens.
        assertEquals(2, request.requestCode);
        assertEquals(OpenCvCameraActivity.class.getName(), request.intent.getComponent().getClassName());
        assertNotNull(ScanActivity.lastImagePath);

        OpenCvCameraActivity camera = Robolectric.buildActivity(OpenCvCameraActivity.class, request.intent).setup().get();
        OpenCameraView view = (OpenCameraView) camera.findViewById(R.id.camera_view);
        // The camera starts only once the surface reports a size.
        shadowOf(view).getFakeSurfaceHolder().emitSurfaceChanged(0, view.getWidth(), view.getHeight());
        assertTrue("camera started", OpenCvCameraActivity.cameraReady);

        // A preview frame (NV21) showing the page: the largest quadrilateral comes back outlined in green.
        Camera.Size size = view.getResolution();
        // Scales the PAGE quad from 600x1000 to the preview resolution.
        float sx = size.width / 600f, sy = size.height / 1000f;
        float[] quad = new float[8];
        for (int i = 0; i < 8; i++) quad[i] = PAGE[i] * (i % 2 == 0 ? sx : sy);
        // last is the shadow that most recently registered a buffered preview callback; its frame
        // goes to that callback.
        DeviceCamera.last.invokePreviewCallback(nv21(drawPage(size.width, size.height, quad, false)));
        // Counts near-pure green pixels, which is the outline colour. More than 100 means an
        // outline was drawn.
        waitFor(() -> greenPixels(camera) > 100);

        // The camera takes a landscape JPEG; it is saved turned upright to ScanActivity.lastImagePath.
        DeviceCamera.jpeg = jpeg(drawPage(800, 480, null, true));
        camera.findViewById(R.id.take_picture_ln).performClick();
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        Bitmap saved = BitmapFactory.decodeFile(ScanActivity.lastImagePath);
        // Saved turned upright: the width and height are swapped to 480x800.
        assertEquals(Arrays.asList(480, 800), Arrays.asList(saved.getWidth(), saved.getHeight()));

        // The camera path reads no result data, so null is passed.
        shadowOf(scan).receiveResult(request.intent, Activity.RESULT_OK, null);
        CropFragment crop = cropScreen(scan);
        assertEquals(ScanActivity.cameraImageUri, ImageStore.croppedUris.get(0));
        assertEquals(Arrays.asList(480, 800), Arrays.asList(crop.sourceBitmap.getWidth(), crop.sourceBitmap.getHeight()));

        // Leaving the scan deletes the camera's photo.
        File photo = new File(ScanActivity.lastImagePath);
        // Destroying the scan activity removes the file at lastImagePath.
        scanning.pause().stop().destroy();
        assertFalse(photo.exists());

        // A picture that can't be written is no success.
        OpenCvCameraActivity again = Robolectric.buildActivity(OpenCvCameraActivity.class, request.intent).setup().get();
        view = (OpenCameraView) again.findViewById(R.id.camera_view);
        shadowOf(view).getFakeSurfaceHolder().emitSurfaceChanged(0, view.getWidth(), view.getHeight());
        // The missing/ folder does not exist, so writing the photo there fails and the result is
        // RESULT_CANCELED.
        ScanActivity.lastImagePath = new File(photo.getParentFile(), "missing/photo.jpg").getPath();
        again.findViewById(R.id.take_picture_ln).performClick();
        assertTrue(again.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
    }

    // ---- job 7: cancel and leave ----

    @Test
    public void cancelAndEmptyResultsEndTheScanAndLeavingClearsTheLists() throws Exception {
        // Each scenario builds a new scan and destroys it afterwards, so the statics are cleared
        // between scenarios.
        ActivityController<ScanActivity> controller = startScanController(5);
        ScanActivity scan = controller.get();
        shadowOf(scan).receiveResult(pickerRequest(scan), Activity.RESULT_CANCELED, null);
        assertTrue(ScanActivity.cancelled);
        assertTrue(scan.isFinishing());
        controller.pause().stop().destroy();

        // A picker answer without a picture: "No image was selected" and the scan ends.
        controller = startScanController(5);
        scan = controller.get();
        // RESULT_OK with neither data nor clip data counts as no selection.
        shadowOf(scan).receiveResult(pickerRequest(scan), Activity.RESULT_OK, new Intent());
        assertEquals("No image was selected", ShadowToast.getTextOfLatestToast());
        assertTrue(scan.isFinishing());
        controller.pause().stop().destroy();

        // A picture that can't be read: the crop screen says so and the scan ends.
        controller = startScanController(5);
        scan = controller.get();
        // Id 999 has no stored bytes, so the crop screen cannot load a bitmap.
        shadowOf(scan).receiveResult(pickerRequest(scan), Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 999)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No image detected", ShadowToast.getTextOfLatestToast());
        assertTrue(scan.isFinishing());
        controller.pause().stop().destroy();

        // A cancelled add (preview's "Add" -> gallery) after a page was deleted goes back to the
        // preview instead.
        controller = startScanController(5);
        ScanActivity host = controller.get();
        Intent data = new Intent();
        data.setClipData(ClipData.newRawUri("pictures", storeJpeg(drawPage(400, 300, null, false))));
        data.getClipData().addItem(new ClipData.Item(storeJpeg(drawPage(300, 400, null, false))));
        shadowOf(host).receiveResult(pickerRequest(host), Activity.RESULT_OK, data);
        waitFor(() -> current(host) instanceof PreviewFragment);
        // Deletes the shown page and confirms it, then taps Add and confirms; that opens the
        // picker again.
        current(host).getView().findViewById(R.id.deleteCurrentPictureLayout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        current(host).getView().findViewById(R.id.addPictureLayout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The back-stack depth is taken before the cancel, so the new preview entry can be
        // counted.
        int entries = host.getFragmentManager().getBackStackEntryCount();
        shadowOf(host).receiveResult(pickerRequest(host), Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(host.isFinishing());
        assertTrue(current(host) instanceof PreviewFragment);
        // The cancel pushes one new preview entry rather than finishing the activity.
        assertEquals(entries + 1, host.getFragmentManager().getBackStackEntryCount());
        // One of the two pictures remains after the delete.
        assertEquals(1, ImageStore.displayUris.size());

        // The folder picker's answer (request 3) is stored and the scan stays where it was.
        Fragment shown = current(host);
        int toasts = ShadowToast.shownToastCount();
        Uri folder = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADocuments");
        // receiveResult finds request 3 by matching an intent equal to the one just started.
        host.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 3);
        shadowOf(host).receiveResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), Activity.RESULT_OK, new Intent().setData(folder));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(host.isFinishing());
        assertEquals(folder.toString(), host.preferences.getString("pdfStorageDirectory", ""));
        assertSame(shown, current(host));
        // The toast count is unchanged, so storing the folder showed no message.
        assertEquals(toasts, ShadowToast.shownToastCount());

        // Leaving the scan deletes the temporary pictures and clears the lists.
        Uri temp = storeJpeg(drawPage(40, 30, null, false));
        // Adds a stored picture's URI so that leaving the scan has a file of its own to delete.
        ImageStore.uriStrings.add(temp.toString());
        controller.pause().stop().destroy();
        assertTrue(ImageStore.scannedUris.isEmpty() && ImageStore.displayUris.isEmpty()
                && ImageStore.pickedUris.isEmpty() && ImageStore.croppedUris.isEmpty() && ImageStore.uriStrings.isEmpty());
        // The provider's backing file is gone, not just the URI string.
        assertFalse(DeviceHost.MediaProvider.file(temp).exists());
    }

    // ---- helpers ----

    ScanActivity startScan(int method) {
        return startScanController(method).get();
    }

    // setup() runs create, start and resume; idling then delivers the ad's failure, after which
    // the input method starts.
    ActivityController<ScanActivity> startScanController(int method) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScanActivity.class).putExtra("selectedMethod", method);
        ActivityController<ScanActivity> controller = Robolectric.buildActivity(ScanActivity.class, intent).setup();
        // The interstitial fails to load ("no fill"); the scan then starts its input method.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** The picker the storage tile opens: request 1, one or several images. */
    static Intent pickerRequest(ScanActivity scan) {
        // The storage tile starts a chooser. EXTRA_INTENT holds the inner GET_CONTENT request, and
        // the outer intent is returned so that receiveResult matches what was started.
        ShadowActivity.IntentForResult chooser = shadowOf(scan).getNextStartedActivityForResult();
        assertEquals(1, chooser.requestCode);
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        return chooser.intent;
    }

    ScanActivity pickOne(Bitmap picture) throws Exception {
        Uri picked = storeJpeg(picture);
        ScanActivity scan = startScan(5);
        shadowOf(scan).receiveResult(pickerRequest(scan), Activity.RESULT_OK, new Intent().setData(picked));
        return scan;
    }

    static CropFragment cropScreen(ScanActivity scan) throws Exception {
        // Also waits for sourceBitmap, which is null until the picture has loaded.
        waitFor(() -> current(scan) instanceof CropFragment && ((CropFragment) current(scan)).sourceBitmap != null);
        return (CropFragment) current(scan);
    }

    static Fragment current(ScanActivity scan) {
        // The fragment currently in the activity's content container, or null before one is added.
        return scan.getFragmentManager().findFragmentById(R.id.content);
    }

    /** Runs the main looper until the condition holds (the warp runs on a worker thread). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 200 rounds of 25 ms, about five seconds of real time, before failing.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(25);
        }
        throw new AssertionError("condition not reached");
    }

    // One down, one move and one up event, 10 ms apart, in view pixels; the move and the up share
    // the end point.
    static void drag(View view, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    /** Points in the 500-row detection image, given as x, y pairs. */
    static void assertPoints(List<PointF> points, float... want) {
        // Expands the x0, y0, x1, y1 rectangle shorthand into TL, TR, BR, BL. For example,
        // 50,50,250,450 becomes 50,50 250,50 250,450 50,450.
        if (want.length == 4) want = new float[]{want[0], want[1], want[2], want[1], want[2], want[3], want[0], want[3]};
        // Loops over the points given, so three points checked against six values (as with
        // subList(1, 4)) also works.
        for (int i = 0; i < points.size(); i++) {
            assertEquals("x" + i, want[2 * i], points.get(i).x, 0.01);
            assertEquals("y" + i, want[2 * i + 1], points.get(i).y, 0.01);
        }
    }

    /** The mark drawn at the page's top-left corner darkens the result's top-left quarter only. */
    static void assertMarkTopLeft(Bitmap page) {
        // The quarter sizes round down, so with odd dimensions the last row or column is never
        // read.
        int w = page.getWidth() / 2, h = page.getHeight() / 2;
        double[] mean = new double[4];
        int[] px = new int[w * h];
        for (int q = 0; q < 4; q++) {
            // The offsets for q = 0..3 are (0,0), (w,0), (w,h) and (0,h); each reads a w by h
            // block.
            page.getPixels(px, 0, w, (q == 1 || q == 2) ? w : 0, q >= 2 ? h : 0, w, h);
            // Averages only the green channel, which separates DARK from LIGHT.
            for (int c : px) mean[q] += Color.green(c) / (double) px.length;
        }
        // Quarters: top-left, top-right, bottom-right, bottom-left.
        for (int q = 1; q < 4; q++) {
            // The top-left quarter's mean green must be more than 10 below each of the other
            // three.
            assertTrue("quarters " + Arrays.toString(mean), mean[0] < mean[q] - 10);
        }
    }

    /**
     * A light page on a dark background with a dark disc near the page's top-left corner. Without
     * a page quad, the whole picture is the page (nothing four-cornered to detect).
     */
    static Bitmap drawPage(int w, int h, float[] quad, boolean mark) {
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Without a quad the page fills the whole picture.
        float[] q = quad != null ? quad : new float[]{0, 0, w, 0, w, h, 0, h};
        // Without a quad the background is LIGHT as well, so no edge stands out for detection.
        canvas.drawColor(quad != null ? DARK : LIGHT);
        paint.setColor(LIGHT);
        Path path = new Path();
        path.moveTo(q[0], q[1]);
        for (int i = 2; i < 8; i += 2) path.lineTo(q[i], q[i + 1]);
        path.close();
        canvas.drawPath(path, paint);
        if (mark) {
            // Centred a fifth of the way along the page's diagonal from its top-left corner.
            paint.setColor(DARK);
            // For PAGE the centre is 120 + 380/5 = 196 and 180 + 640/5 = 308, with radius
            // min(600,1000)/8 = 75.
            float cx = q[0] + (q[4] - q[0]) / 5, cy = q[1] + (q[5] - q[1]) / 5;
            canvas.drawCircle(cx, cy, Math.min(w, h) / 8f, paint);
        }
        return bmp;
    }

    static byte[] jpeg(Bitmap bmp) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 95; JPEG loses a little detail, which is why the corner and size checks allow
        // tolerances.
        bmp.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    /** Stores the picture in the media store as a gallery would hold it. */
    static Uri storeJpeg(Bitmap bmp) throws Exception {
        android.content.ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The insert only hands out a new id. The bytes land in that id's file when it is opened
        // for writing.
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        try (OutputStream out = resolver.openOutputStream(uri)) {
            out.write(jpeg(bmp));
        }
        return uri;
    }

    static Bitmap load(Activity activity, Uri uri) throws Exception {
        // This goes through the MediaBitmaps shadow, so it returns the stored picture's real
        // pixels.
        return MediaStore.Images.Media.getBitmap(activity.getContentResolver(), uri);
    }

    /** Camera preview bytes: the picture's luminance, neutral chroma. */
    static byte[] nv21(Bitmap bmp) {
        int w = bmp.getWidth(), h = bmp.getHeight();
        // NV21 holds a full w*h luma plane, followed by w*h/2 interleaved chroma bytes set to 128,
        // which is neutral chroma.
        byte[] yuv = new byte[w * h * 3 / 2];
        Arrays.fill(yuv, w * h, yuv.length, (byte) 128);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Green stands in for luma; the byte cast keeps the low eight bits, so LIGHT's
                // 0xF0 is stored unchanged.
                yuv[y * w + x] = (byte) Color.green(bmp.getPixel(x, y));
            }
        }
        return yuv;
    }

    static int greenPixels(OpenCvCameraActivity camera) {
        Mat frame = camera.rgba;
        // Reports 0 until the activity holds a four-channel frame.
        if (frame == null || frame.empty() || frame.channels() != 4) return 0;
        Mat mask = new Mat();
        // Red and blue between 0 and 5, green between 250 and 255, with any alpha.
        Core.inRange(frame, new Scalar(0, 250, 0, 0), new Scalar(5, 255, 5, 255), mask);
        return Core.countNonZero(mask);
    }

    /** Robolectric's camera, handing the JPEG the device camera would take to the picture callback. */
    @Implements(Camera.class)
    public static class DeviceCamera extends ShadowCamera {
        /**
         * The bytes handed to the JPEG callback; a test sets them before taking a picture.
         */
        static byte[] jpeg;
        static DeviceCamera last;
        @RealObject Camera camera;

        @Implementation
        protected void setPreviewCallbackWithBuffer(Camera.PreviewCallback callback) {
            super.setPreviewCallbackWithBuffer(callback);
            // Remembers this shadow so tests can push preview frames through it.
            last = this;
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpg) {
            // The base implementation is given no JPEG callback; this shadow calls it itself with
            // the test's bytes.
            super.takePicture(shutter, raw, null);
            if (jpg != null) jpg.onPictureTaken(jpeg, camera);
        }
    }

    /** The platform magnifier draws into a surface Robolectric doesn't have: it shows nothing here. */
    @Implements(android.widget.Magnifier.class)
    public static class Magnifier {
        /**
         * The magnifier has no surface to draw into here, so showing it does nothing.
         */
        @Implementation protected void show(float x, float y) { }
        @Implementation protected void dismiss() { }
    }
}
