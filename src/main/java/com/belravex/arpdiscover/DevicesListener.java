/*
 * Callback the caller implements to hear each device found or lost.
 */
package com.belravex.arpdiscover;

/**
 * @description: 投屏设备上下线监听，由调用方实现
 */
public interface DevicesListener
{
	void addDevices(DevicesInfo devicesInfo);

	void removeDevices(DevicesInfo devicesInfo);
}
