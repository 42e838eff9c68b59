package app.scan.ui;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import de.zallarex.document.qrcode.scanner.R;
import de.zallarex.document.qrcode.scanner.ScanActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import files.FileFilters;
import logging.AppLogger;

/**
 * Screen for naming, saving and sharing the current scan, with a list of the files already present
 * in saveDirectory.
 */
public class SaveFragment extends Fragment {

    /**
     * Static so that the listeners and runnables can reach the list; each onCreateView replaces it
     * with a new adapter.
     */
    public static ArrayAdapter<FileItem> savedFilesAdapter;

    public ArrayList<FileItem> savedFiles;
    public ListView historyList;
    public View rootView;
    public EditText fileNameInput;
    public File saveDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + File.separator + "/SCANNED_files");
    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;
    public ReviewManager reviewManager;
    public ReviewInfo reviewInfo;
    /**
     * Static and shared; showProgress replaces it, so at most one instance is tracked at a time.
     */
    public static ProgressDialogFragment progressDialog;
    public TextView noHistoryText;
    public TextView directoryPathText;
    public AppLogger logger;

    // the function when the share button is clicked. We ask the user if they want to share it as a
    // JPG or as a PDF
    public DialogInterface.OnClickListener shareDialogListener =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The dialogs using this listener label the negative button PDF and the
                    // positive button Image.
                    switch (which){
                        case DialogInterface.BUTTON_NEGATIVE:
                            if (!(new File(saveDirectory, fileNameInput.getText() + ".pdf")).exists()){
                                dialog.dismiss();
                                saveImagesAsPdf();
                            }
                            shareFile(fileNameInput.getText() + ".pdf");
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            if (!(new File(saveDirectory, fileNameInput.getText() + "1.jpg")).exists()){
                                dialog.dismiss();
                                saveImagesAsJpg();
                            }
                            // saveImagesAsJpg numbers the pages from 1; the first page is shared.
                            shareFile(fileNameInput.getText() + "1.jpg");
                            break;
                    }
                }
            };

    // function when the Save button is clicked. We ask the user if they want to save it as a
    // JPG or as a PDF.
    public DialogInterface.OnClickListener saveDialogListener =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Negative is the PDF button and positive is the Image button, as set in
                    // SaveActionListener.
                    switch (which){
                        case DialogInterface.BUTTON_NEGATIVE:
                            dialog.dismiss();
                            saveImagesAsPdf();
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            dialog.dismiss();
                            saveImagesAsJpg();
                            break;
                    }
                }
            };

    // initializes all items; the listview showing the scanned files, the arraylist storing all files
    // that are in the directory
    // sets all the onClickListeners on the buttons.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        rootView = inflater.inflate(R.layout.fragment_save, container, false);

        File[] savedFilesArray;

        logger = AppLogger.getInstance();

        String name_prefix = "SCAN_";

        SimpleDateFormat sdf;

        Date date = new Date();
        // The pattern gives 15 characters (8 digits, underscore, 6 digits), so the default name is
        // 20 characters including "SCAN_".
        sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");

        name_prefix += sdf.format(date);

        prefs = PreferenceManager.getDefaultSharedPreferences(ScanActivity.appContext);
        prefsEditor = prefs.edit();

        ScanActivity.cancelled = false;

        fileNameInput = rootView.findViewById(R.id.fileName);
        fileNameInput.setInputType(InputType.TYPE_CLASS_TEXT);

        fileNameInput.setText(name_prefix);

        directoryPathText = rootView.findViewById(R.id.directoryPathName);
        directoryPathText.setText("/Documents/");

        // check if a directory has been set. If not we store the "SCANNED_files" directory as the
        // default one.
        if(!prefs.getString("pdfStorageDirectory", "").equals("")){
            directoryPathText.setText(prefs.getString("pdfStorageDirectory", ""));
        }else{
            prefsEditor.putString("pdfStorageDirectory", saveDirectory.getAbsolutePath());
            prefsEditor.commit();

            // Uri.parse on a plain path gives a Uri with no scheme, only the path.
            ScanActivity.pdfStorageUri = Uri.parse(saveDirectory.getPath());
        }

        noHistoryText = rootView.findViewById(R.id.no_history_to_show);

        ImageView shareImage = rootView.findViewById(R.id.shareImage);
        // The share icon uses the subclass, which builds a fresh dialog on every click.
        shareImage.setOnClickListener(new ShareActionListener(this, SaveActionListener.SHARE));

        ImageView changeFolder = rootView.findViewById(R.id.changeFolder);
        changeFolder.setOnClickListener(new ChooseFolderClickListener(this));

        Button saveButton = rootView.findViewById(R.id.saveButton);
        // This listener creates its dialog builder once, in the constructor, so the fragment must
        // be attached to an activity here.
        saveButton.setOnClickListener(new SaveActionListener(SaveActionListener.SAVE));

        Button return_home_button = rootView.findViewById(R.id.return_home_button);
        return_home_button.setOnClickListener(new ReturnHomeClickListener());

        //create list of files
        /* Explanation of variables named list_item:
         * list_item: the layout xml for the individual EDITED file list items
         * R.id.ll_list_item: the ID for the ll_list_item LinearLayout
         * R.id.lv_filename_tv: the ID for the view within ll_list_item LinearLayout that displays
         *   the individual file's name.
         */
        savedFiles = new ArrayList<>();
        // listFiles returns null when the directory is missing or cannot be read. An existing
        // directory with no matching files gives an empty array and takes the first branch with no
        // items.
        savedFilesArray = saveDirectory.listFiles(FileFilters.savedFileFilter);
        if(savedFilesArray != null) {
            // onCreateView already runs on the main thread, so runOnUiThread runs this at once.
            getActivity().runOnUiThread(new HideViewRunnable(this));

            // sort the files by date
            Arrays.sort(savedFilesArray, new FileDateComparator(this));

            for (File fileToAdd : savedFilesArray) {
                // Only the name and modification time are kept; files are later reopened by name
                // inside saveDirectory.
                savedFiles.add(new FileItem(fileToAdd.getName(), fileToAdd.lastModified()));
            }
        }else{
            logger.log("readPicture: SaveFragment_listSavedFiles: no saved files detected");
            getActivity().runOnUiThread(new ShowViewRunnable(this));
        }
        logger.log("readPicture: SaveFragment_listSavedFiles: file array length: " + savedFiles.size());
        //put list of files into listview
        savedFilesAdapter = new FileListAdapter(this, getActivity(), R.layout.list_item, R.id.lv_filename_tv, savedFiles);

        LinearLayout ll_list_item = rootView.findViewById(R.id.ll_list_item);

        historyList = rootView.findViewById(R.id.history_lv);
        historyList.setAdapter(savedFilesAdapter);

        return rootView;
    }

    // shows the progress dialog box
    public synchronized void showProgress(String message) {
            if (progressDialog != null && progressDialog.isVisible()) {
                progressDialog.dismissAllowingStateLoss();
            }
            progressDialog = null;
            progressDialog = new ProgressDialogFragment(message);
            FragmentManager fm = getFragmentManager();
            progressDialog.show(fm, ProgressDialogFragment.class.toString());
    }

    // dismisses the progress dialog box
    public synchronized void dismissProgress() {
            // Must follow showProgress, because progressDialog is null until the first call.
            progressDialog.dismissAllowingStateLoss();
    }

    // if all images are scanned and have to be converted to a PDF, this function will create a page
    // for each image (based on the image height and width), adds them all into a PDF that is saved
    // in the directory and shows a notification to the user.
    // It will also create the playstore reviewer for user to potentially leave a review.
    public void saveImagesAsPdf() {
        //Save progress dialog
        showProgress(getResources().getString(R.string.msg_saving));

        // PdfDocument page numbers here start at 1 and rise by one per image.
        int pageNumber = 1;
        PdfDocument document = new PdfDocument();

        if (!saveDirectory.exists()) {
            saveDirectory.mkdirs();
            Log.d("readPicture", "SaveFragment_SaveImage: directory created: " + saveDirectory.toString());
        }

        for(int i = 0; i < ImageStore.displayUris.size(); i++) {
            Bitmap bitmap = loadBitmap(ImageStore.displayUris.get(i));
            // A picture that cannot be read gets no page.
            if (bitmap == null)
                continue;
            PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(bitmap.getWidth(), bitmap.getHeight(), pageNumber).create();
            Log.d("readPicture", "SaveFragment_SaveImageToPDF: pdf created");
            logger.log("readPicture: SaveFragment_SaveImageToPDF: pdf created");

            PdfDocument.Page page = document.startPage(pageInfo);

            Canvas canvas = page.getCanvas();
            Paint paint = new Paint();

            // The page is filled white first, so transparent pixels in the bitmap render white.
            paint.setColor(Color.parseColor("#FFFFFF"));
            canvas.drawPaint(paint);

            paint.setColor(Color.BLUE);
            // Drawn unscaled at the origin, so the bitmap covers the page exactly.
            canvas.drawBitmap(bitmap, 0, 0, null);
            document.finishPage(page);
            pageNumber++;
        }

        String filename = fileNameInput.getText() + ".pdf";
        Log.d("readPicture", "SaveFragment_SaveImageToPDF: file name: " + filename);
        File file = new File(saveDirectory, filename);
        Log.d("readPicture", "SaveFragment_SaveImageToPDF: file directory: " + file);

        FileOutputStream fos = null;

        Log.d("readPicture", "SaveFragment_SaveImageToPDF: file created");
        try {
            // A failure here is only printed; FileOutputStream below still creates the file or
            // throws.
            file.createNewFile();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // The document is closed right after writeTo; a closed PdfDocument cannot be written
            // again. An existing file with this name is truncated and overwritten.
            fos = new FileOutputStream(file);
            document.writeTo(fos);
            document.close();
            Log.d("readPicture", "SaveFragment_SaveImageToPDF: file closed");
        } catch (FileNotFoundException e) {
            // Open and write failures are rethrown unchecked and escape to the click handler.
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            // Also on a failure; closing the document or the stream again has no effect.
            document.close();
            if (fos != null)
                try { fos.close(); } catch (IOException ignored) {}
        }

        try {
            fos.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        getActivity().runOnUiThread(new PdfSavedToast(this));

        // Lists the saved files again, so the new PDF shows in the list.
        listSavedFiles();
        historyList.setAdapter(savedFilesAdapter);
        savedFilesAdapter.notifyDataSetChanged();

        // The review prompt is requested only when Play Services report success.
        if (checkPlayServices())
            requestInAppReview();
    }

    // if all images are scanned and have to be converted to JPEG images, this function will create
    // an image for each displayUri in the arraylist and notifies the user for each saved image.
    // It will also create the playstore reviewer for user to potentially leave a review.
    public void saveImagesAsJpg() {
        //Save progress dialog
        showProgress(getResources().getString(R.string.msg_saving));

        FileOutputStream fileOutput;

        logger.log("readPicture: SaveFragment_SaveImage: images to save?: " + !ImageStore.displayUris.isEmpty());

        if (!saveDirectory.exists()) {
            saveDirectory.mkdirs();
        }

        for(int i = 0; i < ImageStore.displayUris.size(); i++) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            Bitmap bitmap = loadBitmap(ImageStore.displayUris.get(i));
            // A picture that cannot be read is reported as a failed save and gets no file.
            if (bitmap == null) {
                getActivity().runOnUiThread(new SaveErrorRunnable(this));
                continue;
            }
            // Full-quality JPEG bytes are held in memory; these bytes are what ends up in the
            // file.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
            String filename = fileNameInput.getText() + String.format("%d", i + 1) + ".jpg";
            File file = new File(saveDirectory, filename);
            // This block works only on a file already present under this name. When none exists,
            // opening it throws and the empty catch skips the rest.
            try {
                // Decode image size
                BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
                boundsOptions.inJustDecodeBounds = true;
                boundsOptions.inSampleSize = 6;

                FileInputStream inputStream = new FileInputStream(file);
                //Decode with inSampleSize
                BitmapFactory.decodeStream(inputStream, null, boundsOptions);
                inputStream.close();

                int scale = 1;
                // Doubles scale while both halved sides stay at least 75. For bounds of 4000x3000
                // the loop stops at scale 32, which gives about 125x93.
                while (boundsOptions.outWidth / scale / 2 >= 75 && boundsOptions.outHeight / scale / 2 >= 75) {
                    scale *= 2;
                }

                BitmapFactory.Options scaleOptions = new BitmapFactory.Options();
                scaleOptions.inSampleSize = scale;
                inputStream = new FileInputStream(file);

                Bitmap scaledBitmap = BitmapFactory.decodeStream(inputStream, null, scaleOptions);
                inputStream.close();

                file.createNewFile();
                fileOutput = new FileOutputStream(file);

                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutput);
                fileOutput.close();

            } catch (Exception ignored) {
            }

            // An existing file is removed so that the write below starts from an empty file.
            if(file.exists()){
                file.delete();
                logger.log("readPicture: SaveFragment_SaveImage: file deleted");
            } else {
                try {
                    //create new file to prepare writing to it
                    file.createNewFile();
                } catch (Exception e) {
                    logger.log("readPicture: SaveFragment_SaveImage: file not created");
                    logger.logException(e);
                    e.printStackTrace();
                }
            }

            try {
                logger.log("readPicture: SaveFragment_SaveImage: file created");
                // FileOutputStream creates the file if it is absent.
                fileOutput = new FileOutputStream(file);

                //write the image into the file
                fileOutput.write(bytes.toByteArray());

                fileOutput.flush();
                fileOutput.close();
                bytes.flush();
                bytes.close();
                // One confirmation per saved image.
                getActivity().runOnUiThread(new ImageSavedRunnable(this, filename));
            } catch (Exception e) {
                getActivity().runOnUiThread(new SaveErrorRunnable(this));
                logger.log("readPicture: SaveFragment_SaveImage: error message");
                logger.logException(e);
                e.printStackTrace();
            }
            // Tell the media scanner about the new file so that it is
            // immediately available to the user.
            MediaScannerConnection.scanFile(getActivity(), new String[]{file.toString()}, null,
                    new EmptyScanListener(this));
        }
        dismissProgress();
        // The temporary camera photo is removed only after all images have been written; the path
        // is null when none was taken.
        if (ScanActivity.lastImagePath != null){
            File tempPhoto = new File(ScanActivity.lastImagePath);
            tempPhoto.delete();
            logger.log("readPicture: SaveFragment_SaveButton: photo file deleted");
        }

        listSavedFiles();
        historyList.setAdapter(savedFilesAdapter);
        savedFilesAdapter.notifyDataSetChanged();

        if (checkPlayServices()){
            requestInAppReview();
        }

    }

    // refills the list with the files in saveDirectory, newest first
    public final void listSavedFiles() {
        File[] files = saveDirectory.listFiles(FileFilters.savedFileFilter);
        if (files == null)
            return;
        getActivity().runOnUiThread(new HideViewRunnable(this));
        Arrays.sort(files, new FileDateComparator(this));
        savedFilesAdapter.clear();
        for (File file : files)
            savedFilesAdapter.add(new FileItem(file.getName(), file.lastModified()));
    }

    // loads the bitmap behind the given uri
    public final Bitmap loadBitmap(Uri uri) {
        Bitmap bm = null;
        try {
            bm = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bm;
    }

    // opens the clicked saved file in an app chosen by the user
    public class OpenFileClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            FileItem fileItem = savedFilesAdapter.getItem((int)v.getTag());
            File openedFile = new File(saveDirectory, fileItem.name);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // setFlags replaces every flag, so the read grant has to be added after it, not
            // before.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // This matches ".jpg" anywhere in the name and is checked before ".pdf"; names with
            // neither do nothing.
            if(fileItem.name.contains(".jpg")){
                // The authority must match a FileProvider declared for the app, and the file must
                // lie under a path that provider exposes, otherwise getUriForFile throws.
                Uri uri = FileProvider.getUriForFile(getActivity(),
                        "de.zallarex.document.qrcode.scanner.fileprovider",
                        openedFile);
                intent.setDataAndType(uri, "image/*");

                // Always show the chooser (if there are multiple options available)
                Intent chooser = Intent.createChooser(intent, "Open image file");
                // With no app able to open the file, only a toast is shown. BadTokenException is
                // ignored for the case where the window is already gone.
                try {
                    startActivity(chooser);
                } catch (ActivityNotFoundException e) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Toast.makeText(getActivity(), "Please download an app to open image files", Toast.LENGTH_LONG).show();
                            } catch (WindowManager.BadTokenException ignored) {
                            }
                        }
                    });
                }
            }else if(fileItem.name.contains(".pdf")){
                Uri uri = FileProvider.getUriForFile(getActivity(),
                        "de.zallarex.document.qrcode.scanner.fileprovider",
                        openedFile);

                intent.setDataAndType(uri, "application/pdf");

                // Always show the chooser (if there are multiple options available)
                Intent chooser = Intent.createChooser(intent, "Open PDF file");
                try {
                    startActivity(chooser);
                } catch (ActivityNotFoundException e) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Toast.makeText(getActivity(), "Please download an app to open PDF files", Toast.LENGTH_LONG).show();
                            } catch (WindowManager.BadTokenException ignored) {
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * shows a dialog asking whether to save or share the scan as an image or as a PDF.
     */
    public class SaveActionListener implements View.OnClickListener {
        /**
         * onClick switches on these values, so actionType should be one of them; any other value
         * shows a dialog with no message and no buttons.
         */
        static final String SAVE = "Save";
        static final String SHARE = "Share";
        public String actionType;
        public AlertDialog.Builder dialogBuilder;

        public SaveActionListener(String actionType) {
            this.actionType = actionType;
            dialogBuilder = new AlertDialog.Builder(getActivity());
        }

        @Override
        public void onClick(View v) {
            // The same builder is reconfigured on every click.
            switch (actionType) {
                case SAVE:
                    dialogBuilder
                            .setMessage("Save as JPG Image or PDF?")
                            .setPositiveButton("Image", saveDialogListener)
                            .setNegativeButton("PDF", saveDialogListener);
                    break;
                case SHARE:
                    dialogBuilder.setMessage("Share as JPG Image or PDF?")
                            .setPositiveButton("Image", shareDialogListener)
                            .setNegativeButton("PDF", shareDialogListener);
                    break;
                default:
                    break;
            }
            AlertDialog alert = dialogBuilder.create();
            // requestWindowFeature must be called before show adds the content.
            alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // The gravity is set before show, so the dialog opens at the bottom, centred.
            alert.getWindow().getAttributes().gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            alert.show();
        }
    }

    // checks if Google Play Services are available; if not, logs it and shows an error dialog
    // when the user can't resolve the problem
    public final boolean checkPlayServices() {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(getActivity());

        boolean isSupported = true;
        if (resultCode != ConnectionResult.SUCCESS) {
            isSupported = false;
            if (googleApiAvailability.isUserResolvableError(resultCode)) {
                logger.log("SaveFragment: ScanActivity_SaveFragment: This device does not support Google Play Services. User has to take action.");
            } else {
                googleApiAvailability.getErrorDialog(getActivity(), resultCode, 9000)
                        .show();
                logger.log("SaveFragment: ScanActivity_SaveFragment: This device does not support Google Play Services.");
            }
        }
        return isSupported;
    }

    // prompts user to rate the application
    public final void requestInAppReview() {
        reviewManager = ReviewManagerFactory.create(getActivity());
        Task<ReviewInfo> request = reviewManager.requestReviewFlow();
        request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
            @Override
            public void onComplete(Task<ReviewInfo> task) {
                if (task.isSuccessful()) {
                    // We can get the ReviewInfo object
                    reviewInfo = task.getResult();
                    try {
                        Task<Void> flow = reviewManager.launchReviewFlow(getActivity(), reviewInfo);
                        flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                // nothing to do once the review flow has finished
                            }
                        });
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                        logger.log("readPicture: SaveFragment_SaveButton: something went wrong with the review");
                        logger.logException(e);
                    }
                }
            }
        });
    }

    // clears the scanned images, deletes the temporary pictures and closes the activity
    public class ReturnHomeClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            // All four lists are emptied before the files are deleted and the activity is closed.
            ImageStore.displayUris.clear();
            ImageStore.scannedUris.clear();
            ImageStore.croppedUris.clear();
            ImageStore.pickedUris.clear();
            ScanActivity.cancelled = false;
            ArrayList<String> uriStrings = ImageStore.uriStrings;
            if(uriStrings != null){
                for(String uri : uriStrings){
                    // Checked in this order, so a content Uri is deleted through the
                    // ContentResolver and never reaches the file branches.
                    if (uri.contains("content://")){
                        getActivity().getContentResolver().delete(Uri.parse(uri), null, null);
                        continue;
                    }else if(uri.contains("file:///")){
                        File temp = new File(Uri.parse(uri).getPath());
                        if(temp.exists()){
                            temp.delete();
                        }
                        continue;
                    }else if(uri.contains("data/user/0/")){
                        File temp = new File(uri);
                        if(temp.exists()){
                            temp.delete();
                        }
                    }
                }
                // Reached only when uriStrings is non-null; the list is cleared after every entry
                // has been handled.
                ImageStore.uriStrings.clear();
                logger.log("readPicture: SaveFragment_ReturnHomeButton: temporary pictures deleted");
            }
            System.gc();

            getActivity().finish();
        }
    }

    /**
     * shares the clicked saved file in the background.
     */
    public class ShareFileClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // shareFile runs on AsyncTask's serial background executor; the tag is read there too.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    FileItem fileItem = savedFilesAdapter.getItem((int) v.getTag());
                    shareFile(fileItem.name);
                }
            });
        }
    }

    // function to share the file as either a pdf or jpeg image
    public void shareFile(String name) {
        File file = new File(saveDirectory, name);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(), "de.zallarex.document.qrcode.scanner.fileprovider", file));
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if(name.contains(".jpg")){
            Uri uri = FileProvider.getUriForFile(getActivity(),
                    "de.zallarex.document.qrcode.scanner.fileprovider",
                    file);
            intent.setDataAndType(uri, "image/*");

            // Always show the chooser (if there are multiple options available)
            Intent shareIntent = Intent.createChooser(intent, getString(R.string.btn_share_image));
            try {
                // A negative request code means no result is delivered back to onActivityResult.
                startActivityForResult(shareIntent, -1);
            } catch (ActivityNotFoundException e) {
                getActivity().runOnUiThread(new ShareFailedToastRunnable(this));
                logger.log("SaveFragment_shareFile: Sharing the image failed");
            }
        }else if(name.contains(".pdf")){
            Uri uri = FileProvider.getUriForFile(getActivity(),
                    "de.zallarex.document.qrcode.scanner.fileprovider",
                    file);

            intent.setDataAndType(uri, "application/pdf");

            // Always show the chooser (if there are multiple options available)
            Intent shareIntent = Intent.createChooser(intent, getString(R.string.btn_share_pdf));
            try {
                startActivityForResult(shareIntent, -1);
            } catch (ActivityNotFoundException e) {
                getActivity().runOnUiThread(new ShareErrorToastRunnable(this));
                logger.log("SaveFragment_shareFile: Sharing the PDF failed");
            }
        }
    }
}
