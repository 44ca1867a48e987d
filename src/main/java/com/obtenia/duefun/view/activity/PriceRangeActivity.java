/*
 * Lets the user pick one of six fixed price ranges and returns the chosen bounds to the calling
 * activity. loadPriceRanges builds the ranges once as JSON objects with "from" and "to" fields.
 * The adapter and the click handler share them through items.
 */
package com.obtenia.duefun.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obtenia.duefun.R;
import com.obtenia.duefun.view.adapter.PriceRangeAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PriceRangeActivity extends BaseActivity {
	private List<JSONObject> items;
	
	private ListView lvPrice;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_price_range);
		
		initActionBar("价格范围", null);
		
		lvPrice = (ListView)findViewById(R.id.price_range_list);
		
		items = loadPriceRanges();
		
		lvPrice.setAdapter(new PriceRangeAdapter(ct, items));
		
		lvPrice.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes the same list the adapter displays, so row n maps to entry n of
				// items.
				JSONObject item = items.get(position);
				if(item != null) {
					Intent it = new Intent();
					it.putExtra("from", item.optInt("from", 0));
					it.putExtra("to", item.optInt("to", 0));
					// The result is set only for a non-null item; finish still closes the screen
					// otherwise, and the caller then gets the default cancelled result.
					setResult(RESULT_OK, it);
				}
				finish();
			}
		});
	}
	
	// Fixed list of price ranges
	private List<JSONObject> loadPriceRanges() {
		List<JSONObject> items = new ArrayList<JSONObject>();
		try {
			JSONObject job1 = new JSONObject();
			// Bounds of zero are returned as they are; the caller decides what a zero "from" or
			// "to" means.
			job1.put("from", 0);
			job1.put("to", 0);
			items.add(job1);
			
			JSONObject job2 = new JSONObject();
			job2.put("from", 150);
			job2.put("to", 300);
			items.add(job2);
			
			JSONObject job3 = new JSONObject();
			job3.put("from", 301);
			job3.put("to", 450);
			items.add(job3);
			
			JSONObject job4 = new JSONObject();
			job4.put("from", 451);
			job4.put("to", 600);
			items.add(job4);
			
			JSONObject job5 = new JSONObject();
			job5.put("from", 601);
			job5.put("to", 1000);
			items.add(job5);
			
			JSONObject job6 = new JSONObject();
			job6.put("from", 1000);
			job6.put("to", 0);
			items.add(job6);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return items;
	}

}
