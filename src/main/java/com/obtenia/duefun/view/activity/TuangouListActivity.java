/*
 * Shows a paged list of items fetched from the server for the saved city, narrowed by area, sort
 * order and a filter dialog, and opens TuangouDetail for a tapped row. Each change to the area,
 * sort or filters calls loadData(true), which requests page 1 and replaces listData. Scrolling to
 * the footer calls loadData(false) for the next page. The area and sort pickers share one
 * drop-down list, and curMenu decides which one it shows. showMenu and hideMenu start a 10 ms
 * Timer whose ticks handlerMenu turns into 30 px height steps, and bMenuMoving makes onClick drop
 * input until a step finishes.
 */
package com.obtenia.duefun.view.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.obtenia.duefun.R;
import com.obtenia.duefun.db.DueFunCache;
import com.obtenia.duefun.db.DueFunSp;
import com.obtenia.duefun.net.RequestListener;
import com.obtenia.duefun.net.RequestTask;
import com.obtenia.duefun.utils.PubConstant;
import com.obtenia.duefun.utils.PubUtils;
import com.obtenia.duefun.utils.ToastUtil;
import com.obtenia.duefun.view.adapter.MenuAdapter;
import com.obtenia.duefun.view.adapter.MenuAdapter.MenuListItem;
import com.obtenia.duefun.view.adapter.TuangouListAdapter;
import com.obtenia.duefun.view.widget.XListView;
import com.obtenia.duefun.view.widget.XListView.IXListViewListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TuangouListActivity extends BaseActivity {

	/**
	 * Full drop-down height in pixels. At 30 px per 10 ms tick, the menu opens or closes in 20
	 * ticks, about 200 ms.
	 */
	private final static int MENU_HEIGHT = 600;
	/**
	 * Number of rows requested per page, sent as pageSize.
	 */
	private final static int PAGE_SIZE = 10;

	// 菜单类型
	private final static int MENU_AREA = 0;
	/**
	 * curMenu holds one of these two values. It tells the shared menu list which label and id a
	 * pick updates.
	 */
	private final static int MENU_SORT = 1;

	private LinearLayout layoutLoc;
	private TextView tvLoc;
	private ImageView ivRefreshLoc;

	private XListView lvTuangou;
	private List<JSONObject> listData;
	private TuangouListAdapter adapter;

	// 降下菜单的布局
	private LinearLayout layoutMenu;
	// 动画显示的布局
	private LinearLayout layoutMenuContent;
	private LayoutParams lpMenuContent;
	private ListView lvMenu;

	MenuAdapter adapterMenu;
	List<MenuListItem> listMenuData;
	// 菜单移动标志,保证在两次移动的间隔
	private boolean bMenuMoving = false;
	/**
	 * Controls which way handlerMenu resizes the menu: while true each tick shrinks it, while
	 * false each tick grows it. The handler flips it when a step completes.
	 */
	private boolean bMenuShowed = false;
	/**
	 * Set just before showMenu, so the item click handler knows whether a pick sets areaId or
	 * sortId.
	 */
	private int curMenu = MENU_AREA;

	private AlertDialog dlgShaixuan;
	private View vShaixuan;
	private CheckBox cbOnlyFast, cbNoAppointment, cbSupportCoupon;
	private EditText etStartPrice, etEndPrice;

	// 当前城市ID
	private int cityId;
	// 选择的区id
	private int areaId;
	/**
	 * Ranges from 1 to 4, the params of the four sort entries; minus one, it is also the index of
	 * the checked sort entry.
	 */
	private int sortId;
	// 筛选用请求参数
	private int onlyFast, noAppointment, supportCoupon;
	/**
	 * Parsed from the dialog on OK. 0 when a field is blank or unreadable.
	 */
	private float startPrice, endPrice;
	/**
	 * Next page number for a load-more. After a refresh it becomes 2, because the refresh fetched
	 * page 1.
	 */
	private int page;

	/**
	 * Only one timer runs at a time; each show or hide cancels the previous one before scheduling
	 * its own.
	 */
	private Timer timerMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tuangou_list);

		initActionBar(DueFunSp.getString(PubConstant.SP_CUR_CITY, "广州"), null);

		// The saved city id seeds both ids. While areaId equals cityId the whole city is selected,
		// and the area menu then checks its first entry.
		areaId = DueFunSp.getInt(PubConstant.SP_CUR_CITY_ID, 1950);
		cityId = areaId;
		sortId = 1;

		page = 1;

		lvTuangou = (XListView) findViewById(R.id.tuangou_list_lv_result);
		lvTuangou.setBackgroundColor("#ffffff");
		lvTuangou.setTouchAction(false);
		listData = new ArrayList<JSONObject>();
		adapter = new TuangouListAdapter(ct, listData);
		lvTuangou.setAdapter(adapter);
		lvTuangou.setPullLoadEnable(true);
		lvTuangou.setPullRefreshEnable(false);
		lvTuangou.setXListViewListener(new IXListViewListener() {

			@Override
			public void onRefresh() {
				loadData(true);
			}

			@Override
			public void onLoadMore() {
				loadData(false);
			}
		});

		lvTuangou.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(ct, TuangouDetail.class);
				// The list position is one ahead of the listData index, so position 1 opens
				// listData.get(0).
				intent.putExtra("data", listData.get(position - 1).toString());
				ct.startActivity(intent);

			}
		});

		// The first load runs before any filter is chosen, so all filter flags and prices go out
		// as zero.
		loadData(true);

		layoutLoc = (LinearLayout) findViewById(R.id.tuangou_list_layout_loc);
		tvLoc = (TextView) findViewById(R.id.tuangou_list_tv_loc);
		// Shows the cached address if a location already exists. Otherwise the receiver fills it
		// in when BC_LOC_RESULT arrives.
		if (DueFunCache.getInstance().loc == null) {
			tvLoc.setText("当前：定位中");
		} else {
			tvLoc.setText("当前：" + DueFunCache.getInstance().loc.getAddrStr());
		}
		ivRefreshLoc = (ImageView) findViewById(R.id.tuangou_list_iv_refresh_loc);

		findViewById(R.id.tuangou_list_layout_area).setOnClickListener(this);
		findViewById(R.id.tuangou_list_layout_sort).setOnClickListener(this);
		findViewById(R.id.tuangou_list_layout_shaixuan).setOnClickListener(this);
		findViewById(R.id.tuangou_list_layout_loc).setOnClickListener(this);

		initShaixuan();
		initReceiver();

		initMenu();
	}

	private void initShaixuan() {
		vShaixuan = LayoutInflater.from(ct).inflate(R.layout.dlg_tuangou_shaixuan, null);

		dlgShaixuan = new AlertDialog.Builder(ct).create();
		// The dialog gets its own inflated copy of the layout here. After show() the window
		// content is replaced by vShaixuan, whose widgets the fields below refer to.
		dlgShaixuan.setView(getLayoutInflater().inflate(R.layout.dlg_tuangou_shaixuan, null));

		// Clearing FLAG_ALT_FOCUSABLE_IM lets the price EditTexts in the dialog window bring up
		// the soft keyboard.
		dlgShaixuan.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

		cbOnlyFast = (CheckBox) vShaixuan.findViewById(R.id.tuangou_list_cb_only_fast);
		cbNoAppointment = (CheckBox) vShaixuan.findViewById(R.id.tuangou_list_cb_no_appointment);
		cbSupportCoupon = (CheckBox) vShaixuan.findViewById(R.id.tuangou_list_cb_support_coupon);
		etStartPrice = (EditText) vShaixuan.findViewById(R.id.tuangou_list_et_start_price);
		etEndPrice = (EditText) vShaixuan.findViewById(R.id.tuangou_list_et_end_price);

		vShaixuan.findViewById(R.id.tuangou_list_v_shaixuan_bg).setOnClickListener(this);
		vShaixuan.findViewById(R.id.tuangou_list_btn_shaixuan_ok).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);

		// Any click that arrives while the menu is opening or closing is dropped, including the
		// filter dialog's buttons, which also route here.
		if (bMenuMoving) {
			return;
		}

		switch (v.getId()) {
		case R.id.tuangou_list_layout_area:
			showAreaItems();
			break;
		case R.id.tuangou_list_layout_sort:

			listMenuData.clear();
			listMenuData.add(new MenuListItem(-1, "智能排序", -1, 1));
			listMenuData.add(new MenuListItem(-1, "评价最高", -1, 2));
			listMenuData.add(new MenuListItem(-1, "距离最近", -1, 3));
			listMenuData.add(new MenuListItem(-1, "环境最好", -1, 4));

			// Checks the entry for the current sort. For example, sortId 3 checks index 2.
			listMenuData.get(sortId - 1).setCheck(true);
			adapterMenu.notifyDataSetChanged();

			curMenu = MENU_SORT;
			showMenu();

			break;
		case R.id.tuangou_list_layout_shaixuan:

			// Collapses any open drop-down before the filter dialog covers the screen.
			hideMenu();

			dlgShaixuan.show();
			// Must follow show(), because it swaps in vShaixuan as the window's content.
			dlgShaixuan.getWindow().setContentView(vShaixuan);
			break;
		case R.id.tuangou_list_layout_loc:

			tvLoc.setText("当前：定位中");

			final Animation operatingAnim = AnimationUtils.loadAnimation(ct, R.anim.rotate_circle);
			LinearInterpolator lin = new LinearInterpolator();
			operatingAnim.setInterpolator(lin);
			ivRefreshLoc.startAnimation(operatingAnim);

			PubUtils.getCurLocString(ct, new PubUtils.LocResultCallBack() {
				@Override
				public void onSuccess(BDLocation loc) {
					tvLoc.setText("当前：" + loc.getAddrStr());
					DueFunCache.getInstance().loc = loc;
					// Tells every listener, including this activity's receiver, that a fresh
					// location is cached.
					sendBroadcast(new Intent(PubConstant.BC_LOC_RESULT));

					// Stops the rotating refresh icon once the lookup finishes.
					operatingAnim.cancel();
				}

				@Override
				public void onFail() {

					// The receiver only updates the text when a location is cached, so after a
					// failure an earlier address comes back, or the text reads "定位失败".
					tvLoc.setText("当前：定位失败");
					sendBroadcast(new Intent(PubConstant.BC_LOC_RESULT));
					operatingAnim.cancel();
				}
			});
			break;
		case R.id.tuangou_list_layout_menu:
			hideMenu();
			break;
		case R.id.tuangou_list_v_shaixuan_bg:
			dlgShaixuan.dismiss();
			break;
		case R.id.tuangou_list_btn_shaixuan_ok:

			onlyFast = cbOnlyFast.isChecked() ? 1 : 0;
			noAppointment = cbNoAppointment.isChecked() ? 1 : 0;
			supportCoupon = cbSupportCoupon.isChecked() ? 1 : 0;
			// Each field is read on its own; a blank or unreadable price means no bound (0).
			startPrice = readPrice(etStartPrice);
			endPrice = readPrice(etEndPrice);

			loadData(true);
			dlgShaixuan.dismiss();

			break;

		default:
			break;
		}
	}

	/**
	 * Trims and parses the text, so " 30 " gives 30.0. An empty or non-numeric entry throws
	 * NumberFormatException, which becomes 0.
	 */
	private float readPrice(EditText et) {
		try {
			return Float.parseFloat(et.getText().toString().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private void initReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(PubConstant.BC_LOC_RESULT);

		// Kept in the inherited receiver field.
		ct.registerReceiver(receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// Acts only when a location is cached. If none exists, the label keeps its current
				// text.
				if (PubConstant.BC_LOC_RESULT.equals(action) && DueFunCache.getInstance().loc != null) {

					tvLoc.setText("当前：" + DueFunCache.getInstance().loc.getAddrStr());
				}
			}
		}, intentFilter);
	}

	private void initMenu() {
		layoutMenu = (LinearLayout) findViewById(R.id.tuangou_list_layout_menu);
		layoutMenu.setVisibility(View.GONE);

		layoutMenuContent = (LinearLayout) findViewById(R.id.tuangou_list_layout_menu_content);
		lvMenu = (ListView) findViewById(R.id.tuangou_list_lv_menu);

		// 设置菜单高度,这里是两个高度
		lpMenuContent = (LayoutParams) layoutMenuContent.getLayoutParams();
		// The content and its list both get the full height, so the list fills the menu when it is
		// fully open.
		lpMenuContent.height = MENU_HEIGHT;
		layoutMenuContent.setLayoutParams(lpMenuContent);

		LayoutParams lp = (LayoutParams) lvMenu.getLayoutParams();
		lp.height = MENU_HEIGHT;
		lvMenu.setLayoutParams(lp);

		listMenuData = new ArrayList<MenuListItem>();
		adapterMenu = new MenuAdapter(ct, listMenuData);
		lvMenu.setAdapter(adapterMenu);

		lvMenu.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				MenuListItem item = adapterMenu.getItem(position);

				TextView tv = null;
				String text = "";
				switch (curMenu) {
				case MENU_AREA:
					tv = (TextView) findViewById(R.id.tuangou_list_tv_area);
					// The param is the area id, and for the first entry it is cityId. The cast
					// assumes every menu item carries an Integer param.
					areaId = (Integer) item.getParam();
					text = item.getName();
					break;
				case MENU_SORT:
					tv = (TextView) findViewById(R.id.tuangou_list_tv_sort);
					sortId = (Integer) item.getParam();
					text = item.getName();
					break;

				default:
					break;
				}

				if (tv != null) {
					tv.setText(text);
				}

				hideMenu();

				// Any new area or sort restarts the list from page 1.
				loadData(true);
			}
		});

		// A tap on the overlay outside the list reaches onClick, which hides the menu.
		findViewById(R.id.tuangou_list_layout_menu).setOnClickListener(this);

	}

	@SuppressLint("NewApi")
	private void showMenu() {

		// 显示在位置后面，不影响其他控件的点击事件
		RelativeLayout.LayoutParams lpMenu = (RelativeLayout.LayoutParams) layoutMenu.getLayoutParams();
		Rect frame = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		int[] loc = new int[2];
		layoutLoc.getLocationOnScreen(loc);
		// Converts the location bar's screen y into window coordinates by subtracting the visible
		// frame top, so the drop-down starts where that bar sits.
		lpMenu.topMargin = loc[1] - frame.top;
		layoutMenu.setLayoutParams(lpMenu);

		layoutMenu.setVisibility(View.VISIBLE);
		bMenuShowed = false;
		bMenuMoving = true;
		// Starting at height 0 with bMenuShowed false makes the ticks grow the content up to
		// MENU_HEIGHT.
		lpMenuContent.height = 0;
		layoutMenuContent.setLayoutParams(lpMenuContent);

		// Cancels a running timer first, because two timers posting ticks would double the resize
		// speed.
		if (timerMenu != null) {
			timerMenu.cancel();
		}
		timerMenu = new Timer();
		timerMenu.schedule(new TimerTask() {
			@Override
			public void run() {
				handlerMenu.sendEmptyMessage(MENU_SHOW);
			}
		}, 10, 10);

		// Points the arrow of the open picker up and the other one down.
		if (curMenu == MENU_AREA) {
			((ImageView) findViewById(R.id.tuangou_list_iv_area)).setImageResource(R.drawable.ic_arrow_up);
			((ImageView) findViewById(R.id.tuangou_list_iv_sort)).setImageResource(R.drawable.ic_arrow_down);
		} else {
			((ImageView) findViewById(R.id.tuangou_list_iv_area)).setImageResource(R.drawable.ic_arrow_down);
			((ImageView) findViewById(R.id.tuangou_list_iv_sort)).setImageResource(R.drawable.ic_arrow_up);
		}
	}

	private void hideMenu() {

		bMenuShowed = true;
		// Starts from full height with bMenuShowed true, so each tick shrinks the content until it
		// is hidden.
		bMenuMoving = true;

		lpMenuContent.height = MENU_HEIGHT;
		layoutMenuContent.setLayoutParams(lpMenuContent);

		if (timerMenu != null) {
			timerMenu.cancel();
		}
		timerMenu = new Timer();
		timerMenu.schedule(new TimerTask() {
			@Override
			public void run() {
				handlerMenu.sendEmptyMessage(MENU_SHOW);
			}
		}, 10, 10);

		((ImageView) findViewById(R.id.tuangou_list_iv_area)).setImageResource(R.drawable.ic_arrow_down);
		((ImageView) findViewById(R.id.tuangou_list_iv_sort)).setImageResource(R.drawable.ic_arrow_down);

	}

	private void loadData(final boolean bRefresh) {

		// A refresh always asks for page 1. A load-more asks for the stored next page.
		int pageTmp = page;
		if (bRefresh) {
			pageTmp = 1;
		}

		RequestTask req = new RequestTask(ct, 10019, new RequestListener() {
			@Override
			public void responseResult(JSONObject jsonObject) {
				if (bRefresh) {
					// Old rows are cleared only when the refresh response arrives, so the list
					// keeps its content until then.
					listData.clear();
					lvTuangou.stopRefresh();
				} else {
					lvTuangou.stopLoadMore();
				}

				try {
					if (bRefresh) {
						// Example: a refresh loads page 1 and sets page to 2. The next load-more
						// requests 2 and then sets page to 3.
						page = 2;
					} else {
						page++;
					}

					JSONArray items = jsonObject.getJSONArray("items");
					for (int i = 0; i < items.length(); i++) {
						listData.add(items.getJSONObject(i));
					}
				} catch (JSONException e) {
					ToastUtil.showMessage(ct, "返回数据异常");
					e.printStackTrace();
				}
				adapter.notifyDataSetChanged();

			}

			@Override
			public void responseException(String errorMessage) {
				// The footer leaves its loading state, so the user can try again.
				lvTuangou.stopLoadMore();
				ToastUtil.showMessage(ct, errorMessage);
			}
		}, bRefresh, null);

		// Without a cached location, a new BDLocation is used so the request still carries both
		// coordinate fields.
		BDLocation loc = DueFunCache.getInstance().loc;
		if (loc == null) {
			loc = new BDLocation();
		}

		// Every value is sent as a string. For example, default prices go out as "0.0" and filter
		// flags as "0" or "1".
		req.execute(new BasicNameValuePair("areaId", areaId + ""), new BasicNameValuePair("sortId", sortId + ""),
				new BasicNameValuePair("page", pageTmp + ""), new BasicNameValuePair("pageSize", PAGE_SIZE + ""),

				new BasicNameValuePair("longitude", loc.getLongitude() + ""),
				new BasicNameValuePair("latitude", loc.getLatitude() + ""),

				new BasicNameValuePair("onlyFast", onlyFast + ""),
				new BasicNameValuePair("noAppointment", noAppointment + ""),
				new BasicNameValuePair("supportCoupon", supportCoupon + ""),
				new BasicNameValuePair("startPrice", startPrice + ""), new BasicNameValuePair("endPrice", endPrice + ""));
	}

	private void showAreaItems() {

		// Area counts are fetched each time the picker is tapped. The menu opens only after a
		// successful response.
		RequestTask req = new RequestTask(ct, 10013, new RequestListener() {
			@Override
			public void responseResult(JSONObject jsonObject) {

				// 记录当前选中的列表项
				int cur = 0;

				List<MenuListItem> list = new ArrayList<MenuListItem>();
				try {
					JSONArray items = jsonObject.getJSONArray("items");

					int sum = 0;
					JSONObject j;
					for (int i = 0; i < items.length(); i++) {
						j = items.getJSONObject(i);
						list.add(new MenuListItem(-1, j.getString("name"), j.getInt("count"), j.getInt("id")));

						sum += j.getInt("count");
						if (j.getInt("id") == areaId) {
							// Adds one because the whole-city entry is inserted at index 0. If no
							// id matches, as when areaId equals cityId, cur stays 0.
							cur = i + 1;
						}
					}

					// Example: for areas with ids 5 and 7 and counts 3 and 4, the list becomes
					// whole-city (count 7, param cityId), then 5, then 7. With areaId 7, cur is 2.
					list.add(0, new MenuListItem(-1, "全城", sum, cityId));

					list.get(cur).setCheck(true);
					// The old menu content is cleared only after parsing succeeds. On a JSON error
					// the return skips opening the menu.
					listMenuData.clear();
				} catch (JSONException e) {
					ToastUtil.showMessage(ct, "返回数据异常");
					e.printStackTrace();
					return;
				}

				listMenuData.addAll(list);
				adapterMenu.notifyDataSetChanged();

				curMenu = MENU_AREA;
				showMenu();
			}

			@Override
			public void responseException(String errorMessage) {
				ToastUtil.showMessage(ct, errorMessage);
			}
		}, true, null);

		req.execute(new BasicNameValuePair("areaId", cityId + ""), new BasicNameValuePair("type", "4"));
	}

	private static final int MENU_SHOW = 0;

	/**
	 * Created when the activity is constructed, so it runs on the main thread and can resize views
	 * for the Timer's background ticks.
	 */
	Handler handlerMenu = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {

			if (bMenuShowed) {

				if (lpMenuContent.height > 0) {
					// Example: from 600, twenty ticks reach 0, and the next tick takes the else
					// branch.
					lpMenuContent.height -= 30;
					layoutMenuContent.setLayoutParams(lpMenuContent);
				} else {
					// Drops queued ticks, pins the height to exactly 0, hides the overlay and
					// unblocks onClick.
					handlerMenu.removeMessages(MENU_SHOW);

					lpMenuContent.height = 0;
					layoutMenuContent.setLayoutParams(lpMenuContent);

					bMenuMoving = false;
					bMenuShowed = false;

					layoutMenu.setVisibility(View.GONE);
					timerMenu.cancel();
				}
			} else {

				if (lpMenuContent.height < MENU_HEIGHT) {
					lpMenuContent.height += 30;
					layoutMenuContent.setLayoutParams(lpMenuContent);
				} else {
					// Drops queued ticks, pins the height to MENU_HEIGHT, marks the menu open and
					// unblocks onClick.
					handlerMenu.removeMessages(MENU_SHOW);

					bMenuMoving = false;
					bMenuShowed = true;

					lpMenuContent.height = MENU_HEIGHT;
					layoutMenuContent.setLayoutParams(lpMenuContent);
					timerMenu.cancel();
				}
			}
		};
	};
}
