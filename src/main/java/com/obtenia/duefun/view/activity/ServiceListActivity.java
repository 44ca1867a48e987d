/*
 * Shows a pageable list of hotels filtered by type, area, sort order, price range and keyword,
 * with an image pager and a current-location line above it. Filters start from the intent extras
 * and then change through a drop-down menu: its rows are fetched from the server for type and area
 * and built locally for sort, and picking a row updates the filter and reloads from page 1. The
 * filter bar exists twice, once inside the list header and once as a cover over the list, and
 * listHandler moves the cover to follow the header while scrolling. The menu opens and closes
 * through a Timer that posts to handlerMenu every 10 ms; each message steps the shared
 * lpMenuContent height by 30 px, and bMenuMoving blocks clicks until the motion ends.
 */
package com.obtenia.duefun.view.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.obtenia.duefun.R;
import com.obtenia.duefun.db.DueFunCache;
import com.obtenia.duefun.entity.Hotel;
import com.obtenia.duefun.net.RequestListener;
import com.obtenia.duefun.net.RequestTask;
import com.obtenia.duefun.utils.PubConstant;
import com.obtenia.duefun.utils.PubUtils;
import com.obtenia.duefun.utils.PubUtils.LocResultCallBack;
import com.obtenia.duefun.utils.ToastUtil;
import com.obtenia.duefun.view.adapter.MenuAdapter;
import com.obtenia.duefun.view.adapter.MenuAdapter.MenuListItem;
import com.obtenia.duefun.view.adapter.ServiceListAdapter;
import com.obtenia.duefun.view.widget.ViewPagerAd;
import com.obtenia.duefun.view.widget.ViewPagerAd.VPClickListener;
import com.obtenia.duefun.view.widget.ViewPagerAd.ViewPagerItem;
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

public class ServiceListActivity extends BaseActivity {
	
	/**
	 * Full height in pixels of the drop-down content; with 30 px steps, opening or closing takes
	 * 20 steps of about 10 ms each.
	 */
	private final static int MENU_HEIGHT=600;
	
	/**
	 * Rows requested per page; sent to the server as pageSize.
	 */
	private final static int PAGE_SIZE=10;
	
	/**
	 * True while an open or close animation runs; onClick ignores every click until handlerMenu
	 * clears it.
	 */
	private boolean bMenuMoving=false;
	/**
	 * Direction flag for handlerMenu: true makes the next steps shrink the menu, false makes them
	 * grow it. It ends true after opening and false after closing.
	 */
	private boolean bMenuShowed=false;
	/**
	 * Each open or close cancels any running timer before starting a new one, so only one
	 * animation at a time steps the height.
	 */
	private Timer timerMenu;
	/**
	 * One params object shared by showMenu, hideMenu and handlerMenu, which all change its height
	 * in place and reapply it.
	 */
	private LinearLayout.LayoutParams lpMenuContent;	
	
	private static final int MENU_TYPE = 0;
	private static final int MENU_AREA = 1;
	private static final int MENU_SORT = 2;
	
	/**
	 * Chooses how a tapped menu row is applied: which filter field receives its param and which
	 * bar labels show its name.
	 */
	private int curMenu = MENU_TYPE;
	
	/**
	 * Header's last on-screen y; listHandler keeps polling until two readings in a row match.
	 */
	int menuLastPos = -1;	//for menu head
	
	private LinearLayout layoutMenu;
	private LinearLayout layoutMenuCover;
	private LinearLayout layoutMenuContent;
	private ListView lvMenu;	
	private List<MenuListItem> listMenuData;	//菜单项数据
	private MenuAdapter adapterMenu;
	
	private XListView lvService;	//服务列表
	private List<Hotel> listData;	//服务数据
	private ServiceListAdapter adapter;	//服务列表适配器
	
	private LinearLayout layoutMenuHead;
	private LinearLayout layoutLoc;	//定位
	private TextView tvLoc;

	private ImageView ivRefreshLoc;
	private TextView tvMenuHead;
	private TextView tvMenuCover;
	/**
	 * Holds the type, area and sort arrows of the header bar, then the same three of the cover
	 * bar.
	 */
	private List<ImageView> listIv;
	
