/*
 * Maps a sectioned data source onto a flat ListView. TableAdapter turns each flat position into an
 * NSIndexPath by walking the sections and asking the data source for titles and row counts on
 * every call. Nothing is cached, so reloadData only has to notify. Headers are built here; cells
 * come from the data source, are sized by the delegate, and taps on them reach the delegate.
 */
package com.ixrario.ui.view.atableview.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrario.ui.view.atableview.foundation.NSIndexPath;
import com.ixrario.ui.view.atableview.protocol.ATableViewDataSource;
import com.ixrario.ui.view.atableview.protocol.ATableViewDataSourceExt;
import com.ixrario.ui.view.atableview.protocol.ATableViewDelegate;

/**
 * A sectioned list: each section starts with a header row when its title is not null, then its
 * cells. View type 0 is the header; cells take type 1, or 1 + their row style when the data source
 * is an ATableViewDataSourceExt.
 */
public class ATableView extends ListView {
	private ATableViewDataSource mDataSource;
	private ATableViewDelegate mDelegate = new ATableViewDelegate();
	private final TableAdapter mAdapter = new TableAdapter();

	public ATableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mDelegate.didSelectRowAtIndexPath(ATableView.this, mAdapter.getItem(position));
			}
		});
	}

	public void setDataSource(ATableViewDataSource dataSource) {
		mDataSource = dataSource;
		// Stored before setAdapter, because setAdapter makes the list call getCount, which reads
		// the data source at once.
		setAdapter(mAdapter);
	}

	public void setDelegate(ATableViewDelegate delegate) {
		mDelegate = delegate;
	}

	public void reloadData() {
		mAdapter.notifyDataSetChanged();
	}

	private class TableAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			int count = 0;
			int sections = mDataSource.numberOfSectionsInTableView(ATableView.this);
			for (int s = 0; s < sections; s++) {
				if (mDataSource.titleForHeaderInSection(ATableView.this, s) != null) {
					count++;
				}
				count += mDataSource.numberOfRowsInSection(ATableView.this, s);
			}
			return count;
		}

		/** The row's index path; row -1 stands for the section's header. */
		@Override
		public NSIndexPath getItem(int position) {
			// Takes off each section's header slot and then its rows until the position falls
			// inside one. Example: section 0 is titled with 2 rows and section 1 is untitled with
			// 3. Position 3 loses 1 for the header and 2 for the rows, leaving row 0 of section 1.
			// A position past the end returns null.
			int sections = mDataSource.numberOfSectionsInTableView(ATableView.this);
			for (int s = 0; s < sections; s++) {
				if (mDataSource.titleForHeaderInSection(ATableView.this, s) != null) {
					if (position == 0) {
						return new NSIndexPath(s, -1);
					}
					position--;
				}
				int rows = mDataSource.numberOfRowsInSection(ATableView.this, s);
				if (position < rows) {
					return new NSIndexPath(s, position);
				}
				position -= rows;
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return getItem(position).getRow() >= 0;
		}

		@Override
		public int getViewTypeCount() {
			// Every type that getItemViewType returns must be below this count. With
			// numberOfRowStyles() = 3, types run from 0 to 3, so styleForRowAtIndexPath must
			// return 0, 1 or 2.
			return mDataSource instanceof ATableViewDataSourceExt
					? ((ATableViewDataSourceExt) mDataSource).numberOfRowStyles() + 1 : 2;
		}

		@Override
		public int getItemViewType(int position) {
			NSIndexPath indexPath = getItem(position);
			if (indexPath.getRow() < 0) {
				return 0;
			}
			return mDataSource instanceof ATableViewDataSourceExt
					? ((ATableViewDataSourceExt) mDataSource).styleForRowAtIndexPath(indexPath) + 1 : 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			NSIndexPath indexPath = getItem(position);
			if (indexPath.getRow() < 0) {
				TextView header = (TextView) convertView;
				if (header == null) {
					header = new TextView(getContext());
					int padding = dp(6);
					header.setPadding(padding * 2, padding, padding, padding);
					header.setTextColor(Color.GRAY);
				}
				header.setText(mDataSource.titleForHeaderInSection(ATableView.this, indexPath.getSection()));
				return header;
			}
			// The list recycles views by type, so a non-null convertView here is a cell. It is
			// offered to the data source only for this one call and cleared afterwards.
			mDataSource.setReusableCell((ATableViewCell) convertView);
			ATableViewCell cell = mDataSource.cellForRowAtIndexPath(ATableView.this, indexPath);
			mDataSource.setReusableCell(null);
			cell.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
					dp(mDelegate.heightForRowAtIndexPath(ATableView.this, indexPath))));
			return cell;
		}

		private int dp(int value) {
			// Rounds to the nearest pixel: 44 dp at density 2.625 is 115.5, and adding 0.5 before
			// truncating gives 116.
			return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
		}
	}
}
