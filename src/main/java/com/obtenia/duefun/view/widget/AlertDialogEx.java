/*
 * A modal dialog with an optional title, message text, custom view and up to two buttons, built by
 * the nested Builder. The Builder only stores settings. create() builds the dialog from
 * alert_dialog_ex and shows or hides each section depending on what was set, and show() calls
 * create() and then displays the result. A button click can dismiss the dialog before it runs the
 * caller's listener.
 */
package com.obtenia.duefun.view.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtenia.duefun.R;

/**
 * 自定义提示框
 * Back 键和点击外部都不会关闭它（试用期提示依赖这一点），只能通过按钮关闭。
 */
public class AlertDialogEx extends Dialog {

	public AlertDialogEx(Context context) {
		// The content view is set here, so the views that create() looks up exist as soon as the
		// dialog is constructed.
		super(context, R.style.contact_dailog_style);
		setContentView(R.layout.alert_dialog_ex);
		setCancelable(false);
		setCanceledOnTouchOutside(false);
	}

	public static class Builder {
		private Context ct;
		private String title;
		private String message;
		private View view;
		private String positiveText;
		private View.OnClickListener positiveListener;
		private boolean positiveDismiss = true;
		private String negativeText;
		private View.OnClickListener negativeListener;
		private boolean negativeDismiss = true;

		public Builder(Context ct) {
			this.ct = ct;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		/** 自定义内容（如 WheelView、ProgressBar） */
		public Builder setMessage(View view) {
			this.view = view;
			return this;
		}

		/** dismiss: 点击后是否关闭对话框 */
		public Builder setPositiveButton(String text, View.OnClickListener listener, boolean dismiss) {
			this.positiveText = text;
			this.positiveListener = listener;
			this.positiveDismiss = dismiss;
			return this;
		}

		public Builder setNegativeButton(String text, View.OnClickListener listener, boolean dismiss) {
			this.negativeText = text;
			this.negativeListener = listener;
			this.negativeDismiss = dismiss;
			return this;
		}

		/**
		 * Each call builds a new dialog from the stored settings, so one Builder can produce
		 * several dialogs. A custom view can belong to only one of them at a time.
		 */
		public AlertDialogEx create() {
			final AlertDialogEx dlg = new AlertDialogEx(ct);

			// 标题
			TextView tvTitle = (TextView) dlg.findViewById(R.id.tv_title);
			// Only null hides the title row; an empty string still shows it.
			if (title != null) {
				tvTitle.setText(title);
				dlg.findViewById(R.id.lo_title).setVisibility(View.VISIBLE);
			} else {
				dlg.findViewById(R.id.lo_title).setVisibility(View.GONE);
			}

			// 内容：文字和/或自定义 view
			TextView tvMsg = (TextView) dlg.findViewById(R.id.tv_msg);
			// Text and custom view are independent: both can be shown, or neither.
			if (message != null) {
				tvMsg.setText(message);
				tvMsg.setVisibility(View.VISIBLE);
			} else {
				tvMsg.setVisibility(View.GONE);
			}
			LinearLayout loView = (LinearLayout) dlg.findViewById(R.id.lo_view);
			if (view != null) {
				// A view can have only one parent, so it is first detached from its previous
				// parent, which may be a dialog this Builder created earlier.
				if (view.getParent() instanceof ViewGroup) {
					((ViewGroup) view.getParent()).removeView(view);
				}
				loView.addView(view);
				loView.setVisibility(View.VISIBLE);
			} else {
				loView.setVisibility(View.GONE);
			}

			// 按钮：没设置文字的按钮不显示
			boolean hasBtn = bindButton(dlg, (Button) dlg.findViewById(R.id.btn_positive),
					positiveText, positiveListener, positiveDismiss);
			// Uses |= rather than || so the negative button is always bound, even when the
			// positive one has already returned true.
			hasBtn |= bindButton(dlg, (Button) dlg.findViewById(R.id.btn_negative),
					negativeText, negativeListener, negativeDismiss);
			// With no text on either button, the whole button bar is hidden.
			dlg.findViewById(R.id.lo_btn).setVisibility(hasBtn ? View.VISIBLE : View.GONE);
			return dlg;
		}

		/** 创建并显示 */
		public AlertDialogEx show() {
			AlertDialogEx dlg = create();
			dlg.show();
			return dlg;
		}

		private boolean bindButton(final AlertDialogEx dlg, Button btn, String text,
				final View.OnClickListener listener, final boolean dismiss) {
			// Only null means "no button"; an empty string still shows an empty button.
			if (text == null) {
				btn.setVisibility(View.GONE);
				return false;
			}
			btn.setText(text);
			btn.setVisibility(View.VISIBLE);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// When dismiss is true, the dialog is dismissed before the listener runs. When
					// dismiss is false, the dialog stays open and the listener decides whether to
					// close it.
					if (dismiss) {
						dlg.dismiss();
					}
					if (listener != null) {
						listener.onClick(v);
					}
				}
			});
			return true;
		}
	}
}
