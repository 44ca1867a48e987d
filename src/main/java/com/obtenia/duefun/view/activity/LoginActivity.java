/*
 * Login screen that checks the typed name and password, sends them with the app version and device
 * model as request 10001, and copies the user profile from the reply into the DueFunCache
 * singleton. After success it either opens the main screen or, when the server reports a newer
 * version, asks whether to download it first. The last login name is kept in DueFunSp. When the
 * register screen sets SP_REGISTER, the next onResume fills in the saved credentials and logs in
 * automatically.
 */
package com.obtenia.duefun.view.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.obtenia.duefun.R;
import com.obtenia.duefun.db.DueFunCache;
import com.obtenia.duefun.db.DueFunSp;
import com.obtenia.duefun.net.RequestListener;
import com.obtenia.duefun.net.RequestTask;
import com.obtenia.duefun.utils.FilePathUtils;
import com.obtenia.duefun.utils.FileUtil;
import com.obtenia.duefun.utils.PubConstant;
import com.obtenia.duefun.utils.PubUtils;
import com.obtenia.duefun.utils.ToastUtil;
import com.obtenia.duefun.view.widget.AlertDialogEx;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

public class LoginActivity extends BaseActivity {

	private EditText etName;
	private EditText etPwd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		initActionBar("", null);
		etName = (EditText) findViewById(R.id.login_edt_name);
		etPwd = (EditText) findViewById(R.id.login_edt_pwd);
		findViewById(R.id.login_tv_forget).setOnClickListener(this);
		findViewById(R.id.login_btn_login).setOnClickListener(this);
		findViewById(R.id.login_tv_register).setOnClickListener(this);
		// Only the name is restored on launch; the password field starts empty.
		etName.setText(DueFunSp.getString(PubConstant.SP_LOGIN_NAME, ""));
	}

	@Override
	protected void onResume() {
		// Every return to this screen marks the cached user as signed out by zeroing the id.
		DueFunCache.getInstance().userId = 0;
		if (DueFunSp.getBoolean(PubConstant.SP_REGISTER, false)) {
			// The flag is cleared before login() runs, so the automatic login happens only once
			// per registration.
			DueFunSp.putBoolean(PubConstant.SP_REGISTER, false);
			etName.setText(DueFunSp.getString(PubConstant.SP_LOGIN_NAME, ""));
			etPwd.setText(DueFunSp.getString(PubConstant.SP_LOGIN_PWD, ""));
			login();
		}
		super.onResume();
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		switch (view.getId()) {
		case R.id.login_tv_forget:
			// Both links open RegisterActivity; type 0 is used for the forgotten-password entry
			// and type 1 for registration.
			Intent it = new Intent(ct, RegisterActivity.class);
			it.putExtra("type", 0);
			startActivity(it);
			break;
		case R.id.login_btn_login:
			login();
			break;
		case R.id.login_tv_register:
			Intent itRegister = new Intent(ct, RegisterActivity.class);
			itRegister.putExtra("type", 1);
			startActivity(itRegister);
			break;
		}
	}

	/**
	 * Returns true only if path's canonical parent is exactly dir. Resolving ".." and symlinks
	 * first means a path such as dir + "/../x.apk" is rejected; an IOException also gives false.
	 */
	private static boolean isDirectChild(String dir, String path) {
		try {
			File parent = new File(path).getCanonicalFile().getParentFile();
			return parent != null && parent.equals(new File(dir + "/").getCanonicalFile());
		} catch (IOException e) {
			return false;
		}
	}

	private void login() {
		// Both fields are trimmed, so whitespace-only input counts as empty. The first empty field
		// gets a toast and the input focus, and no request is sent.
		final String name = etName.getText().toString().trim();
		String pwd = etPwd.getText().toString().trim();
		if ("".equals(name)) {
			ToastUtil.showMessage(ct, "请输入用户名");
			showInput(etName);
		} else if ("".equals(pwd)) {
			ToastUtil.showMessage(ct, "请输入密码");
			showInput(etPwd);
		} else {
			RequestTask req = new RequestTask(ct, 10001, new RequestListener() {

				@Override
				public void responseResult(JSONObject jsonObject) {
					// The stored name is read again from the field rather than taken from the
					// captured name.
					DueFunSp.putString(PubConstant.SP_LOGIN_NAME, etName.getText().toString().trim());
					etPwd.setText("");
					DueFunCache cache = DueFunCache.getInstance();
					cache.userName = etName.getText().toString().trim();
					cache.userId = jsonObject.optLong("userId");
					cache.userType = jsonObject.optInt("userType");
					cache.nickname = jsonObject.optString("nickname");
					// Android's optString turns a JSON null into the text "null", so both that and
					// an empty nickname fall back to the user name.
					if ("null".equals(cache.nickname) || "".equals(cache.nickname)) {
						cache.nickname = cache.userName;
					}
					cache.userThumb = jsonObject.optString("userThumb");
					cache.coupons = jsonObject.optInt("coupons");
					cache.beans = jsonObject.optInt("beans");
					cache.orders = jsonObject.optInt("orders");
					cache.credits = jsonObject.optInt("credits");
					cache.session = jsonObject.optString("session");
					cache.money = jsonObject.optString("money","");
					final String url = jsonObject.optString("downUrl");
					final String ver = jsonObject.optString("version");

					if (jsonObject.optInt("hasNew", 0) == 1) {
						// The offered version is stored as the last checked one, and the next
						// login reports it in place of the installed version.
						DueFunSp.putString(PubConstant.SP_LAST_CHECK_VERSION, ver);
						new AlertDialogEx.Builder(ct).setMessage("检测到新版本，是否升级？")
								.setPositiveButton("升级", new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										// The file name joins the package name and the server
										// version. The check below cancels the download if the
										// version text would move the file out of the save
										// directory.
										String saveDir = FilePathUtils.getInstance(ct).getDefaultFilePath();
										String savePath = saveDir
												+ "/" + ct.getPackageName() + ver + ".apk";
										if (!isDirectChild(saveDir, savePath)) {
											return;
										}
										// Choosing upgrade only downloads and opens the file; it
										// does not open the main screen.
										FileUtil.downloadAndOpenFile(ct, url, savePath);
									}
								}, true)
								.setNegativeButton("下次", new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										startActivity(new Intent(ct, MainFragmentActivity.class));
									}
								}, true).show();
					} else {
						startActivity(new Intent(ct, MainFragmentActivity.class));
					}
				}

				@Override
				public void responseException(String errorMessage) {
					ToastUtil.showMessage(ct, errorMessage);
				}
			}, true, "正在登录，请稍候...");

			// The version field falls back to the installed app version when none was stored, and
			// the token field is always empty.
			req.execute(new BasicNameValuePair("username", name), new BasicNameValuePair("password", pwd),
					new BasicNameValuePair("version",
							DueFunSp.getString(PubConstant.SP_LAST_CHECK_VERSION, PubUtils.getSoftVersion(ct))),
					new BasicNameValuePair("model", Build.MODEL), new BasicNameValuePair("token", ""));
		}
	}
}
