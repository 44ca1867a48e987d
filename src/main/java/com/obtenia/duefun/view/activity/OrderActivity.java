/*
 * Collects the details of a booking at one hotel and sends them to the server. onCreate rebuilds
 * the Hotel from the JSON string in the "hotel" extra, picks the manager at the "manager" index
 * and shows both; if reading the extras fails, the screen closes at once. Two dialogs fill the
 * shared fields people and date. They also write the same values into tvPeople and tvDate, so
 * reopening a dialog starts at the last choice. submit checks those fields and the phone box in
 * turn, and only then sends one request; on success the screen finishes.
 */
package com.obtenia.duefun.view.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.obtenia.duefun.R;
import com.obtenia.duefun.entity.Hotel;
import com.obtenia.duefun.net.RequestListener;
import com.obtenia.duefun.net.RequestTask;
import com.obtenia.duefun.utils.ToastUtil;
import com.obtenia.duefun.view.widget.AlertDialogEx;
import com.obtenia.duefun.view.widget.wheelview.ArrayWheelAdapter;
import com.obtenia.duefun.view.widget.wheelview.DatePicker;
import com.obtenia.duefun.view.widget.wheelview.ScreenInfo;
import com.obtenia.duefun.view.widget.wheelview.WheelView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * fileName:OrderActivity.java
 * description:订单填写页面
 */
public class OrderActivity extends BaseActivity{

	private TextView tvName;
	private RatingBar rbStar;
	private TextView tvManagerName;
	private TextView tvManagerId;
	private TextView tvPeople;
	private TextView tvDate;
	private EditText etPhone;
	
