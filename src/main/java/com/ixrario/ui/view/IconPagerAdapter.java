/*
 * Supplies a page count and an icon resource id per page index.
 */
package com.ixrario.ui.view;

public interface IconPagerAdapter {
	int getIconResId(int index);

	int getCount();
	
}
