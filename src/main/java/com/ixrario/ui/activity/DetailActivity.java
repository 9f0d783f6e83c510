/*
 * Shows the detail screen for either one user or one sect, picking the mode and id from static
 * fields that the caller sets just before opening it. onCreate copies those statics into instance
 * fields, fetches the cached info object from GUUsersMgr or GUSectsMgr, renders it at once through
 * updateUI, and registers with DTNotificationCenter under that object's notification key. It then
 * requests fresh data from the server, parses the reply into the same object and calls notifyUI.
 * The button actions follow the same pattern: a server call, then an in-place change to the shared
 * info object, then notifyUI. update, the Observer callback, re-renders the whole screen, and
 * onDestroy unregisters it.
 */
package com.ixrario.ui.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dtlib.model.b.log.DTLog;
import com.dtlib.model.c.tool.DTNotificationCenter;
import com.ixrario.R;
import com.ixrario.bean.GUMyUserInfo;
import com.ixrario.bean.GUSectInfo;
import com.ixrario.bean.GUSectsMgr;
import com.ixrario.bean.GUUserInfo;
import com.ixrario.bean.GUUsersMgr;
import com.ixrario.http.StringTaskHandler;
import com.ixrario.ui.view.ShortcutMsgView;
import com.ixrario.ui.view.WarningDialog;
import com.ixrario.ui.view.image.SmartImageView;
import com.ixrario.util.ResourceUtil;

import imsdk.data.group.IMMyselfGroup;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One layout serves both modes, so updateUserMode and updateSectMode each set titles, texts,
 * visibility and click listeners for the same views.
 */
public final class DetailActivity extends BaseActivity implements Observer {
	
	
	/**
	 * Handoff values that the opener writes before starting this activity. onCreate reads them
	 * once, so later writes only affect the next DetailActivity that is opened.
	 */
	public static String sUserID = null;
	public static String sSectID = null;
	public static boolean sUserMode = true;

	/**
	 * Copy of sUserMode taken in onCreate. The click handlers rewrite sUserMode before opening
	 * another detail screen, so this screen must not read the static again.
	 */
	private boolean mUserMode;
	private String mUserID;
	/**
	 * Shared object from GUUsersMgr, so other screens may hold it too. The callbacks below change
	 * its fields in place instead of replacing it.
	 */
	private GUUserInfo mUserInfo;
	
	private String mSectID;
	/**
	 * Used only in sect mode. It comes from GUSectsMgr and is changed in place the same way as
	 * mUserInfo.
	 */
	private GUSectInfo mSectInfo;
	
	/**
	 * Created on the first blocked join attempt and reused for later ones.
	 */
	private WarningDialog mWarningDialog;
	
	private SmartImageView mMainPhotoImageView;
	private TextView mTitleTextView;
	private TextView mSubtitleTextView;
	private TextView mSubContent1TextView;
	private TextView mSubContent2TextView;
	
	private TextView mItem1TitleTextView;
	private TextView mItem1Content1TextView;
	private TextView mItem1Content2TextView;
	private TextView mItem2TitleTextView;
	private TextView mItem2Content1TextView;
	private TextView mItem2Content2TextView;
	private TextView mItem3TitleTextView;
	private TextView mItem3Content1TextView;
	private TextView mItem3Content2TextView;
	private TextView mItem4TitleTextView;
	private LinearLayout mItem4ContentLayout;
	
	private ShortcutMsgView mShortcutMsgView1;
	private ShortcutMsgView mShortcutMsgView2;
	private ShortcutMsgView mShortcutMsgView3;
	
	/**
	 * The action buttons form rows. Line1 is one wide button, Line2a and Line2b share a row, and
	 * Line3 to Line5 follow. Each render method chooses which rows are visible.
	 */
	private Button mLine1Btn;
	private Button mLine2aBtn;
	private Button mLine2bBtn;
	private Button mLine3Btn;
	private Button mLine4Btn;
	private Button mLine5Btn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The layout must be inflated before any findViewById below, or every lookup returns null.
		setContentView(R.layout.activity_detail);
		
		mUserMode = sUserMode;
		if (mUserMode == true) {
			// mTitleBarMiddleView comes from BaseActivity. The title shows 个人详情 in user mode and
			// 门派详情 in sect mode.
			mTitleBarMiddleView.setText("个人详情");
		} else {
			mTitleBarMiddleView.setText("门派详情");
		}
		
