/*
 * Sets the MainTabsPager screen up for Roku by returning DEVICE_TYPE_ROKU and RokuWebService.class
 * from the superclass hooks. Before the superclass setup runs, onCreate requests the indeterminate
 * progress window feature and saves CBDevicesRoku as true.
 */
package com.welnofen.rokujuice;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Window;

public class MainRoku extends MainTabsPager 
{
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// request the progress bar
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        // add the pref 
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("CBDevicesRoku", true);
        ed.commit();
		
		// Runs last, so the superclass setup already sees CBDevicesRoku set. requestWindowFeature
		// must come before any setContentView.
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() 
	{
		super.onDestroy();
	} // onDestroy()
	
	@Override
	public int getDeviceType()
	{
		return DeviceManager.DEVICE_TYPE_ROKU;
	}
	

	@Override
	public Class getWebServerClass()
	{
		return RokuWebService.class;
	}

} // MainRoku
