/*
 * Base fragment holding the state and helpers shared by the app's tab views: the current folder
 * label, a FragShare copy of saved preferences, and one static RokuHTTP client shared by every
 * instance. Preferences arrive through shareInfo, either copied from the caller's FragShare while
 * no activity is attached, or read from default SharedPreferences by PrefsRead, which also creates
 * or rebuilds the RokuHTTP client. The phone's own IP address comes from the WiFi connection, with
 * a fallback that scans network interfaces for a 192.168 hotspot address. Messages to the host are
 * cast to FragmentNotification, so the hosting activity must implement it.
 */
package com.welnofen.rokujuice;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;

public class JuiceFragment extends Fragment {

	protected TextView tvFolder;
	protected String sCurrFolder;			//current photo or video folder for this tab view
	protected static boolean bActivityCreated = false;
	/**
	 * Stays -1 until shareInfo assigns the item number.
	 */
	protected int iItemNum = -1;
	/**
	 * Being static, it is shared by every JuiceFragment, and PrefsRead replaces it when the saved
	 * Roku address changes.
	 */
	protected static RokuHTTP rokuHTTP = null;	//created on first activity creation
	protected FragShare fragshare;				//local copy of saved preferences
	protected WifiManager manager;
	/**
	 * Starts as SORT_BY_DATE (0). SORT_BY_NAME is 1.
	 */
	protected int iSortBy = SORT_BY_DATE;
	
	protected static final int SORT_BY_DATE = 0;
	protected static final int SORT_BY_NAME = 1;
	
	protected AlertDialog sortDialog = null;
	
	public JuiceFragment() {
		sCurrFolder = "unknown";
	}
	
	public int getItemNum() {		//set when fragment is created
		return iItemNum;
	}	

