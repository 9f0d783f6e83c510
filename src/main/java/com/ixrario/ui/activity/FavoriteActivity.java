/*
 * Shows the signed-in user's favorited messages in a pull-to-refresh list and loads them page by
 * page from the server. Both refresh directions write into the shared favorites list held by the
 * user-info singleton. The adapter reads that same list directly, so every change to it must be
 * followed by notifyDataSetChanged. Pulling down reloads page 0 and resets the page counter, while
 * pulling up fetches the next page and appends it. Guests get no request, and tapping a row hands
 * that message to the detail screen through a static field.
 */
package com.ixrario.ui.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dtlib.model.c.tool.DTNotificationCenter;
import com.ixrario.R;
import com.ixrario.bean.GUMessage;
import com.ixrario.bean.GUMyUserInfo;
import com.ixrario.http.StringTaskHandler;
import com.ixrario.ui.fragment.JHFragment;
import com.ixrario.ui.view.baseholder.BaseMsgViewHolder;
import com.ixrario.ui.view.image.SmartImageView;
import com.ixrario.ui.view.pulltorefresh.PullToRefreshBase;
import com.ixrario.ui.view.pulltorefresh.PullToRefreshListView;
import com.ixrario.util.ResourceUtil;
import com.ixrario.util.TimeUtil;

import imsdk.views.IMEmotionTextView;

import java.util.ArrayList;

import org.json.JSONException;

