/*
 * Builds a full-width Dialog at the bottom of the screen around a ListView fed by AlertAdapter. A
 * tap on the last row cancels the dialog; a tap on any other row dismisses it and reports the
 * row's index to alertDo.
 */
package com.ixrario.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * A list dialog at the bottom of the screen: an optional title row, the items, an optional exit row
 * and a cancel row.
 */
public final class MMAlert {

	public interface OnAlertSelectId {
		/** whichButton is the 0-based item index; the exit row comes right after the items. */
		void onClick(int whichButton);
	}

	private MMAlert() {
	}

	/**
	 * The cancel row, a touch outside and the back key cancel the dialog, which calls cancelListener
	 * when there is one.
	 */
	public static Dialog showAlert(Context context, String title, String[] items, String exit,
			final OnAlertSelectId alertDo, DialogInterface.OnCancelListener cancelListener) {
		final Dialog dlg = new Dialog(context);
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		final AlertAdapter adapter = new AlertAdapter(context, title, items, exit, "取消");
		// A title row shifts positions by one, so it is subtracted: with a title, position 1
		// reports item 0, and tapping the title itself reports -1.
		final int offset = title != null && !title.equals("") ? 1 : 0;
		ListView list = new ListView(context);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The last adapter row is treated as the cancel row.
				if (position == adapter.getCount() - 1) {
					// cancel, unlike dismiss, triggers the cancel listener.
					dlg.cancel();
					return;
				}
				// dismiss does not call the cancel listener, so a choice and a cancel are never
				// both reported.
				dlg.dismiss();
				alertDo.onClick(position - offset);
			}
		});
		dlg.setContentView(list);
		dlg.setOnCancelListener(cancelListener);
		dlg.setCanceledOnTouchOutside(true);
		Window window = dlg.getWindow();
		window.setGravity(Gravity.BOTTOM);
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		dlg.show();
		return dlg;
	}
}
