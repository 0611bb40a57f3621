/*
 * Finds devices on the local subnet that answer an HTTP ping, and tells a DevicesListener as they
 * appear and disappear. startSearch runs one background thread that goes through these steps. init
 * reads the Wi-Fi address and prefix, and setInfo turns them into a host range. fastSearchIp then
 * splits that range among FirstSearchThreads, each calling launch for every address. After that,
 * search loops over three lists until searchStatus becomes a stop value. launch and addToList sort
 * each address into mDevicesInfos (confirmed devices), mUsedIps (seen but no device) or mEmptyIps
 * (no ARP entry, no answer), and each search pass moves addresses between them.
 */
package com.belravex.arpdiscover;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description: 搜索局域网中的投屏设备
 */
public class DevicesDiscoverByArp
{
	public static final String TAG = "newDevicesDiscoverTag";
	public static final int FIRSTFLAG = 1;     // 查找当前IP是否是投屏设备搜索次数
	public static final int JUDGEFLAG = 5;     // 判断已保存的投屏设备是否下线搜索次数
	public Context context;
	
	/**
	 * Read by the search thread and by every FirstSearchThread; only SEARCH lets their loops
	 * continue, while AUTO_STOP or MANUAL_STOP ends them at their next check.
	 */
	volatile int searchStatus = PREPARE;
	
	public static final int PREPARE = 0;       // 不能搜索
	public static final int AUTO_STOP = 1;      // 自动停止
	public static final int MANUAL_STOP = 2;	// 手动停止
	public static final int SEARCH = 3;         // 正在搜索
	
	private GetNetInfo net = null;				// 网络信息初始化
	
	// 使用long表示无符号的IP地址
	private long ip_long;           // 本机的IP地址(long型)
	private long network_start;     // 起始IP
	private long network_end;       // 结束IP
	/**
	 * Reset to 0 in init; each FirstSearchThread adds one when it ends, whether it finished its
	 * range or stopped early, so fastSearchIp can compare it with the number of threads it
	 * started.
	 */
	private final AtomicInteger threadDone = new AtomicInteger();     // 查找投屏设备线程执行完成计数

	private List<DevicesInfo> mDevicesInfos;  // 已保存的投屏设备集合
	private List<Long> mUsedIps;              // 可能是投屏设备集合(带有唯一的硬件地址(MAC地址))
	private List<Long> mEmptyIps;             // 可能是投屏设备集合(没有带有唯一的硬件地址(MAC地址),但可与本机通信)
	
	volatile Thread searchThread;
	
	private static DevicesDiscoverByArp instance;
	private DevicesListener devicesListener;

	private DevicesDiscoverByArp(Context context)
	{
		this.context = context;
	}
	
   	/**
   	 * Only the first call creates the instance, so the Context passed then is the one kept and
   	 * later arguments are ignored.
   	 */
   	public static DevicesDiscoverByArp getInstance(Context context) 
    {
    	if (instance == null) 
    	{
    		instance = new DevicesDiscoverByArp(context);
    	}
		return instance;
	}
   	
   	
   	
   	/**
	 * @description: 设备上下线监听（UI界面通过监听实现设备列表的上下线）
   	 */
   	public void setDevicesListener(DevicesListener devicesListener)
   	{
   		// addToList and search call this listener with no null check, so it must be set before a
   		// search finds or drops a device.
   		this.devicesListener = devicesListener;
   	}
   	
   	
	// 初始化网络信息,判断当前网是否可用
	private void init(Context context) 
	{
		net = new GetNetInfo(context);
		// Without a Wi-Fi address GetNetInfo keeps INITIP; the status then becomes AUTO_STOP, so
		// the search loop in startSearch does not run and the range fields are not recomputed.
		if(GetNetInfo.INITIP.equals(net.ip))
		{
			searchStatus = AUTO_STOP;
			return;
		}
		setInfo();
		searchStatus = SEARCH;
		// Cleared after SEARCH is set and before fastSearchIp starts its workers, so the
		// completion count starts fresh for each run.
		threadDone.set(0);
	}
	
