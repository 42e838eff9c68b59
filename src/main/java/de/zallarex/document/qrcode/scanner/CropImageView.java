/*
 * Shows an image with a movable four-corner crop outline: the area outside the quadrilateral is
 * darkened, each corner gets a round handle, and a drag moves a grabbed corner only while the four
 * corners still form a convex shape. Corners are kept in view pixels. setPoints maps incoming
 * image coordinates into the view with the image matrix, and getPoints reorders the corners by
 * position and maps them back with the inverse matrix. onSizeChanged or setPoints must set the
 * corners before the first draw or touch, because onDraw and onTouchEvent read them without null
 * checks. On Android P and later a platform Magnifier follows the dragged corner; older versions
 * draw their own zoom circle from a shader bitmap that is rebuilt on every touch event.
 */
package de.zallarex.document.qrcode.scanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Magnifier;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import app.scan.ui.CropFragment;

public class CropImageView extends AppCompatImageView {

    public Paint outlinePaint, overlayPaint, handlePaint, edgePaint, magnifierPaint, magnifierBorderPaint;
    public Path cropPath, overlayPath;
    /**
     * The corners are in view pixels. The drag logic compares activePoint to them by identity, so
     * activePoint must hold the very PointF object of a corner. touchPoint is the last finger
     * position and is used only for the zoom circle below P.
     */
    public PointF topLeft, topRight, bottomRight, bottomLeft, touchPoint, activePoint;
    public boolean isMagnifying;
    public CropImageView viewRef;
    public Magnifier magnifier;
    /**
     * shader, magnifierMatrix and scaledImage serve only the self-drawn zoom below P; on P and
     * later they stay null.
     */
    public BitmapShader shader;
    public Matrix magnifierMatrix;
    public Bitmap scaledImage;

