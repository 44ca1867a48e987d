/*
 * Shows the settings screen, where two checkboxes hold preferences and the buttons open other
 * screens, call a service number, rate the app or check for updates. Every view sends its click to
 * onClick, which dispatches on the view id. The picture option is stored locally at once. The push
 * option is stored only after the server accepts it and is flipped back if the request fails. The
 * update check sends the installed version and, when a newer one is reported, offers to download
 * and open it.
 */
package com.obtenia.duefun.view.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.obtenia.duefun.R;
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
import org.json.JSONException;
import org.json.JSONObject;

public class PersonSetActivity extends BaseActivity {
	private CheckBox cbWifi, cbPush;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_person_set);
		
		initActionBar("设置", null);
		
		cbWifi = (CheckBox)findViewById(R.id.set_cb_wifi);
		// A missing preference defaults to 1, so both options start checked when nothing has been
		// stored yet.
		cbWifi.setChecked(DueFunSp.getInt(PubConstant.SP_WIFI_PIC, 1) == 1);
		// A CheckBox toggles its state before the click listener runs, so wifiPic and pushMsg read
		// the new state.
		cbWifi.setOnClickListener(this);
		
		cbPush = (CheckBox)findViewById(R.id.set_cb_push_msg);
		cbPush.setChecked(DueFunSp.getInt(PubConstant.SP_PUSH_MSG, 1) == 1);
		cbPush.setOnClickListener(this);
		
		findViewById(R.id.set_btn_password).setOnClickListener(this);
		findViewById(R.id.set_btn_sdpassword).setOnClickListener(this);
		findViewById(R.id.set_btn_about).setOnClickListener(this);
		findViewById(R.id.set_btn_phone).setOnClickListener(this);
		findViewById(R.id.set_btn_help).setOnClickListener(this);
		findViewById(R.id.set_btn_score).setOnClickListener(this);
		findViewById(R.id.set_btn_update).setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		
		switch(v.getId()) {
		case R.id.set_cb_wifi:
			wifiPic();
			break;
		case R.id.set_cb_push_msg:
			pushMsg();
			break;
		case R.id.set_btn_password:
			Intent itPwd = new Intent(ct, RegisterActivity.class);
			// Type 0 makes RegisterActivity run in its forgot-password mode; its default when no
			// extra is given is 1, registration.
			itPwd.putExtra("type", 0);
			startActivity(itPwd);
			break;
		case R.id.set_btn_sdpassword:
			startActivity(new Intent(ct, SetSdpwdActivity.class));
			break;
		case R.id.set_btn_about:
			startActivity(new Intent(ct, SetAboutActivity.class));
			break;
		case R.id.set_btn_phone:
			new AlertDialogEx.Builder(ct)
				.setMessage("是否现在拨打：4000000000")
				.setPositiveButton("拨打", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// ACTION_CALL places the call directly instead of opening the dialer with
						// the number filled in.
						ct.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:4000000000")));
					}
				}, true)
				.setNegativeButton("取消", null, true)
				.show();
			break;
		case R.id.set_btn_help:
			startActivity(new Intent(ct, QAActivity.class));
			break;
		case R.id.set_btn_update:
			checkVersion();
			break;
		case R.id.set_btn_score:
			// The market scheme opens this app's store page, and getPackageName ties the link to
			// whatever package is running.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
			break;
		default:
			break;
		}
	}
	
	private void wifiPic() {
		DueFunSp.putInt(PubConstant.SP_WIFI_PIC, cbWifi.isChecked() ? 1 : 0);
	}
	
	private void pushMsg() {
		RequestTask req = new RequestTask(ct, 10029, new RequestListener() {
			
			@Override
			public void responseResult(JSONObject result) {
				// The value is saved only on success, so the stored setting follows what the
				// server accepted.
				DueFunSp.putInt(PubConstant.SP_PUSH_MSG, cbPush.isChecked() ? 1 : 0);
			}
			
			@Override
			public void responseException(String error) {
				// Flips the checkbox back to its state before the click, undoing the user's
				// toggle.
				cbPush.setChecked(!cbPush.isChecked());
				ToastUtil.showMessage(ct, error);
			}
		}, true, null);
		req.execute(new BasicNameValuePair("isOpen", cbPush.isChecked() ? "1" : "0"));
	}
	
	private void checkVersion() {
		RequestTask req = new RequestTask(ct, 100211, new RequestListener() {
			
			@Override
			public void responseResult(JSONObject result) {
				try {
					final String url = result.optString("downUrl");
					// getString and getInt throw if a field is missing; the JSONException is only
					// logged, so the user then sees neither a dialog nor a toast, while downUrl
					// uses optString so its absence does not abort.
					final String ver = result.getString("version");
					
					if(result.getInt("hasNew") == 1) {
						DueFunSp.putString(PubConstant.SP_LAST_CHECK_VERSION, ver);
						new AlertDialogEx.Builder(ct)
							.setMessage("检测到新版本，是否升级？")
							.setPositiveButton("升级", new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// The file name joins the package name and the server's
									// version, e.g. version 2.1 gives <default
									// dir>/<package>2.1.apk, so each version downloads to its own
									// file.
									String savePath = FilePathUtils.getInstance(ct).getDefaultFilePath() + "/" + ct.getPackageName() + ver + ".apk";
									FileUtil.downloadAndOpenFile(ct, url, savePath);
								}
							}, true)
							.setNegativeButton("下次", null, true)
							.show();
					} else {
						ToastUtil.showMessage(ct, "当前已是最新版本");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void responseException(String error) {
				ToastUtil.showMessage(ct, error);
			}
		}, true, null);
		req.execute(new BasicNameValuePair("version", PubUtils.getSoftVersion(ct)));
	}

}