	/**
	 * @description: 开始查找投屏设备
	 */
	public void startSearch()
	{
		// Each call starts a new thread. A search still running is stopped, and the new thread waits
		// for it to end. initList replaces all three collections, so results from an earlier run are
		// dropped. The thread keeps repeating search() until stopSearch changes searchStatus, or a
		// later call starts another thread.
		final Thread previous = searchThread;
		if(previous != null)
			stopSearch(MANUAL_STOP);
		searchThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
            	try
            	{
            		if(previous != null)
            			previous.join();
            	}
            	catch (InterruptedException e)
            	{
            		return;
            	}
            	init(context);
            	initList();
            	fastSearchIp();
        		while(searchStatus == SEARCH && searchThread == Thread.currentThread())
        			search();
            }
        });
		searchThread.start();
	}

	/**
	 * @description: 停止查找投屏设备
	 */
	void stopSearch(int stopFlag)
	{
		// Only sets the flag; running loops notice it after their current address, so a probe
		// already in progress still finishes.
		searchStatus = stopFlag;
		Log.i(TAG, "stop search----------");
	}
	
	/**
	 * @description: 手动停止查找投屏设备
	 */
	public void stopSearch()
	{
		stopSearch(MANUAL_STOP);
	}
	
	/**
	 * @description: 查找局域网中支持投屏的设备
	 */
	private void search() 
	{
		// 查找已保存的投屏设备是否掉线
		Log.i(TAG,"search start : mDevicesInfos.size = "
				+ mDevicesInfos.size() + " mUsedIps.size = " + mUsedIps.size()
				+ "mEmptyIps.size = " + mEmptyIps.size());
		// These loops use plain iterators on the synchronized lists; search runs only after
		// fastSearchIp has waited for every FirstSearchThread, so the search thread is then the
		// only one changing the lists. Each saved device is probed on up to five ports
		// (JUDGEFLAG). One that fails is dropped, put back in mUsedIps so a later pass can find it
		// again, and reported through removeDevices.
		for (Iterator<DevicesInfo> iterator = mDevicesInfos.iterator(); iterator.hasNext();) 
		{
			DevicesInfo devicesInfo = iterator.next();
			if(GetNetInfo.hasDevice(devicesInfo.getIp(), JUDGEFLAG).equals("false"))
			{
				iterator.remove();
				Log.i(TAG, devicesInfo.getName() + " : " + devicesInfo.getIp() + " in mDevicesInfos removed");
				mUsedIps.add(GetNetInfo.getUnsignedLongFromIp(devicesInfo.getIp()));
				devicesListener.removeDevices(devicesInfo);
			}
			if(searchStatus == AUTO_STOP || searchStatus == MANUAL_STOP)
				return;
		}
		
		// 查找可能是投屏设备集合(带有唯一的硬件地址)中对应的投屏设备
		Log.i(TAG,"search start : mDevicesInfos.size = "
				+ mDevicesInfos.size() + " mUsedIps.size = " + mUsedIps.size()
				+ "mEmptyIps.size = " + mEmptyIps.size());
		// Addresses seen before without a device get another single-port probe; a hit builds the
		// same JSON record as addToList, and the address leaves mUsedIps.
		for (Iterator<Long> iterator = mUsedIps.iterator(); iterator.hasNext();)
		{
			long ip_long = iterator.next();
			String ip_temp = GetNetInfo.getIpFromLongUnsigned(ip_long);
			String port = GetNetInfo.hasDevice(ip_temp, FIRSTFLAG);
			if (!port.equals("false")) 
			{
				try 
				{
					InetAddress address = InetAddress.getByName(ip_temp);
					String hostname = address.getCanonicalHostName();
					String content = "http://" + ip_temp + ":" + port + "/?Action=";
					final DevicesInfo devicesInfo = DevicesInfo.fromJSON(toDevicesInfo(hostname, ip_temp, content));
					mDevicesInfos.add(devicesInfo);
					devicesListener.addDevices(devicesInfo);
					iterator.remove();
				}
				catch (UnknownHostException e) 
				{
					Log.e(TAG, "get hostname failed!");
				}
			}
			if(searchStatus == AUTO_STOP || searchStatus == MANUAL_STOP)
				return;
		}

		// 查找可能是投屏设备集合(没有带有唯一的硬件地址,但可与本机通信)中
		Log.i(TAG,"search start : mDevicesInfos.size = "
				+ mDevicesInfos.size() + " mUsedIps.size = " + mUsedIps.size()
				+ "mEmptyIps.size = " + mEmptyIps.size());
		// An address that now answers within 200 ms moves to mUsedIps, so the next pass probes it
		// for the device service.
		for (Iterator<Long> iterator = mEmptyIps.iterator(); iterator.hasNext();) 
		{
			long ip_long = iterator.next();
			InetAddress inetAddress;
			try
			{
				inetAddress = InetAddress.getByName(GetNetInfo.getIpFromLongUnsigned(ip_long));
				Log.i(TAG, "run isReachable = "
						+ inetAddress.toString() + "  "
						+ GetNetInfo.getIpFromLongUnsigned(ip_long));
				if (inetAddress.isReachable(200)) 
				{
					iterator.remove();
					mUsedIps.add(ip_long);
				} 
			}
			catch (UnknownHostException e) 
			{
				Log.e(TAG, "mEmptyIps get ip mistake-----------");
			} 
			catch (IOException e)
			{
				Log.e(TAG,"mEmptyIps reach mistake-----------------");
			} 
			if(searchStatus == AUTO_STOP || searchStatus == MANUAL_STOP)
				return;
		}

		// 将已没有硬件地址且不可达的IP移入mEmptyIps
		Log.i(TAG,"search start : mDevicesInfos.size = "
				+ mDevicesInfos.size() + " mUsedIps.size = " + mUsedIps.size()
				+ "mEmptyIps.size = " + mEmptyIps.size());
		// The reverse move: an address in mUsedIps with no ARP entry that also fails a 200 ms
		// reachability test goes back to mEmptyIps; an address with an ARP entry stays, reachable
		// or not.
		for (Iterator<Long> iterator = mUsedIps.iterator(); iterator.hasNext();) 
		{
			long ip_long = iterator.next();
			InetAddress inetAddress;
			try 
			{
				String ip_temp = GetNetInfo.getIpFromLongUnsigned(ip_long);
				inetAddress = InetAddress.getByName(ip_temp);
				if (GetNetInfo.getHardwareAddress(ip_temp).equals(GetNetInfo.INITMAC) && !inetAddress.isReachable(200)) 
				{
					iterator.remove();
					mEmptyIps.add(ip_long);
				}
			}
			catch (UnknownHostException e) 
			{
				Log.e(TAG, "mUsedIps get ip mistake------------");
			}
			catch (IOException e) 
			{
				Log.e(TAG,"mUsedIps reach mistake-----------------");
			}
			if(searchStatus == AUTO_STOP || searchStatus == MANUAL_STOP)
					return;
		}
	}
	
	/**
	 * @description: 分段并行第一次查找投屏设备
	 */
	private void fastSearchIp()
	{
		// length is used only in the log line below.
		int length = (int) (network_end - network_start + 1);
		Log.v(TAG, "start=" + GetNetInfo.getIpFromLongUnsigned(network_start)
				+ " (" + network_start + "), end="
				+ GetNetInfo.getIpFromLongUnsigned(network_end) + " ("
				+ network_end + "), length=" + length);
		// For a /24 network delt is 5 and interval is 32, so the range .1 to .254 is cut into
		// chunks starting at .1, .33, .65, up to .225, the last ending at .254: 8 threads.
		int delt = 32 - net.cidr - 3;           // 分割为8段
		int interval = (int) Math.pow(2, delt);
		int threads = 0;
		// network_start itself is advanced, so after this loop it no longer marks the start of the
		// range; for a /32 network start equals end and no thread is started.
		while(network_start < network_end)
		{
			long end_ip;
			if(network_end > network_start + interval)
				end_ip = network_start + interval - 1;
			else 
				end_ip = network_end;
			new FirstSearchThread(network_start, end_ip).start(); // 创建并启动线程
			threads++;
			network_start += interval;
		}
		// This waits until every FirstSearchThread started above reports done. After a stop each
		// one ends at its next address, so none is left running into a later search.
		while (threadDone.get() < threads) 
		{
			try
			{
				Thread.sleep(15);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	// 初始化集合容器
	private void initList()
	{
		// Each run gets fresh lists, synchronized because the FirstSearchThreads add to them
		// concurrently.
		mUsedIps = Collections.synchronizedList(new LinkedList<Long>());
		mEmptyIps = Collections.synchronizedList(new LinkedList<Long>());
		mDevicesInfos = Collections.synchronizedList(new LinkedList<DevicesInfo>());
	}
	
	// 查找当前IP地址是否是投屏设备,并将找到的投屏设备加入相应集合
	private void launch(long ip_long) 
	{
		String ip_temp = GetNetInfo.getIpFromLongUnsigned(ip_long);
		// The phone's own address is skipped so it never lists itself.
		if(ip_temp.equals(net.ip))
		{
			Log.i(TAG, "self ipAddress " + ip_temp);
			return;
		}
		Log.i(TAG, "run = " + ip_temp);		
		// An existing ARP entry counts as a live host without sending anything.
		String hardware_temp = GetNetInfo.getHardwareAddress(ip_temp);
		if (!hardware_temp.equals(GetNetInfo.INITMAC)) 
		{
			Log.i(TAG, "dbg:found using arp " + ip_temp);
			addToList(ip_temp);
			return;
		} 
		else 
		{
			InetAddress h;
			try 
			{
				h = InetAddress.getByName(ip_temp);
				// If there is no answer within 100 ms, the ARP table is read a second time below,
				// after this probe, before the address is filed in mEmptyIps.
				if (h.isReachable(100)) 
				{
					Log.i(TAG, "found isReachable ip " + ip_temp);
					addToList(ip_temp);
					return;
				}
			} 
			catch (UnknownHostException e)
			{
				e.printStackTrace();
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
			hardware_temp = GetNetInfo.getHardwareAddress(ip_temp);
			if (!hardware_temp.equals(GetNetInfo.INITMAC)) 
			{
				Log.i(TAG, "dbg:found using arp " + ip_temp);
				addToList(ip_temp);
				return;
			} 
			else 
			{
				mEmptyIps.add(ip_long);
			}
		}
	}

	// 再次判断该设备是否为投屏设备,如果是则添该设备到列表中
	private void addToList(String ip_temp) 
	{
		// An address already in mUsedIps has been probed before, so it is not probed again;
		// mDevicesInfos is not checked here.
		long ip_value = GetNetInfo.getUnsignedLongFromIp(ip_temp);
		if(mUsedIps.contains(ip_value))
			return;
		// FIRSTFLAG is 1, so only port 12580 is tried here.
		String port = GetNetInfo.hasDevice(ip_temp, FIRSTFLAG);
		if (!port.equals("false")) 
		{
			Log.i(TAG, "found  Device: " + ip_temp);
			try 
			{
				InetAddress address = InetAddress.getByName(ip_temp);
				String hostname = address.getCanonicalHostName();
				String content = "http://" + ip_temp + ":" + port + "/?Action=";
				final DevicesInfo devicesInfo = DevicesInfo.fromJSON(toDevicesInfo(hostname, ip_temp, content));
				mDevicesInfos.add(devicesInfo);
				Log.i(TAG, "add to UI listView " + devicesInfo);
				devicesListener.addDevices(devicesInfo);
			}
			catch (UnknownHostException e) 
			{
				Log.e(TAG, "get hostname failed!");
			}
		}
		else
			mUsedIps.add(ip_value);
	}
	
	// 将设备信息转化为json字符串
	public String toDevicesInfo(String name, String ip, String url)
	{
		// Produces the string that DevicesInfo.fromJSON reads back, under the keys it looks for:
		// name, ip and url.
		JSONObject obj = new JSONObject();
		try 
		{
			obj.put("name", name);
			obj.put("ip", ip);
			obj.put("url", url);
		}
		catch (JSONException e)
		{
		}
		return obj.toString();
	}
	
	// 计算本地IP网段
	private void setInfo() 
	{
		ip_long = GetNetInfo.getUnsignedLongFromIp(net.ip);
		Log.i("newDevicesDiscoverTag*****", "  net.ip = " + net.ip);
		Log.i("newDevicesDiscoverTag*****", " get network_ip = " + ip_long);
		Log.i(TAG, "cidr = " + net.cidr);
		int numhosts = 32 - net.cidr;
		if (net.cidr < 31) 
		{
			network_start = (ip_long >> numhosts << numhosts) + 1;
			network_end = (network_start | ((1 << numhosts) - 1)) - 1;
		} 
		else 
		{
			// For /31 and /32 no address is left out; a /32 range holds only this host's own
			// address.
			network_start = ip_long >> numhosts << numhosts;
			network_end = network_start | ((1 << numhosts) - 1);
		}
	}
	
	/**
	 * @description: 查找投屏设备线程类
	 */
	class FirstSearchThread extends Thread
	{
		long startIp;
		long endIp;
		public FirstSearchThread(long startIp, long endIp)
		{
			this.startIp = startIp;
			this.endIp = endIp;
		}
		@Override
		public void run() 
		{
			// Stop is checked before each address, so after a stop each thread finishes at most
			// the one probe it is running.
			while(startIp <= endIp)
			{
				if(searchStatus == AUTO_STOP || searchStatus == MANUAL_STOP)
					break;
				launch(startIp++);
			}
			// Counted on both a normal end and a stop, since fastSearchIp waits until the count
			// reaches the number of threads it started.
			threadDone.incrementAndGet();
			Log.i("mainActivityTag", "thread has done " + threadDone);
		}
	}

	
}