public final class FavoriteActivity extends BaseActivity
{
    private PullToRefreshListView mListView;
    private FavoriteAdapter mAdapter;
    /**
     * Index of the last page merged into the list. It is 0 at start and after a successful
     * pull-down, so the next pull-up asks for page 1, then page 2, and so on.
     */
    private int mCurrentPageIndex;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite);
        
        mTitleBarMiddleView.setText("收藏");
        
        mListView = (PullToRefreshListView) findViewById(R.id.favorite_listview);
        
        mAdapter = new FavoriteAdapter();
        mListView.getRefreshableView().setAdapter(mAdapter);
        mListView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The position indexes the shared list directly, because the adapter's getItem
                // always returns null and rows are drawn in list order.
                GUMessage msg = GUMyUserInfo.getInstance().mFavoriteMsgsList.get(position);
                
                // The detail screen receives the message through a static field, so it must be set
                // before the activity is opened; the main activity singleton serves as the
                // context.
                JHDetailActivity.sMsg = msg;
                BaseActivity.openActivity(MainActivity.sSingleton, JHDetailActivity.class, "江湖");
            }
        });
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
            {
                // Guests skip the request entirely, but onRefreshComplete still runs so the
                // refresh indicator does not keep spinning.
                if (GUMyUserInfo.getInstance().isGuest())
                {
                    mListView.onRefreshComplete();
                }
                else
                {
                    // Pull-down always asks for page 0 with lastid 0, so it fetches from the start
                    // no matter how many pages are loaded.
                    String url = "get/getFavor.php?uid=" + GUMyUserInfo.getInstance().mUserID + "&page=0&conlength=50&lastid=0";
                    
                    request(url, null, null, null, new StringTaskHandler() {
                        @Override
                        public void onNetError()
                        {
                            // A network error leaves the list and the page index as they were and
                            // only ends the refresh.
                            mListView.onRefreshComplete();
                        }
                        
                        @Override
                        public void onSuccess(String result)
                        {
                            // The reply is parsed apart and then replaces the old rows instead of
                            // being added after them.
                            ArrayList<GUMessage> msgs = new ArrayList<GUMessage>();
                            
                            try
                            {
                                // getMsgs fills msgs and returns a count, and fewer than 15 marks
                                // the end. For example, a reply with 8 messages reports no more
                                // data to the list view, while 15 or more leaves it on.
                                int nums = JHFragment.getMsgs(result, msgs);
                                
                                if (nums < 15)
                                {
                                    mListView.setHasMoreData(false);
                                }
                                else
                                {
                                    mListView.setHasMoreData(true);
                                }
                            }
                            catch (JSONException e)
                            {
                                // If parsing fails, the rows, the page index and the adapter are
                                // left untouched. Only the spinner is stopped.
                                e.printStackTrace();
                                mListView.onRefreshComplete();
                                
                                return;
                            }
                            
                            // The rows and the page index are reset only after a parse succeeds.
                            GUMyUserInfo.getInstance().mFavoriteMsgsList.clear();
                            GUMyUserInfo.getInstance().mFavoriteMsgsList.addAll(msgs);
                            mCurrentPageIndex = 0;
                            // The adapter keeps no copy of its own, so this call is what makes the
                            // list view re-read the replaced rows.
                            mAdapter.notifyDataSetChanged();
                            mListView.onRefreshComplete();
                        }
                        
                        @Override
                        public void onFail()
                        {
                            mListView.onRefreshComplete();
                        }
                    });
                }
            }
            
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
            {
                if (GUMyUserInfo.getInstance().isGuest())
                {
                    mListView.onRefreshComplete();
                }
                else
                {
                    // Requests the page after the last one merged: right after a pull-down
                    // mCurrentPageIndex is 0, so this asks for page 1. No lastid is sent here.
                    String url = "get/getFavor.php?uid=" + GUMyUserInfo.getInstance().mUserID + "&page=" + (mCurrentPageIndex + 1) + "&conlength=50";
                    
                    request(url, null, null, null, new StringTaskHandler() {
                        @Override
                        public void onNetError()
                        {
                            mListView.onRefreshComplete();
                        }
                        
                        @Override
                        public void onSuccess(String result)
                        {
                            ArrayList<GUMessage> msgs = new ArrayList<GUMessage>();
                            try
                            {
                                // The same end-of-data rule as pull-down applies: a page with
                                // fewer than 15 messages reports that no more data follows.
                                int nums = JHFragment.getMsgs(result, msgs);
                                
                                if (nums < 15)
                                {
                                    mListView.setHasMoreData(false);
                                }
                                else
                                {
                                    mListView.setHasMoreData(true);
                                }
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                                mListView.onRefreshComplete();
                                
                                return;
                            }
                            
                            // No clear here: new messages are added after the rows already in the
                            // shared list. The index advances only on success, so a failed pull-up
                            // asks for the same page again.
                            GUMyUserInfo.getInstance().mFavoriteMsgsList.addAll(msgs);
                            mCurrentPageIndex++;
                            mAdapter.notifyDataSetChanged();
                            mListView.onRefreshComplete();
                        }
                        
                        @Override
                        public void onFail()
                        {
                            mListView.onRefreshComplete();
                        }
                    });
                }
            }
        });
        
        // The first load is posted to the main thread with a 100 ms delay rather than run inside
        // onCreate, and doPullRefreshing on the list view is what starts it.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run()
            {
                mListView.doPullRefreshing(false, 0);
            }
        }, 100);
        
        // Registers this activity under the favorites-list key, so updates announced for the
        // shared list can reach updateUI below.
        DTNotificationCenter.getInstance().addObserver(GUMyUserInfo.getInstance().getFavorListNotificationKey(), this);
    }
    
    /**
     * Has no storage of its own: the count and the rows come from the shared favorites list on
     * each call. That is why getItem returns null and getItemId returns 0, and why click handling
     * reads the list itself.
     */
    private final class FavoriteAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return GUMyUserInfo.getInstance().mFavoriteMsgsList.size();
        }
        
        @Override
        public Object getItem(int position)
        {
            return null;
        }
        
        @Override
        public long getItemId(int position)
        {
            return 0;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            FavoriteItemViewHolder itemViewHolder;
            
            // Uses view-holder reuse: a new row is inflated and its child views are looked up
            // once, then the holder is stored as the tag so recycled rows skip findViewById.
            if (convertView == null)
            {
                itemViewHolder = new FavoriteItemViewHolder();
                
                // Inflates the shared row layout with the main activity's inflater; passing parent
                // with false gives the row layout params without attaching it.
                convertView = MainActivity.sSingleton.mInflater.inflate(R.layout.item_jh_all, parent, false);
                
                itemViewHolder.mNickNameTextView = (TextView) convertView.findViewById(R.id.item_jh_all_nickname_textview);
                itemViewHolder.mUserImageView = (SmartImageView) convertView.findViewById(R.id.item_jh_all_mainphoto_imageview);
                itemViewHolder.mUserImageView.mRoundCorner = true;
                itemViewHolder.mContentEmotionTextView = (IMEmotionTextView) convertView.findViewById(R.id.item_jh_all_content_textview);
                itemViewHolder.mTimeTextView = (TextView) convertView.findViewById(R.id.item_jh_all_time_textview);
                itemViewHolder.mTypeTextView = (TextView) convertView.findViewById(R.id.item_jh_all_type_textview);
                
                convertView.setTag(itemViewHolder);
            }
            else
            {
                itemViewHolder = (FavoriteItemViewHolder) convertView.getTag();
            }
            
            GUMessage msg = GUMyUserInfo.getInstance().mFavoriteMsgsList.get(position);
            
            // setMsg is inherited from BaseMsgViewHolder, and the holder's updateUI below reads
            // the message from the inherited mMsg field.
            itemViewHolder.setMsg(msg, null);
            
            return convertView;
        }
    }
    
    /**
     * Binds one favorite message to a row: the sender name, the time, a type label, a content
     * preview and the avatar.
     */
    private final class FavoriteItemViewHolder extends BaseMsgViewHolder
    {
        TextView mNickNameTextView;
        IMEmotionTextView mContentEmotionTextView;
        TextView mTypeTextView;
        TextView mTimeTextView;
        SmartImageView mUserImageView;
        
        @Override
        public void updateUI()
        {
            mNickNameTextView.setText(mMsg.getSenderNickName());
            // mTime holds seconds, and multiplying by 1000L makes the product a long. For example,
            // 2,000,000,000 seconds becomes 2,000,000,000,000 ms instead of overflowing int.
            mTimeTextView.setText(TimeUtil.getGUTime(mMsg.mTime * 1000L));
            
            // Type 1 is tested first, so such a message gets the blue label whatever its
            // mAuthorize. Other messages get a black label chosen by mAuthorize: 0 and 1 each have
            // their own text, and any other value, say 2 or -1, falls to the last branch.
            if (mMsg.mType == 1)
            {
                mTypeTextView.setText("荐股");
                mTypeTextView.setBackgroundColor(Color.rgb(35, 135, 199));
            }
            else if (mMsg.mAuthorize == 0)
            {
                mTypeTextView.setText("公开");
                mTypeTextView.setBackgroundColor(Color.rgb(0, 0, 0));
            }
            else if (mMsg.mAuthorize == 1)
            {
                mTypeTextView.setText("派内");
                mTypeTextView.setBackgroundColor(Color.rgb(0, 0, 0));
            }
            else
            {
                mTypeTextView.setText("收费");
                mTypeTextView.setBackgroundColor(Color.rgb(0, 0, 0));
            }
            
            mContentEmotionTextView.setStaticEmotionText(mMsg.getShortCutContent());
            
            // Short ids refer to built-in avatar drawables, longer ones to uploaded pictures
            if (mMsg.getSenderMainPhoto().length() < 5)
            {
                // For example, a photo id of "3" is resolved by name through ResourceUtil to the
                // drawable "dhi3".
                mUserImageView.setImageResource(ResourceUtil.getDrawableId(FavoriteActivity.this, "dhi" + mMsg.getSenderMainPhoto()));
            }
            else
            {
                mUserImageView.forceSetImageUrl("get/getHeadPic.php?name=" + mMsg.getSenderMainPhoto());
            }
        }
    }
    
    @Override
    public void updateUI()
    {
        // The adapter reads the shared list on each call, so telling it the data changed is enough
        // to redraw every row.
        mAdapter.notifyDataSetChanged();
    }
}
