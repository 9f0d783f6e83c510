/*
 * A dialog that shows a title, a content message and a cancel button that dismisses it. setTitle
 * and setContent may be called before or after the dialog is created. The text is kept in fields
 * and applied in onCreate, or written straight to the views once they exist.
 */
package com.ixrario.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixrario.R;

public class WarningDialog extends Dialog {
	public TextView mTitleTextView;
	public TextView mContentTextView;
	public Button mCancelBtn;
	private String mTitle = null;
	private String mContent = null;
	
	public WarningDialog(Context context) {
		super(context);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.warningdialog);
		
		mTitleTextView = (TextView)findViewById(R.id.warning_dialog_title_textview);
		mContentTextView = (TextView)findViewById(R.id.warning_dialog_content_textview);
		
		mCancelBtn = (Button)findViewById(R.id.warning_dialog_cancel_btn);
		mCancelBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		if(mTitle != null) {
			mTitleTextView.setText(mTitle);
		}
		if(mContent != null) {
			mContentTextView.setText(mContent);
		}
	}
	
	/**
	 * Overloads Dialog's setTitle(CharSequence), so a String argument goes to the layout's own
	 * title view rather than the window title.
	 */
	public void setTitle(String title) {
		mTitle = title;
		if(mTitleTextView != null) {
			mTitleTextView.setText(title);
		}
	}
	
	public void setContent(String content) {
		mContent = content;
		if(mContentTextView != null) {
			mContentTextView.setText(content);
		}
	}
}
