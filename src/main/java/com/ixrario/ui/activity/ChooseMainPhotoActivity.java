/*
 * Lets the user pick a head picture, either one of the bundled drawables shown in a grid or a
 * photo from the gallery or camera. The picked photo is cut to a 100x100 thumbnail. Three modes
 * come from static flags copied in onCreate: sect mode writes the result onto
 * CreateSectActivity.sSingleton, init-my-info mode writes onto InitMyInfoActivity.sSingleton, and
 * the default mode posts the choice to the server and updates GUMyUserInfo. The grid adapter and
 * the finish button share mCurrentSelectedIndex. A value of 0 means no preset is chosen, and n > 0
 * means preset n-1. A custom photo clears that index, and outside sect mode it is uploaded as soon
 * as it is picked.
 */
package com.ixrario.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.ixrario.R;
import com.ixrario.bean.GUMyUserInfo;
import com.ixrario.http.StringTaskHandler;
import com.ixrario.ui.view.image.SmartImageView;
import com.ixrario.ui.view.image.UploadHeadClick;
import com.ixrario.util.ResourceUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

public class ChooseMainPhotoActivity extends BaseActivity {

	/**
	 * These static inputs are copied into instance fields in onCreate, so callers set them before
	 * starting the activity.
	 */
	public static boolean sInitMyInfoMode = false;

	public static boolean sSectMode = false;

	/**
	 * Holds either a preset number in digits or, when it has 6 or more characters, the name of an
	 * uploaded picture.
	 */
	public static String sMainPhotoID = "0";

	private SmartImageView mMainPhotoImageView;

	private GridView mGridView;

	private Button mFinishBtn;

	/**
	 * 0 is the add cell or a custom photo; k > 0 selects drawable k-1. For example, preset "dhi4"
	 * is grid cell 5.
	 */
	private int mCurrentSelectedIndex = 0;

	private GridViewAdapter mAdapter;

	/**
	 * Set only after the server accepts an upload. The finish button checks it together with
	 * mFinalThumbnail.
	 */
	private String mUploadedFileName = "";

	private boolean mInitMyInfoMode = false;

	private boolean mSectMode = false;

	private String mMainPhotoID = "0";
	
	/**
	 * The latest 100x100 crop of a picked photo. In sect mode it is handed to CreateSectActivity
	 * on finish.
	 */
	private Bitmap mFinalThumbnail = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mInitMyInfoMode = sInitMyInfoMode;

		mSectMode = sSectMode;

		mMainPhotoID = sMainPhotoID;

		setContentView(R.layout.activity_choose_mainphoto);

		initViews();

		initData();

