package com.welnofen.rokujuice;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Locale;

public class DeviceManager {
	
private static final String BACKEND_UPNP_ID_ROKU = "roku:ecp";
    
    private static final String UPNP_ID_ROKU = "uuid:roku:ecp:";
    private static final String UPNP_LOCATION = "location: http://";
    private static final String UPNP_SEARCH_ROKU =
    "M-SEARCH * HTTP/1.1\r\n" +
    "Host: 239.255.255.250:1900\r\n" +
    "MAN: \"ssdp:discover\"\r\n" +
    "MX: 3\r\n" +
    "ST: " + BACKEND_UPNP_ID_ROKU + "\r\n\r\n";
    private static final String UPNP_SEARCH_ROKU2 =
    	    "M-SEARCH * HTTP/1.1\r\n" +
    	    "Host: 255.255.255.255:1900\r\n" +
    	    "MAN: \"ssdp:discover\"\r\n" +
    	    "MX: 3\r\n" +
    	    "ST: " + BACKEND_UPNP_ID_ROKU + "\r\n\r\n";
    
    public static final int UDP_PORT = 1900;
    public static final int MAX_DEVICES = 15;
    public static final int NOT_FOUND = -1;
    public static final int TIMEOUT_FOR_SCAN = 4500;
    public static int numDevices = 0;
    
    /**
     * Slot numDevices is scratch space: a response is written there before it is checked, and it
     * is kept only when numDevices is then incremented.
     */
    public static String[] deviceIPAddress = new String[16];    // NOTE - these must hold 1 greater than MAX_DEVICES
    public static String[] devicePort = new String[16];		// These are the Roku external control port that is received in DEVICE UPnP messages
    public static String[] deviceType = new String[16];
    public static String[] deviceID = new String[16];		// This is a unique roku/juice ID - typically is the roku serial num
    
    public static int DEVICE_TYPE_ROKU = 991;
    public static int DEVICE_TYPE_JUICE = 992;
    public static int DEVICE_TYPE_CHROMECAST = 993;
    
    public static int DEVICE_PORT_ROKU = 8060;			// Roku external control port
    public static int DEVICE_PORT_JUICE_HUB = 8081;		// Juice Media Hub rest services port
    public static int DEVICE_PORT_JUICE_CLIENT = 8080;	// Juice Media Client rest services port
    
    static Context context;
    protected static final byte[] MULTICAST_GROUP_IP = { (byte) 239, (byte) 255, (byte) 255, (byte) 250 };
    
	public DeviceManager(Context c) throws Exception
	{
		// Store the calling context
		context = c;
		
		numDevices = 0;
	}
	
	/**
	 * Starts a background scan for Roku devices on the network and sends the result message to the handler provided
	 */
	public static boolean locate(final Handler handler, boolean bScanRoku, boolean bScanJuice, boolean bScanChromeCast) throws Exception
	{
		// The message is created here but filled in and sent from the worker thread.
		final Message handlerMsg = new Message();
		boolean b_Initiated = false;

		// reset stuff
		numDevices = 0;

        {
			// This relaxes the policy of the calling thread; the scan itself runs on the thread
			// started below.
			DisableStrictMode();		// allow socket use on this thread
    		try
    		{
                    Thread t = new Thread()
                    {
                        public void run()
                        {
                            numDevices = 0;
                            // what is HTTP_STATUS_ERROR_LOCATE when the scan returned an error string
                            // and HTTP_STATUS_OK_LOCATE when it returned null. arg1 repeats the same
                            // code. Found devices are read from the static arrays.
                            if(scanForDevice(DEVICE_TYPE_ROKU, handler) != null)
                            {
                            	handlerMsg.what = RokuHTTP.HTTP_STATUS_ERROR_LOCATE;
                            }
                            else
                            {
                            	handlerMsg.what = RokuHTTP.HTTP_STATUS_OK_LOCATE;
                            }
           	         
                            handlerMsg.arg1 = handlerMsg.what;
                            handler.sendMessage(handlerMsg);
                        }
                    }; 
                    t.start();
                    b_Initiated = true;
    		}
    		catch(Exception e)
    		{
    			e.printStackTrace();
    		}
            
		}
		
		return b_Initiated;
	}
	
