/*
 * Builds the rows of a list-style menu dialog. The constructor merges an optional title, the menu
 * entries and optional exit and cancel entries into one string list, and fills a parallel types
 * array with the row style for each position. getView inflates the layout that matches a
 * position's type. It reuses a recycled row only when that row's holder recorded the same type, so
 * rows of different styles are never swapped.
 */
package com.ixrario.ui.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixrario.R;

import java.util.ArrayList;
import java.util.List;

class AlertAdapter extends BaseAdapter {
	/**
	 * TYPE_BUTTON is 0, so any slot the constructor leaves unset falls back to a plain button row,
	 * as the middle entries do.
	 */
	public static final int TYPE_BUTTON = 0;
	public static final int TYPE_TITLE = 1;
	public static final int TYPE_EXIT = 2;
	public static final int TYPE_CANCEL = 3;
	public static final int TYPE_TOP = 4;
	public static final int TYPE_BOTTOM = 5;
	public static final int TYPE_SINGLE = 6;
	private Context context;
	private List<String> items;
	private boolean isTitle = false;
	private int[] types;
	
	public AlertAdapter(Context context,String title, String[] items,	String exit, String cancel) {
		if(items !=null && items.length !=0){
			this.items =stringsToList(items);
		}else{
			this.items = new ArrayList<String>();
		}
		// The three extra slots cover the title, exit and cancel rows the constructor may add; 4
		// items give 7 slots, and slots left unused stay 0.
		types =new int[this.items.size() + 3];
		this.context = context;
		if (title != null && !title.equals("")) {
			types[0] = TYPE_TITLE;
			this.isTitle = true;
			// Inserting the title at the front moves each menu entry one position higher than its
			// index in the given array.
			this.items.add(0, title);
			types[1] = TYPE_TOP;
			// This index uses the size after the title was inserted, so with one item it
			// overwrites TYPE_TOP at index 1 with TYPE_BOTTOM. For example, 3 items plus a title
			// give [TITLE, TOP, BUTTON, BOTTOM]. Without items there is no bottom row.
			if (this.items.size() > 1) {
				types[this.items.size() - 1] = TYPE_BOTTOM;
			}
		} else {
			// Without a title, a single entry gets the single style, and two or more entries get
			// top and bottom styles at the ends. For 3 entries that gives [TOP, BUTTON, BOTTOM].
			if (this.items.size() ==1) {
				types[0] = TYPE_SINGLE;
			} else if (this.items.size() > 1) {
				types[0] = TYPE_TOP;
				types[this.items.size() - 1] = TYPE_BOTTOM;
			}
		}
		if (exit != null && !exit.equals("")) {
			// The list size before the add is the new row's index, so with a title and 3 entries,
			// exit lands at 4 and cancel at 5.
			types[this.items.size()] = TYPE_EXIT;
			this.items.add(exit);
		}
		if (cancel != null && !cancel.equals("")) {
			types[this.items.size()] = TYPE_CANCEL;
			this.items.add(cancel);
		}
	}
 
	@Override
	public int getCount() {
		    return this.items.size();
	}

	@Override
	public Object getItem(int position) {
	    return this.items.get(position);
	}

	@Override
	public long getItemId(int position) {
	    return position;
	}
	
	@Override
	public boolean isEnabled(int position) {
		// Only the title row is disabled, so taps on it are ignored.
		if(position == 0 && this.isTitle)
		    return false;      
		 return super.isEnabled(position);     
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String textString = (String) getItem(position);
		int type = this.types[position];
		ViewHolder holder;
		// Each type has its own layout, so a recycled view whose holder records another type is
		// discarded and a new view is inflated.
		if (convertView != null && ((ViewHolder) convertView.getTag()).type == type) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			holder = new ViewHolder();
			if (type == TYPE_CANCEL) {
				convertView = View.inflate(context, R.layout.alert_dialog_menu_list_layout_cancel, null);
			} else if (type == TYPE_BUTTON) {
				convertView = View.inflate(context, R.layout.alert_dialog_menu_list_layout, null);
			} else if (type == TYPE_TITLE) {
				convertView = View.inflate(context, R.layout.alert_dialog_menu_list_layout_title, null);
			} else if (type == TYPE_EXIT) {
				convertView = View.inflate(context, R.layout.alert_dialog_menu_list_layout_special, null);
			} else if (type == TYPE_TOP) {
				convertView = View.inflate(context, R.layout.alert_dialog_menu_list_layout_top, null);
			} else if (type == TYPE_BOTTOM) {
				convertView = View.inflate(context, R.layout.alert_dialog_menu_list_layout_bottom, null);
			} else if (type == TYPE_SINGLE) {
				convertView = View.inflate(context, R.layout.alert_dialog_menu_list_layout_single, null);
			}
			// Every row layout must contain a TextView with id popup_text.
			holder.text = (TextView) convertView.findViewById(R.id.popup_text);
			holder.type = type;
			convertView.setTag(holder);
		}
		holder.text.setText(textString);
		return convertView;
	}
	
	public List<String> stringsToList(final String[] strings) {
		final ArrayList<String> result = new ArrayList<String>();
		for (String s : strings) {
			result.add(s);
		}
		return result;
	}
	
	static class ViewHolder {
		TextView text;
		int type;
	}

}
