/*
 * Specialises WebServerService by returning MainRoku from getDeviceClass, and adds a LocalBinder
 * for clients in the same process.
 */
package com.welnofen.rokujuice;

import android.os.Binder;

public class RokuWebService extends WebServerService
{

    @Override
    public Class getDeviceClass() { return MainRoku.class; }

	    // Binder that hands clients this service instance
	    public class LocalBinder extends Binder 
	    {
	    	RokuWebService getService() 
	        {
	            return RokuWebService.this;
	        }
	    }
	    
}
