/*
 * Callback interface through which network state changes are delivered as an int.
 */
package com.belravex.arpdiscover;

/**
 * @description: 网络状态变化回调：1 为 Wi-Fi，0 为移动网络，-1 为无网络
 */
public interface NetStateChangeCallback
{
	void onNetStateChange(int state);
}
