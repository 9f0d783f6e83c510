/*
 * Shows four tabbed, pull-to-refresh lists of messages, each filled page by page from the
 * getJH.php endpoint with a type from 0 to 3 and parsed by getMsgs into that tab's list. The tab
 * buttons pick which list is visible, recolor the buttons and slide an indicator view, and
 * switching to an empty tab other than the first starts a refresh. Tab 0 has its own adapter and
 * row layout. Tabs 1 to 3 share JHAdapter, which learns its tab from mIndex set in getCount; its
 * rows handle votes, favorites, sharing and, for tab 1, a live price lookup. Row holders observe
 * the notification center so sender or message changes redraw them, and the fragment observes user
 * info so it can log into the IM SDK once a user ID exists.
 */
package com.ixrario.ui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dtlib.model.c.tool.DTNotificationCenter;
import com.ixrario.R;
import com.ixrario.bean.GUMessage;
import com.ixrario.bean.GUMsgsMgr;
import com.ixrario.bean.GUMyUserInfo;
import com.ixrario.http.StringTaskHandler;
import com.ixrario.ui.activity.BaseActivity;
import com.ixrario.ui.activity.JHDetailActivity;
import com.ixrario.ui.activity.MainActivity;
import com.ixrario.ui.view.AutofitTextView;
import com.ixrario.ui.view.ShareDialog;
import com.ixrario.ui.view.image.SmartImageView;
import com.ixrario.ui.view.pulltorefresh.PullToRefreshBase;
import com.ixrario.ui.view.pulltorefresh.PullToRefreshListView;
import com.ixrario.util.ResourceUtil;
import com.ixrario.util.ShareUtil;
import com.ixrario.util.TimeUtil;

