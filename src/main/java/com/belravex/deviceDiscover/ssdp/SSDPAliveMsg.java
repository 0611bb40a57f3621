/*
 * Builds and recognises discovery announcements as JSON text: the constructor serialises a "Do"
 * value of NOTIFY * HTTP/1.1 with the device name, URL and IP, and isAliveMsg checks received text
 * for that "Do" value.
 */
package com.belravex.deviceDiscover.ssdp;

import org.json.JSONException;
import org.json.JSONObject;

public class SSDPAliveMsg {
	private static final String TAG = "SSDPAliveMsg";

	String stringContent = "";
	/**
	 * These fields hold JSON key names, not data; the constructor stores each of its arguments
	 * under one of them.
	 */
	private String deviceName = "deviceName";
	private String deviceAccessUrl = "deviceAccessUrl";
	private String deviceIp = "deviceIp";

	public SSDPAliveMsg(final String devName, final String ip, final String url) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("Do", "NOTIFY * HTTP/1.1");
			obj.put(deviceName, devName);
			obj.put(deviceAccessUrl, url);
			obj.put(deviceIp, ip);

			stringContent = obj.toString();
		} catch (JSONException e) {
			stringContent = "";
		}
	}

	public String toString() {
		return stringContent;
	}

	public static boolean isAliveMsg(final String purStr) {
		if (null == purStr)
			return false;

		boolean ret = false;

		try {
			JSONObject jsonObject = new JSONObject(purStr);
			if (jsonObject.has("Do")) {
				String doStr = jsonObject.getString("Do");
				// The comparison ignores case; malformed JSON or a missing "Do" key returns false.
				if (null != doStr
						&& doStr.equalsIgnoreCase("NOTIFY * HTTP/1.1")) {
					ret = true;
				}
			}
		} catch (JSONException e) {
		}

		return ret;
	}
}
