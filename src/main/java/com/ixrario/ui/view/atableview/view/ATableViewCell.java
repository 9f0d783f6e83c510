/*
 * A FrameLayout row that ATableView sizes to full width and to the delegate's height. It stores
 * only the reuse identifier given at construction, which never changes afterwards.
 */
package com.ixrario.ui.view.atableview.view;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * A row of an ATableView. The caller fills it with its own views; the tag is left to the caller.
 */
public class ATableViewCell extends FrameLayout {

	public enum ATableViewCellStyle {
		Default
	}

	private final String mReuseIdentifier;

	public ATableViewCell(ATableViewCellStyle style, String reuseIdentifier, Context context) {
		super(context);
		mReuseIdentifier = reuseIdentifier;
	}

	public String getReuseIdentifier() {
		return mReuseIdentifier;
	}
}
