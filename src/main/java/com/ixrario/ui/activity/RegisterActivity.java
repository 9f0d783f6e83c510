/*
 * Collects a phone number and a password entered twice, checks them locally, then posts them to
 * the registration endpoint. On a JSON reply it stores the returned profile, signs in to the
 * messaging and push services and moves on to profile setup. The button reaches the network only
 * through register(), and every message the user sees goes to the tips view.
 */
package com.ixrario.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.dtlib.model.a.base.DTAppEnv;
import com.ixrario.R;
import com.ixrario.bean.GUMyUserInfo;
import com.ixrario.http.StringTaskHandler;

import imsdk.data.IMMyself;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity implements View.OnClickListener{
	private EditText mUserEditText,mPasswordEditText,mRePasswordEditText;
	private Button mRegisterBtn;
	private TextView mTips;
	private String mTelNumber,mPassword,mRepassword;
	
	/**
	 * Binds the title and form views, and routes the register button back to this activity's
	 * onClick.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		
		mTitleBarMiddleView.setText("注册");
		mTips=(TextView) findViewById(R.id.tips);
		mUserEditText = (EditText) findViewById(R.id.register_user_edit);
		mPasswordEditText = (EditText) findViewById(R.id.register_passwd_edit);
		mRePasswordEditText = (EditText) findViewById(R.id.re_register_passwd_edit);
		mRegisterBtn = (Button) findViewById(R.id.register_register_btn);
		
		mRegisterBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.register_register_btn://注册点击
			register();
			break;
		}
	}
	
	/**
	 * 注册程序
	 */
	public void register(){
		// The checks run in order and only the first failing one sets the tip; for example, "abc"
		// in both password boxes stops at the length check before the two entries are compared.
		mTelNumber = mUserEditText.getText().toString();//获取手机号
		mPassword = mPasswordEditText.getText().toString();
		mRepassword = mRePasswordEditText.getText().toString();
		if("".equals(mTelNumber)){
			mTips.setText("手机号或密码不能为空");
		}else if(mPassword.length()<6){//判断密码长度
			mTips.setText("密码长度不能小于六位");
		}else if(!mPassword.equals(mRepassword)){//判断两次密码输入是否相同
			mTips.setText("两次密码输入不一致");
		}else{
			String url = "user/regist.php";
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("tel", mTelNumber);
			params.put("pass", mPassword);
			// Copied to a final local so the callback stores the number that was actually sent,
			// even if another tap re-reads the fields before the reply arrives.
			final String tel = mTelNumber;
			request(url, params, null, "正在提交...",new StringTaskHandler() {

				@Override
				public void onSuccess(String content) {
					// Text markers are matched exactly, including the trailing newline on the
					// first two. Any other reply is parsed as a JSON array whose first object is
					// the new user.
					if("no\n".equals(content)){
						mTips.setText("手机号或密码不能为空");
					}else if("already have\n".equals(content)){
						mTips.setText("该手机号已注册，请直接登录");
					}else if("fail".equals(content)){
						mTips.setText("注册失败，请重试");
					}else{
						try {
							JSONArray jsonArray = new JSONArray(content);
							JSONObject jsonObject = jsonArray.getJSONObject(0);
							GUMyUserInfo.getInstance().parseJsonObject(jsonObject);
							GUMyUserInfo.getInstance().mTel = tel;
							GUMyUserInfo.getInstance().save();
							GUMyUserInfo.getInstance().notifyUI();
							// The messaging account ID is the server user ID with a fixed prefix,
							// so this only works after parseJsonObject has filled mUserID.
							IMMyself.setCustomUserID("ttcgp"+GUMyUserInfo.getInstance().mUserID);
							IMMyself.setPassword("IM_PASSWORD_PLACEHOLDER");
							IMMyself.login(true, 20L, null);
							JPushInterface.setAlias(DTAppEnv.getContext(), GUMyUserInfo.getInstance().mUserID, null);
							// This screen and the login screen, if it is still open, are both
							// closed, so Back from profile setup returns to neither of them.
							openActivity(RegisterActivity.this, InitMyInfoActivity.class,"取消");
							finish();
							if(LoginActivity.sSingleton != null){
								LoginActivity.sSingleton.finish();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							mTips.setText("注册失败，请重试");
						}
					}
				}

				// Network errors and failed requests leave the form as it was and show no tip.
				@Override
				public void onNetError() {
				}
				

				@Override
				public void onFail() {
				}
			});
		}
	}
}
