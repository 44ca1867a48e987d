/*
 * Lets the user set a new password after the forgot-password step. onCreate binds the two password
 * fields and the confirm button. onClick checks that the two entries match, then submits request
 * 10007 with the "username" extra from the launching intent and the new password. On success it
 * shows a message and returns to login through the app instance; on failure it shows the message
 * that comes back.
 */
package com.obtenia.duefun.view.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.obtenia.duefun.DueFunApp;
import com.obtenia.duefun.R;
import com.obtenia.duefun.net.RequestListener;
import com.obtenia.duefun.net.RequestTask;
import com.obtenia.duefun.utils.ToastUtil;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 重置密码Activity
 */
public class ResetPwdActivity extends BaseActivity{

	/**
	 * The new password is compared between these fields, then sent with the account name from
	 * ForgetPwdActivity.
	 */
	private EditText etPwd, etPwdConfirm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset_pwd);
		initActionBar("忘记密码", null);
		// 控件初始化
		etPwd = (EditText) findViewById(R.id.reset_pwd_edt_pwd);
		etPwdConfirm = (EditText) findViewById(R.id.reset_pwd_edt_pwd_confirm);
		findViewById(R.id.reset_pwd_btn_ok).setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		// 确认重置
		case R.id.reset_pwd_btn_ok:
			String pwd = etPwd.getText().toString();
			String pwdConfirm = etPwdConfirm.getText().toString();
			// Only equality is checked, so two empty fields count as matching.
			if (!pwd.equals(pwdConfirm)) {
				// Returning here sends nothing and leaves both fields as typed, so the user can
				// correct them.
				ToastUtil.showMessage(ct, "密码和第一次输入不一致");
				return;
			}
			RequestTask req = new RequestTask(ct, 10007, new RequestListener() {
				@Override
				public void responseResult(JSONObject result) {
					ToastUtil.showMessage(ct, "设置成功");
					// 跳转到登录
					DueFunApp.getInstance().returnToLogin();
				}

				@Override
				public void responseException(String msg) {
					ToastUtil.showMessage(ct, msg);
				}
			}, true, "正在提交，请稍候...");
			// The username extra is read at click time; if the launching intent has no such extra,
			// getStringExtra returns null and the pair carries null.
			req.execute(new BasicNameValuePair("username", getIntent().getStringExtra("username")),
					new BasicNameValuePair("password", pwd));
			break;
		default:
			break;
		}
	}

}
