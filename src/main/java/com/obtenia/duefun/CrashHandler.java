package com.obtenia.duefun;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.obtenia.duefun.utils.FilePathUtils;
import com.obtenia.duefun.utils.FileUtil;

import org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * 异常处理：未捕获异常写入日志目录，下次启动时上传并删除
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static final String UPLOAD_URL = "http://api.example/mobile/upload.php";
	private static CrashHandler INSTANCE = null;
	private Context ct;
	private Thread.UncaughtExceptionHandler defaultHandler;

	public static CrashHandler getInstance() {
		if (INSTANCE == null)
			INSTANCE = new CrashHandler();
		return INSTANCE;
	}

	public void init(Context ct) {
		this.ct = ct;
		// 再次 init 时不把自己当作上一个处理器
		if (Thread.getDefaultUncaughtExceptionHandler() != this)
			defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			String path = FilePathUtils.getInstance(ct).getDefaultLogPath();
			PrintWriter pw = new PrintWriter(new FileWriter(new File(path, "crash-" + System.currentTimeMillis() + ".log")));
			ex.printStackTrace(pw);
			pw.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (defaultHandler != null)
			defaultHandler.uncaughtException(thread, ex);
	}

	/**
	 * 上传保存的日志，上传成功的删除
	 */
	public void uploadLogs() {
		String path = FilePathUtils.getInstance(ct).getDefaultLogPath();
		File[] logs = path == null ? null : new File(path).listFiles();
		if (logs == null)
			return;
		for (final File log : logs) {
			FileUtil.upload(new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					if (msg.what == 1 && isSent((String) msg.obj))
						log.delete();
				}
			}, UPLOAD_URL, log.getPath());
		}
	}

	private static boolean isSent(String body) {
		try {
			return new JSONObject(body).optInt("state", 0) == 1;
		} catch (Exception e) {
			return false;
		}
	}
}
