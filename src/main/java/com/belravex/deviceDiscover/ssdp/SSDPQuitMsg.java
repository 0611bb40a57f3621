/*
 * Builds the leave message text once, at construction, and returns it from toString, so every
 * instance yields the same string; if building the JSON fails, the text is empty.
 */
package com.belravex.deviceDiscover.ssdp;

import org.json.JSONException;
import org.json.JSONObject;

public class SSDPQuitMsg {
	private static final String TAG = "SSDPQuitMsg";

	String stringContent = "";

	/**
	 * The leave message carries only the "Do" field; its line is neither the notify nor the
	 * search line, so no searcher takes it for a device.
	 */
	public SSDPQuitMsg() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("Do", "BYEBYE * HTTP/1.1");
			stringContent = obj.toString();
		} catch (JSONException e) {
			stringContent = "";
		}
	}

	public String toString() {
		return stringContent;
	}
}
