/*
 * Builds a screen of three tappable rows and a badge that shows the current user's friends-circle
 * news count from the shared GUMyUserInfo singleton. Each row click hands its parameter to the
 * target activity through a static field, then opens that activity from MainActivity.sSingleton.
 * On every resume, a signed-in user's latest news is fetched from the server, parsed into the
 * singleton and saved. The fragment is registered as an observer under the singleton's
 * notification key, so notifyUI there redraws the badge through update and updateUI. That
 * registration lasts from onCreateView to onDestroyView.
 */
package com.ixrario.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.dtlib.model.b.log.DTLog;
import com.dtlib.model.c.tool.DTNotificationCenter;
import com.ixrario.R;
import com.ixrario.bean.GUMyUserInfo;
import com.ixrario.http.StringTaskHandler;
import com.ixrario.ui.activity.BaseActivity;
import com.ixrario.ui.activity.CircleActivity;
import com.ixrario.ui.activity.MainActivity;
import com.ixrario.ui.activity.SectListActivity;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public class FindFragment extends Fragment implements Observer
{
	private RelativeLayout mFriendsCircleLayout;
	private Button mFriendsRedPointBtn;
	private RelativeLayout mHotestSectLayout;
	private RelativeLayout mNewestSectLayout;
	
	
	public FindFragment()
	{
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_find, container, false);
		
		mFriendsCircleLayout = (RelativeLayout)v.findViewById(R.id.find_friends_circle_layout);
		mFriendsCircleLayout.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				// CircleActivity is given the user to show through this static field, so the field
				// must be set before openActivity runs.
				CircleActivity.sUserID = GUMyUserInfo.getInstance().mUserID;
				BaseActivity.openActivity(MainActivity.sSingleton, CircleActivity.class, "发现");
			}
		});
		mFriendsRedPointBtn = (Button)v.findViewById(R.id.find_friends_circle_red_point_btn);
		// The badge starts hidden, and updateUI below then decides from the stored count.
		mFriendsRedPointBtn.setVisibility(View.INVISIBLE);
		
		
		mHotestSectLayout = (RelativeLayout)v.findViewById(R.id.find_hotest_sect_layout);
		mHotestSectLayout.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				// Both sect rows open the same activity, and only sSectType tells them apart: 0
				// for this row, 1 for the newest-sect row.
				SectListActivity.sSectType = 0;
				BaseActivity.openActivity(MainActivity.sSingleton, SectListActivity.class, "发现");
			}
		});
		
		mNewestSectLayout = (RelativeLayout)v.findViewById(R.id.find_newest_sect_layout);
		mNewestSectLayout.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				SectListActivity.sSectType = 1;
				BaseActivity.openActivity(MainActivity.sSingleton, SectListActivity.class, "发现");
			}
		});
		
		// Must come after mFriendsRedPointBtn is assigned, because updateUI dereferences it.
		updateUI();
		
		// Registered only once the views are bound, so a notification can never reach updateUI
		// with a null button.
		DTNotificationCenter.getInstance().addObserver(GUMyUserInfo.getInstance().getNotificationKey(), this);
		
		return v;
	}
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// Pairs with the addObserver in onCreateView, so a notification after the view is gone no
		// longer calls updateUI on stale views.
		DTNotificationCenter.getInstance().removeObserver(this);
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
		
		// Guests make no request, so their badge shows only whatever count is already stored.
		if(GUMyUserInfo.getInstance().isGuest() == false)
		{
			String httpString = "get/getUserNews.php?uid=" + GUMyUserInfo.getInstance().mUserID;
			BaseActivity.requestServer(httpString, null, null, null, new StringTaskHandler() 
			{
				@Override public void onSuccess(String str) 
				{
					// The response must hold a "user" object. Any exception while parsing, saving
					// or notifying is logged, and the remaining steps are skipped.
					try
					{
						JSONObject userObj = new JSONObject(str).getJSONObject("user");
						GUMyUserInfo.getInstance().parseJsonObjectFromResume(userObj);
						GUMyUserInfo.getInstance().save();
						// This notification is what makes the registered observer refresh the
						// badge with the new count.
						GUMyUserInfo.getInstance().notifyUI();
					}
					catch(Exception e)
					{
						DTLog.logError();
					}
				}
				// On a failure or network error the badge keeps its previous value.
				@Override public void onFail() {}
				@Override public void onNetError() {}
			});
		}
	}

	private void updateUI()
	{
		// A count of 3 shows the badge with the text "3". A count of zero or less hides it, and
		// INVISIBLE keeps its layout space.
		if(GUMyUserInfo.getInstance().mFriendsCircleNewsCount > 0)
		{
			mFriendsRedPointBtn.setVisibility(View.VISIBLE);
			mFriendsRedPointBtn.setText("" + GUMyUserInfo.getInstance().mFriendsCircleNewsCount);
		}
		else
		{
			mFriendsRedPointBtn.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void update(Observable observable, Object data)
	{
		updateUI();
	}
}
