/*
 * Lays a single SurfaceView over the whole view and starts the camera source on it once two
 * conditions are met. The activity sets cameraSource and startRequested and calls startIfReady.
 * SurfaceCallback sets surfaceAvailable and retries the start when the surface appears, so
 * whichever event comes second triggers the start.
 */
package de.zallarex.document.qrcode.scanner.barcodereader.ui.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;

/**
 * Shows the camera picture in a SurfaceView. The camera source starts once both a start was
 * requested (startRequested, set by the activity) and the surface exists.
 */
public class CameraSourcePreview extends ViewGroup {
    public final SurfaceView surfaceView;
    public m6.CameraSource cameraSource;
    public boolean startRequested;
    public boolean surfaceAvailable;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceCallback());
        addView(surfaceView);
    }

    /**
     * Does nothing until all three conditions hold. If start throws, startRequested stays true, so
     * the next surfaceCreated retries; after a successful start it is cleared, so a recreated
     * surface does not start the camera again through this path.
     */
    public void startIfReady() throws IOException {
        if (startRequested && surfaceAvailable && cameraSource != null) {
            cameraSource.start(surfaceView.getHolder());
            startRequested = false;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The surface fills the view in its own coordinates: bounds 0..1080 by 200..2000 give a
        // 1080 by 1800 surface at 0,0.
        surfaceView.layout(0, 0, right - left, bottom - top);
    }

    /** Starts a requested camera when the surface appears; a gone surface can't show it. */
    public class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            surfaceAvailable = true;
            try {
                startIfReady();
            } catch (IOException e) {
                Log.e("CameraSourcePreview", "Could not start camera source.", e);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Only the flag is cleared; the camera source is not touched here.
            surfaceAvailable = false;
        }
    }
}
