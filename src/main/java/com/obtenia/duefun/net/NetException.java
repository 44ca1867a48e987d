/*
 * Checked exception carrying a failed network request's cause plus a user-facing Chinese message.
 * The constructor replaces the caller's message with a fixed text chosen by the cause's type.
 * getMessage supplies a generic text when no message is set.
 */
package com.obtenia.duefun.net;

import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;

public class NetException extends Exception {
	private static final long serialVersionUID = -186398609309963910L;

	private Exception e;
	private String message;
	public NetException(Exception e, String message) {
		super(message);
		this.e = e;
		this.message = message;
		// Checks run in sequence and later matches overwrite earlier ones;
		// HttpHostConnectException is also a SocketException, so it ends up with the last text.
		if(e !=  null){
			if(e instanceof ClientProtocolException){
				this.message = "亲、请检查您的网络设置";
			}
			if(e instanceof SocketTimeoutException){
				this.message = "亲、读取服务器数据超时拉";
			}
			if( e instanceof ConnectTimeoutException){
				this.message = "亲、您的网络好像不给力呦";
			}
			if(e instanceof HttpHostConnectException){
				this.message = "服务器不给力呦";
			}
			if (e instanceof SocketException) {
				this.message = "亲、网络好像不给力 呦";
			}
			if (e instanceof HttpHostConnectException) {
				this.message = "亲、网络好像不给力 呦";
			}
		}
	}
	public Exception getE() {
		return e;
	}
	public void setE(Exception e) {
		this.e = e;
	}
	@Override
	public String getMessage() {
		if(message == null){
			message = "网络请求异常";
		}
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
}
