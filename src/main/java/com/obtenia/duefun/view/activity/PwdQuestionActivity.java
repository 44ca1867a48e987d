/*
 * Lets a newly registered user pick a security question and submit an answer, or skip back to
 * login. Questions are fetched once and kept in the shared DueFunCache list, so later menu opens,
 * even from another instance, reuse them without a request. Choosing a menu entry stores its
 * question id in id. setPwdQuestion checks that id before sending it with the trimmed answer.
 * Success and skip both return to the login flow through DueFunApp.
 */
package com.obtenia.duefun.view.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obtenia.duefun.DueFunApp;
import com.obtenia.duefun.R;
import com.obtenia.duefun.db.DueFunCache;
import com.obtenia.duefun.db.DueFunSp;
import com.obtenia.duefun.entity.Question;
import com.obtenia.duefun.net.RequestListener;
import com.obtenia.duefun.net.RequestTask;
import com.obtenia.duefun.utils.PubConstant;
import com.obtenia.duefun.utils.ToastUtil;
import com.obtenia.duefun.view.widget.MenuDialog;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PwdQuestionActivity extends BaseActivity {
	private TextView tvQuestion;
	private EditText etAnswer;
	/**
	 * -1 means no question has been chosen yet; only a menu selection changes it.
	 */
	private int id = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pwd_question);
		
		initActionBar("注册", null);
		
		tvQuestion = (TextView)findViewById(R.id.pwd_question_tv_menu);
		etAnswer = (EditText)findViewById(R.id.pwd_question_edt_answer);
		
		findViewById(R.id.pwd_question_layout_menu).setOnClickListener(this);
		findViewById(R.id.pwd_question_btn_ok).setOnClickListener(this);
		findViewById(R.id.pwd_question_tv_skip).setOnClickListener(this);
		
		// The question menu opens straight away on entry, either from the cache or once the
		// request returns.
		loadQuestions();
		
		// Set on entry, so the registered flag holds even if the user skips the question.
		DueFunSp.putBoolean(PubConstant.SP_REGISTER, true);
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch(v.getId()) {
		case R.id.pwd_question_layout_menu:
			loadQuestions();
			break;
		case R.id.pwd_question_btn_ok:
			setPwdQuestion();
			break;
		case R.id.pwd_question_tv_skip:
			DueFunApp.getInstance().returnToLogin();
			break;
		default:
			break;
		}
	}
	
	private void loadQuestions() {
		// An empty cached list counts as not loaded, so a reply with no items leads to a new
		// request on the next attempt.
		if(DueFunCache.getInstance().listQuestions != null && DueFunCache.getInstance().listQuestions.size() > 0) {
			showQuestionList();
			return;
		}
		
		RequestTask req = new RequestTask(ct, 10002, new RequestListener() {
			
			@Override
			public void responseResult(JSONObject result) {
				List<Question> list = new ArrayList<Question>();
				DueFunCache.getInstance().listQuestions = list;
				
				try {
					JSONArray items = result.getJSONArray("items");
					for(int i = 0; i < items.length(); i++) {
						JSONObject item = items.getJSONObject(i);
						Question q = new Question(item.getInt("id"), item.getString("question"));
						DueFunCache.getInstance().listQuestions.add(q);
					}
					showQuestionList();
				} catch (JSONException e) {
					ToastUtil.showMessage(ct, "返回数据异常");
					e.printStackTrace();
				}
			}
			
			@Override
			public void responseException(String error) {
				ToastUtil.showMessage(ct, error);
			}
		}, true, null);
		req.execute();
	}
	
	private void showQuestionList() {
		List<Question> list = DueFunCache.getInstance().listQuestions;
		String[] items = new String[list.size()];
		for(int i = 0; i < items.length; i++) {
			items[i] = list.get(i).getText();
		}
		
		new MenuDialog.Builder(ct)
			.setItems(items, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// which is the menu index, and items was built in the same order as the cached
					// list, so the index selects the matching Question.
					Question q = DueFunCache.getInstance().listQuestions.get(which);
					tvQuestion.setText(q.getText());
					id = q.getId();
				}
			})
			.show();
	}
	
	private void setPwdQuestion() {
		String answer = etAnswer.getText().toString().trim();
		// The checks run in order, so only the first missing input is reported.
		if(-1 == id) {
			ToastUtil.showMessage(ct, "请选择密保问题");
		} else if("".equals(answer)) {
			ToastUtil.showMessage(ct, "请输入您的答案");
			showInput(etAnswer);
		} else {
			RequestTask req = new RequestTask(ct, 10006, new RequestListener() {
				
				@Override
				public void responseResult(JSONObject result) {
					ToastUtil.showMessage(ct, "设置成功");
					DueFunApp.getInstance().returnToLogin();
				}
				
				@Override
				public void responseException(String error) {
					ToastUtil.showMessage(ct, error);
				}
			}, true, null);
			req.execute(new BasicNameValuePair("questionId", String.valueOf(id)), new BasicNameValuePair("answer", answer));
		}
	}

}
