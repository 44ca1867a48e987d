/*
 * Lists the user's orders of one kind in pages and lets the user delete the checked orders or all
 * of them. The kind comes from the "type" extra and is sent with dateType and a page number on
 * every list request. loadData either restarts at page 1 and replaces the list, or asks for the
 * next page and appends. listData is shared with the adapter, so notifyDataSetChanged follows each
 * change. An edit mode held by the adapter decides whether the bottom text deletes the checked
 * orders or asks to clear them all.
 */
package com.obtenia.duefun.view.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obtenia.duefun.R;
import com.obtenia.duefun.net.RequestListener;
import com.obtenia.duefun.net.RequestTask;
import com.obtenia.duefun.utils.ToastUtil;
import com.obtenia.duefun.view.adapter.OrderListAdapter;
import com.obtenia.duefun.view.adapter.OrderListAdapter.OrderItem;
import com.obtenia.duefun.view.widget.AlertDialogEx;
import com.obtenia.duefun.view.widget.XListView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * fileName:OrderListActivity.java
 * description:我的订单列表页面
 */
public class OrderListActivity extends BaseActivity{

	private XListView lvOrder;
	private TextView tvClear;
	private List<OrderItem> listData;
	private OrderListAdapter adapter;
	/**
	 * Next page to ask for on load-more; set to 2 after a refresh and raised by one after each
	 * load-more reply.
	 */
	private int page;
	//1:桑拿   2：酒店    3：水疗
	private int type;
	//1:3个月内   2:全部订单
	private int dateType;
	
	private static final int PAGE_SIZE = 10;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_list);
		// Defaults to 1 when the extra is absent; any value other than 1, 2 or 3 leaves the title
		// empty.
		type = getIntent().getIntExtra("type", 1);
		String title = "";
		switch (type) {
		case 1:
			title = "桑拿订单";
			break;
		case 2:
			title = "酒店订单";
			break;
		case 3:
			title = "水疗订单";
			break;
		default:
			break;
		}
		initActionBar(title, null);
		setRight("编辑");
		dateType = 1;
		
		lvOrder = (XListView)findViewById(R.id.order_list_lv_order);
		lvOrder.setBackgroundColor("#ffffff");
		lvOrder.setTouchAction(false);
		listData = new ArrayList<OrderItem>();
		adapter = new OrderListAdapter(ct,listData);
		lvOrder.setAdapter(adapter);
		// Only pull-up loading is enabled, so refreshes come from the first call below and from
		// the period texts.
		lvOrder.setPullLoadEnable(true);
		lvOrder.setPullRefreshEnable(false);
		lvOrder.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				loadData(true);
			}
			@Override
			public void onLoadMore() {
				loadData(false);
			}
		});
		loadData(true);
		
		tvClear = (TextView)findViewById(R.id.order_list_tv_clear);
		findViewById(R.id.order_list_tv_3_month).setOnClickListener(this);
		findViewById(R.id.order_list_tv_all).setOnClickListener(this);
		findViewById(R.id.order_list_tv_clear).setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		// The right action-bar text toggles edit mode, and the bottom text changes with it so that
		// its tap matches the mode.
		case R.id.action_bar_layout_right:
			if (adapter.isShowCheck()){
				adapter.showCheck(false);
				setRight("编辑");
				tvClear.setText("清空");
			}else{
				adapter.showCheck(true);
				setRight("取消");
				tvClear.setText("删除");
			}
			break;
		case R.id.order_list_tv_3_month:
			// Switching the period reloads from page 1 and always leaves edit mode.
			dateType = 1;
			loadData(true);
			adapter.showCheck(false);
			setRight("编辑");
			tvClear.setText("清空");
			break;
		case R.id.order_list_tv_all:
			dateType = 2;
			loadData(true);
			adapter.showCheck(false);
			setRight("编辑");
			tvClear.setText("清空");
			break;
		case R.id.order_list_tv_clear:
			// In edit mode only the checked orders are deleted; otherwise a confirmation comes
			// before everything is cleared.
			if (adapter.isShowCheck()){
				del();
			}else{
				new AlertDialogEx.Builder(ct).
				setMessage("是否清空所有订单").
				setPositiveButton("确定", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						delAll();
					}
				}, true).setNegativeButton("取消", null, true).show();
			}
			break;
		default:
			break;
		}
	}
	
	private void loadData(final boolean bRefresh){
		// A refresh always asks for page 1; load-more asks for the stored page.
		final int pageTmp = bRefresh ? 1 : page;
		RequestTask req = new RequestTask(ct, 10031, new RequestListener() {
			
			@Override
			public void responseResult(JSONObject json) {
				// On refresh the old rows are dropped only when the reply arrives, so the list
				// stays visible while loading.
				if (bRefresh){
					listData.clear();
					lvOrder.stopRefresh();
				}else{
					lvOrder.stopLoadMore();
				}
				try {
					// After a refresh page becomes 2, and each load-more reply moves it on to 3, 4
					// and so on. If an item fails to parse, the loop stops, but page has already
					// moved and the earlier items stay added.
					if (bRefresh){
						page = 2;
					}else{
						page++;
					}
					JSONArray array = json.optJSONArray("items");
					for (int i = 0; array != null && i < array.length();i++){
						OrderItem item = new OrderItem(array.getJSONObject(i));
						listData.add(item);
					}
				} catch (Exception e) {
					ToastUtil.showMessage(ct, "返回数据异常");
					e.printStackTrace();
				}
				adapter.notifyDataSetChanged();
			}
			
			@Override
			public void responseException(String ex) {
				// The footer leaves its loading state, so the user can try again.
				lvOrder.stopLoadMore();
				ToastUtil.showMessage(ct, ex);
			}
		}, bRefresh, null);
		req.execute(new BasicNameValuePair("type", ""+type),
				new BasicNameValuePair("dateType", ""+dateType),
				new BasicNameValuePair("page", ""+pageTmp),
				new BasicNameValuePair("pageSize", ""+PAGE_SIZE));
	}
	
	private void del(){
		// Builds a comma-separated list of the checked orderId values: ids 7 and 9 give "7,9," and
		// the trailing comma is cut below. An item whose JSON lacks orderId is skipped.
		String ids = "";
		for (OrderItem item : listData){
			if (item.check){
				try {
					ids += item.json.getString("orderId")+",";
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		// With nothing checked, no request is sent.
		if (ids.length() > 0){
			ids = ids.substring(0, ids.length() - 1);
			RequestTask req = new RequestTask(ct, 10034, new RequestListener() {
				
				@Override
				public void responseResult(JSONObject json) {
					// The checked rows leave the local list only after the server reports success.
					adapter.removeChecked();
				}
				
				@Override
				public void responseException(String ex) {
					ToastUtil.showMessage(ct, ex);
				}
			}, true, null);
			req.execute(new BasicNameValuePair("orderIds", ids));
		}
	}
	
	private void delAll(){
		RequestTask req = new RequestTask(ct, 10035, new RequestListener() {
			
			@Override
			public void responseResult(JSONObject json) {
				// The request carries no parameters, and the local list is emptied only on
				// success.
				listData.clear();
				adapter.notifyDataSetChanged();
			}
			
			@Override
			public void responseException(String ex) {
				ToastUtil.showMessage(ct, ex);
			}
		}, true, null);
		req.execute();
	}

}
