package com.obtenia.duefun.net;

import org.json.JSONObject;

public interface RequestListener {
	public void responseResult(JSONObject broadcast);
	public void responseException(String message);

}
