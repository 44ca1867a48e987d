/*
 * A centred waiting dialog with a rotating image and a line of text. show starts the rotate_circle
 * animation after the window appears, and dismiss clears it before closing, so the animation runs
 * only while the dialog is open. createDialog sets whether Back cancels the dialog; a tap outside
 * never cancels it.
 */
package com.obtenia.duefun.view.widget;

import android.app.Dialog;
import android.content.Context;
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

	public ProgressDialog(Context context) {
		super(context, R.style.progressDialog);
		setContentView(R.layout.progress_dialog);
		getWindow().setGravity(Gravity.CENTER);
	}

	/**
	 * @param task 发起等待的请求
	 * @param cancelable Back 键能否取消
	 */
	public static ProgressDialog createDialog(Context ct, RequestTask task, boolean cancelable) {
		ProgressDialog dlg = new ProgressDialog(ct);
		dlg.setCancelable(cancelable);
		dlg.setCanceledOnTouchOutside(false);
		return dlg;
	}

	/**
	 * Can be called before show because the content view is set in the constructor.
	 */
	public void setMessage(String msg) {
		((TextView) findViewById(R.id.id_tv_loadingmsg)).setText(msg);
	}

	@Override
	public void show() {
		super.show();
		ImageView iv = (ImageView) findViewById(R.id.loadingImageView);
		// A new animation is loaded on every show, so calling show again restarts the spin from
		// the beginning.
		iv.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.rotate_circle));
	}

	@Override
	public void dismiss() {
		ImageView iv = (ImageView) findViewById(R.id.loadingImageView);
		if (iv != null) {
			iv.clearAnimation();
		}
		super.dismiss();
	}
}