    public CropImageView(final Context context, AttributeSet attrs) {
        super(context, attrs);

        // Paint for dark overlay
        this.overlayPaint = new Paint();
        // Alpha 0x80 makes the overlay about half-transparent black, so the image stays visible
        // outside the crop area.
        overlayPaint.setColor(0x80000000);

        // Paints for the crop outline and the corner handles
        this.outlinePaint = new Paint();
        outlinePaint.setColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
        outlinePaint.setAntiAlias(true);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(8);
        this.edgePaint = new Paint();
        edgePaint.setColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
        edgePaint.setAntiAlias(true);
        edgePaint.setStyle(Paint.Style.STROKE);
        edgePaint.setStrokeWidth(8);
        // handlePaint fills its shapes, so its stroke width has no effect on the filled handle
        // wedges.
        this.handlePaint = new Paint();
        handlePaint.setColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
        handlePaint.setAntiAlias(true);
        handlePaint.setStyle(Paint.Style.FILL);
        handlePaint.setStrokeWidth(8);

        this.cropPath = new Path();
        this.overlayPath = new Path();

        this.viewRef = this;

        // On P and later the platform Magnifier zooms the view itself. Below P, onTouchEvent and
        // onDraw use the matrix, touch point and paints created here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // build magnifier (if android version is new enough)
            this.magnifier = new Magnifier(viewRef);
        } else {
            this.magnifierMatrix = new Matrix();
            this.touchPoint = new PointF();
            this.magnifierPaint = new Paint();
            this.magnifierBorderPaint = new Paint();
            magnifierBorderPaint.setColor(Color.BLACK);
        }
    }

    // how does it work?
    // - 4 corner points are set (on screen/in view)
    // - corners define area shaded in transparent black
    // - draw circles at corners and lines for edges
    // - upon touch, check for a nearby corner
    // - while moving, check if any lines would be crossed
    // - only if no lines are crossed, move the corner point

    public final float cross(PointF p1, PointF p2) {
        // This is the z part of the 3D cross product. For example, (1,0) with (0,1) gives 1,
        // swapping the two gives -1, and zero means the vectors are parallel. isInsideQuad divides
        // two of these to find where lines meet.
        return p1.x * p2.y - p1.y * p2.x;
    }

    public final PointF mapToView(PointF p) {
        // The image matrix maps drawable pixels to view pixels, so this turns image coordinates
        // into on-screen positions.
        Matrix viewMatrix = getImageMatrix();
        return transformPoint(p, viewMatrix);
    }

    // Checks whether the diagonals p-b and a-c cross each other, i.e. the corners p, a, b, c still form a convex quadrilateral
    public final boolean isInsideQuad(PointF p, PointF a, PointF b, PointF c) {
        PointF ac = subtractPoints(a, c);
        PointF bp = subtractPoints(p, b);
        double cacb = cross(ac, bp);
        // Solving c + s·(a−c) = b + t·(p−b) gives s, the fraction along c→a, and t, the fraction
        // along b→p, where the two diagonal lines meet; both in [0,1] means the segments really
        // cross. Example: square p(0,0), a(10,0), b(10,10), c(0,10) gives cacb = −200 and both
        // numerators −100, so s = t = 0.5 and the result is true. Moving p to (20,20) gives cacb =
        // 200 and t = −0.5, so the result is false.
        double s = cross(subtractPoints(b, c), bp) / cacb;
        double t = cross(subtractPoints(b, c), ac) / cacb;
        return !(s < 0.0 || s > 1.0 || t < 0.0 || t > 1.0);
    }

    public final PointF transformPoint(PointF p, Matrix matrix) {
        // The result is a fresh PointF, so the input is left unchanged and the result shares no
        // object with any corner.
        float[] pts = new float[]{p.x, p.y};
        matrix.mapPoints(pts);
        return new PointF(pts[0], pts[1]);
    }

    public final void initCropPoints() {
        RectF croppingRect = new RectF();
        float left, right, top, bottom;
        // The default crop is the view inset by 100 pixels on each side. A 1080×1920 view gives
        // (100,100), (980,100), (980,1820) and (100,1820). It reads getWidth and getHeight, so it
        // only yields this rectangle after layout, and a view narrower than 200 pixels gets right
        // < left.
        left = 100f;
        top = 100f;
        right = getWidth() - 100f;
        bottom = getHeight() - 100f;

        croppingRect.left = left;
        croppingRect.right = right;
        croppingRect.bottom = bottom;
        croppingRect.top = top;

        // Corners are ordered TL, TR, BR, BL, the same order getPoints returns and setPoints
        // reads.
        float[] corners = {croppingRect.left, croppingRect.top,
                croppingRect.right, croppingRect.top,
                croppingRect.right, croppingRect.bottom,
                croppingRect.left, croppingRect.bottom
        };

        this.topLeft = new PointF(corners[0], corners[1]);
        this.topRight = new PointF(corners[2], corners[3]);
        this.bottomRight = new PointF(corners[4], corners[5]);
        this.bottomLeft = new PointF(corners[6], corners[7]);
    }

    /**
     * @return the crop points as they are in the original image
     */
    public List<PointF> getPoints() {
        List<PointF> cropPoints = new ArrayList<>();
        cropPoints.add(this.topLeft);
        cropPoints.add(this.topRight);
        cropPoints.add(this.bottomRight);
        cropPoints.add(this.bottomLeft);

        // enforce correct order

        float centerX = 0;
        float centerY = 0;

        for (PointF point : cropPoints) {
            centerX += point.x;
            centerY += point.y;
        }

        // get center of points
        centerX = centerX / 4;
        centerY = centerY / 4;

        PointF tl = null, tr = null, br = null, bl = null;

        for (PointF point : cropPoints) {
            // Each corner goes to the quadrant it lies in. If two corners share a quadrant, the
            // later one overwrites the earlier, and another slot stays null.
            if (point.x <= centerX && point.y <= centerY) tl = point;
            else if (point.x > centerX && point.y <= centerY) tr = point;
            else if (point.x <= centerX && point.y > centerY) bl = point;
            else if (point.x > centerX && point.y > centerY) br = point;
        }

        // if any point is left as null, try to assign it any that differ from the others
        if (tl == null || tr == null || bl == null || br == null) {
            // Each null slot takes the first point not already held by another slot. Example:
            // (0,0), (10,0), (10,10), (12,5) have centroid (8,3.75). (12,5) overwrites (10,10) as
            // br, bl stays null, and this pass sets bl = (10,10), since (10,10) no longer equals
            // br.
            for (PointF point : cropPoints) {
                if (tl == null && point != tr && point != bl && point != br) tl = point;
                else if (tr == null && point != tl && point != bl && point != br) tr = point;
                else if (bl == null && point != tl && point != tr && point != br) bl = point;
                else if (br == null && point != tl && point != tr && point != bl) br = point;
            }
        }

        // assign everything correctly
        this.topLeft = tl;
        this.topRight = tr;
        this.bottomRight = br;
        this.bottomLeft = bl;

        List<PointF> result = new ArrayList<>();

        // The inverse image matrix turns view pixels back into image pixels, in the TL, TR, BR, BL
        // order that setPoints expects.
        result.add(mapToImage(topLeft));
        result.add(mapToImage(topRight));
        result.add(mapToImage(bottomRight));
        result.add(mapToImage(bottomLeft));

        return result;
    }

    public final PointF subtractPoints(PointF a, PointF b) {
        return new PointF(a.x - b.x, a.y - b.y);
    }

    public final PointF mapToImage(PointF p) {
        Matrix inverseViewMatrix = new Matrix();
        // If the image matrix is singular, Matrix.invert returns false and leaves the target
        // untouched, so the mapping falls back to the identity.
        getImageMatrix().invert(inverseViewMatrix);
        return transformPoint(p, inverseViewMatrix);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Reset clears the previous frame's shape before the path is rebuilt from the current
        // corners.
        this.cropPath.reset();
        this.cropPath.setFillType(Path.FillType.EVEN_ODD);
        this.cropPath.moveTo(this.topLeft.x, this.topLeft.y);
        this.cropPath.lineTo(this.topRight.x, this.topRight.y);
        this.cropPath.lineTo(this.bottomRight.x, this.bottomRight.y);
        this.cropPath.lineTo(this.bottomLeft.x, this.bottomLeft.y);
        this.cropPath.close();

        this.overlayPath.reset();
        // With EVEN_ODD, the crop interior is covered twice once cropPath is added into
        // overlayPath, so overlayPaint darkens only the area outside the quadrilateral.
        this.overlayPath.setFillType(Path.FillType.EVEN_ODD);
        this.overlayPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        this.overlayPath.addPath(this.cropPath);

        canvas.drawPath(this.overlayPath, this.overlayPaint);
        canvas.drawPath(this.cropPath, this.outlinePaint);

        // draw rounded edges for the four corners

        final float ROUNDNESS = 30;

        // Each handle is three filled 90° wedges around a corner, a circle of radius 30 with one
        // quarter left out. Angles run clockwise from +x, so for topLeft the missing 0–90 wedge is
        // the lower-right quarter, which points into the crop area. The other corners leave out
        // their inward quarter the same way: bottomLeft 270–360, topRight 90–180, bottomRight
        // 180–270.
        RectF topLeftRoundTL = new RectF(this.topLeft.x - ROUNDNESS, this.topLeft.y - ROUNDNESS, this.topLeft.x + ROUNDNESS, this.topLeft.y + ROUNDNESS);
        canvas.drawArc(topLeftRoundTL, 180, 90, true, this.handlePaint);
        canvas.drawArc(topLeftRoundTL, 90, 90, true, this.handlePaint);
        canvas.drawArc(topLeftRoundTL, 270, 90, true, this.handlePaint);

        RectF bottomLeftRoundTL = new RectF(this.bottomLeft.x - ROUNDNESS, this.bottomLeft.y - ROUNDNESS, this.bottomLeft.x + ROUNDNESS, this.bottomLeft.y + ROUNDNESS);
        canvas.drawArc(bottomLeftRoundTL, 180, 90, true, this.handlePaint);
        canvas.drawArc(bottomLeftRoundTL, 90, 90, true, this.handlePaint);
        canvas.drawArc(bottomLeftRoundTL, 0, 90, true, this.handlePaint);

        RectF topRightRoundTL = new RectF(this.topRight.x - ROUNDNESS, this.topRight.y - ROUNDNESS, this.topRight.x + ROUNDNESS, this.topRight.y + ROUNDNESS);
        canvas.drawArc(topRightRoundTL, 180, 90, true, this.handlePaint);
        canvas.drawArc(topRightRoundTL, 270, 90, true, this.handlePaint);
        canvas.drawArc(topRightRoundTL, 0, 90, true, this.handlePaint);

        RectF bottomRightRoundTL = new RectF(this.bottomRight.x - ROUNDNESS, this.bottomRight.y - ROUNDNESS, this.bottomRight.x + ROUNDNESS, this.bottomRight.y + ROUNDNESS);
        canvas.drawArc(bottomRightRoundTL, 90, 90, true, this.handlePaint);
        canvas.drawArc(bottomRightRoundTL, 270, 90, true, this.handlePaint);
        canvas.drawArc(bottomRightRoundTL, 0, 90, true, this.handlePaint);

        if (this.isMagnifying) {
            this.magnifierMatrix.reset();
            // Scaling by 2 around the touch point keeps that pixel fixed and doubles everything
            // around it. The 200-pixel circle therefore shows the shader image at twice its size,
            // centred on the finger. onTouchEvent sets the shader in the same call that turns
            // isMagnifying on.
            this.magnifierMatrix.postScale(2, 2, this.touchPoint.x, this.touchPoint.y);
            this.magnifierPaint.getShader().setLocalMatrix(this.magnifierMatrix);
            canvas.drawCircle(this.touchPoint.x, this.touchPoint.y, 200f, this.magnifierPaint);
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Corners are created only while one is missing, so a later resize keeps corners set by
        // the user or by setPoints.
        if (this.topLeft == null || topRight == null || bottomRight == null || bottomLeft == null) {
            initCropPoints();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);

        // Below P, every touch event rebuilds the zoom shader from CropFragment's static preview
        // bitmap and records the finger position for onDraw.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            // if android version too low for magnifier
            this.touchPoint.x = event.getX();
            this.touchPoint.y = event.getY();

            RectF actualImageRect = new RectF();
            Drawable drawable = getDrawable();
            if (drawable != null) {
                Matrix imageMatrix = getImageMatrix();
                // Mapping the drawable bounds through the image matrix gives the rectangle the
                // image covers on screen. dWidth and dHeight are the blank margins left around it.
                RectF drawableRect = new RectF(drawable.getBounds());
                imageMatrix.mapRect(actualImageRect, drawableRect);
            }

            float imgWidth = actualImageRect.width();
            float imgHeight = actualImageRect.height();
            float viewWidth = this.getWidth();
            float viewHeight = this.getHeight();
            float dWidth = viewWidth - imgWidth;
            float dHeight = viewHeight - imgHeight;
            // The branch follows the larger margin. Example: a 1080×1920 view showing the image at
            // 1080×810 gives dWidth 0 and dHeight 1110. The second branch then builds a white
            // 1080×3030 bitmap and draws the image scaled to 1080×810 at y = 555, the same offset
            // it has in the view.
            boolean xGtY = dWidth < dHeight;
            boolean xLtY = dWidth > dHeight;

            Canvas canvas;
            if (xLtY) { // w > h
                int newWidth = Math.round(viewWidth + dWidth);
                int newHeight = Math.round(viewHeight);
                Bitmap basicBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
                canvas = new Canvas(basicBitmap);
                canvas.drawARGB(255, 255, 255, 255);
                this.scaledImage = Bitmap.createScaledBitmap(CropFragment.previewBitmap, Math.round(imgWidth), Math.round(imgHeight), false);

                canvas.drawBitmap(this.scaledImage, dWidth / 2.0f, 0f, null);
                this.shader = new BitmapShader(basicBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                // The scaled copy can be recycled because drawBitmap has already copied its pixels
                // into basicBitmap, which the shader keeps.
                this.scaledImage.recycle();
            } else if (xGtY) { // w < h
                int newWidth = Math.round(viewWidth);
                int newHeight = Math.round(viewHeight + dHeight);
                Bitmap basicBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
                canvas = new Canvas(basicBitmap);
                canvas.drawARGB(255, 255, 255, 255);
                this.scaledImage = Bitmap.createScaledBitmap(CropFragment.previewBitmap, Math.round(imgWidth), Math.round(imgHeight), false);

                canvas.drawBitmap(this.scaledImage, 0f, dHeight / 2.0f, null);
                this.shader = new BitmapShader(basicBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                this.scaledImage.recycle();
            } else {
                // When the margins are equal, the preview bitmap is used as it is, with no scaling
                // or offset.
                this.shader = new BitmapShader(CropFragment.previewBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            }

            this.magnifierPaint.setShader(shader);
            this.magnifierBorderPaint.setStyle(Paint.Style.STROKE);
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // check for any nearby corners
                final int dragSensitivity = 50;

                // A corner is grabbed when the finger lands within 50 pixels of it on both axes, a
                // 100×100 box. Boxes are tested TL, TR, BR, BL, so where they overlap the earlier
                // corner wins. Missing every box clears activePoint, and later moves then change
                // nothing.
                if (event.getX() < this.topLeft.x + dragSensitivity && event.getX() > this.topLeft.x - dragSensitivity &&
                        event.getY() < this.topLeft.y + dragSensitivity && event.getY() > this.topLeft.y - dragSensitivity) {
                    this.activePoint = this.topLeft;
                } else if (event.getX() < this.topRight.x + dragSensitivity && event.getX() > this.topRight.x - dragSensitivity &&
                        event.getY() < this.topRight.y + dragSensitivity && event.getY() > this.topRight.y - dragSensitivity) {
                    this.activePoint = this.topRight;
                } else if (event.getX() < this.bottomRight.x + dragSensitivity && event.getX() > this.bottomRight.x - dragSensitivity &&
                        event.getY() < this.bottomRight.y + dragSensitivity && event.getY() > this.bottomRight.y - dragSensitivity) {
                    this.activePoint = this.bottomRight;
                } else if (event.getX() < this.bottomLeft.x + dragSensitivity && event.getX() > this.bottomLeft.x - dragSensitivity &&
                        event.getY() < this.bottomLeft.y + dragSensitivity && event.getY() > this.bottomLeft.y - dragSensitivity) {
                    this.activePoint = this.bottomLeft;
                } else {
                    this.activePoint = null;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                PointF pointerPos = new PointF(event.getX(), event.getY());
                boolean okay = false;

                // The finger position takes the dragged corner's slot in the diagonal check. The
                // move is applied only if the diagonals still cross, so the four corners stay a
                // convex shape.
                if (this.activePoint == this.topLeft) {
                    okay = isInsideQuad(pointerPos, this.topRight, this.bottomRight, this.bottomLeft);
                } else if (this.activePoint == this.topRight) {
                    okay = isInsideQuad(this.topLeft, pointerPos, this.bottomRight, this.bottomLeft);
                } else if (this.activePoint == this.bottomRight) {
                    okay = isInsideQuad(this.topLeft, this.topRight, pointerPos, this.bottomLeft);
                } else if (this.activePoint == this.bottomLeft) {
                    okay = isInsideQuad(this.topLeft, this.topRight, this.bottomRight, pointerPos);
                }

                if (okay && this.activePoint != null) {
                    // set changes the shared PointF in place, so the corner field moves too and
                    // identity tests in later events still match.
                    this.activePoint.set(event.getX(), event.getY());
                }

                if (this.activePoint != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                            && this.magnifier != null) {
                        // The magnifier is placed at the corner, not the finger, so it shows where
                        // the corner actually is even after a rejected move.
                        this.magnifier.show(this.activePoint.x, this.activePoint.y);
                    } else {
                        this.isMagnifying = true;
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        && this.magnifier != null) {
                    // Lifting or cancelling the gesture hides whichever magnifier is in use.
                    this.magnifier.dismiss();
                } else {
                    this.isMagnifying = false;
                }
                break;
        }

        // Every event triggers a redraw, even one that moves nothing. Returning true claims the
        // gesture, so the framework keeps sending MOVE and UP after DOWN.
        invalidate();
        return true;
    }

    /**
     * Apply new crop points.
     *
     * @param points new crop points
     */
    public void setPoints(List<PointF> points) {
        if (points != null) {
            // The first four entries are read as image pixels in TL, TR, BR, BL order and mapped
            // to view pixels with the image matrix as it is at the time of the call. The results
            // are new objects, so any earlier activePoint no longer matches a corner.
            this.topLeft = mapToView(points.get(0));
            this.topRight = mapToView(points.get(1));
            this.bottomRight = mapToView(points.get(2));
            this.bottomLeft = mapToView(points.get(3));

            // need to force correct orientation
            if (this.bottomLeft.x > this.topRight.x && this.bottomLeft.y < this.topRight.y) {
                // Example: topRight (100,900) and bottomLeft (900,100) are exchanged into topRight
                // (900,100) and bottomLeft (100,900).
                PointF swap = this.bottomLeft;
                this.bottomLeft = this.topRight;
                this.topRight = swap;
            }
        } else {
            // A null list resets the corners to the default inset rectangle.
            this.initCropPoints();
        }

        this.invalidate();
    }

}
