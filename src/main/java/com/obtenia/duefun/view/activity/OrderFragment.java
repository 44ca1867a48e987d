/*
 * Shows three rows that each open OrderListActivity, passing a "type" extra of 1, 2 or 3 depending
 * on the row; the list screen uses that value for its title and its requests.
 */
package com.obtenia.duefun.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obtenia.duefun.R;

/**
 * fileName:OrderFragment.java
 * description:订单Fragment
 */
public class OrderFragment extends BaseFragment{

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// init receives the inflated layout before contentView is used to find the rows.
		init(inflater.inflate(R.layout.fragment_order, container, false));
		contentView.findViewById(R.id.order_layout_sangna).setOnClickListener(this);
		contentView.findViewById(R.id.order_layout_jiudian).setOnClickListener(this);
		contentView.findViewById(R.id.order_layout_shuiliao).setOnClickListener(this);
		return contentView;
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		Intent it;
		// The cases differ only in the type value; other ids do nothing.
		switch (v.getId()) {
		case R.id.order_layout_sangna:
			it = new Intent(ct, OrderListActivity.class);
			it.putExtra("type", 1);
			startActivity(it);
			break;
		case R.id.order_layout_jiudian:
			it = new Intent(ct, OrderListActivity.class);
			it.putExtra("type", 2);
			startActivity(it);
			break;
		case R.id.order_layout_shuiliao:
			it = new Intent(ct, OrderListActivity.class);
			it.putExtra("type", 3);
			startActivity(it);
			break;
		default:
			break;
		}
	}

	
}
