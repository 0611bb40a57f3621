/*
 * Discovers devices on the local network over SSDP-style multicast and keeps track of which ones
 * are still reachable. start opens the socket and a listener thread, which turns each alive
 * message that parses as JSON into an add message. A private handler thread owns adding and
 * removing entries, the callbacks, the periodic search sends and the liveness scheduling. Each
 * known device gets a recurring refresh: an HTTP check runs on a cached pool and posts back either
 * another refresh or a removal. start must come before search, and stop ends the handler looper,
 * the socket and the listener.
 */
package com.belravex.deviceDiscover;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.belravex.deviceDiscover.ssdp.SSDPAliveMsg;
import com.belravex.deviceDiscover.ssdp.SSDPSearchMsg;
import com.belravex.deviceDiscover.ssdp.SSDPSocket;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**  
 * SSDP协议流程实现类(client端，搜索client)
 */
public class DeviceClientImp implements IDeviceClient,Runnable {

    private final String TAG = "DeviceClientImp";
    private WifiManager.MulticastLock multicastLock;
    /**
     * Known devices, keyed by device name concatenated with access URL. DeviceItem rebuilds the
     * same key for its refresh and remove messages, so both places must use the same formula.
     */
    ConcurrentHashMap<String, DeviceItem>  devList = new ConcurrentHashMap<String, DeviceItem> ();
    Thread  thread;
    volatile boolean bRunning = false;
    Context myContext = null;
    SSDPSearchMsg mySearchMsg = null;
    SSDPSocket mySock = null;
    ExecutorService pool;
    /**
     * Value is in seconds and is multiplied by 1000 wherever it becomes a handler delay. The
     * default of 10 schedules a liveness check 10000 ms after a device is added or last found
     * alive.
     */
    public static final long DEVLIVE_TIMEOUT = 10;
    /**
     * Seconds between search rounds; the default of 5 gives a 5000 ms repeat delay.
     */
    public static final long SEARCH_TIMEOUT = 5;
    /**
     * Static so DeviceItem can read it through getDevLive_timeOut without a client reference;
     * every instance shares the one value.
     */
    static long  devLive_timeOut = DEVLIVE_TIMEOUT;
	public static long getDevLive_timeOut() {
		return devLive_timeOut;
	}
	public void setDevLive_timeOut(long devLive_timeOut) {
		this.devLive_timeOut = devLive_timeOut;
	}
	public static long getSearch_timeOut() {
		return search_timeOut;
	}
	public void setSearch_timeOut(long search_timeOut) {
		this.search_timeOut = search_timeOut;
	}
	static long   search_timeOut = SEARCH_TIMEOUT;
    public final static int MSG_ADDDEV = 1;
    public final static int MSG_REMOVEDEV = 2;
    public final static int MSG_REFSHDEV = 3;
    public final static int MSG_SEARCHDEV = 4;
    /**
     * Number of search datagrams sent in each search round.
     */
    static final int UDP_TRYCOUNT = 1;


    HandlerThread myThread = null;
    MyHandler myHandler = null;
    IStateChageCb myCb = null;

    /**
     * The handler thread starts here so that myHandler exists before start. restart replaces both
     * the thread and the handler after stop quits the looper.
     */
    public DeviceClientImp(){
        mySearchMsg = new SSDPSearchMsg();

        myThread = new HandlerThread("DeviceClientImp");
        myThread.start();
        myHandler = new MyHandler(myThread.getLooper());
    }

    @Override
    public void setTimeout(long searchTimeout, long liveTimeOut){
    	this.setDevLive_timeOut(liveTimeOut);
    	this.setSearch_timeOut(searchTimeout);
    }
    @Override
    public void setStateChageCb(IStateChageCb cb) {
        myCb = cb;
    }

