/*
 * Wraps Universal Image Loader for the app. init configures the global loader and has to run
 * before any display call. getInstance lazily builds the shared default display options and
 * empties the disk cache the first time it runs. SetImage applies the user's Wi-Fi-only
 * preference, falls back to the shared options, and hands the request to the loader.
 */
package com.obtenia.duefun.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.obtenia.duefun.R;
import com.obtenia.duefun.db.DueFunSp;

/**
 * 图像管理类
 * 
 */
public class ImageUtils {
	private static ImageUtils INSTANCE = null;
	/**
	 * Built once on the first getInstance call and used by SetImage whenever the caller passes
	 * null options.
	 */
	private static DisplayImageOptions options;

	/**
	 * 初始化设置
	 * 
	 * @param ct
	 */
	public static void init(Context ct) {
		// This configuration tuning is custom.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(ct)
        		.threadPoolSize(3)
        		.threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCacheExtraOptions(480, 800)
                .memoryCache(new UsingFreqLimitedMemoryCache(10 * 1024 * 1024))
                .memoryCacheSize(10 * 1024 * 1024)
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();
        // Initialize ImageLoader with configuration. 
        ImageLoader.getInstance().init(config);
	}
	
	public static ImageUtils getInstance(){
		if(INSTANCE == null){
			INSTANCE = new ImageUtils();
			// 图片显示选项
			options = new DisplayImageOptions.Builder()
					// resource or drawable /设置图片在下载期间显示的图片
					.showImageOnLoading(R.drawable.pic_loading_small)
					// resource or drawable /设置图片Uri为空或是错误的时候显示的图片
					.showImageForEmptyUri(R.drawable.pic_loading_small)
					// resource or drawable /设置图片加载/解码过程中错误时候显示的图片
					.showImageOnFail(R.drawable.pic_loading_small)
					// 缓存在disk
					.cacheOnDisk(true)
					.considerExifParams(true)
					// 设置图片的解码类型
					.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
					// 圆角显示
					.displayer(new RoundedBitmapDisplayer(20))
					.build();
			
			// Runs only on the first getInstance call in a process. It acts on the global loader,
			// which init configures.
			ImageLoader.getInstance().clearDiskCache();
		}
		
		return INSTANCE;
	}
	
	public static boolean isWifiConnected(Context context) {	
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);	
        NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Reports only the Wi-Fi network, so a device that is online over mobile data still gets
        // false.
        return wifiNetworkInfo.isConnected();	
    }
	
	
	public void SetImage(String pic_url, ImageView image, DisplayImageOptions op) {
		// 仅WiFi下加载图片时，非WiFi状态不加载
		if(DueFunSp.getInt(PubConstant.SP_WIFI_PIC, 1) == 1) {
			// The preference defaults to 1 when unset, so Wi-Fi-only loading is on by default.
			// With it on and no Wi-Fi, pic_url becomes "" and the loader shows the empty-URI
			// placeholder instead of downloading.
			if(!isWifiConnected(image.getContext()))
				pic_url = "";	
		}
		
		// Caller-supplied options win; for example, passing null gives the rounded-corner,
		// disk-cached defaults built in getInstance.
		DisplayImageOptions dio = op;
		if(op == null) {
			dio = options;
		}
		
		ImageLoader.getInstance().displayImage(pic_url, image, dio, null);
	}
}
