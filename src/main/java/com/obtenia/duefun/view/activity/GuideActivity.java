/*
 * Shows a four-page welcome pager on first launch, or goes straight to LoginActivity when the
 * SP_GUIDE_SHOWED flag is already set. Only the last page has a touch listener. On that page a
 * leftward drag of more than 5 px, or a near-still tap, saves the flag, opens the login screen and
 * finishes. isOut stops the release at the end of a drag from opening login a second time.
 * initView has to run before initDataAndViewPager, because the latter sets the adapter on mPager.
 */
package com.obtenia.duefun.view.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.obtenia.duefun.R;
import com.obtenia.duefun.db.DueFunSp;
import com.obtenia.duefun.utils.PubConstant;
import com.obtenia.duefun.view.adapter.ViewPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends BaseActivity {

	private List<View> viewlist = new ArrayList<View>();
	/**
	 * This is set once the drag branch has left, so the ACTION_UP check for the same gesture won't
	 * start LoginActivity again.
	 */
	private boolean isOut = false;
	private ViewPager mPager;
	private ImageView pageIcon01, pageIcon02, pageIcon03;

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.guide);
		
		// When the flag is set, the pager is never filled and the activity closes as soon as it
		// opens login.
		if(DueFunSp.getBoolean(PubConstant.SP_GUIDE_SHOWED, false)){//不是第一次登录
			startActivity(new Intent(ct, LoginActivity.class));
			finish();
		}else{
			// Order matters here: initDataAndViewPager dereferences mPager, which initView
			// assigns.
			initView();
			initDataAndViewPager();
		}
	}

	private void initDataAndViewPager() {
		//第一页
		View view0 = View.inflate(GuideActivity.this,
				R.layout.setup_guide_item_activity, null);
		// Every page uses the same item layout and differs only in its background drawable. Pages
		// appear in the order they are added to viewlist.
		View iv0 = view0.findViewById(R.id.setup_imageview);
		iv0.setBackgroundResource(R.drawable.pic_guide_01);
		viewlist.add(view0);
		//第二页
		View view1 = View.inflate(this, R.layout.setup_guide_item_activity, null);
		View iv1 = view1.findViewById(R.id.setup_imageview);
		iv1.setBackgroundResource(R.drawable.pic_guide_02);
		viewlist.add(view1);
		//第三页
		View view2 = View.inflate(this, R.layout.setup_guide_item_activity, null);
		View iv2 = view2.findViewById(R.id.setup_imageview);
		iv2.setBackgroundResource(R.drawable.pic_guide_03);
		viewlist.add(view2);
		//第四页
		View view3 = View.inflate(this, R.layout.setup_guide_item_activity, null);
		View iv3 = view3.findViewById(R.id.setup_imageview);
		iv3.setBackgroundResource(R.drawable.pic_guide_04);
		viewlist.add(view3);
		
		// 最后一页：向左滑动或点击进入登录界面
		view3.setOnTouchListener(new View.OnTouchListener() {
			private int lastX;
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Returning true on DOWN keeps the following MOVE and UP events coming to this
					// listener. lastX is the anchor for both distance checks.
					lastX = (int) event.getX();
					return true;

				case MotionEvent.ACTION_MOVE:
					int x1 = (int) event.getX();
					// lastX minus the current x being above 5 means a leftward move of over 5 px,
					// e.g. 300 to 290 gives 10 and leaves. Rightward moves give a negative
					// difference and never qualify.
					if (lastX - x1 > 5 && !isOut) {
						// 首次登陆的标志存到sp
						DueFunSp.putBoolean(PubConstant.SP_GUIDE_SHOWED, true);
						// 跳转到登陆界面
						Intent intent = new Intent(ct, LoginActivity.class);
						startActivity(intent);
						finish();
						isOut = true;
						return true;
					}
					// A move that doesn't qualify drops to the final return false.
					break;
				case MotionEvent.ACTION_UP:
					int x2 = (int) event.getX();
					// Less than 10 px of total travel in either direction counts as a tap, unless MOVE
					// has already left. For example, 300 to 295 qualifies.
					if (Math.abs(lastX - x2) < 10 && !isOut) {
						// 首次登陆的标志存到sp
						DueFunSp.putBoolean(PubConstant.SP_GUIDE_SHOWED, true);
						// 跳转到登陆界面
						Intent intent = new Intent(ct, LoginActivity.class);
						startActivity(intent);
						finish();
					}
					break;
				default:
					break;
				}
				return false;
			}
		});
		
		// The adapter gets the four pages built above, in the same order.
		mPager.setAdapter(new ViewPagerAdapter(GuideActivity.this, viewlist));
	}

	// 取控件
	private void initView() {
		// This must run before initDataAndViewPager, which calls setAdapter on this pager.
		mPager = (ViewPager) findViewById(R.id.guide_viewpager);
	}
}
