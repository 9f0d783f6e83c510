/*
 * Pairs a title with a drawable that is fetched from resources once, when the item is built.
 * TitlePopup reads both public fields each time it shows.
 */
package com.ixrario.ui.view.popupview;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * One row of a TitlePopup: an icon and a text.
 */
public class ActionItem {
	public Drawable mDrawable;
	public CharSequence mTitle;

	public ActionItem(Context context, String title, int drawableId) {
		mTitle = title;
		mDrawable = context.getResources().getDrawable(drawableId);
	}
}
