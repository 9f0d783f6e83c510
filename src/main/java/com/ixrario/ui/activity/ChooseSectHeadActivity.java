/*
 * Lets the user pick a head picture: a bundled icon from a grid, or a picture from the gallery or
 * camera. Grid cell 0 is an add button that opens UploadHeadClick, and cells 1 to 26 show the
 * icons mpicon0 to mpicon25. Tapping an icon or getting a picture back in onActivityResult updates
 * the preview, and the shared fields lastPosition, checkState, isDefaultPic and mOriginalUri
 * record the latest choice. Finish returns that choice with result code 1001.
 */
package com.ixrario.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.ixrario.R;
import com.ixrario.ui.view.image.UploadHeadClick;
import com.ixrario.util.ResourceUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ChooseSectHeadActivity extends BaseActivity {
	private ImageView mMainPhotoImageView;
	private Button mFinishBtn;

	/**
	 * picList holds the add button at index 0 and the icons at indices 1 to 26. checkState has one
	 * entry per icon, so grid position p maps to checkState index p - 1.
	 */
	private List<Integer> picList = new ArrayList<Integer>();
	private List<Boolean> checkState = new ArrayList<Boolean>();
	private GridView mGridView;
	private GridViewAdapter mAdapter;
	/**
	 * Grid position of the checked icon, or -1 when none is checked. getView also writes it when
	 * it draws a checked cell.
	 */
	private int lastPosition = -1;
	private Uri mOriginalUri;
	/**
	 * Picks which branch Finish takes: an icon index when true, mOriginalUri when false.
	 */
	private boolean isDefaultPic = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_mainphoto);

		initPics();
		initViews();
		initData();
	}

	private void initPics() {
		picList.add(R.drawable.add_btn);
		int i = 0;
		// i runs from 0 to 25 inclusive, which adds 26 icons, so picList ends with 27 entries and
		// checkState with 26.
		for (; i <= 25; i++) {
			int headId = ResourceUtil.getDrawableId(this, "mpicon" + i);
			picList.add(headId);
			checkState.add(false);
		}
	}

	private void initViews() {
		mTitleBarMiddleView.setText("选择头像");
		mMainPhotoImageView = (ImageView) findViewById(R.id.choose_main_photo_imageview);
		mGridView = (GridView) findViewById(R.id.choose_main_photo_gridview);
		mFinishBtn = (Button) findViewById(R.id.choose_main_photo_finish_btn);
		// The preview starts on mpicon0, but nothing is checked and no URI is set, so Finish does
		// nothing until the user chooses.
		mMainPhotoImageView.setImageResource(R.drawable.mpicon0);
		mFinishBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The icon branch sends the icon index as a string. For example, grid position 3
				// sends "2", which stands for mpicon2. If neither an icon nor a picture has been
				// chosen, the tap is ignored.
				if (isDefaultPic) {
					Intent intent = new Intent();
					intent.putExtra("isDefaultPic", true);
					intent.putExtra("uri", (lastPosition - 1) + "");
					setResult(1001, intent);
					finish();
				} else {
					if (mOriginalUri != null) {
						Intent intent = new Intent();
						intent.putExtra("isDefaultPic", false);
						intent.putExtra("uri", mOriginalUri.toString());
						setResult(1001, intent);
						finish();
					}
				}
			}
		});

	}

	private void initData() {
		mAdapter = new GridViewAdapter(this);
		mGridView.setAdapter(mAdapter);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// upload: picked from gallery, photo: taken with the camera
		if (requestCode == UploadHeadClick.upload || requestCode == UploadHeadClick.photo) {
			if (resultCode != RESULT_OK) {
				return;
			}
			Uri uri;
			if (requestCode == UploadHeadClick.upload) {
				if (data == null) {
					return;
				}
				uri = data.getData();
			} else {
				// A camera result is read from the fixed temp path rather than from the intent, so
				// the directory is ensured before the URI is built.
				UploadHeadClick.ensureFileDir(UploadHeadClick.tempPath);
				File f = new File(UploadHeadClick.tempPath);
				uri = Uri.fromFile(f);
			}

			if (uri != null) {
				mOriginalUri = uri;
				mMainPhotoImageView.setImageURI(uri);
				// A picked picture replaces any icon selection; clearing isDefaultPic makes
				// Finish send mOriginalUri.
				if (lastPosition != -1) {
					checkState.set(lastPosition - 1, false);
				}
				lastPosition = -1;
				mAdapter.notifyDataSetChanged();
				isDefaultPic = false;
			} else {
				Toast.makeText(this, "无法加载图片", Toast.LENGTH_SHORT).show();
			}
		}
	}

	public static class ViewHolder {
		public ImageView headPic;
		public ImageView checkPic;
	}

	private class GridViewAdapter extends BaseAdapter {
		private Context context;

		public GridViewAdapter(Context context) {
			super();
			this.context = context;
		}

		@Override
		public int getCount() {
			return picList.size();
		}

		@Override
		public Object getItem(int position) {
			return picList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// This fresh holder is used only for a newly inflated view; a recycled view's tagged
			// holder replaces it.
			ViewHolder viewHolder = new ViewHolder();
			final Integer id = (Integer) getItem(position);
			if (convertView == null) {
				convertView = LayoutInflater.from(ChooseSectHeadActivity.this)
						.inflate(R.layout.item_check_photo, null);
				viewHolder.headPic = (ImageView) convertView
						.findViewById(R.id.check_photo_imageview);
				viewHolder.checkPic = (ImageView) convertView
						.findViewById(R.id.check_photo_check_imageview);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			viewHolder.headPic.setImageResource(id);

			// Cell 0 never shows a check mark. Its UploadHeadClick starts the gallery or camera,
			// whose result comes back through onActivityResult.
			if (position == 0) {
				viewHolder.checkPic.setVisibility(View.GONE);
				convertView.setOnClickListener(new UploadHeadClick(context, 0));
			} else {
				Boolean checked = checkState.get(position - 1);
				if (!checked) {
					viewHolder.checkPic.setVisibility(View.GONE);
				} else {
					viewHolder.checkPic.setVisibility(View.VISIBLE);
					// Drawing a checked cell keeps lastPosition in step with checkState.
					lastPosition = position;
				}

				convertView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Example: with position 2 checked, tapping 5 sets index 4 to true, clears
						// index 1, and sets lastPosition to 5 and isDefaultPic to true. Tapping 5
						// again clears it, and lastPosition returns to -1, although the preview
						// keeps showing the icon.
						Boolean checked = checkState.get(position - 1);
						checkState.set(position - 1, !checked);
						mMainPhotoImageView.setImageResource(id);

						// The previous icon, if another, is cleared after the toggle, so at most one
						// icon stays checked; unchecking the icon leaves none chosen.
						if (lastPosition != -1 && lastPosition != position) {
							checkState.set(lastPosition - 1, false);
						}
						lastPosition = checked ? -1 : position;
						notifyDataSetChanged();
						isDefaultPic = !checked;
					}
				});
			}
			return convertView;
		}
	}
}
