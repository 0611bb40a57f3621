/*
 * Answers discovery searches by multicasting this device's alive message, which start builds from
 * the given DeviceInfo. A listener thread reads the socket and forwards each search message as raw
 * text to the callback through a private handler thread, then answers it with the alive message.
 * stop sends a quit message from a helper thread, closes the socket to end the listener, waits for
 * the listener and releases the multicast lock.
 */
package com.belravex.deviceDiscover;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.belravex.deviceDiscover.ssdp.SSDPAliveMsg;
import com.belravex.deviceDiscover.ssdp.SSDPQuitMsg;
import com.belravex.deviceDiscover.ssdp.SSDPSearchMsg;
import com.belravex.deviceDiscover.ssdp.SSDPSocket;

import java.io.IOException;

/**  
 * SSDP协议流程实现类（server端，搜索到server）
 */
public class DeviceServerImp  implements IDeviceServer,Runnable {

    private final String TAG = "DeviceServerImp";
    private WifiManager.MulticastLock multicastLock;
    HandlerThread myThread = null;
    MyHandler myHandler = null;
    IStateChageCb myCb = null;
    Thread  thread;
    volatile boolean bRunning = false;
    Context myContext = null;
    SSDPAliveMsg myAliveMsg = null;//只要被搜索到，回复该设备信息
    SSDPQuitMsg myByebyeMsg = null;
    /**
     * Each alive or quit message is sent this many times.
     */
    static final int UDP_TRYCOUNT = 2;
    private final int MSG_ADDDEV = 1;
    private final int MSG_REMOVEDEV = 2;

    SSDPSocket mySock = null;
    /**
     * Runs on the handler thread; when no callback is set, add and remove notices are dropped.
     */
    private class MyHandler extends Handler {
        public MyHandler(Looper looper) {
            super(looper);
        }
        public void handleMessage(Message msg)
        {
            if(myCb != null)
            {
                if(msg.what == MSG_ADDDEV)
                    myCb.deviceAdd((String)msg.obj);
                else if(msg.what == MSG_REMOVEDEV)
                    myCb.deviceRemove((String)msg.obj);
            }
        }
    }

    public DeviceServerImp(){
        myThread = new HandlerThread("DeviceServerImp");
        myThread.start();
        // Building the handler in the constructor means it is ready before start.
        myHandler = new MyHandler(myThread.getLooper());
    }
    @Override
    public void setStateChageCb(IStateChageCb cb) {
        myCb = cb;
    }

    @Override
    public void start(Context context, DeviceInfo devInfo) {
        myContext = context;
        myAliveMsg = new SSDPAliveMsg(devInfo.getDeviceName(), 
                devInfo.getDeviceIp(), devInfo.getDeviceAccessUrl());
        myByebyeMsg = new SSDPQuitMsg();
        //申请组播锁
        allowMulticast(myContext);
        try {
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
        // Cleared first so the listener treats the IOException from the closing socket as shutdown
        // and leaves its loop.
        bRunning = false;
        // Quit messages go out on a separate thread, and the socket closes only after them. The
        // listener therefore stays blocked in receive until both sends and their 100 ms pauses
        // finish, and join waits for it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(mySock == null)
                    return;
                broadcastMyQuitMsg();
                mySock.close();
            }
        }).start();
        try {
            if(thread != null)
                thread.join();//等待监听线程结束
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        multicastLock.release();//关闭
    }
    private void allowMulticast(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        multicastLock = wifiManager.createMulticastLock("multicast.test");
        multicastLock.acquire();//获取广播锁
    }
    @Override
    public void run() {//消息监听线程
        while (bRunning){
            try {
                String result = mySock.receive1();//阻塞的
                if(result != null)
                {
                    if(SSDPSearchMsg.isSearchMsg(result))
                    {
                        sendMsg(MSG_ADDDEV, result);//通知回调
                        // Every search message, repeats included, triggers a fresh reply.
                        broadcastMyAliveMsg();//已经搜到，广播自己的数据出去
                    }
                }                
            } catch (IOException e) {//stop方法先将bRunning置为false，再关闭socket
            	if(bRunning)
            		e.printStackTrace();
            }
        }       
    }
    private void broadcastMyAliveMsg() {
        // The alive sends go back to back with no pause, unlike the quit broadcast.
        for(int i=0; i<UDP_TRYCOUNT; i++){
            try {
                mySock.send(myAliveMsg.toString());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * A failed send is logged and the loop continues, so one failure does not prevent the second
     * try.
     */
    private void broadcastMyQuitMsg() {
        for(int i=0; i<UDP_TRYCOUNT; i++){
            try {
                mySock.send(myByebyeMsg.toString());
                Thread.sleep(100);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Posts the value to the handler thread so callbacks never run on the listener thread.
     */
    private void sendMsg(int msgId, String value){
        Message msg = myHandler.obtainMessage();
        msg.what = msgId;
        msg.obj = value;
        myHandler.sendMessage(msg);
    }
}
