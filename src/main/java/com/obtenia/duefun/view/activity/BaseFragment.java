/*
 * Base for support-library fragments. Subclasses call init with their inflated view to store it
 * and the host activity as ct. showInput, hideInput and the receiver cleanup in onDestroyView all
 * depend on that.
 */
package com.obtenia.duefun.view.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Fragment基类
 * 
 */
public class BaseFragment extends Fragment implements View.OnClickListener {
	protected View contentView;
	protected Context ct;
	protected BroadcastReceiver receiver;	// registered on ct by a subclass's view, unregistered with it
	
	protected void init(View v) {
		contentView = v;
		// ct is null until init runs, and getActivity returns null if the fragment is not
		// attached.
		ct = getActivity();
	}

	@Override
	public void onDestroyView() {
		if (receiver != null) {
			// Uses ct, so init must have run before any receiver is set.
			ct.unregisterReceiver(receiver);
		}
		super.onDestroyView();
	}

	/**
	 * Empty by default; subclasses that register this fragment as a click listener override it.
	 */
	@Override
	public void onClick(View v) {
	}
	
	public void showInput(EditText et) {
		et.requestFocus();
        InputMethodManager imm = (InputMethodManager)ct.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(et,InputMethodManager.SHOW_IMPLICIT);
	}
	
	protected void hideInput() {
		InputMethodManager imm = (InputMethodManager) ct.getSystemService(Context.INPUT_METHOD_SERVICE);
		View v = getActivity().getCurrentFocus();       //得到当前界面的焦点控件
        if( v != null) {
            // HIDE_IMPLICIT_ONLY hides the keyboard only if it was shown implicitly, as by
            // showInput's SHOW_IMPLICIT. A keyboard the user opened explicitly stays open.
            imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY); //隐藏键盘
        }
	}
}
