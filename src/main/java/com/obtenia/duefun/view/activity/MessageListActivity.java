/*
 * Message centre list. onCreate shares listData with the adapter and calls loadData, which refills
 * that list from the server and shows either the list or an empty note. The action-bar right
 * button switches the adapter into check mode and shows the delete bar. delMessage sends the
 * checked ids and tells the adapter to drop them only after the server accepts.
 */
package com.obtenia.duefun.view.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obtenia.duefun.R;
import com.obtenia.duefun.db.DueFunSp;
import com.obtenia.duefun.net.RequestListener;
import com.obtenia.duefun.net.RequestTask;
import com.obtenia.duefun.utils.PubConstant;
import com.obtenia.duefun.utils.ToastUtil;
import com.obtenia.duefun.view.adapter.MessageListAdapter;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageListActivity extends BaseActivity {

	private List<MessageListAdapter.MessageItem> listData;
	private ListView lvMessage;
	private MessageListAdapter adapter;
	private TextView tvDel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_simple_list);
		initActionBar("消息中心", null);
		((TextView) findViewById(R.id.simple_list_tv_note)).setText("暂无新消息，敬请期待！！");

		lvMessage = (ListView) findViewById(R.id.simple_list_lv);
		// The adapter holds this same list object, so loadData clears and fills it in place
		// instead of replacing it.
		listData = new ArrayList<MessageListAdapter.MessageItem>();
		adapter = new MessageListAdapter(ct, listData);
		lvMessage.setAdapter(adapter);
		tvDel = (TextView) findViewById(R.id.simple_list_tv_del);
		tvDel.setVisibility(View.GONE);
		// Edit mode is off at start, so the delete bar stays hidden until the right button turns
		// check mode on.
		setRight("编辑");
		tvDel.setOnClickListener(this);
		loadData();
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		switch (view.getId()) {
		// Toggles check mode and keeps the button label and the delete bar in step with
		// adapter.isShowCheck().
		case R.id.action_bar_layout_right:
			if (adapter.isShowCheck()) {
				adapter.showCheck(false);
				setRight("编辑");
				tvDel.setVisibility(View.GONE);
			} else {
				adapter.showCheck(true);
				setRight("取消");
				tvDel.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.simple_list_tv_del:
			delMessage();
			break;
		}
	}

	private void loadData() {
		RequestTask req = new RequestTask(ct, 10021,
				new RequestListener() {
					@Override
					public void responseResult(JSONObject jsonObject) {
						// The list is cleared before parsing. If "items" is missing or an entry
						// fails, the exception is caught, the items parsed so far are kept and the
						// empty-state check still runs.
						listData.clear();
						try {
							JSONArray items = jsonObject.getJSONArray("items");
							for (int i = 0; i < items.length(); i++) {
								listData.add(new MessageListAdapter.MessageItem(
										items.getJSONObject(i)));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						adapter.notifyDataSetChanged();
						if (listData.size() > 0) {
							lvMessage.setVisibility(View.VISIBLE);
							findViewById(R.id.simple_list_layout_note)
									.setVisibility(View.GONE);
						} else {
							lvMessage.setVisibility(View.GONE);
							findViewById(R.id.simple_list_layout_note)
									.setVisibility(View.VISIBLE);
						}
					}

					@Override
					public void responseException(String errorMessage) {
						ToastUtil.showMessage(ct, errorMessage);
					}
				}, true, null);
		// "dt" is the timestamp stored under SP_LAST_LOAD_MESSAGE, or 0 when none is stored.
		req.execute(new BasicNameValuePair("dt", DueFunSp.getLong(
				PubConstant.SP_LAST_LOAD_MESSAGE, 0L)
				+ ""));
	}

	private void delMessage() {
		// Builds a comma-separated id list from the checked items, skipping any whose "id" cannot
		// be read. For example, checked ids 3 and 7 give "3,7,", and the trailing comma is then
		// cut to "3,7".
		String ids = "";
		for (MessageListAdapter.MessageItem item : listData) {
			if (item.check) {
				try {
					ids += item.json.getString("id") + ",";
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		// With nothing checked, no request is sent.
		if (ids.length() > 0) {
			ids = ids.substring(0, ids.length() - 1);
			RequestTask req = new RequestTask(ct, 10022,
					new RequestListener() {
						@Override
						public void responseResult(JSONObject jsonObject) {
							// Checked items leave the list only after the server confirms; on
							// error they stay checked.
							adapter.removeChecked();
						}

						@Override
						public void responseException(String errorMessage) {
							ToastUtil.showMessage(ct, errorMessage);
						}
					}, true, null);
			req.execute(new BasicNameValuePair("ids", ids));
		}
	}
}
