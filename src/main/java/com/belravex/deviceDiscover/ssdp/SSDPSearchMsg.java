/*
 * Produces and detects a search request as JSON whose only key is "Do", with value M-SEARCH *
 * HTTP/1.1; toString gives the text to send, and isSearchMsg tests received text for that value,
 * ignoring case.
 */
package com.belravex.deviceDiscover.ssdp;

import org.json.JSONException;
import org.json.JSONObject;

public class SSDPSearchMsg {
	private static final String TAG = "SSDPSearchMsg";

	String stringContent = "";

	public SSDPSearchMsg() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("Do", "M-SEARCH * HTTP/1.1");
			stringContent = obj.toString();
		} catch (JSONException e) {
			stringContent = "";
		}
	}

	public static boolean isSearchMsg(final String purStr) {
		if (null == purStr)
			return false;

		boolean ret = false;

		try {
			JSONObject jsonObject = new JSONObject(purStr);
			if (jsonObject.has("Do")) {
				String doStr = jsonObject.getString("Do");
				if (null != doStr
						&& doStr.equalsIgnoreCase("M-SEARCH * HTTP/1.1")) {
					ret = true;
				}
			}
		} catch (JSONException e) {
		}

		// Any JSON parse error leaves ret false.
		return ret;
	}

	public String toString() {
		return stringContent;
	}
}