	List<ViewPagerItem> linkItems;
	private ViewPagerAd vpTop;	//广告栏
	
	private int type;
	private int areaId;
	/**
	 * Keeps the area id the screen opened with, so the area menu is always fetched for that city
	 * and its all-city row can return to it.
	 */
	private int cityId;
	private int sortId;
	
	private float startPrice;
	private float endPrice;
	
	private String keyword;
	
	/**
	 * Next page for load-more; a refresh always asks for page 1 and then sets this to 2.
	 */
	private int page;	
		
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_service_list);
		
		String city = this.getIntent().getStringExtra("city");
		initActionBar(city, null);
		
		type = this.getIntent().getIntExtra("type", 0);
		areaId = this.getIntent().getIntExtra("areaId", 1950);
		// The starting area doubles as the city for later area-menu requests and the all-city row.
		cityId = areaId;
		sortId = this.getIntent().getIntExtra("sortId", 0);
		startPrice = this.getIntent().getFloatExtra("startPrice", 0);
		endPrice = this.getIntent().getFloatExtra("endPrice", 0);
		keyword = this.getIntent().getStringExtra("keyword");
		
		page = 1;		
		
		//服务列表
		lvService=(XListView) this.findViewById(R.id.service_list_lv_result);
		lvService.setBackgroundColor("#ffffff");
		lvService.setTouchAction(false);	//去掉touch事件
		
		listData = new ArrayList<Hotel>();
		
		LinearLayout loHead=(LinearLayout)LayoutInflater.from(this).inflate(R.layout.head_service_list, null);
		layoutMenuHead = (LinearLayout)loHead.findViewById(R.id.service_list_layout_head_menu);		
		
		lvService.addHeaderView(loHead);
		
		adapter=new ServiceListAdapter(ct,listData);
		lvService.setAdapter(adapter);
		lvService.setPullLoadEnable(true);
		lvService.setPullRefreshEnable(false);
		// Pull-to-refresh is off, so in practice only onLoadMore fires here; the other refreshes
		// call loadData(true) directly.
		lvService.setXListViewListener(new IXListViewListener() {
			@Override
			public void onRefresh() {
				loadData(true);
			}
			@Override
			public void onLoadMore() {
				loadData(false);
			}
		});
		
		lvService.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// Data rows start at list position 2, so position 1 is ignored and the rest are
				// shifted by 2, e.g. position 2 opens listData index 0.
				if(1==position)
					return;
				
				Hotel h = listData.get(position - 2);
				
				//启动页面
				Intent intent = new Intent(ct, ServiceDetailActivity.class);
				// The detail screen gets the hotel as the string form of the Hotel object.
				intent.putExtra("hotel", h.toString());
				ct.startActivity(intent);
		    }
		});
		
		lvService.setOnScrollListener(new AbsListView.OnScrollListener()
	    {
	        public void onScrollStateChanged(AbsListView view, int scrollState) { }
	    	@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	    		// Dropping the pending message first collapses a burst of scroll events into one
	    		// pass that repositions the cover bar.
	    		listHandler.removeMessages(0);
	    		listHandler.sendEmptyMessage(0);
			}
	    });
		
		// 加载顶部图片
		loadTopImgLink(); 
		
		// The request is asynchronous, so its callback fills the list later; the views set up
		// after this call are ready long before a response can arrive.
		loadData(true);
		
		//定位
		layoutLoc = (LinearLayout)loHead.findViewById(R.id.service_list_layout_loc);
		tvLoc = (TextView)loHead.findViewById(R.id.service_list_tv_loc);
		if(DueFunCache.getInstance().loc==null){
			tvLoc.setText("当前：定位中");
		}else{
			tvLoc.setText("当前："+DueFunCache.getInstance().loc.getAddrStr());
		}
		
		ivRefreshLoc=(ImageView)loHead.findViewById(R.id.service_list_iv_refresh_loc);
		
		loHead.findViewById(R.id.service_list_layout_type).setOnClickListener(this);
		loHead.findViewById(R.id.service_list_layout_area).setOnClickListener(this);
		loHead.findViewById(R.id.service_list_layout_sort).setOnClickListener(this);		
		loHead.findViewById(R.id.service_list_layout_loc).setOnClickListener(this);		
		loHead.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideMenu();
				return false;
			}
		});
		
		initReceiver();
		
		// Must run before the lines below, which read layoutMenuCover and build listIv from it.
		initMenu();
		
		layoutMenuCover.findViewById(R.id.service_list_layout_type).setOnClickListener(this);
		layoutMenuCover.findViewById(R.id.service_list_layout_area).setOnClickListener(this);
		layoutMenuCover.findViewById(R.id.service_list_layout_sort).setOnClickListener(this);
		
		tvMenuHead=(TextView)layoutMenuHead.findViewById(R.id.service_list_tv_type);
		tvMenuCover=(TextView)layoutMenuCover.findViewById(R.id.service_list_tv_type);
		String name="";
		// The label follows the type extra; any value outside 0 to 3 leaves the label empty.
		switch(type){
		case 0:
			name="服务预订";
			break;
		case 1:
			name="桑拿预订";
			break;
		case 2:
			name="酒店预订";
			break;
		case 3:
			name="水疗预订";
			break;
		}
		tvMenuHead.setText(name);
		tvMenuCover.setText(name);
		
		listIv=new ArrayList<ImageView>();
		listIv.add((ImageView)layoutMenuHead.findViewById(R.id.service_list_iv_type));
		listIv.add((ImageView)layoutMenuHead.findViewById(R.id.service_list_iv_area));
		listIv.add((ImageView)layoutMenuHead.findViewById(R.id.service_list_iv_sort));
		listIv.add((ImageView)layoutMenuCover.findViewById(R.id.service_list_iv_type));
		listIv.add((ImageView)layoutMenuCover.findViewById(R.id.service_list_iv_area));
		listIv.add((ImageView)layoutMenuCover.findViewById(R.id.service_list_iv_sort));
	}
	
	public void onClick(View v) {
		super.onClick(v);
		if(bMenuMoving)
			return;
		// Type and area fetch their rows before opening the menu; sort builds its four rows here
		// and opens at once.
		switch (v.getId()) {
		case R.id.service_list_layout_type:
			showTypeItems();
			break;
		case R.id.service_list_layout_area:
			showAreaItems();
			break;
		case R.id.service_list_layout_sort:
			curMenu = MENU_SORT;
			listMenuData.clear();
			listMenuData.add(new MenuListItem(-1, "智能排序", -1, 0));
			listMenuData.add(new MenuListItem(-1, "评价最高", -1, 1));
			listMenuData.add(new MenuListItem(-1, "距离最近", -1, 2));
			listMenuData.add(new MenuListItem(-1, "环境最好", -1, 3));
			// The sort rows sit at indices equal to their params 0 to 3, so sortId picks the
			// checked row directly.
			listMenuData.get(sortId).setCheck(true);
			adapterMenu.notifyDataSetChanged();
			showMenu();
			break;
		case R.id.service_list_layout_menu:
			hideMenu();
			break;
		// The rotation starts here and is cancelled in both callbacks, so the icon stops spinning
		// whether or not a location is found.
		case R.id.service_list_layout_loc:
			tvLoc.setText("当前：定位中");
			final Animation operatingAnim=AnimationUtils.loadAnimation(ct, R.anim.rotate_circle);
			LinearInterpolator lin = new LinearInterpolator();
			operatingAnim.setInterpolator(lin);
			ivRefreshLoc.startAnimation(operatingAnim);
			PubUtils.getCurLocString(ct, new LocResultCallBack() {
				@Override
				public void onSuccess(BDLocation loc) {
					tvLoc.setText("当前："+loc.getAddrStr());	
					// The new fix goes into the shared cache, which later loadData calls read for
					// longitude and latitude.
					DueFunCache.getInstance().loc=loc;
					sendBroadcast(new Intent(PubConstant.BC_LOC_RESULT));
					operatingAnim.cancel();
				}
				@Override
				public void onFail() {
					// Also sent on failure. The receiver then shows the cached location's address if
					// one exists, else the text reads "定位失败".
					tvLoc.setText("当前：定位失败");
					sendBroadcast(new Intent(PubConstant.BC_LOC_RESULT));
					operatingAnim.cancel();
				}
			});
			break;
		}
	}
	
	private void initReceiver(){
		IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(PubConstant.BC_LOC_RESULT);
        // The receiver is also stored in the receiver field. It changes the text only when the
        // cache holds a location, so a failed first attempt keeps the failure text.
        ct.registerReceiver(receiver = new BroadcastReceiver() {	//定位结果
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if(PubConstant.BC_LOC_RESULT.equals(action) && DueFunCache.getInstance().loc!=null){
					tvLoc.setText("当前："+DueFunCache.getInstance().loc.getAddrStr());
				}
			}
		}, intentFilter);
	}
	
	private void initMenu(){
		layoutMenu = (LinearLayout)this.findViewById(R.id.service_list_layout_menu);
		layoutMenu.setVisibility(View.GONE);
		
		layoutMenuCover = (LinearLayout)this.findViewById(R.id.service_list_layout_cover);
		layoutMenuContent = (LinearLayout)this.findViewById(R.id.service_list_layout_menu_content);
		lvMenu = (ListView)this.findViewById(R.id.service_list_lv_menu);
		
		lpMenuContent = (LinearLayout.LayoutParams)layoutMenuContent.getLayoutParams();
		// Heights are set in pixels, the same units handlerMenu steps by.
		lpMenuContent.height=MENU_HEIGHT;
		layoutMenuContent.setLayoutParams(lpMenuContent);
		
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)lvMenu.getLayoutParams();
		lp.height=MENU_HEIGHT;
		lvMenu.setLayoutParams(lp);
		
		listMenuData = new ArrayList<MenuListItem>();
		adapterMenu = new MenuAdapter(ct, listMenuData);
		lvMenu.setAdapter(adapterMenu);
		
		lvMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				MenuListItem item = adapterMenu.getItem(position);
				
				String text = "";
				// tvMenuHead and tvMenuCover are repointed to the labels of the active menu's
				// column, so later writes to these fields go to that column.
				switch(curMenu){
				case MENU_TYPE:
					tvMenuHead = (TextView)layoutMenuHead.findViewById(R.id.service_list_tv_type);
					tvMenuCover = (TextView)layoutMenuCover.findViewById(R.id.service_list_tv_type);
					type= (Integer)item.getParam();
					text = item.getName();
					// Type 0 shows the row name 全部 in the menu, but the bar keeps the 服务预订 label
					// that onCreate uses for type 0.
					if(type==0){
						text = "服务预订";
					}
					break;
				case MENU_AREA:
					tvMenuHead = (TextView)layoutMenuHead.findViewById(R.id.service_list_tv_area);
					tvMenuCover = (TextView)layoutMenuCover.findViewById(R.id.service_list_tv_area);
					areaId = (Integer)item.getParam();
					text = item.getName();
					break;
				case MENU_SORT:
					tvMenuHead = (TextView)layoutMenuHead.findViewById(R.id.service_list_tv_sort);
					tvMenuCover = (TextView)layoutMenuCover.findViewById(R.id.service_list_tv_sort);
					sortId = (Integer)item.getParam();
					text = item.getName();
					break;
				}
				if(tvMenuHead!=null){
					tvMenuHead.setText(text);
					tvMenuCover.setText(text);
				}
					
				hideMenu();
				// Any change of type, area or sort reloads from page 1 and replaces the current
				// rows.
				loadData(true);
			}
		});
		
		this.findViewById(R.id.service_list_layout_menu).setOnClickListener(this);
	}
	 
	@SuppressLint("NewApi")
	private void showMenu(){
		
		layoutMenu.setVisibility(View.VISIBLE);
		
		// Opening starts from height 0 with the direction flag false, so handlerMenu grows the
		// content up to MENU_HEIGHT.
		bMenuShowed=false;
		bMenuMoving=true;
		
		lpMenuContent.height=0;
		layoutMenuContent.setLayoutParams(lpMenuContent);
		
		if(timerMenu!=null)
			timerMenu.cancel();
		timerMenu = new Timer();
		timerMenu.schedule(new TimerTask() {
			@Override
			public void run() {
				handlerMenu.sendEmptyMessage(0);
			}}, 10,10);
		
		int id=0;
		switch(curMenu){
		case MENU_TYPE:
			id=R.id.service_list_iv_type;
			break;
		case MENU_AREA:
			id=R.id.service_list_iv_area;
			break;
		case MENU_SORT:
			id=R.id.service_list_iv_sort;
			break;
		}
		
		// The header and cover bars use the same view ids, so the active arrow in both bars turns
		// up and every other arrow turns down.
		for(ImageView iv:listIv){
			if(iv.getId()==id){
				iv.setImageResource(R.drawable.ic_arrow_up);
				continue;
			}
			iv.setImageResource(R.drawable.ic_arrow_down);
		}
	}	
	
	private void hideMenu(){
		
		// Closing starts from full height with the flag true, so handlerMenu shrinks it to 0 and
		// then hides the overlay. Touches on the header call this even while the menu is already
		// closed.
		bMenuShowed=true;
		bMenuMoving=true;
		
		lpMenuContent.height=MENU_HEIGHT;
		layoutMenuContent.setLayoutParams(lpMenuContent);
		
		if(timerMenu!=null)
			timerMenu.cancel();
		timerMenu = new Timer();
		timerMenu.schedule(new TimerTask() {
		@Override
		public void run() {
			handlerMenu.sendEmptyMessage(0);
		}}, 10,10);
		
		for(ImageView iv:listIv){
			iv.setImageResource(R.drawable.ic_arrow_down);
		}
	}
	
	private void loadData(final boolean bRefresh){
		// Load-more asks for the stored page; refresh always asks for page 1. E.g. after a refresh
		// page is 2, the next load-more requests 2 and leaves page at 3.
		int pageTmp = page;
		if(bRefresh)
			pageTmp = 1;
		
		RequestTask req = new RequestTask(ct, 10011, new RequestListener() {
			@Override
			public void responseResult(JSONObject jsonObject) {
				
				// On refresh the old rows are dropped only once the response arrives, so the list
				// keeps its content while the request runs.
				if(bRefresh){
					listData.clear();
					lvService.stopRefresh();
				}
				else{
					lvService.stopLoadMore();
				}
				
				try {
					
					if(bRefresh){
						page = 2;
					}
					else{
						page++;
					}
					
					JSONArray items=jsonObject.getJSONArray("items");
					for(int i=0;i<items.length();i++){
						Hotel hotel= new Hotel(items.getJSONObject(i));
						listData.add(hotel);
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
				lvService.stopLoadMore();
				ToastUtil.showMessage(ct, errorMessage);
			}
		}, bRefresh, null);
		
		BDLocation loc = DueFunCache.getInstance().loc;
		// Without a cached fix, an empty BDLocation still supplies the longitude and latitude
		// fields, so the request always carries all ten parameters.
		if(loc==null)
			loc = new BDLocation();
		
		req.execute(
				new BasicNameValuePair("type", type+""),
				new BasicNameValuePair("areaId", areaId+""),
				new BasicNameValuePair("sortId", sortId+""),
				new BasicNameValuePair("page", pageTmp+""),
				new BasicNameValuePair("pageSize", PAGE_SIZE+""),
				new BasicNameValuePair("longitude", loc.getLongitude()+""),
				new BasicNameValuePair("latitude", loc.getLatitude()+""),
				new BasicNameValuePair("startPrice", startPrice+""),
				new BasicNameValuePair("endPrice", endPrice+""),
				new BasicNameValuePair("keyword", keyword));
	}
	
	private void loadTopImgLink(){
		RequestTask req = new RequestTask(ct, 10012, new RequestListener() {
			@Override
			public void responseResult(JSONObject jsonObject) {
				linkItems=new ArrayList<ViewPagerItem>();
				try {
					JSONArray items=jsonObject.getJSONArray("items");
					for(int i=0;i<items.length();i++){
						JSONObject linkItem=items.getJSONObject(i);
						
						// hotelId is copied into an id field, and the whole item JSON then becomes
						// the pager item's payload, which is passed on as the detail screen's
						// hotel extra.
						linkItem.put("id", linkItem.getString("hotelId"));
						
						linkItems.add(new ViewPagerItem(linkItem.getString("thumb"), "",linkItem.toString()));

					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				// 顶部图片栏
				vpTop = (ViewPagerAd) findViewById(R.id.service_list_vp);
				// 加载顶部图片
				vpTop.init(linkItems);
				
				//设置图片栏点击监听器
				vpTop.setOnClickListener(new VPClickListener() {
					
					@Override
					public void OnClick(int pos, Object obj) {
						try{
							JSONObject link=new JSONObject((String)obj);
							// Links whose hotelId is "0" or empty open nothing, and any parse
							// error is swallowed, so a bad link does nothing.
							if("0".equals(link.getString("hotelId"))||"".equals(link.getString("hotelId"))||link.getString("hotelId")==null){
								return;
							}
							Intent it = new Intent(ct, ServiceDetailActivity.class);
							it.putExtra("hotel", (String)obj);
							ct.startActivity(it);
						}catch(Exception e){
						}
					}
				});
				
			}
			@Override
			public void responseException(String errorMessage) {
				ToastUtil.showMessage(ct, errorMessage);
			}
		}, false, null);
		
		// The banner request always sends type 2, whatever type filter is active.
		req.execute(new BasicNameValuePair("areaId", areaId+""), new BasicNameValuePair("type", 2+""));
	}

	private void showAreaItems(){
		
		RequestTask req = new RequestTask(ct, 10013, new RequestListener() {
			@Override
			public void responseResult(JSONObject jsonObject) {
				
				List<MenuListItem> list = new ArrayList<MenuListItem>();
				
				try {
					
					JSONArray items=jsonObject.getJSONArray("items");
					int sum=0;
					int cur=0;
					// cur is i+1 because the all-city row is inserted at index 0 after the loop.
					// E.g. ids 5 and 7 with areaId 7 give cur 2, and the rows become all-city, 5,
					// 7, with 7 checked; if no id matches, cur stays 0 and all-city is checked.
					for(int i=0;i<items.length();i++){
						JSONObject area=items.getJSONObject(i);
						list.add(new MenuListItem(-1, area.getString("name"), area.getInt("count"), area.getInt("id")));
						sum += area.getInt("count");
						if(area.getInt("id")==areaId){
							cur=i+1;
						}
					}
					// The all-city row shows the sum of all area counts and carries cityId as its
					// param, so picking it resets areaId to the city.
					list.add(0, new MenuListItem(-1, "全城", sum,cityId));
					list.get(cur).setCheck(true);
					
					// The old rows are cleared only after parsing succeeds; a JSON error returns
					// early, leaving the previous rows and the menu closed.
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
		
		req.execute(
				new BasicNameValuePair("areaId", cityId+""), 
				new BasicNameValuePair("type", type+""));
	}
	
	private void showTypeItems(){
		
		RequestTask req = new RequestTask(ct, 10015, new RequestListener() {
			@Override
			public void responseResult(JSONObject jsonObject) {
				
				List<MenuListItem> list = new ArrayList<MenuListItem>();
				
				try {
					
					JSONArray items=jsonObject.getJSONArray("items");
					for(int i=0;i<items.length();i++){
						JSONObject typeItem=items.getJSONObject(i);
						// This local type hides the field only inside the loop; the check after
						// the loop uses the field, the current filter.
						int type = typeItem.getInt("type");
						
						String name="全部";
						int imgId = R.drawable.ic_service_list_menu_all;
						switch(type){
						case 0:
							name = "全部";
							imgId = R.drawable.ic_service_list_menu_all;
							break;
						case 1:
							name = "桑拿预订";
							imgId = R.drawable.ic_service_list_menu_sangna;
							break;
						case 2:
							name = "酒店预订";
							imgId = R.drawable.ic_service_list_menu_jiudian;
							break;
						case 3:
							name = "水疗预订";
							imgId = R.drawable.ic_service_list_menu_shuiliao;
							break;
						}
						
						list.add(new MenuListItem(imgId, name, typeItem.getInt("count"), type));
					}
					// The current type is used as a row index, so this expects the server to
					// return types in order starting at 0, with one row each.
					list.get(type).setCheck(true);
					
					listMenuData.clear();
					
				} catch (JSONException e) {
					ToastUtil.showMessage(ct, "返回数据异常");
					e.printStackTrace();
					return;
				}
				
				listMenuData.addAll(list);
				adapterMenu.notifyDataSetChanged();
				
				curMenu = MENU_TYPE;
				showMenu();
			}
			@Override
			public void responseException(String errorMessage) {
				ToastUtil.showMessage(ct, errorMessage);
			}
		}, true, null);
		
		req.execute();
	}
	
	Handler listHandler=new Handler(){
		public void dispatchMessage(Message msg) {
			
			// Hidden by default and shown again only in the branches below that pin the cover bar
			// to the top.
			findViewById(R.id.service_list_layout_menu_top).setVisibility(View.INVISIBLE);
			
			// Once the header row has scrolled off, its position can't be measured, so the cover
			// bar is pinned at the top.
			if(lvService.getFirstVisiblePosition()>1){
				RelativeLayout.LayoutParams lp =(RelativeLayout.LayoutParams)layoutMenuCover.getLayoutParams();
				lp.topMargin = 0;
				layoutMenuCover.setLayoutParams(lp);
				findViewById(R.id.service_list_layout_menu_top).setVisibility(View.VISIBLE);
				return;
			}
			
			int[] lvLoc=new int[2];
			int[] headLoc=new int[2];
			int[] coverLoc=new int[2];
			lvService.getLocationOnScreen(lvLoc);
			layoutMenuHead.getLocationOnScreen(headLoc);
			layoutMenuCover.getLocationOnScreen(coverLoc);
			
			// The cover bar follows the header bar until the header reaches the list's top edge,
			// then stays pinned there. E.g. list top at y 200 and header at y 350 give a top
			// margin of 150.
			if(headLoc[1]<=lvLoc[1]){
				RelativeLayout.LayoutParams lp =(RelativeLayout.LayoutParams)layoutMenuCover.getLayoutParams();
				lp.topMargin = 0;
				layoutMenuCover.setLayoutParams(lp);
				findViewById(R.id.service_list_layout_menu_top).setVisibility(View.VISIBLE);
			}
			else{
				RelativeLayout.LayoutParams lp =(RelativeLayout.LayoutParams)layoutMenuCover.getLayoutParams();
				lp.topMargin = headLoc[1]-lvLoc[1];
				layoutMenuCover.setLayoutParams(lp);
			}
			
			// While the header is still moving, e.g. during a fling with no further scroll events,
			// this polls again every 100 ms until its position stops changing.
			if(headLoc[1]!=menuLastPos){
				menuLastPos = headLoc[1];
				listHandler.sendEmptyMessageDelayed(0, 100);
			}
			
		};
	};
	
	Handler handlerMenu = new Handler(){
		public void dispatchMessage(Message msg) {
			// Each tick moves the height 30 px toward the goal, and the final tick sets the exact
			// end value, cancels the timer and clears bMenuMoving so clicks work again.
			if(bMenuShowed){
				if(lpMenuContent.height>0){
					lpMenuContent.height -= 30;	
					layoutMenuContent.setLayoutParams(lpMenuContent);
				}
				else{
					handlerMenu.removeMessages(0);
					lpMenuContent.height = 0;
					layoutMenuContent.setLayoutParams(lpMenuContent);
					
					bMenuMoving=false;
					bMenuShowed=false;
					
					// The overlay is hidden only after the collapse finishes, so the closing
					// motion stays visible.
					layoutMenu.setVisibility(View.GONE);
					
					timerMenu.cancel();
				}
			}
			else{
				if(lpMenuContent.height<MENU_HEIGHT){
					lpMenuContent.height += 30;
					layoutMenuContent.setLayoutParams(lpMenuContent);
				}
				else{
					handlerMenu.removeMessages(0);
					
					bMenuMoving=false;
					bMenuShowed=true;
					
					// Sets the exact full height, so the content always ends at MENU_HEIGHT
					// whatever the last step reached.
					lpMenuContent.height = MENU_HEIGHT;
					layoutMenuContent.setLayoutParams(lpMenuContent);
					
					timerMenu.cancel();
				}
			}
		};
	};
}
