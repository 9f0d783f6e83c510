/*
 * Shows the signed-in user's profile fields and lets the user open the photo and signature
 * editors. Every field is read from the GUMyUserInfo singleton. Observing the singleton's
 * notification key makes updateUI rerun when it changes. The observer is registered in onCreate
 * and removed in onDestroy.
 */
package com.ixrario.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dtlib.model.c.tool.DTNotificationCenter;
import com.ixrario.R;
import com.ixrario.bean.GUMyUserInfo;
import com.ixrario.ui.view.image.SmartImageView;
import com.ixrario.util.ResourceUtil;

import java.util.Observable;
import java.util.Observer;

public final class MyInfoActivity extends BaseActivity implements Observer {

	// header layout
	RelativeLayout mMainPhotoLayout;
	RelativeLayout mSignLayout;

	// UI variable
	SmartImageView mMainPhotoImageView; // 用于显示图标
	TextView mNickNameTextView; // 用于显示昵称
	TextView mSectNameTextView; // 用于显示所加入的派的名字
	TextView mAchievementTextView; // 用于显示成就称号
	TextView mSectLevelTextView; // 用于显示派内称号
	TextView mMoneyTextView; // 用于显示个数
	TextView mSignTextView; // 用于显示签名

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_info);

		mTitleBarMiddleView.setText("个人信息");

		mMainPhotoLayout = (RelativeLayout) findViewById(R.id.my_info_mainphoto_layout);
		mSignLayout = (RelativeLayout) findViewById(R.id.my_info_sign_layout);
		
		
		mMainPhotoLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// These static flags on ChooseMainPhotoActivity keep their values between
				// launches. Both are cleared here so the chooser opens in personal mode, not sect
				// or initial setup mode.
				ChooseMainPhotoActivity.sInitMyInfoMode = false;
				ChooseMainPhotoActivity.sSectMode = false;
				openActivity(MyInfoActivity.this, 
						ChooseMainPhotoActivity.class, "个人信息");
			}
		});
		
		mSignLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openActivity(MyInfoActivity.this, 
						SignActivity.class, "取消");
			}
		});

		mMainPhotoImageView = (SmartImageView) findViewById(R.id.my_info_mainphoto_imageview); // 用于显示图标
		mNickNameTextView = (TextView) findViewById(R.id.my_info_nickname_textview); // 用于显示昵称
		mAchievementTextView = (TextView) findViewById(R.id.my_info_achievement_textview); // 用于显示成就称号
		mSectNameTextView = (TextView) findViewById(R.id.my_info_sectname_textview);
		mSectLevelTextView = (TextView) findViewById(R.id.my_info_level_textview); // 用于显示派内称号
		mMoneyTextView = (TextView) findViewById(R.id.my_info_money_textview); // 用于显示个数
		mSignTextView = (TextView) findViewById(R.id.my_info_sign_textview); // 用于显示签名

		// Registration comes before the first updateUI, so a change arriving after the initial
		// draw still refreshes the screen.
		DTNotificationCenter.getInstance().addObserver(
				GUMyUserInfo.getInstance().getNotificationKey(), this);

		updateUI();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters this activity so the notification center stops calling update on it after it
		// is destroyed.
		DTNotificationCenter.getInstance().removeObserver(this);
	}

	@Override
	public void updateUI() {
		
		// Photo ids longer than 2 characters are loaded from the server. Shorter ones select the
		// local drawable named "dhi" plus the id.
		if(GUMyUserInfo.getInstance().mMainPhotoID.length()>2) {
			mMainPhotoImageView
			.setImageUrl("get/getHeadPic.php?name="+GUMyUserInfo.getInstance().mMainPhotoID);
		} else {
			mMainPhotoImageView
			.setImageResource(ResourceUtil.getDrawableId(this, 
					"dhi"+GUMyUserInfo.getInstance().mMainPhotoID));
		}
		

		mNickNameTextView.setText(GUMyUserInfo.getInstance().mNickName);
		
		mAchievementTextView.setText(GUMyUserInfo.getInstance().mLevelName);
		
		mSectNameTextView.setText(GUMyUserInfo.getInstance().getSectName());
		
		// The in-sect title is shown as the sect name followed directly by the level name, with no
		// separator.
		mSectLevelTextView.setText(GUMyUserInfo.getInstance().getSectName()
				+ GUMyUserInfo.getInstance().mSectLevelName);
		
		mMoneyTextView.setText(GUMyUserInfo.getInstance().mMoney + "个");

		// An empty signature shows a "none" placeholder instead of a blank line.
		if (GUMyUserInfo.getInstance().mSign.length() != 0) {
			mSignTextView.setText(GUMyUserInfo.getInstance().mSign);
		} else {
			mSignTextView.setText("无");
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		updateUI();
	}

}
