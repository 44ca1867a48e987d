/*
 * Lets a business apply to join. It reads five form fields, checks that none is empty, and posts
 * them as a RequestTask with code 10042. On success it opens AuthResultActivity with the service
 * phone and closes itself. ct, initActionBar, showInput and the back-button handling come from
 * BaseActivity.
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
 * 商家申请入驻
 * 
 */
public class AuthBussinessActivity extends BaseActivity {
	private EditText aeFirmname;
	private EditText aeFirmclass;
	private EditText aeFirmcity;
	private EditText aeFrontphone;
	private EditText aePhone;
	private Button abApply;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_auth_bussiness);
		
		initActionBar("商家申请入驻", null);
		
		aeFirmname = (EditText) findViewById(R.id.auth_edit_firmname);
		aeFirmclass = (EditText) findViewById(R.id.auth_edit_firmclass);
		aeFirmcity = (EditText) findViewById(R.id.auth_edit_firmcity);
		aeFrontphone = (EditText) findViewById(R.id.auth_edit_frontphone);
		aePhone = (EditText) findViewById(R.id.auth_edit_phone);
		abApply = (Button) findViewById(R.id.auth_btn_apply);
		
		// The activity is the listener, so the click reaches onClick below.
		abApply.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		// Lets the base class handle the action bar's back area before the apply button is
		// checked.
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
		// Each value is trimmed, so a field holding only spaces counts as empty.
		final String name = aeFirmname.getText().toString().trim();
		final String category = aeFirmclass.getText().toString().trim();
		final String city = aeFirmcity.getText().toString().trim();
		final String hotelPhone = aeFrontphone.getText().toString().trim();
		final String phone = aePhone.getText().toString().trim();
		
		// Only the first empty field in form order is reported. For example, with name and city
		// both blank, only the name message shows and focus goes to the name field.
		if("".equals(name)) {
			ToastUtil.showMessage(ct, "请输入企业名称");
			showInput(aeFirmname);
		} else if("".equals(category)) {
			ToastUtil.showMessage(ct, "请输入企业分类");
			showInput(aeFirmclass);
		} else if("".equals(city)) {
			ToastUtil.showMessage(ct, "请输入所在城市");
			showInput(aeFirmcity);
		} else if("".equals(hotelPhone)) {
			ToastUtil.showMessage(ct, "请输入公司前台电话");
			showInput(aeFrontphone);
		} else if("".equals(phone)) {
			ToastUtil.showMessage(ct, "请输入手机号码");
			showInput(aePhone);
		} else {
			RequestTask req = new RequestTask(ct, 10042, new RequestListener() {

				@Override
				public void responseResult(JSONObject jsonObject) {
					Intent it = new Intent(ct, AuthResultActivity.class);
					// If the response has no servicePhone, the literal default number is passed on
					// instead.
					it.putExtra("phone", jsonObject.optString("servicePhone", "400-555-0100"));
					ct.startActivity(it);
					
					// Finishing here means Back on the result screen skips this form.
					finish();
				}

				@Override
				public void responseException(String err) {
					ToastUtil.showMessage(ct, err);
				}
				
			}, true, null);
			
			// These parameter names are what the request sends to the server, so renaming them
			// changes the request.
			req.execute(new BasicNameValuePair("name", name),
					new BasicNameValuePair("category", category),
					new BasicNameValuePair("city", city),
					new BasicNameValuePair("hotelPhone", hotelPhone),
					new BasicNameValuePair("phone", phone));
		}
	}
}
