/*
 * Collects a sect name, one of five icons, up to three tags from a fixed list and a description of
 * at most 30 characters, then submits them when the title bar's right button is pressed.
 * createSect checks the name and the IM group state, then reuses the user's first owned IM group
 * or creates one, and passes its ID to createSectWithGroupID. That method posts the form to
 * upload/uploadMpInfo.php, with the JPEG bytes of a custom thumbnail when one applies. On a reply
 * starting with "success" it fills the shared GUMyUserInfo and GUSectInfo, saves and notifies
 * them, and closes this screen and any open SectNoticeActivity. The public icon fields,
 * mMainPhotoID and mFinalThumbnail can be reached from outside through the static sSingleton.
 */
package com.ixrario.ui.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrario.R;
import com.ixrario.bean.GUMyUserInfo;
import com.ixrario.bean.GUSectInfo;
import com.ixrario.http.StringTaskHandler;
import com.ixrario.ui.view.FlowLayout;
import com.ixrario.ui.view.image.SmartImageView;

import imsdk.data.IMMyself;
import imsdk.data.group.IMMyselfGroup;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * 新建门派Activity
 *
 */
public class CreateSectActivity extends BaseActivity {

	/**
	 * Static and public, so code outside this class can reach the public fields of the live
	 * screen; null before the first onCreate and after that instance is destroyed.
	 */
	public static CreateSectActivity sSingleton = null;
	
	private EditText mSectNameEditText;
	/**
	 * First icon slot, the only SmartImageView; a non-null mFinalThumbnail is uploaded only while
	 * this slot's check mark is visible.
	 */
	public SmartImageView mSectIcon1ImageView;
	private ImageView mSectIcon2ImageView;
	private ImageView mSectIcon3ImageView;
	private ImageView mSectIcon4ImageView;
	private ImageView mSectIcon5ImageView;
	/**
	 * After any icon click exactly one of these five check marks is visible; createSectWithGroupID
	 * reads their visibility to decide which icon to send.
	 */
	public ImageView mSectCheckIcon1ImageView;
	public ImageView mSectCheckIcon2ImageView;
	public ImageView mSectCheckIcon3ImageView;
	public ImageView mSectCheckIcon4ImageView;
	public ImageView mSectCheckIcon5ImageView;
	
	private TextView mMoreTextView;
	
	private FlowLayout mTagListLayout;
	
	/**
	 * Tag labels in display order, filled once in onCreate; each label gets one clickable view in
	 * mTagListLayout.
	 */
	private List<String> mTagsList = new ArrayList<String>();
	/**
	 * Labels currently selected, capped at three by the tag click handler; as a HashSet it gives
	 * no fixed order when joined into "mptag".
	 */
	private Set<String> mSelectedTagsSet = new HashSet<String>();
	
	private EditText mSectDescriptionEditText;
	
	private TextView mCountTextView;
	
