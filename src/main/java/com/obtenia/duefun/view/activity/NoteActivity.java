/*
 * Generic notice screen: it puts the "name" extra in the action bar as the title, shows the "img"
 * drawable as the image's background (pic_dese when absent), and sets the "msg" extra as the body
 * text.
 */
package com.obtenia.duefun.view.activity;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtenia.duefun.R;

public class NoteActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_note);

		String name = getIntent().getStringExtra("name");
		initActionBar(name, null);
		
		int imgId = getIntent().getIntExtra("img", R.drawable.pic_dese);
		ImageView iv = (ImageView) findViewById(R.id.note_iv);
		iv.setBackgroundResource(imgId);
		
		String msg = getIntent().getStringExtra("msg");
		TextView tv = (TextView) findViewById(R.id.note_tv);
		tv.setText(msg);
	}
}
