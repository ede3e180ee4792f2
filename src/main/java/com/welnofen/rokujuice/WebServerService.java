/*
 * Runs a background service that starts an embedded NanoHTTPD server on the phone's Wi-Fi or
 * hotspot address, serving external storage, and shows a notification whose buttons send remote
 * key presses. onStart picks the first free port, resolves the local address, creates the server
 * and posts the notification. A static isRunning flag turns repeated starts into no-ops until
 * onDestroy clears it. Button broadcasts reach SwitchButtonListener, which maps the button id to a
 * key name; doPress then sends that key through RokuHTTP to the address saved in preferences.
 * onDestroy removes the receiver, servers and notification and broadcasts the shutdown.
 */
package com.welnofen.rokujuice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.util.Enumeration;

public class WebServerService extends Service {

    private static final String TAG = "Juice Service";
    public static final String MY_SERVICE_SHUTDOWN_FILTER = "com.welnofen.roku.serviceshutdown";
    public static final String MY_NOTIFICATION_BUTTON_FILTER = "com.welnofen.roku.switchreceiver";
    /**
     * This flag is static, so it holds across service instances. onStart sets it only after every
     * step succeeds, so a failed start leaves it false and the next start tries again.
     */
    private static boolean isRunning = false;

    public int iDeviceType = DeviceManager.DEVICE_TYPE_ROKU;
    public static final String ARG_DEVICE_TYPE = "ARG_DEVICE_TYPE";
    private static final String ARG_BUTTON_ID = "ARG_BUTTON_ID";
    private static final String ARG_BUTTON_STRING = "ARG_BUTTON_STRING";
    private static final int NOTIFY_ME_ID = 1337;

    /** server stuff */
    private int phonePort;
    /**
     * Chosen in onStart from the Wi-Fi address or the hotspot fallback; null until then.
     */
    private String phoneIPAddress;

    private NanoHTTPD nano = null;
    private NanoHTTPD nanoAppServer = null;

    private int count = 0;

    private NotificationManager mgr = null;

    SwitchButtonListener switchButtonListener = null;

    Intent buttonSkipIntent;
    Intent buttonPlayPauseIntent;
    Intent buttonBackIntent;
    Intent buttonCloseIntent;

    /**
     * Lifecycle counters shared by all instances. This class only increments them and never resets
     * them.
     */
    static int iCreateCount = 0;
    static int iStartCount = 0;
    static int iDestroyCount = 0;


    /**
     * getIPandPort returns phoneIPAddress alone, so a caller gets null before onStart has set it.
     */
    private final IRemoteService.Stub mBinder = new IRemoteService.Stub() {
        public void basicTypes(int anInt, long aLong, boolean aBoolean,
                               float aFloat, double aDouble, String aString) {
        }

        @Override
        public String getIPandPort() throws RemoteException {
            return phoneIPAddress;
        }

    };

    /**
     * Gives in-process callers the running service instance.
     */
    public class LocalBinder extends Binder {
        WebServerService getService() {
            return WebServerService.this;
        }
    }

    @Override
    public IBinder onBind (Intent intent){
        DebugMsg("onBinder called");
        return null;
    }

