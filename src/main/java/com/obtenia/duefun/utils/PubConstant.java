/*
 * Holds shared string keys: broadcast action names, each built from one prefix, and preference
 * keys read and written through the app's preference store. Senders and receivers, and writers and
 * readers, must use the same constant. Changing a value makes earlier stored entries unreachable
 * and breaks matching between broadcasts and receivers.
 */
package com.obtenia.duefun.utils;

public class PubConstant {
	private static final String BC_PRE = "duefun.";		// 广播前缀
	/**
	 * The prefix is prepended, so this action resolves to "duefun.bc.cur.city.change".
	 */
	public static final String BC_CUR_CITY_CHANGE = BC_PRE + "bc.cur.city.change";			// 当前城市更改
	public static final String BC_COMMENT = BC_PRE + "bc.comment";							// 评论后更新广播
	public static final String BC_LOG_TIMEOUT = BC_PRE + "bc.log.timeout";					// 验证令牌过期
	public static final String BC_LOC_RESULT = BC_PRE + "bc.loc.result";	// 定位结果
	public static final String BC_HEAD_CHANGE = BC_PRE + "bc.head.change";	// 头像修改
	
	public static final String SP_LAST_LOAD_MESSAGE = "sp.last.load.message";		// 上次加载消息
	public static final String SP_CUR_CITY = "sp.cur.city";							// 当前城市
	public static final String SP_GUIDE_SHOWED = "sp.guide.showed";					// 引导界面
	/**
	 * ImageUtils.SetImage reads this with default 1, where 1 means pictures load only on Wi-Fi.
	 */
	public static final String SP_WIFI_PIC = "sp.wifi.pic";							// 是否为WiFi加载图片
	public static final String SP_CUR_CITY_ID = "sp.cur.city.id";					// 当前城市ID
	public static final String SP_LAST_CHECK_VERSION = "sp.last.check.version";		// 上次更新检测
	public static final String SP_SEARCH_KEY_HIS = "sp.search.key.his";				// 搜索关键字历史
	
	public static final String SP_LOGIN_NAME = "sp.login.name";						// 登录用户名
	public static final String SP_LOGIN_PWD = "sp.login.pwd";						// 登录密码
	public static final String SP_REGISTER = "sp.register";							// 记录注册的手机号码
    public static final String SP_PUSH_MSG = "sp.push.msg";                         // 推送消息开关
	public static final String SP_COMMENT = "sp.comment";							// 未评论数量
}
