/*
 * Process-wide application object. onCreate publishes it as a static instance and starts
 * preferences, crash handling with log upload, image loading and the map SDK. Activities add and
 * remove themselves in a list, so the app can finish all of them or all but the login screen.
 */
package com.obtenia.duefun;

import android.app.Activity;
import android.app.Application;

import com.baidu.mapapi.SDKInitializer;
import com.obtenia.duefun.db.DueFunCache;
import com.obtenia.duefun.db.DueFunSp;
import com.obtenia.duefun.utils.ImageUtils;
import com.obtenia.duefun.view.activity.LoginActivity;

import java.util.ArrayList;
import java.util.List;

public class DueFunApp extends Application {
	private static DueFunApp INSTANCE = null;
	private List<Activity> listActivity;
	@Override
	public void onCreate() {
		INSTANCE = this;
		listActivity = new ArrayList<Activity>();
		DueFunSp.Init(this);
		//异常处理
        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.init(this);
        crashHandler.uploadLogs();
        ImageUtils.init(this);
        SDKInitializer.initialize(this);
		super.onCreate();
	}
	public static DueFunApp getInstance() {
		return INSTANCE;
	}
	public boolean addActivity (Activity ct) {
		return listActivity.add(ct);
	}
	public boolean removeActivity (Activity ct) {
		return listActivity.remove(ct);
	}
	public void exitApp() {
		for (Activity act : listActivity) 
			act.finish();
		System.exit(0);
	}
	/**
	 * Finishes every tracked activity except login ones, then drops the cached user state so the
	 * next DueFunCache.getInstance() starts fresh.
	 */
	public void returnToLogin() {
		for (Activity act : listActivity) {
			if (act instanceof LoginActivity) 
				continue;
			else 
				act.finish();
		}
		DueFunCache.getInstance().clear();
	}
}
