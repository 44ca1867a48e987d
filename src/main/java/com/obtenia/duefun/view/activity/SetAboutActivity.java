/*
 * Shows a static About screen: its layout under an action bar titled "关于我们".
 */
package com.obtenia.duefun.view.activity;

import android.os.Bundle;

import com.obtenia.duefun.R;

public class SetAboutActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_about);
		initActionBar("关于我们", null);
	}
}
