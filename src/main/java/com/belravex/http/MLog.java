/*
 * Forwards each log call to android.util.Log at the matching level, prefixing the tag with
 * "MHTTP_", and logs only while the DEBUG constant is true.
 */
package com.belravex.http;

import android.util.Log;

public class MLog {
	
	private static final boolean DEBUG = true; 
	private static final String TAG = "MHTTP_";
	
	public static void v(String tag, String msg){
		if(DEBUG)
			Log.v(TAG+tag, msg);
	}
	
	public static void d(String tag, String msg){
		if(DEBUG)
			Log.d(TAG+tag, msg);
	}
	
	public static void i(String tag, String msg){
		if(DEBUG)
			Log.i(TAG+tag, msg);
	}
	
	public static void w(String tag, String msg){
		if(DEBUG)
			Log.w(TAG+tag, msg);
	}
	
	public static void e(String tag, String msg){
		if(DEBUG)
			Log.e(TAG+tag, msg);
	}
	
}
