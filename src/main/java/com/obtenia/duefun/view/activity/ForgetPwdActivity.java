/*
 * Lets a user who forgot their password prove who they are with a security question before
 * resetting it. The question list is fetched once and stored in the DueFunCache singleton, so
 * later taps reuse it. The picker dialog reads that same cached list by position and stores the
 * chosen question's id in the id field. verifyQuestion checks the account, the question and the
 * answer in that order before sending them. On a pass it opens ResetPwdActivity with the account
 * name.
 */
package com.obtenia.duefun.view.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obtenia.duefun.R;
import com.obtenia.duefun.db.DueFunCache;
import com.obtenia.duefun.entity.Question;
import com.obtenia.duefun.net.RequestListener;
import com.obtenia.duefun.net.RequestTask;
import com.obtenia.duefun.utils.ToastUtil;
import com.obtenia.duefun.view.widget.MenuDialog;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 忘记密码
 */
public class ForgetPwdActivity extends BaseActivity {

	private EditText etName;
	private TextView tvQuestion;
	private EditText etAnswer;
	/**
	 * -1 means no question has been picked yet, and verifyQuestion won't send while it holds that
	 * value. A pick in the dialog replaces it with the question's id.
	 */
	private int id = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget_pwd);
		super.initActionBar("忘记密码", null);
		
		etName = (EditText) findViewById(R.id.forget_pwd_edt_name);
		tvQuestion = (TextView) findViewById(R.id.forget_pwd_tv_menu);
		etAnswer = (EditText) findViewById(R.id.forget_pwd_edt_answer);
		findViewById(R.id.forget_pwd_layout_menu).setOnClickListener(this);
		findViewById(R.id.forget_pwd_btn_ok).setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Ids other than these two do nothing here beyond what the base class handler already did.
		switch(v.getId()){
		case R.id.forget_pwd_layout_menu:
			loadQuestions();
			break;
		case R.id.forget_pwd_btn_ok:
			verifyQuestion();
			break;
		}
	}
	
	private void loadQuestions(){
		// The cache counts only when the list is non-null and non-empty, so an empty list from an
		// earlier reply causes another fetch.
		if(DueFunCache.getInstance().listQuestions != null && DueFunCache.getInstance().listQuestions.size() > 0){
			showQuestionList();
		}else{
			RequestTask req = new RequestTask(ct, 10002, new RequestListener() {
				@Override
				public void responseResult(JSONObject result) {
					// A new list replaces the cached one before parsing. On a JSON error partway
					// through, the questions parsed so far stay cached, no dialog opens and a
					// toast reports bad data. A later tap then shows that partial list.
					DueFunCache.getInstance().listQuestions = new ArrayList<Question>();
					try {
						JSONArray arr = result.getJSONArray("items");
						for(int i=0; i<arr.length(); i++){
							JSONObject json = arr.getJSONObject(i);
							Question q = new Question(json.getInt("id"), json.getString("question"));
							DueFunCache.getInstance().listQuestions.add(q);
						}
						showQuestionList();
					} catch (JSONException e) {
						ToastUtil.showMessage(ct, "返回数据异常");
						e.printStackTrace();
					}
				}
				@Override
				public void responseException(String msg) {
					ToastUtil.showMessage(ct, msg);
				}
			}, true, null);
			// The question list is requested with no parameters, so it doesn't depend on the
			// account entered.
			req.execute();
		}
	}
	
	private void showQuestionList(){
		List<Question> list = DueFunCache.getInstance().listQuestions;
		// Labels are built in list order, so the which index returned by the dialog picks the
		// matching Question from the same cached list.
		String[] items = new String[list.size()];
		for(int i=0; i<items.length; i++){
			items[i] = list.get(i).getText();	
		}
		new MenuDialog.Builder(ct).setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Question q = DueFunCache.getInstance().listQuestions.get(which);
				tvQuestion.setText(q.getText());
				id = q.getId();
			}
		}).show();
	}
	
	private void verifyQuestion(){
		// Both values are trimmed, so input made only of spaces counts as empty.
		String name = etName.getText().toString().trim();
		String answer = etAnswer.getText().toString().trim();
		
		// The checks stop at the first failure: account, then question, then answer. Only the two
		// text fields get focus through showInput, because the question has no input box.
		if("".equals(name)){
			ToastUtil.showMessage(ct, "请输入您的帐号");
			showInput(etName);
		}else if(-1 == id){
			ToastUtil.showMessage(ct, "请选择密保问题");
		}else if("".equals(answer)){
			ToastUtil.showMessage(ct, "请输入您的答案");
			showInput(etAnswer);
		}else{
			RequestTask req = new RequestTask(ct, 10003, new RequestListener() {
				@Override
				public void responseResult(JSONObject result) {
					// A missing isTrue defaults to 0. This code treats 0 as a passed answer and
					// opens ResetPwdActivity with the account name.
					int isTrue = result.optInt("isTrue", 0);
					if(isTrue == 0){
						ToastUtil.showMessage(ct, "验证通过，请设置新密码");
						// The account is read again from the field rather than taken from name, so
						// any edit made while the request was running is what ResetPwdActivity
						// receives.
						startActivity(new Intent(ct, ResetPwdActivity.class).putExtra("username", etName.getText().toString().trim()));
					}else{
						// Any non-zero isTrue is treated as a wrong answer, and the user stays on
						// this screen to try again.
						ToastUtil.showMessage(ct, "您的答案不符");
					}
				}
				
				@Override
				public void responseException(String msg) {
					ToastUtil.showMessage(ct, msg);
				}
			}, true, "正在验证...");
			// Sends the account name, the chosen question id and the trimmed answer.
			req.execute(new BasicNameValuePair("username", name), new BasicNameValuePair("questionId", String.valueOf(id))
							, new BasicNameValuePair("answer", answer));
		}
	}
}
