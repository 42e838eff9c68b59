/*
 * Robolectric UI tests that drive the scan activity through its fragments by clicking real views
 * and answering dialogs. They then check the shared ImageStore lists, the files behind the media
 * provider and the files written to the documents folder. Every test begins with openPreview,
 * which picks drawn pages through an answered gallery request. The click, answer, chooseFromPopup
 * and swipe helpers each idle the main looper afterwards, so fragment changes and posted work are
 * done before the next assertion. setUp makes AsyncTask work run in line, and JvmPdfDocument
 * shadows PdfDocument with a minimal PDF whose pages the save tests count by pattern.
 */
package app.scan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupMenu;

import androidx.core.content.FileProvider;

import de.zallarex.document.qrcode.scanner.DeviceHost;
import de.zallarex.document.qrcode.scanner.DeviceHost.MediaProvider;
import de.zallarex.document.qrcode.scanner.OpenCvCameraActivity;
import de.zallarex.document.qrcode.scanner.R;
import de.zallarex.document.qrcode.scanner.ScanActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Preview, filters, rearrange and save of the document scan, started as the home screen's
 * "document from storage" tile starts it, on pictures the test draws.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {DeviceHost.MediaBitmaps.class, DocumentEditTest.JvmPdfDocument.class})
public class DocumentEditTest {
    // Size of each drawn page, 120 wide and 160 high; a quarter turn swaps them to 160 by 120.
    static final int W = 120, H = 160;
    // PAPER is the grey level of the sheet, with all three channels at 230; MARK is the red of the
    // square at the top left, which assertIsMark recognises.
    static final int PAPER = 230, MARK = Color.rgb(200, 30, 30);

    ActivityController<ScanActivity> controller;
    ScanActivity activity;
    // The folder the save screen writes into: SCANNED_files inside the public Documents directory,
    // set in setUp.
    File documents;

