/*
 * Shows toasts through one static Toast, cancelling any toast still on screen so that rapid
 * messages replace each other instead of queuing.
 */
package com.obtenia.duefun.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.obtenia.duefun.R;

public class ToastUtil {
	private static Toast mToast;

	public static void showMessage(Context context,String message,int mDuration) {
		if(mToast!=null){
			mToast.cancel();
		}
		// mDuration goes straight to Toast.makeText, so it takes Toast.LENGTH_SHORT or
		// LENGTH_LONG.
		mToast = Toast.makeText(context, message, mDuration);
		mToast.show();
	}
	
	// Toast屏幕最中间。自定义布局
	public static void showMessage(Context context, String message) {
		if(mToast!=null){
			mToast.cancel();
		}
		// dlg_toast must contain toast_tv. This variant is centred and always short.
		View view = View.inflate(context, R.layout.dlg_toast, null);
		TextView textView = (TextView) view.findViewById(R.id.toast_tv);
		mToast = new Toast(context);
		mToast.setGravity(Gravity.CENTER, 0, 0);
		mToast.setView(view);
		textView.setText(message);
		mToast.setDuration(Toast.LENGTH_SHORT);
		mToast.show();
	}
}
