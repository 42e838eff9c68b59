/*
 * Shows the current batch of pictures one at a time and passes the user's edits to the host
 * activity. Pictures are read from the static ImageStore lists at currentIndex, which swipes, the
 * left-arrow listener and deletion move. Save, filter and crop hand that index to the
 * PreviewListener that the host activity must implement. Adding a picture goes through a dialog to
 * either a gallery picker or a camera activity, with a runtime camera permission request in
 * between. Deleting removes the file and the matching entry from the shared lists, then shows a
 * neighbouring picture or closes the activity.
 */
package app.scan.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageSwitcher;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import de.zallarex.document.qrcode.scanner.OpenCvCameraActivity;
import de.zallarex.document.qrcode.scanner.R;
import de.zallarex.document.qrcode.scanner.ScanActivity;

import logging.AppLogger;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class PreviewFragment extends Fragment implements View.OnTouchListener {
    public ImageSwitcher imageSwitcher;
    public LinearLayout switchRightLayout;
    public LinearLayout switchLeftLayout;
    public LinearLayout buttonsLayout;
    /**
     * Position of the shown picture in the shared lists; it is passed to the PreviewListener calls
     * and changed by swipes, deletion and SwitchLeftClickListener.
     */
    public int currentIndex;
    /**
     * X position recorded at ACTION_DOWN, compared with the ACTION_UP position to decide the swipe
     * direction.
     */
    public float touchStartX;

    public PreviewListener listener;
    public View rootView;
    /**
     * Target file for the camera picture, set by openCamera; it stays null when createImageFile
     * throws.
     */
    public File photoFile;
    public AppLogger logger;

    @Override
    public void onAttach(Activity a) {
        super.onAttach(a);
        // The host activity must implement PreviewListener, or this cast throws ClassCastException
        // during attach.
        listener = (PreviewListener) a;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without a parent, so the container's layout params are not applied to the root
        // view.
        rootView = inflater.inflate(R.layout.fragment_preview, null);
        logger = AppLogger.getInstance();
        buttonsLayout = (LinearLayout) rootView.findViewById(R.id.preview_buttons);
        LinearLayout moreOptionsLayout = (LinearLayout) rootView.findViewById(R.id.moreOptionsLayout);
        // The label strings must match the case labels in PreviewButtonListener exactly; any other
        // text makes the click do nothing.
        moreOptionsLayout.setOnClickListener(new PreviewButtonListener("More Options"));
        LinearLayout addPictureLayout = (LinearLayout) rootView.findViewById(R.id.addPictureLayout);
        addPictureLayout.setOnClickListener(new PreviewButtonListener("Add"));
        LinearLayout deleteCurrentPictureLayout = (LinearLayout) rootView.findViewById(R.id.deleteCurrentPictureLayout);
        deleteCurrentPictureLayout.setOnClickListener(new PreviewButtonListener("Delete"));
        LinearLayout applyFilterLayout = (LinearLayout) rootView.findViewById(R.id.applyFilterLayout);
        applyFilterLayout.setOnClickListener(new PreviewButtonListener("Apply Filter"));
        LinearLayout savePictureLayout = (LinearLayout) rootView.findViewById(R.id.savePictureLayout);
        savePictureLayout.setOnClickListener(new PreviewButtonListener("Save"));

        switchLeftLayout = (LinearLayout) rootView.findViewById(R.id.switchLeftLinearLayout);
        switchLeftLayout.setOnClickListener(new SwitchLeftClickListener(this));

        switchRightLayout = (LinearLayout) rootView.findViewById(R.id.switchRightLinearLayout);
        switchRightLayout.setOnClickListener(new NextImageListener(this));

        imageSwitcher = (ImageSwitcher) rootView.findViewById(R.id.imageSwitcher1);
        imageSwitcher.setFactory(new ImageViewFactory(this));
        // The display list starts as a shallow copy of the scanned list when nothing is displayed
        // yet but scans exist. Later removals or reordering must therefore be applied to both
        // lists separately, as the delete and rearrange code does.
        if (ImageStore.displayUris.isEmpty() && !ImageStore.scannedUris.isEmpty())
            ImageStore.displayUris = (ArrayList<Uri>) ImageStore.scannedUris.clone();
        if (!ImageStore.displayUris.isEmpty()) {
            // The "scannedImage" argument picks the starting picture and defaults to 0. The
            // fragment must have arguments and the value must be inside the display list, or this
            // line throws.
            currentIndex = getArguments().getInt("scannedImage", 0);
            imageSwitcher.setImageURI(ImageStore.displayUris.get(currentIndex));
        }
        // Touches on the root view feed onTouch, which turns horizontal swipes into next and
        // previous steps.
        rootView.setOnTouchListener(this);
        return rootView;
    }

    /**
     * Turns a button label into an action in two steps: a label to a number, then a number to an
     * action. An unknown label stays at -1 and matches no case.
     */
    public class PreviewButtonListener implements View.OnClickListener {
        public String label;

        public PreviewButtonListener(String label) {
            this.label = label;
        }

        @Override
        public void onClick(View arg0) {
            int caseState = -1;
            switch (label) {
                case "More Options":
                    caseState = 0;
                    break;
                case "Apply Filter":
                    caseState = 1;
                    break;
                case "Add":
                    caseState = 2;
                    break;
                case "Delete":
                    caseState = 3;
                    break;
                case "Save":
                    caseState = 4;
                    break;
            }
            switch (caseState) {
                case 0:
                    // The popup is anchored to the button row, so it opens next to the buttons
                    // rather than next to the tapped item.
                    PopupMenu menu = new PopupMenu(getActivity(), buttonsLayout);
                    menu.inflate(R.menu.popup_menu_previewfragment);
                    menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Menu items are matched by their title text, so the titles in the
                            // menu resource must read "Crop" or "Rearrange". Any other item is
                            // reported as handled but does nothing.
                            switch ((String) item.getTitle()) {
                                case "Crop":
                                    // Cropping from here clears the shared flag that the Add
                                    // button sets to true.
                                    ImageStore.isCropping = false;
                                    // The arrows, buttons and image are hidden before cropPicture
                                    // is called, so the preview no longer shows while cropping
                                    // runs.
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try{
                                                switchRightLayout.setVisibility(View.GONE);
                                                switchLeftLayout.setVisibility(View.GONE);
                                                buttonsLayout.setVisibility(View.GONE);
                                                imageSwitcher.setVisibility(View.GONE);
                                            } catch (WindowManager.BadTokenException e) {
                                            }
                                        }
                                    });
                                    listener.cropPicture( currentIndex);
                                    break;
                                case "Rearrange":
                                    listener.rearrangePictures();
                                    break;
                            }
                            return true;
                        }
                    });
                    menu.show();

                    break;
                case 1:
                    listener.applyFilter(currentIndex);
                    break;
                case 2:
                    // The flag is set before the dialog opens, so it stays true even if the user
                    // dismisses the dialog without choosing.
                    ImageStore.isCropping = true;
                    AlertDialog.Builder addImgBuilder = new AlertDialog.Builder(getActivity());
                    addImgBuilder.setMessage("How do you want to add a picture?").setPositiveButton("Open Gallery", addDialogListener)
                            .setNegativeButton("Open Camera", addDialogListener);
                    final AlertDialog alertAddImage = addImgBuilder.create();
                    // Requested before show, because window features must be set before the
                    // dialog's content is created, and show is what creates it.
                    alertAddImage.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    alertAddImage.getWindow().getAttributes().gravity = Gravity.CENTER;
                    alertAddImage.show();
                    break;
                case 3:
                    AlertDialog.Builder delBuilder = new AlertDialog.Builder(getActivity());
                    delBuilder.setMessage("Do you really want to delete the current picture?").setPositiveButton("Delete", deleteDialogListener)
                            .setNegativeButton("Cancel", deleteDialogListener);
                    final AlertDialog alert = delBuilder.create();
                    alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    alert.getWindow().getAttributes().gravity = Gravity.CENTER;
                    alert.show();
                    break;
                case 4:
                    listener.savePicture(currentIndex);
                    break;
            }
        }
    }

    /**
     * Either choice hides the preview views first. Open Gallery then starts action 5 and Open
     * Camera starts action 4; a dismissal with no button matches no case.
     */
    public DialogInterface.OnClickListener addDialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                switchRightLayout.setVisibility(View.GONE);
                                switchLeftLayout.setVisibility(View.GONE);
                                buttonsLayout.setVisibility(View.GONE);
                                imageSwitcher.setVisibility(View.GONE);
                            } catch (WindowManager.BadTokenException e) {
                            }
                        }
                    });
                    startImageAction(PreviewFragment.this, 5);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                switchRightLayout.setVisibility(View.GONE);
                                switchLeftLayout.setVisibility(View.GONE);
                                buttonsLayout.setVisibility(View.GONE);
                                imageSwitcher.setVisibility(View.GONE);
                            } catch (WindowManager.BadTokenException e) {
                            }
                        }
                    });
                    startImageAction(PreviewFragment.this, 4);
                    break;
            }
        }
    };

    public DialogInterface.OnClickListener deleteDialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // delete the picture from file on the phone
                if (currentIndex < ImageStore.uriStrings.size() && ImageStore.uriStrings.get(currentIndex).contains("content://")) {
                    if (currentIndex < ImageStore.uriStrings.size()) // makes sure that current index is smaller than the array size. Just in case.
                        if (ImageStore.uriStrings.size() != 0) // makes sure that URI string is not zero. Just in case.
                            getActivity().getContentResolver().delete(Uri.parse(ImageStore.uriStrings.get(currentIndex)), null, null);
                } else if (currentIndex < ImageStore.uriStrings.size() && ImageStore.uriStrings.get(currentIndex).contains("file:///")) {
                    if (currentIndex < ImageStore.uriStrings.size()) // makes sure that current index is smaller than the array size. Just in case.
                        if  (ImageStore.uriStrings.size() != 0) { // makes sure that URI string is not zero. Just in case.
                            String imgPath = Uri.parse(ImageStore.uriStrings.get(currentIndex)).getPath();
                            File imgFile = new File(imgPath != null ? imgPath : ImageStore.uriStrings.get(currentIndex));
                            if (imgFile.exists())
                                imgFile.delete();
                        }
                }
                logger.log("readPicture: PreviewFragment_Delete: picture deleted");

                // The entry is removed from each of the four lists that is long enough to hold
                // currentIndex, which keeps the remaining indices aligned. If uriStrings has no
                // entry at currentIndex, no list changes and the view stays as it was.
                if (currentIndex < ImageStore.uriStrings.size()) {
                    if (ImageStore.displayUris.size() != 0 && currentIndex < ImageStore.displayUris.size())
                        ImageStore.displayUris.remove(currentIndex);
                    if (ImageStore.scannedUris.size() != 0 && currentIndex < ImageStore.scannedUris.size())
                        ImageStore.scannedUris.remove(currentIndex);
                    if (ImageStore.croppedUris.size() != 0 && currentIndex < ImageStore.croppedUris.size())
                        ImageStore.croppedUris.remove(currentIndex);
                     if (ImageStore.uriStrings.size() != 0 && currentIndex < ImageStore.uriStrings.size())
                        ImageStore.uriStrings.remove(currentIndex);
                    // Example: deleting index 2 of 4 shows the new index 1, the picture just
                    // before it. Deleting index 0 while pictures remain shows the one that moved
                    // into slot 0. Deleting the last picture queues the runnable and finishes the
                    // activity.
                    if (currentIndex > 0) { // show previous picture
                        currentIndex--;
                        if (!ImageStore.displayUris.isEmpty())
                            imageSwitcher.setImageURI(ImageStore.displayUris.get(currentIndex));
                        else
                            imageSwitcher.setImageURI(ImageStore.scannedUris.get(currentIndex));
                        getActivity().runOnUiThread(new PictureDeletedRunnable(PreviewFragment.this));
                    } else if (currentIndex == 0 && ImageStore.displayUris.size() > 0) {
                        imageSwitcher.setImageURI(ImageStore.displayUris.get(currentIndex));
                    } else { // exit
                        getActivity().runOnUiThread(new LastPictureDeletedRunnable(PreviewFragment.this));
                        getActivity().finish();
                    }
                }
            }
        }
    };

    /**
     * Code 5 opens a multi-select image picker through a chooser with request code 1, after saving
     * "showAd" as false, which onActivityResult sets back to true. Code 4 opens the camera if the
     * CAMERA permission is granted; otherwise, on API 23 and later, it asks for it with request
     * code 200, handled in onRequestPermissionsResult. Both set ScanActivity.finishOnCancel, and
     * any other code does nothing.
     */
    public static void startImageAction(PreviewFragment fragment, int code) {
        if (code == 5) {
            ScanActivity.prefsEditor.putBoolean("showAd", false);
            // commit writes the preference synchronously, so the value is stored before the picker
            // opens.
            ScanActivity.prefsEditor.commit();
            ScanActivity.finishOnCancel = true;

            Intent i = new Intent();
            i.setType("image/*");
            i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            i.setAction(Intent.ACTION_GET_CONTENT);

            // resolveActivity returns null when no app can handle the intent; then no picker opens
            // and no message is shown.
            if (i.resolveActivity(fragment.getActivity().getPackageManager()) != null) {
                fragment.getActivity().startActivityForResult(Intent.createChooser(i, "Select Picture"), 1);
            }
        } else if (code == 4) {
            ScanActivity.finishOnCancel = true;

            if (ContextCompat.checkSelfPermission(fragment.getActivity(),
                    Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED) {
                fragment.openCamera();
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    fragment.requestPermissions(new String[]{Manifest.permission.CAMERA}, 200);
                }
            }
        }
    }

    /**
     * Builds a path named "IMG_" plus a yyyyMMdd_HHmmss timestamp with ".jpg" in the app's private
     * files directory, and stores it in ScanActivity.lastImagePath. The file itself is not created
     * here, so the logged exists flag is false unless a file with that name is already there. Two
     * calls within the same second produce the same name.
     */
    public final File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "IMG_" + timeStamp;
        File image = new File(getActivity().getFilesDir(), imageFileName + ".jpg");
        logger.logFlag("readPicture: image file created?", image.exists());

        ScanActivity.lastImagePath = image.getAbsolutePath();

        return image;
    }

    /**
     * Prepares a target file and its FileProvider content URI, then starts OpenCvCameraActivity
     * with request code 2. If the file cannot be made, the error is logged and the camera is not
     * started. The intent carries no extras; the path and URI are left in ScanActivity's static
     * fields.
     */
    public final void openCamera() {
        Intent i = new Intent(getActivity(), OpenCvCameraActivity.class);
        if (i.resolveActivity(getActivity().getPackageManager()) != null) {
            // Create the file where the photo should go
            photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the file
                logger.log("readPicture: PreviewFragment_selectPicture: error while accessing camera");
                ex.printStackTrace();
                logger.logException(ex);
            }

            // Continue only if the File was successfully created
            if (photoFile != null) {
                try {
                    // The authority must match a provider declared for the app. getUriForFile
                    // throws IllegalArgumentException for a file outside its configured paths,
                    // which the catch below logs.
                    ScanActivity.cameraImageUri = FileProvider.getUriForFile(getActivity(),
                            "de.zallarex.document.qrcode.scanner.fileprovider",
                            photoFile);
                    logger.logFlag("readPicture: photo path created", ScanActivity.lastImagePath != null);

                    getActivity().startActivityForResult(i, 2);
                    logger.log("readPicture: PreviewFragment_selectPicture: starting camera activity for result");
                } catch (Exception e) {
                    logger.log("readPicture: PreviewFragment_selectPicture: an error occurred during opening camera");
                    logger.logException(e);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every returning result sets "showAd" back to true, undoing the false written before the
        // gallery picker opened.
        ScanActivity.prefsEditor.putBoolean("showAd", true);
        ScanActivity.prefsEditor.commit();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 200: {
                // Only the first entry is checked, since code 200 requests only CAMERA. An
                // interrupted request delivers empty arrays and counts as denied.
                if (grantResults.length > 0 && permissions[0].equals(Manifest.permission.CAMERA) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    openCamera();
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            try{
                                Toast.makeText(getActivity(), "Permission Granted", Toast.LENGTH_SHORT).show();
                            } catch (WindowManager.BadTokenException e) {
                            }
                        }
                    });
                } else {
                    // Explain to the user that the feature is unavailable because
                    // the features requires a permission that the user has denied.
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            try{
                                // "Try again" asks again through the activity rather than the
                                // fragment, with the same request code 200.
                                new AlertDialog.Builder(getActivity())
                                    .setMessage(getResources().getString(R.string.permission_camera_documents_denied_msg))
                                    .setPositiveButton("Try again", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 200);
                                        }
                                    })
                                    .setNegativeButton("Cancel", null)
                                    .create().show();
                            } catch (WindowManager.BadTokenException e) {
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Only the x positions at ACTION_DOWN and ACTION_UP are compared. Any leftward move advances
     * and anything else goes back, including a tap with no movement. For example, down at 500 and
     * up at 300 shows the next picture if there is one. Returning true consumes ACTION_DOWN, which
     * is needed for ACTION_UP to reach this listener.
     */
    @Override
    public boolean onTouch(View arg0, MotionEvent touchevent) {
        if (touchevent.getAction() == MotionEvent.ACTION_DOWN) {
            touchStartX = touchevent.getX();
        }
        if (touchevent.getAction() == MotionEvent.ACTION_UP) {
            float currentX = touchevent.getX();

            // next image when swiping to left; previous when right
            if (touchStartX > currentX) {
                // The bound comes from the display list, so the last picture stays on screen when
                // swiping past it.
                if (currentIndex + 1 < ImageStore.displayUris.size()) {
                    currentIndex++;
                    if (!ImageStore.displayUris.isEmpty())
                        imageSwitcher.setImageURI(ImageStore.displayUris.get(currentIndex));
                    else
                        imageSwitcher.setImageURI(ImageStore.scannedUris.get(currentIndex));
                }
            } else {
                if (currentIndex > 0) {
                    currentIndex--;
                    if (!ImageStore.displayUris.isEmpty())
                        imageSwitcher.setImageURI(ImageStore.displayUris.get(currentIndex));
                    else
                        imageSwitcher.setImageURI(ImageStore.scannedUris.get(currentIndex));
                }
            }
        }
        return true;
    }
}
