/*
 * Builds and submits a stock recommendation post. Typing in the stock box sends a search request.
 * SZ and SH matches fill a list, and picking one fetches a quote that seeds a price the user can
 * step up or down. The body is a column of text fields and images whose display order is mirrored
 * in mViews. Each image is thumbnailed, shown and uploaded as soon as it is picked. Submitting
 * checks the choice and text, then flattens mViews into one content string with image markers. It
 * attaches any image whose early upload has not succeeded and posts everything with the price and
 * a stock code.
 */
package com.ixrario.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrario.R;
import com.ixrario.bean.GUMyUserInfo;
import com.ixrario.http.StringTaskHandler;
import com.ixrario.ui.view.image.UploadHeadClick;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendActivity extends BaseActivity implements TextWatcher {

	/**
	 * One search result. mType is SZ or SH for every entry the search handler keeps, and mType
	 * plus mSymbol form the quote and submit codes.
	 */
	public static class GUStockInfo {
		public String mName;
		public String mSpell;
		public String mType;
		public String mSymbol;
	}

	// View
	private EditText mStockEditText;
	private ListView mListView;
	private RelativeLayout mSecondLayout;
	private TextView mPriceTextView;
	private TextView mPriceTopHintTextView;
	private TextView mPriceBottomHintTextView;
	private TextView mUpTextView;
	private TextView mDownTextView;
	protected Uri mImageUri;
	
	private EditText mContentFirstEditText;
	private ImageButton mAddImageBtn;

	// Content
	private RecommendStockAdapter mAdapter;
	private ArrayList<GUStockInfo> mStockInfoList;
	/**
	 * The chosen stock. It stays null until a list item is clicked, and onRightClick refuses to
	 * submit while it is null.
	 */
	private GUStockInfo mStockInfo;
	private LinearLayout mContentLayout;
	/**
	 * Footer view kept as the last child of mContentLayout. New content is inserted by removing
	 * and re-adding it.
	 */
	private View mContentView;

	// Logic
	private boolean mIgnoreTextChanged = false;
	/**
	 * Quote price of the chosen stock, the base for the ±1% hint thresholds.
	 */
	private double mOriginalPrice = 0.00;
	/**
	 * Price being recommended. A value of 0 means no quote has arrived yet, and it disables the up
	 * and down buttons.
	 */
	private double mRecommendPrice = 0.00;
	/**
	 * Body views in display order, each an EditText or an ImageView. It starts with
	 * mContentFirstEditText, and onRightClick reads it in this order to build the content string.
	 */
	private ArrayList<View> mViews;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recommend);
		mTitleBarMiddleView.setText("荐股");
		setRightText("提交");

		mStockInfoList = new ArrayList<RecommendActivity.GUStockInfo>();

		mStockEditText = (EditText) findViewById(R.id.recommend_stock_edittext);
		mStockEditText.addTextChangedListener(this);

		mListView = (ListView) findViewById(R.id.recommend_stock_listview);
		mAdapter = new RecommendStockAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parentView, View itemView,
					int position, long id) {
				// Setting the name programmatically would fire onTextChanged and start a new
				// search, so the flag mutes that callback for the duration of setText.
				mStockInfo = mStockInfoList.get(position);
				mIgnoreTextChanged = true;
				mStockEditText.setText(mStockInfo.mName);
				mIgnoreTextChanged = false;
				// A new stock starts without a price or hint until its own quote arrives.
				mRecommendPrice = 0.00;
				mPriceTextView.setText("");
				mPriceTopHintTextView.setVisibility(View.INVISIBLE);
				mPriceBottomHintTextView.setVisibility(View.INVISIBLE);

				mListView.setVisibility(View.INVISIBLE);
				mSecondLayout.setVisibility(View.VISIBLE);
				
				// Any type other than SZ gets the sh prefix. Search only keeps SZ and SH, so this
				// covers both.
				String prefix = mStockInfo.mType.equals("SZ") ? "sz" : "sh";
				String url = "http://hq.sinajs.cn/list=" + prefix + mStockInfo.mSymbol;
				final String symbolString = prefix + mStockInfo.mSymbol;
				request(url, null, null, null, new StringTaskHandler() {
					@Override
					public void onSuccess(String content) {
						// The body must start exactly with this assignment for the chosen symbol.
						// A reply for another symbol or in another shape is ignored and the price
						// stays empty.
						String pre = "var hq_str_" + symbolString + "=\"";
						int index = content.indexOf(pre);
						if (index == 0) {
							String subString = content.substring(pre.length());
							// Drops the final character of what follows the opening quote. The
							// rest is split on commas, and the third field is taken as the price.
							subString = subString.substring(0, subString.length() - 1);
							String[] arr = subString.split(",");
							String price = "1.00";
							if (arr.length >= 3) {
								price = arr[2];
							}
							// A non-numeric third field would throw NumberFormatException here.
							mOriginalPrice = Double.parseDouble(price);
							mRecommendPrice = mOriginalPrice;
							mPriceTextView.setText(price);
						}
					}

					@Override
					public void onNetError() {					
					}

					@Override
					public void onFail() {				
					}});
			}});

		// The item-click handler above reads these views, which is safe only because clicks can
		// happen after onCreate finishes assigning them.
		mSecondLayout = (RelativeLayout) findViewById(R.id.recommend_second_layout);
		mSecondLayout.setVisibility(View.INVISIBLE);

		mPriceTextView = (TextView) findViewById(R.id.recommend_price_value_textview);
		mPriceTopHintTextView = (TextView) findViewById(R.id.recommend_top_hint_textview);
		mPriceBottomHintTextView = (TextView) findViewById(R.id.recommend_bottom_hint_textview);

		mUpTextView = (TextView) findViewById(R.id.recommend_price_up_textview);
		mDownTextView = (TextView) findViewById(R.id.recommend_price_down_textview);
		mUpTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View clickedView) {
				// Steps up by 0.01 once a price exists and the top hint is hidden. With an
				// original price of 10.00, the hint appears once the price exceeds 10.10 and then
				// blocks further increases.
				if (!(mRecommendPrice < 0.001) &&
						mPriceTopHintTextView.getVisibility() != View.VISIBLE) {
					mRecommendPrice = (float) (mRecommendPrice + 0.01);
					DecimalFormat myFormatter = new DecimalFormat("###0.00");
					mPriceTextView.setText(myFormatter.format(mRecommendPrice));
					mPriceBottomHintTextView.setVisibility(View.INVISIBLE);
					if (mRecommendPrice > mOriginalPrice * 1.01) {
						mPriceTopHintTextView.setVisibility(View.VISIBLE);
					}
				}
			}
		});
		mDownTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View clickedView) {
				// Mirror of the up button. Stepping down hides the top hint, and the bottom hint
				// appears below 99% of the original price (9.90 for 10.00), which then blocks
				// further decreases.
				if (!(mRecommendPrice < 0.001) && 
						mPriceBottomHintTextView.getVisibility() != View.VISIBLE) {
					mRecommendPrice = (float) (mRecommendPrice - 0.01);
					DecimalFormat myFormatter = new DecimalFormat("###0.00");
					mPriceTextView.setText(myFormatter.format(mRecommendPrice));
					mPriceTopHintTextView.setVisibility(View.INVISIBLE);
					if (mRecommendPrice < mOriginalPrice * 0.99) {
						mPriceBottomHintTextView.setVisibility(View.VISIBLE);
					}
				}
			}
		});

		mContentLayout = (LinearLayout) findViewById(R.id.recommend_content_layout);
		mViews = new ArrayList<View>();
		mContentFirstEditText = (EditText) findViewById(R.id.recommend_content_first_edittext);
		mContentFirstEditText.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		mContentFirstEditText.setGravity(Gravity.TOP);
		mContentFirstEditText.setSingleLine(false);
		mContentFirstEditText.setHorizontallyScrolling(false);
		// The first text field is the initial body entry. Image handling later moves it but keeps
		// it in mViews.
		mViews.add(mContentFirstEditText);
		mContentView = findViewById(R.id.recommend_content_view);

		mAddImageBtn = (ImageButton) findViewById(R.id.recommend_content_add_image_btn);
		mAddImageBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View clickedView) {
				// The image picked or photographed comes back through onActivityResult.
				new UploadHeadClick(RecommendActivity.this, 0).onClick(clickedView);
			}
		});
	}
	
	@Override
	protected void onRightClick() {
		// Checks run in order: a stock name is present, a list item was chosen, then the body is
		// not just one empty text field. Each failure shows a toast and sends nothing.
		if (mStockEditText.getText().length() == 0) {
			Toast.makeText(this, "请先选择要推荐的股票", Toast.LENGTH_SHORT).show();
		} else if (mStockInfo == null){
			Toast.makeText(this, "请先选择要推荐的股票", Toast.LENGTH_SHORT).show();
		} else if (mViews.size() == 1 && mContentFirstEditText.getText().length() == 0) {
			Toast.makeText(this, "请输入推荐理由", Toast.LENGTH_SHORT).show();
		} else { 
			String url = "upload/addJG.php?uid=" + GUMyUserInfo.getInstance().mUserID;
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("title", mStockEditText.getText().toString());
			String content = "";
			HashMap<String, byte[]> data = new HashMap<String, byte[]>();
			int index = 0;
			// Text fields are appended as-is. Images become "%%pic&&name.jpg_W_H&&pic%%" markers
			// using the drawing-cache size, so a 600x450 image named N gives
			// "%%pic&&N.jpg_600_450&&pic%%".
			for (int i=0; i<mViews.size(); i++) {
				View v = mViews.get(i);
				if (v instanceof EditText) {
					EditText tv = (EditText) v;
					content += tv.getText().toString();
				} else {
					ImageView iv = (ImageView) v;
					String imageName = (String) iv.getTag();
					// index counts images 1, 2, … in body order, making the fallback names
					// distinct within one submit.
					index++;
					// A null tag means the upload started in onActivityResult has not reported
					// success, so the image is sent with the post under a new name.
					if (imageName == null) {
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						Bitmap bitmap = iv.getDrawingCache();
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

						SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd",Locale.getDefault());
						Date date = new Date();
						// The name is yyyyMMdd + user ID + HHmmss + image index, the same scheme
						// onActivityResult uses.
						imageName = dateFormat.format(date) + GUMyUserInfo.getInstance().mUserID;
						SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmss",Locale.getDefault()); 
						imageName += timeFormat.format(date);
						imageName += index;
						data.put(imageName + ".jpg", baos.toByteArray());
						content += "%%pic&&" + imageName + ".jpg" + "_" + iv.getDrawingCache().getWidth() + "_" + iv.getDrawingCache().getHeight() + "&&pic%%";
					} else {
						Bitmap bitmap = iv.getDrawingCache();
						content += "%%pic&&" + imageName + ".jpg" + "_" + bitmap.getWidth() + "_" + bitmap.getHeight() + "&&pic%%";
					}
				}
			}
			params.put("con", content);
			DecimalFormat decimalFormat = new DecimalFormat("###0.00");
			params.put("price", decimalFormat.format(mRecommendPrice));
			// Code is "1" plus the symbol for SZ and "0" plus the symbol otherwise. For example,
			// SZ 000001 becomes 1000001.
			params.put("code", (mStockInfo.mType.equals("SZ") ? "1" : "0") + mStockInfo.mSymbol);
			params.put("mid", "1005");
			request(url, params, data, "正在提交...", new StringTaskHandler() {
				@Override
				public void onSuccess(String content) {
					Toast.makeText(RecommendActivity.this, "发布成功", Toast.LENGTH_SHORT).show();
					finish();
				}

				@Override
				public void onNetError() {
					Toast.makeText(RecommendActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onFail() {
					Toast.makeText(RecommendActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
				}});
			super.onRightClick();
		}
	}

	/**
	 * getItem and getItemId return placeholders. The click handler reads mStockInfoList by
	 * position instead.
	 */
	private class RecommendStockAdapter extends BaseAdapter {
		private final class RecommendStockInfoItemViewHolder {
			TextView mName;
			TextView mSpell;
			TextView mSymbol;
		}

		@Override
		public int getCount() {
			return mStockInfoList.size();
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
		public View getView(int index, View convertView, ViewGroup parent) {
			// Rows are recycled. A new row stores its TextViews in the view tag so reuse skips
			// findViewById.
			RecommendStockInfoItemViewHolder holder = null;
			if (convertView == null) {
				holder = new RecommendStockInfoItemViewHolder();
				convertView = MainActivity.sSingleton.mInflater.inflate(R.layout.item_recommend_stockinfo, parent, false);
				holder.mName = (TextView) convertView.findViewById(R.id.item_recommend_stockinfo_name_textview);
				holder.mSpell = (TextView) convertView.findViewById(R.id.item_recommend_stockinfo_spell_textview);
				holder.mSymbol = (TextView) convertView.findViewById(R.id.item_recommend_stockinfo_symbol_textview);
				convertView.setTag(holder);
			} else {
				holder = (RecommendStockInfoItemViewHolder) convertView.getTag();
			}
			GUStockInfo stockInfo = mStockInfoList.get(index);
			holder.mName.setText(stockInfo.mName);
			holder.mSpell.setText(stockInfo.mSpell);
			holder.mSymbol.setText(stockInfo.mType + stockInfo.mSymbol);
			return convertView;
		}
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence text, int start, int before, int count) {
		// Every keystroke sends a search request with the current text appended to the query.
		if (!mIgnoreTextChanged) {
			String url = "http://quotes.money.163.com/stocksearch/json.do?type=&count=1000&word=" + text;
			request(url, null, null, null, new StringTaskHandler() {
				@Override
				public void onSuccess(String content) {
					int index = content.indexOf("(");
					if (index >= 0) {
						// The reply is a JSON array wrapped in a call. Taking everything after the
						// first "(" and dropping the last character leaves the array.
						String substr = content.substring(index + 1, content.length() - 1);
						try {
							JSONArray arr = new JSONArray(substr);
							// The list is cleared only when the first SZ or SH entry is found. A
							// reply with no such entries leaves the previous results and views
							// untouched.
							boolean ignore = true;
							for (int i=0; i<arr.length(); i++) {
								JSONObject obj = arr.getJSONObject(i);
								GUStockInfo info = new GUStockInfo();
								info.mType = obj.getString("type");
								if (info.mType.equals("SZ") || info.mType.equals("SH")) {
									info.mSymbol = obj.getString("symbol");
									info.mSpell = obj.getString("spell");
									info.mName = obj.getString("name");
									if (ignore) {
										mStockInfoList.clear();
										ignore = false;
									}
									mStockInfoList.add(info);
								}
							}
							// Showing results hides the price panel, so choosing again requires a
							// new list click.
							if (!ignore) {
								mSecondLayout.setVisibility(View.INVISIBLE);
								mListView.setVisibility(View.VISIBLE);
								mAdapter.notifyDataSetChanged();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}

				@Override
				public void onNetError() {
					
				}

				@Override
				public void onFail() {

				}});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Uri originalUri = null;
		// upload reads the picked URI from the intent, and photo loads the fixed temporary
		// file. Other codes skip straight to super.
		if (requestCode == UploadHeadClick.upload || requestCode == UploadHeadClick.photo) {
			if (requestCode == UploadHeadClick.upload) {
				// a cancelled pick returns no intent
				originalUri = data == null ? null : data.getData();
			} else {
				// a cancelled capture leaves an earlier photo in the temporary file
				if (resultCode != RESULT_OK)
					return;
				UploadHeadClick.ensureFileDir(UploadHeadClick.tempPath);
				File imageFile = new File(UploadHeadClick.tempPath);
				originalUri = Uri.fromFile(imageFile);
			}
			if (originalUri == null) {
				Toast.makeText(RecommendActivity.this, "无法加载图片", Toast.LENGTH_SHORT).show();
				return;
			}
		}
		// Reached only for the upload and photo codes with a URI. Other request codes leave
		// originalUri null and fall through to super.
		if (originalUri != null) {
			try {
				Bitmap originalBitmap = MediaStore.Images.Media.getBitmap( this.getContentResolver(), originalUri);
				if (originalBitmap == null) {
					Toast.makeText(RecommendActivity.this, "无法加载图片", Toast.LENGTH_SHORT).show();
					return;
				}
				
				Bitmap thumbnailBitmap;
				// Wide images are cut down to 600 pixels wide with proportional height. For
				// example, 1200x900 becomes 600x450 by integer division, while narrower images are
				// used unchanged.
				if (originalBitmap.getWidth() > 600) {
					thumbnailBitmap= ThumbnailUtils.extractThumbnail(originalBitmap, 600, originalBitmap.getHeight() * 600 / originalBitmap.getWidth());
				} else {
					thumbnailBitmap = originalBitmap;
				}
				
				final ImageView imageView = new ImageView(this);
				LinearLayout.LayoutParams  imageLayoutParams = new LinearLayout.LayoutParams(
	                    ViewGroup.LayoutParams.MATCH_PARENT, 
	                    ViewGroup.LayoutParams.WRAP_CONTENT
	                );
				imageView.setLayoutParams(imageLayoutParams);
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imageView.setAdjustViewBounds(true);
				imageView.setMaxWidth(mContentFirstEditText.getWidth());
				imageView.setImageBitmap(thumbnailBitmap);
				// The drawing cache is what onRightClick compresses and measures when it builds
				// markers.
				imageView.setDrawingCacheEnabled(true);
				
				
				String url = "upload/uploadJHPic.php?uid=" + GUMyUserInfo.getInstance().mUserID;
				HashMap<String, byte[]> fileData = new HashMap<String, byte[]>();

				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				thumbnailBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd",Locale.getDefault());
				Date date = new Date();
				String imageName = dateFormat.format(date) + GUMyUserInfo.getInstance().mUserID;

				// Counts existing images plus one, so the first image gets suffix 1 and the second
				// gets 2.
				int index = 1;
				for (final View v : mViews) {
					if (v instanceof ImageView)
						index++;
				}
				SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmss",Locale.getDefault()); 
				imageName += timeFormat.format(date);
				imageName += index;
				fileData.put(imageName, baos.toByteArray());

				final String finalImageName = imageName;
				request(url, null, fileData, null, new StringTaskHandler() {
					@Override
					public void onSuccess(String content) {
						// The tag is set only on success, and onRightClick treats a null tag as
						// not yet uploaded and re-sends the bitmap.
						imageView.setTag(finalImageName);
					}

					@Override
					public void onNetError() {
					}

					@Override
					public void onFail() {
					}});

				// When the first field has text, the image and a new empty EditText are appended
				// before the footer, keeping text and images alternating.
				if (mContentFirstEditText.getText().length() > 0) {
					mContentLayout.addView(imageView);
					mViews.add(imageView);
					EditText editText = new EditText(this);
					LinearLayout.LayoutParams  editLayoutParams= new LinearLayout.LayoutParams(
		                    ViewGroup.LayoutParams.MATCH_PARENT, 
		                    ViewGroup.LayoutParams.WRAP_CONTENT
		                );
					editText.setLayoutParams(editLayoutParams);
					editText.setBackgroundColor(Color.TRANSPARENT);
					focusOn(editText);
					mContentLayout.removeView(mContentView);
					mContentLayout.addView(editText);
					mContentLayout.addView(mContentView);
					mViews.add(editText);
				} else {
					// When the first field is empty, it is moved below the new image, so the image
					// comes first and the empty field remains the place to type.
					mContentLayout.removeView(mContentFirstEditText);
					mContentLayout.removeView(mContentView);
					mViews.remove(mContentFirstEditText);
					
					mContentLayout.addView(imageView);
					mViews.add(imageView);
					
					focusOn(mContentFirstEditText);
					mContentLayout.addView(mContentFirstEditText);
					mContentLayout.addView(mContentView);
					mViews.add(mContentFirstEditText);
				}
			} catch (Exception e) {
				Toast.makeText(RecommendActivity.this, "无法加载图片", Toast.LENGTH_SHORT).show();
			}
		}
		// Every path that does not return early reaches this call, including request codes this
		// activity ignores.
		super.onActivityResult(requestCode, resultCode, data);
	}
}
