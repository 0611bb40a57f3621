/*
 * Turns connectivity broadcasts into a state code and passes it to callbacks held in a static list
 * shared by all receiver instances. The last reported state is kept in nowState, so callbacks hear
 * only changes. Its start value of -2 matches none of the codes, so the first broadcast is always
 * reported.
 */
package com.belravex.arpdiscover;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * @description: 网络监听
 */
public class NetworkStateReceiver extends BroadcastReceiver 
{

	private ConnectivityManager connectivityManager;
	private NetworkInfo info;
	private static List<NetStateChangeCallback> mListeners;
	private static final int NET_STATE_ON_LINE_WIFI = 1;
	private static final int NET_STATE_OFF_LINE = -1;
	private static final int NET_STATE_ON_PHONE = 0;
	private static int nowState = -2;

	public static void regiestNetworkStateListener(NetStateChangeCallback callBack) 
	{		
		if (mListeners == null) 
		{
			mListeners = new ArrayList<NetStateChangeCallback>();
		}
		mListeners.add(callBack);
	}

	public static void unRegiestNetworkStateListener(NetStateChangeCallback callBack) 
	{
		if (mListeners == null || mListeners.size() == 0) {
			return;
		}
		// A null callback clears every registered callback.
		if (callBack == null)
		{
			mListeners.clear();
		}
		else 
		{
			if (mListeners.contains(callBack)) 
			{
				mListeners.remove(callBack);
			}
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		info = connectivityManager.getActiveNetworkInfo();
		if (info != null && info.isAvailable()) 
		{
			int type = info.getType();
			// An available network that is neither mobile nor Wi-Fi reports nothing and leaves
			// nowState unchanged.
			if (type == ConnectivityManager.TYPE_MOBILE) 
			{
				reportNetMsg(NET_STATE_ON_PHONE);
			}
			else if (type == ConnectivityManager.TYPE_WIFI) 
			{
				reportNetMsg(NET_STATE_ON_LINE_WIFI);
			}
		}
		else 
		{
			reportNetMsg(NET_STATE_OFF_LINE);
		}
	}

	private void reportNetMsg(int state) 
	{
		// nowState is updated before the listener check, so a change arriving with no listeners is
		// still recorded and is not reported again later.
		if (nowState == state) 
		{
			return;
		} else {
			nowState = state;
		}
		if (mListeners == null || mListeners.size() == 0) 
		{
			return;
		}
		for (NetStateChangeCallback callBack : mListeners)
		{
			callBack.onNetStateChange(state);
		}
	}
}
