/*
 * Owns an android.hardware.Camera for barcode scanning and feeds its preview frames to a vision
 * Detector. Callers fill the public settings and frameProcessor before start. start picks the
 * camera by facing, chooses the closest preview size and fps range, sets NV21 output, any
 * supported focus and flash mode and the display rotation, then queues four callback buffers.
 * PreviewCallback passes each filled buffer to FrameProcessor, which keeps only the newest frame
 * and runs the detector on its own thread. stop undoes start and can be followed by another start,
 * while release also frees the detector.
 */
package m6;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Runs the camera for the barcode scanner: BarcodeCaptureActivity sets the fields, start opens
 * the camera on the preview surface, and each preview frame goes through frameProcessor to the
 * detector on a processing thread.
 */
public class CameraSource {
    public Context context;
    public Activity activity;
    /** Camera.CameraInfo.CAMERA_FACING_BACK or CAMERA_FACING_FRONT. */
    public int facing;
    /**
     * Wanted preview size in pixels; start uses the supported size with the smallest summed
     * difference in width and height.
     */
    public int requestedPreviewWidth;
    public int requestedPreviewHeight;
    /**
     * Wanted frames per second, for example 15.0f, which is compared with the camera's ranges as
     * 15000.
     */
    public float requestedFps;
    /** Camera.Parameters focus/flash mode, or null to leave the camera's own. */
    public String focusMode;
    public String flashMode;
    /**
     * Must be set before start, which runs it on the processing thread and calls setActive on it
     * without a null check.
     */
    public FrameProcessor frameProcessor;

    /**
     * Non-null only between a successful start and stop; start returns early while it is set.
     */
    public Camera camera;
    /**
     * The size actually chosen; FrameProcessor also uses it for each frame's dimensions.
     */
    public Camera.Size previewSize;
    public Thread processingThread;

    /** BarcodeCaptureActivity passes null; nothing comes through this argument. */
    public CameraSource(Void unused) {
    }