    @Before
    public void setUp() {
        // Registers DeviceHost.MediaProvider under the media authority;
        // MediaStore.Images.Media.insertImage in store() writes through it.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        // A fresh process for each test, as on a device: no pictures left from another test,
        // and FileProvider reads its roots again.
        for (List<?> list : List.of(ImageStore.pickedUris, ImageStore.croppedUris, ImageStore.scannedUris, ImageStore.displayUris, ImageStore.uriStrings))
            list.clear();
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        // Background work runs in line so each click has finished when it returns.
        Executor inLine = Runnable::run;
        // Both the framework's default AsyncTask executor and Robolectric's paused AsyncTask
        // shadow run tasks in line; tearDown puts the serial executor back.
        ReflectionHelpers.callStaticMethod(AsyncTask.class, "setDefaultExecutor", ClassParameter.from(Executor.class, inLine));
        ShadowPausedAsyncTask.overrideExecutor(inLine);
        // A device keeps the public folders on its external storage, where FileProvider looks.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // Resolved after the public directory is redirected, so it points at external storage.
        documents = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "SCANNED_files");
    }

    @After
    public void tearDown() {
        // A test that already destroyed the activity, as the leaving test does, is not taken
        // through its lifecycle a second time.
        if (controller != null && !activity.isDestroyed())
            controller.pause().stop().destroy();
        // The default executor is static, so the serial executor is restored for tests that run
        // afterwards.
        ReflectionHelpers.callStaticMethod(AsyncTask.class, "setDefaultExecutor", ClassParameter.from(Executor.class, AsyncTask.SERIAL_EXECUTOR));
    }

    // ---- job 4: preview ----

    @Test
    public void previewMovesByButtonsAndSwipesAndDeletesUntilTheScanCloses() {
        // Three pages let the index move both ways and reach the right end.
        List<Uri> pages = openPreview(3);
        PreviewFragment preview = (PreviewFragment) current();
        assertEquals(0, preview.currentIndex);

        click(R.id.switchRightLinearLayout);
        assertEquals(1, preview.currentIndex);
        swipe(preview.rootView, 200, 20); // to the left: next
        assertEquals(2, preview.currentIndex);
        // At the last page a further right click keeps index 2 and only shows a toast.
        click(R.id.switchRightLinearLayout);
        assertEquals(2, preview.currentIndex);
        assertEquals("Press 'Add' to add a new image", ShadowToast.getTextOfLatestToast());
        swipe(preview.rootView, 20, 200); // to the right: previous
        assertEquals(1, preview.currentIndex);

        // delete the middle picture: it leaves every list and the media store
        click(R.id.deleteCurrentPictureLayout);
        answer(AlertDialog.BUTTON_POSITIVE);
        // After index 1 is deleted, the preview returns to index 0 and all three lists lose the
        // same entry.
        assertEquals(0, preview.currentIndex);
        assertEquals(List.of(pages.get(0), pages.get(2)), ImageStore.displayUris);
        assertEquals(List.of(pages.get(0), pages.get(2)), ImageStore.scannedUris);
        assertEquals(2, ImageStore.uriStrings.size());
        // The copy's file behind the media provider is removed too, not only the list entry.
        assertFalse(MediaProvider.file(pages.get(1)).exists());

        // A negative answer keeps both pictures.
        click(R.id.deleteCurrentPictureLayout);
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(2, ImageStore.displayUris.size());
        click(R.id.deleteCurrentPictureLayout);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of(pages.get(2)), ImageStore.displayUris);
        // With one page left the scan stays open; deleting that last page finishes the activity.
        assertFalse(activity.isFinishing());
        click(R.id.deleteCurrentPictureLayout);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(ImageStore.displayUris.isEmpty());
        assertEquals("Last picture deleted", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rearrangeSwapsTheTwoTappedPicturesInEveryList() {
        List<Uri> pages = openPreview(3);
        List<String> names = new ArrayList<>(ImageStore.uriStrings);
        click(R.id.moreOptionsLayout);
        chooseFromPopup("Rearrange");
        RearrangeFragment rearrange = (RearrangeFragment) current();
        GridView grid = rearrange.gridView;
        assertEquals(3, grid.getAdapter().getCount());

        // Tapping position 0 and then position 2 swaps those two pages and leaves the middle one
        // in place; selectedPosition goes back to -1 afterwards.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        idle();
        assertEquals(List.of(pages.get(2), pages.get(1), pages.get(0)), ImageStore.displayUris);
        assertEquals(List.of(pages.get(2), pages.get(1), pages.get(0)), ImageStore.scannedUris);
        assertEquals(List.of(names.get(2), names.get(1), names.get(0)), ImageStore.uriStrings);
        assertEquals(-1, rearrange.selectedPosition);

        // back to the preview, which now starts with the former last picture
        activity.getFragmentManager().popBackStackImmediate();
        assertTrue(current() instanceof PreviewFragment);
        click(R.id.applyFilterLayout);
        assertEquals(pages.get(2), ((ResultFragment) current()).getSelectedUri());
    }

    @Test
    public void addFromGalleryOrCameraAndCropAgainComeBackToThePreview() {
        List<Uri> pages = openPreview(2);
        click(R.id.addPictureLayout);
        answer(AlertDialog.BUTTON_POSITIVE); // Open Gallery
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The gallery answers with one new picture; the crop screen opens on it, and scanning adds
        // it as a third page after the two kept ones.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(store(drawPage())));
        idle();
        assertTrue(current() instanceof CropFragment);
        click(R.id.scanButton);
        assertTrue(current() instanceof PreviewFragment);
        assertEquals(3, ImageStore.displayUris.size());
        assertEquals(pages, ImageStore.scannedUris.subList(0, 2));

        // Cropping the current page again replaces its scanned uri, so the count stays 3 but the
        // first original is no longer listed.
        click(R.id.moreOptionsLayout);
        chooseFromPopup("Crop");
        assertTrue(current() instanceof CropFragment);
        click(R.id.scanButton);
        assertTrue(current() instanceof PreviewFragment);
        assertEquals(3, ImageStore.scannedUris.size());
        assertFalse(ImageStore.scannedUris.contains(pages.get(0)));

        // With the camera permission granted, the negative button starts OpenCvCameraActivity
        // directly with request code 2.
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        click(R.id.addPictureLayout);
        answer(AlertDialog.BUTTON_NEGATIVE); // Open Camera
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(OpenCvCameraActivity.class.getName(), camera.intent.getComponent().getClassName());
        assertEquals(2, camera.requestCode);
    }

    @Test
    public void deletingAPageAfterACameraPageKeepsTheOtherPicturesAndSaveWritesThemAll() throws Exception {
        // FileProvider is set up as a content provider before the scan starts, ahead of the camera
        // flow below.
        Robolectric.setupContentProvider(FileProvider.class);
        openPreview(2);
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        click(R.id.addPictureLayout);
        answer(AlertDialog.BUTTON_NEGATIVE); // Open Camera: it writes its picture to the file it was given
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The picture goes straight to ScanActivity.lastImagePath, then RESULT_OK with no data
        // reports that the camera finished.
        try (OutputStream out = new FileOutputStream(ScanActivity.lastImagePath)) {
            drawPage().compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        idle();
        click(R.id.scanButton);
        // The camera page sits at index 2, after the two picked pages.
        Uri cameraPage = ImageStore.displayUris.get(2);

        click(R.id.addPictureLayout);
        answer(AlertDialog.BUTTON_POSITIVE); // Open Gallery
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(store(drawPage())));
        idle();
        click(R.id.scanButton);
        PreviewFragment preview = (PreviewFragment) current();
        // Moves to index 3, the gallery page added after the camera page, and deletes it; the
        // camera page's file must survive.
        while (preview.currentIndex < 3)
            click(R.id.switchRightLinearLayout);
        click(R.id.deleteCurrentPictureLayout);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue("the camera page's picture was deleted", MediaProvider.file(cameraPage).exists());

        click(R.id.savePictureLayout);
        String name = ((SaveFragment) current()).fileNameInput.getText().toString();
        click(R.id.saveButton);
        answer(AlertDialog.BUTTON_NEGATIVE); // PDF
        String pdf = new String(Files.readAllBytes(new File(documents, name + ".pdf").toPath()), StandardCharsets.ISO_8859_1);
        // The two picked pages and the camera page remain, so the PDF holds three pages.
        assertEquals(3, count(pdf, "/Type /Page\\b"));
    }

    @Test
    public void pagesWithoutAUriStringAreCroppedAndDeletedAndAnInterruptedCameraRequestAsksAgain() {
        openPreview(2);
        ImageStore.uriStrings.clear(); // a fresh list, out of step with the pages shown
        click(R.id.moreOptionsLayout);
        chooseFromPopup("Crop");
        CropFragment crop = (CropFragment) current();
        // without a uri, the page at the crop's index is loaded
        assertEquals(W, CropFragment.loadBitmap(crop, null).getWidth());
        click(R.id.scanButton);
        assertTrue(current() instanceof PreviewFragment);
        assertEquals(2, ImageStore.scannedUris.size());
        // Cropping with an empty uriStrings list keeps both scanned pages and records one uri
        // string, the first scanned uri.
        assertEquals(List.of(ImageStore.scannedUris.get(0).toString()), ImageStore.uriStrings);

        click(R.id.switchRightLinearLayout);
        // Deletes the second page while uriStrings has only one entry; the scan must stay open.
        click(R.id.deleteCurrentPictureLayout);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertFalse(activity.isFinishing());

        // the permission request was interrupted: empty answers, the user is asked again
        ((PreviewFragment) current()).onRequestPermissionsResult(200, new String[0], new int[0]);
        idle();
        answer(AlertDialog.BUTTON_NEGATIVE);
    }

    // ---- job 5: filters ----

    @Test
    public void grayAndBlackWhiteFiltersGiveTheirPixelValues() {
        openPreview(2);
        click(R.id.applyFilterLayout);
        ResultFragment result = (ResultFragment) current();
        // nudging the gamma bar from where it starts keeps the tones
        result.saturationSeekBar.setProgress(result.saturationSeekBar.getProgress() + 1);
        assertNear(20, Color.red(result.previewBitmap.getPixel(60, 80)), 8);

        click(R.id.grayscaleLayout);
        Bitmap gray = result.currentBitmap;
        // (60,40) is plain paper, and (17,17) lies inside the red square drawn from 8 up to 27.
        int paper = gray.getPixel(60, 40), mark = gray.getPixel(17, 17);
        assertNear(PAPER, Color.red(paper), 6);
        // Gray means the mark's three channels agree within 8, and its green must stay below 170,
        // darker than the paper.
        assertNear(Color.red(mark), Color.green(mark), 8);
        assertNear(Color.green(mark), Color.blue(mark), 8);
        assertTrue("the red mark turns a darker gray than the paper", Color.green(mark) < PAPER - 60);

        // black and white: the pen stroke black, the paper white
        click(R.id.bwFilterLayout);
        Bitmap bw = result.currentBitmap;
        // (60,80) is on the pen stroke, which covers y 78 to 83; (60,40) and (60,130) are paper
        // above and below it.
        assertEquals(Color.BLACK, bw.getPixel(60, 80));
        assertEquals(Color.WHITE, bw.getPixel(60, 40));
        assertEquals(Color.WHITE, bw.getPixel(60, 130));

        // original: the drawn colours again
        click(R.id.noFilterLayout);
        assertNear(Color.red(MARK), Color.red(result.currentBitmap.getPixel(17, 17)), 12);
        assertNear(Color.green(MARK), Color.green(result.currentBitmap.getPixel(17, 17)), 12);
        // The image view shows exactly currentBitmap, not another bitmap.
        assertSame(result.currentBitmap, ((android.graphics.drawable.BitmapDrawable)
                result.imageView.getDrawable()).getBitmap());
        // the original sets moved bars back to neutral: only a bar moved afterwards shows
        result.saturationSeekBar.setProgress(result.saturationSeekBar.getProgress() + 1);
        // Choosing the original after the bar moved resets that bar, so the 40 below comes from
        // brightness alone: the stroke's 20 plus 20.
        click(R.id.noFilterLayout);
        result.brightnessSeekBar.setProgress(20);
        assertNear(40, Color.red(result.previewBitmap.getPixel(60, 80)), 8);

        // a flip stays however often the original or gray is shown again
        click(R.id.flipLayout);
        for (int i = 0; i < 2; i++) {
            click(R.id.noFilterLayout);
            assertIsMark(result.currentBitmap.getPixel(W - 18, 17));
            click(R.id.grayscaleLayout);
            assertTrue(Color.green(result.currentBitmap.getPixel(W - 18, 17)) < PAPER - 60);
        }
    }

    @Test
    public void aTurnOutOfMemoryOnTheUneditedPictureStartsNoOtherTurn() {
        openPreview(2);
        click(R.id.applyFilterLayout);
        ResultFragment result = (ResultFragment) current();
        click(R.id.noFilterLayout);
        assertSame(result.originalBitmap, result.currentBitmap);
        // A TurnErrorRunnable carrying an OutOfMemoryError runs directly with a new TurnListener;
        // the unedited picture and rotation 0 are expected to stay.
        new TurnErrorRunnable(new TurnRunnable(result.new TurnListener(), null), new OutOfMemoryError()).run();
        idle();
        assertSame(result.originalBitmap, result.currentBitmap);
        assertEquals(0, result.rotation);
    }

    @Test
    public void turnFlipAndContrastAreSavedBackIntoTheLists() throws Exception {
        List<Uri> pages = openPreview(2);
        click(R.id.switchRightLinearLayout);
        click(R.id.applyFilterLayout);
        ResultFragment result = (ResultFragment) current();

        click(R.id.flipLayout); // the mark at the top left moves to the top right
        assertIsMark(result.currentBitmap.getPixel(W - 18, 17));
        assertNear(PAPER, Color.red(result.currentBitmap.getPixel(17, 17)), 8);

        // A clockwise quarter turn maps (x, y) to (H-1-y, x), so the mark at (102, 17) goes to
        // (142, 102), which is (H-18, W-18) on the 160 by 120 result.
        click(R.id.turnCWLayout); // a quarter turn clockwise: top right to bottom right
        assertEquals(H, result.currentBitmap.getWidth());
        assertEquals(W, result.currentBitmap.getHeight());
        assertIsMark(result.currentBitmap.getPixel(H - 18, W - 18));
        assertEquals(1, result.rotation);

        click(R.id.moreOptionsLayout);
        // Flipping the 160-wide result moves x 142 to 159 - 142 = 17, and flipCount now counts
        // both flips.
        chooseFromPopup("Flip"); // mirrored to the bottom left
        assertIsMark(result.currentBitmap.getPixel(17, W - 18));
        assertEquals(2, result.flipCount);

        click(R.id.moreOptionsLayout);
        chooseFromPopup("Contrast");
        assertEquals(View.VISIBLE, result.contrastOptions.getVisibility());
        assertEquals(View.GONE, result.saveButton.getVisibility());
        // Brightness 20 lifts the paper at (80,100) from 230 to about 250 in the preview.
        result.brightnessSeekBar.setProgress(20);
        idle();
        assertNear(PAPER + 20, Color.red(result.previewBitmap.getPixel(80, 100)), 8);
        click(R.id.finish_contrast);
        assertEquals(View.VISIBLE, result.saveButton.getVisibility());
        // Finishing contrast adopts the preview as the current picture and brings the save button
        // back.
        assertSame(result.previewBitmap, result.currentBitmap);

        click(R.id.saveButton);
        PreviewFragment preview = (PreviewFragment) current();
        // Saving returns to page 1, leaves scannedUris unchanged and puts a new uri for the edited
        // picture into displayUris and uriStrings at index 1.
        assertEquals(1, preview.currentIndex);
        assertEquals(pages, ImageStore.scannedUris);
        Uri edited = ImageStore.displayUris.get(1);
        assertFalse(pages.contains(edited));
        assertEquals(edited.toString(), ImageStore.uriStrings.get(1));
        // The stored picture keeps the turn (160 by 120), both flips and the brightness.
        Bitmap saved = decode(edited);
        assertEquals(H, saved.getWidth());
        assertEquals(W, saved.getHeight());
        assertIsMark(saved.getPixel(17, W - 18));
        assertNear(PAPER + 20, Color.red(saved.getPixel(80, 100)), 10);
    }

    // ---- job 6: save ----

    @Test
    public void saveWritesOneJpgPerPageAndAPdfWithOnePagePerPictureNewestFirst() throws Exception {
        // OLD.pdf is dated one day back (86,400,000 ms), so newer saves list before it; notes.txt
        // checks that a text file stays out of the list.
        documents.mkdirs();
        File older = new File(documents, "OLD.pdf");
        Files.write(older.toPath(), new byte[]{1});
        older.setLastModified(System.currentTimeMillis() - 86_400_000L);
        new File(documents, "notes.txt").createNewFile();

        openPreview(2);
        click(R.id.savePictureLayout);
        SaveFragment save = (SaveFragment) current();
        String name = save.fileNameInput.getText().toString();
        // The proposed name is SCAN_ followed by eight digits, an underscore and six digits.
        assertTrue(name, name.matches("SCAN_\\d{8}_\\d{6}"));
        assertEquals(List.of("OLD.pdf"), listed(save));

        click(R.id.saveButton);
        answer(AlertDialog.BUTTON_POSITIVE); // Image
        // Image saving writes one JPEG per page, named by appending the page number, counted from
        // 1.
        for (int page = 1; page <= 2; page++) {
            byte[] bytes = Files.readAllBytes(new File(documents, name + page + ".jpg").toPath());
            Bitmap jpg = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            assertEquals(W, jpg.getWidth());
            assertIsMark(jpg.getPixel(17, 17));
        }
        // The two new JPEGs list before OLD.pdf, which is now third, because the list runs newest
        // first.
        assertEquals("OLD.pdf", listed(save).get(2));
        assertEquals(3, listed(save).size());

        click(R.id.saveButton);
        answer(AlertDialog.BUTTON_NEGATIVE); // PDF
        String pdf = new String(Files.readAllBytes(new File(documents, name + ".pdf").toPath()), StandardCharsets.ISO_8859_1);
        // \b stops /Type /Pages from matching, so only page objects are counted; each MediaBox
        // equals the 120 by 160 picture.
        assertEquals(2, count(pdf, "/Type /Page\\b"));
        assertEquals(2, count(pdf, "/MediaBox \\[0 0 " + W + " " + H + "\\]"));
        assertEquals("Image saved as PDF", ShadowToast.getTextOfLatestToast());
        assertEquals(4, listed(save).size());
        assertEquals("OLD.pdf", listed(save).get(3));
        assertEquals(View.GONE, save.noHistoryText.getVisibility());
    }

    @Test
    public void savingLeavesOutAPictureThatCannotBeRead() throws Exception {
        openPreview(2);
        click(R.id.savePictureLayout);
        String name = ((SaveFragment) current()).fileNameInput.getText().toString();
        // The file behind the first page is deleted before saving, so that page is left out of
        // both the JPEGs and the PDF while the second is still written.
        assertTrue(MediaProvider.file(ImageStore.displayUris.get(0)).delete());

        click(R.id.saveButton);
        answer(AlertDialog.BUTTON_POSITIVE); // Image
        assertFalse(new File(documents, name + "1.jpg").exists());
        assertTrue(new File(documents, name + "2.jpg").length() > 0);
        click(R.id.saveButton);
        answer(AlertDialog.BUTTON_NEGATIVE); // PDF
        String pdf = new String(Files.readAllBytes(new File(documents, name + ".pdf").toPath()), StandardCharsets.ISO_8859_1);
        assertEquals(1, count(pdf, "/Type /Page\\b"));
    }

    @Test
    public void shareAndOpenHandTheWrittenFilesOnThroughTheFileProvider() throws Exception {
        openPreview(2);
        click(R.id.savePictureLayout);
        SaveFragment save = (SaveFragment) current();
        String name = save.fileNameInput.getText().toString();

        // Sharing as image hands on the first page's JPEG as EXTRA_STREAM of an ACTION_SEND inside
        // a chooser.
        click(R.id.shareImage);
        answer(AlertDialog.BUTTON_POSITIVE); // as image
        Intent send = sharedIntent(Intent.ACTION_SEND);
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertShared(name + "1.jpg", image);
        assertEquals("image/*", send.getType());

        click(R.id.shareImage);
        answer(AlertDialog.BUTTON_NEGATIVE); // as PDF
        Uri pdf = sharedIntent(Intent.ACTION_SEND).getParcelableExtra(Intent.EXTRA_STREAM);
        assertShared(name + ".pdf", pdf);

        // a saved file of the list: open it, then share it
        ListView list = save.historyList;
        // The adapter builds the view for the new PDF's row directly; its row click opens the file
        // with ACTION_VIEW and its share button sends it.
        int row = listed(save).indexOf(name + ".pdf");
        View item = list.getAdapter().getView(row, null, list);
        item.findViewById(R.id.ll_list_item).performClick();
        Intent view = sharedIntent(Intent.ACTION_VIEW);
        assertEquals("application/pdf", view.getType());
        assertEquals(name + ".pdf", view.getData().getLastPathSegment());
        item.findViewById(R.id.shareImage).performClick();
        idle();
        assertEquals(name + ".pdf", ((Uri) sharedIntent(Intent.ACTION_SEND).getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
    }

    @Test
    public void changedFolderIsStoredAndTheSaveScreenStays() {
        openPreview(2);
        click(R.id.savePictureLayout);
        click(R.id.changeFolder);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        Uri folder = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AInvoices");
        // The tree uri returned by the folder picker is kept both in the default preferences under
        // pdfStorageDirectory and in ScanActivity.pdfStorageUri.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(folder));
        idle();
        assertEquals(folder.toString(), android.preference.PreferenceManager.getDefaultSharedPreferences(activity)
                .getString("pdfStorageDirectory", ""));
        assertEquals(folder, ScanActivity.pdfStorageUri);
        assertFalse(activity.isFinishing());
        assertTrue(current() instanceof SaveFragment);
    }

    @Test
    public void returnHomeClearsTheListsAndDeletesTheTemporaryPictures() {
        List<Uri> pages = openPreview(2);
        click(R.id.savePictureLayout);
        // Return home empties all four lists, deletes the copies' files and finishes the activity.
        click(R.id.return_home_button);
        assertTrue(ImageStore.displayUris.isEmpty() && ImageStore.scannedUris.isEmpty()
                && ImageStore.croppedUris.isEmpty() && ImageStore.uriStrings.isEmpty());
        for (Uri page : pages)
            assertFalse(MediaProvider.file(page).exists());
        assertTrue(activity.isFinishing());
    }

    // ---- job 7: leaving the scan ----

    @Test
    public void leavingTheScanClearsTheListsAndDeletesTheTemporaryPictures() {
        List<Uri> pages = openPreview(2);
        // Destroying the activity through its lifecycle has the same effect as return home; here
        // pickedUris is checked as well.
        controller.pause().stop().destroy();
        assertTrue(ImageStore.displayUris.isEmpty() && ImageStore.scannedUris.isEmpty()
                && ImageStore.pickedUris.isEmpty() && ImageStore.uriStrings.isEmpty());
        for (Uri page : pages)
            assertFalse(MediaProvider.file(page).exists());
    }

    // ---- the way there ----

    /**
     * Starts the scan as the "document from storage" tile does, picks n (at least two) drawn
     * pictures in the gallery, which are kept as they are, and returns the copies the preview shows.
     */
    List<Uri> openPreview(int n) {
        Intent gallery = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new ActivityInfo();
        picker.activityInfo.name = "gallery.Picker";
        picker.activityInfo.packageName = "gallery";
        picker.activityInfo.applicationInfo = new ApplicationInfo();
        picker.activityInfo.applicationInfo.packageName = "gallery";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(gallery, picker);

        // setup() takes the activity through create, start and resume; after idling, the next
        // started activity is the chooser answered below.
        controller = Robolectric.buildActivity(ScanActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ScanActivity.class).putExtra("selectedMethod", 5)).setup();
        activity = controller.get();
        idle();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        ClipData clip = null;
        // The first picture creates the ClipData with an empty label, and each later one is added
        // as another item, giving n items in pick order.
        for (int i = 0; i < n; i++) {
            Uri picture = store(drawPage());
            if (clip == null)
                clip = ClipData.newRawUri("", picture);
            else
                clip.addItem(new ClipData.Item(picture));
        }
        Intent picked = new Intent();
        picked.setClipData(clip);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, picked);
        idle();
        assertTrue("preview not shown: " + current(), current() instanceof PreviewFragment);
        assertEquals(n, ImageStore.displayUris.size());
        // A copy is returned because the shared list changes as later steps edit it.
        return new ArrayList<>(ImageStore.scannedUris);
    }

    /** A sheet of paper: a red mark at the top left and a pen stroke across the middle. */
    static Bitmap drawPage() {
        // Paper at grey 230 everywhere, the red square from 8 up to 27 on both axes, and a stroke
        // at grey 20 from x 20 to 100 and y 78 to 83.
        Bitmap page = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(page);
        canvas.drawColor(Color.rgb(PAPER, PAPER, PAPER));
        Paint paint = new Paint();
        paint.setColor(MARK);
        canvas.drawRect(8, 8, 27, 27, paint);
        paint.setColor(Color.rgb(20, 20, 20));
        canvas.drawRect(20, 78, 100, 83, paint);
        return page;
    }

    static Uri store(Bitmap bitmap) {
        // insertImage returns the new picture's content uri as a string, created through the media
        // provider registered in setUp.
        return Uri.parse(MediaStore.Images.Media.insertImage(RuntimeEnvironment.getApplication().getContentResolver(), bitmap, "picked", null));
    }

    Bitmap decode(Uri uri) throws IOException {
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    /** The FileProvider uri of a file that was written to the scans folder. */
    void assertShared(String name, Uri uri) {
        assertEquals("de.zallarex.document.qrcode.scanner.fileprovider", uri.getAuthority());
        assertEquals(name, uri.getLastPathSegment());
        assertTrue(name, new File(documents, name).length() > 0);
    }

    Intent sharedIntent(String action) {
        // getNextStartedActivity removes the intent it returns, so each call checks a new share or
        // view.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertNotNull(chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(action, inner.getAction());
        return inner;
    }

    static List<String> listed(SaveFragment save) {
        List<String> names = new ArrayList<>();
        // Each row of the history list is a FileItem, and only its name is compared.
        for (int i = 0; i < save.historyList.getAdapter().getCount(); i++)
            names.add(((FileItem) save.historyList.getAdapter().getItem(i)).name);
        return names;
    }

    Fragment current() {
        // The fragment in R.id.content is the screen currently shown.
        return activity.getFragmentManager().findFragmentById(R.id.content);
    }

    void click(int id) {
        // The view is looked up in the current fragment, and idling afterwards lets the click's
        // posted work and fragment changes finish before the next step.
        current().getView().findViewById(id).performClick();
        idle();
    }

    void answer(int button) {
        // Only the latest dialog is answered, and it must still be showing.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        idle();
    }

    void chooseFromPopup(String title) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Every item whose title equals the text is chosen; when nothing matches, nothing happens
        // and the following assertions fail.
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            if (title.equals(item.getTitle()))
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
        }
        idle();
    }

    void swipe(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        // A down at fromX and an up at toX 50 ms later, both at height 300, with no move events
        // between them.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, toX, 300, 0));
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void assertNear(int expected, int actual, int tolerance) {
        assertTrue("expected " + expected + " but was " + actual, Math.abs(expected - actual) <= tolerance);
    }

    static void assertIsMark(int pixel) {
        // MARK is (200, 30, 30), and the thresholds leave room for JPEG loss and filtering.
        assertTrue(Integer.toHexString(pixel), Color.red(pixel) > 150 && Color.green(pixel) < 90 && Color.blue(pixel) < 90);
    }

    static int count(String text, String regex) {
        // Counts non-overlapping matches from the start of the text.
        Matcher m = Pattern.compile(regex).matcher(text);
        int n = 0;
        while (m.find())
            n++;
        return n;
    }

    // ---- what a device has and the test machine lacks ----

    /**
     * PdfDocument's pages drawn on bitmaps and written as a PDF with one JPEG image per page
     * (the device's PDF writer is native code the test machine lacks).
     */
    @Implements(PdfDocument.class)
    public static class JvmPdfDocument {
        /**
         * Each started page gets its own bitmap, and its Page is built on a canvas over that
         * bitmap, so whatever the app draws lands there; writeTo encodes the bitmaps in start
         * order.
         */
        final List<Bitmap> pages = new ArrayList<>();

        @Implementation
        protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
            Bitmap page = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
            pages.add(page);
            return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                    ClassParameter.from(Canvas.class, new Canvas(page)), ClassParameter.from(PdfDocument.PageInfo.class, info));
        }

        /**
         * Nothing to do here, because the bitmap already holds the drawn page.
         */
        @Implementation
        protected void finishPage(PdfDocument.Page page) {
        }

        @Implementation
        protected void writeTo(OutputStream out) throws IOException {
            ByteArrayOutputStream pdf = new ByteArrayOutputStream();
            List<Integer> offsets = new ArrayList<>();
            int n = pages.size();
            // Object numbers: 1 is the catalog, 2 the page tree, and page i uses 3+3i for the
            // page, 3+3i+1 for its content stream and 3+3i+2 for its JPEG; with two pages the kids
            // are 3 0 R and 6 0 R and the last object is 8.
            write(pdf, "%PDF-1.4\n");
            StringBuilder kids = new StringBuilder();
            for (int i = 0; i < n; i++)
                kids.append(3 + 3 * i).append(" 0 R ");
            object(pdf, offsets, "<< /Type /Catalog /Pages 2 0 R >>");
            object(pdf, offsets, "<< /Type /Pages /Kids [" + kids + "] /Count " + n + " >>");
            for (int i = 0; i < n; i++) {
                Bitmap page = pages.get(i);
                int w = page.getWidth(), h = page.getHeight(), first = 3 + 3 * i;
                object(pdf, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + w + " " + h + "] /Resources << /XObject << /P "
                        + (first + 2) + " 0 R >> >> /Contents " + (first + 1) + " 0 R >>");
                // The content stream scales the unit image to w by h with cm and paints it; being
                // ASCII, its character length equals its byte length.
                String draw = "q " + w + " 0 0 " + h + " 0 0 cm /P Do Q";
                object(pdf, offsets, "<< /Length " + draw.length() + " >>\nstream\n" + draw + "\nendstream");
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                page.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
                // The image object is written by hand because its stream is binary JPEG, so its
                // offset is recorded here instead of in object().
                offsets.add(pdf.size());
                write(pdf, (first + 2) + " 0 obj\n<< /Type /XObject /Subtype /Image /Width " + w + " /Height " + h
                        + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length " + jpeg.size() + " >>\nstream\n");
                jpeg.writeTo(pdf);
                write(pdf, "\nendstream\nendobj\n");
            }
            // Each xref entry is exactly 20 bytes (ten digits, space, five digits, space, n,
            // space, newline); entry 0 is the free head, so the table has offsets.size()+1
            // entries.
            int xref = pdf.size();
            write(pdf, "xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
            for (int offset : offsets)
                write(pdf, String.format("%010d 00000 n \n", offset));
            write(pdf, "trailer\n<< /Size " + (offsets.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
            pdf.writeTo(out);
        }

        /**
         * The object number is the offset count after adding, which follows the write order:
         * catalog 1, page tree 2, and so on.
         */
        static void object(ByteArrayOutputStream pdf, List<Integer> offsets, String body) throws IOException {
            offsets.add(pdf.size());
            write(pdf, (offsets.size()) + " 0 obj\n" + body + "\nendobj\n");
        }

        static void write(ByteArrayOutputStream pdf, String text) throws IOException {
            // ISO-8859-1 maps each char to one byte, so pdf.size() used as an offset stays a byte
            // count.
            pdf.write(text.getBytes(StandardCharsets.ISO_8859_1));
        }
    }
}
