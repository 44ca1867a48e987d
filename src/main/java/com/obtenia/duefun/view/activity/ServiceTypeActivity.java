/*
 * Lets the user pick one of four service categories and returns the choice to the caller; tapping
 * a row sets RESULT_OK and finishes the screen. Per-category counts start hidden and are filled in
 * by one server request, so any category the reply omits shows no count.
 */
package com.obtenia.duefun.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obtenia.duefun.R;
import com.obtenia.duefun.net.RequestListener;
import com.obtenia.duefun.net.RequestTask;
import com.obtenia.duefun.utils.ToastUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service type picker. Choosing an entry returns RESULT_OK with "type" 0 to 3: all, sangna,
 * jiudian or shuiliao.
 */
public class ServiceTypeActivity extends BaseActivity {

	/**
	 * Count labels for the four rows, in the same order as type codes 0 to 3.
	 */
	private TextView tvAllCount;
	private TextView tvSangnaCount;
	private TextView tvJiudianCount;
	private TextView tvShuiliaoCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_service_type);
		initActionBar("选择服务", null);

		tvAllCount = (TextView) findViewById(R.id.service_type_tv_all_count);
		tvSangnaCount = (TextView) findViewById(R.id.service_type_tv_sangna_count);
		tvJiudianCount = (TextView) findViewById(R.id.service_type_tv_jiudian_count);
		tvShuiliaoCount = (TextView) findViewById(R.id.service_type_tv_shuiliao_count);

		// Hidden until the server reply supplies a count, so a failed request leaves the rows
		// without numbers.
		tvAllCount.setVisibility(View.GONE);
		tvSangnaCount.setVisibility(View.GONE);
		tvJiudianCount.setVisibility(View.GONE);
		tvShuiliaoCount.setVisibility(View.GONE);

		findViewById(R.id.service_type_layout_all).setOnClickListener(this);
		findViewById(R.id.service_type_layout_sangna).setOnClickListener(this);
		findViewById(R.id.service_type_layout_jiudian).setOnClickListener(this);
		findViewById(R.id.service_type_layout_shuiliao).setOnClickListener(this);
		loadCountFromServer();
	}

	/**
	 * Each case builds its own result intent and finishes at once; ids other than the four rows do
	 * nothing here beyond super.onClick.
	 */
	@Override
	public void onClick(View view) {
		super.onClick(view);
		switch (view.getId()) {
		case R.id.service_type_layout_all:
			Intent it = new Intent();
			it.putExtra("type", 0);
			setResult(RESULT_OK, it);
			finish();
			break;
		case R.id.service_type_layout_sangna:
			Intent it1 = new Intent();
			it1.putExtra("type", 1);
			setResult(RESULT_OK, it1);
			finish();
			break;
		case R.id.service_type_layout_jiudian:
			Intent it2 = new Intent();
			it2.putExtra("type", 2);
			setResult(RESULT_OK, it2);
			finish();
			break;
		case R.id.service_type_layout_shuiliao:
			Intent it3 = new Intent();
			it3.putExtra("type", 3);
			setResult(RESULT_OK, it3);
			finish();
			break;
		default:
			break;
		}
	}

	// 从服务器获取数量
	private void loadCountFromServer() {
		// Request 10015 is sent with no parameters.
		RequestTask req = new RequestTask(ct, 10015, new RequestListener() {

			@Override
			public void responseResult(JSONObject jsonObject) {
				try {
					// The reply must hold an "items" array of objects with "type" and "count";
					// types use the same codes as the result, and unknown types are skipped.
					JSONArray items = jsonObject.getJSONArray("items");
					for (int i = 0; i < items.length(); i++) {
						JSONObject j = items.getJSONObject(i);
						int type = j.getInt("type");
						switch (type) {
						case 0:
							tvAllCount.setText(j.getInt("count") + "");
							tvAllCount.setVisibility(View.VISIBLE);
							break;
						case 1:
							tvSangnaCount.setText(j.getInt("count") + "");
							tvSangnaCount.setVisibility(View.VISIBLE);
							break;
						case 2:
							tvJiudianCount.setText(j.getInt("count") + "");
							tvJiudianCount.setVisibility(View.VISIBLE);
							break;
						case 3:
							tvShuiliaoCount.setText(j.getInt("count") + "");
							tvShuiliaoCount.setVisibility(View.VISIBLE);
							break;
						default:
							break;
						}
					}
				} catch (JSONException e) {
					// On a JSON error, rows updated before the bad item keep their counts and the
					// rest stay hidden; a missing "items" array leaves all of them hidden.
					ToastUtil.showMessage(ct, "返回数据异常");
					e.printStackTrace();
				}
			}

			@Override
			public void responseException(String errorMessage) {
				ToastUtil.showMessage(ct, errorMessage);
			}
		}, true, null);
		req.execute();
	}
}
