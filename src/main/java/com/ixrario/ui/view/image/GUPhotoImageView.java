/*
 * Final SmartImageView subclass with no behaviour of its own; its three constructors pass context,
 * XML attributes and default style straight to the parent.
 */
package com.ixrario.ui.view.image;

import android.content.Context;
import android.util.AttributeSet;

public final class GUPhotoImageView extends SmartImageView {
    public GUPhotoImageView(Context context) {
        super(context);
    }
    public GUPhotoImageView(Context context, AttributeSet attrSet) {
        super(context, attrSet);
    }
    public GUPhotoImageView(Context context, AttributeSet attrSet, int defStyle) {
        super(context, attrSet, defStyle);
    }
}
