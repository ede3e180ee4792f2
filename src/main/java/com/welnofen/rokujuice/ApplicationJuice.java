/*
 * Holds app-wide settings. onCreate stores the running instance in a static field, and the
 * demo-mode flag and target device type live on that instance behind plain setters and getters.
 */
package com.welnofen.rokujuice;

import android.app.Application;

public class ApplicationJuice extends Application {

    protected static ApplicationJuice singleton;
    protected boolean bDemoMode = false;
    protected int iControlDevice = DeviceManager.DEVICE_TYPE_ROKU;	// what type are we talking to?

    /**
     * This is an instance method, so the caller must already have an instance; it returns whatever
     * onCreate stored, or null before onCreate runs.
     */
    public ApplicationJuice getInstance(){
        return singleton;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        singleton = this;

    }

    public void setDemoMode(boolean b)
    {
    	bDemoMode = b;
    }
    
    public boolean getDemoMode()
    {
    	return bDemoMode;
    }    
 
    public void setControlDevice(int iDev)
    {
    	iControlDevice = iDev;
    }
    
    public int getControlDevice()
    {
    	return iControlDevice;
    }
    
}