	private static String scanForDevice(int iDeviceType, Handler handler)
	{
		 // Hold the results
       String sRetVal = null;
        final long startTime = System.nanoTime();
       MulticastSocket sock = null;
       
      DatagramPacket rpkt = new DatagramPacket(new byte[4096], 4096);
      WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
      WifiManager.MulticastLock ml = wm.createMulticastLock("TotalControl Multicast Lock");
      // Wi-Fi drops incoming multicast unless a lock is held. The lock is released only after the
      // socket closes.
      ml.acquire();
      try{
          InetSocketAddress iaddr = new InetSocketAddress(UDP_PORT);
          // Initialize and scan for devices
          sock = new MulticastSocket(UDP_PORT);
          // The "DiscoveryAddress" setting, when set, takes the place of both search addresses.
          String sAddress = PreferenceManager.getDefaultSharedPreferences(context).getString("DiscoveryAddress", null);
          InetAddress addr = InetAddress.getByName(sAddress != null ? sAddress : "239.255.255.250");
          // The request is ASCII, so its char length equals its byte count.
          DatagramPacket pkt = new DatagramPacket(UPNP_SEARCH_ROKU.getBytes(), UPNP_SEARCH_ROKU.length(), addr, UDP_PORT);
          InetAddress addr2 = InetAddress.getByName(sAddress != null ? sAddress : "255.255.255.255");
          DatagramPacket pkt2 = new DatagramPacket(UPNP_SEARCH_ROKU2.getBytes(), UPNP_SEARCH_ROKU2.length(), addr2, UDP_PORT);
          sock.setReuseAddress(true);
          sock.setBroadcast(true);
          // The first 2 s with no reply throws in receive, which ends the scan loop.
          sock.setSoTimeout(2000);		// Set lower read blocking time so there's no stall
          sock.setTimeToLive(255);
          //The actual address for multicast
          if (addr.isMulticastAddress()) sock.joinGroup(InetAddress.getByAddress(MULTICAST_GROUP_IP));
          sock.setLoopbackMode(true);	// Prevent multicast from looping back to itself
          sock.send(pkt);
          sock.send(pkt2);
      }
      catch(UnknownHostException e){
          sRetVal = "Unknown Host: " + e.getMessage();
      }
      catch(IOException e){
          sRetVal = "IO Exception: " + e.getMessage();
      }

      boolean bMore = true;
      // sock stays null if socket setup failed, so no receive is attempted.
      while(bMore && (numDevices < MAX_DEVICES) && (sock != null))
      {
          try
          {
              sock.receive(rpkt);
              String msg = new String(rpkt.getData(), 0, rpkt.getLength());
              
              // Lowercasing makes header matching case-insensitive, which is why the match
              // constants are lowercase. Stored IPs and IDs are lowercase too.
              msg = msg.toLowerCase(Locale.US);
              
              if(msg != null && msg.contains(BACKEND_UPNP_ID_ROKU) && (numDevices < MAX_DEVICES))
              {
                  boolean bVerified = true;
                  boolean bFound = false;
                  
                  int beginIndex = msg.indexOf(UPNP_LOCATION);
                  int finalIndex = msg.indexOf(":", UPNP_LOCATION.length() + beginIndex);

                  // beginIndex > 0 holds for a real reply, because the header follows the status
                  // line.
                  if( (beginIndex>0) && (finalIndex>0) && (finalIndex > beginIndex))
                  {
                	  deviceIPAddress[numDevices] = new String(msg.substring(beginIndex+(UPNP_LOCATION.length()), finalIndex));
                	  String portString;
                	  
                	  // The port is taken as exactly four characters after the colon ("8060"
                	  // above). A short or non-numeric value falls back to 8060.
                	  if((finalIndex + 4) < msg.length())
                	  {
	                      portString = msg.substring(finalIndex + 1, finalIndex + 5);
	                      if(!isInteger(portString)) {
	                    	  portString = String.valueOf(DEVICE_PORT_ROKU);
	                      }
                	  }
                      else {
                    	  portString = String.valueOf(DEVICE_PORT_ROKU);
                      }
                	  
                      devicePort[numDevices] = portString;
                      deviceType[numDevices] = "roku";
                  }
                  else
                  {
                        bVerified = false;
                  }
                  beginIndex = msg.indexOf(UPNP_ID_ROKU);
                  if(beginIndex > 0)
                  {
                      String sAuth = msg.substring(beginIndex+(UPNP_ID_ROKU.length()), msg.length());
                      int auth_index = sAuth.indexOf("\n", 0);
                      if(auth_index > 0)
                          sAuth = sAuth.substring(0, auth_index-1);
                      deviceID[numDevices] = new String(sAuth).trim();
                  }
                  else
                  {
                      bVerified = false;
                  }

                  // A reply repeating an ID that is already kept is not counted (case is ignored).
                  String sNewDevice = deviceID[numDevices];
                  for(int i=0; i<numDevices; i++)
                  {
                      if(deviceID[i].equalsIgnoreCase(sNewDevice))
                          bFound = true;
                  }

                  if(bVerified && !bFound)
                      numDevices += 1;
              }

                  long endTime = System.nanoTime();
                  long duration = (endTime - startTime);
                  // Integer division truncates: 6,999,999,999 ns gives 6, so this stop applies
                  // only from 7 whole seconds on. It is checked after every reply.
                  duration = duration / 1000000000; //divide by 1000000000 to get seconds.
                  if(duration > 6)
                      bMore = false;

          }
          catch(SocketTimeoutException e2)
          {
              // No reply within the receive timeout: the scan has ended normally.
              bMore = false;
          }
          catch(Exception e2)
          {
              sRetVal =  "IO Exception: " + e2.getMessage();
              bMore = false;
          }
      }
      
      if(sock != null)
      {
          try
          {
              // The socket is closed even if leaving the group fails.
              sock.leaveGroup(InetAddress.getByAddress(MULTICAST_GROUP_IP));
          }
          catch (UnknownHostException e)
  		{
  			e.printStackTrace();
  		}
          catch (IOException e)
  		{
  			e.printStackTrace();
  		}
          sock.close();
      }
      ml.release();
          
      return sRetVal;
	}	// scanForDevice
	
/**
 * This binds port 1900 and answers every datagram with a fixed text, on a thread that loops
 * forever.
 */
public static void startUDPListener(){
    try {
        Thread udpServerThread = new Thread()
        {
            public void run() {

                byte[] buffer1;

                 try {

                     InetAddress.getByName("localhost");
                     MulticastSocket dgsocket = new MulticastSocket(UDP_PORT);

                     buffer1 = new byte[65535];

                    	 while(true)
                    	 {
                       try {

                         // Instantiate a DatagramPacket to receive data
                         DatagramPacket packet = new
                        DatagramPacket(buffer1, buffer1.length);

                         // Receive a packet from client
                         dgsocket.receive(packet);

                         packet.getAddress().toString();

                        InetAddress client = packet.getAddress();
                        int client_port = packet.getPort();

                        String message =  "your request\n ";

                        byte[] reply = message.getBytes();

                 DatagramPacket packet1 = new
                  DatagramPacket(reply, reply.length, client, client_port);
                 dgsocket.send(packet1);
                       }

                       catch(UnknownHostException | BindException e)
                        {

                        }

                       catch(IOException e)
                        {
                         System.err.println(e);
                        }
                    	 }
            } catch (Exception e) {
                Log.e("UDP", "S: Error", e);
            }

            }
        };
        udpServerThread.start();

    } catch (Exception e1) {
        Log.e("r", e1.getMessage());
    }
}	// startListener
	
	// check to see if a given device is known target
	// return NOT_FOUND if not, or the index number in the device array if already in it
	public int findDevice(String sDeviceID)
	{
		int i;
		for(i=0; i<numDevices; i++)
		{
			// The match is exact and case-sensitive, while scanned IDs are stored lowercased.
			if(deviceID[i].equals(sDeviceID))
				return i;
		}
		return NOT_FOUND;
	}

	/**
	 * Signed values such as "-123" count as integers. Values outside the int range do not.
	 */
	public static boolean isInteger(String input) 
	{  
	   boolean bRetVal;
	   try  
	   {  
	      Integer.parseInt( input );  
	      bRetVal = true;  
	   }  
	   catch(NumberFormatException e)  
	   {  
	      bRetVal = false;  
	   }  
	   return bRetVal;
	}  
	
	 public static void DebugMsg(String s)
     {
    	 Log.d("JUICE DevMgr: ", s);
     }
     
     /**
      * Turns off the security that prevents apps from using networking on GUI threads
      */
     public static void DisableStrictMode()
     {
    	 if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
    		    // permitAll lifts every thread check, not only network access.
    		    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
    		    StrictMode.setThreadPolicy(policy);
    		  }
     }

}
