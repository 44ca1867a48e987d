/*
 * Resolves the app's storage directories, rooted at external storage when it is mounted and at the
 * app's cache directory otherwise. getInstance must run first: it stores the Context and the
 * static base path and folder name, and creates the dot-prefixed package folder. The two getters
 * build their paths from that state and create the directories on demand.
 */
package com.obtenia.duefun.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * 文件路径工具类
 * 
 */
public class FilePathUtils {
	private static FilePathUtils INSTANCE = null;
	private Context ct;
	private static String SAVE_PATH_NAME;
	private static String SDCARD_PATH;
	
	/**
	 * Only the first call's Context is kept; later calls return the same instance and ignore their
	 * argument.
	 */
	public static FilePathUtils getInstance(Context ct) {
		if(INSTANCE == null) {
			INSTANCE = new FilePathUtils();
			INSTANCE.ct = ct;
			
			// For example, a package named a.b gives the folder ".a.b" under the chosen root.
			SAVE_PATH_NAME = "." + ct.getPackageName();
			// 获取SD卡地址
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
				SDCARD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
			} else {
				SDCARD_PATH = ct.getCacheDir().getPath();
			}
			
			File file = new File(SDCARD_PATH + "/" + SAVE_PATH_NAME);
			if(!file.exists()) {
				file.mkdirs();
			}
		}

		return INSTANCE;
	}
	
	/**
	 * 获取日志保存路径
	 */
	public String getDefaultLogPath() {
		String path = null;

		// SDCARD_PATH is set only by getInstance, so this returns null until that has run.
		if(SDCARD_PATH != null) {
			File file = new File(SDCARD_PATH + "/" + SAVE_PATH_NAME + "/" + "log");
			if(!file.exists()) {
				file.mkdirs();
			}
			
			// The result of mkdirs is ignored, so the path is returned whether or not the
			// directory could be created.
			path = file.getAbsolutePath();
		}
		
		return path;
	}
	
	/**
	 * 获取文件目录
	 */
	public String getDefaultFilePath() {
		String filePath = null;

		if(SDCARD_PATH != null) {
			File file;
		
			// Unlike the log path, this uses the package name without the leading dot, so it is a
			// sibling of the SAVE_PATH_NAME folder and not inside it.
			file = new File(SDCARD_PATH + "/" + ct.getPackageName());
			if(!file.exists()) {
				file.mkdirs();
			}
			
			filePath = file.getAbsolutePath();
		}
		
		return filePath;
	}
}
