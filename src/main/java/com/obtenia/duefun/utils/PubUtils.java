package com.obtenia.duefun.utils;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Handler;
import android.os.Looper;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;

/**
 * 公共方法
 */
public class PubUtils {

	/**
	 * 定位结果回调（主线程）
	 */
	public interface LocResultCallBack {
		void onSuccess(BDLocation loc);

		void onFail();
	}

	/**
	 * 当前软件版本号（versionName）
	 */
	public static String getSoftVersion(Context ct) {
		try {
			return ct.getPackageManager().getPackageInfo(ct.getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * 定位一次，结果在主线程回调
	 */
	public static void getCurLocString(Context ct, final LocResultCallBack callBack) {
		final Handler handler = new Handler(Looper.getMainLooper());
		final LocationClient client = new LocationClient(ct.getApplicationContext());
		client.registerLocationListener(new BDLocationListener() {
			@Override
			public void onReceiveLocation(final BDLocation loc) {
				client.stop();
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (loc != null && loc.getLocType() == BDLocation.TypeNetWorkLocation) {
							callBack.onSuccess(loc);
						} else {
							callBack.onFail();
						}
					}
				});
			}
		});
		client.start();
	}
}
