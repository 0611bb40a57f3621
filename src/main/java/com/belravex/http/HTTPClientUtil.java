/*
 * Performs one HTTP request per doConnection call over HttpURLConnection and keeps the outcome in
 * fields that the getters read back. doConnection opens the connection and applies the timeout,
 * request headers, method and redirect setting. It then writes any body, connects, and copies the
 * status code, message and response headers before disconnecting. The timeout and method persist
 * in the instance between calls.
 */
package com.belravex.http;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class HTTPClientUtil {
	private static final String TAG = "HTTPCLIENTUTIL";
	private static final int DEFAULT_TIME_OUT = 5000;
	private static final String DEFAULT_METHOD = "GET";

	private HttpURLConnection mConn;
	private int mTimeOut = DEFAULT_TIME_OUT;
	private String mMethod = DEFAULT_METHOD;
	private int mResponseCode;
	private String mResponseMsg;
	private Map<String, String> mHeaders;
	private String mContent;

	public int getResponseCode() {
		return mResponseCode;
	}

	private void setResponseCode() throws IOException {
		mResponseCode = mConn.getResponseCode();
	}

	public String getResponseMsg() {
		return mResponseMsg;
	}

	private void setResponseMsg() throws IOException {
		mResponseMsg = mConn.getResponseMessage();
	}

	public Map<String, String> getHeaders() {
		return mHeaders;
	}

	/**
	 * Walks the headers by index until getHeaderField returns null; index 0 is typically the
	 * status line, whose null key is skipped, and a repeated header name keeps only its last
	 * value.
	 */
	private void setHeaders() throws IOException {
		mHeaders = new HashMap<String, String>();
		int count = mConn.getHeaderFields().size();
		// With no header fields, the map stays empty rather than null.
		if (count <= 0) {
			MLog.e(TAG, "get map count eoor : count = " + count);
			return;
		}
		for (int i = 0; null != mConn.getHeaderField(i); i++) {
			String key = mConn.getHeaderFieldKey(i);
			String value = mConn.getHeaderField(i);
			if (null == key || key.equals("") || null == value
					|| value.equals(""))
				continue;
			mHeaders.put(key, value);
		}
	}

	public String getContent() {
		return mContent;
	}

	private void setContent(String content) {
		mContent = content;
	}

	/*
	 * some setting
	 */
	private void setTimeout(int time) {
		// A non-positive time keeps the previous value, which is 5000 ms on first use, and the
		// value applies to both connect and read.
		if (time > 0) {
			mTimeOut = time;
		}
		mConn.setConnectTimeout(mTimeOut);
		mConn.setReadTimeout(mTimeOut);
	}

	private void setHeaders(HashMap<String, String> headers) {
		if (null != headers) {
			Iterator<Map.Entry<String, String>> iter = headers.entrySet()
					.iterator();
			while (iter.hasNext()) {
				Map.Entry<String, String> entry = iter.next();
				String key = entry.getKey();
				String val = entry.getValue();
				boolean ok = (null != key) & (key != "");
				if (ok) {
					mConn.setRequestProperty(key, val);
					MLog.i(TAG, "setRequestProperty:key=" + key);
				}
			}
		} else {
			MLog.i(TAG, "headers is null");
		}
	}

	private void setMethod(String method) {
		// A null or empty method keeps the last one, so after a call with "POST", a later call
		// passing null still sends POST.
		if (null != method && !method.equals("")) {
			mMethod = method;
		}
		try {
			mConn.setRequestMethod(mMethod);
		} catch (ProtocolException e) {
			// On failure, the connection keeps the method it already had.
			e.printStackTrace();
		}
	}

	/*
	 * do connection
	 */
	public int doConnection(String Url, int timeout, String method,
			HashMap<String, String> headers, String body, boolean autoRedirect) {
		try {
			URL url = new URL(Url);
			mConn = (HttpURLConnection) url.openConnection();
			// setting
			setTimeout(timeout);
			setHeaders(headers);
			setMethod(method);
			mConn.setInstanceFollowRedirects(autoRedirect);
			if (null != body) {
				// Getting the output stream opens the connection, so every request setting must be
				// applied before this point.
				mConn.setDoOutput(true);
				OutputStream out = mConn.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			// connect
			mConn.connect();
			setResponseCode();
			setResponseMsg();
			setHeaders();
		} catch (MalformedURLException e) {
			MLog.e(TAG, "URL ERROR");
			e.printStackTrace();
			return -1;
		} catch (IOException e) {
			MLog.e(TAG, "IO ERROR");
			e.printStackTrace();
			return -1;
		} finally {
			// Disconnecting in finally runs after the response fields are captured, and also on
			// error.
			if (null != mConn) {
				mConn.disconnect();
			}
		}
		return -1;
	}
}
