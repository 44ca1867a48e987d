/*
 * Confirms a submitted application. It shows a fixed review notice and a button labelled with the
 * phone extra. Tapping the button opens a dialog, and confirming it starts a call to that number.
 */
package com.obtenia.duefun.view.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obtenia.duefun.R;
import com.obtenia.duefun.view.widget.AlertDialogEx;

public class AuthResultActivity extends BaseActivity {
	private TextView atResult;
	private Button abAction;
	
	private String phone;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_auth_result);
		
		initActionBar("提交成功", null);
		
		atResult = (TextView) findViewById(R.id.auth_text_result);
		abAction = (Button) findViewById(R.id.auth_btn_action);
		
		atResult.setText("您好！我们将会在3个工作日内为您进行审核认证，请你耐心等待！感谢您对一路向嗨的大力支持！");
		
		// Both form activities put this extra, falling back to a default number when the server
		// sends none.
		phone = getIntent().getStringExtra("phone");
		abAction.setText("客服电话：" + phone);
		abAction.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		
		switch (v.getId()) {
			case R.id.auth_btn_action:
				new AlertDialogEx.Builder(ct)
				.setMessage("是否现在拨打：" + phone)
				.setPositiveButton("拨打", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Dashes are stripped, so "400-555-0100" becomes "tel:4005550100".
						// ACTION_CALL dials directly and needs the CALL_PHONE permission.
						ct.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone.replace("-", ""))));
					}
					
				}, true).setNegativeButton("取消", null, true).show();
				break;
		}
	}
}
