/*
 * Subclasses supply onClick; the context and id passed to the constructor stay in protected fields
 * for it to read.
 */
package com.ixrario.ui.view.image;

import android.content.Context;
import android.view.View;

/**
 * Base of click handlers that act for a context; id selects what the subclass does.
 */
public abstract class BaseClickEvent implements View.OnClickListener {
	protected Context mContext;
	protected int mId;

	public BaseClickEvent(Context context, int id) {
		mContext = context;
		mId = id;
	}
}
