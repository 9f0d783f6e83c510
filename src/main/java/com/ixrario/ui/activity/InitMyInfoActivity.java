/*
 * Lets the user set a nickname, a signature of at most 30 characters and an avatar, then uploads
 * them. On a success reply it stores them in the user-info singleton and closes. The three avatar
 * slots share one selection: tapping a slot moves the check mark to it and sets mMainPhotoID,
 * which is the value sent and saved. The more link passes the current choice to the chooser
 * activity through static fields, and updateUI redraws the first slot from the saved photo id when
 * user info changes.
 */
package com.ixrario.ui.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dtlib.model.c.tool.DTNotificationCenter;
import com.ixrario.R;
import com.ixrario.bean.GUMyUserInfo;
import com.ixrario.http.StringTaskHandler;
import com.ixrario.ui.view.image.SmartImageView;
import com.ixrario.util.ResourceUtil;

import java.util.HashMap;

public class InitMyInfoActivity extends BaseActivity
{
    /**
     * Static handle set in onCreate and cleared in onDestroy.
     */
    public static InitMyInfoActivity sSingleton = null;
    private EditText mNickNameEditText;
    private EditText mSignEditText;
    private TextView mCountTextView;
    
    public ImageView mCheck1ImageView;
    public ImageView mCheck2ImageView;
    public ImageView mCheck3ImageView;
    public SmartImageView mMainPhoto1ImageView;
    private ImageView mMainPhoto2ImageView;
    private ImageView mMainPhoto3ImageView;
    /**
     * Id of the picture the first slot stands for; tapping slot 1 copies it into mMainPhotoID.
     * Both fields start at "0".
     */
    public String mShowingMainPhotoID = "0";
    /**
     * Currently chosen avatar id: "1" or "2" for the fixed second and third slots, otherwise
     * whatever slot 1 stands for. This is the value uploaded and saved.
     */
    public String mMainPhotoID = "0";
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_init_my_info);
        
        sSingleton = this;
        mTitleBarMiddleView.setText("个人信息");
        
        mNickNameEditText = (EditText) findViewById(R.id.init_my_info_nickname_edittext);
        mSignEditText = (EditText) findViewById(R.id.init_my_info_sign_edittext);
        mCountTextView = (TextView) findViewById(R.id.init_my_info_count_textview);
        
        // The length filter and the counter both use 30, so the counter shows the characters left;
        // for example, 12 typed gives 18. It changes only on edits, so its first value comes from
        // the layout.
        mSignEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(30) });
        
        mSignEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                mCountTextView.setText("" + (30 - s.toString().length()));
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }
            
            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });
        
        mMainPhoto1ImageView = (SmartImageView) findViewById(R.id.init_my_info_mainphoto1_imageview);
        mMainPhoto2ImageView = (ImageView) findViewById(R.id.init_my_info_mainphoto2_imageview);
        mMainPhoto3ImageView = (ImageView) findViewById(R.id.init_my_info_mainphoto3_imageview);
        
        mCheck1ImageView = (ImageView) findViewById(R.id.init_my_info_check1_imageview);
        mCheck2ImageView = (ImageView) findViewById(R.id.init_my_info_check2_imageview);
        mCheck3ImageView = (ImageView) findViewById(R.id.init_my_info_check3_imageview);
        
        mMainPhoto1ImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                mCheck1ImageView.setVisibility(View.VISIBLE);
                mCheck2ImageView.setVisibility(View.INVISIBLE);
                mCheck3ImageView.setVisibility(View.INVISIBLE);
                
                // Slot 1 has no fixed id and takes whatever mShowingMainPhotoID holds at the
                // moment it is tapped.
                mMainPhotoID = mShowingMainPhotoID;
            }
        });
        
        mMainPhoto2ImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                mCheck1ImageView.setVisibility(View.INVISIBLE);
                mCheck2ImageView.setVisibility(View.VISIBLE);
                mCheck3ImageView.setVisibility(View.INVISIBLE);
                
                mMainPhotoID = "1";
            }
        });
        
        mMainPhoto3ImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                mCheck1ImageView.setVisibility(View.INVISIBLE);
                mCheck2ImageView.setVisibility(View.INVISIBLE);
                mCheck3ImageView.setVisibility(View.VISIBLE);
                
                mMainPhotoID = "2";
            }
        });
        
        TextView moreTextView = (TextView) findViewById(R.id.init_my_info_more_textview);
        moreTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The chooser is configured through static fields, so all three must be set before
                // it opens: this mode flag on, sSectMode off, and the current choice passed along.
                ChooseMainPhotoActivity.sInitMyInfoMode = true;
                ChooseMainPhotoActivity.sSectMode = false;
                ChooseMainPhotoActivity.sMainPhotoID = mMainPhotoID;
                
                BaseActivity.openActivity(InitMyInfoActivity.this, ChooseMainPhotoActivity.class, "个人信息");
            }
        });
        
        Button finishBtn = (Button) findViewById(R.id.init_my_info_finish_btn);
        finishBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                final String nickName = mNickNameEditText.getText().toString();
                
                // An empty nickname only shows a toast and sends nothing, while the signature may
                // be left empty.
                if ((nickName == null) || nickName.equals(""))
                {
                    Toast.makeText(InitMyInfoActivity.this, "昵称不能为空", Toast.LENGTH_LONG).show();
                }
                else
                {
                    final String sign = mSignEditText.getText().toString();
                    String url = "upload/uploadUserInfo.php";
                    HashMap<String, String> map = new HashMap<String, String>();
                    
                    map.put("uid", GUMyUserInfo.getInstance().mUserID);
                    map.put("nick", nickName);
                    map.put("discrib", sign);
                    
                    // headtag is sent only for ids under 6 characters. For example, "2" is sent
                    // while a longer id is left out of the request, but mMainPhotoID is still
                    // stored locally on success.
                    if (mMainPhotoID.length() < 6)
                    {
                        map.put("headtag", mMainPhotoID);
                    }
                    
                    request(url, map, null, "正在提交...", new StringTaskHandler() {
                        @Override
                        public void onNetError()
                        {
                            Toast.makeText(InitMyInfoActivity.this, "保存失败，请稍后重试", Toast.LENGTH_LONG).show();
                        }
                        
                        @Override
                        public void onSuccess(String result)
                        {
                            // Only a reply starting with "success" counts. Any other reply, like
                            // the network-error and failure callbacks, shows the same failure
                            // toast and keeps the screen open with the entered values.
                            if (result.startsWith("success"))
                            {
                                // The singleton is updated only after the server accepts the
                                // change; save and notifyUI then run, in that order, before the
                                // success toast and finish.
                                GUMyUserInfo.getInstance().mNickName = nickName;
                                GUMyUserInfo.getInstance().mSign = sign;
                                GUMyUserInfo.getInstance().mMainPhotoID = mMainPhotoID;
                                GUMyUserInfo.getInstance().save();
                                GUMyUserInfo.getInstance().notifyUI();
                                
                                Toast.makeText(InitMyInfoActivity.this, "保存成功", Toast.LENGTH_LONG).show();
                                InitMyInfoActivity.this.finish();
                            }
                            else
                            {
                                Toast.makeText(InitMyInfoActivity.this, "保存失败，请稍后重试", Toast.LENGTH_LONG).show();
                            }
                        }
                        
                        @Override
                        public void onFail()
                        {
                            Toast.makeText(InitMyInfoActivity.this, "保存失败，请稍后重试", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
        
        // Registers for the user-info key; onDestroy removes this observer again.
        DTNotificationCenter.getInstance().addObserver(GUMyUserInfo.getInstance().getNotificationKey(), this);
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Removes the observer added in onCreate so notifications stop reaching a destroyed
        // activity.
        DTNotificationCenter.getInstance().removeObserver(this);
        // Clears the static handle only if it still points here, so a later instance that replaced
        // it keeps its own handle.
        if (sSingleton == this)
        {
            sSingleton = null;
        }
    }
    
    @Override
    public void updateUI()
    {
        // Ids of up to 2 characters are parsed as numbers and shown from built-in drawables. For
        // example, "5" gives index 6, passes the check and loads "dhi5"; such short ids must be
        // numeric or parseInt throws. Longer ids are loaded from the server by name.
        if (GUMyUserInfo.getInstance().mMainPhotoID.length() <= 2)
        {
            int index = Integer.parseInt(GUMyUserInfo.getInstance().mMainPhotoID) + 1;
            
            if (index >= 0)
            {
                mMainPhoto1ImageView.setImageResource(ResourceUtil.getDrawableId(InitMyInfoActivity.this, "dhi" + GUMyUserInfo.getInstance().mMainPhotoID));
            }
        }
        else
        {
            mMainPhoto1ImageView.setImageUrl("get/getHeadPic.php?name=" + GUMyUserInfo.getInstance().mMainPhotoID);
        }
    }
}
