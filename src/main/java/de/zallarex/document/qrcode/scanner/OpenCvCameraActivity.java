/*
 * Runs a full-screen OpenCV camera preview that outlines the largest four-cornered shape found in
 * each frame, and takes a still photo when the button is pressed. Frames arrive through the
 * CvCameraViewListener2 callbacks. onCameraViewStarted allocates matrices and opens the shutter
 * gate; onCameraFrame blurs, edge-detects and searches contours, then returns the colour frame
 * with the winner drawn in green. The static cameraReady flag gates photos: it is set when the
 * view starts and again by OpenCameraView after a photo, and cleared after each accepted press.
 * Pause and destroy stop the view and release the camera, and resume enables it again.
 */
package de.zallarex.document.qrcode.scanner;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import org.opencv.android.CameraBridgeViewBase;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

import logging.AppLogger;

public class OpenCvCameraActivity extends BaseActivity implements CameraBridgeViewBase.CvCameraViewListener2 {
    public OpenCameraView cameraView;
    public Mat rgba;
    public Mat gray;
    public Mat canny;
    public Mat cannyEdges;
    public List<MatOfPoint> contours;
    public Activity activity;
    public String imagePath;
    /**
     * Because it is static, OpenCameraView can reopen the gate without a reference to this
     * activity.
     */
    public static boolean cameraReady;
    public AppLogger logger;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the display on while the preview runs.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_open_cvcamera);

        logger = AppLogger.getInstance();

        activity = this;

        LinearLayout takePicture_ln = findViewById(R.id.take_picture_ln);

        // Start cameraView

        cameraView = findViewById(R.id.camera_view);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    cameraView.setVisibility(View.VISIBLE);
                } catch (WindowManager.BadTokenException ignored) {
                }
            }
        });
        cameraView.setCvCameraViewListener(this);
        cameraView.disableFpsMeter();
        cameraView.enableView();
        // The OpenCV base connects the camera only after enableView and setCameraPermissionGranted
        // have both been called and its surface exists.
        cameraView.setCameraPermissionGranted();

        takePicture_ln.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


//                The file path at which the picture will be saved
                imagePath = ScanActivity.lastImagePath;
                if (contours != null) {
                    // onCameraFrame replaces the field with a new list on the next frame.
                    contours.clear(); // Clear detected contours list
                }
//                Take a picture
                if (cameraReady) {
                    cameraView.takePicture(imagePath, activity);

                    runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                Toast.makeText(OpenCvCameraActivity.this, OpenCvCameraActivity.this.getResources().getString(R.string.msg_taking_photo), Toast.LENGTH_SHORT).show();
                            } catch (WindowManager.BadTokenException ignored) {

                            }
                        }
                    });

                    // Closing the gate right after the request means repeated taps do nothing
                    // until onPictureTaken sets it again.
                    cameraReady = false;
                }
            }
        });

    }

    public void onCameraViewStarted(int width, int height) {
        // These are allocated at the preview's frame size. onCameraFrame later points rgba and
        // gray at the frame's own matrices.
        rgba = new Mat(height, width, CvType.CV_8UC4);
        gray = new Mat(height, width, CvType.CV_8UC4);
        canny = new Mat(height, width, CvType.CV_8UC4);
        cannyEdges = new Mat(height, width, CvType.CV_8UC4);
        contours = new ArrayList<>();
        // The first photo is allowed only once frames can start arriving.
        cameraReady = true;
    }

    public void onCameraViewStopped() {
        // Frees the matrices' native memory and the camera when the preview stops.
        rgba.release();
        gray.release();
        canny.release();
        cannyEdges.release();
        cameraView.releaseCamera();
    }

    public Mat onCameraFrame(CameraBridgeViewBase.CvCameraViewFrame inputFrame) {

        rgba = inputFrame.rgba();
        gray = inputFrame.gray();

        // The 5×5 Gaussian blur derives its sigma from the kernel size because sigma is 0, and it
        // smooths noise before Canny. 70 and 100 are Canny's low and high hysteresis thresholds.
        Imgproc.GaussianBlur(gray, gray, new Size(5, 5), 0);
        Imgproc.Canny(gray, cannyEdges, 70, 100);

        try {
            canny = cannyEdges.clone();
            // The frame thread fills its own list; the picture button may clear the field's list
            // at any time, so the field gets this one only once the frame is done with it.
            List<MatOfPoint> contours = new ArrayList<>();
            Mat hierarchy = new Mat();
            // RETR_LIST returns every contour without nesting, and CHAIN_APPROX_SIMPLE keeps only
            // the end points of straight runs.
            Imgproc.findContours(canny, contours, hierarchy, Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);
            MatOfPoint2f approx = new MatOfPoint2f();
            double maxArea = 0;
            int maxId = -1;
            List<MatOfPoint> finalContours = new ArrayList();

            if (contours != null) {
                for (int idx = 0; idx < contours.size(); idx++) {
                    MatOfPoint contour = contours.get(idx);
                    double area = Imgproc.contourArea(contour);
                    // Only a contour larger than the best so far is approximated, with a tolerance
                    // of 2% of its closed perimeter. It becomes the best only with exactly four
                    // vertices and an area above 250. Example with areas in order 300 (4
                    // vertices), 1000 (5) and 800 (4): 300 wins first, 1000 is rejected and
                    // maxArea stays 300, then 800 wins, so index 2 is drawn.
                    if (maxArea < area) {
                        MatOfPoint2f contourPoint2f = new MatOfPoint2f(contour.toArray());
                        //approximates given contour
                        Imgproc.approxPolyDP(contourPoint2f, approx, 0.02 * Imgproc.arcLength(contourPoint2f, true), true);
                        contourPoint2f.release();
                        //check if the given contour is a rectangle or not
                        if (approx.total() == 4 && area > 250) {
                            maxArea = area;
                            maxId = idx;
                            finalContours.add(contour);
                        }
                    }
                }
            } else {
                //create toast in main thread as this function computes in background , not possible otherwise

                runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            Toast.makeText(OpenCvCameraActivity.this, "An error occured while detecting a document", Toast.LENGTH_SHORT);
                        } catch (WindowManager.BadTokenException ignored) {

                        }
                    }
                });
                logger.log("readPicture: OpenCvCameraActivity_onCameraFrame: no saved files detected");
                finish();
            }
            if (maxId != -1) {
                // Only the winning contour is drawn, 2 pixels wide, onto the colour frame. The
                // frame is RGBA, so Scalar(0,255,0) shows as green.
                Imgproc.drawContours(rgba, contours, maxId, new Scalar(0, 255, 0), 2);
            }

            finalContours.clear(); //clearing the value before next loop
            // Native memory of this frame's matrices is freed at once, not left to the collector.
            for (MatOfPoint contour : contours) {
                contour.release();
            }
            hierarchy.release();
            approx.release();
            canny.release();
            this.contours = contours;

        } catch (NullPointerException e) {
            logger.log("Nullpointerexception when trying to detect rectangle: " + e);
            logger.logException(e);
        }


        // The returned matrix is what the view displays for this frame.
        return rgba;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (cameraView != null) {
            // Frame delivery stops before the camera is released.
            cameraView.disableView();
            cameraView.releaseCamera();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (cameraView != null) {
            cameraView.disableView();
            cameraView.releaseCamera();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // enableView reconnects the camera released in onPause.
        cameraView.enableView();
    }
}
