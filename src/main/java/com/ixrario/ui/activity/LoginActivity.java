/*
 * Collects a phone number and password, sends them to the login endpoint, and on a JSON reply
 * stores the user record, signs into the IM service and closes. Both the login button and a
 * registration result with credentials show a loading dialog and then call login(). Every exit
 * from login() and its callbacks ends in updateStatus, which dismisses that dialog and re-enables
 * the button.
 */
package com.ixrario.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.jpush.android.api.JPushInterface;

import com.dtlib.model.a.base.DTAppEnv;
import com.dtlib.model.c.tool.DTNotificationCenter;
import com.ixrario.R;
import com.ixrario.bean.GUMyUserInfo;
import com.ixrario.http.StringTaskHandler;
import com.ixrario.ui.a1common.UICommon;
import com.ixrario.util.LoadingDialog;
import com.ixrario.util.MD5Util;

import imsdk.data.IMMyself;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private Button mLoginBtn;
    private EditText mPhoneNumberEditText;
    private EditText mPasswordEditText;

    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this instance, so
     * destroying an older instance never clears a newer one.
     */
    public static LoginActivity sSingleton = null;

    /**
     * These are the only values updateStatus accepts; any other value throws
     * IllegalStateException.
     */
    private static final int SUCCESS = 0, FAILURE = -1;
    /**
     * Created anew for each attempt and must be assigned before login() runs, because updateStatus
     * dismisses whichever dialog was assigned last.
     */
    private LoadingDialog mLoadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sSingleton = LoginActivity.this;
        setContentView(R.layout.activity_login);

        mTitleBarMiddleView.setText("登录");
        setRightText("注册");

        mPhoneNumberEditText = (EditText) findViewById(R.id.login_user_name_edittext);
        mPasswordEditText = (EditText) findViewById(R.id.login_password_edittext);
        mLoginBtn = (Button) findViewById(R.id.login_login_btn);
        mLoginBtn.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (sSingleton == this) {
            sSingleton = null;
        }
    }

    @Override
    protected void onRightClick() {
        openActivity(this, RegisterActivity.class, "登录");
    }

    /**
     * The button is re-enabled in both outcomes because the registration path disables it before
     * logging in. On success the user id becomes the push alias, the activity finishes, and
     * "JHUpdate" is posted so observers can refresh.
     */
    private void updateStatus(int status) {
        mLoginBtn.setEnabled(true);
        switch (status) {
            case SUCCESS:
                JPushInterface.setAlias(DTAppEnv.getContext(), GUMyUserInfo.getInstance().mUserID, null);
                mLoadingDialog.dismiss();
                UICommon.showTips(R.drawable.tips_smile, "登录成功");
                finish();
                DTNotificationCenter.getInstance().postNotification("JHUpdate");
                break;
            case FAILURE:
                mLoadingDialog.dismiss();
                mLoginBtn.setEnabled(true);
                break;
            default:
                throw new IllegalStateException();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_login_btn:
                // The dialog is shown before validation, so each validation failure in login() has
                // to call updateStatus(FAILURE) to dismiss it.
                mLoadingDialog = new LoadingDialog(LoginActivity.this, "正在登录...");
                mLoadingDialog.setCancelable(true);
                mLoadingDialog.show();
                login();
                break;
        }
    }

    private void login() {
        // Only a completely empty field is rejected; a field holding just spaces passes and is
        // sent to the server.
        if (mPhoneNumberEditText.getText().toString().equals("")) {
            UICommon.showTips(R.drawable.tips_error, "账号不能为空");
            updateStatus(FAILURE);
            return;
        } else if (mPasswordEditText.getText().toString().equals("")) {
            UICommon.showTips(R.drawable.tips_error, "密码不能为空");
            updateStatus(FAILURE);
            return;
        }

        String url = "user/login.php";
        HashMap<String, String> params = new HashMap<String, String>();
        // Captured as final so the callback stores the number that was actually sent, even if the
        // field is edited while the request is running.
        final String tel = mPhoneNumberEditText.getText().toString();
        params.put("tel", tel);
        // The password leaves the device only as the MD5Util digest, never as the typed text.
        params.put("pass", MD5Util.encrypByMD5(mPasswordEditText.getText().toString()));
        requestServer(url, params, null, null, new StringTaskHandler() {
            @Override
            public void onNetError() {
                UICommon.showTips(R.drawable.tips_error, "网络开小差啦。。");
                updateStatus(FAILURE);
            }

            @Override
            public void onSuccess(String result) {
                // Known failures arrive as plain-text markers that must match exactly, trailing
                // newline included. Any other reply is parsed as a JSON array whose first element
                // is the user record.
                if (result.equals("no user\n")) {
                    UICommon.showTips(R.drawable.tips_error, "该用户不存在");
                    updateStatus(FAILURE);
                } else if (result.equals("pass wrong\n")) {
                    UICommon.showTips(R.drawable.tips_error, "密码错误");
                    updateStatus(FAILURE);
                } else if (result.equals("no\n")) {
                    UICommon.showTips(R.drawable.tips_error, "用户名或密码不能为空");
                    updateStatus(FAILURE);
                } else {
                    try {
                        JSONArray array = new JSONArray(result);
                        JSONObject jsonObject = array.getJSONObject(0);
                        // The phone number is set after parsing and before save(), so the saved
                        // record includes it; notifyUI comes last and sees the complete data.
                        GUMyUserInfo.getInstance().parseJsonObject(jsonObject);
                        GUMyUserInfo.getInstance().mTel = tel;
                        GUMyUserInfo.getInstance().save();
                        GUMyUserInfo.getInstance().notifyUI();
                        // 登录talk
                        IMMyself.setCustomUserID("ttcgp" + GUMyUserInfo.getInstance().mUserID);
                        IMMyself.setPassword("<IM_PASSWORD>");
                        IMMyself.login(true, 20L, null);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        UICommon.showTips(R.drawable.tips_error, "登录失败，请重试");
                        updateStatus(FAILURE);
                        return;
                    }
                    updateStatus(SUCCESS);
                }
            }

            @Override
            public void onFail() {
                UICommon.showTips(R.drawable.tips_error, "登录失败，请重试");
                updateStatus(FAILURE);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null result carries no credentials to use, so nothing is filled in or sent.
        if (data == null) {
            return;
        }
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    String username = data.getStringExtra("username");
                    String password = data.getStringExtra("password");
                    // The literal text "null" is rejected along with null and empty values, so no
                    // login is attempted without usable credentials.
                    if (username == null || "".equals(username) || "null".equals(username) || password == null || "".equals(password) || "null".equals(password)) {
                        return;
                    }
                    mPhoneNumberEditText.setText(username);
                    mPasswordEditText.setText(password);
                    // The button stays disabled during this automatic login until updateStatus
                    // re-enables it.
                    mLoginBtn.setEnabled(false);
                    mLoadingDialog = new LoadingDialog(LoginActivity.this, "正在登录...");
                    mLoadingDialog.show();
                    login();
                }
                break;
        }
    }
}
