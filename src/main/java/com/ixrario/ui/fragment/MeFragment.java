/*
 * Shows the current user's profile header (nickname, avatar, level icon, sect text and balance)
 * from the GUMyUserInfo singleton, plus rows that open messages, favorites and relations. Every
 * click opens its activity from MainActivity.sSingleton. The three rows send the user to
 * LoginActivity when commonNeedLogin is true, while the header decides between login and profile
 * editing by isGuest instead. updateUI fills the header once when the view is created and again on
 * every notification under the singleton's key.
 */
package com.ixrario.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dtlib.model.c.tool.DTNotificationCenter;
import com.ixrario.R;
import com.ixrario.bean.GUMyUserInfo;
import com.ixrario.ui.activity.BaseActivity;
import com.ixrario.ui.activity.FavoriteActivity;
import com.ixrario.ui.activity.LoginActivity;
import com.ixrario.ui.activity.MainActivity;
import com.ixrario.ui.activity.MsgsListActivity;
import com.ixrario.ui.activity.MyInfoActivity;
import com.ixrario.ui.activity.RelationsActivity;
import com.ixrario.ui.view.image.SmartImageView;
import com.ixrario.util.ResourceUtil;

import java.util.Observable;
import java.util.Observer;

/**
 * Has no Observer of its own; an anonymous observer added in onCreateView, and removed in
 * onDestroyView, refreshes the profile views.
 */
public class MeFragment extends Fragment
{
	private RelativeLayout mUserInfoLayout;
	private TextView mNickNameTextView;
	private TextView mSectTextView;
	private ImageView mLevelImageView;
	private SmartImageView mMainPhotoImageView;
	private RelativeLayout mMineLayout;
	private RelativeLayout mFavoritesLayout;
	private RelativeLayout mRelationsLayout;
	private TextView mBalanceTextView;
	private Observer mObserver;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_me, container, false);
		
		mUserInfoLayout = (RelativeLayout)v.findViewById(R.id.w_userinfo_layout);
		
		mNickNameTextView = (TextView)v.findViewById(R.id.w_nickname_textview);
		mSectTextView = (TextView)v.findViewById(R.id.w_menpai_textview);
		mBalanceTextView = (TextView)v.findViewById(R.id.w_yuanbao_textview);
		mLevelImageView = (ImageView)v.findViewById(R.id.w_level_imageview);
		mMainPhotoImageView = (SmartImageView)v.findViewById(R.id.w_mainphoto_imageview);
		
		mMineLayout = (RelativeLayout)v.findViewById(R.id.w_mine_layout);
		mFavoritesLayout = (RelativeLayout)v.findViewById(R.id.w_favorites_layout);
		mRelationsLayout = (RelativeLayout)v.findViewById(R.id.w_relations_layout);
		
		mUserInfoLayout.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				// The header uses isGuest while the three rows below use commonNeedLogin, so the
				// two gates can disagree for the same user.
				if(GUMyUserInfo.getInstance().isGuest())
				{
					BaseActivity.openActivity(MainActivity.sSingleton, LoginActivity.class, "我");
				}
				else
				{
					BaseActivity.openActivity(MainActivity.sSingleton, MyInfoActivity.class, "我");
				}
			}
		});
		
		
		mMineLayout.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				if(GUMyUserInfo.getInstance().commonNeedLogin())
				{
					BaseActivity.openActivity(MainActivity.sSingleton, LoginActivity.class, "我");
				}
				else
				{
					// MsgsListActivity reads its mode from static fields. All three must be set
					// before it opens: no sect mode, opened from this fragment, listing the
					// current user's messages.
					MsgsListActivity.sSectMode = false;
					MsgsListActivity.sIsFromMeFragment = true;
					MsgsListActivity.sUserID = GUMyUserInfo.getInstance().mUserID;

					BaseActivity.openActivity(MainActivity.sSingleton, MsgsListActivity.class, "我");
				}
			}
		});
		
		mFavoritesLayout.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				if(GUMyUserInfo.getInstance().commonNeedLogin())
				{
					BaseActivity.openActivity(MainActivity.sSingleton, LoginActivity.class, "我");
				}
				else
				{
					BaseActivity.openActivity(MainActivity.sSingleton, FavoriteActivity.class, "我");
				}
			}
		});
		
		mRelationsLayout.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				if(GUMyUserInfo.getInstance().commonNeedLogin())
				{
					BaseActivity.openActivity(MainActivity.sSingleton, LoginActivity.class, "我");
				}
				else
				{
					BaseActivity.openActivity(MainActivity.sSingleton, RelationsActivity.class, "我");
				}
			}
		});
		
		
		
		
		updateUI();
		
		// Kept in a field because removeObserver in onDestroyView needs this exact instance.
		mObserver = new Observer() 
		{
			public void update(Observable observable, Object data)
			{
				updateUI();
			}
		};
		DTNotificationCenter.getInstance().addObserver(GUMyUserInfo.getInstance().getNotificationKey(), mObserver);

		return v;
	}
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		DTNotificationCenter.getInstance().removeObserver(mObserver);
	}
	
	
	private void updateUI()
	{
		// With an empty user ID the header keeps its layout defaults. This also keeps the level
		// parse below from running with no user.
		if(GUMyUserInfo.getInstance().mUserID.length() == 0)
		{
			return;
		}
		
		// An empty phone number shows a fixed placeholder name, whatever nickname is stored.
		if(GUMyUserInfo.getInstance().mTel.length() == 0)
		{
			mNickNameTextView.setText("游客");
		}
		else
		{
			mNickNameTextView.setText(GUMyUserInfo.getInstance().mNickName);
		}
		
		// An ID longer than two characters is treated as an uploaded picture and loaded from the
		// server path. Shorter IDs pick a bundled drawable, so "5" resolves to "dhi5".
		if(GUMyUserInfo.getInstance().mMainPhotoID.length() > 2)
		{
			mMainPhotoImageView.setImageUrl("get/getHeadPic.php?name=" + GUMyUserInfo.getInstance().mMainPhotoID);
		}
		else
		{
			int resid = ResourceUtil.getDrawableId(MainActivity.sSingleton, "dhi" + GUMyUserInfo.getInstance().mMainPhotoID);
			mMainPhotoImageView.setImageResource(resid);
		}
		
		// mLevel must be a decimal integer string, and it is shown one higher: "0" selects
		// drawable "melevel1" and "4" selects "melevel5".
		String levelImageName = "melevel" + (Integer.parseInt(GUMyUserInfo.getInstance().mLevel) + 1);
		int levelImageResId = ResourceUtil.getDrawableId(getActivity(), levelImageName);
		mLevelImageView.setImageResource(levelImageResId);
		
		// The sect name and the sect level name are joined with no separator.
		mSectTextView.setText(GUMyUserInfo.getInstance().getSectName() + GUMyUserInfo.getInstance().mSectLevelName);
		
		// The stored money value is shown followed by a fixed unit suffix.
		mBalanceTextView.setText(GUMyUserInfo.getInstance().mMoney + "元宝");
	}
}