    @Override
    public void onCreate() {

        Log.d(TAG, "Juice Service Started");

        iCreateCount++;

        // get the notification manager used for the service notification
        mgr = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    public void onDestroy() {

        Log.d(TAG, "Juice Service Stopped");

        // Unregistering first stops notification buttons from sending key presses or calling
        // stopSelf during teardown.
        unregister();

        // Delivered synchronously to local receivers of the roku_error action. A system-wide
        // broadcast of MY_SERVICE_SHUTDOWN_FILTER follows for receivers that are not on the local
        // manager.
        sendMessageToActivity("Juice service stopped");

        Intent intent = new Intent(MY_SERVICE_SHUTDOWN_FILTER);
        sendBroadcast(intent);

        Toast.makeText(this, "Juice Background Service Stopped", Toast.LENGTH_SHORT).show();

        iDestroyCount++;

        // Each server is stopped only if it exists and is then nulled, so a later onStart creates
        // a new NanoHTTPD instead of keeping the stopped one.
        if(nano != null){
            nano.stop();
        }

        nano = null;

        if(nanoAppServer != null){
            nanoAppServer.stop();
        }

        nanoAppServer = null;

        clearNotification();

        // Cleared last, so a start that arrives after destroy runs the full setup again.
        WebServerService.isRunning = false;
    }

    @Override
    public void onStart(Intent intent, int startid) {

        iStartCount++;

        // A second start while the service is running only increments iStartCount; the port,
        // address and notification stay as they are.
        if(WebServerService.isRunning == true){
            Log.d(TAG, "Service already running");
            return;
        }
        else {
            // Ports are tried in a fixed order: the device client port first, then 8000, 8008 and
            // 8001. The first one free for both TCP and UDP wins; if all are taken, the service
            // stays stopped with isRunning false.
            if(WebServerService.available(DeviceManager.DEVICE_PORT_JUICE_CLIENT)){
                phonePort = DeviceManager.DEVICE_PORT_JUICE_CLIENT;
            }
            else if(WebServerService.available(8000)){
                phonePort = 8000;
            }
            else if(WebServerService.available(8008)){
                phonePort = 8008;
            }
            else if(WebServerService.available(8001)){
                phonePort = 8001;
            }
            else {
                Toast.makeText(this, "Service Failed To Start - No ports available",
                        Toast.LENGTH_LONG).show();
                return;
            }

            // The external storage root becomes the web server's document root.
            File wwwroot = Environment.getExternalStorageDirectory();

            phoneIPAddress = getLocalIPAddress();

            InetAddress addr;
            try {
                addr = java.net.InetAddress.getByName(phoneIPAddress);

            } catch (UnknownHostException e1) {
                e1.printStackTrace();

                Toast.makeText(this, "Service Failed To Start",
                        Toast.LENGTH_SHORT).show();
                Log.d(TAG, "Service Failed To Start");

                return;
            }

            try {
                // Keeps an existing server instead of creating a second one on the same port.
                if(nano == null) {
                    nano = new NanoHTTPD(phonePort, wwwroot, addr, this.getApplicationContext());
                }
            } catch (IOException e) {
                e.printStackTrace();

                Toast.makeText(this, "NanoHTTPD failed to start",
                        Toast.LENGTH_SHORT).show();
                Log.d(TAG, "NanoHTTPD failed to start");

                return;
            }

            // Older platforms get a plain foreground notification; newer ones get the custom
            // layout with skip, play/pause, back and close buttons.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                notifyMeOld();
            } else {
                notifyMe();
            }
            WebServerService.isRunning = true;
        }
    }

    // converts a little-endian int IPv4 address to dotted notation
    public String intToIp(int i) {
        // Takes the low byte first, matching the little-endian value from WifiInfo: 0x0100A8C0
        // gives 192.168.0.1. Masking each shifted value with 0xff also removes the sign bits that
        // >> copies in for negative ints.
        String sOut = String.format("%d.%d.%d.%d", (i & 0xff), (i >> 8 & 0xff), (i >> 16 & 0xff),
                (i >> 24 & 0xff));
        return sOut;
    }


    // works for api < 11
    public void notifyMeOld() {

        // what represents the notification
        Notification note = new Notification(R.drawable.juice_status2_color, "Juice Service Is Running.", System.currentTimeMillis());

        // this is what shows up when the user clicks the notification
        PendingIntent i = PendingIntent.getActivity(this, 0, new Intent(
                this, getDeviceClass()), 0);

        // summary of notification
        note.setLatestEventInfo(this, "Juice", "The Juice Service Is Running.", i);

        // Marks the notification as ongoing so the user cannot clear it; startForeground then ties
        // it to this service.
        note.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;

        startForeground(NOTIFY_ME_ID, note);
    }

    public Class getDeviceClass() {

        return MainTabsPager.class;
    }


    // works for api >= 11
    public void notifyMe() {

        // Dropping any earlier receiver first keeps repeated calls from leaving two listeners,
        // each of which would handle the same button press.
        unregister();

        DebugMsg("Registering receiver...");

        this.switchButtonListener = new SwitchButtonListener();
        // registerReceiver returns non-null only when a sticky broadcast matches the filter; the
        // value is used only for logging.
        Intent i = registerReceiver(this.switchButtonListener, new IntentFilter(MY_NOTIFICATION_BUTTON_FILTER));

        if(i != null)
            DebugMsg("Registered.  Intent = " + i.toString());
        else
            DebugMsg("Registered.  No intent returned");

        NotificationCompat.Builder mBuilder = buildNotification();

        // Always notify - to update proper UI.
        mgr.notify(NOTIFY_ME_ID, mBuilder.build());
    }

