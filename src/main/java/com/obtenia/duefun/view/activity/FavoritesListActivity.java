/*
 * Lists the user's favorites and supports batch deletion. onResume reloads the items from the
 * server into listData, which is the list the adapter reads. onCreate sets the empty-state text
 * and hides the delete button. The action bar's right button switches the adapter in and out of
 * check mode. In check mode the delete button sends the ids of the ticked favorites and then asks
 * the adapter to drop them.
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
import com.obtenia.duefun.view.adapter.FavoritesListAdapter;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的收藏
 */
public class FavoritesListActivity extends BaseActivity {

	private ListView lvFavorites;
	
	private FavoritesListAdapter adapter;
	private TextView tvDel;
	
	/**
	 * The adapter shares this list object, so the in-place clear and add calls in loadData are
	 * what it displays.
	 */
	private List<FavoritesListAdapter.FavoritesItem> listData;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_simple_list);
		super.initActionBar("我的收藏", null);
		
		TextView tvnote = (TextView) findViewById(R.id.simple_list_tv_note);
		tvnote.setText("你还没有收藏任何东西");
		
		lvFavorites = (ListView) findViewById(R.id.simple_list_lv);
		
		listData = new ArrayList<FavoritesListAdapter.FavoritesItem>();
		adapter = new FavoritesListAdapter(ct, listData);
		lvFavorites.setAdapter(adapter);
		
		tvDel = (TextView) findViewById(R.id.simple_list_tv_del);
		tvDel.setVisibility(View.GONE);
		// The delete button starts hidden and 编辑 is the starting label. onClick flips both
		// whenever the right button is pressed.
		super.setRight("编辑");
		tvDel.setOnClickListener(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Fetching in onResume, not only onCreate, picks up changes made on other screens when the
		// user comes back.
		loadData();
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch(v.getId()){
		default:
			break;
			
		case R.id.action_bar_layout_right:
			// Check mode, the button label and the delete button's visibility are always changed
			// together here, so they can't drift apart.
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
			delFavorites();
			break;
		}
	}
	
	private void loadData(){
		RequestTask req = new RequestTask(ct, 10023, new RequestListener() {
			@Override
			public void responseResult(JSONObject result) {
				// The old rows are dropped before parsing. A JSON error partway through keeps the
				// rows already added and still falls through to the notify call below.
				listData.clear();
				try {
					JSONArray arr = result.getJSONArray("items");
					for(int i=0; i<arr.length(); i++){
						listData.add(new FavoritesListAdapter.FavoritesItem(arr.getJSONObject(i)));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				adapter.notifyDataSetChanged();
				// An empty result hides the list and shows the note layout with the text set in
				// onCreate. Any rows at all reverse that.
				if(listData.size() > 0){
					lvFavorites.setVisibility(View.VISIBLE);
					findViewById(R.id.simple_list_layout_note).setVisibility(View.GONE);
				}else{
					lvFavorites.setVisibility(View.GONE);
					findViewById(R.id.simple_list_layout_note).setVisibility(View.VISIBLE);
				}
				}
			@Override
			public void responseException(String msg) {
				ToastUtil.showMessage(ct, msg);
			}
			
		}, true, null);
		// dt is whatever long is saved under SP_LAST_LOAD_MESSAGE, defaulting to 0, converted to
		// text.
		req.execute(new BasicNameValuePair("dt", String.valueOf(DueFunSp.getLong(PubConstant.SP_LAST_LOAD_MESSAGE, 0))));
	}
	
	private void delFavorites(){
		String ids = "";
		// For example, ticked ids 3, 8 and 15 build "3,8,15,". Items whose json lacks an id are
		// skipped with a printed stack trace.
		for(FavoritesListAdapter.FavoritesItem item : listData){
			if(item.check){
				try {
					ids += item.json.getString("id") + ",";
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		// An empty string means nothing was ticked and no request goes out. Otherwise the last
		// comma is removed before sending.
		if(ids.length() > 0){
			ids = ids.substring(0, (ids.length() - 1));
			RequestTask req = new RequestTask(ct, 10024, new RequestListener() {
				@Override
				public void responseResult(JSONObject result) {
					// The local rows go only after the server confirms. A failure leaves the list
					// and its checks unchanged and shows the error in a toast.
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
