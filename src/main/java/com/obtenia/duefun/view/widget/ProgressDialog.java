package com.obtenia.duefun.view.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtenia.duefun.R;
import com.obtenia.duefun.net.RequestTask;

/**
 * 网络请求时的等待框（转圈图片 + 文字）
 */
public class ProgressDialog extends Dialog {

	private Context ct;

	public ProgressDialog(Context context) {
		super(context, R.style.progressDialog);
		this.ct = context;
		setContentView(R.layout.progress_dialog);
		getWindow().setGravity(Gravity.CENTER);
	}

	/**
	 * @param task 可取消时，取消对话框也会取消这个请求
	 * @param cancelable Back 键能否取消
	 */
	public static ProgressDialog createDialog(Context ct, final RequestTask task, boolean cancelable) {
		ProgressDialog dlg = new ProgressDialog(ct);
		dlg.setCancelable(cancelable);
		dlg.setCanceledOnTouchOutside(false);
		if (cancelable && task != null) {
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					task.cancel(true);
				}
			});
		}
		return dlg;
	}

	public void setMessage(String msg) {
		TextView tv = (TextView) findViewById(R.id.id_tv_loadingmsg);
		if (tv != null) {
			tv.setText(msg);
		}
	}

	@Override
	public void show() {
		// 页面已关闭时不再弹出
		if (ct instanceof Activity && ((Activity) ct).isFinishing()) {
			return;
		}
		super.show();
		ImageView iv = (ImageView) findViewById(R.id.loadingImageView);
		iv.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.rotate_circle));
	}

	@Override
	public void dismiss() {
		ImageView iv = (ImageView) findViewById(R.id.loadingImageView);
		if (iv != null) {
			iv.clearAnimation();
		}
		try {
			super.dismiss();
		} catch (Exception e) {
			// 窗口已随页面销毁
			e.printStackTrace();
		}
	}
}
