/*
 * Shows one venue's detail screen. The venue JSON passed in the "hotel" extra is drawn at once,
 * then replaced by a copy fetched from the server, whose managers fill a ListView below a header
 * of photos, ratings, contact and amenity views. The fields json and hotel hold the same data and
 * are kept in step: favourite toggles, like/dislike broadcasts and reloads all write to json, and
 * the broadcast path rebuilds hotel from it before calling fillData, which redraws the header and
 * action bar. Tapping a manager row opens ordering for that manager. Header parts open comments,
 * the dialer, group-buy or the map, or toggle the details.
 */
package com.obtenia.duefun.view.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.obtenia.duefun.R;
import com.obtenia.duefun.db.DueFunSp;
import com.obtenia.duefun.entity.Hotel;
import com.obtenia.duefun.net.RequestListener;
import com.obtenia.duefun.net.RequestTask;
import com.obtenia.duefun.utils.PubConstant;
import com.obtenia.duefun.utils.ToastUtil;
import com.obtenia.duefun.view.adapter.ManagerListAdapter;
import com.obtenia.duefun.view.widget.AlertDialogEx;
import com.obtenia.duefun.view.widget.ViewPagerAd;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceDetailActivity extends BaseActivity {

	private ViewPagerAd vpTop;

	private TextView tvImgCount;// 店铺图片张数
	private TextView tvStar;// 店铺星级
	private TextView tvVisits;// 店铺浏览次数
	private TextView tvServiceRank;// 服务等级
	private TextView tvEnvironmentRank;// 环境等级
	private TextView tvLikes;// 店铺赞数量
	private TextView tvDisLikes;// 店铺踩数量
	private TextView tvName;// 店名
	private RatingBar rbRank;// 等级
	private TextView tvPhone;// 电话
	private TextView tvAddress;// 地址
	private ImageView ivWifi;// 是否有wifi
	private ImageView ivPark;// 是否有停车
	private ImageView ivFood;// 是否有吃喝
	private TextView tvDetailNote;// 详情
	private LinearLayout layoutDetail;// 详情层
	private TextView tvPrice;// 价格
	private TextView tvRemark;// 备注
	private ListView lvManager;
	private ImageView ivArrow;

	private Hotel hotel;
	/**
	 * Raw JSON the current hotel was built from; kept current so that new Hotel(json) in the
	 * receiver reproduces the latest favourite flag and counts.
	 */
	private JSONObject json;
	/**
	 * Rows of the manager list: index 0 is a placeholder with id -1, and real managers follow in
	 * server order.
	 */
	private List<Hotel.HotelManager> listData;
	private ManagerListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_simple_list);
		// Title is the saved current city, or "广州" when none is stored.
		initActionBar(DueFunSp.getString(PubConstant.SP_CUR_CITY, "广州"), null);
		// Starts with the unfilled icon; fillData sets the real state once the hotel is parsed.
		setRight("", R.drawable.ic_unfavorite);

		try {
			// A missing or malformed extra lands in the catch, which toasts and finishes; the
			// return stops setup, since hotel would otherwise be null below.
			json = new JSONObject(getIntent().getStringExtra("hotel"));
			hotel = new Hotel(json);
		} catch (Exception e) {
			e.printStackTrace();
			ToastUtil.showMessage(ct, "程序异常");
			finish();
			return;
		}

		lvManager = (ListView) findViewById(R.id.simple_list_lv);
		listData = new ArrayList<Hotel.HotelManager>();
		// The placeholder occupies the first adapter row even before loadData answers, so the row
		// offset used in onItemClick holds from the start.
		listData.add(new Hotel.HotelManager(-1, "", ""));
		adapter = new ManagerListAdapter(ct, listData);

		// lv head
		LinearLayout loHead = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.head_service_detail, null);
		// 图片数量
		vpTop = (ViewPagerAd) loHead.findViewById(R.id.service_detail_vp);
		tvImgCount = (TextView) loHead.findViewById(R.id.service_detail_tv_img_count);
		// top title
		tvStar = (TextView) loHead.findViewById(R.id.service_detail_tv_star);
		tvVisits = (TextView) loHead.findViewById(R.id.service_detail_tv_visits);
		tvServiceRank = (TextView) loHead.findViewById(R.id.service_detail_tv_service_rank);
		tvEnvironmentRank = (TextView) loHead.findViewById(R.id.service_detail_tv_environment_rank);
		tvLikes = (TextView) loHead.findViewById(R.id.service_detail_tv_likes);
		tvDisLikes = (TextView) loHead.findViewById(R.id.service_detail_tv_dislikes);

		// 店名 + rank
		tvName = (TextView) loHead.findViewById(R.id.service_detail_tv_name);
		rbRank = (RatingBar) loHead.findViewById(R.id.service_detail_rating_bar);

		// 电话
		tvPhone = (TextView) loHead.findViewById(R.id.service_detail_tv_phone);
		// 地址
		tvAddress = (TextView) loHead.findViewById(R.id.service_detail_tv_address);
		// wifi + 停车场 + 餐饮
		ivWifi = (ImageView) loHead.findViewById(R.id.service_detail_iv_wifi);
		ivPark = (ImageView) loHead.findViewById(R.id.service_detail_iv_park);
		ivFood = (ImageView) loHead.findViewById(R.id.service_detail_iv_food);

		// 详情
		tvDetailNote = (TextView) loHead.findViewById(R.id.service_detail_tv_detail_note);
		ivArrow = (ImageView) loHead.findViewById(R.id.service_detail_iv_arrow);
		layoutDetail = (LinearLayout) loHead.findViewById(R.id.service_detail_layout_detail);
		// Details start collapsed, which matches the "查看详情" branch of the toggle in onClick.
		layoutDetail.setVisibility(View.GONE);
		tvPrice = (TextView) loHead.findViewById(R.id.service_detail_tv_price);
		// 备注
		tvRemark = (TextView) loHead.findViewById(R.id.service_detail_tv_remark);
		// The header is added before setAdapter, which older ListView versions require.
		lvManager.addHeaderView(loHead);
		// lv foot
		LinearLayout loFooter = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.footer_service_detail, null);
		// The footer goes into the fixed bottom layout rather than the list, so it stays visible
		// while the list scrolls; its click opens AuthManagerActivity.
		loFooter.findViewById(R.id.service_detail_tv_footer).setOnClickListener(this);
		((LinearLayout) findViewById(R.id.simple_list_layout_bottom)).addView(loFooter);
		lvManager.setAdapter(adapter);
		lvManager.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is the header and 1 the placeholder row, so from 2 on, position - 2
				// indexes hotel.managers; e.g. position 3 gives manager index 1, because loadData
				// appends managers after the placeholder in order.
				if (position >= 2) {
					Intent it = new Intent(ct, OrderActivity.class);
					it.putExtra("hotel", hotel.toString());
					it.putExtra("manager", position - 2);
					startActivity(it);
				}
			}
		});

		// The group-buy icon shows only when hasTuan is exactly 1.
		if (1 == hotel.hasTuan) {
			loHead.findViewById(R.id.service_detail_iv_tuangou).setVisibility(View.VISIBLE);
		} else {
			loHead.findViewById(R.id.service_detail_iv_tuangou).setVisibility(View.GONE);
		}

		loHead.findViewById(R.id.service_detail_layout_comment).setOnClickListener(this);
		tvPhone.setOnClickListener(this);
		loHead.findViewById(R.id.service_detail_iv_tuangou).setOnClickListener(this);
		loHead.findViewById(R.id.service_detail_layout_address).setOnClickListener(this);
		loHead.findViewById(R.id.service_detail_layout_detail_label).setOnClickListener(this);
		// Draws the data from the intent first so the screen is filled at once; loadData later
		// replaces hotel and calls fillData again.
		fillData();
		loadData();
		initReceiver();
	}

	private void initReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(PubConstant.BC_COMMENT);
		ct.registerReceiver(receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (PubConstant.BC_COMMENT.equals(action)) {
					// A broadcast without the "like" extra counts as a like.
					boolean like = intent.getBooleanExtra("like", true);
					try {
						if (like) {
							hotel.likes++;
							// Written into json as well, because the next line rebuilds hotel from
							// json and would otherwise drop the increment.
							json.put("likes", hotel.likes);
						} else {
							hotel.dislikes++;
							json.put("dislikes", hotel.dislikes);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					hotel = new Hotel(json);
					fillData();
				}
			}
		}, intentFilter);
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		// Handles the action-bar right button plus the header and footer views registered in
		// onCreate; any other id falls through to default.
		switch (view.getId()) {
		case R.id.action_bar_layout_right:
			favorite();
			break;
		case R.id.service_detail_tv_footer:
			startActivity(new Intent(ct, AuthManagerActivity.class));
			break;
		case R.id.service_detail_layout_comment:
			Intent it = new Intent(ct, CommentActivity.class);
			it.putExtra("hotel", hotel.toString());
			startActivity(it);
			break;
		case R.id.service_detail_tv_phone:
			new AlertDialogEx.Builder(ct).setMessage("是否现在拨打：" + hotel.phone)
			        .setPositiveButton("拨打", new View.OnClickListener() {

				        @Override
				        public void onClick(View view) {
					        // Hyphens are stripped before building the tel: URI, e.g. "020-8888"
					        // becomes "tel:0208888"; ACTION_CALL places the call without showing
					        // the dialer first.
					        ct.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + hotel.phone.replace("-", ""))));
				        }
			        }, true).setNegativeButton("取消", null, true).show();
			break;
		case R.id.service_detail_iv_tuangou:
			Intent itTuangou = new Intent(ct, TuangouDetail.class);
			try {
				// This local json shadows the field; it builds the summary TuangouDetail reads
				// from "data", with both prices and the deal count fixed at 0. If a put throws,
				// the activity still starts without that extra.
				JSONObject json = new JSONObject();
				json.put("id", hotel.id);
				json.put("phone", hotel.phone);
				json.put("name", hotel.name);
				json.put("address", hotel.address);
				json.put("distance", hotel.distance);
				json.put("startPrice", 0);
				json.put("endPrice", 0);
				json.put("tuanCount", 0);
				itTuangou.putExtra("data", json.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			startActivity(itTuangou);
			break;
		case R.id.service_detail_layout_address:
			Intent itAddress = new Intent(ct, MapActivity.class);
			itAddress.putExtra("longitude", hotel.longitude);
			itAddress.putExtra("latitude", hotel.latitude);
			itAddress.putExtra("title", hotel.name);
			startActivity(itAddress);
			break;
		case R.id.service_detail_layout_detail_label:
			// Toggles on current visibility: the label and arrow always describe the next action,
			// collapsing or expanding.
			if (layoutDetail.getVisibility() == View.VISIBLE) {
				tvDetailNote.setText("查看详情");
				ivArrow.setImageResource(R.drawable.ic_arrow_down);
				layoutDetail.setVisibility(View.GONE);
			} else {
				tvDetailNote.setText("收起详情");
				ivArrow.setImageResource(R.drawable.ic_arrow_up);
				layoutDetail.setVisibility(View.VISIBLE);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Redraws the action bar and the whole header from hotel alone, so it can run again after any
	 * change; the pager and its click listener are set up anew on each call.
	 */
	private void fillData() {
		// action bar
		if (hotel.isFavorite == 0) {
			setRight("", R.drawable.ic_unfavorite);
		} else {
			setRight("", R.drawable.ic_favorited);
		}

		// image: only the first one is shown
		List<ViewPagerAd.ViewPagerItem> list = new ArrayList<ViewPagerAd.ViewPagerItem>();
		for (Hotel.HotelImage img : hotel.images) {
			list.add(new ViewPagerAd.ViewPagerItem("http://img.hotel-host.example/" + img.original, null, null));
			break;
		}
		// With no images the pager gets an empty list.
		vpTop.init(list);
		vpTop.setScrollable(false);

		vpTop.setOnClickListener(new ViewPagerAd.VPClickListener() {

			@Override
			public void OnClick(int pos, Object obj) {
				Intent it = new Intent(ct, ViewPagerActivity.class);
				ArrayList<String> imgs = new ArrayList<String>();
				// The full-screen viewer gets every image URL, not only the first one shown in the
				// pager.
				for (Hotel.HotelImage img : hotel.images) {
					imgs.add("http://img.hotel-host.example/" + img.original);
				}
				it.putExtra("imgs", imgs);
				startActivity(it);
			}
		});

		// top title
		tvImgCount.setText("共" + hotel.images.size() + "张");
		tvStar.setText(hotel.star + "");
		tvVisits.setText(hotel.visits + "");
		tvServiceRank.setText(hotel.serviceRank + "");
		tvEnvironmentRank.setText(hotel.environmentRank + "");
		tvLikes.setText(hotel.likes + "");
		tvDisLikes.setText(hotel.dislikes + "");

		// 店名 + rank
		tvName.setText(hotel.name + "");
		// Star is cast to float because RatingBar takes a float rating.
		rbRank.setRating((float) hotel.star);

		// 电话
		tvPhone.setText(hotel.phone + "");
		// 地址
		tvAddress.setText(hotel.address + "");
		// wifi + 停车场 + 餐饮
		if (hotel.hasWifi == 1) {
			ivWifi.setVisibility(View.VISIBLE);
		} else {
			ivWifi.setVisibility(View.GONE);
		}
		// Wifi and parking show only when their flag is exactly 1; any other value hides them.
		if (hotel.hasPark == 1) {
			ivPark.setVisibility(View.VISIBLE);
		} else {
			ivPark.setVisibility(View.GONE);
		}
		if (hotel.hasFood == 1) {
			ivFood.setVisibility(View.VISIBLE);
		} else {
			ivFood.setVisibility(View.INVISIBLE);
		}

		// 详情
		tvPrice.setText("" + hotel.price);
		// 备注
		tvRemark.setText("        " + hotel.remark);
	}

	/**
	 * Sends the opposite of the current favourite state to request 10017; the local flag and icon
	 * flip only in the success callback, so a failed request leaves them unchanged.
	 */
	private void favorite() {
		RequestTask req = new RequestTask(ct, 10017, new RequestListener() {

			@Override
			public void responseResult(JSONObject jsonObject) {
				if (hotel.isFavorite == 1) {
					hotel.isFavorite = 0;
					setRight("", R.drawable.ic_unfavorite);
					ToastUtil.showMessage(ct, "已从收藏列表移除");
				} else {
					hotel.isFavorite = 1;
					setRight("", R.drawable.ic_favorited);
					ToastUtil.showMessage(ct, "已添加到收藏列表");
				}
				try {
					// Kept in json too, so a later broadcast-triggered rebuild of hotel does not
					// revert the flag.
					json.put("isFavorite", hotel.isFavorite);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void responseException(String errorMessage) {
				ToastUtil.showMessage(ct, errorMessage);
			}
		}, true, null);
		// E.g. with isFavorite 1 this sends "0" to remove the favourite; with 0 it sends "1".
		req.execute(new BasicNameValuePair("hotelId", hotel.id), new BasicNameValuePair("isFavorite", hotel.isFavorite == 1 ? "0" : "1"));
	}

	/**
	 * Fetches the venue by id with request 10016 and rebuilds the manager list from the reply.
	 */
	private void loadData() {
		RequestTask req = new RequestTask(ct, 10016, new RequestListener() {

			@Override
			public void responseResult(JSONObject jsonObject) {
				// The reply replaces both json and hotel, so later edits build on the fresh server
				// data.
				json = jsonObject;
				hotel = new Hotel(jsonObject);
				listData.clear();
				// The placeholder is re-added after clear so that onItemClick's position - 2 still
				// maps onto hotel.managers.
				listData.add(new Hotel.HotelManager(-1, "", ""));
				for (int i = 0; i < hotel.managers.size(); i++) {
					Hotel.HotelManager manager = hotel.managers.get(i);
					// Appends "经理" when missing, e.g. "前台" becomes "前台经理"; the change is made on
					// the object held in hotel.managers, so both lists see it.
					if (!manager.name.endsWith("经理")) {
						manager.name = manager.name + "经理";
					}
					// Inserting at i + 1 right after the placeholder and the earlier managers
					// appends them in server order.
					listData.add(i + 1, manager);
				}
				// Refreshes the list first, then fillData redraws the header from the new hotel.
				adapter.notifyDataSetChanged();
				fillData();
			}

			@Override
			public void responseException(String errorMessage) {
				ToastUtil.showMessage(ct, errorMessage);
			}
		}, true, null);
		req.execute(new BasicNameValuePair("hotelId", hotel.id));
	}
}
