/*
 * Opens an HTTP connection that carries an rsaKey request header and returns it only when the
 * server answers 200. Any other status gives null, and so does any exception, which is also
 * logged.
 */
package com.dc.bicenter.net;

import com.dc.bicenter.LoggerAgent;

import java.net.HttpURLConnection;
import java.net.URL;

public class HttpURLConnectionUtil {
	/**
	 * 打开携带校验密钥的连接，失败时返回null
	 */
	public static HttpURLConnection getValidateConnection(String url, String rsaKey, int timeout) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// A non-positive timeout leaves the JDK defaults; a positive one, in milliseconds,
			// caps both connecting and reading.
			if (timeout > 0) {
				conn.setConnectTimeout(timeout);
				conn.setReadTimeout(timeout);
			}
			if (rsaKey != null)
				conn.setRequestProperty("rsaKey", rsaKey);
			conn.connect();
			return conn.getResponseCode() == HttpURLConnection.HTTP_OK ? conn : null;
		} catch (Exception e) {
			LoggerAgent.error(HttpURLConnectionUtil.class, "连接" + url + "出错", e);
			return null;
		}
	}
}
