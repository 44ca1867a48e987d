/*
 * Shows the user's order evaluations, fetched from the server each time the screen resumes, and
 * lets checked entries be deleted in a batch. onCreate builds the list with a header row, binds
 * the adapter to the shared listData list, and hides the delete button. loadData refills listData
 * and switches between the list and the empty-note layout. The action bar's right button toggles
 * check mode. The delete button joins the checked ids into one string for a second request, and
 * the adapter removes the checked rows once the server replies.
 */
package com.obtenia.duefun.view.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obtenia.duefun.R;
import com.obtenia.duefun.db.DueFunSp;
import com.obtenia.duefun.net.RequestListener;
import com.obtenia.duefun.net.RequestTask;
import com.obtenia.duefun.utils.PubConstant;
import com.obtenia.duefun.utils.ToastUtil;
import com.obtenia.duefun.view.adapter.EvaluationListAdapter;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单评价列表
 */
public class EvaluationListActivity extends BaseActivity {
	
	ListView lvEvaluation;
	
	private EvaluationListAdapter adapter;
	private TextView tvDel;
	
	/**
	 * The adapter is given this same list instance in onCreate. loadData clears and refills it in
	 * place instead of replacing it, so the adapter always sees the current rows.
	 */
	private List<EvaluationListAdapter.EvaluationItem> listData;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_simple_list);
		super.initActionBar("订单评价", null);
		
		lvEvaluation = (ListView) findViewById(R.id.simple_list_lv);
		
		TextView tvnote = (TextView) findViewById(R.id.simple_list_tv_note);
		tvnote.setText("暂无新消息，敬请期待！！");
		
		lvEvaluation = (ListView) findViewById(R.id.simple_list_lv);
		LinearLayout loHead = (LinearLayout) LayoutInflater.from(
				EvaluationListActivity.this).inflate(R.layout.head_evaluation, null);
		// The header is added before setAdapter, because older Android versions throw when a
		// header is added after the adapter is set.
		lvEvaluation.addHeaderView(loHead);
		
		listData = new ArrayList<EvaluationListAdapter.EvaluationItem>();
		adapter = new EvaluationListAdapter(ct, listData);
		lvEvaluation.setAdapter(adapter);
		
		tvDel = (TextView) findViewById(R.id.simple_list_tv_del);
		// The delete button stays hidden until check mode is on, and setRight gives the action bar
		// button its first label for the toggle in onClick.
		tvDel.setVisibility(View.GONE);
		super.setRight("编辑");
		tvDel.setOnClickListener(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Loading on every resume means that coming back from another screen replaces the shown
		// rows with a fresh server copy.
		loadData();
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch(v.getId()){
		default:
			break;
			
		case R.id.action_bar_layout_right:
			// The toggle keeps three things in step: the adapter's check mode, the right button's
			// label (编辑 to enter, 取消 to leave) and the delete button's visibility.
			if(adapter.isShowCheck()){
				adapter.showCheck(false);
				setRight("编辑");
				tvDel.setVisibility(View.GONE);
			}else{
				adapter.showCheck(true);
				setRight("取消");
				tvDel.setVisibility(View.VISIBLE);
			}
			break;
			
		case R.id.simple_list_tv_del:
			delEvaluation();
			break;
		}
	}
	
	private void loadData(){
		RequestTask req = new RequestTask(ct, 10025, new RequestListener() {
			@Override
			public void responseResult(JSONObject result) {
				// The list is cleared first so that a reload never duplicates rows. If parsing
				// fails partway, the items parsed before the error remain.
				listData.clear();
				try {
					JSONArray arr = result.getJSONArray("items");
					for(int i=0; i<arr.length(); i++){
						listData.add(new EvaluationListAdapter.EvaluationItem(arr.getJSONObject(i)));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The notify call and the visibility switch run even after a JSON error, so a
				// reply without an items array shows the empty note.
				adapter.notifyDataSetChanged();
				if(listData.size() > 0){
					lvEvaluation.setVisibility(View.VISIBLE);
					findViewById(R.id.simple_list_layout_note).setVisibility(View.GONE);
				}else{
					lvEvaluation.setVisibility(View.GONE);
					findViewById(R.id.simple_list_layout_note).setVisibility(View.VISIBLE);
				}
				}
			@Override
			public void responseException(String msg) {
				ToastUtil.showMessage(ct, msg);
			}
			
		}, true ,null);
		// The only parameter, dt, is the long stored under SP_LAST_LOAD_MESSAGE, or 0 if nothing
		// is stored, sent as a decimal string.
		req.execute(new BasicNameValuePair("dt", String.valueOf(DueFunSp.getLong(PubConstant.SP_LAST_LOAD_MESSAGE, 0))));
	}
	
	private void delEvaluation(){
		// Each checked row's id is appended with a comma after it, so ids 7 and 12 give "7,12,". A
		// row whose json has no id is left out after its stack trace is printed.
		String ids = "";
		for(EvaluationListAdapter.EvaluationItem item : listData){
			if(item.check){
				try {
					ids += item.json.getString("id") + ",";
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		// No request is sent when nothing is checked. Otherwise the trailing comma is cut, turning
		// "7,12," into "7,12".
		if(ids.length() > 0){
			ids = ids.substring(0, (ids.length() - 1));
			RequestTask req = new RequestTask(ct, 10034, new RequestListener() {
				@Override
				public void responseResult(JSONObject result) {
					// Rows are removed locally only after a successful reply. On an exception the
					// checks stay in place and the message is shown as a toast.
					adapter.removeChecked();
				}
				@Override
				public void responseException(String msg) {
					ToastUtil.showMessage(ct, msg);
				}
				
			}, true, null);
			req.execute(new BasicNameValuePair("ids", ids));
		}
	}
}
