/*
 * Holds a discovered device's name, access URL and IP, parsed from a JSON payload whose keys are
 * all optional, and formats them as text.
 */
package com.belravex.deviceDiscover;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {
    private final static String deviceName_TAG = "deviceName";
    /**
     * Fields default to empty strings rather than null, so the client's key concatenation never
     * meets null for a missing key.
     */
    private String   deviceName = "";
    private final static String deviceAccessUrl_TAG = "deviceAccessUrl";
    private String   deviceAccessUrl = "";
    private final static String deviceIp_TAG = "deviceIp";
    private String   deviceIp = "";

    /**
     * Returns null when the text is not a JSON object. Absent keys keep the empty defaults, so
     * {"deviceName":"tv"} yields name "tv" with an empty URL and IP.
     */
    public static DeviceInfo fromJson(String jsonString){
        DeviceInfo deviceInfo = null;
        try{
            JSONObject jsonObject = new JSONObject(jsonString);
            // Any JSONException, even one thrown after this point, sets the result back to null.
            deviceInfo = new DeviceInfo();
            if(jsonObject.has(deviceName_TAG))
                deviceInfo.setDeviceName(jsonObject.getString(deviceName_TAG));
            if(jsonObject.has(deviceAccessUrl_TAG))
                deviceInfo.setDeviceAccessUrl(jsonObject.getString(deviceAccessUrl_TAG));
            if(jsonObject.has(deviceIp_TAG))
                deviceInfo.setDeviceIp(jsonObject.getString(deviceIp_TAG));
        }catch(JSONException e){
            deviceInfo = null;
        }
        return deviceInfo;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceAccessUrl() {
        return deviceAccessUrl;
    }

    public void setDeviceAccessUrl(String deviceAccessUrl) {
        this.deviceAccessUrl = deviceAccessUrl;
    }

    public String getDeviceIp() {
        return deviceIp;
    }

    public void setDeviceIp(String deviceIp) {
        this.deviceIp = deviceIp;
    }

    /**
     * Produces one "tag : value" line per field, each ended with CRLF, in name, URL, IP order.
     */
    public String toString(){
        StringBuilder  content = new StringBuilder();
        content.append(deviceName_TAG + " : " + deviceName).append("\r\n");
        content.append(deviceAccessUrl_TAG + " : " + deviceAccessUrl).append("\r\n");
        content.append(deviceIp_TAG + " : " + deviceIp).append("\r\n");
        return content.toString();
    }
}
