/*
 * Shows a help list of question-and-answer entries loaded from the server, with a note view shown
 * instead when no entries come back. The adapter is bound to listData up front. loadData later
 * refills that same list and notifies the adapter.
 */
package com.obtenia.duefun.view.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obtenia.duefun.R;
import com.obtenia.duefun.net.RequestListener;
import com.obtenia.duefun.net.RequestTask;
import com.obtenia.duefun.utils.ToastUtil;
import com.obtenia.duefun.view.adapter.QAAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QAActivity extends BaseActivity {
	private ListView lvQA;
	private List<JSONObject> listData;
	private QAAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_simple_list);
		
		initActionBar("用户帮助", null);
		
		((TextView)findViewById(R.id.simple_list_tv_note)).setText("暂无帮助信息，敬请期待！！");
		
		lvQA = (ListView)findViewById(R.id.simple_list_lv);
		listData = new ArrayList<JSONObject>();
		adapter = new QAAdapter(ct, listData);
		lvQA.setAdapter(adapter);
		
		loadData();
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch(v.getId()) {
		}
	}
	
	private void loadData() {
		RequestTask req = new RequestTask(ct, 100210, new RequestListener() {
			
			@Override
			public void responseResult(JSONObject result) {
				List<JSONObject> list = new ArrayList<JSONObject>();
				try {
					JSONArray items = result.getJSONArray("items");
					for(int i = 0; i < items.length(); i++) {
						// If parsing fails partway, the entries already added are still shown.
						list.add(items.getJSONObject(i));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// listData is refilled in place instead of reassigned, since the adapter was given
				// this list object.
				listData.clear();
				listData.addAll(list);
				adapter.notifyDataSetChanged();
				
				// An empty result, including a reply without an "items" array, hides the list and
				// shows the note.
				if(list.size() > 0) {
					lvQA.setVisibility(View.VISIBLE);
					findViewById(R.id.simple_list_layout_note).setVisibility(View.GONE);
				} else {
					lvQA.setVisibility(View.GONE);
					findViewById(R.id.simple_list_layout_note).setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public void responseException(String error) {
				ToastUtil.showMessage(ct, error);
			}
		}, true, null);
		req.execute();
	}

}
