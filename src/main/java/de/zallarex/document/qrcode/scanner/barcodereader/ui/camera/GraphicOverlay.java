/*
 * A plain View subclass with only the layout constructor, so it can be declared in XML; it draws
 * nothing of its own.
 */
package de.zallarex.document.qrcode.scanner.barcodereader.ui.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * View drawn over the camera preview for the items of type T. The scanner passes none (null).
 */
public class GraphicOverlay<T> extends View {
    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
