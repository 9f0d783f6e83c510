/*
 * Shows one message in detail, with a header row for the message and a paged list of replies below
 * it, and lets the user reply, vote, favorite and share. The message arrives through the static
 * sMsg, and onCreate copies it into mMsg. onCreate then wires the list, the send button and a
 * detail request that refreshes mMsg, and loads the first reply page. updateComments replaces
 * mCommentsList and nextPage appends to it, 15 rows per page, and JHDetailAdapter draws mMsg at
 * position 0 and the replies after it. Reply targets, chart choice and header views are activity
 * fields shared by the adapter and the click handlers.
 */
package com.ixrario.ui.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrario.R;
import com.ixrario.bean.GUMessage;
import com.ixrario.bean.GUMyUserInfo;
import com.ixrario.http.StringTaskHandler;
import com.ixrario.ui.view.AutofitTextView;
import com.ixrario.ui.view.ShareDialog;
import com.ixrario.ui.view.image.SmartImageView;
import com.ixrario.ui.view.pulltorefresh.PullToRefreshBase;
import com.ixrario.ui.view.pulltorefresh.PullToRefreshBase.OnRefreshListener;
import com.ixrario.ui.view.pulltorefresh.PullToRefreshListView;
import com.ixrario.util.ResourceUtil;
import com.ixrario.util.ShareUtil;
import com.ixrario.util.TimeUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JHDetailActivity extends BaseActivity {

	/**
	 * Hand-off slot read once in onCreate; when it is null at creation the screen stays empty and
	 * no request is made.
	 */
	public static GUMessage sMsg;

	/**
	 * DetailActivity's static user fields are set before openActivity so they already hold this
	 * message's author when the next screen opens; the current title text is passed along as well.
	 */
	@Override
	protected void onRightClick() {
		DetailActivity.sUserMode = true;
		DetailActivity.sUserID = mMsg.mUserID;
		BaseActivity.openActivity(this, DetailActivity.class,
				mTitleBarMiddleView.getText().toString());
		super.onRightClick();
	}

	/**
	 * One reply row parsed from the reply API. The mOriginal fields describe the reply being
	 * quoted and are empty strings when the server row has no rcon, rname or ruid key.
	 */
	private static class GUComment {
		public String mMsgID;
		public String mUserID;
		public String mCommentID;
		public String mContent;

		/**
		 * 时间
		 */
		public long mTime;

		/**
		 * 被回复的消息的发送者昵称
		 */
		public String mOriginalNickName;
		/**
		 * 被回复的消息的发送者的用户ID
		 */
		public String mOriginalUserID;
		/**
		 * 被回复的留言内容
		 */
		public String mOriginalContent;
		/**
		 * 被回复的留言时间
		 */
		public long mOriginalTime;

		public String mUserImage;

		public String mNickName;

		public int mUserLevel;

		/**
		 * Floor number as sent by the server; the adapter shows it on every row except the first.
		 */
		public int mFloor;
	}

	/**
	 * Loads the next 15-reply page and appends it. It runs only when the list holds a whole,
	 * non-zero number of pages, since a short page means the server has nothing more; otherwise it
	 * just ends the pull and disables further loading.
	 */
	private void nextPage() {
		if (mCommentsList.size() % 15 == 0 && mCommentsList.size() != 0) {
			// The page index is the count of full pages already held, e.g. 30 replies ask for page
			// 2, the third page.
			String apiString = "get/getJHReply.php?jid=" + mMsg.mMsgID
					+ "&&page=" + (mCommentsList.size() / 15) + "&&lastid=0";
			HashMap<String, String> params = null;
			request(apiString, params, null, null, new StringTaskHandler() {

				@Override
				public void onSuccess(String result) {
					// Rows are collected into a local list first, so a parse error partway through
					// leaves mCommentsList untouched.
					ArrayList<GUComment> comments = new ArrayList<GUComment>();
					try {
						JSONArray jsonArray = new JSONArray(result);
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject item = jsonArray.getJSONObject(i);

							final GUComment comment = new GUComment();
							comment.mCommentID = item.getString("id");
							comment.mUserID = item.getString("uid");
							comment.mContent = item.getString("con");
							comment.mTime = Long.parseLong(item
									.getString("time"));
							comment.mFloor = Integer.parseInt(item
									.getString("floor"));
							// Quote fields are optional per row, and missing ones become "" so
							// later length checks need no null test.
							if (item.has("rcon"))
								comment.mOriginalContent = item.getString("rcon");
							else
								comment.mOriginalContent = "";

							if (item.has("rname"))
								comment.mOriginalNickName = item
										.getString("rname");
							else
								comment.mOriginalNickName = "";
							if (item.has("ruid"))
								comment.mOriginalUserID = item
										.getString("ruid");
							else
								comment.mOriginalUserID = "";
							comment.mUserImage = item.getString("hip");
							comment.mUserLevel = Integer.parseInt(item
									.getString("level"));
							comment.mNickName = item.getString("name");

							comments.add(comment);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						mListView.onRefreshComplete();
						return;
					}

					mCommentsList.addAll(comments);
					mAdapter.notifyDataSetChanged();
					mListView.onRefreshComplete();

					// A short page turns loading off. For example, 30 held plus 7 returned gives
					// 37, and 37 % 15 = 7 ends paging, while 15 more give 45 and paging stays on.
					if (mCommentsList.size() % 15 != 0
							|| mCommentsList.size() == 0) {
						mListView.setHasMoreData(false);
					}
				}

				@Override
				public void onNetError() {
					mListView.onRefreshComplete();
				}

				@Override
				public void onFail() {
					mListView.onRefreshComplete();
				}
			});
		} else {
			// Reached when the list is empty or ends on a partial page, e.g. 22 replies, so there
			// is no next page to ask for.
			mListView.onRefreshComplete();
			mListView.setHasMoreData(false);
		}
	}

	/**
	 * Reloads page 0 and replaces the whole list; it runs on pull-down, at startup and after a
	 * reply is sent successfully.
	 */
	private void updateComments() {

		String apiString = "get/getJHReply.php?jid=" + mMsg.mMsgID
				+ "&&page=0&&lastid=0";
		HashMap<String, String> params = null;
		request(apiString, params, null, null, new StringTaskHandler() {

			@Override
			public void onSuccess(String result) {
				// The rows from this response replace everything shown before, once all of them
				// parsed.
				ArrayList<GUComment> comments = new ArrayList<GUComment>();
				try {
					JSONArray jsonArray = new JSONArray(result);
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject item = jsonArray.getJSONObject(i);

						final GUComment comment = new GUComment();
						comment.mCommentID = item.getString("id");
						comment.mUserID = item.getString("uid");
						comment.mContent = item.getString("con");
						comment.mTime = Long.parseLong(item.getString("time"));
						comment.mFloor = Integer.parseInt(item
								.getString("floor"));
						if (item.has("rcon"))
							comment.mOriginalContent = item.getString("rcon");
						else
							comment.mOriginalContent = "";

						if (item.has("rname"))
							comment.mOriginalNickName = item.getString("rname");
						else
							comment.mOriginalNickName = "";
						if (item.has("ruid"))
							comment.mOriginalUserID = item.getString("ruid");
						else
							comment.mOriginalUserID = "";
						comment.mUserImage = item.getString("hip");
						comment.mUserLevel = Integer.parseInt(item
								.getString("level"));
						comment.mNickName = item.getString("name");

						comments.add(comment);
					}

					// Only a page of exactly 15 rows enables pull-up loading, e.g. 15 rows leave
					// it on and 14 or 0 rows turn it off. This is decided before the list is
					// swapped.
					if (jsonArray.length() != 15) {
						mListView.setHasMoreData(false);
					} else {
						mListView.setHasMoreData(true);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					mListView.onRefreshComplete();
					return;
				}

				mCommentsList.clear();
				mCommentsList.addAll(comments);
				mAdapter.notifyDataSetChanged();
				mListView.onRefreshComplete();
			}

			@Override
			public void onNetError() {
				mListView.onRefreshComplete();
			}

			@Override
			public void onFail() {
				mListView.onRefreshComplete();
			}
		});
	}

	/**
	 * 点评列表
	 */
	private ArrayList<GUComment> mCommentsList;

	/**
	 * Builds the screen only when sMsg was set. The order is: title bar, list and adapter, send
	 * handler, detail request, then the first reply load.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_jh_detail);

		// Created before the sMsg check so the adapter and the paging code never see a null list.
		mCommentsList = new ArrayList<GUComment>();

		if (sMsg != null) {
			mMsg = sMsg;

			mTitleBarMiddleView.setText(mMsg.mTitle);

			// Swaps the right title-bar text for its image, which opens the author's page through
			// onRightClick.
			mTitleBarRightTextView.setVisibility(View.INVISIBLE);
			mTitleBarRightImageView.setVisibility(View.VISIBLE);
			mTitleBarRightLayout.setVisibility(View.VISIBLE);

			mAdapter = new JHDetailAdapter();
			mListView = (PullToRefreshListView) findViewById(R.id.jh_detail_listview);
			mListView.getRefreshableView().setAdapter(mAdapter);

			// Pull-down reloads from page 0, and pull-up appends the next page through nextPage.
			mListView
					.setOnRefreshListener(new OnRefreshListener<ListView>() {

						@Override
						public void onPullDownToRefresh(
								PullToRefreshBase<ListView> refreshView) {
							updateComments();
						}

						@Override
						public void onPullUpToRefresh(
								PullToRefreshBase<ListView> refreshView) {
							nextPage();
						}
					});

			mListView.getRefreshableView().setOnItemClickListener(
					new OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
						}
					});

			mEditText = (EditText) findViewById(R.id.jh_detail_edittext);
			mSendBtn = (ImageButton) findViewById(R.id.jh_detail_send_btn);
			// Sends the typed text as a reply to the message, or to mReplyComment when one is
			// chosen.
			mSendBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					String text;
					if (mEditText.getText() == null) {
						text = null;
					} else {
						text = mEditText.getText().toString();
					}
					// Empty input is refused with a toast and no request is made.
					if (text == null || text.length() == 0) {
						Toast.makeText(JHDetailActivity.this, "请输入您要回复的内容", Toast.LENGTH_SHORT).show();
					} else {
						String original = "";
						// While replying to a comment, the box is pre-filled with a prefix built
						// from that comment's nickname. Input equal to only that prefix counts as
						// empty.
						if (mReplyComment != null) {
							original = "回复" + mReplyComment.mNickName + "：";
							if (text.equals(original)) {
								Toast.makeText(JHDetailActivity.this, "请输入您要回复的内容", Toast.LENGTH_SHORT).show();
								return;
							}
						}

						// The sender id goes in the query string, and the message id, reply target
						// and text go in the params map.
						String apiString = "upload/addReply.php?uid="
								+ GUMyUserInfo.getInstance().mUserID;
						HashMap<String, String> params = new HashMap<String, String>();
						params.put("jid", mMsg.mMsgID);
						// jrid carries the replied comment's id, or "0" for a reply to the message
						// itself.
						if (mReplyComment != null) {
							params.put("jrid", mReplyComment.mCommentID);
						} else {
							params.put("jrid", "0");
						}
						// The prefix is removed before sending, so the server gets only what the
						// user typed. For example, with prefix length 6 and text "<prefix>hi",
						// "hi" is sent. Text that no longer starts with the prefix is sent
						// unchanged.
						if (original.length() > 0 && text.startsWith(original)) {
							text = text.substring(original.length());
						}
						params.put("con", text);
						request(apiString, params, null, null,
								new StringTaskHandler() {

									@Override
									public void onSuccess(String result) {
										// After a successful send the reply target and the box are
										// cleared, and page 0 is reloaded so the new reply
										// appears. Failures leave the text in place.
										mReplyComment = null;
										mEditText.setText("");
										updateComments();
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

			// Fetches the full message record. It is applied only when the response array has
			// exactly one element, and then the header is redrawn through notifyDataSetChanged.
			String apiString = "get/getJHDetail.php?uid=" + mMsg.mUserID
					+ "&&type=" + mMsg.mType + "&&jid=" + mMsg.mMsgID;
			request(apiString, null, null, null, new StringTaskHandler() {

				@Override
				public void onSuccess(String result) {
					try {
						JSONArray jsonArray = new JSONArray(result);
						if (jsonArray.length() == 1) {
							JSONObject item = jsonArray.getJSONObject(0);
							mMsg.parseJsonObject(item);
							mAdapter.notifyDataSetChanged();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onNetError() {
				}

				@Override
				public void onFail() {
				}
			});
			// Runs alongside the detail request, since neither waits for the other.
			updateComments();
		}
	}

	/**
	 * Working copy of sMsg. The adapter, the vote handlers and the share and favorite handlers all
	 * read it, and the detail response updates it in place.
	 */
	private GUMessage mMsg;

	private boolean mFirstUpdate = true;
	/**
	 * List position to scroll to once the layout next changes after Reply is tapped; -1 means none
	 * is pending.
	 */
	private int mPositionToScroll = -1;

	private JHDetailAdapter mAdapter;

	/**
	 * 点评列表
	 */
	private PullToRefreshListView mListView;

	/**
	 * The header is inflated once and reused for every position-0 call, and the fields below are
	 * views found inside it.
	 */
	private View mHeaderView;
	private RelativeLayout mChartLayout;
	private SmartImageView mChartImageView;
	private RelativeLayout mDailyChartLayout;
	private SmartImageView mDailyChartImageView;
	private TextView mChartTextView;
	private TextView mDailyChartTextView;
	private TextView mRecommendPriceTextView;
	private TextView mProfitTextView;
	private LinearLayout mRedFlowerLayout;
	private ImageView mRedFlowerImageView;
	private TextView mRedFlowerTextView;
	private LinearLayout mGreenFlowerLayout;
	private ImageView mGreenFlowerImageView;
	private TextView mGreenFlowerTextView;
	private ImageView mFavoriteImageView;
	private ImageView mShareImageView;
	private ShareDialog mShareDialog;

	/**
	 * Chooses between the intraday and daily chart in the type-1 header, and survives header
	 * redraws.
	 */
	private boolean mShowDailyChart = false;

	/**
	 * Comment being answered, or null when the reply goes to the message itself; the send handler
	 * reads and clears it.
	 */
	private GUComment mReplyComment;
	private EditText mEditText;
	private ImageButton mSendBtn;

	/**
	 * Position 0 is the message header and position p ≥ 1 is mCommentsList.get(p - 1), so getCount
	 * is the reply count plus one.
	 */
	private class JHDetailAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mCommentsList.size() + 1;
		}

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
			// The header is built here rather than added with addHeaderView, so every redraw of
			// position 0 refreshes it from mMsg.
			if (position == 0) {
				if (mHeaderView == null) {
					// Type 1 uses the recommendation layout with two chart tabs, price and profit
					// lines; other types use the plain header layout.
					if (mMsg.mType == 1) {
						mHeaderView = MainActivity.sSingleton.mInflater
								.inflate(R.layout.header_jh_detail_recommend,
										parent, false);
						mChartLayout = (RelativeLayout) mHeaderView
								.findViewById(R.id.header_jh_detail_chart_layout);
						mChartImageView = (SmartImageView) mHeaderView
								.findViewById(R.id.header_jh_detail_chart_imageview);
						mDailyChartLayout = (RelativeLayout) mHeaderView
								.findViewById(R.id.header_jh_detail_daily_chart_layout);
						mDailyChartImageView = (SmartImageView) mHeaderView
								.findViewById(R.id.header_jh_detail_daily_chart_imageview);
						mChartTextView = (TextView) mHeaderView
								.findViewById(R.id.header_jh_detail_chart_textview);
						mDailyChartTextView = (TextView) mHeaderView
								.findViewById(R.id.header_jh_detail_daily_chart_textview);
						mRecommendPriceTextView = (TextView) mHeaderView
								.findViewById(R.id.header_jh_detail_subtitle2_textview);
						mProfitTextView = (TextView) mHeaderView
								.findViewById(R.id.header_jh_detail_subtitle3_textview);
						// The intraday tab only acts while the daily chart is showing, and then
						// flips back to intraday. Tapping the active tab does nothing.
						mChartTextView.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								if (mShowDailyChart) {
									mShowDailyChart = !mShowDailyChart;
									if (mShowDailyChart) {
										mChartLayout.setVisibility(View.INVISIBLE);
										mDailyChartLayout.setVisibility(View.VISIBLE);
										mChartTextView.setBackgroundColor(Color.LTGRAY);
										mDailyChartTextView.setBackgroundColor(Color.YELLOW);
									} else {
										mChartLayout.setVisibility(View.VISIBLE);
										mDailyChartLayout.setVisibility(View.INVISIBLE);
										mChartTextView.setBackgroundColor(Color.YELLOW);
										mDailyChartTextView.setBackgroundColor(Color.LTGRAY);
									}
								}
							}
						});
						// The mirror of the intraday tab: it acts only while intraday is showing
						// and switches to the daily chart.
						mDailyChartTextView.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								if (!mShowDailyChart) {
									mShowDailyChart = !mShowDailyChart;
									if (mShowDailyChart) {
										mChartLayout.setVisibility(View.INVISIBLE);
										mDailyChartLayout.setVisibility(View.VISIBLE);
										mChartTextView.setBackgroundColor(Color.LTGRAY);
										mDailyChartTextView.setBackgroundColor(Color.YELLOW);
									} else {
										mChartLayout.setVisibility(View.VISIBLE);
										mDailyChartLayout.setVisibility(View.INVISIBLE);
										mChartTextView.setBackgroundColor(Color.YELLOW);
										mDailyChartTextView.setBackgroundColor(Color.LTGRAY);
									}
								}
							}
						});
					} else {
						mHeaderView = MainActivity.sSingleton.mInflater
								.inflate(R.layout.header_jh_detail, parent,
										false);
					}
				}

				if (mMsg.mType == 1) {
					if (mMsg.mCode != null) {
						String code;
						// The chart symbol comes from the first digit of mCode. A leading "0"
						// gives the "sh" prefix and anything else gives "sz", and the rest of the
						// code is appended, e.g. "012345" becomes "sh12345".
						if (mMsg.mCode.substring(0, 1).equals("0")) {
							code = "sh";
						} else {
							code = "sz";
						}
						code += mMsg.mCode.substring(1);
						mChartImageView
								.setImageUrl("http://image.sinajs.cn/newchart/min/n/"
										+ code + ".gif");
						mDailyChartImageView
								.setImageUrl("http://image.sinajs.cn/newchart/daily/n/"
										+ code + ".gif");
						mRecommendPriceTextView.setText("推荐价："
								+ mMsg.mRecommendedPrice);
						mProfitTextView.setText("已盈利：" + mMsg.mIncrease + "%");
						// A minus sign anywhere in the increase text colors the profit line green,
						// and otherwise it is red.
						if (mMsg.mIncrease.contains("-")) {
							mProfitTextView.setTextColor(Color.rgb(0, 255, 0));
						} else {
							mProfitTextView.setTextColor(Color.rgb(255, 0, 0));
						}
						// Reapplies the saved tab choice, since this block runs on every header
						// redraw.
						if (mShowDailyChart) {
							mChartLayout.setVisibility(View.INVISIBLE);
							mDailyChartLayout.setVisibility(View.VISIBLE);
							mChartTextView.setBackgroundColor(Color.LTGRAY);
							mDailyChartTextView.setBackgroundColor(Color.YELLOW);
						} else {
							mChartLayout.setVisibility(View.VISIBLE);
							mDailyChartLayout.setVisibility(View.INVISIBLE);
							mChartTextView.setBackgroundColor(Color.YELLOW);
							mDailyChartTextView.setBackgroundColor(Color.LTGRAY);
						}
					} else {
						// With no stock code both chart panels are hidden.
						mChartLayout.setVisibility(View.INVISIBLE);
						mDailyChartLayout.setVisibility(View.INVISIBLE);
					}
				}

				final SmartImageView userImageView = (SmartImageView) mHeaderView
						.findViewById(R.id.header_jh_detail_mainphoto_imageview);
				// Short photo values (under 5 characters) name a bundled drawable, "dhi" plus the
				// value, and longer ones are downloaded by name.
				if (mMsg.getSenderMainPhoto().length() < 5) {
					userImageView.setImageResource(ResourceUtil.getDrawableId(
							JHDetailActivity.this,
							"dhi" + mMsg.getSenderMainPhoto()));
				} else {
					userImageView.setImageUrl("get/getHeadPic.php?name="
							+ mMsg.getSenderMainPhoto());
				}
				userImageView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						DetailActivity.sUserMode = true;
						DetailActivity.sUserID = mMsg.mUserID;
						BaseActivity.openActivity(JHDetailActivity.this,
								DetailActivity.class,
								mTitleBarMiddleView.getText().toString());
					}
				});

				final TextView titleTextView = (TextView) mHeaderView
						.findViewById(R.id.header_jh_detail_title_textview);
				titleTextView.setText(mMsg.getSenderNickName());

				final TextView subtitle1TextView = (TextView) mHeaderView
						.findViewById(R.id.header_jh_detail_subtitle1_textview);
				subtitle1TextView.setText(mMsg.getSectNameWhileSending()
						+ mMsg.getSenderSectTitle());

				TextView subtitle2TextView = (TextView) mHeaderView
						.findViewById(R.id.header_jh_detail_subtitle2_textview);
				if (mMsg.mType == 1) {
					subtitle2TextView.setText("推荐价：" + mMsg.mRecommendedPrice);
				} else {
					subtitle2TextView.setText("阅读量：" + mMsg.mReadNumber);
				}

				final TextView timeTextView = (TextView) mHeaderView
						.findViewById(R.id.header_jh_detail_time_textview);
				// The message time is multiplied by 1000, turning seconds into the milliseconds
				// getGUTime4's sibling getGUTime3 is given here.
				timeTextView.setText(TimeUtil.getGUTime3(mMsg.mTime * 1000L));

				// The body is rebuilt when the content length differs from 50 or mFirstUpdate is
				// set. A rebuild clears the layout first, so repeated redraws never stack copies.
				if (mMsg.mContent.length() != 50 || mFirstUpdate) {
					LinearLayout contentLinearLayout = (LinearLayout) mHeaderView
							.findViewById(R.id.header_jh_detail_content_layout);
					contentLinearLayout.removeAllViews();

					String msgContent = mMsg.mContent;

					// top gives the first piece a 26 px top margin and is cleared after any text
					// or image is added. bottom is never cleared, so every piece keeps its 26 px
					// bottom margin.
					boolean top = true;
					boolean bottom = true;

					// Splits the body on picture markers. Example "Hi%%pic&&a.jpg&&pic%%Bye": "Hi"
					// becomes text and the rest starts at the marker. Then index2 is 12, picTitle
					// is "%%pic&&a.jpg" and "Bye" remains. The url is "a.jpg", an image view is
					// added, and "Bye" becomes the last text piece.
					while (true) {
						if (msgContent.length() == 0) {
							break;
						} else {
							final String indicator = "%%pic&&";
							final int index = msgContent.indexOf(indicator);

							// No marker left, so the remainder becomes the final text block and
							// the loop ends.
							if (index < 0) {
								TextView contentTextView = new TextView(
										JHDetailActivity.this);
								LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
										LinearLayout.LayoutParams.MATCH_PARENT,
										LinearLayout.LayoutParams.WRAP_CONTENT);
								params.setMargins(26, top ? 26 : 0, 26,
										bottom ? 26 : 0);
								contentTextView.setLayoutParams(params);
								contentTextView.setText(msgContent);
								contentLinearLayout.addView(contentTextView);
								break;
							}

							if (index == 0) {
								final int index2 = msgContent.indexOf("&&pic");
								// An opening marker without a closing "&&pic" is shown as plain
								// text, marker included.
								if (index2 < 0) {
									TextView contentTextView = new TextView(
											JHDetailActivity.this);
									LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
											LinearLayout.LayoutParams.MATCH_PARENT,
											LinearLayout.LayoutParams.WRAP_CONTENT);
									params.setMargins(26, top ? 26 : 0, 26,
											bottom ? 26 : 0);
									contentTextView.setLayoutParams(params);
									contentTextView.setText(msgContent);
									contentLinearLayout
											.addView(contentTextView);
									break;
								}

								String picTitle = msgContent.substring(0,
										index2);
								msgContent = msgContent.substring(index2);

								// The closing tag may be "&&pic%%" (7 chars) or bare "&&pic" (5
								// chars), and both are stripped before the next pass.
								if (msgContent.startsWith("&&pic%%")) {
									msgContent = msgContent.substring(7);
								} else if (msgContent.startsWith("&&pic")) {
									msgContent = msgContent.substring(5);
								}

								// An empty picture segment is skipped without changing top.
								if (picTitle.length() == 0) {
									continue;
								}

								SmartImageView smartImageView = new SmartImageView(
										JHDetailActivity.this);
								LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
										LinearLayout.LayoutParams.MATCH_PARENT,
										LinearLayout.LayoutParams.WRAP_CONTENT);

								params.setMargins(26, top ? 26 : 0, 26,
										bottom ? 26 : 0);

								// Drops the 7-character opening marker. The name is then cut right
								// after the first ".jpg", or ".png" if there is no ".jpg", and a
								// segment with neither is skipped.
								String url = picTitle.substring(7);
								int i = url.indexOf(".jpg");
								if (i < 0) {
									i = url.indexOf(".png");
									if (i < 0) {
										continue;
									}
								}
								url = url.substring(0, i + 4);

								smartImageView.setLayoutParams(params);
								smartImageView
										.setScaleType(ScaleType.FIT_CENTER);
								smartImageView.setAdjustViewBounds(true);
								// Caps the image at 90% of the list width, e.g. 600 for a 667 px
								// list. The width is 0 if the list has not been laid out yet.
								smartImageView
										.setMaxWidth((int) (mListView.getWidth() * 0.9));
								smartImageView.setDrawingCacheEnabled(true);
								smartImageView.setImageUrl("get/getJHPic.php?name="
										+ url);
								contentLinearLayout.addView(smartImageView);
								top = false;
							} else {
								// Text before a marker becomes its own block, and msgContent is
								// advanced to start at the marker so the next pass takes the image
								// branch.
								String text = msgContent.substring(0, index);
								msgContent = msgContent.substring(index);
								TextView contentTextView = new TextView(
										JHDetailActivity.this);
								LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
										LinearLayout.LayoutParams.MATCH_PARENT,
										LinearLayout.LayoutParams.WRAP_CONTENT);
								params.setMargins(26, top ? 26 : 0, 26,
										bottom ? 26 : 0);
								contentTextView.setLayoutParams(params);
								contentTextView.setText(text);
								contentLinearLayout.addView(contentTextView);
								top = false;
							}
						}
					}
				}

				mRedFlowerLayout = (LinearLayout) mHeaderView
						.findViewById(R.id.header_jh_detail_redflower_layout);
				mRedFlowerImageView = (ImageView) mHeaderView
						.findViewById(R.id.header_jh_detail_redflower_imageview);
				mRedFlowerTextView = (TextView) mHeaderView
						.findViewById(R.id.header_jh_detail_redflower_textview);

				mGreenFlowerLayout = (LinearLayout) mHeaderView
						.findViewById(R.id.header_jh_detail_greenflower_layout);
				mGreenFlowerImageView = (ImageView) mHeaderView
						.findViewById(R.id.header_jh_detail_greenflower_imageview);
				mGreenFlowerTextView = (TextView) mHeaderView
						.findViewById(R.id.header_jh_detail_greenflower_textview);

				mFavoriteImageView = (ImageView) mHeaderView
						.findViewById(R.id.header_jh_detail_favorite_imageview);
				mShareImageView = (ImageView) mHeaderView
						.findViewById(R.id.header_jh_detail_share_imageview);

				// The counters are shown from mMsg, and the vote handlers below update both mMsg
				// and these views.
				mRedFlowerTextView.setText("" + mMsg.mUpNumber);
				mGreenFlowerTextView.setText("" + mMsg.mDownNumber);

				// The layout, icon and count of each vote button share one handler, so a tap on
				// any part counts once.
				mRedFlowerLayout.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						onRedFlowerClick();
					}
				});
				mRedFlowerImageView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						onRedFlowerClick();
					}
				});
				mRedFlowerTextView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						onRedFlowerClick();
					}
				});

				mGreenFlowerLayout.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						onGreenFlowerClick();
					}
				});
				mGreenFlowerImageView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						onGreenFlowerClick();
					}
				});
				mGreenFlowerTextView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						onGreenFlowerClick();
					}
				});

				// The favorite icon is set from the local favorites list. Only the filled state is
				// set here; the unfilled state comes from the layout.
				if (GUMyUserInfo.getInstance().mFavoriteMsgsList
						.contains(mMsg)) {
					mFavoriteImageView.setImageResource(R.drawable.favor_pre);
				}
				mFavoriteImageView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Adds or removes the favorite depending on local list membership. Both
						// calls use the same endpoint, and removal adds isRemove=1.
						if (!GUMyUserInfo.getInstance().mFavoriteMsgsList
								.contains(mMsg)) {
							String apiString = "upload/addFavor.php?uid="
									+ GUMyUserInfo.getInstance().mUserID;
							HashMap<String, String> params = new HashMap<String, String>();
							params.put("jid", mMsg.mMsgID);
							request(apiString, params, null, null,
									new StringTaskHandler() {

										@Override
										public void onSuccess(String result) {
											// The icon and local list change only when the
											// response starts with "success". Otherwise nothing
											// changes and no message is shown when adding.
											if (result.startsWith("success")) {
												mFavoriteImageView
														.setImageResource(R.drawable.favor_pre);
												GUMyUserInfo
														.getInstance().mFavoriteMsgsList
														.add(0, mMsg);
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
							String apiString = "upload/addFavor.php?uid="
									+ GUMyUserInfo.getInstance().mUserID;
							HashMap<String, String> params = new HashMap<String, String>();
							params.put("jid", mMsg.mMsgID);
							params.put("isRemove", "1");
							request(apiString, params, null, null,
									new StringTaskHandler() {

										@Override
										public void onSuccess(String result) {
											if (result.startsWith("success")) {
												mFavoriteImageView
														.setImageResource(R.drawable.favor_nor);
												GUMyUserInfo
														.getInstance().mFavoriteMsgsList
														.remove(mMsg);
											} else {
												Toast.makeText(
														JHDetailActivity.this,
														"数据异常",
														Toast.LENGTH_SHORT)
														.show();
											}
										}

										@Override
										public void onNetError() {
											Toast.makeText(
													JHDetailActivity.this,
													"网络错误",
													Toast.LENGTH_SHORT).show();
										}

										@Override
										public void onFail() {
											Toast.makeText(
													JHDetailActivity.this,
													"网络错误",
													Toast.LENGTH_SHORT).show();
										}
									});
						}
					}
				});

				mShareImageView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// The dialog is created on first tap and reused later.
						if (mShareDialog != null) {
							mShareDialog.show();
						} else {
							mShareDialog = new ShareDialog(JHDetailActivity.this,
									new OnItemClickListener() {

										@Override
										public void onItemClick(
												AdapterView<?> parent, View view,
												int position, long id) {
											ShareUtil shareUtils = ShareUtil
													.getInstance(JHDetailActivity.this);
											// Share text longer than 101 characters is cut to its
											// first 100, e.g. 150 gives 100, while exactly 101 is
											// kept whole.
											String text = mMsg.mContent;
											if (text.length() > 101) {
												text = text.substring(0, 100);
											}
											// Dialog rows map by position: 0 shares to the friend
											// circle, 1 to a chat, and 2 only closes the dialog.
											switch (position) {
											case 0:
												shareUtils
														.sendToFriendCircle(
																"",
																mMsg.getSenderNickName() + ":" + mMsg.mTitle,
																text,
																"http://share.example/web/share/shareJHDetail.php?type="
																		+ mMsg.mType
																		+ "&&jid="
																		+ mMsg.mMsgID
																		+ "&&uid="
																		+ mMsg.mUserID,
																0);
												mShareDialog.dismiss();
												break;
											case 1:
												shareUtils
														.sendToWeixin(
																"",
																mMsg.getSenderNickName() + ":" + mMsg.mTitle,
																text,
																"http://share.example/web/share/shareJHDetail.php?type="
																		+ mMsg.mType
																		+ "&&jid="
																		+ mMsg.mMsgID
																		+ "&&uid="
																		+ mMsg.mUserID,
																0);
												mShareDialog.dismiss();
												break;
											case 2:
												mShareDialog.dismiss();
												break;
											default:
												break;
											}
										}
									}, "分享到");
							mShareDialog.show();
						}
					}
				});

				/**
				 * 使用预设值进行更新。
				 */
				if (mMsg.mUpSent) {
					mRedFlowerImageView.setImageResource(R.drawable.up_pre);
				} else {
					mRedFlowerImageView.setImageResource(R.drawable.up_nor);
				}

				if (mMsg.mDownSent) {
					mGreenFlowerImageView
							.setImageResource(R.drawable.down_pre);
				} else {
					mGreenFlowerImageView
							.setImageResource(R.drawable.down_nor);
				}
				return mHeaderView;
			}

			// Reply rows reuse convertView, and the holder stored in its tag saves repeated
			// findViewById calls.
			JHDetailItemViewHolder itemViewHolder;

			if (convertView == null) {
				itemViewHolder = new JHDetailItemViewHolder();
				convertView = MainActivity.sSingleton.mInflater.inflate(
						R.layout.item_jh_detail, parent, false);

				itemViewHolder.mUserImageView = (SmartImageView) convertView
						.findViewById(R.id.item_jh_detail_mainphoto_imageview);
				itemViewHolder.mUserLevelImageView = (ImageView) convertView
						.findViewById(R.id.item_jh_detail_user_level_imageview);
				itemViewHolder.mUserNickNameTextView = (AutofitTextView) convertView
						.findViewById(R.id.item_jh_detail_user_nickname_textview);

				itemViewHolder.mUserNickNameTextView.setLines(1);
				itemViewHolder.mUserNickNameTextView.setMinTextSize(10);

				itemViewHolder.mContentTextView = (TextView) convertView
						.findViewById(R.id.item_jh_detail_content_textview);
				itemViewHolder.mLinearLayout = (LinearLayout) convertView
						.findViewById(R.id.item_jh_detail_original_content_layout);
				itemViewHolder.mTimeTextView = (TextView) convertView
						.findViewById(R.id.item_jh_detail_time_textview);
				itemViewHolder.mFloorNumberTextView = (TextView) convertView
						.findViewById(R.id.item_jh_detail_floor_textview);
				itemViewHolder.mReplyBtn = (ImageButton) convertView
						.findViewById(R.id.item_jh_detail_reply_btn);
				convertView.setTag(itemViewHolder);
			} else {
				itemViewHolder = (JHDetailItemViewHolder) convertView.getTag();
			}

			// A recycled view without a holder tag is replaced with a fresh inflated row.
			if (itemViewHolder == null) {
				itemViewHolder = new JHDetailItemViewHolder();
				convertView = MainActivity.sSingleton.mInflater.inflate(
						R.layout.item_jh_detail, parent, false);

				itemViewHolder.mUserImageView = (SmartImageView) convertView
						.findViewById(R.id.item_jh_detail_mainphoto_imageview);
				itemViewHolder.mUserLevelImageView = (ImageView) convertView
						.findViewById(R.id.item_jh_detail_user_level_imageview);
				itemViewHolder.mUserNickNameTextView = (AutofitTextView) convertView
						.findViewById(R.id.item_jh_detail_user_nickname_textview);
				itemViewHolder.mContentTextView = (TextView) convertView
						.findViewById(R.id.item_jh_detail_content_textview);
				itemViewHolder.mLinearLayout = (LinearLayout) convertView
						.findViewById(R.id.item_jh_detail_original_content_layout);
				itemViewHolder.mTimeTextView = (TextView) convertView
						.findViewById(R.id.item_jh_detail_time_textview);
				itemViewHolder.mFloorNumberTextView = (TextView) convertView
						.findViewById(R.id.item_jh_detail_floor_textview);
				itemViewHolder.mReplyBtn = (ImageButton) convertView
						.findViewById(R.id.item_jh_detail_reply_btn);
				convertView.setTag(itemViewHolder);
			}

			/**
			 * OK。至此，我们确保了itemViewHolder已被找到。
			 */
			final GUComment comment = mCommentsList.get(position - 1);
			/**
			 * 使用默认图像。
			 */
			itemViewHolder.mUserImageView.setImageResource(R.drawable.dhi0);
			/**
			 * 下载头像图像。
			 */
			if (comment.mUserImage != null && comment.mUserImage.length() > 0) {
				// The default avatar is set first so a recycled row never keeps the previous
				// reply's picture while this one loads.
				itemViewHolder.mUserImageView
						.forceSetImageUrl("get/getHeadPic.php?name="
								+ comment.mUserImage);
			}
			/**
			 * 用户等级图标。
			 */
			switch (comment.mUserLevel) {
			// Levels 0 and 1 share the first icon and levels 2 to 20 each map to their own. Other
			// values leave the icon the row already had.
			case 0:
			case 1:
				itemViewHolder.mUserLevelImageView
						.setImageResource(R.drawable.userlevel1);
				break;
			case 2:
				itemViewHolder.mUserLevelImageView
						.setImageResource(R.drawable.userlevel2);
				break;
			case 3:
				itemViewHolder.mUserLevelImageView
						.setImageResource(R.drawable.userlevel3);
				break;
			case 4:
				itemViewHolder.mUserLevelImageView
						.setImageResource(R.drawable.userlevel4);
				break;
			case 5:
				itemViewHolder.mUserLevelImageView
						.setImageResource(R.drawable.userlevel5);
				break;
			case 6:
				itemViewHolder.mUserLevelImageView
						.setImageResource(R.drawable.userlevel6);
				break;
			case 7:
				itemViewHolder.mUserLevelImageView
						.setImageResource(R.drawable.userlevel7);
				break;
			case 8:
				itemViewHolder.mUserLevelImageView
						.setImageResource(R.drawable.userlevel8);
				break;
			case 9:
				itemViewHolder.mUserLevelImageView
						.setImageResource(R.drawable.userlevel9);
				break;
			case 10:
				itemViewHolder.mUserLevelImageView
						.setImageResource(R.drawable.userlevel10);
				break;
			case 11:
				itemViewHolder.mUserLevelImageView
						.setImageResource(R.drawable.userlevel11);
				break;
			case 12:
				itemViewHolder.mUserLevelImageView
						.setImageResource(R.drawable.userlevel12);
				break;
			case 13:
				itemViewHolder.mUserLevelImageView
						.setImageResource(R.drawable.userlevel13);
				break;
			case 14:
				itemViewHolder.mUserLevelImageView
						.setImageResource(R.drawable.userlevel14);
				break;
			case 15:
				itemViewHolder.mUserLevelImageView
						.setImageResource(R.drawable.userlevel15);
				break;
			case 16:
				itemViewHolder.mUserLevelImageView
						.setImageResource(R.drawable.userlevel16);
				break;
			case 17:
				itemViewHolder.mUserLevelImageView
						.setImageResource(R.drawable.userlevel17);
				break;
			case 18:
				itemViewHolder.mUserLevelImageView
						.setImageResource(R.drawable.userlevel18);
				break;
			case 19:
				itemViewHolder.mUserLevelImageView
						.setImageResource(R.drawable.userlevel19);
				break;
			case 20:
				itemViewHolder.mUserLevelImageView
						.setImageResource(R.drawable.userlevel20);
				break;
			default:
				break;
			}
			/**
			 * 昵称。
			 */
			itemViewHolder.mUserNickNameTextView.setText(comment.mNickName);
			/**
			 * 内容。
			 */
			itemViewHolder.mContentTextView.setText(comment.mContent);
			// A quote box is shown only for real quoted text. The literal string "null" counts as
			// absent, alongside null and "".
			if (comment.mOriginalContent != null
					&& comment.mOriginalContent.length() > 0
					&& !comment.mOriginalContent.equals("null")) {
				// Cleared before adding so a recycled row shows only this reply's quote.
				itemViewHolder.mLinearLayout.removeAllViews();

				TextView replyTextView = new TextView(JHDetailActivity.this);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				params.setMargins(10, 5, 10, 0);
				replyTextView.setLayoutParams(params);
				replyTextView.setText(comment.mOriginalNickName + ":"
						+ comment.mOriginalContent);
				replyTextView.setTextSize(12);
				replyTextView.setBackgroundResource(R.drawable.replymsgcell);
				itemViewHolder.mLinearLayout.addView(replyTextView);
				itemViewHolder.mLinearLayout.setVisibility(View.VISIBLE);

				itemViewHolder.mContentTextView.setMinHeight(0);

				// A quote of the message author's own words is red, and any other quote is gray.
				if (comment.mOriginalUserID.equals(mMsg.mUserID)) {
					replyTextView.setTextColor(Color.RED);
				} else {
					replyTextView.setTextColor(Color.GRAY);
				}
			} else {
				// Without a quote the box is hidden and the content gets a 160 px minimum height.
				itemViewHolder.mLinearLayout.setVisibility(View.GONE);
				itemViewHolder.mContentTextView.setMinHeight(160);
			}

			/**
			 * 时间。
			 */
			itemViewHolder.mTimeTextView.setText(TimeUtil
					.getGUTime4(comment.mTime));

			// Position 1, the first reply row, gets a fixed label in place of its floor number.
			if (position == 1) {
				itemViewHolder.mFloorNumberTextView.setText("尾楼");
			} else {
				itemViewHolder.mFloorNumberTextView.setText("" + comment.mFloor
						+ "楼");
			}

			itemViewHolder.mTimeTextView = (TextView) convertView
					.findViewById(R.id.item_jh_detail_time_textview);
			itemViewHolder.mFloorNumberTextView = (TextView) convertView
					.findViewById(R.id.item_jh_detail_floor_textview);
			itemViewHolder.mReplyBtn = (ImageButton) convertView
					.findViewById(R.id.item_jh_detail_reply_btn);

			// Replies by the message author are drawn in red and others in black. Both branches
			// set a color so recycled rows are reset.
			if (comment.mUserID.equals(mMsg.mUserID)) {
				itemViewHolder.mContentTextView.setTextColor(Color.RED);
			} else {
				itemViewHolder.mContentTextView.setTextColor(Color.BLACK);
			}

			itemViewHolder.mReplyBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// The current user's id is read from shared preferences key "id", defaulting
					// to "".
					final String userID = MainActivity.sSingleton.mSharedPreferences
							.getString("id", "");

					// Reply is offered only on other users' comments, and a tap on one's own
					// comment does nothing.
					if (!comment.mUserID.equals(userID)) {
						mReplyComment = comment;
						mEditText.setText("回复" + comment.mNickName + "：");
						mEditText.setSelection(mEditText.getText().length());
						focusOn(mEditText);
						// The row's position is saved and a layout listener is registered. The
						// list then scrolls to the row once the layout settles after the edit box
						// takes focus.
						mPositionToScroll = position;
						mListView.getViewTreeObserver()
								.addOnGlobalLayoutListener(
										mOnGlobalLayoutListener);
					}
				}
			});

			return convertView;
		}

		private final class JHDetailItemViewHolder {
			SmartImageView mUserImageView;
			ImageView mUserLevelImageView;
			AutofitTextView mUserNickNameTextView;
			TextView mContentTextView;
			LinearLayout mLinearLayout;
			TextView mTimeTextView;
			TextView mFloorNumberTextView;
			ImageButton mReplyBtn;
		}
	}

	/**
	 * A one-shot scroll helper: it scrolls only when a position is pending, then unregisters
	 * itself. mPositionToScroll is not reset, so it keeps the last tapped position.
	 */
	private OnGlobalLayoutListener mOnGlobalLayoutListener = new OnGlobalLayoutListener() {

		@Override
		public void onGlobalLayout() {
			if (mPositionToScroll >= 0) {
				mListView.getRefreshableView()
						.smoothScrollToPosition(mPositionToScroll);
				mListView.getViewTreeObserver().removeOnGlobalLayoutListener(
						mOnGlobalLayoutListener);
			}
		}
	};

	/**
	 * Applies an up vote once per message. The icon, count and mUpSent flag change at once, before
	 * the request. The server reply is ignored, so a failed request still leaves the vote shown.
	 */
	private void onRedFlowerClick() {
		if (!mMsg.mUpSent) {
			mRedFlowerImageView.setImageResource(R.drawable.up_pre);
			mMsg.mUpNumber++;
			mRedFlowerTextView.setText("" + mMsg.mUpNumber);
			mMsg.mUpSent = true;

			String apiString = "upload/updown.php?uid="
					+ GUMyUserInfo.getInstance().mUserID;
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("jid", mMsg.mMsgID);
			params.put("juid", mMsg.mUserID);
			// type "0" marks an up vote, and onGreenFlowerClick sends "1" for a down vote.
			params.put("type", "0");
			request(apiString, params, null, null, new StringTaskHandler() {

				@Override
				public void onSuccess(String result) {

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

	/**
	 * The down-vote twin of onRedFlowerClick. It is guarded by mDownSent and independent of the up
	 * vote, so one message can hold both.
	 */
	private void onGreenFlowerClick() {
		if (!mMsg.mDownSent) {
			mGreenFlowerImageView.setImageResource(R.drawable.down_pre);
			mMsg.mDownNumber++;
			mGreenFlowerTextView.setText("" + mMsg.mDownNumber);
			mMsg.mDownSent = true;

			String apiString = "upload/updown.php?uid="
					+ GUMyUserInfo.getInstance().mUserID;
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("jid", mMsg.mMsgID);
			params.put("juid", mMsg.mUserID);
			params.put("type", "1");
			request(apiString, params, null, null, new StringTaskHandler() {

				@Override
				public void onSuccess(String result) {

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
}
