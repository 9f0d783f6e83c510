/*
 * Shows the signed-in user's profile header and sect shortcuts, and keeps them current.
 * onCreateView inflates the layout, wires the click targets in initViews, then renders with
 * updateUI. updateUI also subscribes the fragment to the user's notification key and, when the
 * user has a sect, to that sect's key. Each notification arrives in update, which renders
 * everything again. Click handlers pass their parameters through static fields of the destination
 * activity before opening it, and several send guests to login and users without a sect to the
 * sect notice screen.
 */
package com.ixrario.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dtlib.model.c.tool.DTNotificationCenter;
import com.ixrario.R;
import com.ixrario.bean.GUMyUserInfo;
import com.ixrario.bean.GUSectInfo;
import com.ixrario.bean.GUSectsMgr;
import com.ixrario.ui.activity.BaseActivity;
import com.ixrario.ui.activity.DetailActivity;
import com.ixrario.ui.activity.LoginActivity;
import com.ixrario.ui.activity.MainActivity;
import com.ixrario.ui.activity.MembersActivity;
import com.ixrario.ui.activity.MsgsListActivity;
import com.ixrario.ui.activity.PrivateActivity;
import com.ixrario.ui.activity.SectChatActivity;
import com.ixrario.ui.activity.SectNoticeActivity;
import com.ixrario.ui.activity.SectRuleActivity;
import com.ixrario.ui.view.ShareDialog;
import com.ixrario.ui.view.image.SmartImageView;
import com.ixrario.util.ResourceUtil;
import com.ixrario.util.ShareUtil;

