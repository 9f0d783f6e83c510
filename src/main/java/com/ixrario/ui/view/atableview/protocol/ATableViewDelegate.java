/*
 * Default delegate that ATableView holds until setDelegate replaces it: every row is 44 dp high
 * and a tap does nothing. Subclasses override either method.
 */
package com.ixrario.ui.view.atableview.protocol;

import com.ixrario.ui.view.atableview.foundation.NSIndexPath;
import com.ixrario.ui.view.atableview.view.ATableView;

/**
 * Row heights (in dp) and row taps of an ATableView.
 */
public class ATableViewDelegate {

	public int heightForRowAtIndexPath(ATableView tableView, NSIndexPath indexPath) {
		return 44;
	}

	public void didSelectRowAtIndexPath(ATableView tableView, NSIndexPath indexPath) {
	}
}