	private Hotel hotel;
	/**
	 * Id of the chosen manager, copied from the Hotel in onCreate and sent with the order.
	 */
	private long managerId;
	//预约时间格式
	private final String PATTERN = "yyyy-MM-dd HH:mm";
	//预约人数
	private int people;
	//预约时间
	private Date date;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order);
		initActionBar("订单填写", null);
		// Index into hotel.managers; stays 0 when the extra is absent.
		int manager = 0;
		try {
			// Any exception while reading the extras lands in the catch, which shows a toast and
			// finishes before any view is looked up.
			hotel = new Hotel(new JSONObject(getIntent().getStringExtra("hotel")));
			manager = getIntent().getIntExtra("manager", 0);
		} catch (Exception e) {
			e.printStackTrace();
			ToastUtil.showMessage(ct, "程序异常");
			finish();
			return;
		}
		tvName = (TextView)findViewById(R.id.order_tv_name);
		rbStar = (RatingBar)findViewById(R.id.order_rating_bar);
		tvManagerName = (TextView)findViewById(R.id.order_tv_manager_name);
		tvManagerId = (TextView)findViewById(R.id.order_tv_manager_id);
		tvPeople = (TextView)findViewById(R.id.order_tv_people);
		tvDate = (TextView)findViewById(R.id.order_tv_date);
		etPhone = (EditText)findViewById(R.id.order_et_phone);
		
		tvName.setText(hotel.name);
		rbStar.setRating((float) hotel.star);
		Hotel.HotelManager m = hotel.managers.get(manager);
		// Appends the suffix 经理 only when the name lacks it; this changes the name on the manager
		// object itself.
		if (!m.name.endsWith("经理")) m.name += "经理";
		tvManagerName.setText(m.name);
		managerId = m.id;
		tvManagerId.setText(""+managerId);
		// Empty text marks a value as not chosen yet; the people dialog then starts at its first
		// item, and the date dialog uses the current time.
		tvPeople.setText("");
		tvDate.setText("");
		
		// The activity is the click listener for all four rows; onClick dispatches on the view id.
		findViewById(R.id.order_layout_people).setOnClickListener(this);
		findViewById(R.id.order_layout_date).setOnClickListener(this);
		findViewById(R.id.order_layout_liquan).setOnClickListener(this);
		findViewById(R.id.order_tv_order).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.order_layout_people:
			showPeopleDialog();
			break;
		case R.id.order_layout_date:
			showDateDialog();
			break;
		case R.id.order_layout_liquan:
			// This row opens no picker; it only shows a toast.
			ToastUtil.showMessage(ct, "没有可使用的礼券");
			break;
		case R.id.order_tv_order:
			submit();
			break;

		default:
			break;
		}
	}
	
	/**
	 * 显示选择人数的dialog
	 */
	private void showPeopleDialog(){
		final WheelView wheelPeople = new WheelView(ct);
		wheelPeople.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// Labels "1" to "99"; item i holds i+1, so an index maps to a head count by adding one.
		final String[] numbers = new String[99];
		int nCurMan = 0;
		for (int i = 0; i < 99; i++){
			numbers[i] = "" + (i+1);
			// Compares the shown text with each label to restore the last choice; with empty text
			// no label matches and the wheel starts at index 0, that is "1".
			if (tvPeople.getText().toString().equals(numbers[i])){
				nCurMan = i;
			}
		}
		wheelPeople.setAdapter(new ArrayWheelAdapter<String>(numbers));
		// Scales the wheel text with screen height, for example a height of 2000 gives 2000 / 100
		// * 4 = 80.
		wheelPeople.TEXT_SIZE = new ScreenInfo(this).getHeight() / 100 * 4;
		wheelPeople.setCurrentItem(nCurMan);
		AlertDialogEx.Builder builder = new AlertDialogEx.Builder(ct).setTitle("请选择人数")
						.setMessage(wheelPeople)
						.setPositiveButton("确定", new View.OnClickListener() {
		
				@Override
				public void onClick(View v) {
					// The label and people both come from the same index, so people always equals
					// the shown number: choosing the third item gives "3" and 3.
					tvPeople.setText(numbers[wheelPeople.getCurrentItem()]);
					people = wheelPeople.getCurrentItem()+1;
				}
				}, true).setNegativeButton("取消", null, true);
		builder.show();
	}
	
	/**
	 * 显示选择日期的dialog
	 */
	private void showDateDialog(){
		LayoutInflater inflater = LayoutInflater.from(this);
		final View timepickerview = inflater.inflate(R.layout.dlg_date_picker, null);
		// Stretches the picker to the full display width.
		timepickerview.setMinimumWidth(getWindowManager().getDefaultDisplay().getWidth());
		ScreenInfo screenInfo = new ScreenInfo(this);
		final DatePicker wheelMain = new DatePicker(timepickerview, true);

		wheelMain.screenheight = screenInfo.getHeight();
		String sTime = tvDate.getText().toString();
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int hours = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		try {
			// A previous choice replaces the current time; month is made zero-based to match
			// Calendar, so "03" becomes 2.
			if (!"".equals(sTime)){
				Date dt = new SimpleDateFormat(PATTERN).parse(sTime);
				year = Integer.parseInt(new SimpleDateFormat("yyyy").format(dt));
				month = Integer.parseInt(new SimpleDateFormat("MM").format(dt)) - 1;
				day = Integer.parseInt(new SimpleDateFormat("dd").format(dt));
				hours = Integer.parseInt(new SimpleDateFormat("HH").format(dt));
				minute = Integer.parseInt(new SimpleDateFormat("mm").format(dt));
			}
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		wheelMain.initDateTimePicker(year, month, day,hours,minute);

		final Dialog dialog = new AlertDialog.Builder(this)
				.create();
		// The window content is set after show, once the AlertDialog has built its own layout, so
		// the picker layout replaces that layout rather than being replaced by it.
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(timepickerview);
		window.setGravity(Gravity.CENTER);
		Button btnSure = (Button) timepickerview
				.findViewById(R.id.btn_datetime_sure);
		Button btnCancel = (Button) timepickerview
				.findViewById(R.id.btn_datetime_cancle);
		btnSure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// If getTime throws ParseException, date and the label keep their old values,
					// but the dialog still closes.
					date = wheelMain.getTime();
					tvDate.setText(new SimpleDateFormat(PATTERN).format(date));
				} catch (ParseException e) {
					e.printStackTrace();
				}
				dialog.dismiss();
			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}
	
	/**
	 * 提交订单
	 */
	private void submit(){
		// Checks run in this order and stop at the first failure: head count, time chosen, time
		// not past, phone not blank. The time is compared with the moment of submission, so a time
		// that was valid when picked can fail later.
		if (people == 0){
			ToastUtil.showMessage(ct, "请选择预约人数");
		}else if (date == null){
			ToastUtil.showMessage(ct, "请选择预约时间");
		}else if (date.before(new Date())){
			ToastUtil.showMessage(ct, "预约时间已过，请重新选择");
		} else {
			String phone = etPhone.getText().toString().trim();
			if ("".equals(phone)){
				ToastUtil.showMessage(ct, "请留下联系电话");
				showInput(etPhone);
			} else {
				RequestTask req = new RequestTask(ct, 10036, new RequestListener() {
					
					@Override
					public void responseResult(JSONObject json) {
						ToastUtil.showMessage(ct, "预约已收到，请稍候留意短信，也可以进入订单列表查看订单状态");
						// Only a successful reply closes the screen; on an error the form stays
						// filled for another try.
						finish();
					}
					
					@Override
					public void responseException(String ex) {
						ToastUtil.showMessage(ct, ex);
					}
				}, true, null);
				// The date goes as whole seconds since the epoch, since getTime() / 1000 drops the
				// milliseconds; couponId is always sent empty.
				req.execute(new BasicNameValuePair("people", ""+people),
						new BasicNameValuePair("date", ""+(date.getTime()/1000)),
						new BasicNameValuePair("phone", phone),
						new BasicNameValuePair("couponId", ""),
						new BasicNameValuePair("managerId", ""+managerId),
						new BasicNameValuePair("hotelId", ""+hotel.id));
			}
		}
	}
}