import imsdk.data.group.IMMyselfGroup;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SectFragment extends Fragment implements Observer
{
	private SmartImageView mMainPhotoImageView;
	private SmartImageView mSectLogoImageView;
	private TextView mNickNameTextView;
	private TextView mSubtitleTextView;
	private TextView mLevelNameTextView;
	/**
	 * Stays null until the first tap on the share row builds it; later taps reuse the same
	 * instance.
	 */
	private ShareDialog mShareDialog;
	private Button mJoinSectBtn;
	private RelativeLayout mChatLayout;
	private RelativeLayout mMsgLayout;
	private RelativeLayout mSecretLayout;
	private RelativeLayout mMembersLayout;
	private RelativeLayout mRulesLayout;
	private RelativeLayout mShareLayout;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.fragment_sect, container, false);
		initViews(view);
		// Runs before the registration below, so the first render uses whatever user state is
		// already loaded.
		updateUI();
		DTNotificationCenter.getInstance().addObserver(GUMyUserInfo.getInstance().getNotificationKey(), this);
		return view;
	}
	
	@Override
	public void onDestroyView()
	{
		// Drops every registration of this fragment, both the user key and any sect key added by
		// updateUI, so later notifications do not reach views that are no longer shown.
		DTNotificationCenter.getInstance().removeObserver(this);
		super.onDestroyView();
	}
	
	private void initViews(View view)
	{
		mMainPhotoImageView = (SmartImageView) view.findViewById(R.id.sect_user_mainphoto_imageview);
		// The photo, nickname and subtitle handlers do the same thing: a guest tap does nothing;
		// otherwise DetailActivity is set to user mode with the current user's ID. These statics
		// must be set before openActivity, because they are the only parameters passed.
		mMainPhotoImageView.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				if(!GUMyUserInfo.getInstance().isGuest())
				{
					DetailActivity.sUserMode = true;
					DetailActivity.sUserID = GUMyUserInfo.getInstance().mUserID;
					BaseActivity.openActivity(MainActivity.sSingleton, DetailActivity.class, "门派");
				}
			}
		});
		mNickNameTextView = (TextView) view.findViewById(R.id.sect_nickname_textview);
		mNickNameTextView.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				if(!GUMyUserInfo.getInstance().isGuest())
				{
					DetailActivity.sUserMode = true;
					DetailActivity.sUserID = GUMyUserInfo.getInstance().mUserID;
					BaseActivity.openActivity(MainActivity.sSingleton, DetailActivity.class, "门派");
				}
			}
		});
		mSubtitleTextView = (TextView) view.findViewById(R.id.sect_subtitle_textview);
		mSubtitleTextView.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				if(!GUMyUserInfo.getInstance().isGuest())
				{
					DetailActivity.sUserMode = true;
					DetailActivity.sUserID = GUMyUserInfo.getInstance().mUserID;
					BaseActivity.openActivity(MainActivity.sSingleton, DetailActivity.class, "门派");
				}
			}
		});
		mLevelNameTextView = (TextView) view.findViewById(R.id.sect_user_levelname_textview);
		// This listener does nothing. When the user has no sect, updateUI shows the button and
		// replaces the listener with one that opens the sect notice screen; otherwise it hides the
		// button.
		mJoinSectBtn = (Button) view.findViewById(R.id.sect_join_sect_btn);
		mJoinSectBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
			}
		});
		mChatLayout = (RelativeLayout) view.findViewById(R.id.sect_chat_layout);
		mMsgLayout = (RelativeLayout) view.findViewById(R.id.sect_msg_layout);
		mShareLayout = (RelativeLayout) view.findViewById(R.id.mp_share_row);
		mSecretLayout = (RelativeLayout) view.findViewById(R.id.mp_screate_row);
		mMembersLayout = (RelativeLayout) view.findViewById(R.id.mp_mcl_row);
		mRulesLayout = (RelativeLayout) view.findViewById(R.id.mp_rule_row);
		// Draws the footer image at one eighth opacity.
		view.findViewById(R.id.sect_footer_imageview).setAlpha(0.125f);
		
		mSectLogoImageView = (SmartImageView) view.findViewById(R.id.sect_logo_imageview);
		// Unlike the profile views, this handler has no guest check; it opens DetailActivity in
		// sect mode for the user's sect ID. updateUI only makes the logo visible when a sect
		// exists.
		mSectLogoImageView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				DetailActivity.sUserMode = false;
				DetailActivity.sSectID = GUMyUserInfo.getInstance().getSectID();
				BaseActivity.openActivity(MainActivity.sSingleton, DetailActivity.class, "门派");
			}
		});
		mChatLayout.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v) 
			{
				// Guards run in order: guests go to login, users without a sect go to the sect
				// notice screen, and only members reach the chat checks.
				if(GUMyUserInfo.getInstance().isGuest())
				{
					BaseActivity.openActivity(MainActivity.sSingleton, LoginActivity.class, "门派");
				}else if(GUMyUserInfo.getInstance().getSectInfo() == null)
				{
					BaseActivity.openActivity(MainActivity.sSingleton, SectNoticeActivity.class, "门派");
				}else
				{
					// Chat needs the group SDK ready and at least one joined group; either failure
					// shows a toast and opens nothing.
					if(!IMMyselfGroup.isInitialized())
					{
						Toast.makeText(MainActivity.sSingleton, "正在初始化...", Toast.LENGTH_SHORT).show();
						return;
					}
					if(IMMyselfGroup.getMyGroupsList().size() == 0)
					{
						Toast.makeText(MainActivity.sSingleton, "数据异常...", Toast.LENGTH_SHORT).show();
						return;
					}
					// Only the first joined group is used. A mismatch with the stored ID shows a
					// toast but does not stop the flow. The stored ID is then overwritten with the
					// SDK's value and saved, so the SDK's group list wins over local data.
					String imGroupID = (String) IMMyselfGroup.getMyGroupsList().get(0);
					if(!GUMyUserInfo.getInstance().getSectInfo().mIMGroupID.equals(imGroupID))
					{
						Toast.makeText(MainActivity.sSingleton, "本地数据异常...", Toast.LENGTH_SHORT).show();
					}
					GUMyUserInfo.getInstance().getSectInfo().mIMGroupID = imGroupID;
					GUMyUserInfo.getInstance().getSectInfo().notifyUI();
					GUMyUserInfo.getInstance().save();
					SectChatActivity.sSectID = GUMyUserInfo.getInstance().getSectID();
					BaseActivity.openActivity(MainActivity.sSingleton, SectChatActivity.class, "门派");
				}
			}
		});
		mMsgLayout.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// Private messages only require a login; no sect check is made.
				if(GUMyUserInfo.getInstance().isGuest())
				{
					BaseActivity.openActivity(MainActivity.sSingleton, LoginActivity.class, "门派");
				}else
				{
					BaseActivity.openActivity(MainActivity.sSingleton, PrivateActivity.class, "门派");
				}
			}
		});
		mShareLayout.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
        		// The dialog and its item listener are built once; the nickname and sect name are
        		// read when an item is tapped, so later changes are picked up.
        		if(mShareDialog != null)
        		{
        			mShareDialog.show();
        		}else
        		{
        			mShareDialog = new ShareDialog(getActivity(), new AdapterView.OnItemClickListener()
    				{
    					@Override
    					public void onItemClick(AdapterView<?> parent, View itemView,
    							int position, long id) {
    						
    						ShareUtil shareUtils = ShareUtil.getInstance(getActivity());
    						// Positions 0 and 1 pass the same invite title, text and link to
    						// ShareUtil's two send methods and then close the dialog. Position 2
    						// only closes it, and any other position leaves it open.
    						switch(position)
    						{
    						case 0:
    							shareUtils.sendToFriendCircle("", GUMyUserInfo.getInstance().mNickName + "邀请你加入"
    									+ GUMyUserInfo.getInstance().getSectName(),
    									GUMyUserInfo.getInstance().mNickName + "邀请你加入"
    									+ GUMyUserInfo.getInstance().getSectName(), 
    									"http://mp.weixin.qq.com/s?__biz=MzA3OTYzOTEwMQ==&mid=204588347&idx=1&sn=94c521026801d5c7c30d93844655b6e7", 0);
    							mShareDialog.dismiss();
    							break;
    						case 1:
    							shareUtils.sendToWeixin("", GUMyUserInfo.getInstance().mNickName + "邀请你加入"
    									+ GUMyUserInfo.getInstance().getSectName(), 
    									GUMyUserInfo.getInstance().mNickName + "邀请你加入"
    											+ GUMyUserInfo.getInstance().getSectName(),
    									"http://mp.weixin.qq.com/s?__biz=MzA3OTYzOTEwMQ==&mid=204588347&idx=1&sn=94c521026801d5c7c30d93844655b6e7", 0);
    							mShareDialog.dismiss();
    							break;
    						case 2:
    							mShareDialog.dismiss();
    							break;
    						}
    					}
    				}, "拉人入伙");
        			mShareDialog.show();
        		}
			}
		});
		mSecretLayout.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				if(GUMyUserInfo.getInstance().isGuest())
				{
					BaseActivity.openActivity(MainActivity.sSingleton, LoginActivity.class, "门派");
				}else if(GUMyUserInfo.getInstance().getSectInfo() == null)
				{
					BaseActivity.openActivity(MainActivity.sSingleton, SectNoticeActivity.class, "门派");
				}else
				{
					// The message list is set to sect mode for the user's sect, and not to the
					// "from me" variant, before it opens.
					MsgsListActivity.sSectMode = true;
    				MsgsListActivity.sIsFromMeFragment = false;
    				MsgsListActivity.sSectID = GUMyUserInfo.getInstance().getSectID();
    				BaseActivity.openActivity(MainActivity.sSingleton, MsgsListActivity.class, "门派");
				}
			}
		});
		mMembersLayout.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				if(GUMyUserInfo.getInstance().isGuest())
				{
					BaseActivity.openActivity(MainActivity.sSingleton, LoginActivity.class, "门派");
				}else if(GUMyUserInfo.getInstance().getSectInfo() == null)
				{
					BaseActivity.openActivity(MainActivity.sSingleton, SectNoticeActivity.class, "门派");
				}else
				{
					// Members and rules differ: members are guarded like chat, while the rules
					// screen opens for anyone, using getActivity() as the context.
					MembersActivity.sSectID = GUMyUserInfo.getInstance().getSectID();
					BaseActivity.openActivity(MainActivity.sSingleton, MembersActivity.class, "门派");
				}
			}
		});
		mRulesLayout.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				BaseActivity.openActivity(getActivity(), SectRuleActivity.class, "门派");
			}
		});
	}
	
	private void updateUI()
	{
		GUSectInfo sectInfo = null;
		// IDs of one or two characters name a bundled drawable and longer ones a server image. For
		// example, "ab12cd" (length 6) loads get/getHeadPic.php?name=ab12cd.
		if(GUMyUserInfo.getInstance().mMainPhotoID.length() <= 2)
		{
			int photoIndex = Integer.parseInt(GUMyUserInfo.getInstance().mMainPhotoID) + 1;
			// For example, "7" gives photoIndex 8 and loads drawable "dhi7", while "-5" gives photoIndex -4
			// and falls back to dhi0.
			if(photoIndex >= 0)
			{
				// The resource name uses the raw ID, not photoIndex; photoIndex only chooses
				// between the branches, so "12" loads "dhi12". A short ID that is not numeric
				// makes parseInt throw NumberFormatException.
				mMainPhotoImageView.setImageResource(ResourceUtil.getDrawableId(MainActivity.sSingleton, "dhi" + GUMyUserInfo.getInstance().mMainPhotoID));
			}else
			{
				mMainPhotoImageView.setImageResource(R.drawable.dhi0);
			}
		}else
		{
			mMainPhotoImageView.setImageUrl("get/getHeadPic.php?name=" + GUMyUserInfo.getInstance().mMainPhotoID);
		}
		mNickNameTextView.setText(GUMyUserInfo.getInstance().mNickName);
		if(GUMyUserInfo.getInstance().getSectInfo() != null)
		{
			// The sect level name is appended only when a sect exists; otherwise only
			// getSectName's result is shown.
			mSubtitleTextView.setText(GUMyUserInfo.getInstance().getSectName() + GUMyUserInfo.getInstance().mSectLevelName);
		}else
		{
			mSubtitleTextView.setText(GUMyUserInfo.getInstance().getSectName());
		}
		mLevelNameTextView.setText(GUMyUserInfo.getInstance().mLevelName);
		if(GUMyUserInfo.getInstance().getSectInfo() == null)
		{
			mJoinSectBtn.setVisibility(View.VISIBLE);
			mSectLogoImageView.setVisibility(View.GONE);
			mJoinSectBtn.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					BaseActivity.openActivity(MainActivity.sSingleton, SectNoticeActivity.class, "门派");
				}
			});
		}else
		{
			mJoinSectBtn.setVisibility(View.GONE);
			mSectLogoImageView.setVisibility(View.VISIBLE);
			// Sect photo IDs longer than five characters are server images; shorter ones map to
			// bundled drawables, so "12" loads "mpicon12".
			if(GUMyUserInfo.getInstance().getSectInfo().mMainPhotoID.length() > 5)
			{
				mSectLogoImageView.setImageUrl("get/getHeadPic.php?name=" + GUMyUserInfo.getInstance().getSectInfo().mMainPhotoID);
			}else
			{
				mSectLogoImageView.setImageResource(ResourceUtil.getDrawableId(MainActivity.sSingleton, "mpicon" + GUMyUserInfo.getInstance().getSectInfo().mMainPhotoID));
			}
		}
		
		// Re-register for changes of the user and of the current sect
		DTNotificationCenter.getInstance().removeObserver(this);
		// The sect is read again after every render, so if the user leaves or changes sect, the
		// old sect key is dropped by the removal above and only the current one is observed.
		sectInfo = GUMyUserInfo.getInstance().getSectInfo();
		DTNotificationCenter.getInstance().addObserver(GUMyUserInfo.getInstance().getNotificationKey(), this);
		if(sectInfo != null)
		{
			DTNotificationCenter.getInstance().addObserver(sectInfo.getNotificationKey(), this);
		}
	}
	
	@Override
	public void update(Observable observable, Object data)
	{
		// Every notification, from the user key or the sect key, re-renders the whole header and
		// resets the subscriptions.
		updateUI();
	}
	
	public static int getSects(String response, List<GUSectInfo> receiveList) throws JSONException
	{
		// Appends to receiveList without clearing it and returns the number of array entries. For
		// example, "[{\"id\":\"3\"},{\"id\":\"9\"}]" adds two sects and returns 2. A malformed
		// response or an entry without "id" throws JSONException, and entries parsed before the
		// failure stay in the list.
		JSONArray tJSONArray = new JSONArray(response);
		for(int i = 0; i < tJSONArray.length(); ++i)
		{
			JSONObject tJSONObject = tJSONArray.getJSONObject(i);
			String sectID = tJSONObject.getString("id");
			// Each sect object comes from GUSectsMgr for its ID and is filled in from the JSON
			// object, rather than being built fresh here.
			GUSectInfo sectInfo = GUSectsMgr.getInstance().getSectInfo(sectID);
			sectInfo.parseJsonObject(tJSONObject);
			receiveList.add(sectInfo);
		}
		return tJSONArray.length();
	}
	
}
