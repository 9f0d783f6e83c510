/*
 * Extends the table data source so a table can ask how many row styles exist and which style each
 * index path uses.
 */
package com.ixrario.ui.view.atableview.protocol;

import com.ixrario.ui.view.atableview.foundation.NSIndexPath;

public abstract class ATableViewDataSourceExt extends ATableViewDataSource {
	
	public abstract int numberOfRowStyles();
	public abstract int styleForRowAtIndexPath(final NSIndexPath indexPath);
	
}
