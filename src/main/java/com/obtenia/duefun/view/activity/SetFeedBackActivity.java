package com.obtenia.duefun.view.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.obtenia.duefun.R;
import com.obtenia.duefun.net.RequestListener;
import com.obtenia.duefun.net.RequestTask;
import com.obtenia.duefun.utils.ToastUtil;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 意见反馈，cmd 10030
 */
public class SetFeedBackActivity extends BaseActivity {

	private EditText etFeedback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_feedback);
		initActionBar("意见反馈", null);

		etFeedback = (EditText) findViewById(R.id.set_edt_feedback);
		findViewById(R.id.feedback_btn_submit).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.feedback_btn_submit:
			submit();
			break;
		}
	}

	private void submit() {
		String content = etFeedback.getText().toString().trim();
		if ("".equals(content)) {
			ToastUtil.showMessage(ct, "请输入反馈内容");
			return;
		}

		RequestTask req = new RequestTask(ct, 10030, new RequestListener() {
			@Override
			public void responseResult(JSONObject result) {
				ToastUtil.showMessage(ct, "提交成功，感谢您的反馈");
				finish();
			}

			@Override
			public void responseException(String errorMessage) {
				ToastUtil.showMessage(ct, errorMessage);
			}
		}, true, null);
		req.execute(new BasicNameValuePair("content", content));
	}
}
