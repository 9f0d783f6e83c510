/*
 * Opens a one-to-one chat with the user whose ID a caller puts in the static sUserID before
 * launching. onCreate looks that user up in GUUsersMgr, shows the nickname in the title bar and
 * the chat view, and binds the IMChatView to the prefixed ID. The right title-bar button opens
 * DetailActivity for the same user.
 */
package com.ixrario.ui.activity;

import android.os.Bundle;
import android.view.View;

import com.ixrario.R;
import com.ixrario.bean.GUUserInfo;
import com.ixrario.bean.GUUsersMgr;

import imsdk.views.IMChatView;

public final class ChatActivity extends BaseActivity {

	private IMChatView mChatView;

	/**
	 * Read once in onCreate and copied into mUserID. It must be set before the activity starts,
	 * and later changes don't affect an open chat.
	 */
	public static String sUserID = "";

	private String mUserID = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_chat);

		mUserID = sUserID;

		// The result is used without a null check, so the manager must already hold info for this
		// ID.
		GUUserInfo userInfo = GUUsersMgr.getInstance().getUserInfo(mUserID);

		mTitleBarMiddleView.setText(userInfo.mNickName);

		mTitleBarRightTextView.setVisibility(View.INVISIBLE);
		mTitleBarRightImageView.setVisibility(View.VISIBLE);
		mTitleBarRightLayout.setVisibility(View.VISIBLE);

		mChatView = (IMChatView) this.findViewById(R.id.chat_imchatview);

		mChatView.setCustomUserID("ttcgp" + mUserID);
		mChatView.setTitle(userInfo.mNickName);
		mChatView.setUserNameVisible(false);
	}

	@Override
	protected void onRightClick() {

		// DetailActivity takes its target from these static fields, so they are set before
		// openActivity starts it.
		DetailActivity.sUserMode = true;
		DetailActivity.sUserID = mUserID;
		BaseActivity.openActivity(ChatActivity.this, DetailActivity.class,
				mTitleBarMiddleView.getText().toString());

		super.onRightClick();
	}
}
