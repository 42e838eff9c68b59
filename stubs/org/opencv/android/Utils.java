// Stand-in for OpenCV's org.opencv.android.Utils (Bitmap <-> Mat). The AAR's copy calls
// Android-only natives; this one copies the pixels in Java and leaves the rest to OpenCV's core.
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class Utils {

    /** Fills mat with the bitmap's pixels as an RGBA CV_8UC4 image of the same size. */
    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        if (bmp == null || mat == null || bmp.isRecycled()) {
            throw new IllegalArgumentException("bitmap and mat must be given, bitmap not recycled");
        }
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] argb = new int[w * h];
        // getPixels gives non-premultiplied colours from a bitmap of any config. OpenCV's
        // bitmapToMat by default copies the raw premultiplied buffer, and only of ARGB_8888 or
        // RGB_565 bitmaps, so translucent pixels come out different here.
        bmp.getPixels(argb, 0, w, 0, 0, w, h);
        byte[] rgba = new byte[argb.length * 4];
        for (int i = 0; i < argb.length; i++) {
            int c = argb[i];
            rgba[i * 4] = (byte) (c >> 16);
            rgba[i * 4 + 1] = (byte) (c >> 8);
            rgba[i * 4 + 2] = (byte) c;
            rgba[i * 4 + 3] = (byte) (c >>> 24);
        }
        mat.create(h, w, CvType.CV_8UC4);
        mat.put(0, 0, rgba);
    }

    /** Writes a CV_8UC1, CV_8UC3 (RGB) or CV_8UC4 (RGBA) mat into a bitmap of the same size. */
    public static void matToBitmap(Mat mat, Bitmap bmp) {
        if (bmp == null || mat == null || bmp.isRecycled()
                || mat.cols() != bmp.getWidth() || mat.rows() != bmp.getHeight()) {
            throw new IllegalArgumentException("mat and bitmap must have the same size");
        }
        Mat rgbaMat = new Mat();
        if (mat.type() == CvType.CV_8UC1) {
            Imgproc.cvtColor(mat, rgbaMat, Imgproc.COLOR_GRAY2RGBA);
        } else if (mat.type() == CvType.CV_8UC3) {
            Imgproc.cvtColor(mat, rgbaMat, Imgproc.COLOR_RGB2RGBA);
        } else if (mat.type() == CvType.CV_8UC4) {
            mat.copyTo(rgbaMat);
        } else {
            throw new IllegalArgumentException("mat must be CV_8UC1, CV_8UC3 or CV_8UC4");
        }
        int w = mat.cols(), h = mat.rows();
        byte[] rgba = new byte[w * h * 4];
        rgbaMat.get(0, 0, rgba);
        rgbaMat.release();
        int[] argb = new int[w * h];
        for (int i = 0; i < argb.length; i++) {
            argb[i] = (rgba[i * 4 + 3] & 0xff) << 24 | (rgba[i * 4] & 0xff) << 16
                    | (rgba[i * 4 + 1] & 0xff) << 8 | (rgba[i * 4 + 2] & 0xff);
        }
        if (bmp.isMutable()) {
            // setPixels premultiplies the colours it is given, whereas OpenCV's matToBitmap by
            // default writes the RGBA bytes into the bitmap unchanged.
            bmp.setPixels(argb, 0, w, 0, 0, w, h);
        } else {
            // OpenCV writes into immutable bitmaps too (decoded pictures are immutable).
            Bitmap converted = Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888).copy(bmp.getConfig(), false);
            java.nio.ByteBuffer pixels = java.nio.ByteBuffer.allocate(converted.getByteCount());
            converted.copyPixelsToBuffer(pixels);
            pixels.rewind();
            bmp.copyPixelsFromBuffer(pixels);
        }
    }
}