    private void unregister() {
        if (this.switchButtonListener != null){
            // unregister broadcast receiver for this notification
            DebugMsg("Unregistering...");

            try {
                unregisterReceiver(this.switchButtonListener);
            } catch (Exception e) {  }

            DebugMsg("Unregistered");
        }

        switchButtonListener = null;
    }

    public void clearNotification() {

        // Uses the same id as notifyMe and notifyMeOld, so it removes whichever notification was
        // posted.
        mgr.cancel(NOTIFY_ME_ID);
    }



    private NotificationCompat.Builder buildNotification() {

        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.custom_notification);

        Resources res = getResources();

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.juice_no_logo)
                .setOngoing(true)
                .setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.juice_no_logo));

        Intent notificationIntent = new Intent(this, MainTabsPager.class);
        // Tapping the body of the notification opens the class returned by getDeviceClass.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, getDeviceClass()), 0);

        remoteViews.setImageViewResource(R.id.imagenotileft, R.drawable.juice_no_logo);

        mBuilder.setContentIntent(contentIntent);
        mBuilder.setContent(remoteViews);

        //the button for skip
        buttonSkipIntent = new Intent(MY_NOTIFICATION_BUTTON_FILTER);
        // Each button's PendingIntent uses the button's view id as its request code. The four
        // intents share one action and differ only in extras, which PendingIntent matching
        // ignores; with equal codes and flag 0 they would collapse into one, and every button
        // would deliver the same id.
        buttonSkipIntent.putExtra(ARG_BUTTON_ID, R.id.ibSkip);
        buttonSkipIntent.putExtra(ARG_BUTTON_STRING, "SKIP");
        PendingIntent buttonSkipPendingIntent = PendingIntent.getBroadcast(this, R.id.ibSkip, buttonSkipIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.ibSkip, buttonSkipPendingIntent);

        buttonPlayPauseIntent = new Intent(MY_NOTIFICATION_BUTTON_FILTER);
        buttonPlayPauseIntent.putExtra(ARG_BUTTON_ID, R.id.ibPlayPause);
        buttonPlayPauseIntent.putExtra(ARG_BUTTON_STRING, "PLAY PAUSE");
        PendingIntent buttonPlayPausePendingIntent = PendingIntent.getBroadcast(this, R.id.ibPlayPause, buttonPlayPauseIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.ibPlayPause, buttonPlayPausePendingIntent);

        buttonBackIntent = new Intent(MY_NOTIFICATION_BUTTON_FILTER);
        buttonBackIntent.putExtra(ARG_BUTTON_ID, R.id.ibBack);
        buttonBackIntent.putExtra(ARG_BUTTON_STRING, "BACK");
        PendingIntent buttonBackPendingIntent = PendingIntent.getBroadcast(this, R.id.ibBack, buttonBackIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.ibBack, buttonBackPendingIntent);

        buttonCloseIntent = new Intent(MY_NOTIFICATION_BUTTON_FILTER);
        buttonCloseIntent.putExtra(ARG_BUTTON_ID, R.id.ibClose);
        buttonCloseIntent.putExtra(ARG_BUTTON_STRING, "CLOSE");
        PendingIntent buttonClosePendingIntent = PendingIntent.getBroadcast(this, R.id.ibClose, buttonCloseIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.ibClose, buttonClosePendingIntent);

        return mBuilder;
    }

    /**
     * Check to see if a port is available.
     *
     * @param port the port to check for availability
     */
    public static boolean available(int port) {
        ServerSocket ss = null;
        DatagramSocket ds = null;
        try {
            // The port counts as free only if both the TCP and the UDP bind succeed. The finally
            // block runs even after return true, so both sockets are always closed and the port is
            // released when this returns.
            ss = new ServerSocket(port);
            ss.setReuseAddress(true);
            ds = new DatagramSocket(port);
            ds.setReuseAddress(true);
            return true;
        } catch (IOException e) {
        } finally {
            if (ds != null) {
                ds.close();
            }

            if (ss != null) {
                try {
                    ss.close();
                } catch (IOException e) {
                }
            }
        }

        return false;
    }


    /**
     * Receives status messages from RokuHTTP.SendKeyPress. The two send-error codes are only
     * logged, and all other messages are ignored.
     */
    private Handler httpHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case RokuHTTP.HTTP_STATUS_ERROR_SEND_KEY_PRESS:
                case RokuHTTP.HTTP_STATUS_ERROR_SEND_KEY_DOWN:

                    DebugMsg("httpHandler HTTP_STATUS_ERROR_SEND_KEY_??");
                    break;

                default:
                    break;
            }
        }
    };



    // help consumers of service know when underyling service changes
    private void sendMessageToActivity(String message) {
        // send message back to Activity to notify consumers that service has updated
        Log.d("juice servce", "Sending broadcast message");
        // Receivers must register on LocalBroadcastManager for this exact action and read the
        // "message" extra.
        Intent intent = new Intent("com.welnofen.juice.roku_error");
        intent.putExtra("message", message);
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        if (lbm != null)
            lbm.sendBroadcastSync(intent);
        else
            Log.d("juice service", "could not get instance of broadcast manager");
    }


    protected String getLocalIPAddress() {

        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int i = wifiInfo.getIpAddress();

        String sAddress = intToIp(i);

        if(i == 0) {
            sAddress = getHotspotAddressString();

            if(sAddress == null)
                sAddress = "0.0.0.0";
        }

        return sAddress;
    }

    protected static String getHotspotAddressString() {

        String strAddrs = null;

        try {

            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {

                NetworkInterface intf = en.nextElement();

                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {

                    InetAddress inetAddress = enumIpAddr.nextElement();

                    final boolean linkLocalAddr = inetAddress.isLinkLocalAddress();
                    final boolean loopbackAddr = inetAddress.isLoopbackAddress();
                    final boolean siteLocalAddr = inetAddress.isSiteLocalAddress();

                    // Keeps only site-local addresses that are neither loopback nor link-local,
                    // then requires a 192.168 prefix. Each match overwrites the previous one, so
                    // the last such address across all interfaces wins.
                    if (!loopbackAddr && siteLocalAddr && !linkLocalAddr) {

                        final String saddr = inetAddress.getHostAddress().toString();

						/* assume hotspot enabled interface will extend from 192.168 network */
                        if (saddr.startsWith("192.168"))
                            strAddrs = saddr;
                    }
                }
            }

        } catch (Exception ex) {
        }


        // Any exception during the scan ends it and returns whatever was found so far, or null if
        // nothing was.
        return strAddrs;
    }

    private void doPress(String pressString) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The stored device address is stripped of spaces and line breaks. A missing or empty
        // preference means no key is sent.
        String prefRokuIPAddress = removeSpaces(prefs.getString("IP_Address", ""));

        if(prefRokuIPAddress != null && prefRokuIPAddress.length() > 0) {
            RokuHTTP rokuHTTP = new RokuHTTP(prefRokuIPAddress, null, this);
            // RokuHTTP reports send errors through httpHandler; a false return here is only
            // logged.
            Boolean bStatus = rokuHTTP.SendKeyPress(pressString, this.httpHandler);
            if (!bStatus)
                DebugMsg("error sending key");
        }
    }

    public static String removeSpaces(String str) {

        if (str == null)
            return "";

        String output = str.replaceAll(" ", "");
        output = output.replaceAll("(\\r|\\n)", "");

        return output;
    }


    private void DebugMsg(String s) {

        Log.d(TAG, s); // Send error message to debug console.
    }

    public class SwitchButtonListener extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {

            // A missing extra yields 0, which matches no button id, so such a broadcast only
            // produces log messages.
            int iButton = intent.getIntExtra(ARG_BUTTON_ID, 0);

            if(iButton == R.id.ibClose){
                DebugMsg("Stopping background service");

                // stopSelf leads to onDestroy, which unregisters this receiver and stops the
                // servers.
                stopSelf();
            }

            DebugMsg("notification button pressed");

            String sMethod = "a";

            if (sMethod != null) {
                iButton = intent.getIntExtra(ARG_BUTTON_ID, 0);

                intent.getExtras();

                if (iButton == R.id.ibClose) {
                    DebugMsg("Stopping background service");

                    stopSelf();
                } else if (iButton == R.id.ibSkip) {

                    // Skip, play/pause and back map to the key names "Fwd", "Play" and "Rev",
                    // which are sent to the device.
                    doPress("Fwd");

                } else if (iButton == R.id.ibPlayPause) {
                    doPress("Play");
                } else if (iButton == R.id.ibBack) {
                    doPress("Rev");
                }
            } else if(sMethod == null){
                DebugMsg("notification - juice channel is null!");
            } else
                DebugMsg("notification - cast client is null!");

        }
    }
}
