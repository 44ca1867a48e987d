/*
 * Profile screen that fills its views from the DueFunCache singleton (avatar, nickname, id,
 * coupon, bean, order and credit counts) and routes taps to other screens or to its own flows.
 * Changing the avatar runs in sequence: showMenu starts the camera or the gallery,
 * onActivityResult sends the chosen image to startPhotoZoom for a square crop, and the crop result
 * is saved to fUpload. upload() then sends that file, and on success modifyMyInfo stores the
 * returned thumb. Nickname editing uses modifyMyInfo too, so a name change and an avatar change
 * both end with the cache updated, the avatar reloaded and a broadcast sent.
 */
package com.obtenia.duefun.view.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.obtenia.duefun.DueFunApp;
import com.obtenia.duefun.R;
import com.obtenia.duefun.db.DueFunCache;
import com.obtenia.duefun.net.RequestListener;
import com.obtenia.duefun.net.RequestTask;
import com.obtenia.duefun.utils.FilePathUtils;
import com.obtenia.duefun.utils.FileUtil;
import com.obtenia.duefun.utils.ImageUtils;
import com.obtenia.duefun.utils.PubConstant;
import com.obtenia.duefun.utils.ToastUtil;
import com.obtenia.duefun.view.widget.AlertDialogEx;
import com.obtenia.duefun.view.widget.MenuDialog;

