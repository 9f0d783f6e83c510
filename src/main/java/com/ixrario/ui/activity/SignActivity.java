/*
 * Edits the user's signature, up to 30 characters, with a live count of characters left. Saving
 * unchanged text just closes the screen. Otherwise the text is uploaded as the "discrib" field,
 * and only a reply starting with "success" stores it in GUMyUserInfo, saves it, notifies the UI
 * and closes. Network errors, failures and other replies show a toast and keep the screen open.
 */
package com.ixrario.ui.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrario.R;
import com.ixrario.bean.GUMyUserInfo;
import com.ixrario.http.StringTaskHandler;

import java.util.HashMap;

public class SignActivity extends BaseActivity 
{
	/**
	 * One value sets both the input length filter and the counter's starting point.
	 */
	private static final int MAX_COUNT = 30;
	
	private EditText mEditText;
	private TextView mCountTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign);
		mTitleBarMiddleView.setText("签名");	
		this.setRightText("保存");
		
		mCountTextView = (TextView) findViewById(R.id.sign_count_textview);
		mEditText = (EditText) findViewById(R.id.sign_edittext);
		// The watcher is attached before the stored signature is set, so the counter also updates
		// for prefilled text. A 12-character signature shows 18.
		mEditText.addTextChangedListener(mTextWatcher);
		mEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(MAX_COUNT)});
		
		if(GUMyUserInfo.getInstance().mSign.length() != 0)
		{
			mEditText.setText(GUMyUserInfo.getInstance().mSign);
			// Places the cursor after the prefilled text.
			mEditText.setSelection(mEditText.getText().length());
		}
	}
	
	@Override
	protected void onRightClick()
	{
		// Unchanged text sends no request.
		if (GUMyUserInfo.getInstance().mSign.equals(mEditText.getText().toString()))
		{
			this.finish();
		}
		else
		{
			String url = "upload/uploadUserInfo.php";
			
			// Captured at send time, so the value stored on success is the text that was uploaded,
			// even if the field is edited while the request runs.
			final String newSign = mEditText.getText().toString();
			
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("uid", GUMyUserInfo.getInstance().mUserID);
			params.put("discrib", newSign);

			this.request(url, params, null, "正在保存...", new StringTaskHandler() {
				
				@Override
				public void onNetError() {
					Toast.makeText(SignActivity.this, "网络开小差啦。。", Toast.LENGTH_SHORT).show();
				}
				
				@Override
				public void onSuccess(String result) {
					if (result.startsWith("success"))
					{
						// Local state changes only after the server confirms. It is stored, then
						// saved, then observers are told.
						GUMyUserInfo.getInstance().mSign = newSign;
						GUMyUserInfo.getInstance().save();

						GUMyUserInfo.getInstance().notifyUI();
						
						Toast.makeText(SignActivity.this, "签名保存成功", Toast.LENGTH_SHORT).show();
						
						SignActivity.this.finish();
					}
					else
					{
						Toast.makeText(SignActivity.this, "签名保存失败", Toast.LENGTH_SHORT).show();
					}
				}
				
				@Override
				public void onFail() {
					Toast.makeText(SignActivity.this, "签名保存失败", Toast.LENGTH_SHORT).show();
				}
			});
		}
	}	
	
	private TextWatcher mTextWatcher = new TextWatcher() {
	
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count)
		{
			// Subtraction runs before the string concatenation, so 7 characters typed shows "23".
			mCountTextView.setText(MAX_COUNT - s.toString().length() + "");
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after)
		{
		
		}
		
		@Override
		public void afterTextChanged(Editable s) 
		{

		}
		
	};	
}
