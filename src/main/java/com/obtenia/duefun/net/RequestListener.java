/*
 * Receives a RequestTask outcome: the successful JSON reply or an error message.
 */
package com.obtenia.duefun.net;

import org.json.JSONObject;

public interface RequestListener {
	public void responseResult(JSONObject result);
	public void responseException(String message);

}
