/*
 * Shows a phone-number input dialog on top of the base dialog's layout handling and returns the
 * typed text to a listener when OK is pressed. Open it through showDialog. showDialog first shows
 * the dialog so the base onCreate sets the layout, then sizes the window, and only then looks up
 * the views and wires the buttons. Last, it focuses the field and toggles the soft keyboard.
 */
package com.ixrario.ui.view;

import android.app.Activity;
import android.content.Context;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixrario.R;

public class EditDialog  extends BaseDialog  implements View.OnClickListener{

	private EditText mEditText;
	private Activity mParentActivity;
	private Button mOKBtn;
	private Button mCancelBtn;
	private String mTitleText;
	private String mHintText;
	private OnReturnResultListener mListener;
	private TextView mTitleTextView;

	//构造函数
	public EditDialog(Context context,boolean dismiss,String title,String hintText,OnReturnResultListener onReturnResultListener) {
		// The null id list and callback mean the base dialog wires no clicks. The context must be
		// an Activity, because it is cast and later used for the window manager and input service.
		super(context,R.layout.dialog_edittext,dismiss,null,null);
		mParentActivity = (Activity)context;
		mListener = onReturnResultListener;
		mTitleText = title;
		mHintText = hintText;
	}


	/****
	 * 输入对话框中的输入完成按钮接口
	 *
	 */
	public interface OnReturnResultListener{
		public void onDialogConfirm(String result);
	}


	//显示对话框
	public void showDialog(){
		// This is set before show so the window asks for the keyboard as soon as it appears.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		// 1. 创建dialog
		this.show();

		//设置dialog宽度
		WindowManager windowManager = mParentActivity.getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		android.view.WindowManager.LayoutParams lp = this.getWindow().getAttributes();
		DisplayMetrics dm =new DisplayMetrics();
		display.getMetrics(dm);
		// The width is 80 percent of the display width, truncated to an int; a 1080-pixel display
		// gives 864.
		lp.width = (int)(dm.widthPixels *0.8); //设置宽度
		this.getWindow().setAttributes(lp);

		// 2.初始化dialog
		initDialog();
		
		//初始化后需要自动弹出输入法键盘
		mEditText.setFocusable(true);
		mEditText.setFocusableInTouchMode(true);
		mEditText.requestFocus();
		InputMethodManager inputManager = 
				(InputMethodManager) mParentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// toggleSoftInput flips the keyboard state rather than forcing it open.
		inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}

	//初始化dialog
	private void initDialog(){
		// 1. 初始化对象
		mTitleTextView = (TextView)findViewById(R.id.dialog_edittext_title_textview);
		mEditText = (EditText)findViewById(R.id.dialog_edittext_edittext);
		mOKBtn = (Button)findViewById(R.id.dialog_edittext_ok_btn);
		mCancelBtn = (Button)findViewById(R.id.dialog_edittext_cancel_btn);

		// 2.设置按钮监听
		mOKBtn.setOnClickListener(this);
		mCancelBtn.setOnClickListener(this);

		// 3.处理标题和hint显示
		//处理标题显示
		mTitleTextView.setText(mTitleText);
		//处理hint显示
		mEditText.setHint(mHintText);
		mEditText.setInputType(InputType.TYPE_CLASS_PHONE);
	}

	@Override
	public void onClick(View v) {
		// OK hands over the raw text, which may be empty, before dismissing. The keyboard is then
		// toggled again after any click that reaches this listener.
		switch(v.getId()){
			case R.id.dialog_edittext_ok_btn:
				//给回调函数赋值
				mListener.onDialogConfirm(mEditText.getText().toString());
				this.dismiss();
				break;
			case R.id.dialog_edittext_cancel_btn:
				this.dismiss();
				break;
		}
		//切换输入法显示状态
		InputMethodManager inputManager = 
				(InputMethodManager) mParentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}
}