		mMainPhotoImageView = (SmartImageView) findViewById(R.id.detail_mainphoto_imageview);
		mTitleTextView = (TextView) findViewById(R.id.detail_title_textview);
		mSubtitleTextView = (TextView) findViewById(R.id.detail_subtitle_textview);
		mSubContent1TextView = (TextView) findViewById(R.id.detail_subcontent1_textview);
		mSubContent2TextView = (TextView) findViewById(R.id.detail_subcontent2_textview);
		
		mItem1TitleTextView = (TextView) findViewById(R.id.detail_item1_title_textview);
		mItem1Content1TextView = (TextView) findViewById(R.id.detail_item1_content1_textview);
		mItem1Content2TextView = (TextView) findViewById(R.id.detail_item1_content2_textview);
		mItem2TitleTextView = (TextView) findViewById(R.id.detail_item2_title_textview);
		mItem2Content1TextView = (TextView) findViewById(R.id.detail_item2_content1_textview);
		mItem2Content2TextView = (TextView) findViewById(R.id.detail_item2_content2_textview);
		mItem3TitleTextView = (TextView) findViewById(R.id.detail_item3_title_textview);
		mItem3Content1TextView = (TextView) findViewById(R.id.detail_item3_content1_textview);
		mItem3Content2TextView = (TextView) findViewById(R.id.detail_item3_content2_textview);
		mItem4TitleTextView = (TextView) findViewById(R.id.detail_item4_title_textview);
		mItem4ContentLayout = (LinearLayout) findViewById(R.id.detail_item4_layout);
		
		mShortcutMsgView1 = (ShortcutMsgView) findViewById(R.id.detail_content_1_shortcut_msgview);
		mShortcutMsgView2 = (ShortcutMsgView) findViewById(R.id.detail_content_2_shortcut_msgview);
		mShortcutMsgView3 = (ShortcutMsgView) findViewById(R.id.detail_content_3_shortcut_msgview);
		
		mLine1Btn = (Button) findViewById(R.id.detail_a_btn);
		mLine2aBtn = (Button) findViewById(R.id.detail_a1_btn);
		mLine2bBtn = (Button) findViewById(R.id.detail_a2_btn);
		mLine3Btn = (Button) findViewById(R.id.detail_2_btn);
		mLine4Btn = (Button) findViewById(R.id.detail_3_btn);
		mLine5Btn = (Button) findViewById(R.id.detail_4_btn);
		
