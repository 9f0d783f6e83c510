/*
 * Lets the user compose a post from a title, a column of text fields interleaved with picked or
 * photographed images, and an access level with an optional coin price, then submits it. onCreate
 * wires the access-level popup, the fee dialog and the image button. onActivityResult scales each
 * returned image, uploads it at once, and splices it and a fresh text field into the content
 * layout. onRightClick walks mViews in order to build the body string and file map. The label in
 * mRightLevelTextView carries the chosen access level from the popup to the submission.
 */
package com.ixrario.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrario.R;
import com.ixrario.bean.GUMyUserInfo;
import com.ixrario.http.StringTaskHandler;
import com.ixrario.ui.view.EditDialog;
import com.ixrario.ui.view.EditDialog.OnReturnResultListener;
import com.ixrario.ui.view.image.UploadHeadClick;
import com.ixrario.ui.view.popupview.ActionItem;
import com.ixrario.ui.view.popupview.TitlePopup;
import com.ixrario.ui.view.popupview.TitlePopup.OnItemOnClickListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * 发布
 * 
 */
public class ReleaseActivity extends BaseActivity {
	/**
	 * Must be set before the activity starts: it becomes the title-bar text, and onRightClick
	 * calls equals on it to choose the YL endpoint for "娱乐吹水" and MJ for anything else.
	 */
	public static String sTitleString;

	private EditText mTitleEditText;
	private LinearLayout mContentLayout;
	private EditText mContentFirstEditText;
	/**
	 * Trailing area below the content; touching it moves focus to the first text field, and
	 * onActivityResult re-adds it last after every insertion so it stays at the bottom.
	 */
	private View 	mContentView;
	private ImageButton mAddImageBtn;
	private LinearLayout mRightLevelLayout;
	private ImageView mRightLevelImageView;
	private TextView mRightLevelTextView;
	private TitlePopup mTitlePopup;
	private LinearLayout mFeeLayout;
	private TextView mFeeTitleTextView;
	private TextView mFeeValueTextView;

	// 金额
	private String mPrice;
	/**
	 * Created on the first tap of the fee value and shown again on later taps.
	 */
	private EditDialog mEditDialog;
	// 图片地址
	protected Uri mImageUri;
	
