/*
 * Shows a pull-to-refresh list of sects, either the hottest or the newest, picked from the static
 * sSectType before the screen opens. Rows come straight from a list held by GUSectsMgr, so reloads
 * and appended pages change that shared list in place and then tell the adapter. Pulling down
 * calls update(), which loads page 0 and replaces the contents. Pulling up calls nextPage(), which
 * loads the next page and appends it. A header image sits at list position 0, so a tap at position
 * p maps to list index p - 1 and opens DetailActivity through its static fields.
 */
package com.ixrario.ui.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dtlib.model.c.tool.DTNotificationCenter;
import com.ixrario.R;
import com.ixrario.bean.GUMyUserInfo;
import com.ixrario.bean.GUSectInfo;
import com.ixrario.bean.GUSectsMgr;
import com.ixrario.http.StringTaskHandler;
import com.ixrario.ui.fragment.SectFragment;
import com.ixrario.ui.view.image.SmartImageView;
import com.ixrario.ui.view.pulltorefresh.PullToRefreshBase;
import com.ixrario.ui.view.pulltorefresh.PullToRefreshListView;
import com.ixrario.util.ResourceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;

import org.json.JSONException;

public class SectListActivity extends BaseActivity
	implements PullToRefreshBase.OnRefreshListener<ListView>, AdapterView.OnItemClickListener
{
	/**
	 * Read only once, in onCreate, so callers must set it before starting this activity: 0 selects
	 * the hottest list, and any other value selects the newest.
	 */
	public static int sSectType = 0;
	
	/**
	 * Copied at creation, so later writes to sSectType from other screens do not change which list
	 * this instance requests.
	 */
	private int mSectType;
	/**
	 * Index of the last page that parsed. nextPage asks for this + 1, and only a parsed reply
	 * moves it forward.
	 */
	private int mCurrentPageIndex = 0;
	private SectItemAdapter mAdapter;
	/**
	 * Assigned the manager's list reference, not a copy, so clear/addAll here also change what
	 * GUSectsMgr holds.
	 */
	private ArrayList<GUSectInfo> mSectInfosList;
	private PullToRefreshListView mListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.activity_sect_list);
		
		mSectType = sSectType;
		
		if(mSectType == 0)
		{
			mTitleBarMiddleView.setText("最热门派");
			mSectInfosList = GUSectsMgr.getInstance().mHotestSectInfosList;
		}
		else
		{
			mTitleBarMiddleView.setText("新秀门派");
			mSectInfosList = GUSectsMgr.getInstance().mNewestSectInfosList;
		}
		
		mAdapter = new SectItemAdapter(this);
		mListView = (PullToRefreshListView) findViewById(R.id.sect_list_view);
		mListView.getRefreshableView().setAdapter(mAdapter);
		mListView.setOnRefreshListener(this);
		mListView.getRefreshableView().setOnItemClickListener(this);	
		ListView listview = mListView.getRefreshableView();
		ImageView headView = new ImageView(this);
		headView.setBackgroundResource(R.drawable.jhbg9);
		// Header height is 150 dp in pixels. At density 2.0 that is 300 px.
		android.widget.AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, dp2px(this, 150));
		headView.setLayoutParams(layoutParams);
		listview.addHeaderView(headView);
		
		Handler handler = new Handler();
		// The first load starts 100 ms after creation, through the same pull-refresh path a user
		// gesture takes.
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				mListView.doPullRefreshing(false, 0);
			}
		}, 100);
	}
	
	/**
	 * Multiplies by the screen density and adds 0.5 before truncating, which rounds to the nearest
	 * pixel. For example, 10 dp at 1.33 is 13.3 + 0.5 = 13.8, giving 13, and 150 dp at 1.5 gives
	 * 225.
	 */
	public static int dp2px(Context context,int dp)
	{
	    float scale = context.getResources().getDisplayMetrics().density;
	    return (int) (dp * scale + 0.5f);
	}	
	
	/**
	 * Reads mSectInfosList directly for its count and rows, so anything that changes the list must
	 * call notifyDataSetChanged afterwards.
	 */
	public class SectItemAdapter extends BaseAdapter
	{
		private Context mContext;
		private LayoutInflater mInflater;
		
		public SectItemAdapter(Context context)
		{
			this.mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}
		
		@Override
		public int getCount() 
		{
			return mSectInfosList.size();
		}

		@Override
		public Object getItem(int position) 
		{
			// onItemClick indexes mSectInfosList itself, so it does not rely on getItem or
			// getItemId.
			return null;
		}

		@Override
		public long getItemId(int position) 
		{
			return 0;
		}

		@Override
		public View getView(int index, View convertView, ViewGroup parent)
		{
			GUSectInfo sectInfo = mSectInfosList.get(index);
		
			SectViewHolder viewHolder = null;
			
			// Inflates a row only when no recycled view is given, and keeps its child views in the
			// tag so reused rows skip the findViewById lookups.
			if (convertView == null)
			{
				viewHolder = new SectViewHolder();
				convertView = mInflater.inflate(R.layout.item_sect, null);
				
				viewHolder.mSectMainPhotoImageView = (SmartImageView) convertView.findViewById(R.id.sect_mainphoto_imageview);		
				viewHolder.mSectNameTextView = (TextView) convertView.findViewById(R.id.sect_name_textview);	
				viewHolder.mPopularTextView = (TextView) convertView.findViewById(R.id.sect_popular_textview);	
				viewHolder.mSectTagLayout = (LinearLayout) convertView.findViewById(R.id.sect_tag_layout);
				
				convertView.setTag(viewHolder);
			} 
			else 
			{
				viewHolder = (SectViewHolder) convertView.getTag();
			}
			
			// Photo ids shorter than 5 characters name bundled drawables. For example, "3" loads
			// "mpicon3". Longer ids are fetched through getHeadPic.php?name=<id>.
			if(sectInfo.mMainPhotoID.length() < 5)
			{
				viewHolder.mSectMainPhotoImageView.setImageResource(ResourceUtil.getDrawableId(mContext, "mpicon" +  sectInfo.mMainPhotoID));	
			}
			else
			{
				viewHolder.mSectMainPhotoImageView.setImageUrl("get/getHeadPic.php?name=" + sectInfo.mMainPhotoID);
			}
			
			viewHolder.mSectNameTextView.setText(sectInfo.mSectName);
			viewHolder.mPopularTextView.setText("人气：" + sectInfo.mPopularValue);
			// Recycled rows still hold the previous sect's tag views, so they must be cleared
			// before the new ones are added.
			viewHolder.mSectTagLayout.removeAllViews();
			
			if(TextUtils.isEmpty(sectInfo.mTag) == false)
			{
				// A tag string of "a,b" gives two tag views. An empty or null tag leaves the
				// layout empty.
				String[] tags = sectInfo.mTag.split(",");
				LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				param.setMargins(5, 0, 5, 0);
				for (String tag : tags) {
					TextView tagTextView = new TextView(mContext);
					tagTextView.setTextSize(10);
					// The colour is chosen again on each bind, so a tag's colour can change
					// whenever its row is redrawn.
					tagTextView.setBackgroundColor(getRandomColor());
					tagTextView.setTextColor(Color.WHITE);
					tagTextView.setText(tag);
					tagTextView.setPadding(5, 5, 5, 5);
					tagTextView.setLayoutParams(param);
					viewHolder.mSectTagLayout.addView(tagTextView);
				}
			}
			
			return convertView;
		}		
	}
	
	/**
	 * nextInt(3) returns 0, 1 or 2, which picks one of the first three colours. The starting value
	 * equals the case 0 colour.
	 */
	private static int getRandomColor()
	{
		int color = Color.parseColor("#5ea9ef");
		
		Random random = new Random();
		int s = random.nextInt(3);
		
		switch(s)
		{
			case 0:
				color = Color.parseColor("#5ea9ef");
				break;
			case 1:
				color = Color.parseColor("#82d47e");
				break;
			case 2:
				color = Color.parseColor("#cd96f3");
				break;
			case 3:
				color = Color.parseColor("#f06e6e");
				break;					
		}
		return color;
	}	
	
	/**
	 * Holds one row's views. Through setSectInfo it can also redraw itself when the bound sect
	 * posts under its notification key.
	 */
	public class SectViewHolder implements Observer
	{
		public SmartImageView mSectMainPhotoImageView;
		public TextView mSectNameTextView;
		public TextView mPopularTextView;
		public LinearLayout mSectTagLayout;
		
		private GUSectInfo mSectInfo;
		
		public void setSectInfo(GUSectInfo sectInfo)
		{
			// Binding the same object again does nothing, which avoids adding a second observer
			// and redrawing for no reason.
			if(this.mSectInfo == sectInfo)
			{
				return;
			}

			// The old sect's observer is removed first; otherwise this holder would keep redrawing
			// on updates for a sect it no longer shows.
			if(this.mSectInfo != null)
			{
				DTNotificationCenter.getInstance().removeObserver(
					this.mSectInfo.getNotificationKey(), this);
			}
			
			this.mSectInfo = sectInfo;
			
			// Passing null only unbinds: the observer is removed and the views keep their last
			// content.
			if(this.mSectInfo != null)
			{
				this.updateUI();
				DTNotificationCenter.getInstance().addObserver(
					this.mSectInfo.getNotificationKey(), this);
			}
		}
		
		/**
		 * Draws the same content as getView, but uses the activity as the Context for resources
		 * and the new tag views.
		 */
		public void updateUI()
		{
			if(this.mSectInfo != null)
			{
				if(this.mSectInfo.mMainPhotoID.length() < 5)
				{
					this.mSectMainPhotoImageView.setImageResource(ResourceUtil.getDrawableId(SectListActivity.this, "mpicon" +  this.mSectInfo.mMainPhotoID));	
				}
				else
				{
					this.mSectMainPhotoImageView.setImageUrl("get/getHeadPic.php?name=" + this.mSectInfo.mMainPhotoID);
				}
				
				this.mSectNameTextView.setText(this.mSectInfo.mSectName);
				this.mPopularTextView.setText("人气：" + this.mSectInfo.mPopularValue);
				this.mSectTagLayout.removeAllViews();

				if (TextUtils.isEmpty(this.mSectInfo.mTag) == false) {
					String[] tags = this.mSectInfo.mTag.split(",");
					LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					param.setMargins(5, 0, 5, 0);
					for (String tag : tags) {
						TextView tagTextView = new TextView(SectListActivity.this);
						tagTextView.setTextSize(10);
						tagTextView.setBackgroundColor(getRandomColor());
						tagTextView.setTextColor(Color.WHITE);
						tagTextView.setText(tag);
						tagTextView.setPadding(5, 5, 5, 5);
						tagTextView.setLayoutParams(param);
						this.mSectTagLayout.addView(tagTextView);
					}
				}
			}
		}
		
		@Override
		public void update(Observable observable, Object data)
		{
			// Redraws from the current mSectInfo whatever the notification carries.
			this.updateUI();
		}
	}
	
	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) 
	{
		this.update();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) 
	{
		this.nextPage();
	}

	@Override
	public void updateUI() 
	{
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Position 0 is the header image, so it is ignored. Tapping position 3 opens
		// mSectInfosList.get(2).
		if(position >= 1)
		{
			GUSectInfo sectInfo = mSectInfosList.get(position - 1);

			// DetailActivity takes its target through static fields, so they must be set before
			// openActivity starts it.
			DetailActivity.sUserMode = false;
			DetailActivity.sSectID = sectInfo.mSectID;
			BaseActivity.openActivity(this, DetailActivity.class, 
					GUMyUserInfo.getInstance().getSectName());
		}
	}
	
	/**
	 * Reloads from page 0. The list is replaced only after a response that parses, so on a network
	 * error, a failure or a bad reply the old entries stay visible.
	 */
	private void update()
	{
		// Always asks for page 0, with the list type taken from mSectType.
		String url = "get/getMPTopList.php?uid=" + GUMyUserInfo.getInstance().mUserID + "&type=" + mSectType + "&page=0";

		this.request(url, null, null, null, new StringTaskHandler() {

			@Override
			public void onNetError() {
				mListView.onRefreshComplete();
			}

			@Override
			public void onSuccess(String result)
			{
				int count = 0;
				try {
					ArrayList<GUSectInfo> sectInfosList = new ArrayList<GUSectInfo>();
					count = SectFragment.getSects(result, sectInfosList);
					// Clearing and refilling keeps the same list object, so the adapter and
					// GUSectsMgr both see the new entries.
					mSectInfosList.clear();
					mSectInfosList.addAll(sectInfosList);
					// After a reload, the next pull-up asks for page 1.
					mCurrentPageIndex = 0;

					// A reply with fewer than 15 entries turns off further paging. For example, 15
					// entries keep pull-up on and 14 turn it off.
					if(count < 15)
					{
						mListView.setHasMoreData(false);
					}
					else
					{
						mListView.setHasMoreData(true);
					}					
				} catch (JSONException e) {
					e.printStackTrace();
					// Each exit of every callback here calls onRefreshComplete, which ends the
					// pull state even when nothing was loaded.
					mListView.onRefreshComplete();
					return;
				}

				mAdapter.notifyDataSetChanged();
				
				mListView.onRefreshComplete();
			}

			@Override
			public void onFail() {
				mListView.onRefreshComplete();
			}
		});
	}
	
	private void nextPage()
	{
		HashMap<String, String> param = new HashMap<String, String>();
		// Captured as final so the callback commits exactly the page it asked for. For example,
		// from index 2 it requests page 3 and stores 3 only after a parsed reply, so a failure
		// lets the next pull-up retry the same page.
		final int requestPageIndex = mCurrentPageIndex + 1;
		String url = "get/getMPTopList.php?uid=" + GUMyUserInfo.getInstance().mUserID + "&type=" + mSectType + "&page=" + requestPageIndex;

		this.request(url, param, null, null, new StringTaskHandler() {

			@Override
			public void onNetError() {
				mListView.onRefreshComplete();
			}

			@Override
			public void onSuccess(String result)
			{
				int count = 0;
				try {
					// Appends to the existing list rather than replacing it, once the page parses.
					ArrayList<GUSectInfo> sectInfosList = new ArrayList<GUSectInfo>();
					count = SectFragment.getSects(result, sectInfosList);
					mSectInfosList.addAll(sectInfosList);
					mCurrentPageIndex = requestPageIndex;

					// Same 15-entry rule as update(): a short page marks the end of the data.
					if(count < 15)
					{
						mListView.setHasMoreData(false);
					}
					else
					{
						mListView.setHasMoreData(true);
					}					
				} catch (JSONException e) {
					e.printStackTrace();
					mListView.onRefreshComplete();
					return;
				}

				mAdapter.notifyDataSetChanged();
				
				mListView.onRefreshComplete();
			}

			@Override
			public void onFail() {
				mListView.onRefreshComplete();
			}
		});
	}	
}
