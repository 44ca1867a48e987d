package com.obtenia.duefun.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtenia.duefun.R;
import com.obtenia.duefun.entity.Hotel;
import com.obtenia.duefun.net.RequestListener;
import com.obtenia.duefun.net.RequestTask;
import com.obtenia.duefun.utils.ImageUtils;
import com.obtenia.duefun.utils.PubConstant;
import com.obtenia.duefun.utils.ToastUtil;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 店铺点评：显示店的评价数据，赞/踩一次发送cmd 10018，成功后广播duefun.bc.comment（like=true赞，false踩）
 */
public class CommentActivity extends BaseActivity {

	private Hotel hotel;
	private TextView tvLikes, tvDislikes;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment);
		initActionBar("点评", null);

		try {
			hotel = new Hotel(new JSONObject(getIntent().getStringExtra("hotel")));
		} catch (Exception e) {
			e.printStackTrace();
			ToastUtil.showMessage(ct, "程序异常");
			finish();
			return;
		}

		// thumb is a path on the same host as the service list's images
		String thumb = "http://images.example/" + hotel.thumb;
		ImageUtils.getInstance().SetImage(thumb, (ImageView) findViewById(R.id.comment_iv), null);
		((TextView) findViewById(R.id.comment_tv_name)).setText(hotel.name);
		((TextView) findViewById(R.id.comment_tv_star)).setText(hotel.star + "");
		((TextView) findViewById(R.id.comment_tv_visits)).setText(hotel.visits + "");
		((TextView) findViewById(R.id.comment_tv_service_rank)).setText(hotel.serviceRank + "");
		((TextView) findViewById(R.id.comment_tv_environment_rank)).setText(hotel.environmentRank + "");
		tvLikes = (TextView) findViewById(R.id.comment_tv_likes);
		tvDislikes = (TextView) findViewById(R.id.comment_tv_dislikes);
		showCounts();

		findViewById(R.id.comment_layout_likes).setOnClickListener(this);
		findViewById(R.id.comment_layout_dislikes).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.comment_layout_likes:
			vote(true);
			break;
		case R.id.comment_layout_dislikes:
			vote(false);
			break;
		}
	}

	private void showCounts() {
		tvLikes.setText(hotel.likes + "");
		tvDislikes.setText(hotel.dislikes + "");
	}

	private void vote(final boolean like) {
		RequestTask req = new RequestTask(ct, 10018, new RequestListener() {
			@Override
			public void responseResult(JSONObject result) {
				if (like) {
					hotel.likes++;
				} else {
					hotel.dislikes++;
				}
				showCounts();
				ToastUtil.showMessage(ct, like ? "已赞" : "已踩");
				sendBroadcast(new Intent(PubConstant.BC_COMMENT).putExtra("like", like));
			}

			@Override
			public void responseException(String errorMessage) {
				ToastUtil.showMessage(ct, errorMessage);
			}
		}, true, null);
		req.execute(new BasicNameValuePair("hotelId", hotel.id), new BasicNameValuePair("like", like ? "1" : "0"));
	}
}