	// 存储所有提交的内容
	private ArrayList<View> mViews;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_release);
		
		mTitleBarMiddleView.setText(sTitleString);
		setRightText("提交");

		mTitleEditText = (EditText)findViewById(R.id.release_title_edittext);
		
		mContentLayout = (LinearLayout)findViewById(R.id.release_content_layout);
		mContentFirstEditText = (EditText)findViewById(R.id.release_content_first_edittext);
		mContentView = findViewById(R.id.release_content_view);
		mContentFirstEditText.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		mContentFirstEditText.setGravity(Gravity.TOP);
		mContentFirstEditText.setHorizontallyScrolling(false);
		
		mContentView.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				focusOn(mContentFirstEditText);
				
				// Returning false leaves the touch unconsumed, so other handling of it still runs
				// after focus moves.
				return false;
			}});
		
		mAddImageBtn = (ImageButton)findViewById(R.id.release_content_add_image_btn);
		mAddImageBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// A picked or captured image is handled in onActivityResult under
				// UploadHeadClick's upload and photo request codes.
				new UploadHeadClick(ReleaseActivity.this, 0).onClick(v);
			}
			});
		
		// The order of the addAction calls fixes the positions the click listener switches on: 0
		// public, 1 in-sect, 2 paid.
		mTitlePopup = new TitlePopup(this, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 2);

		// 给标题栏弹窗添加子类
		mTitlePopup.addAction(new ActionItem(this, "公开", R.drawable.mj_open));
		mTitlePopup.addAction(new ActionItem(this, "派内", R.drawable.mj_mplock));
		mTitlePopup.addAction(new ActionItem(this, "收费", R.drawable.mj_lock));

		mTitlePopup.mTextColor = Color.BLACK;
		mTitlePopup.mTextSize = 16;
		mTitlePopup.mDrawablePadding = 26;
		mTitlePopup.mTextLeftPadding = 10;

		// The listener uses the access-level and fee views that are only looked up further down in
		// onCreate. The label text it sets is what onRightClick later matches to choose authorise.
		mTitlePopup.setItemOnClickListener(new OnItemOnClickListener() {
			@Override
			public void onItemClick(ActionItem item, int position) {
				switch (position) {
				case 0:
					mRightLevelImageView.setImageResource(R.drawable.mj_open);
					mRightLevelTextView.setText("公开");
					// INVISIBLE rather than GONE keeps the fee row's space, so the layout does not
					// shift when switching levels.
					mFeeLayout.setVisibility(View.INVISIBLE);
					break;
				case 1:
					mRightLevelImageView.setImageResource(R.drawable.mj_mplock);
					mRightLevelTextView.setText("派内");
					mFeeLayout.setVisibility(View.VISIBLE);
					mFeeTitleTextView.setText("派外收费");
					break;
				case 2:
					mRightLevelImageView.setImageResource(R.drawable.mj_lock);
					mRightLevelTextView.setText("收费");
					mFeeLayout.setVisibility(View.VISIBLE);
					mFeeTitleTextView.setText("收费金额");
					break;
				}
			}
		});
		
		mRightLevelLayout = (LinearLayout)findViewById(R.id.release_right_level_layout);
		mRightLevelLayout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				mTitlePopup.showUp(mRightLevelLayout);
			}
			});
		
		// mViews follows the layout order, starting with mContentFirstEditText alone; onRightClick
		// treats size 1 as "no images added".
		mViews = new ArrayList<View>();
		mViews.add(mContentFirstEditText);

		mRightLevelImageView = (ImageView)findViewById(R.id.release_right_level_imageview);
		mRightLevelTextView = (TextView)findViewById(R.id.release_right_level_textview);
		
		mFeeLayout = (LinearLayout)findViewById(R.id.release_fee_layout);
		mFeeTitleTextView = (TextView)findViewById(R.id.release_fee_title_textview);
		mFeeValueTextView = (TextView)findViewById(R.id.release_fee_value_textview);
		mFeeValueTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mEditDialog != null)
					mEditDialog.showDialog();
				else
				{
					mEditDialog = new EditDialog(ReleaseActivity.this, false, "您想收取的金币个数：", "", new OnReturnResultListener() {
						@Override
						public void onDialogConfirm(String string) {
							// An empty entry shows 0 and clears mPrice, as before any amount.
							if(string == null || string.length() == 0)
							{
								mPrice = null;
								mFeeValueTextView.setText("0");
							}
							else
							{
								mPrice = string;
								mFeeValueTextView.setText(string);
							}
						}});
					mEditDialog.showDialog();
				}
			}
		});
	}

	@Override
	protected void onRightClick() {
		// The title is checked first. Empty content is only rejected while no image has been
		// added; once an image is in, empty text is accepted.
		if(mTitleEditText.getText().length() == 0)
			Toast.makeText(this, "请输入标题", Toast.LENGTH_SHORT).show();
		else if(mViews.size() == 1 && mContentFirstEditText.getText().length() == 0)
			Toast.makeText(this, "内容不能为空", Toast.LENGTH_SHORT).show();
		else
		{
			String op = sTitleString.equals("娱乐吹水") ? "YL" : "MJ";
			// For example, a uid of 42 on the YL branch gives upload/addYL.php?uid=42.
			String url = "upload/add" + op + ".php?uid=" + GUMyUserInfo.getInstance().mUserID;
			HashMap<String, String> para = new HashMap<String, String>();
			para.put("title", mTitleEditText.getText().toString());
			
			String con = "";
			HashMap<String, byte[]> fileMap = new HashMap<String, byte[]>();
			int imageCount = 0;
			// Walks mViews in layout order, appending each text field's text as is and replacing
			// each image with a %%pic&&name_600_height&&pic%% marker, so the order of text and
			// images is kept in one string.
			for(int i = 0; i < mViews.size(); i ++)
			{
				View view = mViews.get(i);
				if(view instanceof EditText)
				{
					EditText editText = (EditText)view;
					con += editText.getText().toString();
				}
				else
				{
					// Counts the images seen so far, 1 for the first, and is appended to generated
					// names so images encoded within the same second get distinct keys in fileMap.
					imageCount ++;
					ImageView imageView = (ImageView)view;
					String tag = (String) imageView.getTag();
					if(tag == null)
					{
						// The pixels come from the view's drawing cache. Anything wider than 600
						// pixels is scaled to width 600 with its aspect kept, e.g. 1200x900 gives
						// extractThumbnail(bitmap, 600, 900*600/1200 = 450).
						Bitmap bitmap = imageView.getDrawingCache();
						Bitmap sentBitmap;
						if(bitmap.getWidth() > 600)
							sentBitmap = ThumbnailUtils.extractThumbnail(bitmap, 600, bitmap.getHeight() * 600 / bitmap.getWidth()); 
						else
							sentBitmap = bitmap;
						ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
						sentBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytestream);
						// The generated name is yyyyMMdd, the user ID, HHmmss and imageCount, then
						// .jpg. Both time parts come from one Date, and the JPEG bytes are stored
						// under that name.
						SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
						Date date = new Date();
						tag = format.format(date);

						tag += GUMyUserInfo.getInstance().mUserID;
						format = new SimpleDateFormat("HHmmss", Locale.getDefault());
						tag += format.format(date) + imageCount + ".jpg";

						fileMap.put(tag, bytestream.toByteArray());
						
						// The marker height rescales the displayed cache to width 600 by integer
						// division, e.g. a 300x200 cache gives 200*600/300 = 400.
						con += "%%pic&&" + tag + "_" + 600 + "_" + (imageView.getDrawingCache().getHeight() * 600 / imageView.getDrawingCache().getWidth()) + "&&pic%%";
					}
					else
						con += "%%pic&&" + tag + "_" + 600 + "_" + (imageView.getDrawingCache().getHeight() * 600 / imageView.getDrawingCache().getWidth()) + "&&pic%%";
					}
			}
			para.put("con", con);
			para.put("mid", "1005");
			// The access level maps to authorise 0, 1 or 2; public always sends price 0, and the
			// other two send mPrice, which is null until a non-empty amount is confirmed and after an
			// empty one.
			if(mRightLevelTextView.getText().equals("公开"))
			{
				para.put("authorise", "0");
				para.put("price", "0");
			}
			else if(mRightLevelTextView.getText().equals("派内"))
			{
				para.put("authorise", "1");
				para.put("price", mPrice);
			}
			else if(mRightLevelTextView.getText().equals("收费"))
			{
				para.put("authorise", "2");
				para.put("price", mPrice);
			}

			// An empty map is replaced by null, so request receives null rather than an empty map
			// when no image needs sending.
			if(fileMap.size() == 0)
				fileMap = null;
			
			// A reply beginning with success| closes the activity; any other reply, a network
			// error or a failure leaves it open and only shows a toast.
			request(url, para, fileMap, "正在提交...", new StringTaskHandler() {
				@Override
				public void onSuccess(String string) {
					if(string.startsWith("success|"))
					{
						Toast.makeText(ReleaseActivity.this, "发布成功", Toast.LENGTH_SHORT).show();
						finish();
					}
					else
						Toast.makeText(ReleaseActivity.this, "数据错误",	Toast.LENGTH_SHORT).show();
				}
				@Override
				public void onNetError() {
					Toast.makeText(ReleaseActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
				}
				@Override
				public void onFail() {
					Toast.makeText(ReleaseActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
				}});
			
			// Runs right after the request is issued, without waiting for its reply.
			super.onRightClick();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Stays null for request codes other than upload and photo, so those go straight to the
		// superclass call at the end.
		Uri imageUri = null;

		// upload takes the Uri from the returned intent; photo reads the camera file at
		// UploadHeadClick.tempPath.
		if (requestCode == UploadHeadClick.upload || requestCode == UploadHeadClick.photo) {
			if (requestCode == UploadHeadClick.upload)
				imageUri = data != null ? data.getData() : null;
			else if (requestCode == UploadHeadClick.photo) {
				// a cancelled capture leaves an earlier photo in the temporary file
				if (resultCode != RESULT_OK)
					return;
				UploadHeadClick.ensureFileDir(UploadHeadClick.tempPath);
				File file = new File(UploadHeadClick.tempPath);
				imageUri = Uri.fromFile(file);
			}

			if (imageUri == null) {
				Toast.makeText(this, "无法加载图片", Toast.LENGTH_SHORT).show();

				return;
			}
		}

		if (imageUri != null) {
			try {
				// Any exception from here on is caught below and reported with the load-failure
				// toast.
				Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
				if(bitmap == null)
				{
					Toast.makeText(this, "无法加载图片", Toast.LENGTH_SHORT).show();
					return;
				}
				Bitmap sentBitmap;
				// Same 600-pixel width cap as in onRightClick, so an 800x600 image becomes
				// 600x450.
				if(bitmap.getWidth() > 600)
					sentBitmap = ThumbnailUtils.extractThumbnail(bitmap, 600, bitmap.getHeight() * 600 / bitmap.getWidth()); 
				else
					sentBitmap = bitmap;

				ImageView imageView = new ImageView(this);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				imageView.setLayoutParams(layoutParams);
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imageView.setAdjustViewBounds(true) ;
				// Adjusting bounds with the first field's width as the maximum keeps the image no
				// wider than the text column and keeps its aspect.
				imageView.setMaxWidth(mContentFirstEditText.getWidth());
				imageView.setImageBitmap(sentBitmap);
				// The cache must stay enabled because onRightClick reads both the pixels and the
				// size of this view from it at submission.
				imageView.setDrawingCacheEnabled(true);
				
				// The image is also uploaded at once, named yyyyMMdd, user ID, HHmmss and .jpg
				// with no counter. The handler ignores every outcome, so the insertion below does
				// not depend on it.
				String url = "upload/uploadJHPic.php" + "?uid=" + GUMyUserInfo.getInstance().mUserID;
				HashMap<String, byte[]> fileMap = new HashMap<String, byte[]>();
				ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
				sentBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytestream);
				SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
				Date date = new Date();
				String tag = format.format(date);
				tag += GUMyUserInfo.getInstance().mUserID;
				format = new SimpleDateFormat("HHmmss", Locale.getDefault());
				int imageCount = 1;
				for(int i = 0; i < mViews.size(); i ++)
				{
					View view = mViews.get(i);
					if(view instanceof ImageView)
						imageCount ++;
				}
				tag += format.format(date) + ".jpg";
				tag = tag.replaceAll(":", "");
				fileMap.put(tag, bytestream.toByteArray());
				
				request(url, null, fileMap, null, new StringTaskHandler() {
					@Override
					public void onSuccess(String string) {
						if(!string.startsWith("success"))
							return;
					}
					@Override
					public void onNetError() {
					}
					@Override
					public void onFail() {
					}});
				
				{
					// If the first field has text, the image goes after all existing content and a
					// new transparent text field follows it. Otherwise the empty first field is
					// moved below the image, so the post starts with the picture. In both cases
					// mViews gets the same views in the same order as the layout, and mContentView
					// is re-added last.
					if(mContentFirstEditText.getText().length() > 0)
					{
						mContentLayout.removeView(mContentView);
						mContentLayout.addView(imageView);
						mViews.add(imageView);

				        EditText contentEditText = new EditText(this);
				        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(
				        		LinearLayout.LayoutParams.MATCH_PARENT,
				        		LinearLayout.LayoutParams.WRAP_CONTENT);
				        contentEditText.setLayoutParams(layoutParams2);
				        contentEditText.setBackgroundColor(Color.TRANSPARENT);
						focusOn(contentEditText);

						mContentLayout.removeView(mContentView);
						mContentLayout.addView(contentEditText);
						mViews.add(contentEditText);
						mContentLayout.addView(mContentView);
					}
					else
					{
						mContentLayout.removeView(mContentFirstEditText);
						mContentLayout.removeView(mContentView);
						mContentLayout.addView(imageView);
						mViews.remove(mContentFirstEditText);
						mViews.add(imageView);

						focusOn(mContentFirstEditText);
						mContentLayout.addView(mContentFirstEditText);
						mViews.add(mContentFirstEditText);
						mContentLayout.addView(mContentView);
					}
				}
			} catch (Exception e) {
				Toast.makeText(this, "无法加载图片", Toast.LENGTH_SHORT).show();
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
}
