package com.obtenia.duefun.view.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;

import com.obtenia.duefun.R;
import com.obtenia.duefun.entity.Hotel;
import com.obtenia.duefun.net.RequestListener;
import com.obtenia.duefun.net.RequestTask;
import com.obtenia.duefun.utils.ImageUtils;
import com.obtenia.duefun.utils.ToastUtil;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 写评价：好评/中评/差评（level 1/2/3）加环境、服务、价格三项评分（1-5），提交cmd 10026
 */
public class EvaluationActivity extends BaseActivity {

	private Hotel hotel;
	private RadioButton rbLikes, rbMediums, rbDislikes;
	private RatingBar rbEnvironment, rbService, rbPrice;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_evaluation);
		initActionBar("发表评价", null);

		try {
			hotel = new Hotel(new JSONObject(getIntent().getStringExtra("hotel")));
		} catch (Exception e) {
			e.printStackTrace();
			ToastUtil.showMessage(ct, "程序异常");
			finish();
			return;
		}

		// thumb is a path on the host the review list uses
		String thumb = "http://wx.hotelimg.example/" + hotel.thumb;
		ImageUtils.getInstance().SetImage(thumb, (ImageView) findViewById(R.id.evaluation_iv), null);
		((TextView) findViewById(R.id.evaluation_tv_name)).setText(hotel.name);
		((TextView) findViewById(R.id.evaluation_tv_star)).setText(hotel.star + "");
		((TextView) findViewById(R.id.evaluation_tv_visits)).setText(hotel.visits + "");
		((TextView) findViewById(R.id.evaluation_tv_service_rank)).setText(hotel.serviceRank + "");
		((TextView) findViewById(R.id.evaluation_tv_environment_rank)).setText(hotel.environmentRank + "");

		// 三个RadioButton在同一个RadioGroup里，只能选一个
		rbLikes = (RadioButton) findViewById(R.id.evaluation_rb_likes);
		rbMediums = (RadioButton) findViewById(R.id.evaluation_rb_mediums);
		rbDislikes = (RadioButton) findViewById(R.id.evaluation_rb_dislikes);

		rbEnvironment = initRating(R.id.evaluation_rb_environment, R.id.evaluation_tv_cur_environment);
		rbService = initRating(R.id.evaluation_rb_service, R.id.evaluation_tv_cur_service);
		rbPrice = initRating(R.id.evaluation_rb_price, R.id.evaluation_tv_cur_price);

		findViewById(R.id.evaluation_btn_submit).setOnClickListener(this);
	}

	/**
	 * The text next to a rating bar follows its value ("4分", or "未评分" at 0).
	 */
	private RatingBar initRating(int rbId, int tvId) {
		RatingBar rb = (RatingBar) findViewById(rbId);
		final TextView tv = (TextView) findViewById(tvId);
		tv.setText(getRatingText(rb.getRating()));
		rb.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				tv.setText(getRatingText(rating));
			}
		});
		return rb;
	}

	private String getRatingText(float rating) {
		int value = Math.round(rating);
		return value == 0 ? "未评分" : value + "分";
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.evaluation_btn_submit:
			submit();
			break;
		}
	}

	private void submit() {
		int level = 0;
		if (rbLikes.isChecked()) {
			level = 1;
		} else if (rbMediums.isChecked()) {
			level = 2;
		} else if (rbDislikes.isChecked()) {
			level = 3;
		}
		if (level == 0) {
			ToastUtil.showMessage(ct, "请选择好评、中评或差评");
			return;
		}
		int environment = Math.round(rbEnvironment.getRating());
		int service = Math.round(rbService.getRating());
		int price = Math.round(rbPrice.getRating());
		if (environment == 0 || service == 0 || price == 0) {
			ToastUtil.showMessage(ct, "请为环境、服务和价格评分");
			return;
		}

		RequestTask req = new RequestTask(ct, 10026, new RequestListener() {
			@Override
			public void responseResult(JSONObject result) {
				ToastUtil.showMessage(ct, "评价成功，谢谢您的评价");
				finish();
			}

			@Override
			public void responseException(String errorMessage) {
				ToastUtil.showMessage(ct, errorMessage);
			}
		}, true, "正在提交...");
		req.execute(new BasicNameValuePair("hotelId", hotel.id), new BasicNameValuePair("level", level + ""),
				new BasicNameValuePair("environment", environment + ""),
				new BasicNameValuePair("service", service + ""), new BasicNameValuePair("price", price + ""));
	}
}
