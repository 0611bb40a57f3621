/*
 * Holds one discovered device: its name, its control URL and its IPv4 address stored as an
 * unsigned long. Instances are filled only through fromJSON, since the setters are private, and
 * getIp and toString turn the number back into dotted text.
 */
package com.belravex.arpdiscover;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description: 投屏设备实体类
 */
public class DevicesInfo 
{
	long   ip;
	String name;
	String url;

	public String getIp() 
	{
		return GetNetInfo.getIpFromLongUnsigned(ip);
	}

	private void setIp(long ip)
	{
		this.ip = ip;
	}
	
	public String getName() 
	{
		return name;
	}

	private void setName(String name) 
	{
		this.name = name;
	}

	public String getUrl() 
	{
		return url;
	}

	private void setUrl(String url) 
	{
		this.url = url;
	}

	/**
	 * 从json字符串构造接收设备
	 * 
	 * @param jsonString
	 * @return 解析失败时返回null
	 */
	public static DevicesInfo fromJSON(String jsonString) 
	{
		DevicesInfo devicesInfo = null;
		try 
		{
			JSONObject jsonObject = new JSONObject(jsonString);
			devicesInfo = new DevicesInfo();
			if (jsonObject.has("ip"))
			{
				devicesInfo.setIp(GetNetInfo.getUnsignedLongFromIp(jsonObject.getString("ip")));
			}
			if (jsonObject.has("name")) 
			{
				devicesInfo.setName(jsonObject.getString("name"));
			}
			if (jsonObject.has("url"))
			{
				devicesInfo.setUrl(jsonObject.getString("url"));
			}
		}
		catch (JSONException e)
		{
			devicesInfo = null;
		}
		return devicesInfo;
	}

	@Override
	public String toString()
	{
		StringBuilder content = new StringBuilder();
		content.append("Name : " + name).append("\r\n");
		content.append("AccessUrl : " + url).append("\r\n");
		content.append("Ip : " + GetNetInfo.getIpFromLongUnsigned(ip)).append("\r\n");
		return content.toString();
	}
}
