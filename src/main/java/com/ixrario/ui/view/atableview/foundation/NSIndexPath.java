/*
 * An immutable pair of section and row indices that identifies one cell in an ATableView.
 */
package com.ixrario.ui.view.atableview.foundation;

/**
 * The position of a row: its section and its row within that section.
 */
public class NSIndexPath {
	private final int mSection;
	private final int mRow;

	public NSIndexPath(int section, int row) {
		mSection = section;
		mRow = row;
	}

	public int getSection() {
		return mSection;
	}

	public int getRow() {
		return mRow;
	}
}
