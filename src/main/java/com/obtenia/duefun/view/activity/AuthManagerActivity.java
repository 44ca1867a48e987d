/*
 * Collects a manager's certification request: the person's name and phone, and the company's full
 * name, short name and front-desk phone. Fields are checked in form order, and the first blank one
 * is reported. A complete form is posted as a RequestTask with code 10041. On success it opens
 * AuthResultActivity with the returned service phone and finishes, and errors appear as a toast.
 */
package com.obtenia.duefun.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.obtenia.duefun.R;
import com.obtenia.duefun.net.RequestListener;
import com.obtenia.duefun.net.RequestTask;
import com.obtenia.duefun.utils.ToastUtil;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 经理认证
 * 
 */
public class AuthManagerActivity extends BaseActivity {
	private EditText aeSname;
	private EditText aePhone;
	private EditText aeFirmname;
	private EditText aeFsname;
	private EditText aeFrontphone;
	private Button abApply;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_auth_manager);
		
		initActionBar("经理认证", null);
		
		aeSname = (EditText) findViewById(R.id.auth_edit_sname);
		aePhone = (EditText) findViewById(R.id.auth_edit_phone);
		aeFirmname = (EditText) findViewById(R.id.auth_edit_firmname);
		aeFsname = (EditText) findViewById(R.id.auth_edit_fsname);
		aeFrontphone = (EditText) findViewById(R.id.auth_edit_frontphone);
		abApply = (Button) findViewById(R.id.auth_btn_apply);
		
		// Clicks go to this activity's onClick, which first runs BaseActivity's back handling.
		abApply.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		
		switch (v.getId()) {
			case R.id.auth_btn_apply:
				submit();
				break;
		}
	}
	
	/**
	 * 提交申请
	 */
	private void submit() {
		// Every field is trimmed before checking, so whitespace alone fails validation.
		final String name = aeSname.getText().toString().trim();
		final String phone = aePhone.getText().toString().trim();
		final String hotelFullName = aeFirmname.getText().toString().trim();
		final String hotelName = aeFsname.getText().toString().trim();
		final String hotelPhone = aeFrontphone.getText().toString().trim();
		
		// For example, with only the short name blank, the first three checks pass and the
		// short-name prompt shows with focus on aeFsname.
		if("".equals(name)) {
			ToastUtil.showMessage(ct, "请输入您在贵公司的称呼");
			showInput(aeSname);
		} else if("".equals(phone)) {
			ToastUtil.showMessage(ct, "请输入您的手机号码");
			showInput(aePhone);
		} else if("".equals(hotelFullName)) {
			ToastUtil.showMessage(ct, "请输入贵公司执照上的全称");
			showInput(aeFirmname);
		} else if("".equals(hotelName)) {
			ToastUtil.showMessage(ct, "请输入贵公司的简称");
			showInput(aeFsname);
		} else if("".equals(hotelPhone)) {
			ToastUtil.showMessage(ct, "请输入贵公司的前台电话号码");
			showInput(aeFrontphone);
		} else {
			RequestTask req = new RequestTask(ct, 10041, new RequestListener() {

				@Override
				public void responseResult(JSONObject jsonObject) {
					Intent it = new Intent(ct, AuthResultActivity.class);
					// Falls back to a fixed number when servicePhone is absent, so the result
					// screen always gets a phone extra.
					it.putExtra("phone", jsonObject.optString("servicePhone", "400-555-0100"));
					ct.startActivity(it);
					
					// Removes the form from the back stack once the request has succeeded.
					finish();
				}

				@Override
				public void responseException(String err) {
					ToastUtil.showMessage(ct, err);
				}
				
			}, true, null);
			
			// The field names differ from the business form (hotelFullName, hotelName), and the
			// server reads these keys.
			req.execute(new BasicNameValuePair("name", name),
					new BasicNameValuePair("phone", phone),
					new BasicNameValuePair("hotelFullName", hotelFullName),
					new BasicNameValuePair("hotelName", hotelName),
					new BasicNameValuePair("hotelPhone", hotelPhone));
		}
	}
}
