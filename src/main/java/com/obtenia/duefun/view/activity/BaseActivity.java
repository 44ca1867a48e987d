/*
 * Base for the app's activities. It registers each activity with the app's activity list for its
 * lifetime, forces portrait, starts with the keyboard hidden and exposes the activity as ct. It
 * also drives a shared action bar found by view id. Subclasses call initActionBar after
 * setContentView and call super.onClick so the back area finishes the screen. finish hides the
 * keyboard before closing.
 */
package com.obtenia.duefun.view.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtenia.duefun.DueFunApp;
import com.obtenia.duefun.R;

/**
 * 基类
 * 
 */
public class BaseActivity extends Activity implements View.OnClickListener{
	/**
	 * Assigned in onCreate before super.onCreate, so subclasses can use it right after calling
	 * super.
	 */
	protected Context ct;
	
	// actionBar
	private View layoutBack;
	private TextView tvTitle;
	private View layoutRight;
	private TextView tvRight;
	private ImageView ivRight;
	/**
	 * False when the layout has no action bar title view; setTitle and setRight then do nothing.
	 */
	private boolean hasActionBar;		// 设置了actionbar
	protected BroadcastReceiver receiver;	// a subclass's receiver, unregistered in onDestroy
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		DueFunApp.getInstance().addActivity(this);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//屏蔽横屏，设置竖屏
		
		ct = this;	
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onDestroy() {
		DueFunApp.getInstance().removeActivity(this);
		// Only unregisters. The subclass must have registered this receiver on the activity, or
		// unregisterReceiver throws IllegalArgumentException.
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		// Only the back area is handled here. setRight also routes the right area's clicks to this
		// method, so subclasses must handle action_bar_layout_right themselves.
		switch (v.getId()) {
			case R.id.action_bar_layout_left:
				finish();
				break;
		}
	}
	
	/**
	 * 初始化标题栏
	 */
	protected boolean initActionBar(String title, String rightMenu) {
		// The title view's presence decides everything. Called before setContentView, this finds
		// nothing and the bar is treated as absent.
		hasActionBar = findViewById(R.id.action_bar_tv_title) != null;
		if (hasActionBar) {
			layoutBack = findViewById(R.id.action_bar_layout_left);
			tvTitle = (TextView) findViewById(R.id.action_bar_tv_title);
			layoutRight = findViewById(R.id.action_bar_layout_right);
			tvRight = (TextView) findViewById(R.id.action_bar_tv_right);
			ivRight = (ImageView) findViewById(R.id.action_bar_iv_right);
	
			layoutBack.setOnClickListener(this);
	
			// The right area stays hidden unless rightMenu or a later setRight call shows it.
			layoutRight.setVisibility(View.GONE);	// 先隐藏
			
			if (title != null) {
				tvTitle.setText(title);
			}
			
			if(rightMenu != null) {
				setRight(rightMenu);
			}
		}
		
		return hasActionBar;
	}

	/**
	 * 设置标题栏文字
	 */
	protected void setTitle(String title){
		// A String argument selects this overload over Activity.setTitle(CharSequence).
		if(hasActionBar){
			tvTitle.setText(title);
		}
	}
	
	/**
	 * 显示标题栏右侧区域【文字】
	 */
	protected void setRight(String text) {
		if(hasActionBar) {
			layoutRight.setVisibility(View.VISIBLE);
			tvRight.setText(text);
			tvRight.setVisibility(View.VISIBLE);
			ivRight.setVisibility(View.GONE);
			
			layoutRight.setOnClickListener(this);
		}
	}
	
	/**
	 * 显示标题栏右侧区域【文字+图片】
	 */
	protected void setRight(String text, int imgId) {
		// Same as the text-only variant, but it also shows the icon from imgId.
		if(hasActionBar) {
			layoutRight.setVisibility(View.VISIBLE);
			tvRight.setText(text);
			tvRight.setVisibility(View.VISIBLE);
			ivRight.setVisibility(View.VISIBLE);
			ivRight.setImageResource(imgId);
			
			layoutRight.setOnClickListener(this);
		}
	}
	
	@Override
	public void finish() {
		// Runs before super.finish, while the focused view still has a window token to hide the
		// keyboard from.
		hideInput();
		super.finish();
		System.gc();
	}
	
	public void showInput(EditText et) {
		et.requestFocus();
		
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(et, -1);
	}
	
	protected void hideInput() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
		  
        // If nothing has focus, no keyboard is hidden.
        View v = getCurrentFocus();       //得到当前界面的焦点控件
        if( v != null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0); //隐藏键盘
        }
	}
}