	public void checkPhoneIPAddress() {
		if (fragshare != null) {
			if (fragshare.phoneIPAddrStr == null || fragshare.phoneIPAddrStr.length() < 1 || 
				fragshare.phoneIPAddrStr.equals("0.0.0.0")) {
				//phone IP address may have been changed, like turning off HotSpot or adding a network...
				if (manager == null) {
					manager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);	
				}
				WifiInfo wifiInfo = manager.getConnectionInfo();
				if (wifiInfo != null) {
					fragshare.phoneIPAddrStr = getLocalIPAddress();
				}
			}
			//****** check if IP address is good
			if (fragshare.phoneIPAddrStr == null || fragshare.phoneIPAddrStr.length() < 1 ||
				fragshare.phoneIPAddrStr.equals("0.0.0.0")) {	//no valid IP address
				Log.d("Juice fragment", "Juice Problem: your device is not reporting a valid IP address. Are you still connected to WiFi?");
				Toast myToast = Toast.makeText(getActivity(), "Juice Problem: your device is not reporting a valid IP address. Are you still connected to WiFi?",
					Toast.LENGTH_LONG);
				myToast.show();
			}
		}
	}
	//set the title of our folder view
	protected void showFolder()	{
		// Does nothing until tvFolder is set. A null or empty folder shows the no-files text after
		// the label.
		if (tvFolder != null) {
			if (sCurrFolder == null || sCurrFolder.length() < 1)	{
				tvFolder.setText(this.getActivity().getString(R.string.folder_label) + getActivity().getString(R.string.no_files));
			}
			else {
				tvFolder.setText(this.getActivity().getString(R.string.folder_label) + sCurrFolder);
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)	{
		super.onCreate(savedInstanceState);
		manager = (WifiManager) this.getActivity().getSystemService(Context.WIFI_SERVICE);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Creates the shared client only once, and only when shareInfo has already supplied
		// fragshare. Otherwise PrefsRead creates it later.
		if (rokuHTTP == null)	{
			if (fragshare != null) {
				rokuHTTP = new RokuHTTP(fragshare.prefRokuIPAddress, fragshare.prefRokuPort,this.getActivity());
			}
		}
	}

	/**
	 * Records the item number. It copies the caller's FragShare only while detached, because an
	 * attached fragment reads fresh values from SharedPreferences instead.
	 */
	public void shareInfo(FragShare sharedInfo, int iItem) {
		if (fragshare == null) {
			fragshare = new FragShare();
		}
		iItemNum = iItem;
		if (this.getActivity() == null) {
			sharedInfo.CopyTo(fragshare);
		}
		else {
			PrefsRead();
		}
		// Taken from sharedInfo in both branches, because PrefsRead does not read the phone
		// address.
		fragshare.phoneIPAddrStr = sharedInfo.phoneIPAddrStr;		//always set this as it could have been changed
	}

	protected void PrefsRead()	{
		if (this.getActivity() != null) {
			if (fragshare == null)	{
				fragshare = new FragShare();
			}
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
			// Spaces and line breaks are stripped from the address and port. The port defaults to
			// DeviceManager.DEVICE_PORT_ROKU as a string.
			fragshare.prefRokuIPAddress = removeSpaces(prefs.getString("IP_Address", ""));
			fragshare.prefRokuName = prefs.getString("Name", "");
			fragshare.prefRokuPort = removeSpaces(prefs.getString("IP_Port", String.valueOf(DeviceManager.DEVICE_PORT_ROKU)));
			fragshare.prefRokuID = prefs.getString("RokuID", "");
			fragshare.prefShuffle = prefs.getBoolean("Shuffle", false);
			fragshare.prefPhotoFolder = prefs.getString("PhotoFolder", "");
			fragshare.prefVideoFolder = prefs.getString("VideoFolder", "");
			if (this.getActivity() != null) {
				if (rokuHTTP == null) {
					rokuHTTP = new RokuHTTP(fragshare.prefRokuIPAddress, fragshare.prefRokuPort, this.getActivity());
				}
				else	{
					//check if IP Address in preferences has changed
					if (!rokuHTTP.GetIPAddress().equals(fragshare.prefRokuIPAddress))	{
						rokuHTTP = new RokuHTTP(fragshare.prefRokuIPAddress, fragshare.prefRokuPort, this.getActivity());
					}
				}
			}
		}
	}

	protected void setPrefPhotoFolder(String sFolder)	{
		// commit() writes synchronously, so a later PrefsRead sees the new folder.
		// fragshare.prefPhotoFolder is unchanged until then.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getActivity()); 
		SharedPreferences.Editor ed = prefs.edit();
		ed.putString("PhotoFolder", sFolder);
		ed.commit();
	}
	
	protected void setPrefVideoFolder(String sFolder)	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getActivity()); 
		SharedPreferences.Editor ed = prefs.edit();
		ed.putString("VideoFolder", sFolder);
		ed.commit();
	}

	// ---Utility Functions-------------
	protected static String removeSpaces(String sIn)	{
		String sOut = "";
		if	(sIn == null) {
			return sOut;						//null came in, just return empty string
		}
		sOut = sIn.replaceAll(" ", "");
		sOut = sOut.replaceAll("(\\r|\\n)", "");	//strip carriage returns and line feeds
		return sOut;
	}

	public void sendActivityMessage(int iMessage)	{
		if (this.getActivity() != null) {
			FragmentNotification notify = (FragmentNotification)this.getActivity();
			notify.fragmentAction(null, iMessage, 0, null,0L);
		}
	}
	
	/**
	 * Unlike the one-argument form, it does not check for an attached activity, so it must only be
	 * called while attached.
	 */
	public void sendActivityMessage(int iMessage,String sToast)	{
		FragmentNotification notify = (FragmentNotification)this.getActivity();
		notify.fragmentAction(null, iMessage, 0, sToast, 0L);
	}
	
	protected static final boolean ValidateIPAddress(String sIPIn) {
		boolean bValid = false;
		if (sIPIn != null) {	
			String sIP1 = removeSpaces(sIPIn);
			String[] ipArray = sIP1.split("\\.");
			if (ipArray.length==4) {
				bValid = true;		//looks good so far...
				for (String sPart:ipArray) {
					try {
						int iVal = Integer.parseInt(sPart);
						if (iVal < 0 || iVal > 255) {	//number in an IP part is not between 0 and 255
							bValid = false;
							break;
						}
					}
					catch(NumberFormatException nfe) {
						bValid = false;
					}
					if (!bValid) {
						break;
					}
				}
			}
		}
		return bValid;
	}
	
	protected static final int LastNumberOfIPAddress(String sIPIn) {	//returns the nnn of the xxx.yyy.zzz.nnn
		int iRet = 0;
		String sIP1 = removeSpaces(sIPIn);
		String[] ipArray = sIP1.split("\\.");
		if (ipArray.length == 4) {	//four parts (ie; 8.8.8.8)
			try {
				iRet = Integer.parseInt(ipArray[3]);
				if (iRet < 0 || iRet > 255) {	//number in an IP part is not between 0 and 255 - can't be valid
					iRet = 0;
				}
			}
			catch(NumberFormatException nfe) {
				iRet = 0;
			}
		}
		return iRet;
	}
	//------------------------------------------------
	
	protected String getURLType(String sURL)	{
		String sRetType = null;
		try {
			URL url = new URL(sURL);
			URLConnection conn = url.openConnection();
			conn.connect();
			String sMimeGuess = conn.getContentType();
			// The connection is let go once the type is read.
			if (conn instanceof HttpURLConnection) ((HttpURLConnection) conn).disconnect();
			if (sMimeGuess != null) {
				if (sMimeGuess.equals("audio/mp4"))		//.mp4 content reported as audio
				{
					sMimeGuess = "video/mp4";			//send it as video/mp4 to the Roku
				}
				sRetType = sMimeGuess;
			}
		} catch (MalformedURLException e) {
		} catch (IOException e) {
		}
		return sRetType;
	}
	
	protected void progressOn()	{
		sendActivityMessage(FragmentNotification.FRAG_ACTION_PROGRESS_ON);
	}
	
	protected void progressOff()	{
		sendActivityMessage(FragmentNotification.FRAG_ACTION_PROGRESS_OFF);
	}
	
	/**
	 * True on API level 11 (Honeycomb) and above.
	 */
	protected boolean supportsActionView()	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)	{
			return true;
		}
		return false;
	}
	
	/**
	 * Reads the lowest byte first, the same order as intToIp.
	 */
	protected String ipAddressToString(int arg0) {
		StringBuffer sb = new StringBuffer();
		int bytes[] = new int[4];

	    bytes[0] = (arg0 >> 0) & 0xFF;
	    bytes[1] = (arg0 >> 8) & 0xFF;
	    bytes[2] = (arg0 >> 16) & 0xFF;
	    bytes[3] = (arg0 >> 24) & 0xFF;
		sb.append(bytes[0]).append('.').append(bytes[1]).append('.').append(bytes[2]).append('.').append(bytes[3]);	    
		return sb.toString().trim();
	}
	
	protected String getLocalIPAddress() 
	{	
		WifiManager wifiManager = (WifiManager) this.getActivity().getSystemService(Context.WIFI_SERVICE);
		WifiInfo  wifiInfo = wifiManager.getConnectionInfo();
		int ipAddress = wifiInfo.getIpAddress();
		String sIP = intToIp(ipAddress);
		if (ipAddress == 0) {		//HotSpot is a possibility
			sIP = getHotspotAddressString();
			if (sIP == null) {
				sIP = "0.0.0.0";
			}
		}
			
		return sIP;
	}
	
	protected String intToIp(int i) {  
	    String sOut = String.format("%d.%d.%d.%d", 
	      (i & 0xff), 
	      (i >> 8 & 0xff), 
	      (i >> 16 & 0xff),
	      (i >> 24 & 0xff)
	    );
	    return sOut;
	}
	
	/**
	 * Keeps site-local addresses that are neither loopback nor link-local. Across all interfaces,
	 * the last such address found wins. An exception ends the scan and returns what was found so
	 * far, or null if nothing was found.
	 */
	protected static String getHotspotAddressString()	{
		String sIP = null;
		try {
		    for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
		        NetworkInterface intf = en.nextElement();
		        for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
		            InetAddress inetAddress = enumIpAddr.nextElement();
		            boolean bIsLinkLocal = inetAddress.isLinkLocalAddress();
		            boolean bIsLoopBack = inetAddress.isLoopbackAddress();
		            boolean bIsLocal = inetAddress.isSiteLocalAddress();
		            if(!bIsLoopBack && bIsLocal && !bIsLinkLocal)	{		//if all 3...
		            	String s = inetAddress.getHostAddress().toString();
		            	// Other private ranges, such as 10.x or 172.16.x, are never returned.
		            	if (s.startsWith("192.168")) {			//trying to detect the WiFi HotSpot address
		            		sIP = s;
		            	}
		            }
		        }
		    }
		} catch (Exception ex) {

		}
		return sIP;
	}
}
