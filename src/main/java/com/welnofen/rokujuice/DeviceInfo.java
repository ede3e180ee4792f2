/*
 * Collects identifying and build details of the phone into public fields. The constructor sets
 * defaults; ReadDeviceInfo then fills them from the content resolver, the Wi-Fi manager and
 * android.os.Build. GetDeviceSummary formats the build fields into one line. deviceid is taken
 * from the secure Android ID, with the Wi-Fi MAC address as fallback.
 */
package com.welnofen.rokujuice;

import android.content.ContentResolver;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

public class DeviceInfo {

	public int userid;
	public int eventid;
    public String brand;
    public String device;
    public String model;
    public String product;
    public String version;
    public String release;
    public String manufacturer;
    public String firstname;
    public String lastname;
    public double lat;
    public double lon;
    public String androidID;
    public String WIFIMacAddress;
    public String deviceid;
    
	/**
	 * androidID, WIFIMacAddress, version and release stay null until ReadDeviceInfo runs.
	 */
	public DeviceInfo() {
		DebugMsg("DeviceInfo - Initialize");
        userid = 0;
        eventid = 0;
        brand = "";
        device = "";
        model = "";
        product = "";
        manufacturer = "";
        firstname = "";
        lastname = "";
        lat = 0.00f;
        lon = 0.00f;
        deviceid = ""; // this is the preferred ID to use
    }
    
	public void ReadDeviceInfo(ContentResolver cr, WifiManager wm) {
        brand = "";
        device = "";
        model = "";
        product = "";
        manufacturer = "";

        // A null resolver yields placeholder text, which counts as a non-empty ID and so becomes
        // deviceid.
        if (cr != null)
        	androidID = Settings.Secure.getString(cr, Settings.Secure.ANDROID_ID);
        else
        	androidID = "Unknown AndroidID";
        
        if (wm != null){
	        WifiInfo wifiInfo = wm.getConnectionInfo();
	        WIFIMacAddress = wifiInfo.getMacAddress();
        }
        else
        	WIFIMacAddress = "Unknown";

        // Falls back to the MAC address only when the Android ID is null or empty.
        if (androidID != null && androidID.length() > 0)
        	deviceid = androidID;
        else
        	deviceid = WIFIMacAddress;

        Class<Build> buildClass = Build.class;
        Build build = new Build();
        // BRAND and MANUFACTURER are read by reflection; any listed failure prints a stack trace
        // and leaves that field as the empty string set above.
        try {
			brand = (String) buildClass.getField("BRAND").get(build);
			manufacturer = (String) buildClass.getField("MANUFACTURER").get(build);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}    
        model = Build.MODEL;
        device = Build.DEVICE;
        version = Build.VERSION.SDK;
        release = Build.VERSION.RELEASE;
   }

	public String GetDeviceSummary(){
		 // Null fields are concatenated as the text "null", so without ReadDeviceInfo the summary
		 // shows "Version: null".
		 String s = "Brand: " + brand + 
    			", Device: " + device + 
    			", Model: " + model + 
    			", Manufacturer: " + manufacturer + 
    			", Version: " + version + 
    			", Release: " + release + ".";
	     return s;
	}
	
	public void DebugMsg(String msg){
	}
}
