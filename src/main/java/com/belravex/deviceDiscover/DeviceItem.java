/*
 * Wraps a device's info and checks whether it is reachable with an HTTP request to its access URL.
 * It then tells the client handler whether to check again later or to drop the device.
 */
package com.belravex.deviceDiscover;

import android.os.Message;

import java.net.HttpURLConnection;
import java.net.URL;

public class DeviceItem {
    private final String TAG = "DeviceItem";
    DeviceInfo deviceInfo;
	static final int CON_TIMEOUT = 3;	
    static final int READ_TIMEOUT = 3;
    
    DeviceItem(DeviceInfo info){
        deviceInfo = info;
    }
    public DeviceInfo getDeviceInfo(){
        return deviceInfo;
    }

    /**
     * Runs on a pool thread and tries at most twice, stopping at the first success. A dead device
     * therefore costs up to two connect-and-read timeouts of 3 s each before it is removed.
     */
    public void checkMyLive(DeviceClientImp.MyHandler myHandler){
        boolean bLive = false;

        for(int i=0; i<2; i++){
            bLive = getMyLive();
            if(bLive)
                break;
        }
        Message msg = myHandler.obtainMessage();
        // Must match the client's devList key of name plus access URL, or the message finds no
        // entry.
        msg.obj = deviceInfo.getDeviceName() + deviceInfo.getDeviceAccessUrl();
        if(bLive)
        {
            msg.what = DeviceClientImp.MSG_REFSHDEV;
            myHandler.sendMessageDelayed(msg, 1000*DeviceClientImp.getDevLive_timeOut());
        }
        else
        {
            msg.what = DeviceClientImp.MSG_REMOVEDEV;
            myHandler.sendMessage(msg);
        }
    }
    private boolean getMyLive(){
        boolean bLive = false;
        try {
            URL httpUrl = new URL(deviceInfo.getDeviceAccessUrl());

            HttpURLConnection conn = (HttpURLConnection)httpUrl.openConnection();
            conn.setConnectTimeout(CON_TIMEOUT*1000);
            conn.setReadTimeout(READ_TIMEOUT*1000);
            conn.connect();

            int code =  conn.getResponseCode();
            conn.disconnect();

            // a 200 or a 404 reply means the device is reachable
            if(code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_NOT_FOUND)
            {
                bLive = true;
            }
        } catch (Exception e) {
        }
        return bLive;
    }
}