import imsdk.data.IMMyself;
import imsdk.views.IMEmotionTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JHFragment extends Fragment implements Observer{
	/**
	 * Backing lists for tabs 0 to 3. The refresh handlers replace or extend them, and the adapters
	 * and item click listeners index into them by row position.
	 */
	private List<GUMessage> mAllMsgsList;
	private List<GUMessage> mRecommendMsgsList;
	private List<GUMessage> mSecretMsgsList;
	private List<GUMessage> mFunnyMsgsList;

	private JHAdapterAll mAdapterAll;
	private JHAdapterRecommend mAdapterRecommend;
	private JHAdapterSecret mAdapterSecret;
	private JHAdapterFunny mAdapterFunny;
	
	/**
	 * Last page loaded for each tab. A pull-down resets it to 0 and each parsed pull-up advances
	 * it by one, so the next pull-up requests this value plus one.
	 */
	private int mCurrentPageIndexAll;
	private int mCurrentPageIndexRecommend;
	private int mCurrentPageIndexSecret;
	private int mCurrentPageIndexFunny;
	
	/**
	 * The four list views, indexed by tab number 0 to 3. The array is created in onCreateView, so
	 * any code that indexes it must run after the view exists.
	 */
	private PullToRefreshListView[] mListView;
	private View mSliderView;
	private Button mAllBtn;
	private Button mRecommendBtn;
	private Button mSecretBtn;
	private Button mFunnyBtn;
	/**
	 * Index of the visible tab. Click handlers compare against it to ignore clicks on the current
	 * tab, and they multiply it to get the slider's start position.
	 */
	private int mCurrentIndex = 0;
	/**
	 * Kept in a field so the item listener built inside the share click handler can dismiss the
	 * dialog it belongs to.
	 */
	private ShareDialog mShareDialog;
	/**
	 * Held in a field so onDestroy can remove this exact observer again.
	 */
	private Observer mJHUpdateObserver;
	
	/**
	 * Lists and adapters are created here, before onCreateView, so each adapter can be attached to
	 * its list view as soon as the layout is inflated.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.mAllMsgsList = new ArrayList<GUMessage>();
		this.mRecommendMsgsList = new ArrayList<GUMessage>();
		this.mSecretMsgsList = new ArrayList<GUMessage>();
		this.mFunnyMsgsList = new ArrayList<GUMessage>();
		
		this.mAdapterAll = new JHAdapterAll();
		this.mAdapterRecommend = new JHAdapterRecommend();
		this.mAdapterSecret = new JHAdapterSecret();
		this.mAdapterFunny = new JHAdapterFunny();
		
		// The fragment itself observes the user info key; its update method calls updateUI, which
		// logs into IM once a user ID is present.
		DTNotificationCenter.getInstance().addObserver(
				GUMyUserInfo.getInstance().getNotificationKey(), this);
		// On a "JHUpdate" notification, only the visible tab is considered, and it is refreshed
		// only when its list is still empty, so tabs already showing messages are left alone.
		this.mJHUpdateObserver = new Observer() {
			@Override
			public void update(Observable observable, Object data) {
				if (mCurrentIndex == 0 && mAllMsgsList.size() == 0) {
					mListView[mCurrentIndex].doPullRefreshing(false, 0);
				} else if (mCurrentIndex == 1 && mRecommendMsgsList.size() == 0) {
					mListView[mCurrentIndex].doPullRefreshing(false, 0);
				} else if (mCurrentIndex == 2 && mSecretMsgsList.size() == 0) {
					mListView[mCurrentIndex].doPullRefreshing(false, 0);
				} else if (mCurrentIndex == 3 && mFunnyMsgsList.size() == 0) {
					mListView[mCurrentIndex].doPullRefreshing(false, 0);
				}
			}
		};
		DTNotificationCenter.getInstance().addObserver("JHUpdate", this.mJHUpdateObserver);
	}
	
	/**
	 * Both observers registered in onCreate are removed here, so the notification center stops
	 * calling into a destroyed fragment.
	 */
	@Override
	public void onDestroy() {
		DTNotificationCenter.getInstance().removeObserver(this);
		DTNotificationCenter.getInstance().removeObserver(this.mJHUpdateObserver);
		super.onDestroy();
	}
	
	// Parses a JSON array of messages into msgsList and returns how many were read
	public static int getMsgs(String response, List<GUMessage> msgsList) throws JSONException {
		// Appends to msgsList instead of replacing it, so callers pass a fresh list. Each
		// element's "id" selects a message object from GUMsgsMgr, and that object is then filled
		// from the same JSON object. A malformed response, or an element without "id", throws
		// JSONException after earlier elements were already appended; every caller then discards
		// its temporary list. The return is the array length, e.g. 20 for a 20-element array,
		// which callers compare with 15.
		JSONArray jsonArray = new JSONArray(response);
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObject = jsonArray.getJSONObject(i);
			String msgID = jsonObject.getString("id");
			
			GUMessage msg = GUMsgsMgr.getInstance().getGUMsg(msgID);
			msg.parseJsonObject(jsonObject);
			
			msgsList.add(msg);
		}
		
		return jsonArray.length();
	}
	
	/**
	 * Wires all four tabs. Every button, list view and refresh listener must be set here, because
	 * the click and refresh handlers index mListView by tab number.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_jh, container, false);
		
		this.mAllBtn = (Button) view.findViewById(R.id.jh_all_btn);
		this.mRecommendBtn = (Button) view.findViewById(R.id.jh_recommend_btn);
		this.mSecretBtn = (Button) view.findViewById(R.id.jh_secret_btn);
		this.mFunnyBtn = (Button) view.findViewById(R.id.jh_funny_btn);
		this.mAllBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A click on the tab already shown does nothing, so no animation or rebind
				// happens.
				if (mCurrentIndex != 0) {
					// The slider start is the old tab index times the second button's x. This
					// matches the old button's position when the buttons are evenly spaced from x
					// 0; e.g. leaving tab 2 with the second button at x 120 starts the slide at
					// 240.
					float xFrom = mCurrentIndex * mRecommendBtn.getX();
					mCurrentIndex = 0;
					// Exactly one list view is visible afterwards. The others become INVISIBLE
					// rather than GONE, so they keep their place in the layout.
					for (int i = 0; i < 4; i++) {
						if (i == mCurrentIndex) {
							mListView[i].setVisibility(View.VISIBLE);
						} else {
							mListView[i].setVisibility(View.INVISIBLE);
						}
					}
					// Rebinds the newly shown list so its rows reflect any data loaded while it
					// was hidden.
					mAdapterAll.notifyDataSetChanged();
					
					mAllBtn.setTextColor(Color.rgb(196, 28, 28));
					mRecommendBtn.setTextColor(Color.GRAY);
					mSecretBtn.setTextColor(Color.GRAY);
					mFunnyBtn.setTextColor(Color.GRAY);
					
					// The translation uses absolute pixel deltas along x, from the old position to
					// the new button's x, over 400 ms, with fromY and toY both 1. setFillAfter
					// keeps the slider at the end position once the animation stops.
					AnimationSet set = new AnimationSet(true);
					TranslateAnimation translate = new TranslateAnimation(xFrom, mAllBtn.getX(), 1, 1);
					translate.setDuration(400);
					set.addAnimation(translate);
					set.setFillAfter(true);

					// Moves the slider's layout position up by half its height before the
					// animation starts.
					mSliderView.offsetTopAndBottom(-mSliderView.getHeight() / 2);
					mSliderView.startAnimation(set);
				}
			}
		});
		this.mRecommendBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mCurrentIndex != 1) {
					// Same start position rule as in the first tab's handler.
					float xFrom = mCurrentIndex * mRecommendBtn.getX();
					mCurrentIndex = 1;
					for (int i = 0; i < 4; i++) {
						if (i == mCurrentIndex) {
							mListView[i].setVisibility(View.VISIBLE);
						} else {
							mListView[i].setVisibility(View.INVISIBLE);
						}
					}
					mAdapterRecommend.notifyDataSetChanged();
					
					mAllBtn.setTextColor(Color.GRAY);
					mRecommendBtn.setTextColor(Color.rgb(196, 28, 28));
					mSecretBtn.setTextColor(Color.GRAY);
					mFunnyBtn.setTextColor(Color.GRAY);
					
					AnimationSet set = new AnimationSet(true);
					TranslateAnimation translate = new TranslateAnimation(xFrom, mRecommendBtn.getX(), 1, 1);
					translate.setDuration(400);
					set.addAnimation(translate);
					set.setFillAfter(true);
					
					mSliderView.offsetTopAndBottom(-mSliderView.getHeight() / 2);
					mSliderView.startAnimation(set);
					
					// Unlike tab 0, this tab starts a refresh when its list is still empty, so the
					// first visit loads data without a pull gesture.
					if (mRecommendMsgsList.size() == 0) {
						mListView[1].doPullRefreshing(false, 0);
					}
				}
			}
		});
		this.mSecretBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mCurrentIndex != 2) {
					float xFrom = mCurrentIndex * mRecommendBtn.getX();
					mCurrentIndex = 2;
					for (int i = 0; i < 4; i++) {
						if (i == mCurrentIndex) {
							mListView[i].setVisibility(View.VISIBLE);
						} else {
							mListView[i].setVisibility(View.INVISIBLE);
						}
					}
					mAdapterSecret.notifyDataSetChanged();
					
					mAllBtn.setTextColor(Color.GRAY);
					mRecommendBtn.setTextColor(Color.GRAY);
					mSecretBtn.setTextColor(Color.rgb(196, 28, 28));
					mFunnyBtn.setTextColor(Color.GRAY);
					
					AnimationSet set = new AnimationSet(true);
					TranslateAnimation translate = new TranslateAnimation(xFrom, mSecretBtn.getX(), 1, 1);
					translate.setDuration(400);
					set.addAnimation(translate);
					set.setFillAfter(true);
					
					mSliderView.offsetTopAndBottom(-mSliderView.getHeight() / 2);
					mSliderView.startAnimation(set);
					
					// Empty on first visit, so a refresh is started just as for tab 1.
					if (mSecretMsgsList.size() == 0) {
						mListView[2].doPullRefreshing(false, 0);
					}
				}
			}
		});
		this.mFunnyBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mCurrentIndex != 3) {
					float xFrom = mCurrentIndex * mRecommendBtn.getX();
					mCurrentIndex = 3;
					for (int i = 0; i < 4; i++) {
						if (i == mCurrentIndex) {
							mListView[i].setVisibility(View.VISIBLE);
						} else {
							mListView[i].setVisibility(View.INVISIBLE);
						}
					}
					mAdapterFunny.notifyDataSetChanged();
					
					mAllBtn.setTextColor(Color.GRAY);
					mRecommendBtn.setTextColor(Color.GRAY);
					mSecretBtn.setTextColor(Color.GRAY);
					mFunnyBtn.setTextColor(Color.rgb(196, 28, 28));
					
					AnimationSet set = new AnimationSet(true);
					TranslateAnimation translate = new TranslateAnimation(xFrom, mFunnyBtn.getX(), 1, 1);
					translate.setDuration(400);
					set.addAnimation(translate);
					set.setFillAfter(true);
					
					mSliderView.offsetTopAndBottom(-mSliderView.getHeight() / 2);
					mSliderView.startAnimation(set);
					
					// Same first-visit refresh as the other non-first tabs.
					if (mFunnyMsgsList.size() == 0) {
						mListView[3].doPullRefreshing(false, 0);
					}
				}
			}
		});
		// Looked up after the click listeners are set, but before any click can run, so the
		// handlers always see it assigned.
		this.mSliderView = view.findViewById(R.id.jh_slider_view);
		
		mListView = new PullToRefreshListView[4];
		this.mListView[0] = (PullToRefreshListView) view.findViewById(R.id.jh_listview_all);
		this.mListView[0].getRefreshableView().setAdapter(mAdapterAll);
		// The clicked position indexes straight into this tab's list. The message is handed to
		// JHDetailActivity through its static sMsg field, then MainActivity.sSingleton opens that
		// activity.
		this.mListView[0].getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int index, long id) {
				GUMessage msg = mAllMsgsList.get(index);
				JHDetailActivity.sMsg = msg;
				BaseActivity.openActivity(MainActivity.sSingleton, JHDetailActivity.class, "江湖");
			}
		});
		this.mListView[1] = (PullToRefreshListView) view.findViewById(R.id.jh_listview_recommend);
		this.mListView[1].getRefreshableView().setAdapter(this.mAdapterRecommend);
		this.mListView[1].getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int index, long id) {
				GUMessage msg = mRecommendMsgsList.get(index);
				JHDetailActivity.sMsg = msg;
				BaseActivity.openActivity(MainActivity.sSingleton, JHDetailActivity.class, "江湖");
			}
		});
		this.mListView[2] = (PullToRefreshListView) view.findViewById(R.id.jh_listview_secret);
		this.mListView[2].getRefreshableView().setAdapter(this.mAdapterSecret);
		this.mListView[2].getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int index, long id) {
				GUMessage msg = mSecretMsgsList.get(index);
				JHDetailActivity.sMsg = msg;
				BaseActivity.openActivity(MainActivity.sSingleton, JHDetailActivity.class, "江湖");
			}
		});
		this.mListView[3] = (PullToRefreshListView) view.findViewById(R.id.jh_listview_funny);
		this.mListView[3].getRefreshableView().setAdapter(this.mAdapterFunny);
		this.mListView[3].getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int index, long id) {
				GUMessage msg = mFunnyMsgsList.get(index);
				JHDetailActivity.sMsg = msg;
				BaseActivity.openActivity(MainActivity.sSingleton, JHDetailActivity.class, "江湖");
			}
		});
		// Every list starts with more data allowed, so a pull-up is possible before any page has
		// set the flag.
		for (int i = 0; i < 4; i++) {
			this.mListView[i].setHasMoreData(true);
		}
		
		// Only tab 0 starts visible, which matches the initial mCurrentIndex of 0.
		this.mListView[0].setVisibility(View.VISIBLE);
		this.mListView[1].setVisibility(View.INVISIBLE);
		this.mListView[2].setVisibility(View.INVISIBLE);
		this.mListView[3].setVisibility(View.INVISIBLE);

		this.mListView[0].setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Without a user ID no request is sent, and the indicator is stopped at once so it
				// does not keep spinning.
				if (GUMyUserInfo.getInstance().mUserID.length() == 0) {
					mListView[0].onRefreshComplete();
				} else {
					// A pull-down always requests page 0 of type 0.
					String url = "get/getJH.php?uid=" + GUMyUserInfo.getInstance().mUserID + "&type=0&page=0&conlength=50&lastid=0";
					BaseActivity.requestServer(url, null, null, null, new StringTaskHandler() {
						@Override
						public void onNetError() {
							mListView[0].onRefreshComplete();
						}
						
						@Override
						public void onSuccess(String response) {
							List<GUMessage> msgsList = new ArrayList<GUMessage>();
							try {
								int n = JHFragment.getMsgs(response, msgsList);
								// A page of fewer than 15 messages marks the list as having no
								// more data, which stops pull-up loading; 15 or more leaves it on.
								// E.g. n = 8 turns it off, and n = 15 keeps it on.
								if (n < 15) {
									mListView[0].setHasMoreData(false);
								} else {
									mListView[0].setHasMoreData(true);
								}
							} catch (JSONException e) {
								// On a parse error the list keeps its old contents and page index;
								// only the indicator is stopped.
								e.printStackTrace();
								mListView[0].onRefreshComplete();
								return;
							}
							// The list is replaced and the page index reset only after parsing
							// succeeded, so a bad response never empties the tab.
							mAllMsgsList.clear();
							mAllMsgsList.addAll(msgsList);
							mCurrentPageIndexAll = 0;
							mAdapterAll.notifyDataSetChanged();
							mListView[0].onRefreshComplete();
						}
						
						@Override
						public void onFail() {
							mListView[0].onRefreshComplete();
						}
					});
				}
			}
			
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {				
				if (GUMyUserInfo.getInstance().mUserID.length() == 0) {
					mListView[0].onRefreshComplete();
				} else {
					// Asks for the page after the last loaded one. E.g. after a pull-down and two
					// pull-ups the index is 2, so page=3 is requested.
					String url = "get/getJH.php?uid=" + GUMyUserInfo.getInstance().mUserID + "&&type=0&&page=" + (mCurrentPageIndexAll + 1) + "&&conlength=50&&lastid=0";
					BaseActivity.requestServer(url, null, null, null, new StringTaskHandler() {
						@Override
						public void onNetError() {
							mListView[0].onRefreshComplete();
						}
						
						@Override
						public void onSuccess(String response) {
							List<GUMessage> msgsList = new ArrayList<GUMessage>();
							try {
								int n = JHFragment.getMsgs(response, msgsList);
								if (n < 15) {
									mListView[0].setHasMoreData(false);
								} else {
									mListView[0].setHasMoreData(true);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								mListView[0].onRefreshComplete();
								return;
							}
							// The index advances only when a response parsed, so after a failure
							// the next pull-up requests the same page again.
							mAllMsgsList.addAll(msgsList);
							mCurrentPageIndexAll++;
							mAdapterAll.notifyDataSetChanged();
							mListView[0].onRefreshComplete();
						}
						
						@Override
						public void onFail() {
							mListView[0].onRefreshComplete();
						}
					});
				}
			}
		});
		
		// Same refresh pattern as tab 0, using type=1, the recommend list and its page index.
		this.mListView[1].setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				if (GUMyUserInfo.getInstance().mUserID.length() == 0) {
					mListView[1].onRefreshComplete();
				} else {
					// A pull-down requests page 0 of type 1.
					String url = "get/getJH.php?uid=" + GUMyUserInfo.getInstance().mUserID + "&&type=1&&page=0&&conlength=50&&lastid=0";
					BaseActivity.requestServer(url, null, null, null, new StringTaskHandler() {
						@Override
						public void onNetError() {
							mListView[1].onRefreshComplete();
						}
						
						@Override
						public void onSuccess(String response) {
							List<GUMessage> msgsList = new ArrayList<GUMessage>();
							try {
								int n = JHFragment.getMsgs(response, msgsList);
								if (n < 15) {
									mListView[1].setHasMoreData(false);
								} else {
									mListView[1].setHasMoreData(true);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								mListView[1].onRefreshComplete();
								return;
							}
							// Replaced only after a successful parse, as for tab 0.
							mRecommendMsgsList.clear();
							mRecommendMsgsList.addAll(msgsList);
							mCurrentPageIndexRecommend = 0;
							mAdapterRecommend.notifyDataSetChanged();
							mListView[1].onRefreshComplete();
						}
						
						@Override
						public void onFail() {
							mListView[1].onRefreshComplete();
						}
					});
				}
			}
			
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {				
				if (GUMyUserInfo.getInstance().mUserID.length() == 0) {
					mListView[1].onRefreshComplete();
				} else {
					// Requests the next page of type 1, e.g. page=1 right after a pull-down.
					String url = "get/getJH.php?uid=" + GUMyUserInfo.getInstance().mUserID + "&&type=1&&page=" + (mCurrentPageIndexRecommend + 1) + "&&conlength=50&&lastid=0";
					BaseActivity.requestServer(url, null, null, null, new StringTaskHandler() {
						@Override
						public void onNetError() {
							mListView[1].onRefreshComplete();
						}
						
						@Override
						public void onSuccess(String response) {
							List<GUMessage> msgsList = new ArrayList<GUMessage>();
							try {
								int n = JHFragment.getMsgs(response, msgsList);
								if (n < 15) {
									mListView[1].setHasMoreData(false);
								} else {
									mListView[1].setHasMoreData(true);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								mListView[1].onRefreshComplete();
								return;
							}
							// Appends the new page and moves the page index forward.
							mRecommendMsgsList.addAll(msgsList);
							mCurrentPageIndexRecommend++;
							mAdapterRecommend.notifyDataSetChanged();
							mListView[1].onRefreshComplete();
						}
						
						@Override
						public void onFail() {
							mListView[1].onRefreshComplete();
						}
					});
				}
			}
		});
		
		// Same refresh pattern for tab 2, using type=2 and the secret list.
		this.mListView[2].setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				if (GUMyUserInfo.getInstance().mUserID.length() == 0) {
					mListView[2].onRefreshComplete();
				} else {
					String url = "get/getJH.php?uid=" + GUMyUserInfo.getInstance().mUserID + "&&type=2&&page=0&&conlength=50&&lastid=0";
					BaseActivity.requestServer(url, null, null, null, new StringTaskHandler() {
						@Override
						public void onNetError() {
							mListView[2].onRefreshComplete();
						}
						
						@Override
						public void onSuccess(String response) {
							List<GUMessage> msgsList = new ArrayList<GUMessage>();
							try {
								int n = JHFragment.getMsgs(response, msgsList);
								if (n < 15) {
									mListView[2].setHasMoreData(false);
								} else {
									mListView[2].setHasMoreData(true);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								mListView[2].onRefreshComplete();
								return;
							}
							// Replaced only after a successful parse, as for the other tabs.
							mSecretMsgsList.clear();
							mSecretMsgsList.addAll(msgsList);
							mCurrentPageIndexSecret = 0;
							mAdapterSecret.notifyDataSetChanged();
							mListView[2].onRefreshComplete();
						}
						
						@Override
						public void onFail() {
							mListView[2].onRefreshComplete();
						}
					});
				}
			}
			
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {				
				if (GUMyUserInfo.getInstance().mUserID.length() == 0) {
					mListView[2].onRefreshComplete();
				} else {
					// Requests the next page of type 2, one past the last loaded page.
					String url = "get/getJH.php?uid=" + GUMyUserInfo.getInstance().mUserID + "&&type=2&&page=" + (mCurrentPageIndexSecret + 1) + "&&conlength=50&&lastid=0";
					BaseActivity.requestServer(url, null, null, null, new StringTaskHandler() {
						@Override
						public void onNetError() {
							mListView[2].onRefreshComplete();
						}
						
						@Override
						public void onSuccess(String response) {
							List<GUMessage> msgsList = new ArrayList<GUMessage>();
							try {
								int n = JHFragment.getMsgs(response, msgsList);
								if (n < 15) {
									mListView[2].setHasMoreData(false);
								} else {
									mListView[2].setHasMoreData(true);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								mListView[2].onRefreshComplete();
								return;
							}
							mSecretMsgsList.addAll(msgsList);
							mCurrentPageIndexSecret++;
							mAdapterSecret.notifyDataSetChanged();
							mListView[2].onRefreshComplete();
						}
						
						@Override
						public void onFail() {
							mListView[2].onRefreshComplete();
						}
					});
				}
			}
		});
		
		// Same refresh pattern for tab 3, using type=3 and the funny list.
		this.mListView[3].setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				if (GUMyUserInfo.getInstance().mUserID.length() == 0) {
					mListView[3].onRefreshComplete();
				} else {
					String url = "get/getJH.php?uid=" + GUMyUserInfo.getInstance().mUserID + "&&type=3&&page=0&&conlength=50&&lastid=0";
					BaseActivity.requestServer(url, null, null, null, new StringTaskHandler() {
						@Override
						public void onNetError() {
							mListView[3].onRefreshComplete();
						}
						
						@Override
						public void onSuccess(String response) {
							List<GUMessage> msgsList = new ArrayList<GUMessage>();
							try {
								int n = JHFragment.getMsgs(response, msgsList);
								if (n < 15) {
									mListView[3].setHasMoreData(false);
								} else {
									mListView[3].setHasMoreData(true);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								mListView[3].onRefreshComplete();
								return;
							}
							// Replaced only after a successful parse, as for the other tabs.
							mFunnyMsgsList.clear();
							mFunnyMsgsList.addAll(msgsList);
							mCurrentPageIndexFunny = 0;
							mAdapterFunny.notifyDataSetChanged();
							mListView[3].onRefreshComplete();
						}
						
						@Override
						public void onFail() {
							mListView[3].onRefreshComplete();
						}
					});
				}
			}
			
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {				
				if (GUMyUserInfo.getInstance().mUserID.length() == 0) {
					mListView[3].onRefreshComplete();
				} else {
					// Requests the next page of type 3, one past the last loaded page.
					String url = "get/getJH.php?uid=" + GUMyUserInfo.getInstance().mUserID + "&&type=3&&page=" + (mCurrentPageIndexFunny + 1) + "&&conlength=50&&lastid=0";
					BaseActivity.requestServer(url, null, null, null, new StringTaskHandler() {
						@Override
						public void onNetError() {
							mListView[3].onRefreshComplete();
						}
						
						@Override
						public void onSuccess(String response) {
							// Unlike the other handlers, this one stops the indicator before
							// parsing, so the JSON error path below returns without calling it
							// again.
							mListView[3].onRefreshComplete();
							List<GUMessage> msgsList = new ArrayList<GUMessage>();
							try {
								int n = JHFragment.getMsgs(response, msgsList);
								if (n < 15) {
									mListView[3].setHasMoreData(false);
								} else {
									mListView[3].setHasMoreData(true);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								return;
							}
							// Appends and advances the page index only after parsing succeeded.
							mFunnyMsgsList.addAll(msgsList);
							mCurrentPageIndexFunny++;
							mAdapterFunny.notifyDataSetChanged();
						}
						
						@Override
						public void onFail() {
							mListView[3].onRefreshComplete();
						}
					});
				}
			}
		});
		
		// When a user ID is already known at view creation, logs into the IM SDK with a custom
		// user ID built from it. updateUI does the same later for a user ID that arrives
		// afterwards.
		if (GUMyUserInfo.getInstance().mUserID.length() > 0) {
			IMMyself.setCustomUserID("ttcgp" + GUMyUserInfo.getInstance().mUserID);
			IMMyself.setPassword("IM_PASSWORD_PLACEHOLDER");
			IMMyself.login(true, 20, null);
		}
		
		return view;
	}
	
	/**
	 * The first tab's initial refresh is posted to run 100 ms later on this thread's Handler, so
	 * it runs after this callback returns and the list views from onCreateView exist.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mListView[0].doPullRefreshing(false, 0);
			}
		}, 100);
		super.onActivityCreated(savedInstanceState);
	}
	
	/**
	 * Logs in only when a user ID exists and the IM custom user ID is still empty, so repeated
	 * user info notifications do not log in again.
	 */
	private void updateUI() {
		if (GUMyUserInfo.getInstance().mUserID.length() > 0) {
			if (IMMyself.getCustomUserID().length() == 0) {
				IMMyself.setCustomUserID("ttcgp" + GUMyUserInfo.getInstance().mUserID);
				IMMyself.setPassword("IM_PASSWORD_PLACEHOLDER");
				IMMyself.login(true, 20, null);
			}
		}
	}
	
	/**
	 * Called by the notification center for the user info key registered in onCreate.
	 */
	@Override
	public void update(Observable observable, Object data) {
		updateUI();
	}
	
	/**
	 * Shared adapter for tabs 1 to 3. mIndex holds the tab number and is written only by the
	 * subclasses' getCount, so getView relies on the list view having called getCount first; with
	 * mIndex 0, getView binds no message.
	 */
	private abstract class JHAdapter extends BaseAdapter {
		public int mIndex;
		
		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final JHItemViewHolder itemViewHolder;
			// A new row and holder are built only when no recycled view is given. Recycled rows
			// reuse the holder stored in the view's tag, so the listeners below are attached once
			// per row, not once per bind.
			if (convertView == null) {
				itemViewHolder = new JHItemViewHolder();
				convertView = MainActivity.sSingleton.mInflater.inflate(R.layout.item_jh_other, parent, false);
				itemViewHolder.mTitleTextView = (TextView) convertView.findViewById(R.id.item_jh_other_title_textview);
				itemViewHolder.mTimeTextView = (TextView) convertView.findViewById(R.id.item_jh_other_time_textview);
				itemViewHolder.mSubTitle1TextView = (TextView) convertView.findViewById(R.id.item_jh_other_subtitle1_textview);
				itemViewHolder.mSubTitle2TextView = (TextView) convertView.findViewById(R.id.item_jh_other_subtitle2_textview);
				itemViewHolder.mSubContent1TextView = (TextView) convertView.findViewById(R.id.item_jh_other_subcontent1_textview);
				itemViewHolder.mSubContent2TextView = (TextView) convertView.findViewById(R.id.item_jh_other_subcontent2_textview);
				itemViewHolder.mContentTextView = (TextView) convertView.findViewById(R.id.item_jh_other_content_textview);
				itemViewHolder.mRedFlowerLayout = (LinearLayout) convertView.findViewById(R.id.item_jh_other_redflower_layout);
				itemViewHolder.mGreenFlowerLayout = (LinearLayout) convertView.findViewById(R.id.item_jh_other_greenflower_layout);
				// Because the listener outlives any one binding, it reads the current message from
				// the layout's tag, which updateUI sets on each bind, instead of capturing a
				// message.
				itemViewHolder.mRedFlowerLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String url = "upload/updown.php?uid=" + GUMyUserInfo.getInstance().mUserID;
						HashMap<String, String> redFlowerMap = new HashMap<String, String>();
						final GUMessage msg = (GUMessage) v.getTag();
						// An up vote counts once per message, because mUpSent blocks repeat
						// clicks. The count and icon change immediately without waiting for the
						// server, e.g. 4 shows 5 after the click, and type "0" marks the vote as
						// up. The response is not read.
						if (msg != null && msg.mUpSent == false) {
							msg.mUpNumber++;
							msg.mUpSent = true;
							// mRedFlowerImageView is assigned further down in this method, and it
							// is set by the time any click can run.
							itemViewHolder.mRedFlowerImageView.setImageResource(R.drawable.up_pre);
							itemViewHolder.mRedFlowerTextView.setText(msg.mUpNumber + "");
							redFlowerMap.put("jid", msg.mMsgID);
							redFlowerMap.put("juid", msg.mUserID);
							redFlowerMap.put("type", "0");
							BaseActivity.requestServer(url, redFlowerMap, null, null, new StringTaskHandler() {
								
								@Override
								public void onSuccess(String response) {
									
								}
								
								@Override
								public void onNetError() {
									
								}
								
								@Override
								public void onFail() {
									
								}
							});
						}
					}
				});
				itemViewHolder.mGreenFlowerLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String url = "upload/updown.php?uid=" + GUMyUserInfo.getInstance().mUserID;
						HashMap<String, String> greenFlowerMap = new HashMap<String, String>();
						final GUMessage msg = (GUMessage) v.getTag();
						// Same once-per-message rule for down votes, guarded by mDownSent and sent
						// with type "1".
						if (msg != null && msg.mDownSent == false) {
							msg.mDownNumber++;
							msg.mDownSent = true;
							itemViewHolder.mGreenFlowerImageView.setImageResource(R.drawable.down_pre);
							itemViewHolder.mGreenFlowerTextView.setText(msg.mDownNumber + "");
							greenFlowerMap.put("jid", msg.mMsgID);
							greenFlowerMap.put("juid", msg.mUserID);
							greenFlowerMap.put("type", "1");
							BaseActivity.requestServer(url, greenFlowerMap, null, null, new StringTaskHandler() {
								
								@Override
								public void onSuccess(String response) {
									
								}
								
								@Override
								public void onNetError() {
									
								}
								
								@Override
								public void onFail() {
								
								}
							});
						}
					}
				});
				// These view lookups come after the listeners are attached, but still before the
				// row is returned, so the listeners find them set.
				itemViewHolder.mRedFlowerImageView = (ImageView) convertView.findViewById(R.id.item_jh_other_redflower_imageview);
				itemViewHolder.mRedFlowerTextView = (TextView) convertView.findViewById(R.id.item_jh_other_redflower_textview);
				itemViewHolder.mGreenFlowerImageView = (ImageView) convertView.findViewById(R.id.item_jh_other_greenflower_imageview);
				itemViewHolder.mGreenFlowerTextView = (TextView) convertView.findViewById(R.id.item_jh_other_greenflower_textview);
				itemViewHolder.mFavoriteImageView = (ImageView) convertView.findViewById(R.id.item_jh_other_favorite_imageview);
				itemViewHolder.mShareImageView = (ImageView) convertView.findViewById(R.id.item_jh_other_share_imageview);
				itemViewHolder.mFavoriteImageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final GUMessage msg = (GUMessage) v.getTag();
						// Toggles the favorite. A message not in the user's favorite list is added
						// with a request carrying jid, and one already in it is removed by adding
						// isRemove=1. The icon and the local list change only when the response
						// begins with "success", so a failed request leaves both unchanged.
						if (GUMyUserInfo.getInstance().mFavoriteMsgsList.contains(msg) == false) {
							String url = "upload/addFavor.php?uid=" + GUMyUserInfo.getInstance().mUserID;
							HashMap<String, String> favoriteMap = new HashMap<String, String>();
							favoriteMap.put("jid", msg.mMsgID);

							BaseActivity.requestServer(url, favoriteMap, null, null, new StringTaskHandler() {
								@Override
								public void onSuccess(String response) {
									if (response.startsWith("success")) {
										itemViewHolder.mFavoriteImageView.setImageResource(R.drawable.favor_pre);
										// Inserted at index 0 so the newest favorite is listed
										// first.
										GUMyUserInfo.getInstance().mFavoriteMsgsList.add(0, msg);
									}
								}
								
								@Override
								public void onNetError() {
									
								}
								
								@Override
								public void onFail() {
									
								}
							});
						} else {
							String url = "upload/addFavor.php?uid=" + GUMyUserInfo.getInstance().mUserID;
							HashMap<String, String> favoriteMap = new HashMap<String, String>();
							favoriteMap.put("jid", msg.mMsgID);
							favoriteMap.put("isRemove", "1");

							BaseActivity.requestServer(url, favoriteMap, null, null, new StringTaskHandler() {
								@Override
								public void onSuccess(String response) {
									if (response.startsWith("success")) {
										itemViewHolder.mFavoriteImageView.setImageResource(R.drawable.favor_nor);
										GUMyUserInfo.getInstance().mFavoriteMsgsList.remove(msg);
									}
								}
								
								@Override
								public void onNetError() {
									
								}
								
								@Override
								public void onFail() {
									
								}
							});
						}
					}
				});
				itemViewHolder.mShareImageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						// Built on each click. The dialog's item listener reads the message from
						// the clicked share icon's tag when a target is chosen, so it uses
						// whatever message the row holds at that moment.
						AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> dialogParent, View itemView, int position, long id) {
								ShareUtil shareUtils = ShareUtil.getInstance(MainActivity.sSingleton);
								// position is the chosen share target; the message comes from the clicked row
								GUMessage msg = (GUMessage) v.getTag();
								
								String content = msg.mContent;
								// Content longer than 101 characters is cut to its first 100. E.g.
								// 150 characters send 100, while exactly 101 are sent whole.
								if (content.length() > 101) {
									content = content.substring(0, 100);
								}
								// Position 0 shares to the friend circle and 1 to a Weixin chat,
								// both with the same title, text and link. Position 2 only closes
								// the dialog, and other positions do nothing.
								switch (position) {
								case 0:
									shareUtils.sendToFriendCircle("", msg.getSenderNickName() + ":" + msg.mTitle, content, 
											"http://share.example/web/share/shareJHDetail.php?type=" + msg.mType + "&&jid=" + msg.mMsgID
													+ "&&uid=" + msg.mUserID, 0);
									mShareDialog.dismiss();
									break;
								case 1:
									shareUtils.sendToWeixin("", msg.getSenderNickName() + ":" + msg.mTitle, content, 
											"http://share.example/web/share/shareJHDetail.php?type=" + msg.mType + "&&jid=" + msg.mMsgID
													+ "&&uid=" + msg.mUserID, 0);
									mShareDialog.dismiss();
									break;
								case 2:
									mShareDialog.dismiss();
									break;
								default:
									break;
								}
							}
						};
						mShareDialog = new ShareDialog(MainActivity.sSingleton, itemClickListener, "分享到");
						mShareDialog.show();
					}
				});
				itemViewHolder.mUserImageView = (SmartImageView) convertView.findViewById(R.id.item_jh_other_mainphoto_imageview);
				itemViewHolder.mUserTitleTextView = (AutofitTextView) convertView.findViewById(R.id.item_jh_other_user_title_textview);
				// Both autofit text views are limited to a single line.
				itemViewHolder.mUserTitleTextView.setLines(1);
				itemViewHolder.mUserSubTitleTextView = (TextView) convertView.findViewById(R.id.item_jh_other_user_subtitle_textview);
				itemViewHolder.mUserDetailTextView = (AutofitTextView) convertView.findViewById(R.id.item_jh_other_user_detail_textview);
				itemViewHolder.mUserDetailTextView.setLines(1);
				// The holder is stored in the row's tag so recycled views can skip the lookups and
				// listener setup above.
				convertView.setTag(itemViewHolder);
			} else {
				itemViewHolder = (JHItemViewHolder) convertView.getTag();
			}
			
			// Picks the message from the list that matches mIndex. Only tabs 1 to 3 are matched,
			// and setMsg is skipped when msg stays null.
			GUMessage msg = null;
			if (mIndex == 1) {
				msg = mRecommendMsgsList.get(position);
			} else if (mIndex == 2) {
				msg = mSecretMsgsList.get(position);
			} else if (mIndex == 3) {
				msg = mFunnyMsgsList.get(position);
			}
			
			if (msg != null) {
				itemViewHolder.setMsg(msg, mIndex);
			}
			return convertView;
		}
		
		/**
		 * Holds one row's views and the message bound to it. It observes the notification center,
		 * so changes to that message or its sender redraw the row.
		 */
		private final class JHItemViewHolder implements Observer {
			TextView mTitleTextView;
			TextView mTimeTextView;
			TextView mSubTitle1TextView;
			TextView mSubTitle2TextView;
			TextView mSubContent1TextView;
			TextView mSubContent2TextView;
			TextView mContentTextView;
			LinearLayout mRedFlowerLayout;
			LinearLayout mGreenFlowerLayout;
			ImageView mRedFlowerImageView;
			TextView mRedFlowerTextView;
			ImageView mGreenFlowerImageView;
			TextView mGreenFlowerTextView;
			ImageView mFavoriteImageView;
			ImageView mShareImageView;
			SmartImageView mUserImageView;
			AutofitTextView mUserTitleTextView;
			TextView mUserSubTitleTextView;
			AutofitTextView mUserDetailTextView;
			
			private GUMessage mMsg;
			/**
			 * Tab number copied in at bind time, so updateUI picks the sub fields for the tab this
			 * row belongs to.
			 */
			private int mIndex;

			private void setMsg(GUMessage msg, int index) {
				// Before switching messages, stops listening for the previous sender, so a
				// recycled row is not redrawn for a message it no longer shows.
				if (this.mMsg != null) {
					DTNotificationCenter.getInstance().removeObserver(this.mMsg.getSenderInfo().getNotificationKey(), this);
				}
				this.mMsg = msg;
				this.mIndex = index;
				updateUI();

				// Clears this holder's remaining registrations, then registers for the new
				// sender's key and the message's own key. The message key is how the price result
				// in updateUI reaches this row.
				DTNotificationCenter.getInstance().removeObserver(this);
				DTNotificationCenter.getInstance().addObserver(this.mMsg.getSenderInfo().getNotificationKey(), this);
				DTNotificationCenter.getInstance().addObserver(this.mMsg.getNotificationKey(), this);
			}
			
			/**
			 * Fills the row from mMsg. The two sub fields depend on the tab: tab 1 shows the
			 * recommended price and the gain, while tabs 2 and 3 show read and reply counts with
			 * the gain field in black.
			 */
			private void updateUI() {
				if (mMsg != null) {
					final GUMessage msg = mMsg;
					if (mIndex == 1) {
						this.mSubContent1TextView.setText(msg.mRecommendedPrice);
						// A stored increase of "0" is shown as "0.00%". For a 7-character code it
						// also starts a quote request that computes the real value.
						if (msg.mIncrease.equals("0")) {
							this.mSubContent2TextView.setText("0.00%");
						} else {
							this.mSubContent2TextView.setText(msg.mIncrease + "%");
						}
						
						if (msg.mIncrease.equals("0")) {
							if (msg.mCode.length() == 7) {
								// Drops the first character of the code. The rest picks the
								// exchange prefix: "1600000" gives symbol "600000" and "sh600000",
								// and a symbol starting with 0 or 3 gets "sz".
								String symbol = msg.mCode.substring(1);
								String exchange = null;
								if (symbol.startsWith("0") || symbol.startsWith("3")) {
									exchange = "sz";
								} else {
									exchange = "sh";
								}

								// Fetch the current quote to compute the gain against the recommended price
								String url = "http://hq.sinajs.cn/list=" + exchange + symbol;
								final String symbolString = exchange+ symbol;
								BaseActivity.requestServer(url, null, null, null, new StringTaskHandler() {
									@Override
									public void onSuccess(String response) {
										// The response must begin with the prefix for this symbol,
										// which is what indexOf returning 0 checks; otherwise
										// nothing changes. The prefix and the final character are
										// cut off, and the rest is split on commas.
										String prefixString = "var hq_str_" + symbolString + "=\"";
										int index = response.indexOf(prefixString);
										if (index == 0) {
											String tmp = response.substring(prefixString.length());
											tmp = tmp.substring(0, tmp.length() - 1);
											String[] array = tmp.split(",");
											// The third field is taken as the current price. When
											// fewer than three fields arrive, "1.00" is used
											// instead.
											String priceString = "1.00";
											if (array.length >= 3) {
												priceString = array[2];
											}
											msg.mPrice = priceString;
											double price = Double.parseDouble(priceString);
											double recommendPrice = Double.parseDouble(msg.mRecommendedPrice);
											// Gain in percent is price / recommended price × 100 −
											// 100, kept to two decimals by cutting the string, not
											// by rounding. E.g. price 11 and recommended 10 give
											// 10.000000000000014, cut to "10.00". A recommended
											// price of 0 gives Infinity, which starts with "In"
											// and becomes "0.00".
											msg.mIncrease = (price / recommendPrice) * 100 - 100 + "";
											if (msg.mIncrease.indexOf('.') == -1) {
												if (msg.mIncrease.startsWith("In")) {
													msg.mIncrease = "0.00";
												} else {
													msg.mIncrease = msg.mIncrease + ".00";
												}
											} else {
												if (msg.mIncrease.length() > msg.mIncrease.indexOf('.') + 3) {
													msg.mIncrease = msg.mIncrease.substring(0, msg.mIncrease.indexOf('.') + 3);
												}
											}
											// Called after mPrice and mIncrease are updated. This
											// holder listens on the message's notification key,
											// set in setMsg, so the row can redraw with the new
											// gain.
											msg.notifyUI();
										}
									}
									
									@Override
									public void onNetError() {
										
									}
									
									@Override
									public void onFail() {
										
									}
								});
							}
						}
						// A minus sign anywhere in the gain selects green, otherwise red. This
						// uses the value at hand, so a gain computed by the request above recolors
						// the row on the next redraw.
						if (msg.mIncrease.contains("-")) {
							this.mSubContent2TextView.setTextColor(Color.rgb(0, 255, 0));
						} else {
							this.mSubContent2TextView.setTextColor(Color.rgb(255, 0, 0));
						}
						this.mSubTitle1TextView.setText("推荐价：");
						this.mSubTitle2TextView.setText("已盈利：");
					} else if (mIndex == 2) {
						this.mSubContent1TextView.setText(msg.mReadNumber + "");
						this.mSubContent2TextView.setText(msg.mReplyNumber + "");
						this.mSubContent2TextView.setTextColor(Color.BLACK);
						this.mSubTitle1TextView.setText("阅读：");
						this.mSubTitle2TextView.setText("回复：");
					} else if (mIndex == 3) {
						this.mSubContent1TextView.setText(msg.mReadNumber + "");
						this.mSubContent2TextView.setText(msg.mReplyNumber + "");
						this.mSubContent2TextView.setTextColor(Color.BLACK);
						this.mSubTitle1TextView.setText("阅读：");
						this.mSubTitle2TextView.setText("回复：");
					}
					// These fields are filled the same way on every tab.
					this.mTitleTextView.setText(msg.mTitle);
					// mTime is in seconds; multiplying by 1000 gives milliseconds.
					this.mTimeTextView.setText(TimeUtil.getGUTime2(msg.mTime*1000L));
					mContentTextView.setText(msg.getShortCutContent());
					// Sender photo names shorter than 5 characters select a bundled drawable named
					// "dhi" plus the name, e.g. "3" gives dhi3. Longer names are loaded from the
					// head picture endpoint.
					if (msg.getSenderMainPhoto().length() < 5) {
						this.mUserImageView.setImageResource(ResourceUtil.getDrawableId(MainActivity.sSingleton, "dhi" + msg.getSenderMainPhoto()));
					} else {
						this.mUserImageView.forceSetImageUrl("get/getHeadPic.php?name=" + msg.getSenderMainPhoto());
					}
					// The user title combines the nickname with "LV" and the sender's level.
					this.mUserTitleTextView.setText(msg.getSenderNickName() + " LV" + msg.getSenderInfo().mLevel);
					this.mUserSubTitleTextView.setText(msg.getSenderInfo().mLevelName);
					this.mUserDetailTextView.setText(msg.getSectNameWhileSending() + msg.getSenderSectTitle());
					this.mRedFlowerTextView.setText(msg.mUpNumber + "");
					this.mGreenFlowerTextView.setText(msg.mDownNumber + "");
					// Vote and favorite icons are reset on every bind, so a recycled row never
					// keeps the previous message's pressed state.
					if (msg.mUpSent) {
						this.mRedFlowerImageView.setImageResource(R.drawable.up_pre);
					} else {
						this.mRedFlowerImageView.setImageResource(R.drawable.up_nor);
					}
					if (msg.mDownSent) {
						this.mGreenFlowerImageView.setImageResource(R.drawable.down_pre);
					} else {
						this.mGreenFlowerImageView.setImageResource(R.drawable.down_nor);
					}
					if (GUMyUserInfo.getInstance().mFavoriteMsgsList.contains(msg)) {
						this.mFavoriteImageView.setImageResource(R.drawable.favor_pre);
					} else {
						this.mFavoriteImageView.setImageResource(R.drawable.favor_nor);
					}
					// The current message goes into each clickable view's tag, where the listeners
					// built in getView read it.
					this.mRedFlowerLayout.setTag(msg);
					this.mGreenFlowerLayout.setTag(msg);
					this.mFavoriteImageView.setTag(msg);
					this.mShareImageView.setTag(msg);
				}
			}
			
			/**
			 * Called for the sender and message keys registered in setMsg.
			 */
			@Override
			public void update(Observable observable, Object data) {
				updateUI();
			}
		}
	}
	
	/**
	 * Sets mIndex to this tab each time the list view asks for the count, then reports this tab's
	 * list size.
	 */
	private class JHAdapterRecommend extends JHAdapter {
		@Override
		public int getCount() {
			mIndex = 1;
			
			return mRecommendMsgsList.size();
		}
	}
	
	private class JHAdapterSecret extends JHAdapter {
		@Override
		public int getCount() {
			mIndex = 2;
			
			return mSecretMsgsList.size();
		}
	}
	
	private class JHAdapterFunny extends JHAdapter {
		@Override
		public int getCount() {
			mIndex = 3;
			
			return mFunnyMsgsList.size();
		}
	}
	
	/**
	 * Adapter for tab 0 with its own row layout: nickname, rounded photo, content with emotions,
	 * time and a colored type label.
	 */
	private class JHAdapterAll extends BaseAdapter {
		@Override
		public int getCount() {
			return mAllMsgsList.size();
		}

		@Override
		public Object getItem(int position) {
			// Unlike JHAdapter, returns the message at the position rather than null.
			return mAllMsgsList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			JHItemViewHolderAll itemViewHolder;
			if (convertView == null) {
				itemViewHolder = new JHItemViewHolderAll();
				convertView = MainActivity.sSingleton.mInflater.inflate(R.layout.item_jh_all, parent, false);
				itemViewHolder.mNickNameTextView = (TextView) convertView.findViewById(R.id.item_jh_all_nickname_textview);
				itemViewHolder.mUserImageView = (SmartImageView) convertView.findViewById(R.id.item_jh_all_mainphoto_imageview);
				// Set before any image is loaded, so this row's photo is drawn with rounded
				// corners.
				itemViewHolder.mUserImageView.mRoundCorner = true;
				itemViewHolder.mContentEmotionTextView = (IMEmotionTextView) convertView.findViewById(R.id.item_jh_all_content_textview);
				itemViewHolder.mTimeTextView = (TextView) convertView.findViewById(R.id.item_jh_all_time_textview);
				itemViewHolder.mTypeTextView = (TextView) convertView.findViewById(R.id.item_jh_all_type_textview);
				convertView.setTag(itemViewHolder);
			} else {
				itemViewHolder = (JHItemViewHolderAll) convertView.getTag();
			}
			// Every row on this tab binds a message straight from mAllMsgsList by position.
			GUMessage msg = mAllMsgsList.get(position);
			itemViewHolder.setMsg(msg);
			return convertView;
		}
		
		private final class JHItemViewHolderAll implements Observer {
			TextView mNickNameTextView;
			SmartImageView mUserImageView;
			IMEmotionTextView mContentEmotionTextView;
			TextView mTimeTextView;
			TextView mTypeTextView;
			
			private GUMessage mMsg;
			
			/**
			 * Unlike the shared holder, registers only for the sender's key, not the message's own
			 * key, so only sender changes trigger a redraw here.
			 */
			private void setMsg(GUMessage msg) {
				if (this.mMsg != null) {
					DTNotificationCenter.getInstance().removeObserver(this.mMsg.getSenderInfo().getNotificationKey(), this);
				}
				this.mMsg = msg;
				updateUI();
				
				DTNotificationCenter.getInstance().addObserver(this.mMsg.getSenderInfo().getNotificationKey(), this);
			}
			
			private void updateUI() {
				if (mMsg != null) {
					GUMessage msg = mMsg;
					this.mNickNameTextView.setText(msg.getSenderNickName());
					// Same seconds-to-milliseconds conversion as the other rows, formatted with
					// getGUTime instead of getGUTime2.
					this.mTimeTextView.setText(TimeUtil.getGUTime(msg.mTime*1000L));
					// Type 1 gets its own label on a blue background. Any other type is labelled
					// by mAuthorize: 0, 1 and every other value each get a separate label and
					// color.
					if (msg.mType == 1) {
						this.mTypeTextView.setText("荐股");
						this.mTypeTextView.setBackgroundColor(Color.rgb(35, 135, 199));
					} else {
						if (msg.mAuthorize == 0) {
							this.mTypeTextView.setText("公开");
							this.mTypeTextView.setBackgroundColor(Color.rgb(130, 212, 126));
						} else if (msg.mAuthorize == 1) {
							this.mTypeTextView.setText("派内");
							this.mTypeTextView.setBackgroundColor(Color.rgb(205, 150, 243));
						} else {
							this.mTypeTextView.setText("收费");
							this.mTypeTextView.setBackgroundColor(Color.rgb(240, 110, 110));
						}
					}
					// The shortened content goes through the emotion text view, so emotion codes
					// in the text can be rendered.
					mContentEmotionTextView.setStaticEmotionText(msg.getShortCutContent());
					// Same photo rule as the shared rows: short names pick a bundled drawable, and
					// longer ones are loaded from the endpoint.
					if (msg.getSenderMainPhoto().length() < 5) {
						this.mUserImageView.setImageResource(ResourceUtil.getDrawableId(MainActivity.sSingleton, "dhi" + msg.getSenderMainPhoto()));
					} else {
						this.mUserImageView.forceSetImageUrl("get/getHeadPic.php?name=" + msg.getSenderMainPhoto());
					}
				}
			}
			
			@Override
			public void update(Observable observable, Object data) {
				updateUI();
			}
		}
	}
}