		// Length decides the kind of ID. Under 6 characters it is parsed as a preset, so "3" gives
		// finalValue 4, checks grid cell 4 and previews mpicon3; a non-numeric short ID makes
		// parseInt throw. Longer IDs are loaded from the server by name.
		if (mSectMode) {
			if (mMainPhotoID.length() < 6) {

				int finalValue = Integer.parseInt(mMainPhotoID) + 1;

				if (finalValue >= 0) {
					mMainPhotoImageView.setImageResource(ResourceUtil
							.getDrawableId(this, "mpicon" + mMainPhotoID));
					this.mCurrentSelectedIndex = finalValue;

					mAdapter.notifyDataSetChanged();
				}
			} else {
				mMainPhotoImageView.setImageUrl("get/getHeadPic.php?name="
						+ mMainPhotoID);

				this.mCurrentSelectedIndex = 0;
				mAdapter.notifyDataSetChanged();
			}
		} else if (mInitMyInfoMode) {
			// Same rule as sect mode, but with the "dhi" drawables. A long ID here only clears the
			// selection and leaves the preview unchanged.
			if (mMainPhotoID.length() < 6) {

				int finalValue = Integer.parseInt(mMainPhotoID) + 1;

				if (finalValue >= 0) {
					mMainPhotoImageView.setImageResource(ResourceUtil
							.getDrawableId(this, "dhi" + mMainPhotoID));
					this.mCurrentSelectedIndex = finalValue;

					mAdapter.notifyDataSetChanged();
				}
			} else {
				this.mCurrentSelectedIndex = 0;
				mAdapter.notifyDataSetChanged();
			}
		} else {
			// The default mode reads the stored user's own ID and treats anything over 2
			// characters as an uploaded file name.
			if (GUMyUserInfo.getInstance().mMainPhotoID.length() <= 2) {
				int finalValue = Integer.parseInt(GUMyUserInfo.getInstance().mMainPhotoID) + 1;

				if (finalValue >= 0) {
					mMainPhotoImageView.setImageResource(ResourceUtil
							.getDrawableId(this, "dhi"
									+ GUMyUserInfo.getInstance().mMainPhotoID));
					this.mCurrentSelectedIndex = finalValue;

					mAdapter.notifyDataSetChanged();
				}
			} else {
				mMainPhotoImageView.setImageUrl("get/getHeadPic.php?name="
						+ GUMyUserInfo.getInstance().mMainPhotoID);
			}
		}
	}

	private void initViews() {
		mTitleBarMiddleView.setText("选择头像");

		mMainPhotoImageView = (SmartImageView) this
				.findViewById(R.id.choose_main_photo_imageview);
		mMainPhotoImageView.setDrawingCacheEnabled(true);

		mGridView = (GridView) this.findViewById(R.id.choose_main_photo_gridview);

		mFinishBtn = (Button) this
				.findViewById(R.id.choose_main_photo_finish_btn);

		mFinishBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A preset is selected, so the choice is committed. Otherwise the custom-photo
				// branch below runs.
				if (mCurrentSelectedIndex > 0) {
					
					// Converts the grid index back to the drawable suffix, for example index 5
					// becomes "4".
					String finalStr = mCurrentSelectedIndex-1 + "";

					// Sect mode writes straight onto the live CreateSectActivity and marks the
					// first of its five check icons. It clears that screen's thumbnail so the
					// preset wins, and needs no network call.
					if (mSectMode) {
						CreateSectActivity.sSingleton.mMainPhotoID = finalStr;
						CreateSectActivity.sSingleton.mFinalThumbnail = null;

						CreateSectActivity.sSingleton.mSectIcon1ImageView
								.setImageResource(ResourceUtil.getDrawableId(
										ChooseMainPhotoActivity.this, "mpicon"
												+ (mCurrentSelectedIndex - 1)));

						CreateSectActivity.sSingleton.mSectCheckIcon1ImageView
								.setVisibility(View.VISIBLE);
						CreateSectActivity.sSingleton.mSectCheckIcon2ImageView
								.setVisibility(View.INVISIBLE);
						CreateSectActivity.sSingleton.mSectCheckIcon3ImageView
								.setVisibility(View.INVISIBLE);
						CreateSectActivity.sSingleton.mSectCheckIcon4ImageView
								.setVisibility(View.INVISIBLE);
						CreateSectActivity.sSingleton.mSectCheckIcon5ImageView
								.setVisibility(View.INVISIBLE);

						finish();
					} else if (mInitMyInfoMode) {
						if (mCurrentSelectedIndex > 0) {
							InitMyInfoActivity.sSingleton.mShowingMainPhotoID = InitMyInfoActivity.sSingleton.mMainPhotoID = finalStr;
							InitMyInfoActivity.sSingleton.mMainPhoto1ImageView
									.setImageResource(ResourceUtil
											.getDrawableId(
													ChooseMainPhotoActivity.this,
													"dhi"
															+ (mCurrentSelectedIndex - 1)));

							InitMyInfoActivity.sSingleton.mCheck1ImageView
									.setVisibility(View.VISIBLE);
							InitMyInfoActivity.sSingleton.mCheck2ImageView
									.setVisibility(View.INVISIBLE);
							InitMyInfoActivity.sSingleton.mCheck3ImageView
									.setVisibility(View.INVISIBLE);
						}

						finish();
					} else {
						// The default mode sends the preset as type=1. Local state changes only
						// when the reply starts with "success"; on any failure the screen stays
						// open so the user can retry.
						StringBuilder url = new StringBuilder(
								"upload/uploadUserInfo.php?uid=");
						url.append(GUMyUserInfo.getInstance().mUserID);
						url.append("&type=1&dhi=");
						url.append(finalStr);

						request(url.toString(), null, null, "正在提交...",
								new StringTaskHandler() {

									@Override
									public void onNetError() {
										Toast.makeText(
												ChooseMainPhotoActivity.this,
												"网络开小差啦。。",
												Toast.LENGTH_SHORT).show();
									}

									@Override
									public void onSuccess(String result) {
										if (result.startsWith("success")) {
											if (mInitMyInfoMode) {
												InitMyInfoActivity.sSingleton.mMainPhotoID = finalStr;
											}

											// The new ID is saved before notifyUI so listeners see
											// the stored value.
											GUMyUserInfo.getInstance().mMainPhotoID = finalStr;
											GUMyUserInfo.getInstance().save();
											GUMyUserInfo.getInstance()
													.notifyUI();

											Toast.makeText(
													ChooseMainPhotoActivity.this,
													"修改头像成功",
													Toast.LENGTH_SHORT).show();
											finish();
										} else {
											Toast.makeText(
													ChooseMainPhotoActivity.this,
													"修改头像失败",
													Toast.LENGTH_SHORT).show();
										}
									}

									@Override
									public void onFail() {
										Toast.makeText(
												ChooseMainPhotoActivity.this,
												"修改头像失败",
												Toast.LENGTH_SHORT).show();
									}
								});
					}

				} else {
					//如果是上传的自定义头像
					if (mUploadedFileName.length() > 0 || (mFinalThumbnail != null)) {
						
						// The upload already happened in onActivityResult. Here sect mode only
						// hands the thumbnail back, and other modes simply close.
						if (mSectMode) {

							CreateSectActivity.sSingleton.mFinalThumbnail = mFinalThumbnail;

							CreateSectActivity.sSingleton.mSectIcon1ImageView
									.setImageBitmap(mFinalThumbnail);

							CreateSectActivity.sSingleton.mSectCheckIcon1ImageView
									.setVisibility(View.VISIBLE);
							CreateSectActivity.sSingleton.mSectCheckIcon2ImageView
									.setVisibility(View.INVISIBLE);
							CreateSectActivity.sSingleton.mSectCheckIcon3ImageView
									.setVisibility(View.INVISIBLE);
							CreateSectActivity.sSingleton.mSectCheckIcon4ImageView
									.setVisibility(View.INVISIBLE);
							CreateSectActivity.sSingleton.mSectCheckIcon5ImageView
									.setVisibility(View.INVISIBLE);

							finish();
						}
						
						
						finish();
					} else {
						finish();
					}
				}
			}
		});
	}

	private void initData() {
		mAdapter = new GridViewAdapter(ChooseMainPhotoActivity.this);
		mGridView.setAdapter(mAdapter);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// upload carries the picked image in data. photo reads the camera photo from
		// UploadHeadClick.tempPath.
		if (requestCode == UploadHeadClick.upload
				|| requestCode == UploadHeadClick.photo) {

			Uri uri = null;
			// 相册
			if (requestCode == UploadHeadClick.upload) {
				// The gallery result carries the picked image in data, which is null when
				// cancelled. The camera writes to tempPath instead, so success is judged by
				// resultCode.
				if (data == null) {
					return;
				}
				uri = data.getData();
			} else { // 拍照
				if (resultCode != RESULT_OK) {
					return;
				}
				UploadHeadClick.ensureFileDir(UploadHeadClick.tempPath);
				File file = new File(UploadHeadClick.tempPath);
				uri = Uri.fromFile(file);
			}
			if (null == uri) {
				Toast.makeText(this, "无法加载图片", Toast.LENGTH_SHORT).show();
			} else {

				// A custom photo clears the grid selection, so the finish button takes the custom
				// branch.
				mCurrentSelectedIndex = 0;
				mAdapter.notifyDataSetChanged();

				Bitmap photo = null;
				// If the image can't be read, the method returns quietly with the selection
				// already cleared.
				try {
					photo = MediaStore.Images.Media.getBitmap(
							getContentResolver(), uri);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					return;
				} catch (IOException e) {
					e.printStackTrace();
					return;
				}
				Bitmap thumbnail = null;
				// The shorter side is scaled to 100, then the centre 100x100 is cut out. For
				// example, 200x400 gives height 200, a 100x200 thumbnail and top 50. If the short
				// side is under 100, a centred square of that side is cut without scaling, so
				// 80x120 gives top 20 and an 80x80 result.
				if (photo.getWidth() < photo.getHeight()) {
					if (photo.getWidth() < 100) {
						int top = (photo.getHeight() - photo.getWidth()) / 2;
						thumbnail = Bitmap.createBitmap(photo, 0, top,
								photo.getWidth(), photo.getWidth());
					} else {
						int height = 100 * photo.getHeight() / photo.getWidth();
						thumbnail = ThumbnailUtils.extractThumbnail(photo, 100,
								height);
						int top = (height - 100) / 2;
						thumbnail = Bitmap
								.createBitmap(thumbnail, 0, top, 100, 100);
					}
				} else {

					// Landscape and square photos are handled the same way across the width. For
					// example, 300x150 gives width 200 and left 50, and 100x100 gives left 0.
					if (photo.getHeight() < 100) {
						int left = (photo.getWidth() - photo.getHeight()) / 2;
						thumbnail = Bitmap.createBitmap(photo, left, 0,
								photo.getHeight(), photo.getHeight());
					} else {
						int width = photo.getWidth() * 100 / photo.getHeight();
						thumbnail = ThumbnailUtils.extractThumbnail(photo,
								width, 100);
						int left = (width - 100) / 2;
						thumbnail = Bitmap
								.createBitmap(thumbnail, left, 0, 100, 100);
					}
				}
				
				this.mFinalThumbnail = thumbnail;
				
				mMainPhotoImageView.setImageBitmap(thumbnail);

				// Sect mode does not upload. The thumbnail travels back only when finish is
				// pressed.
				if (!mSectMode) {
					String url = "upload/uploadHeadPic.php";

					HashMap<String, byte[]> fileMap = new HashMap<String, byte[]>();

					// 转为jpg格式的压缩数据
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// JPEG at quality 100 of the already-cropped 100x100 bitmap.
					thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, baos);

					// The name joins the user ID, the time in seconds and a random number.
					// (int)(Math.random()*99)+1 always falls in 1..99.
					final String fileName = "head"
							+ GUMyUserInfo.getInstance().mUserID
							+ "_"
							+ (System.currentTimeMillis() / 1000)
							+ "_"
							+ ((int) (Math.random() * 99) + 1) + ".jpg";

					// The map key is the name the file is uploaded under.
					fileMap.put(fileName, baos.toByteArray());

					HashMap<String, String> dicParams = new HashMap<String, String>();
					dicParams.put("type", "0");
					dicParams.put("uid", GUMyUserInfo.getInstance().mUserID);

					// A null message means no progress text is shown for this upload.
					request(url, dicParams, fileMap, null,
							new StringTaskHandler() {
								@Override
								public void onSuccess(String result) {
									if (result.startsWith("success")) {
										// Recording the name lets the finish button's custom
										// branch recognise a completed upload.
										mUploadedFileName = fileName;

										Toast.makeText(
												ChooseMainPhotoActivity.this,
												"上传缩略图成功",
												Toast.LENGTH_SHORT).show();

										// The profile is updated as soon as the server accepts the
										// upload, before the user presses finish.
										GUMyUserInfo.getInstance().mMainPhotoID = mUploadedFileName;
										GUMyUserInfo.getInstance().save();
										GUMyUserInfo.getInstance().notifyUI();

										// The init-info screen may be gone, so its singleton is
										// checked before its views are touched.
										if (mInitMyInfoMode && InitMyInfoActivity.sSingleton != null) {
											InitMyInfoActivity.sSingleton.mShowingMainPhotoID = InitMyInfoActivity.sSingleton.mMainPhotoID = mUploadedFileName;
											InitMyInfoActivity.sSingleton.mMainPhoto1ImageView
													.setImageBitmap(mFinalThumbnail);
											
											InitMyInfoActivity.sSingleton.mCheck1ImageView.setVisibility(View.VISIBLE);
											InitMyInfoActivity.sSingleton.mCheck2ImageView.setVisibility(View.INVISIBLE);
											InitMyInfoActivity.sSingleton.mCheck3ImageView.setVisibility(View.INVISIBLE);
										}
									} else {
										Toast.makeText(
												ChooseMainPhotoActivity.this,
												"上传缩略图失败",
												Toast.LENGTH_SHORT).show();
									}
								}

								@Override
								public void onNetError() {
									Toast.makeText(ChooseMainPhotoActivity.this,
											"上传缩略图失败", Toast.LENGTH_SHORT)
											.show();
								}

								@Override
								public void onFail() {
									Toast.makeText(ChooseMainPhotoActivity.this,
											"上传缩略图失败", Toast.LENGTH_SHORT)
											.show();
								}
							});
				}
			}
		}
	}

	private class GridViewAdapter extends BaseAdapter {

		private Context context;

		public GridViewAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			// One add cell plus the presets. In sect mode positions 1..26 map to mpicon0..25;
			// otherwise positions 1..36 map to dhi0..35.
			return mSectMode ? 27 : 37;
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Recycled rows keep their ViewHolder in the view tag. Image, listener and check mark
			// are reset on every bind, because a recycled row may still carry another position's
			// state.
			ViewHolder viewHolder = null;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(ChooseMainPhotoActivity.this)
						.inflate(R.layout.item_check_photo, null);
				convertView.setTag(viewHolder);
				viewHolder.mImageView = (ImageView) convertView
						.findViewById(R.id.check_photo_imageview);
				viewHolder.mCheckImageView = (ImageView) convertView
						.findViewById(R.id.check_photo_check_imageview);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			if (position == 0) {
				viewHolder.mImageView.setImageResource(R.drawable.add_btn);
				// The add cell starts the picker. Its result comes back through onActivityResult
				// with the upload or photo request code.
				convertView.setOnClickListener(new UploadHeadClick(context, 0));
			} else {
				if (mSectMode) {
					viewHolder.mImageView.setImageResource(ResourceUtil
							.getDrawableId(ChooseMainPhotoActivity.this,
									"mpicon" + (position - 1)));
				} else {
					viewHolder.mImageView.setImageResource(ResourceUtil
							.getDrawableId(ChooseMainPhotoActivity.this, "dhi"
									+ (position - 1)));
				}

				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mSectMode) {
							mMainPhotoImageView.setImageResource(ResourceUtil
									.getDrawableId(
											ChooseMainPhotoActivity.this,
											"mpicon" + (position - 1)));
						} else {
							mMainPhotoImageView.setImageResource(ResourceUtil
									.getDrawableId(
											ChooseMainPhotoActivity.this,
											"dhi" + (position - 1)));
						}

						// Storing the position and then refreshing the adapter moves the check
						// mark to this cell.
						mCurrentSelectedIndex = position;
						notifyDataSetChanged();
					}
				});
			}

			// The add cell never shows a check, even while the index is 0.
			if ((position != 0) && (mCurrentSelectedIndex == position)) {
				viewHolder.mCheckImageView.setVisibility(View.VISIBLE);
			} else {
				viewHolder.mCheckImageView.setVisibility(View.INVISIBLE);
			}

			return convertView;
		}

	}

	/**
	 * Holds the two image views of one grid row so getView avoids repeated findViewById lookups.
	 */
	public static class ViewHolder {

		public ImageView mImageView;

		public ImageView mCheckImageView;
	}
}
