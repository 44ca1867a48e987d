package com.obtenia.duefun.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.obtenia.duefun.R;
import com.obtenia.duefun.net.RequestListener;
import com.obtenia.duefun.net.RequestTask;
import com.obtenia.duefun.utils.ToastUtil;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 修改密码：原密码 + 新密码（两次），cmd 10010
 */
public class SetSdpwdActivity extends BaseActivity {

	private EditText etOldPwd, etPwd, etPwdConfirm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_sdpwd);
		initActionBar("修改密码", null);

		etOldPwd = (EditText) findViewById(R.id.set_edit_oldpwd);
		etPwd = (EditText) findViewById(R.id.set_edit_pwd);
		etPwdConfirm = (EditText) findViewById(R.id.set_edit_submitpwd);
		findViewById(R.id.set_btn_submit).setOnClickListener(this);
		findViewById(R.id.set_layout_forgetpwd).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.set_btn_submit:
			submit();
			break;
		case R.id.set_layout_forgetpwd:
			startActivity(new Intent(ct, ForgetPwdActivity.class));
			break;
		}
	}

	private void submit() {
		String oldPwd = etOldPwd.getText().toString();
		String pwd = etPwd.getText().toString();
		String pwdConfirm = etPwdConfirm.getText().toString();
		if ("".equals(oldPwd)) {
			ToastUtil.showMessage(ct, "请输入原密码");
			return;
		}
		if ("".equals(pwd)) {
			ToastUtil.showMessage(ct, "请输入新密码");
			return;
		}
		if (!pwd.equals(pwdConfirm)) {
			ToastUtil.showMessage(ct, "密码和第一次输入不一致");
			return;
		}

		RequestTask req = new RequestTask(ct, 10010, new RequestListener() {
			@Override
			public void responseResult(JSONObject result) {
				ToastUtil.showMessage(ct, "密码修改成功");
				finish();
			}

			@Override
			public void responseException(String errorMessage) {
				ToastUtil.showMessage(ct, errorMessage);
			}
		}, true, null);
		req.execute(new BasicNameValuePair("oldPassword", oldPwd), new BasicNameValuePair("password", pwd));
	}
}
