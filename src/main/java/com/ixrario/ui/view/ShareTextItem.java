/*
 * A TextView that fills its whole canvas with opaque white before the normal text drawing, so each
 * item gets a white background whatever its layout sets.
 */
package com.ixrario.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

public class ShareTextItem extends TextView {
	private int paperColor;

	public ShareTextItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public ShareTextItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ShareTextItem(Context context) {
		super(context);
		init();
	}

	public void init() {
		paperColor = Color.parseColor("#ffffff");
	}

	@Override
	public void onDraw(Canvas canvas) {
		// Painting the color first keeps the text on top; reversing the order would cover the
		// text.
		canvas.drawColor(paperColor);
		super.onDraw(canvas);

	}
}
