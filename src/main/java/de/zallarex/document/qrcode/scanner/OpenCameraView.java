/*
 * Extends OpenCV's camera preview view with direct control of its legacy android.hardware.Camera:
 * it reads and sets the colour effect and preview size, and takes one still photo. takePicture
 * records the target path and the calling activity, then the camera calls onPictureTaken on this
 * object. That callback restarts the preview, rotates the JPEG, writes it to the path, finishes
 * the activity with a result and sets the static OpenCvCameraActivity.cameraReady flag again. The
 * effect and resolution getters and setEffect dereference mCamera, so they need a connected
 * camera.
 */
package de.zallarex.document.qrcode.scanner;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.opencv.android.JavaCameraView;

import logging.AppLogger;

public class OpenCameraView extends JavaCameraView implements Camera.PictureCallback {
    public AppLogger logger;

    /**
     * Both are set by takePicture and read by onPictureTaken, so they must stay valid until that
     * asynchronous callback arrives.
     */
    public String mPictureFileName;
    public Activity callerActivity;
    private final String logTag = "readPicture";

    public OpenCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        logger = AppLogger.getInstance();
    }

    public void releaseCamera() {
        if (mCamera != null) {
            Log.d(logTag, "Camera is not null. Release");
            mCamera.release();
        }
    }

    public String getEffect() {
        Camera.Parameters params = mCamera.getParameters();
        return params.getColorEffect();
    }

    public List<String> getEffectList() {
        return mCamera.getParameters().getSupportedColorEffects();
    }

    public Camera.Size getResolution() {
        Camera.Parameters params = mCamera.getParameters();
        return params.getPreviewSize();
    }

    public List<Camera.Size> getResolutionList() {
        return mCamera.getParameters().getSupportedPreviewSizes();
    }

    public void takePicture(final String fileName, Activity activity) {
        Log.d(logTag, "OpenCameraView_takePicture: Taking Picture");
        logger.log(logTag + ": OpenCameraView_takePicture: Taking Picture");
        try {
            mPictureFileName = fileName;
            // this is also the preview-frame handler inherited from JavaCameraView. Passing it as
            // the last takePicture argument makes onPictureTaken receive the JPEG bytes; no
            // shutter or raw callbacks are given.
            mCamera.setPreviewCallback(this);
            callerActivity = activity;
            mCamera.takePicture(null, null, this);
        } catch (NullPointerException e) {
            e.printStackTrace();
            Log.d(logTag, "OpenCameraView_takePicture: NullPointerExcepctio: " + e);
            logger.log(logTag + ": OpenCameraView_takePicture: NullPointerExcepctio: " + e);
        }
    }

    public void onPictureTaken(byte[] data, Camera camera) {
        Log.d(logTag, "OpenCameraView_onPictureTaken: Saving a bitmap to file");
        logger.log(logTag + ": OpenCameraView_onPictureTaken: Saving a bitmap to file");
        // The legacy camera stops its preview after a capture, so the preview is restarted and the
        // frame handler registered again so that OpenCV keeps receiving frames.
        mCamera.startPreview();
        mCamera.setPreviewCallback(this);

        Bitmap picture = BitmapFactory.decodeByteArray(data, 0, data.length);

        Uri selectedImage = Uri.parse(mPictureFileName);

        Log.d(logTag, "OpenCameraView_onPictureTaken: selectedImage: " + selectedImage);
        logger.log(logTag + ": OpenCameraView_onPictureTaken: selectedImage: " + selectedImage);

        Matrix matrix = new Matrix();
        // Rotating by 90° clockwise through createBitmap swaps width and height, so a 4000×3000
        // capture becomes 3000×4000.
        matrix.postRotate(90);

        picture = Bitmap.createBitmap(picture, 0, 0, picture.getWidth(),
                picture.getHeight(), matrix, true);

        boolean saved = false;
        try {
            // mPictureFileName is written as a plain file path; the Uri above is only logged. A
            // failed write is logged, and the caller gets RESULT_CANCELED.
            FileOutputStream out = new FileOutputStream(mPictureFileName);
            // compress returns false when encoding fails, which also leads to RESULT_CANCELED. 80
            // is the quality on the 0–100 JPEG scale.
            saved = picture.compress(Bitmap.CompressFormat.JPEG, 80, out);

            out.close();
            Log.d(logTag, "OpenCameraView_onPictureTaken: picture saved");
        } catch (IOException e) {
            saved = false;
            Log.d(logTag, "OpenCameraView_onPictureTaken: Exception in photoCallback", e);
            logger.log(logTag + ": OpenCameraView_onPictureTaken: Exception in photoCallback");
            logger.logException(e);
        }

        if (callerActivity != null) {
            callerActivity.setResult(saved ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
            Log.d(logTag, "OpenCameraView_onPictureTaken: setting result");
            callerActivity.finish();
        }

        // Setting the static flag lets OpenCvCameraActivity accept the next shutter press.
        OpenCvCameraActivity.cameraReady = true;
    }

    public void setEffect(String effect) {
        Camera.Parameters params = mCamera.getParameters();
        params.setColorEffect(effect);
        mCamera.setParameters(params);
    }

    public void setResolution(Camera.Size resolution) {
        disconnectCamera();
        // The OpenCV base uses mMaxWidth and mMaxHeight as the upper bound when it picks a frame
        // size on connect, so the limits must change between disconnect and reconnect.
        mMaxHeight = resolution.height;
        mMaxWidth = resolution.width;
        connectCamera(getWidth(), getHeight());
    }
}
