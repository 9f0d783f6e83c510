/*
 * An abstract source of table content with a one-slot recycling hand-off: the table stores a spare
 * cell through setReusableCell, and cellForRowAtIndexPath may claim it through
 * dequeueReusableCellWithIdentifier.
 */
package com.ixrario.ui.view.atableview.protocol;

import com.ixrario.ui.view.atableview.foundation.NSIndexPath;
import com.ixrario.ui.view.atableview.view.ATableView;
import com.ixrario.ui.view.atableview.view.ATableViewCell;

/**
 * Supplies the sections, rows, header titles (null for none) and cells of an ATableView.
 */
public abstract class ATableViewDataSource {
	private ATableViewCell mReusableCell;

	public abstract int numberOfSectionsInTableView(ATableView tableView);

	public abstract int numberOfRowsInSection(ATableView tableView, int section);

	public abstract ATableViewCell cellForRowAtIndexPath(ATableView tableView, NSIndexPath indexPath);

	public abstract String titleForHeaderInSection(ATableView tableView, int section);

	/** The table offers a recycled cell here just before it asks for a cell. */
	public void setReusableCell(ATableViewCell cell) {
		mReusableCell = cell;
	}

	/** The recycled cell when it was created with this identifier, else null. */
	public ATableViewCell dequeueReusableCellWithIdentifier(String reuseIdentifier) {
		ATableViewCell cell = mReusableCell;
		// The slot is cleared on every dequeue, so a cell is handed out at most once, even when
		// its identifier does not match.
		mReusableCell = null;
		// reuseIdentifier must not be null, because equals is called on it.
		return cell != null && reuseIdentifier.equals(cell.getReuseIdentifier()) ? cell : null;
	}
}