import java.io.File;
import java.util.Date;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class MeFragment extends BaseFragment {
	/**
	 * Request codes passed to startActivityForResult; onActivityResult switches on them to tell
	 * the camera, album and crop results apart.
	 */
	private static final int CODE_CAMERA = 1;
	private static final int CODE_ALBUM = 2;
	private static final int CODE_ZOOM = 3;
	private ImageView ivHead;
	private TextView tvUserName;
	private EditText etUserName;
	private ImageView ivEdit;
	private TextView tvTime;
	private TextView tvId;

	private TextView tvCoupons;
	private TextView tvBeans;
	private TextView tvCredits;
	private TextView tvOrders;
	private LinearLayout mlMessage;
	private LinearLayout mlCollect;
	private LinearLayout mlFeedback;
	private LinearLayout mlCoupon;
	private LinearLayout mlMall;
	private LinearLayout mlApManager;

	/**
	 * Scratch file the camera writes into and the album branch falls back to; showMenu deletes it
	 * before every pick.
	 */
	private File fTmp;
	/**
	 * Holds the cropped bitmap from the CODE_ZOOM result; upload() sends this path.
	 */
	private File fUpload;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		init(inflater.inflate(R.layout.fragment_me, container, false));

		// Both files sit in the FilePathUtils default directory and are rebuilt each time the view
		// is created.
		fTmp = new File(FilePathUtils.getInstance(ct).getDefaultFilePath(),
				"tmp.png");
		fUpload = new File(FilePathUtils.getInstance(ct).getDefaultFilePath(),
				"new.png");
		ivHead = (ImageView) contentView.findViewById(R.id.me_iv_head);
		// The avatar URL is the server base plus the cached userThumb, with the same placeholder
		// shown while loading, for an empty URI and on failure. The memory cache is off and
		// corners are rounded with radius 10; modifyMyInfo builds identical options, so change
		// both together.
		ImageUtils.getInstance().SetImage(
				"http://api.example/"
						+ DueFunCache.getInstance().userThumb,
				ivHead,
				new DisplayImageOptions.Builder()
						.showImageOnLoading(R.drawable.ic_me_touxiang)
						.showImageForEmptyUri(R.drawable.ic_me_touxiang)
						.showImageOnFail(R.drawable.ic_me_touxiang)
						.considerExifParams(true).cacheInMemory(false)
						.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
						.displayer(new RoundedBitmapDisplayer(10)).build());
		ivHead.setOnClickListener(this);
		contentView.findViewById(R.id.me_iv_camera).setOnClickListener(this);

		tvTime = (TextView) contentView.findViewById(R.id.me_tv_time);
		tvUserName = (TextView) contentView.findViewById(R.id.me_tv_user_name);
		etUserName = (EditText) contentView.findViewById(R.id.me_et_user_name);
		ivEdit = (ImageView) contentView.findViewById(R.id.me_iv_edit);
		tvId = (TextView) contentView.findViewById(R.id.me_tv_id);
		setTimeString();
		tvUserName.setText(DueFunCache.getInstance().nickname);
		// The name starts in display mode: the TextView is shown and the EditText hidden, and
		// ivEdit switches between them.
		tvUserName.setVisibility(View.VISIBLE);
		etUserName.setVisibility(View.GONE);
		// Appending "" passes a String, so setText shows the number as text instead of treating it
		// as a resource id.
		tvId.setText(DueFunCache.getInstance().userId + "");
		ivEdit.setOnClickListener(this);

		tvCoupons = (TextView) contentView.findViewById(R.id.me_tv_coupons);
		tvBeans = (TextView) contentView.findViewById(R.id.me_tv_beans);
		tvOrders = (TextView) contentView.findViewById(R.id.me_tv_orders);
		tvCredits = (TextView) contentView.findViewById(R.id.me_tv_credits);
		tvCoupons.setText(DueFunCache.getInstance().coupons + "");
		tvBeans.setText(DueFunCache.getInstance().beans + "");
		tvOrders.setText(DueFunCache.getInstance().orders + "");
		// Only a positive order count gets the highlight colour and the dot; zero or less hides
		// the dot.
		if (DueFunCache.getInstance().orders > 0) {
			tvOrders.setTextColor(Color.parseColor("#fab82c"));
			contentView.findViewById(R.id.me_tv_orders_dot).setVisibility(
					View.VISIBLE);
		} else {
			contentView.findViewById(R.id.me_tv_orders_dot).setVisibility(
					View.GONE);
		}
		tvCredits.setText(DueFunCache.getInstance().credits + "");

		mlMessage = (LinearLayout) contentView.findViewById(R.id.me_li_message);
		mlCollect = (LinearLayout) contentView.findViewById(R.id.me_li_collect);
		mlFeedback = (LinearLayout) contentView
				.findViewById(R.id.me_li_feedback);
		mlCoupon = (LinearLayout) contentView.findViewById(R.id.me_li_coupon);
		mlMall = (LinearLayout) contentView.findViewById(R.id.me_li_mall);
		mlApManager = (LinearLayout) contentView
				.findViewById(R.id.me_li_apManager);

		mlMessage.setOnClickListener(this);
		mlCollect.setOnClickListener(this);
		mlFeedback.setOnClickListener(this);
		mlCoupon.setOnClickListener(this);
		mlMall.setOnClickListener(this);
		mlApManager.setOnClickListener(this);

		contentView.findViewById(R.id.me_btn_exit).setOnClickListener(this);

		contentView.findViewById(R.id.me_li_menu_2).setOnClickListener(this);

		return contentView;
	}

	/**
	 * Picks a greeting from the local hour: 0–5, 6–10, 11–13, 14–17, and 18–23 as the else case.
	 * For example, h = 13 fails the first two tests and matches h < 14. Each test only checks its
	 * upper bound because earlier branches have already taken the lower hours.
	 */
	private void setTimeString() {
		int h = (new Date()).getHours();
		String s;
		if (h >= 0 && h < 6) {
			s = "夜深了";
		} else if (h < 11) {
			s = "早上好";
		} else if (h < 14) {
			s = "中午好";
		} else if (h < 18) {
			s = "下午好";
		} else {
			s = "晚上好";
		}
		tvTime.setText(s);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Recomputed on resume so the greeting matches the current hour after the user comes back
		// to this screen.
		setTimeString();
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		switch (view.getId()) {
		// The avatar and the camera icon both open the same picker menu.
		case R.id.me_iv_head:
		case R.id.me_iv_camera:
			showMenu();
			break;
		case R.id.me_iv_edit:
			// Two-step edit: the first tap swaps in the EditText holding the trimmed current name.
			// The second tap submits it with the unchanged thumb. The view stays in edit mode
			// until the server confirms, so after a failure the text is still editable.
			if (tvUserName.getVisibility() == View.VISIBLE) {
				tvUserName.setVisibility(View.GONE);
				etUserName.setText(tvUserName.getText().toString().trim());
				etUserName.setVisibility(View.VISIBLE);
				etUserName.setSelectAllOnFocus(true);
				showInput(etUserName);
			} else {
				modifyMyInfo(etUserName.getText().toString().trim(),
						DueFunCache.getInstance().userThumb);
			}
			break;
		case R.id.me_li_menu_2:
			startActivity(new Intent(ct, EvaluationListActivity.class));
			break;
		case R.id.me_li_message:
			startActivity(new Intent(ct, MessageListActivity.class));
			break;
		case R.id.me_li_collect:
			startActivity(new Intent(ct, FavoritesListActivity.class));
			break;
		case R.id.me_li_feedback:
			startActivity(new Intent(ct, SetFeedBackActivity.class));
			break;
		// The coupon and mall entries both open NoteActivity, which reads the "name", "img" and
		// "msg" extras to build its page.
		case R.id.me_li_coupon: {
			Intent it = new Intent(ct, NoteActivity.class);
			it.putExtra("name", "积分礼券");
			it.putExtra("img", R.drawable.pic_wenhao);
			it.putExtra("msg", "你还没有礼券哦！");
			startActivity(it);
		}
			break;
		case R.id.me_li_mall:
			Intent it = new Intent(ct, NoteActivity.class);
			it.putExtra("name", "积分商城");
			it.putExtra("img", R.drawable.pic_dese);
			it.putExtra("msg", "积分商城，即将开通\n敬请期待！！！");
			startActivity(it);
			break;
		case R.id.me_li_apManager:
			startActivity(new Intent(ct, AuthManagerActivity.class));
			break;
		// Only the positive button calls logout; cancelling just closes the dialog.
		case R.id.me_btn_exit:
			new AlertDialogEx.Builder(ct).setMessage("确定退出一路向嘻么？")
					.setPositiveButton("确定", new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							logout();
						}
					}, true).setNegativeButton("取消", null, true).show();
			break;
		}
	}

	/**
	 * Clearing fTmp first means a later read of it cannot pick up a photo from an earlier attempt.
	 */
	private void showMenu() {
		if (fTmp.exists()) {
			fTmp.delete();
		}
		new MenuDialog.Builder(ct).setItems(new String[] { "拍照上传", "从相册中选择" },
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							// 拍照
							Intent intent = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							// 指定调用相机拍照后照片的储存路径
							intent.putExtra("autofocus", true);
							// The camera writes the photo into fTmp, which is why the CODE_CAMERA
							// result reads fTmp instead of the returned intent.
							intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(fTmp));
							MeFragment.this.startActivityForResult(intent,
									CODE_CAMERA);
							break;
						case 1:
							// 选择照片
							Intent getImage = new Intent(
									Intent.ACTION_GET_CONTENT);
							getImage.addCategory(Intent.CATEGORY_OPENABLE);
							getImage.setType("image/*");
							getImage.putExtra("return-data", true);
							getImage.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(fTmp));
							MeFragment.this.startActivityForResult(getImage,
									CODE_ALBUM);
							break;
						}
					}
				}).show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("ee", requestCode + "");
		// Any cancelled or failed result is ignored for every request code, before the data intent
		// is touched.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		switch (requestCode) {
		case CODE_CAMERA:
			try {
				// The photo saved in fTmp is cropped to 150 by 150.
				startPhotoZoom(Uri.fromFile(fTmp), 150);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case CODE_ALBUM:
			// With a returned URI, the first content row's file path (its DATA column) is used.
			// Without one, the result falls back to fTmp. Any exception is only logged, so no crop
			// starts.
			Uri uri = data.getData();
			try {
				if (uri != null) {
					Cursor cursor = ct.getContentResolver().query(uri, null,
							null, null, null);
					cursor.moveToFirst();
					String imagePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
					cursor.close();
					startPhotoZoom(Uri.fromFile(new File(imagePath)), 150);
				} else {
					startPhotoZoom(Uri.fromFile(fTmp), 150);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		// With return-data set, the crop returns its bitmap in the "data" extra. If the intent or
		// its extras are null, nothing is saved or uploaded.
		case CODE_ZOOM:
			if (data != null) {
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					Bitmap bmp = bundle.getParcelable("data");
					FileUtil.addBitmapToSDCardCache(bmp, fUpload);
					upload();
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Starts the crop action on the given image with a 1:1 aspect and a size by size output, for
	 * example 150 gives 150×150. Its result comes back to onActivityResult as CODE_ZOOM.
	 */
	private void startPhotoZoom(Uri data, int size) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(data, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", size);
		intent.putExtra("outputY", size);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, CODE_ZOOM);
	}

	/**
	 * Sends a request with no parameters. On success the app returns to the login screen; on
	 * failure it shows the error and the user stays here.
	 */
	private void logout() {
		RequestTask req = new RequestTask(ct, 10008,
				new RequestListener() {
					@Override
					public void responseResult(JSONObject jsonObject) {
						DueFunApp.getInstance().returnToLogin();
					}

					@Override
					public void responseException(String errorMessage) {
						ToastUtil.showMessage(ct, errorMessage);
					}
				}, true, null);
		req.execute();
	}

	/**
	 * Always sends both nickname and thumb. The name edit passes the current thumb and the avatar
	 * upload passes the current nickname, so neither field is lost. The cache changes only in the
	 * success callback.
	 */
	private void modifyMyInfo(final String nickname, final String thumb) {
		RequestTask req = new RequestTask(ct, 10028,
				new RequestListener() {
					@Override
					public void responseResult(JSONObject jsonObject) {
						// On success the screen leaves edit mode and the cache is updated before
						// the avatar reloads, because the URL is read from the cache.
						hideInput();
						tvUserName.setText(nickname);
						tvUserName.setVisibility(View.VISIBLE);
						etUserName.setVisibility(View.GONE);
						DueFunCache.getInstance().nickname = nickname;
						DueFunCache.getInstance().userThumb = thumb;
						ToastUtil.showMessage(ct, "修改成功");
						ImageUtils
								.getInstance()
								.SetImage(
										"http://api.example/"
												+ DueFunCache.getInstance().userThumb,
										ivHead,
										new DisplayImageOptions.Builder()
												.showImageOnLoading(
														R.drawable.ic_me_touxiang)
												.showImageForEmptyUri(
														R.drawable.ic_me_touxiang)
												.showImageOnFail(
														R.drawable.ic_me_touxiang)
												.considerExifParams(true)
												.cacheInMemory(false)
												.imageScaleType(
														ImageScaleType.IN_SAMPLE_INT)
												.displayer(
														new RoundedBitmapDisplayer(
																10)).build());
						// Tells other screens that show the avatar to refresh it.
						ct.sendBroadcast(new Intent(PubConstant.BC_HEAD_CHANGE));
					}

					@Override
					public void responseException(String errorMessage) {
						ToastUtil.showMessage(ct, errorMessage);
					}
				}, true, "正在提交修改");
		req.execute(new BasicNameValuePair("nickname", nickname),
				new BasicNameValuePair("thumb", thumb));
	}

	/**
	 * 上传文件
	 */
	public void upload() {
		// 显示对话框
		final ProgressBar pb = new ProgressBar(ct, null,
				android.R.attr.progressBarStyleHorizontal);
		// The bar's range is 0–100; a what == 0 message sets arg1 as the progress.
		pb.setMax(100);
		final AlertDialogEx dlg = new AlertDialogEx.Builder(ct)
				.setTitle("正在上传...").setMessage(pb)
				.setNegativeButton("取消", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// a hidden pb stops the handler's later steps
						pb.setVisibility(View.GONE);
					}
				}, true).create();
		dlg.show();

		// 执行上传
		Handler fileHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Message codes: what 0 reports progress in arg1, 1 carries the response as a JSON
				// string in obj, and any other value means failure.
				if (pb.getVisibility() == View.VISIBLE) {
					if (msg.what == 0) {
						pb.setProgress(msg.arg1);
					} else if (msg.what == 1) {
						dlg.dismiss();
						try {
							JSONObject json = new JSONObject((String) msg.obj);
							// A missing "state" reads as 0 and counts as failure; the "thumb" from
							// the response then becomes the stored avatar through modifyMyInfo.
							if (json.optInt("state", 0) == 1) {
								modifyMyInfo(DueFunCache.getInstance().nickname,
										json.optString("thumb"));
							} else {
								ToastUtil.showMessage(ct, "上传失败");
							}
						} catch (Exception e) {
							e.printStackTrace();
							ToastUtil.showMessage(ct, "上传失败");
						}
					} else {
						dlg.dismiss();
						ToastUtil.showMessage(ct, "上传失败");
					}
				}
				super.handleMessage(msg);
			}
		};
		// The no-argument Handler is bound to the thread that calls upload(), so progress and
		// result updates touch the views on that thread.
		FileUtil.upload(fileHandler, "http://api.example/mobile/upload.php",
				fUpload.getPath());
	}
}