    /** Opens the camera, shows its preview on the holder and starts handing frames on. */
    public synchronized CameraSource start(SurfaceHolder holder) throws IOException {
        // A second start while running keeps the current camera and ignores the new holder.
        if (camera != null) {
            return this;
        }
        int cameraId = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Takes the first camera whose facing matches; cameraId stays -1 when none does.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                cameraId = i;
                break;
            }
        }
        if (cameraId == -1) {
            throw new IOException("Could not find requested camera.");
        }
        Camera newCamera;
        try {
            // Camera.open throws RuntimeException when the camera is in use or unavailable; it is
            // wrapped so callers handle a single IOException type.
            newCamera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            throw new IOException("Could not open camera " + cameraId, e);
        }
        Camera.Parameters parameters = newCamera.getParameters();
        // Falls back to the camera's current preview size when no supported list is reported.
        previewSize = closestSize(parameters.getSupportedPreviewSizes(), parameters.getPreviewSize());
        parameters.setPreviewSize(previewSize.width, previewSize.height);
        int[] fpsRange = closestFpsRange(parameters.getSupportedPreviewFpsRange());
        // When the camera reports no ranges, none is set and the camera keeps its default.
        if (fpsRange != null) {
            parameters.setPreviewFpsRange(fpsRange[0], fpsRange[1]);
        }
        // NV21 matches the format FrameProcessor declares for every frame, so the two must change
        // together.
        parameters.setPreviewFormat(ImageFormat.NV21);
        List<String> focusModes = parameters.getSupportedFocusModes();
        // A mode is applied only if the camera lists it, so an unsupported request is skipped
        // instead of making setParameters fail.
        if (focusMode != null && focusModes != null && focusModes.contains(focusMode)) {
            parameters.setFocusMode(focusMode);
        }
        List<String> flashModes = parameters.getSupportedFlashModes();
        if (flashMode != null && flashModes != null && flashModes.contains(flashMode)) {
            parameters.setFlashMode(flashMode);
        }
        newCamera.setParameters(parameters);
        newCamera.setDisplayOrientation(displayOrientation(info));

        // With-buffer callbacks deliver frames only into buffers added through addCallbackBuffer,
        // so the loop below must supply them before the preview starts.
        newCamera.setPreviewCallbackWithBuffer(new PreviewCallback());
        // NV21 uses 12 bits per pixel: 1280 by 720 gives 1280*720*12/8 + 1 = 1382401 bytes.
        int bufferSize = previewSize.width * previewSize.height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8 + 1;
        // Four buffers let the camera keep filling frames while one waits in pendingFrameData and
        // one is in the detector.
        for (int i = 0; i < 4; i++) {
            newCamera.addCallbackBuffer(new byte[bufferSize]);
        }
        newCamera.setPreviewDisplay(holder);
        newCamera.startPreview();
        // Assigned only once the preview is running, so start's early return sees a fully set up
        // camera.
        camera = newCamera;

        // A new thread on every start, because a Thread can be started only once.
        processingThread = new Thread(frameProcessor, "barcode-frames");
        // Re-activated before the thread starts, because stop leaves the processor inactive and
        // run would otherwise return at once.
        frameProcessor.setActive(true);
        processingThread.start();
        return this;
    }

    /** Stops the preview and the processing thread and frees the camera; start may follow. */
    public synchronized void stop() {
        // Clearing active wakes the processing loop so that it returns and the join below can
        // finish.
        if (frameProcessor != null) {
            frameProcessor.setActive(false);
        }
        // The processing thread itself may get here (a detection finishing the activity).
        if (processingThread != null && processingThread != Thread.currentThread()) {
            try {
                // Waits for any detector call in progress to end before the camera and its buffers
                // go away.
                processingThread.join();
            } catch (InterruptedException e) {
                Log.d("CameraSource", "Frame processing thread interrupted on stop.");
            }
        }
        processingThread = null;
        if (camera != null) {
            camera.stopPreview();
            // Cleared before release so that no more frames reach the processor.
            camera.setPreviewCallbackWithBuffer(null);
            try {
                camera.setPreviewDisplay(null);
            } catch (IOException e) {
                Log.e("CameraSource", "Failed to clear camera preview: " + e);
            }
            // After release the camera is free for other apps, and start must open it again.
            camera.release();
            camera = null;
        }
    }

    /** Stops the camera and releases the detector; the source is done after this. */
    public void release() {
        // Uses the same lock as start and stop, so release cannot interleave with a start on
        // another thread.
        synchronized (this) {
            stop();
            if (frameProcessor != null) {
                frameProcessor.release();
            }
        }
    }

    /**
     * The smallest summed difference wins. For a wanted 1280 by 720, 1280 by 960 (difference 240)
     * beats 1920 by 1080 (difference 1000). Ties keep the earlier size.
     */
    private Camera.Size closestSize(List<Camera.Size> sizes, Camera.Size fallback) {
        Camera.Size best = fallback;
        int bestDiff = Integer.MAX_VALUE;
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                int diff = Math.abs(size.width - requestedPreviewWidth) + Math.abs(size.height - requestedPreviewHeight);
                if (diff < bestDiff) {
                    best = size;
                    bestDiff = diff;
                }
            }
        }
        return best;
    }

    /**
     * Ranges are in thousandths of a frame per second. For 30.0f, wanted is 30000, so [15000,
     * 30000] scores 15000 and [30000, 30000] scores 0 and wins. Returns null when no ranges are
     * reported.
     */
    private int[] closestFpsRange(List<int[]> ranges) {
        int wanted = (int) (requestedFps * 1000.0f);
        int[] best = null;
        int bestDiff = Integer.MAX_VALUE;
        if (ranges != null) {
            for (int[] range : ranges) {
                int diff = Math.abs(wanted - range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX])
                        + Math.abs(wanted - range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
                if (diff < bestDiff) {
                    best = range;
                    bestDiff = diff;
                }
            }
        }
        return best;
    }

    /** The preview rotation that shows the picture upright for the display's rotation. */
    private int displayOrientation(Camera.CameraInfo info) {
        // Rotation 0, any other value, and a missing activity all count as 0 degrees.
        int degrees = 0;
        if (activity != null) {
            switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
                case Surface.ROTATION_90: degrees = 90; break;
                case Surface.ROTATION_180: degrees = 180; break;
                case Surface.ROTATION_270: degrees = 270; break;
            }
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front cameras are mirrored, so the sum is turned back: orientation 270 at display
            // rotation 90 gives (360 - 0) % 360 = 0.
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        // Back camera example: orientation 90 gives 90 with the display at rotation 0 and gives 0
        // at rotation 90.
        return (info.orientation - degrees + 360) % 360;
    }

    /** Hands each preview frame the camera delivers to the frame processor. */
    public class PreviewCallback implements Camera.PreviewCallback {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // Only hands the buffer over and returns, so the callback thread does not wait for the
            // detector.
            frameProcessor.setNextFrame(data, camera);
        }
    }

    /**
     * Runs the detector on the newest preview frame. Frames that come while the detector is busy
     * replace the waiting one, and each used buffer goes back to the camera.
     */
    public class FrameProcessor implements Runnable {
        public final Detector<?> detector;
        /**
         * Guards the pending fields and active; both the camera callback and the processing thread
         * synchronize on it.
         */
        public final Object lock = new Object();
        /**
         * Starts true; stop sets it false and start sets it true again.
         */
        public boolean active = true;
        public byte[] pendingFrameData;
        public Camera pendingCamera;
        /**
         * Counts every frame handed over, including replaced ones, so the frame ids the detector
         * sees can skip numbers.
         */
        public int pendingFrameId;
        /**
         * Timestamps are measured from this processor's creation, not from each start.
         */
        public final long startTimeMillis = SystemClock.elapsedRealtime();

        public FrameProcessor(Detector<?> detector) {
            this.detector = detector;
        }

        public void setActive(boolean active) {
            synchronized (lock) {
                this.active = active;
                lock.notifyAll();
            }
        }

        public void release() {
            detector.release();
        }

        public void setNextFrame(byte[] data, Camera camera) {
            synchronized (lock) {
                // A frame still waiting is dropped and its buffer is returned to the camera, which
                // keeps the four buffers circulating while the detector is slow.
                if (pendingFrameData != null && pendingCamera != null) {
                    pendingCamera.addCallbackBuffer(pendingFrameData);
                }
                pendingFrameData = data;
                pendingCamera = camera;
                pendingFrameId++;
                lock.notifyAll();
            }
        }

        @Override
        public void run() {
            while (true) {
                byte[] data;
                Camera frameCamera;
                Frame frame;
                synchronized (lock) {
                    // The loop protects against spurious wakeups; it wakes on a new frame or when
                    // active changes.
                    while (active && pendingFrameData == null) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    // Deactivation wins over a waiting frame: the thread exits even when data is
                    // pending.
                    if (!active) {
                        return;
                    }
                    data = pendingFrameData;
                    frameCamera = pendingCamera;
                    // Cleared so that setNextFrame does not hand this buffer back to the camera
                    // while the detector still reads it.
                    pendingFrameData = null;
                    frame = new Frame.Builder()
                            .setImageData(ByteBuffer.wrap(data), previewSize.width, previewSize.height, ImageFormat.NV21)
                            .setId(pendingFrameId)
                            .setTimestampMillis(SystemClock.elapsedRealtime() - startTimeMillis)
                            .build();
                }
                try {
                    // The detector runs outside the lock, so new frames can arrive and replace the
                    // pending one in the meantime.
                    detector.receiveFrame(frame);
                } catch (Throwable t) {
                    // Catching Throwable keeps one failing frame from ending the processing
                    // thread.
                    Log.e("CameraSource", "Exception thrown from receiver.", t);
                } finally {
                    if (frameCamera != null) {
                        // The buffer goes back to the camera in every case, and the loop then
                        // waits for the next frame.
                        frameCamera.addCallbackBuffer(data);
                    }
                }
            }
        }
    }
}
