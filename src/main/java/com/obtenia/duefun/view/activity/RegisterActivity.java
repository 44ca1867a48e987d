/*
 * Serves both registration and password reset on one screen, chosen by the "type" extra. The user
 * first requests a verification code, which starts a countdown on the code label, and then submits
 * name, password and code. After a successful registration the credentials are saved and the
 * security-question screen opens. In reset mode a toast confirms the change and the screen closes.
 */
package com.obtenia.duefun.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obtenia.duefun.R;
import com.obtenia.duefun.db.DueFunSp;
import com.obtenia.duefun.net.RequestListener;
import com.obtenia.duefun.net.RequestTask;
import com.obtenia.duefun.utils.PubConstant;
import com.obtenia.duefun.utils.ToastUtil;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity {
	/**
	 * 1 means registration and any other value means reset; it also selects the request code and
	 * is sent as the "register" field.
	 */
	private int type;
	private EditText etName, etPwd, etPwdConfirm, etYzm;
	private TextView tvYzm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		
		type = getIntent().getIntExtra("type", 1);
		if(1 == type) {
			initActionBar("注册", null);
		} else {
			initActionBar("忘记密码", null);
		}
		
		etName = (EditText)findViewById(R.id.register_edt_name);
		etPwd = (EditText)findViewById(R.id.register_edt_pwd);
		etPwdConfirm = (EditText)findViewById(R.id.register_edt_pwd_confirm);
		etYzm = (EditText)findViewById(R.id.register_edt_yzm);
		tvYzm = (TextView)findViewById(R.id.register_tv_yzm);
		
		findViewById(R.id.register_btn_register).setOnClickListener(this);
		tvYzm.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch(v.getId()) {
		case R.id.register_tv_yzm:
			// The label equals the plain text only once the countdown has finished, so this check
			// blocks new code requests while it runs.
			if("获取验证码".equals(tvYzm.getText().toString().trim())) {
				getYzm();
			}
			break;
		case R.id.register_btn_register:
			register();
			break;
		default:
			break;
		}
	}
	
	private void getYzm() {
		String name = etName.getText().toString().trim();
		if("".equals(name)) {
			ToastUtil.showMessage(ct, "请输入用户名");
			showInput(etName);
		} else {
			RequestTask req = new RequestTask(ct, 10009, new RequestListener() {
				
				@Override
				public void responseResult(JSONObject result) {
					ToastUtil.showMessage(ct, "验证码已下发，请查收");
					// Starts the countdown at 59 seconds; the label counts down once a second and
					// goes back to the plain text after message 0.
					handler.sendEmptyMessage(59);
				}
				
				@Override
				public void responseException(String error) {
					ToastUtil.showMessage(ct, error);
				}
			}, true, "正在获取验证码，请稍候...");
			req.execute(new BasicNameValuePair("username", name), new BasicNameValuePair("register", String.valueOf(type)));
		}
	}
	
	// Counts down the seconds until a new verification code may be requested
	private Handler handler = new Handler() {
		public void dispatchMessage(Message msg) {
			// Each message carries the seconds left in what, e.g. 59 shows 59s and posts 58 a
			// second later, down to 0, which restores the label.
			if(msg.what > 0) {
				tvYzm.setText("获取验证码(" + msg.what + "s)");
				handler.sendEmptyMessageDelayed(msg.what - 1, 1000);
			} else {
				tvYzm.setText("获取验证码");
			}
		};
	};
	
	private void register() {
		String name = etName.getText().toString().trim();
		String pwd = etPwd.getText().toString().trim();
		String confirmPwd = etPwdConfirm.getText().toString().trim();
		String yzm = etYzm.getText().toString().trim();
		
		if("".equals(name)) {
			ToastUtil.showMessage(ct, "请输入用户名");
			showInput(etName);
		} else if("".equals(pwd)) {
			ToastUtil.showMessage(ct, "请输入密码");
			showInput(etPwd);
		} else if("".equals(confirmPwd)) {
			ToastUtil.showMessage(ct, "请再次输入密码");
			showInput(etPwdConfirm);
		} else if(!confirmPwd.equals(pwd)) {
			ToastUtil.showMessage(ct, "两次密码不符");
			showInput(etPwd);
		} else if("".equals(yzm)) {
			ToastUtil.showMessage(ct, "请输入验证码");
			showInput(etYzm);
		} else {
			// The request code depends on the mode: 10005 for registration (type 1) and 10004 for
			// a reset opened from settings (type 0).
			RequestTask req = new RequestTask(ct, type + 10004, new RequestListener() {
				
				@Override
				public void responseResult(JSONObject result) {
					if(1 == type) {
						// Reads the fields again when the response arrives and stores them as the
						// saved login name and password.
						DueFunSp.putString(PubConstant.SP_LOGIN_NAME, etName.getText().toString().trim());
						DueFunSp.putString(PubConstant.SP_LOGIN_PWD, etPwd.getText().toString().trim());
						DueFunSp.putBoolean(PubConstant.SP_REGISTER, true);
						startActivity(new Intent(ct, PwdQuestionActivity.class));
					} else {
						ToastUtil.showMessage(ct, "设置成功");
					}
					finish();
				}
				
				@Override
				public void responseException(String error) {
					ToastUtil.showMessage(ct, error);
				}
			}, true, "正在提交，请稍候...");
			req.execute(new BasicNameValuePair("username", name), new BasicNameValuePair("password", pwd), new BasicNameValuePair("yzm", yzm));
		}
	}

}
