/*
 * A menu dialog anchored to the bottom of the screen, built by its nested Builder. The constructor
 * sets up a full-screen window and makes the background and the cancel row close the dialog.
 * create() inflates one row per item string into the list container. Tapping a row dismisses the
 * dialog and then passes that row's index to a DialogInterface listener.
 */
package com.obtenia.duefun.view.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtenia.duefun.R;

/**
 * 底部弹出的菜单，最后一行是“取消”
 * 点击某一项后先关闭自己，再把下标回调给 listener。
 */
public class MenuDialog extends Dialog {

	public MenuDialog(Context context) {
		super(context, R.style.contact_dailog_style);
		setContentView(R.layout.menu_dialog);
		Window window = getWindow();
		window.setGravity(Gravity.BOTTOM);
		// The window fills the screen, so the lo_bg layer covers everything outside the menu and
		// catches taps there.
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// 点击空白处或“取消”关闭
		View.OnClickListener close = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		};
		findViewById(R.id.lo_bg).setOnClickListener(close);
		findViewById(R.id.tv_cancel).setOnClickListener(close);
	}

	public static class Builder {
		private Context ct;
		private String[] items;
		private DialogInterface.OnClickListener listener;

		public Builder(Context ct) {
			this.ct = ct;
		}

		public Builder setItems(String[] items, DialogInterface.OnClickListener listener) {
			this.items = items;
			this.listener = listener;
			return this;
		}

		public MenuDialog create() {
			final MenuDialog dlg = new MenuDialog(ct);
			LinearLayout loItems = (LinearLayout) dlg.findViewById(R.id.list_item);
			LayoutInflater inflater = LayoutInflater.from(ct);
			// A null item array gives a menu that has only the cancel row.
			int n = items == null ? 0 : items.length;
			for (int i = 0; i < n; i++) {
				// Inflating with the parent but attachToRoot false keeps the row's XML layout
				// params; the row is added explicitly at the end of the loop.
				View row = inflater.inflate(R.layout.menu_item, loItems, false);
				TextView tv = (TextView) row.findViewById(R.id.tv_content);
				tv.setText(items[i]);
				// 最后一项不要分割线
				row.findViewById(R.id.tv_line).setVisibility(i == n - 1 ? View.GONE : View.VISIBLE);
				// Each listener captures its own final copy of the index. Example: three items
				// give indexes 0, 1 and 2, and only row 2 hides its divider.
				final int which = i;
				tv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dlg.dismiss();
						// Closing through the background or the cancel row never calls this
						// listener.
						if (listener != null) {
							listener.onClick(dlg, which);
						}
					}
				});
				loItems.addView(row);
			}
			return dlg;
		}

		public MenuDialog show() {
			MenuDialog dlg = create();
			dlg.show();
			return dlg;
		}
	}
}
