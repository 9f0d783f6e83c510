/*
 * Opens the group chat of one sect. The static sSectID must hold that sect's ID when the activity
 * is created; it is copied, looked up through GUSectsMgr, and its name and IM group ID fill the
 * title bar and the IMGroupChatView, which hides user names.
 */
package com.ixrario.ui.activity;

import android.os.Bundle;

import com.ixrario.R;
import com.ixrario.bean.GUSectInfo;
import com.ixrario.bean.GUSectsMgr;

import imsdk.views.IMGroupChatView;

public final class SectChatActivity extends BaseActivity
{
	public static String sSectID = "";
	
	private String mSectID = "";
	private IMGroupChatView mChatView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sect_chat);
		
		mSectID = sSectID;
		GUSectInfo sectInfo = GUSectsMgr.getInstance().getSectInfo(mSectID);
		mTitleBarMiddleView.setText(sectInfo.mSectName);
		mChatView = (IMGroupChatView) findViewById(R.id.chat_imgroupchatview);
		mChatView.setGroupID(sectInfo.mIMGroupID);
		mChatView.setUserNameVisible(false);
	}
}
