/*
 * Client-side discovery contract: set timeouts in seconds and a callback, start with a Context,
 * search, then stop; the callback reports DeviceInfo additions and removals.
 */
package com.belravex.deviceDiscover;

import android.content.Context;

public interface IDeviceClient {
    public interface IStateChageCb{
        public void deviceAdd(DeviceInfo value);
        public void deviceRemove(DeviceInfo value);
    }

    public void setTimeout(long searchTimeout, long liveTime);
    
    public void setStateChageCb(IStateChageCb cb);
    public void start(Context context);
    public void stop();
    public void search();
}