    @Override
    public void start(Context context) {
        myContext = context;
        //申请广播搜索权限
        allowMulticast(myContext);
        // The pool runs the blocking HTTP liveness checks so they never stall the handler thread;
        // it creates threads on demand and reuses idle ones.
        pool = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, "DeviceClientImp_Pool_" + this.hashCode());
            }
        });
        try {
            // The flag is set before the listener starts so its loop condition is true. If the
            // socket cannot be created, the flag is reset and no listener runs.
            bRunning = true;
            mySock = new SSDPSocket();
            thread = new Thread(this);//创建消息监听线程
            thread.start();

        } catch (Exception e) {
            bRunning = false;
            e.printStackTrace();
        }
    }

    @Override
    public void stop() {
        // Quitting the looper drops pending search and refresh messages, which ends both the
        // periodic search and every liveness chain.
        myThread.getLooper().quit();
        // Cleared before the socket closes so the listener treats the resulting IOException as a
        // normal shutdown rather than an error.
        bRunning = false;
        if(mySock != null)
            mySock.close();
        try {
            if(thread != null)
                thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        multicastLock.release();
    }

    /**
     * A quit looper cannot be reused, so a fresh HandlerThread and handler are built before start
     * reopens the socket with the stored context.
     */
    private void restart() {
        stop();

        myThread = new HandlerThread("DeviceClientImp");
        myThread.start();
        myHandler = new MyHandler(myThread.getLooper());

        start(myContext);
    }

    @Override
    public void search() {
        Log.i(TAG,"search start ========");
        //先把已知设备回调出去，再发送搜索消息
        if(devList.size() != 0){
            for(DeviceItem devItem : devList.values()){
                if(myCb != null)
                    myCb.deviceAdd(devItem.getDeviceInfo());
            }
        }else{
            //没有已知设备时，重建socket和消息处理线程
            restart();
        }
        // Starts the search loop; the MSG_SEARCHDEV case reschedules itself.
        myHandler.sendEmptyMessage(MSG_SEARCHDEV);
        Log.i(TAG,"search end ===========");
    }

    private void allowMulticast(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        multicastLock = wifiManager.createMulticastLock("multicast.test");
        multicastLock.acquire();
    }
    @Override
    public void run() {
        Log.i(TAG,"run----------------------------------------------------");
        // Messages that are not alive messages, and payloads that fail to parse, are dropped
        // silently.
        while (bRunning){
        	if(mySock == null)
        		continue;
            try {
                String result = mySock.receive1();
                if(SSDPAliveMsg.isAliveMsg(result))
                {
                    DeviceInfo dev = DeviceInfo.fromJson(result);
                    if(dev != null)
                    {
                        // The device is handed to the handler so that additions and callbacks run
                        // on the handler thread.
                        Message msg = myHandler.obtainMessage();//获得一个message
                        msg.what = MSG_ADDDEV;
                        msg.obj = dev;
                        myHandler.sendMessage(msg);
                    }
                }
            } catch (IOException e) {
                if(bRunning)//this is not stop by stop;
                {
                   
                    e.printStackTrace();
                }
                else
                {
                    Log.i(TAG,"====> IOException by stop");
                }
            }
        }
        Log.i(TAG,"end while----------------------------------------------------");
    }
    public class MyHandler extends Handler {
        public MyHandler(Looper looper) {//绑定相互独立的handlerthread
            super(looper);
        }
        public void handleMessage(Message msg)
        {
            switch (msg.what){
                case MSG_ADDDEV:{
                    DeviceInfo dev = (DeviceInfo)msg.obj;
                    // Example: name "tv" and URL "u" give the key "tvu". A repeated alive message
                    // with the same pair is ignored.
                    String key = dev.getDeviceName() + dev.getDeviceAccessUrl();
                    if((dev != null) && !devList.containsKey(key))
                    {
                        DeviceItem devItem = new DeviceItem(dev);//检测设备存活的对象
                        devList.put(key, devItem);
                        if(myCb != null)
                            myCb.deviceAdd(dev);//回调通知新设备

                        //延时检测下设备是否存在
                        Message message = myHandler.obtainMessage();
                        message.what = MSG_REFSHDEV;
                        message.obj = key;
                        // Starts this device's refresh chain after devLive_timeOut seconds.
                        myHandler.sendMessageDelayed(message, 1000*devLive_timeOut);//设置延迟消息，在延时后调用此消息
                    }

                    break;
                }

                case MSG_REMOVEDEV:{

                    String key = (String)msg.obj;
                    if(key != null)
                    {
                        DeviceItem devItem = devList.get(key);
                        // A missing entry means the device was already removed, so no second
                        // remove callback fires.
                        if(devItem != null)
                        {
                            devList.remove(key);
                            if(myCb != null)
                                myCb.deviceRemove(devItem.getDeviceInfo());
                        }
                    }
                    break;
                }

                case MSG_REFSHDEV:
                {
                    String key = (String)msg.obj;
                    if(key != null)
                    {
                        final DeviceItem devItem = devList.get(key);
                        // If the device was removed in the meantime, its refresh chain ends here.
                        if(devItem != null)
                        {
                            // checkMyLive blocks for up to two HTTP attempts, so it runs on the
                            // pool. It then reposts REFSHDEV or REMOVEDEV to this handler.
                            pool.execute(new Runnable() {
                                @Override
                                public void run() {
                                    devItem.checkMyLive(myHandler);
                                }
                            });
                        }
                    }
                    break;
                }

                case MSG_SEARCHDEV:{
                    for(int i=0; i<UDP_TRYCOUNT; i++)
                    {
                        try {
                            if(mySock != null)
                                mySock.send(mySearchMsg.toString());
                            // The sleep runs on the handler thread and delays other queued
                            // messages by 100 ms per try.
                            Thread.sleep(100);
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // Clears any other queued search, so repeated search calls leave a single
                    // pending round instead of several parallel chains.
                    if(myHandler.hasMessages(MSG_SEARCHDEV)) {
                        myHandler.removeMessages(MSG_SEARCHDEV);
                    }
                    myHandler.sendEmptyMessageDelayed(MSG_SEARCHDEV, 1000*search_timeOut);
                    break;
                }

                default:
                    break;
            }
        }
    }
}
