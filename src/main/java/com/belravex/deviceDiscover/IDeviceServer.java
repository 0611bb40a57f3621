/*
 * Contract for a device announcer: register the callback, start it with a context and the device's
 * details, then stop it.
 */
package com.belravex.deviceDiscover;

import android.content.Context;

public interface IDeviceServer {
    public interface IStateChageCb{
        public void deviceAdd(String value);
        public void deviceRemove(String value);
    }

    public void setStateChageCb(IStateChageCb cb);
    public void start(Context context, DeviceInfo devInfo);
    public void stop();
}
