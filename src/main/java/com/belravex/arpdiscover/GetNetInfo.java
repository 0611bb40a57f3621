/*
 * Reads the phone's Wi-Fi address and prefix length, converts IPv4 addresses between dotted text
 * and unsigned numbers, looks up MAC addresses in the kernel ARP table and probes a host for the
 * device service over HTTP. An instance holds ip and cidr, set once in the constructor and left at
 * INITIP and INITCIDR when Wi-Fi is off. The static helpers keep no state and are called from the
 * discovery threads.
 */
package com.belravex.arpdiscover;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description: 获取当前IP地址信息
 */
public class GetNetInfo 
{
	public static final String TAG = "netInfoTag";
	
	public static final String INITMAC = "00:00:00:00:00:00";
	public static final String INITIP  = "0.0.0.0";
	public static final int    INITCIDR = 24;
	
	public int     cidr = INITCIDR;
	public String  ip   = INITIP;
	
	private Context context;
	
	public GetNetInfo(Context context)
	{
		this.context = context;
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	    if(wifi.isWifiEnabled())
	    {
	    	ip   = this.getWifiDevIp(wifi);
	    	cidr = this.getWifiDevCidr(wifi);
	    }
	    else
	    	Log.i(TAG, "wifi is disable!");
	}
	
	// 获取手机本机IP地址
	public String getWifiDevIp(WifiManager wifi)
	{
	    // 获取wifi连接信息
	    WifiInfo wifiInfo = wifi.getConnectionInfo();  
	    // IP地址为低字节在前的整型
	    int intaddr = wifiInfo.getIpAddress();
	    byte[] byteaddr = new byte[] { (byte)(intaddr & 0xff), (byte)(intaddr >> 8 & 0xff), (byte)(intaddr >> 16 & 0xff), (byte)(intaddr >> 24 & 0xff) };
	    InetAddress addr=null;
		try {
			addr = InetAddress.getByAddress(byteaddr);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	    String ip = addr.getHostAddress();
	    Log.i(TAG, "dbg:getIp, ip=" + ip);
	    return ip;
	}
	
	// 获取当前网络掩码
	public int getWifiDevCidr(WifiManager wifi)
	{
		DhcpInfo dhcpInfo = wifi.getDhcpInfo();
		int cidr = 0;
		int netMask = dhcpInfo.netmask;
		String[] arrayNetmask = new  String[]{
				(netMask&0xff) + "",
				(netMask>>8&0xff) + "",
				(netMask>>16&0xff) + "",
				(netMask>>24&0xff) + ""
		};
        for (int i = 0; i < arrayNetmask.length; ++i) 
		{
			int v = Integer.parseInt(arrayNetmask[i]); 
			String binaryV = Integer.toBinaryString(v);
			int binaryV0 = Integer.parseInt(binaryV);
			for(int j = 1; j < 9; j++)
			{
				if((binaryV0 % 10) == 1)
					cidr++;
				binaryV0 /= 10;
			}
        }
		return cidr;
	}

	// 将点分十进制IP地址转换为整型地址
	public static long getUnsignedLongFromIp(String ip_addr) 
	{
		String[] ipPartitions = ip_addr.split("\\.");
		return (Integer.parseInt(ipPartitions[0]) * 16777216L
				+ Integer.parseInt(ipPartitions[1]) * 65536
				+ Integer.parseInt(ipPartitions[2]) * 256
				+ Integer.parseInt(ipPartitions[3]));
	}

	// 将整型IP地址转换为点分十进制地址
	public static String getIpFromLongUnsigned(long ip_long) 
	{
		String ip = "";
		for (int k = 3; k > -1; k--) {
			// Takes bytes from the highest down, adding a dot after each; the substring drops the
			// trailing dot.
			ip = ip + ((ip_long >> k * 8) & 0xFF) + ".";
		}
		return ip.substring(0, ip.length() - 1);
	}

	// MAC地址匹配正则表达式
	private static final String MAC_RE = "^%s\\s+0x1\\s+0x2\\s+([:0-9a-fA-F]+)\\s+\\*\\s+\\w+$";
	private static final int BUF = 8 * 1024;

	// 获取当前IP地址的硬件地址(MAC地址) 
	public static String getHardwareAddress(String ip) 
	{
		// INITMAC is returned when no line matches, the address is null or the file cannot be
		// read, so callers compare against INITMAC.
		String hw = INITMAC;
		try {
			if(ip != null )
			{
				String ptrn = String.format(MAC_RE, ip.replace(".", "\\."));
				Pattern p = Pattern.compile(ptrn);
				String str;
				BufferedReader br = new BufferedReader(new FileReader(
						"/proc/net/arp"), BUF);
				while ((str = br.readLine()) != null) {
					Matcher m = p.matcher(str);
					if (m.matches()) {
						hw = m.group(1);
						break;
					}
				}
				br.close();
			}
			else
				Log.e(TAG, "ip is null");
		} catch (IOException e) {
			Log.e(TAG, "Can't open/read file ARP: " + e.getMessage());
			return hw;
		}
		return hw;
	}

	/**
	 * @description:发送Http请求，如果返回结果正确则代表这是投屏设备
	 * @return 当前IP的设备是投屏设备返回其连接的端口号，否则返回false
	 */
	public static String hasDevice(String ip, int flag) 
	{
		int thisFlag = flag;
		int port = 12580;
		HttpClient httpClient = null;
		HttpGet httpGet = null;
		HttpResponse response = null;
		String resultString = null;
		JSONObject result = null;
		String str = "false";
		// 从12580端口开始依次向下尝试flag个端口(至少一次)
		do {
			httpClient = new DefaultHttpClient();
			try
			{
				httpGet = new HttpGet("http://" + ip + ":" + port + "/?Action=ping");
				HttpParams httpParams = httpClient.getParams();
				// Each port attempt waits at most 500 ms to connect and 500 ms for data, so a
				// silent host costs about a second per port tried.
				HttpConnectionParams.setConnectionTimeout(httpParams, 500);
				HttpConnectionParams.setSoTimeout(httpParams, 500);
				response = httpClient.execute(httpGet);
				if (response.getEntity() == null) 
				{
					Log.i(TAG, "content is null");
				}
				else
				{
					resultString = EntityUtils.toString(response.getEntity());
					result = new JSONObject(resultString);
					resultString = result.getString("result");
					// Only a reply whose JSON field result equals ok stops the loop and returns
					// the port as text; any other reply or any exception moves on to the next
					// port.
					if (resultString.equals("ok")) 
					{
						str = port + "";
						break;
					}
				}
			} 
			catch (UnsupportedEncodingException e)
			{
			} 
			catch (ClientProtocolException e)
			{
			} 
			catch (IOException e)
			{
			}
			catch (ParseException e)
			{
			} catch (JSONException e)
			{
			}
			finally
			{
				// A new client is created and shut down for every port, so no connection is reused
				// between attempts.
				httpClient.getConnectionManager().shutdown();
			}
			port--;
		} while (--thisFlag > 0);
		Log.i(TAG, "" + str + "  ip:" + ip + "    " + flag);
		return str;
	}
}
