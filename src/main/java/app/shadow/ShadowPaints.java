/*
 * Bundles the paints and the path used to draw a shadow, with fill shades taken from a single base
 * color. The constructor starts from opaque black, sets clearPaint to color 0, and builds a
 * dithered fill paint for blur whose copy becomes edgePaint. The static color and stop arrays
 * belong to the class, so every instance shares them.
 */
package app.shadow;

import android.graphics.Paint;
import android.graphics.Path;

import androidx.core.graphics.ColorUtils;

public class ShadowPaints {

    public static final int[] colors3 = new int[3];
    public static final float[] stops3 = {0.0f, 0.5f, 1.0f};
    public static final int[] colors4 = new int[4];
    public static final float[] stops4 = {0.0f, 0.0f, 0.5f, 1.0f};
    public Paint clearPaint = new Paint();
    public final Paint fillPaint = new Paint();
    public final Path shadowPath = new Path();
    public final Paint blurPaint;
    public final Paint edgePaint;
    public int alphaShade;
    public int midShade;
    public int baseShade;

    public ShadowPaints() {
        // setBaseColor can run before blurPaint exists because it only touches fillPaint, which
        // the field initializer has already created.
        setBaseColor(0xff000000);
        clearPaint.setColor(0);
        blurPaint = new Paint(Paint.DITHER_FLAG);
        blurPaint.setStyle(Paint.Style.FILL);
        // The Paint copy constructor carries over the dither flag and fill style, so edgePaint
        // starts out identical to blurPaint but is a separate object.
        edgePaint = new Paint(blurPaint);
    }

    /**
     * Stores the three alpha variants of baseColor made by ColorUtils.setAlphaComponent with 68, 20 and
     * 0, and paints fills with the 68 one.
     */
    public void setBaseColor(int baseColor) {
        // Alpha runs from 0 to 255, so 68 is about 27 percent opaque, 20 about 8 percent, and 0
        // fully transparent, while the RGB of baseColor is kept.
        alphaShade = ColorUtils.setAlphaComponent(baseColor, 68);
        midShade = ColorUtils.setAlphaComponent(baseColor, 20);
        baseShade = ColorUtils.setAlphaComponent(baseColor, 0);
        fillPaint.setColor(alphaShade);
    }
}
