/*
 * Lazily created singleton holding the logged-in user's session, profile counters, last location
 * and loaded questions, with public fields that callers write directly. clear() discards the
 * instance, so the next getInstance() builds a new one that rereads userName and nickname from
 * preferences and has userId back at -1.
 */
package com.obtenia.duefun.db;

import com.baidu.location.BDLocation;
import com.obtenia.duefun.entity.Question;
import com.obtenia.duefun.utils.PubConstant;

import java.util.List;

public class DueFunCache {

	private static DueFunCache INSTANCE = null;
	
	public BDLocation loc;
	public String userName = DueFunSp.getString(PubConstant.SP_LOGIN_NAME, "");			// 用户信息
	public long userId = -1;			// 用户信息
	public int userType = 1;			// 用户信息
	public String nickname = DueFunSp.getString(PubConstant.SP_LOGIN_NAME, "");			// 用户信息
	public String userThumb = "";			// 用户信息
	public int coupons = 0;			// 用户信息
	public int beans = 0;			// 用户信息
	public int orders = 0;			// 用户信息
	public int credits = 0;			// 用户信息
	public String session = "";			// session
	public List<Question> listQuestions = null;
	public String money = "";
	
	public static DueFunCache getInstance() {
		if (INSTANCE == null) 
			INSTANCE = new DueFunCache();
		return INSTANCE;
	}
	
	public void clear() {
		INSTANCE = null;
	}
}