	/**
	 * The icon shown in the first slot: "0" unless "more" picked another. The other four slots
	 * send "1" to "4". After a thumbnail upload it holds the generated file name.
	 */
	public String mMainPhotoID = "0";
	/**
	 * Custom picture for the first slot; when non-null and icon 1 is checked it is compressed to
	 * JPEG and uploaded instead of a preset icon being sent.
	 */
	public Bitmap mFinalThumbnail = null;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_sect);
		
		// Points to the most recent instance; onDestroy clears it.
		CreateSectActivity.sSingleton = this;
				
		mTitleBarMiddleView.setText("新建门派");				
		setRightText("创建");
		
		mSectNameEditText = (EditText) findViewById(R.id.create_sect_name_edittext);
		mSectIcon1ImageView = (SmartImageView) findViewById(R.id.create_sect_icon1_imageview);
		mSectIcon2ImageView = (ImageView) findViewById(R.id.create_sect_icon2_imageview);
		mSectIcon3ImageView = (ImageView) findViewById(R.id.create_sect_icon3_imageview);
		mSectIcon4ImageView = (ImageView) findViewById(R.id.create_sect_icon4_imageview);
		mSectIcon5ImageView = (ImageView) findViewById(R.id.create_sect_icon5_imageview);
		
		mSectCheckIcon1ImageView = (ImageView) findViewById(R.id.create_sect_check_icon1_imageview);
		mSectCheckIcon2ImageView = (ImageView) findViewById(R.id.create_sect_check_icon2_imageview);
		mSectCheckIcon3ImageView = (ImageView) findViewById(R.id.create_sect_check_icon3_imageview);
		mSectCheckIcon4ImageView = (ImageView) findViewById(R.id.create_sect_check_icon4_imageview);
		mSectCheckIcon5ImageView = (ImageView) findViewById(R.id.create_sect_check_icon5_imageview);
		
		mMoreTextView = (TextView) findViewById(R.id.create_sect_more_textview);
	
		
		// Each of the five icon handlers shows its own check mark and hides the other four, so the
		// choice lives only in view visibility and no field records it.
		mSectIcon1ImageView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mSectCheckIcon1ImageView.setVisibility(View.VISIBLE);
				mSectCheckIcon2ImageView.setVisibility(View.GONE);
				mSectCheckIcon3ImageView.setVisibility(View.GONE);
				mSectCheckIcon4ImageView.setVisibility(View.GONE);
				mSectCheckIcon5ImageView.setVisibility(View.GONE);
			}
		});
		
		mSectIcon2ImageView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mSectCheckIcon1ImageView.setVisibility(View.GONE);
				mSectCheckIcon2ImageView.setVisibility(View.VISIBLE);
				mSectCheckIcon3ImageView.setVisibility(View.GONE);
				mSectCheckIcon4ImageView.setVisibility(View.GONE);
				mSectCheckIcon5ImageView.setVisibility(View.GONE);
			}
		});
		
		mSectIcon3ImageView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mSectCheckIcon1ImageView.setVisibility(View.GONE);
				mSectCheckIcon2ImageView.setVisibility(View.GONE);
				mSectCheckIcon3ImageView.setVisibility(View.VISIBLE);
				mSectCheckIcon4ImageView.setVisibility(View.GONE);
				mSectCheckIcon5ImageView.setVisibility(View.GONE);
			}
		});
		
		mSectIcon4ImageView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mSectCheckIcon1ImageView.setVisibility(View.GONE);
				mSectCheckIcon2ImageView.setVisibility(View.GONE);
				mSectCheckIcon3ImageView.setVisibility(View.GONE);
				mSectCheckIcon4ImageView.setVisibility(View.VISIBLE);
				mSectCheckIcon5ImageView.setVisibility(View.GONE);
			}
		});
		
		mSectIcon5ImageView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mSectCheckIcon1ImageView.setVisibility(View.GONE);
				mSectCheckIcon2ImageView.setVisibility(View.GONE);
				mSectCheckIcon3ImageView.setVisibility(View.GONE);
				mSectCheckIcon4ImageView.setVisibility(View.GONE);
				mSectCheckIcon5ImageView.setVisibility(View.VISIBLE);
			}
		});
		
		mMoreTextView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Both values are static fields on ChooseMainPhotoActivity, so they must be set
				// before it is opened for it to see sect mode and the current icon.
				ChooseMainPhotoActivity.sSectMode = true;
				ChooseMainPhotoActivity.sMainPhotoID = mMainPhotoID;
				openActivity(CreateSectActivity.this, ChooseMainPhotoActivity.class, "取消");
			}
		});
		
		mTagListLayout = (FlowLayout) findViewById(R.id.create_sect_tag_list_layout);
		
		
		// Thirty-seven fixed labels; the loop below adds one view per label in this order.
		mTagsList.add("超短");
		mTagsList.add("短线");
		mTagsList.add("中线");
		mTagsList.add("长线");
		mTagsList.add("价格");
		mTagsList.add("趋势");
		mTagsList.add("政策");
		mTagsList.add("热点");
		mTagsList.add("道氏");
		mTagsList.add("主升");
		mTagsList.add("波段");
		mTagsList.add("打板");
		mTagsList.add("低吸");
		mTagsList.add("追涨");
		mTagsList.add("T0");
		mTagsList.add("隔日");
		mTagsList.add("波浪");
		mTagsList.add("江恩");
		mTagsList.add("切线");
		mTagsList.add("布林");
		mTagsList.add("题材");
		mTagsList.add("消息");
		mTagsList.add("重组");
		mTagsList.add("ST派");
		mTagsList.add("图形");
		mTagsList.add("随机");
		mTagsList.add("量价");
		mTagsList.add("技术");
		mTagsList.add("摘帽");
		mTagsList.add("断崖");
		mTagsList.add("涨停");
		mTagsList.add("跌停");
		mTagsList.add("指标");
		mTagsList.add("徐翔");
		mTagsList.add("私募");
		mTagsList.add("公募");
		mTagsList.add("定增");
		
		for(int i = 0; i < mTagsList.size(); i++)
		{
			final String tag = mTagsList.get(i);
			final View view = View.inflate(this, R.layout.item_sect_tag, null);
			// Each tag view keeps its own selected state as a Boolean view tag, starting
			// unselected, which the click handler reads and flips.
			view.setTag(false);
			final TextView tagNameTV = (TextView)view.findViewById(R.id.tag_tv);
			tagNameTV.setText(tag);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The cast holds because this view's tag is only ever set to a Boolean here.
					boolean isSelect = (Boolean) view.getTag();
					if(isSelect)
					{
						tagNameTV.setBackgroundResource(R.drawable.bg_gray_border);
						tagNameTV.setTextColor(Color.parseColor("#999999"));
						view.setTag(false);
						
						// The label text equals the string added on selection, so removal finds
						// the same set entry.
						mSelectedTagsSet.remove(tagNameTV.getText().toString());
					}
					else
					{
						// With three tags selected a fourth click only shows the toast and leaves
						// that tag unselected; deselecting is always allowed, so after one is
						// removed (size 2) another can be picked.
						if(mSelectedTagsSet.size() == 3)
						{
							Toast.makeText(CreateSectActivity.this, "最多可选3个标签", Toast.LENGTH_SHORT).show();
						}
						else
						{
							// The background is drawn from four colors at random on each
							// selection, so reselecting a tag can change its color.
							tagNameTV.setBackgroundColor(getRandomColor());
							tagNameTV.setTextColor(Color.parseColor("#ffffff"));
							view.setTag(true);
							
							mSelectedTagsSet.add(tagNameTV.getText().toString());
						}
						
					}
				}
			});
			mTagListLayout.addView(view);
		}		
		
		mSectDescriptionEditText = (EditText) findViewById(R.id.create_sect_description_edittext);
		mCountTextView = (TextView) findViewById(R.id.create_sect_count_textview);
		
		// Caps the description at 30 characters, matching the counter below, which therefore never
		// shows a negative number.
		mSectDescriptionEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(30)});
		mSectDescriptionEditText.addTextChangedListener(new TextWatcher(){

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Shows characters left: typing 12 characters displays "18", and an empty field
				// shows "30".
				mCountTextView.setText("" + (30 - s.toString().length()));
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
			
		});
	}
	
	
	@Override
	protected void onDestroy() {
		// Clears the static reference only if it still points here, so a newer instance created
		// before this one is destroyed stays reachable.
		if (sSingleton == this) {
			sSingleton = null;
		}
		super.onDestroy();
	}
	
	/**
	 * 函数: void onRightClick()
	 * 功能: 右键点击响应函数
	 */
	@Override
	protected void onRightClick() {
		// The right button shows "创建" (set in onCreate); the base handling runs first, then the
		// sect is validated and submitted.
		super.onRightClick();
		createSect();
	}
		
	/**
	 * 函数: void createSectWithGroupID(String groupID)
	 * 功能: 根据已有IM群创建门派
	 * 参数:
	 * 	String groupID: 已有IM群ID
	 */
	private void createSectWithGroupID(final String groupID)
	{
		// Final because the success handler reads these values back to fill GUSectInfo, so the
		// saved data matches exactly what was sent.
		final HashMap<String, String> params = new HashMap<String, String>();
		params.put("uid", GUMyUserInfo.getInstance().mUserID);
		params.put("name", mSectNameEditText.getText().toString());
		params.put("discrib", mSectDescriptionEditText.getText().toString());
		params.put("groupID", groupID);
		
		// Joins the selected tags with commas: {"短线","趋势"} gives "短线,趋势" or "趋势,短线", and no
		// selection gives an empty string.
		String tagString = "";
		for(String tag : mSelectedTagsSet)
		{
			if(tagString.length() > 0)
			{
				tagString += ",";
			}
			tagString += tag;
		}
		
		params.put("mptag", tagString);
		
		final HashMap<String, byte[]> fileMap = new HashMap<String, byte[]>();
		
		// With no custom thumbnail, or another icon checked than the first slot that shows it, a
		// preset icon is sent as "headtag". Otherwise the JPEG bytes are uploaded and their file
		// name is sent as "headimg". Only one of the two keys is ever put, which the success
		// handler relies on.
		if(mFinalThumbnail == null || mSectCheckIcon1ImageView.getVisibility() != View.VISIBLE)
		{
			// Reads back the check mark the icon click handlers left visible. If icon 1 is checked
			// or none is visible, mMainPhotoID is sent, "0" unless changed elsewhere; it is kept,
			// so icon 1 sends it again after another icon was tried.
			String headTag = mMainPhotoID;
			if(mSectCheckIcon1ImageView.getVisibility() != View.VISIBLE)
			{
				if(mSectCheckIcon2ImageView.getVisibility() == View.VISIBLE)
				{
					headTag = "1";
				}
				else if(mSectCheckIcon3ImageView.getVisibility() == View.VISIBLE)
				{
					headTag = "2";
				}
				else if(mSectCheckIcon4ImageView.getVisibility() == View.VISIBLE)
				{
					headTag = "3";
				}
				else if(mSectCheckIcon5ImageView.getVisibility() == View.VISIBLE)
				{
					headTag = "4";
				}
			}
			
			params.put("headtag", headTag);
		}
		else
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Quality 100 keeps the most JPEG detail; the bytes go into fileMap under the
			// generated name below.
			mFinalThumbnail.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			// The name is "sect" + user ID + "_" + Unix seconds + "_" + a number from 1 to 99
			// ((int) of a value in [0,99) is 0..98, plus 1) + ".jpg"; it overwrites mMainPhotoID,
			// so each submission makes a fresh name.
			mMainPhotoID = "sect" + GUMyUserInfo.getInstance().mUserID + "_" + (System.currentTimeMillis() / 1000) +"_" + ( (int)(Math.random() * 99) + 1) + ".jpg";
			fileMap.put(mMainPhotoID, baos.toByteArray());
			
			params.put("headimg", mMainPhotoID);
		}
		
		String url = "upload/uploadMpInfo.php";
		
		// Only the upload branch fills fileMap, so a preset icon is sent as a plain form with null
		// files; the request shows "正在提交..." while it runs.
		request(url, params, fileMap.size() > 0 ? fileMap : null, "正在提交...", new StringTaskHandler()
		{
			@Override
			public void onNetError() {
				Toast.makeText(CreateSectActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
			}
			@Override
			public void onSuccess(String result) {
				if(result.startsWith("success"))
				{
					// Drops the first eight characters, one past the seven of "success", then
					// strips newlines: a reply of "success 42\n" yields the sect ID "42"; a reply
					// of exactly "success" would make substring throw.
					String sectID = result.substring(8).replace("\n", "");
					GUMyUserInfo.getInstance().setSectID(sectID);
					
					//保存门派信息
					GUSectInfo sectInfo = GUMyUserInfo.getInstance().getSectInfo();
					sectInfo.mSectName = params.get("name");
					sectInfo.mContent = params.get("discrib");
					sectInfo.mIMGroupID = params.get("groupID");
					sectInfo.mTag = params.get("mptag");
					sectInfo.mOwnerID = GUMyUserInfo.getInstance().mUserID;
					// The new sect starts with the creator as its only member, both in the count
					// and in the user list.
					sectInfo.mMembersCount = "1";
					sectInfo.mUsersList.add(GUMyUserInfo.getInstance());
					if(params.get("headtag") != null)
					{
						sectInfo.mMainPhotoID = params.get("headtag");
					}
					else
					{
						sectInfo.mMainPhotoID = params.get("headimg");
					}
					
					//自己门内等级和称号
					GUMyUserInfo.getInstance().mSectLevel = "4";
					GUMyUserInfo.getInstance().mSectLevelName = "掌门";
					
					GUMyUserInfo.getInstance().save();
					GUMyUserInfo.getInstance().notifyUI();
					
					Toast.makeText(CreateSectActivity.this, "提交成功", Toast.LENGTH_SHORT).show();					
					// Closes this screen and, if one is open, the SectNoticeActivity instance so
					// neither stays on the back stack after the sect exists.
					CreateSectActivity.this.finish();
					
					if(SectNoticeActivity.sInstance != null)
					{
						SectNoticeActivity.sInstance.finish();
					}
				}
				else
				{
					Toast.makeText(CreateSectActivity.this, "数据错误", Toast.LENGTH_SHORT).show();
				}
			}
			@Override
			public void onFail() {
				Toast.makeText(CreateSectActivity.this, "提交失败", Toast.LENGTH_SHORT).show();				
			}
		});
	}
	
	/**
	 * 函数: void createSect()
	 * 功能: 创建门派
	 */
	private void createSect()
	{
		// Checks run in order: empty name, then IM group module not initialized (the user is asked
		// to wait and retry), then whether the user already owns a group.
		if(mSectNameEditText.getText().toString().length() == 0)
		{
			Toast.makeText(this, "请填写派名", Toast.LENGTH_SHORT).show();
		}
		else if(! IMMyselfGroup.isInitialized())
		{
			Toast.makeText(this, "正在初始化...", Toast.LENGTH_SHORT).show();
		}
		else if(IMMyselfGroup.getMyOwnGroupIDList().size() == 0)
		{
			// Proceeds only when showLoadingDialog returns true; both callbacks hide the dialog
			// before anything else, and on success the form is submitted with the new group's ID.
			if(showLoadingDialog("正在创建..."))
			{
				IMMyselfGroup.createGroup(mSectNameEditText.getText().toString(), new IMMyself.OnActionResultListener(){
					@Override
					public void onSuccess(Object arg0) {
						String groupID = (String)arg0;
						CreateSectActivity.this.hideLoadingDialog();
						createSectWithGroupID(groupID);
					}
					@Override
					public void onFailure(String arg0) {
						CreateSectActivity.this.hideLoadingDialog();
						Toast.makeText(CreateSectActivity.this, "创建失败", Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
		else
		{
			// Reuses the first owned IM group, so no new group is created and the entered name is
			// not applied to that group.
			String groupID = (String) IMMyselfGroup.getMyOwnGroupIDList().get(0);
			createSectWithGroupID(groupID);
		}
	}

	/**
	 * 函数: int getRandomColor()
	 * 功能: 获取随机色
	 */
	private static int getRandomColor()
	{
		// nextInt(max - min + 1) + min is nextInt(4), giving 0 to 3, and each value picks one of
		// four colors; a new Random is built on every call.
		Random random = new Random();
		int min = 0;
		int max = 3;
		int s = random.nextInt(max - min + 1) + min;
		
		int color = 0;
  
        switch (s) {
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
        default:
        	color = Color.parseColor("#5ea9ef");
        }
  
        return color;
	}
}