		// Cross-link between the two modes. In user mode it opens the sect this user belongs to,
		// and in sect mode it opens the sect owner's profile. Both work by writing the statics and
		// then starting a new DetailActivity.
		mItem1Content2TextView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mUserMode == true) {
					// updateUserMode hides this link when the user has no sect, so this branch
					// only logs.
					if (mUserInfo.getSectInfo() == null) {
						DTLog.logError();
					} else {
						sUserMode = false;
						sSectID = mUserInfo.getSectID();
						
						openActivity(DetailActivity.this, DetailActivity.class, mUserInfo.mNickName);
					}
				} else {
					sUserMode = true;
					sUserID = mSectInfo.mOwnerID;
					
					openActivity(DetailActivity.this, DetailActivity.class, mSectInfo.mSectName);
				}
			}
		});
		
		// Only sect mode has a member list. In user mode updateUserMode makes this view invisible,
		// and the click does nothing.
		mItem3Content2TextView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mUserMode == false) {
					MembersActivity.sSectID = mSectID;
					openActivity(DetailActivity.this, MembersActivity.class, "门派详情");
				}
			}
		});
		
		// Opens the full message list. MsgsListActivity reads its statics the same way this class
		// does, so they must be set before openActivity.
		mItem4ContentLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mUserMode == true) {
					MsgsListActivity.sSectMode = false;
					MsgsListActivity.sIsFromMeFragment = false;
					MsgsListActivity.sUserID = mUserID;
					openActivity(DetailActivity.this, MsgsListActivity.class, mUserInfo.mNickName);
				} else {
					MsgsListActivity.sSectMode = true;
					MsgsListActivity.sIsFromMeFragment = false;
					MsgsListActivity.sSectID = mSectID;
					openActivity(DetailActivity.this, MsgsListActivity.class, mSectInfo.mSectName);
				}
			}
		});
		
		// Cached values are shown before the network call, so the screen is filled even if the
		// request fails. getUserInfo is dereferenced right away, so it must return an object for
		// this id.
		if (mUserMode == true) {
			mUserID = sUserID;
			mUserInfo = GUUsersMgr.getInstance().getUserInfo(mUserID);
			
			updateUI();
			
			// Registration happens after the first render, so later notifyUI calls on this object
			// reach update.
			DTNotificationCenter.getInstance().addObserver(mUserInfo.getNotificationKey(), this);
			
			String url = "get/getUserInfo.php?uid="+mUserID+"&myuid="+GUMyUserInfo.getInstance().mUserID+"&num=3";
			request(url, null, null, null, new StringTaskHandler() {
				
				@Override
				public void onNetError() {
				}
				
				@Override
				public void onSuccess(String s) {
					// The reply must be a JSON array with exactly one element. Any other length is
					// ignored, and a parse error is only printed, so the cached view stays as it
					// was.
					try {
						JSONArray jsonArray = new JSONArray(s);
						if (jsonArray.length() == 1) {
							JSONObject jsonObject = jsonArray.getJSONObject(0);
							mUserInfo.parseJsonObject(jsonObject);
							mUserInfo.notifyUI();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				@Override
				public void onFail() {
				}});
		} else {
			mSectID = sSectID;
			mSectInfo = GUSectsMgr.getInstance().getSectInfo(mSectID);
			
			// Same order as user mode: render the cached sect first, then subscribe, then refresh
			// from the server.
			updateUI();

			DTNotificationCenter.getInstance().addObserver(mSectInfo.getNotificationKey(), this);
			
			String url = "get/getMpInfo.php?mid="+mSectID+"&uid="+GUMyUserInfo.getInstance().mUserID+"&num=3";
			request(url, null, null, null, new StringTaskHandler() {
				
				@Override
				public void onNetError() {
				}
				
				@Override
				public void onSuccess(String s) {
					try {
						JSONArray jsonArray = new JSONArray(s);
						if (jsonArray.length() == 1) {
							JSONObject jsonObject = jsonArray.getJSONObject(0);
							// notifyUI, rather than a direct updateUI, lets every observer of this
							// sect refresh, including this screen.
							mSectInfo.parseJsonObject(jsonObject);
							mSectInfo.notifyUI();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				@Override
				public void onFail() {
				}});
		}
	}
	
	@Override
	protected void onDestroy() {
		// Removes this activity from every key it was registered under, so a finished screen no
		// longer receives updates.
		DTNotificationCenter.getInstance().removeObserver(this);
		super.onDestroy();
	}
	
	private void updateSectMode() {
		// An id longer than 5 characters is treated as the name of an uploaded picture fetched
		// from the server. A shorter one is appended to "mpicon" to find a bundled drawable, so
		// "3" looks up mpicon3.
		if (mSectInfo.mMainPhotoID.length() > 5) {
			mMainPhotoImageView.setImageUrl("get/getHeadPic.php?name="+mSectInfo.mMainPhotoID);
		} else {
	    	mMainPhotoImageView.setImageResource(ResourceUtil.getDrawableId(this, "mpicon"+mSectInfo.mMainPhotoID));
		}
    	
		mTitleTextView.setText(mSectInfo.mSectName);
		mSubtitleTextView.setText(mSectInfo.mTag);
		mSubContent1TextView.setText("人气："+mSectInfo.mPopularValue);
		// The label here is 排名, but the value is mFansCount.
		mSubContent2TextView.setText("排名："+mSectInfo.mFansCount);
		
		mItem1TitleTextView.setText("掌门");
		mItem1Content1TextView.setText(mSectInfo.getOwnerNickName());
		
		mItem2TitleTextView.setText("简介");
		mItem2Content1TextView.setText(mSectInfo.mDescription);
		// The second column of item 2 is hidden in both modes.
		mItem2Content2TextView.setVisibility(View.INVISIBLE);
		
		mItem3TitleTextView.setText("门众");
		mItem3Content1TextView.setText(mSectInfo.mMembersCount+"人");
		mItem3Content2TextView.setVisibility(View.VISIBLE);
		mItem3Content2TextView.setText("详情>>");
		
		// Up to three recent messages are shown. With size 0 all three views are gone, with 1 or 2
		// that many are shown in order, and with 3 or more the first three are shown and the rest
		// are ignored.
		if (mSectInfo.mMsgsList.size() == 0) {
			mShortcutMsgView3.setVisibility(View.GONE);
			mShortcutMsgView2.setVisibility(View.GONE);
			mShortcutMsgView1.setVisibility(View.GONE);
		} else if (mSectInfo.mMsgsList.size() == 1) {
			mShortcutMsgView3.setVisibility(View.GONE);
			mShortcutMsgView2.setVisibility(View.GONE);
			mShortcutMsgView1.setVisibility(View.VISIBLE);
			mShortcutMsgView1.setMsg(mSectInfo.mMsgsList.get(0));
		} else if (mSectInfo.mMsgsList.size() == 2) {
			mShortcutMsgView3.setVisibility(View.GONE);
			mShortcutMsgView2.setVisibility(View.VISIBLE);
			mShortcutMsgView1.setVisibility(View.VISIBLE);
			mShortcutMsgView1.setMsg(mSectInfo.mMsgsList.get(0));
			mShortcutMsgView2.setMsg(mSectInfo.mMsgsList.get(1));
		} else {
			mShortcutMsgView3.setVisibility(View.VISIBLE);
			mShortcutMsgView2.setVisibility(View.VISIBLE);
			mShortcutMsgView1.setVisibility(View.VISIBLE);
			mShortcutMsgView1.setMsg(mSectInfo.mMsgsList.get(0));
			mShortcutMsgView2.setMsg(mSectInfo.mMsgsList.get(1));
			mShortcutMsgView3.setMsg(mSectInfo.mMsgsList.get(2));
		}
		
		// In sect mode only Line1 and Line3 are ever shown.
		mLine2aBtn.setVisibility(View.GONE);
		mLine2bBtn.setVisibility(View.GONE);
		mLine4Btn.setVisibility(View.GONE);
		mLine5Btn.setVisibility(View.GONE);
		
		// This is a reference comparison. It holds only when the sect object shown is the same
		// instance the current user's profile returns, which marks the viewer as a member.
		if (mSectInfo == GUMyUserInfo.getInstance().getSectInfo()) {
			mLine1Btn.setText("离开门派");
			mLine1Btn.setBackgroundColor(Color.GRAY);
			mLine3Btn.setVisibility(View.VISIBLE);
			mLine3Btn.setText("进入聊天");
			
			mLine1Btn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// mid=0 asks the server to remove the current user from their sect.
					String url = "upload/addOrRemoveFromMP.php?uid="+GUMyUserInfo.getInstance().mUserID+"&mid=0";
					request(url, null, null, "正在提交...", new StringTaskHandler() {
						
						@Override
						public void onSuccess(String s) {
							// Local membership is reset first: empty sect id, level "0" and the
							// beginner level name. The change is saved and published, so other
							// screens drop the sect too.
							GUMyUserInfo.getInstance().setSectID("");
							GUMyUserInfo.getInstance().mSectLevel = "0";
							GUMyUserInfo.getInstance().mSectLevelName = "菜鸟";
							GUMyUserInfo.getInstance().save();
							GUMyUserInfo.getInstance().notifyUI();
							
							mSectInfo.mUsersList.remove(GUMyUserInfo.getInstance());
							// mMembersCount is kept as a decimal string. For example "12" becomes
							// "11", and a non-numeric value would throw NumberFormatException
							// here.
							mSectInfo.mMembersCount = String.valueOf(Integer.parseInt(mSectInfo.mMembersCount) - 1);
							mSectInfo.notifyUI();
							mSectInfo.mUsersList.notifyUI();
							
							// The screen closes after leaving, because the membership buttons no
							// longer match the user's state.
							finish();
						}
						
						@Override
						public void onNetError() {
						}
						
						@Override
						public void onFail() {
						}
					});
				}
			});
			
			mLine3Btn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Group chat needs the IM SDK to be initialised and at least one group to be
					// known. Each failure only shows a toast.
					if (!IMMyselfGroup.isInitialized()) {
						Toast.makeText(MainActivity.sSingleton, "正在初始化...", Toast.LENGTH_SHORT).show();
					} else if (IMMyselfGroup.getMyGroupsList().size() == 0) {
						Toast.makeText(MainActivity.sSingleton, "数据异常...", Toast.LENGTH_SHORT).show();
					} else {
						// The first IM group is taken as the sect's chat group. On a mismatch a
						// toast warns, but the server-side id still overwrites the local one,
						// which is then saved before the chat opens.
						String groupid = IMMyselfGroup.getMyGroupsList().get(0);
						if (!GUMyUserInfo.getInstance().getSectInfo().mIMGroupID.equals(groupid)) {
							Toast.makeText(MainActivity.sSingleton, "本地数据异常...", Toast.LENGTH_SHORT).show();
						}
						GUMyUserInfo.getInstance().getSectInfo().mIMGroupID = groupid;
						GUMyUserInfo.getInstance().getSectInfo().notifyUI();
						GUMyUserInfo.getInstance().save();
						SectChatActivity.sSectID = GUMyUserInfo.getInstance().getSectID();
						BaseActivity.openActivity(MainActivity.sSingleton, SectChatActivity.class, "门派");
					}
				}
			});
		} else {
			// While a join request is pending, Line1 is disabled and no listener is set.
			if (mSectInfo.mJoinRequestSent == true) {
				mLine1Btn.setEnabled(false);
				mLine1Btn.setText("等待验证");
				mLine1Btn.setBackgroundColor(Color.GRAY);
				mLine3Btn.setVisibility(View.GONE);
			} else {
				mLine1Btn.setText("加入门派");
				mLine1Btn.setBackgroundResource(R.drawable.bg_orange_btn);
				
				mLine3Btn.setVisibility(View.GONE);
				
				mLine1Btn.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The owner's id is needed for the auid parameter, so the click does
						// nothing until the owner's info is available.
						if (mSectInfo.getOwnerUserInfo() == null) {
							return;
						}
						
						// Only one sect is allowed per user, so a member of any sect gets the
						// warning dialog and no request is sent.
						if (GUMyUserInfo.getInstance().getSectInfo() != null) {
							if (mWarningDialog == null) {
							    mWarningDialog = new WarningDialog(DetailActivity.this);
								String content = "您已加入其他门派，每人同时只可加入一个门派修炼，如想跳槽其他门派，需先离开自己门派方可。";
							    mWarningDialog.setContent(content);
							}
							mWarningDialog.show();
							return;
						}
						
						String url = "upload/addApply.php?uid="+GUMyUserInfo.getInstance().mUserID+"&mid="
								+mSectID+"&auid="+mSectInfo.getOwnerUserInfo().mUserID+"&type=1";
						request(url, null, null, null, new StringTaskHandler() {
							
							@Override
							public void onSuccess(String s) {
								Toast.makeText(MainActivity.sSingleton, "申请成功，等待对方验证", Toast.LENGTH_SHORT).show();
								
								// The button is updated directly for instant feedback. The flag is
								// also set on the shared object so that later renders keep the
								// pending state.
								mLine1Btn.setEnabled(false);
								mLine1Btn.setText("等待验证");
								mLine1Btn.setBackgroundColor(Color.GRAY);

								mSectInfo.mJoinRequestSent = true;
								mSectInfo.notifyUI();
							}
							
							@Override
							public void onNetError() {
							}
							
							@Override
							public void onFail() {
							}
						});
					}
				});
			}
		}
	}

	private void updateUserMode() {
		// Same photo rule as sect mode, but short ids look up drawables prefixed with "dhi".
		if (mUserInfo.mMainPhotoID.length() > 5) {
	    	mMainPhotoImageView.setImageUrl("get/getHeadPic.php?name="+mUserInfo.mMainPhotoID);
		} else {
			mMainPhotoImageView.setImageResource(ResourceUtil.getDrawableId(this, "dhi" + mUserInfo.mMainPhotoID));
		}
		mTitleTextView.setText(mUserInfo.mNickName);
		mSubtitleTextView.setText(mUserInfo.mLevelName);
		mSubContent1TextView.setText("人气：" + mUserInfo.mRQZ);
		mSubContent2TextView.setText("粉丝：" + mUserInfo.mFansCount);
		
		mItem1Content1TextView.setText(mUserInfo.getSectName());
		mItem2Content1TextView.setText(mUserInfo.mSectLevelName);
		mItem2Content2TextView.setVisibility(View.INVISIBLE);
		mItem3Content1TextView.setText(mUserInfo.mSign);
		mItem3Content2TextView.setVisibility(View.INVISIBLE);
		
		// The sect link is shown only when the user belongs to a sect, which matches the null
		// check in its click handler.
		if (mUserInfo.getSectInfo() == null) {
			mItem1Content2TextView.setVisibility(View.INVISIBLE);
		} else {
			mItem1Content2TextView.setVisibility(View.VISIBLE);
		}

		if (mUserInfo.mMsgsList.size() == 0) {
			mShortcutMsgView3.setVisibility(View.GONE);
			mShortcutMsgView2.setVisibility(View.GONE);
			mShortcutMsgView1.setVisibility(View.GONE);
		} else if (mUserInfo.mMsgsList.size() == 1) {
			mShortcutMsgView3.setVisibility(View.GONE);
			mShortcutMsgView2.setVisibility(View.GONE);
			mShortcutMsgView1.setVisibility(View.VISIBLE);
			mShortcutMsgView1.setMsg(mUserInfo.mMsgsList.get(0));
		} else if (mUserInfo.mMsgsList.size() == 2) {
			mShortcutMsgView3.setVisibility(View.GONE);
			mShortcutMsgView2.setVisibility(View.VISIBLE);
			mShortcutMsgView1.setVisibility(View.VISIBLE);
			mShortcutMsgView1.setMsg(mUserInfo.mMsgsList.get(0));
			mShortcutMsgView2.setMsg(mUserInfo.mMsgsList.get(1));
		} else {
			mShortcutMsgView3.setVisibility(View.VISIBLE);
			mShortcutMsgView2.setVisibility(View.VISIBLE);
			mShortcutMsgView1.setVisibility(View.VISIBLE);
			mShortcutMsgView1.setMsg(mUserInfo.mMsgsList.get(0));
			mShortcutMsgView2.setMsg(mUserInfo.mMsgsList.get(1));
			mShortcutMsgView3.setMsg(mUserInfo.mMsgsList.get(2));
		}
		
		// Reference comparison with the singleton: the profile shown is the current user's own, so
		// only the single Line1 button is offered.
		if (mUserInfo == GUMyUserInfo.getInstance()) {
			mLine1Btn.setVisibility(View.VISIBLE);
			
			mLine2aBtn.setVisibility(View.GONE);
			mLine2bBtn.setVisibility(View.GONE);
			mLine3Btn.setVisibility(View.GONE);
			mLine4Btn.setVisibility(View.GONE);
			mLine5Btn.setVisibility(View.GONE);
			
			mLine1Btn.setText("私聊");
			mLine1Btn.setBackgroundResource(R.drawable.bg_orange_btn);
			mLine1Btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ChatActivity.sUserID = GUMyUserInfo.getInstance().mUserID;
					openActivity(DetailActivity.this, ChatActivity.class, "个人详情");
				}
			});
		} else {
			// mRelationType drives the buttons. Empty or "0" means no relation, "1" means
			// following, and any other value, such as "2", is treated as friends.
			if (mUserInfo.mRelationType.length() == 0 || mUserInfo.mRelationType.equals("0")) {
				mLine2aBtn.setVisibility(View.GONE);
				mLine2bBtn.setVisibility(View.GONE);
				
				mLine4Btn.setVisibility(View.GONE);
				mLine5Btn.setVisibility(View.GONE);
				
				mLine1Btn.setText("关注他");
				mLine1Btn.setBackgroundResource(R.drawable.bg_orange_btn);
				
				// A pending friend request greys out Line3 and removes its listener.
				if (mUserInfo.mFriendRequestSent == true) {
					mLine3Btn.setText("等待验证");
					mLine3Btn.setBackgroundResource(R.drawable.bg_lightgray_btn);
					mLine3Btn.setEnabled(false);
					mLine3Btn.setOnClickListener(null);
				} else {
					mLine3Btn.setText("加好友");
					mLine3Btn.setBackgroundResource(R.drawable.bg_orange_btn);
					mLine3Btn.setEnabled(true);
					mLine3Btn.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							sendFriendRequest();
						}
					});
				}
				
				mLine1Btn.setVisibility(View.VISIBLE);
				mLine3Btn.setVisibility(View.VISIBLE);
				
				mLine1Btn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						addFocus();
					}
				});

				mLine3Btn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						sendFriendRequest();
					}
				});
			} else if (mUserInfo.mRelationType.equals("1")) {
				mLine2aBtn.setVisibility(View.GONE);
				mLine2bBtn.setVisibility(View.GONE);
				
				mLine4Btn.setVisibility(View.GONE);
				mLine5Btn.setVisibility(View.GONE);
				
				mLine1Btn.setText("取消关注");
				mLine1Btn.setBackgroundResource(R.drawable.bg_gray_btn);
				
				// Same as the no-relation branch, except that Line1 offers unfollow.
				if (mUserInfo.mFriendRequestSent == true) {
					mLine3Btn.setText("等待验证");
					mLine3Btn.setBackgroundResource(R.drawable.bg_lightgray_btn);
					mLine3Btn.setEnabled(false);
					mLine3Btn.setOnClickListener(null);
				} else {
					mLine3Btn.setText("加好友");
					mLine3Btn.setBackgroundResource(R.drawable.bg_orange_btn);
					mLine3Btn.setEnabled(true);
					mLine3Btn.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							sendFriendRequest();
						}
					});
				}
				
				mLine1Btn.setVisibility(View.VISIBLE);
				mLine3Btn.setVisibility(View.VISIBLE);
				
				mLine1Btn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						cancelFocus();
					}
				});
			} else {
				// For friends, mRole records whether the user is also followed. addFocus sets it
				// to "1" and cancelFocus sets it to "0", so "1" offers unfollow and anything else
				// offers follow.
				if (mUserInfo.mRole.equals("1")) {
					mLine1Btn.setVisibility(View.GONE);
					
					mLine4Btn.setVisibility(View.GONE);
					mLine5Btn.setVisibility(View.GONE);
					
					mLine2aBtn.setVisibility(View.VISIBLE);
					mLine2bBtn.setVisibility(View.VISIBLE);
					mLine3Btn.setVisibility(View.VISIBLE);
					
					mLine2aBtn.setText("取消关注");
					mLine2aBtn.setBackgroundColor(Color.GRAY);
					
					mLine2aBtn.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							cancelFocus();
						}
					});
					
					mLine2bBtn.setText("删除好友");
					mLine2bBtn.setBackgroundColor(Color.GRAY);
					
					mLine2bBtn.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							removeUserFromFriendsList();
						}
					});
					
					mLine3Btn.setText("私聊");
					mLine3Btn.setBackgroundResource(R.drawable.bg_orange_btn);
					
					mLine3Btn.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							ChatActivity.sUserID = mUserID;
							openActivity(DetailActivity.this, ChatActivity.class, "个人详情");
						}
					});
				} else {
					mLine1Btn.setVisibility(View.GONE);
					mLine4Btn.setVisibility(View.GONE);
					mLine5Btn.setVisibility(View.GONE);
					
					mLine2aBtn.setVisibility(View.VISIBLE);
					mLine2bBtn.setVisibility(View.VISIBLE);
					mLine3Btn.setVisibility(View.VISIBLE);
					
					mLine2aBtn.setText("关注他");
					mLine2aBtn.setBackgroundResource(R.drawable.bg_orange_btn);
					
					mLine2aBtn.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							addFocus();
						}
					});
					
					mLine2bBtn.setText("删除好友");
					mLine2bBtn.setBackgroundColor(Color.GRAY);
					
					mLine2bBtn.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							removeUserFromFriendsList();
						}
					});
					
					mLine3Btn.setText("私聊");
					mLine3Btn.setBackgroundResource(R.drawable.bg_orange_btn);
					
					mLine3Btn.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							ChatActivity.sUserID = mUserID;
							openActivity(DetailActivity.this, ChatActivity.class, "个人详情");
						}
					});
				}
			}
		}
	}
	
	@Override
	public void updateUI() {
		if (mUserMode == true) {
			updateUserMode();
		} else {
			updateSectMode();
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		updateUI();
	}
	
	/**
	 * Follows the viewed user with role=0&relation=1. A reply is accepted only if it starts with
	 * "success".
	 */
	private void addFocus() {
		String url = "upload/uploadRelationship.php?uid="+
				GUMyUserInfo.getInstance().mUserID+"&auid="+mUserID+"&role=0&relation=1";
		request(url, null, null, "正在关注...", new StringTaskHandler() {
			
			@Override
			public void onNetError() {
				Toast.makeText(DetailActivity.this, "网络开小差啦。。", Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public void onSuccess(String s) {
				if (s.startsWith("success")) {
					// Following a friend keeps mRelationType "2" and records the follow in mRole.
					// Otherwise the relation becomes plain following, "1".
					if (mUserInfo.mRelationType.equals("2")) {
						mUserInfo.mRole = "1";
					} else {
						mUserInfo.mRelationType = "1";
					}
					// mFocusCanceled lets removeUserFromFriendsList know which relation to fall
					// back to.
					mUserInfo.mFocusCanceled = false;
					mUserInfo.notifyUI();
					Toast.makeText(DetailActivity.this, "已关注", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(DetailActivity.this, "添加关注失败", Toast.LENGTH_SHORT).show();
				}
			}
			
			@Override
			public void onFail() {
				Toast.makeText(DetailActivity.this, "添加关注失败", Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * Unfollows the viewed user with role=1&relation=1 and mirrors addFocus: a friend keeps "2"
	 * with mRole "0", and anyone else drops to "0".
	 */
	private void cancelFocus() {
		String url = "upload/uploadRelationship.php?uid="+
				GUMyUserInfo.getInstance().mUserID+"&auid="+mUserID+"&role=1&relation=1";
		request(url, null, null, "取消关注...", new StringTaskHandler() {
			
			@Override
			public void onNetError() {
				Toast.makeText(DetailActivity.this, "网络开小差啦。。", Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public void onSuccess(String s) {
				if (s.startsWith("success")) {
					if (mUserInfo.mRelationType.equals("2")) {
						mUserInfo.mRole = "0";
					} else {
						mUserInfo.mRelationType = "0";
					}
					mUserInfo.mFocusCanceled = true;
					mUserInfo.notifyUI();
					// The user is also removed from the current user's follow list, and that
					// list's observers are notified.
					GUMyUserInfo.getInstance().mFocusList.remove(mUserInfo);
					GUMyUserInfo.getInstance().mFocusList.notifyUI();
					Toast.makeText(DetailActivity.this, "已取消关注", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(DetailActivity.this, "取消关注失败", Toast.LENGTH_SHORT).show();
				}
			}
			
			@Override
			public void onFail() {
				Toast.makeText(DetailActivity.this, "取消关注失败", Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * Sends a friend request with role=2&relation=2. Only a reply starting with "askwaitting"
	 * counts as sent. The pending flag then disables Line3 on the next render.
	 */
	private void sendFriendRequest() {
		String url = "upload/uploadRelationship.php?uid="+
				GUMyUserInfo.getInstance().mUserID+"&auid="+mUserID+"&role=2&relation=2";
		request(url, null, null, "加好友...", new StringTaskHandler() {
			
			@Override
			public void onNetError() {
				Toast.makeText(DetailActivity.this, "网络开小差啦。。", Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public void onSuccess(String s) {
				if (s.startsWith("askwaitting")) {
					mUserInfo.mFriendRequestSent = true;
					mUserInfo.notifyUI();
					Toast.makeText(DetailActivity.this, "请求已发送", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(DetailActivity.this, "添加好友失败", Toast.LENGTH_SHORT).show();
				}
			}
			
			@Override
			public void onFail() {
				Toast.makeText(DetailActivity.this, "添加好友失败", Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * Removes the friendship with role=0&relation=2. The relation falls back according to
	 * mFocusCanceled: if the user was still followed it becomes "1", otherwise "0". For example,
	 * unfollowing first and then deleting leaves "0", which shows the follow and add-friend
	 * buttons again.
	 */
	private void removeUserFromFriendsList() {
		String url = "upload/uploadRelationship.php?uid="+
				GUMyUserInfo.getInstance().mUserID+"&auid="+mUserID+"&role=0&relation=2";
		request(url, null, null, "删除好友...", new StringTaskHandler() {
			
			@Override
			public void onNetError() {
				Toast.makeText(DetailActivity.this, "网络开小差啦。。", Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public void onSuccess(String s) {
				if (s.startsWith("success")) {
					// Clearing the pending flag lets Line3 offer adding the friend again after the
					// removal.
					mUserInfo.mFriendRequestSent = false;
					if (mUserInfo.mFocusCanceled == true) {
						mUserInfo.mRelationType = "0";
					} else {
						mUserInfo.mRelationType = "1";
					}
					mUserInfo.notifyUI();
					Toast.makeText(DetailActivity.this, "已删除", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(DetailActivity.this, "删除好友失败", Toast.LENGTH_SHORT).show();
				}
			}
			
			@Override
			public void onFail() {
				Toast.makeText(DetailActivity.this, "删除好友失败", Toast.LENGTH_SHORT).show();
			}
		});
	}
}
