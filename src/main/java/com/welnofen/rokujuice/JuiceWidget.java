/*
 * Turns taps on a home-screen widget into remote-control key presses sent over HTTP through
 * RokuHTTP. onUpdate reads the saved settings, builds the shared RokuHTTP connection and binds
 * each widget button to a broadcast carrying one of the S_ actions; the first button instead opens
 * MainTabsPager. onReceive maps each action to a key name. Home, Play, Rev, Fwd and Select go out
 * as a single press, and the four arrows go out as a key down followed by a key up. State is
 * shared through static fields, and request statuses come back to httpHandler.
 */
package com.welnofen.rokujuice;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

public class JuiceWidget extends AppWidgetProvider 
{
    /**
     * Action that makes onReceive re-read the settings and repoint the existing connection instead
     * of sending a key.
     */
    public static final String REFRESH = "com.welnofen.juice.appwidget.REFRESH";
    /**
     * Button actions bound in onUpdate; onReceive maps each one to a key name, for example
     * S_REWIND to "Rev".
     */
    public static final String S_HOME = "com.welnofen.juicewidget.HOME";
    public static final String S_PLAYPAUSE = "com.welnofen.juicewidget.PLAYPAUSE";
    public static final String S_REWIND = "com.welnofen.juicewidget.REWIND";
    public static final String S_FASTFORWARD = "com.welnofen.juicewidget.FASTFORWARD";
    public static final String S_LEFT = "com.welnofen.juicewidget.LEFT";
    public static final String S_RIGHT = "com.welnofen.juicewidget.RIGHT";
    public static final String S_UP = "com.welnofen.juicewidget.UP";
    public static final String S_DOWN = "com.welnofen.juicewidget.DOWN";
    public static final String S_SELECT = "com.welnofen.juicewidget.SELECT";

    
    /**
     * Static because the system creates a fresh provider instance for each broadcast, so only
     * static values carry over between taps while the process lives. It is set first in onReceive
     * and onUpdate, before PrefsRead, the toasts and the vibrator use it.
     */
    public static Context AppContext = null;
    public static boolean prefVibrate = false;
    /**
     * An empty value means no device is configured. onReceive then reloads the settings, and the
     * press methods show a toast instead of sending anything.
     */
    public static String prefIPAddress = "";
    /**
     * Stays null until PrefsRead runs. After that it falls back to DeviceManager.DEVICE_PORT_ROKU
     * when no port was saved.
     */
    public static String prefIPPort;
    public static boolean bConnected = false;
    

    /**
     * Created in onUpdate, or lazily by the press methods when a tap arrives before any update in
     * this process.
     */
    private static RokuHTTP rokuHTTP;
    
    @Override
    public void onReceive(Context context, Intent intent) 
    {
    
   		DebugMsg("onReceive - Start"); 

   		AppContext = context;
        
        // The base class turns standard widget broadcasts such as updates into calls like
        // onUpdate, so that work happens here before the key dispatch.
        super.onReceive(context, intent);

        if (null != intent)
        {
        	DebugMsg("onReceive action = " + intent.getAction());
        }
        
        // A new process holds no address yet, and a device may have been chosen since the last
        // update, so the settings are read before a key is sent and an existing connection is
        // pointed at them.
        if (prefIPAddress == null || prefIPAddress.length() < 1)
        {
        	PrefsRead();
        	if (rokuHTTP != null)
        		rokuHTTP.SetIPAddress(prefIPAddress, prefIPPort);
        }

		// Check if we were called to refresh the display
		if (!REFRESH.equals(intent.getAction()))
        {
			// No 
	        if (intent.getAction().equals(S_HOME))
	        {
	    		DoPressNew("Home");
	        	
	        }
	        else if (intent.getAction().equals(S_PLAYPAUSE))
	        {
	    		DoPressNew("Play");
	        	
	        }
	        else if (intent.getAction().equals(S_REWIND))
	        {
	    		DoPressNew("Rev");
	        	
	        }
	        else if (intent.getAction().equals(S_FASTFORWARD))
	        {
	    		DoPressNew("Fwd");
	        	
	        }
	        else if (intent.getAction().equals(S_LEFT))
	        {
	    		// Arrow keys use a down/up pair rather than the single press used for the other
	    		// buttons.
	    		DoPressDownUp("Left");
	        	
	        }
	        else if (intent.getAction().equals(S_RIGHT))
	        {
	    		DoPressDownUp("Right");
	        	
	        }
	        else if (intent.getAction().equals(S_UP))
	        {
	    		DoPressDownUp("Up");
	        	
	        }
	        else if (intent.getAction().equals(S_DOWN))
	        {
	    		DoPressDownUp("Down");
	        	
	        }
	        else if (intent.getAction().equals(S_SELECT))
	        {
	    		DoPressNew("Select");
	        }
        }
        else
        {
			// Yes
			DebugMsg("Refresh!");
			
			PrefsRead(); // Re-read the configuration settings

			// With no connection yet, nothing is repointed; the next tap builds one from the
			// values just read.
			if (rokuHTTP != null)
			{
				rokuHTTP.SetIPAddress(prefIPAddress, prefIPPort);
			}
        }
     				
		DebugMsg("onReceive - End"); 
    }


	@Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds) 
	{
        final int N = appWidgetIds.length;
        
        RemoteViews views;

        AppContext = context;
        
   		DebugMsg("onUpdate - Start"); 

        // Read the configuration preference values
        PrefsRead();
        
        // Each update replaces any previous connection with one built from the settings just read.
        rokuHTTP = new RokuHTTP(prefIPAddress, prefIPPort, AppContext);

        for (int i=0; i<N; i++) 
        {
        	int appWidgetId = appWidgetIds[i];
        	
       	 	// Create an intent that activates the Juice application
    		Intent intent = new Intent(context, MainTabsPager.class);
    		// Request code 0 and flags 0 are used for every PendingIntent in this loop.
    		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
    		          intent, 0);

        	// A fresh RemoteViews is built for each widget id, so every placed widget gets the
        	// full set of bindings.
        	views = new RemoteViews(context.getPackageName(),
                    R.layout.widget_4x1);

        	// Set-up buttons in the remote display area
        	// The first button activates the application
        	views.setOnClickPendingIntent(R.id.btRoku, pendingIntent);

            // Register an onClickListener
        	intent = new Intent(context, JuiceWidget.class);
            intent.setAction(S_PLAYPAUSE);

            // Each broadcast intent uses request code 0 but has its own action. Intent matching
            // therefore keeps them distinct, and each button gets its own PendingIntent instead of
            // reusing the previous one.
            pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
            views.setOnClickPendingIntent(R.id.btPlayPause, pendingIntent);
              
            // Register an onClickListener
        	intent = new Intent(context, JuiceWidget.class);
            intent.setAction(S_HOME);

            pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
            views.setOnClickPendingIntent(R.id.btHome, pendingIntent);
            
            // Register an onClickListener
        	intent = new Intent(context, JuiceWidget.class);
            intent.setAction(S_REWIND);

            pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
            views.setOnClickPendingIntent(R.id.btRew, pendingIntent);
            
            // Register an onClickListener
        	intent = new Intent(context, JuiceWidget.class);
            intent.setAction(S_FASTFORWARD);

            pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
            views.setOnClickPendingIntent(R.id.btFF, pendingIntent);

            // Register an onClickListener
        	intent = new Intent(context, JuiceWidget.class);
            intent.setAction(S_LEFT);

            pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
            views.setOnClickPendingIntent(R.id.btLeft, pendingIntent);
            
            // Register an onClickListener
        	intent = new Intent(context, JuiceWidget.class);
            intent.setAction(S_RIGHT);

            pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
            views.setOnClickPendingIntent(R.id.btRight, pendingIntent);

            // Register an onClickListener
        	intent = new Intent(context, JuiceWidget.class);
            intent.setAction(S_UP);

            pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
            views.setOnClickPendingIntent(R.id.btUp, pendingIntent);
            
            // Register an onClickListener
        	intent = new Intent(context, JuiceWidget.class);
            intent.setAction(S_DOWN);

            pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
            views.setOnClickPendingIntent(R.id.btDown, pendingIntent);

            // Register an onClickListener
        	intent = new Intent(context, JuiceWidget.class);
            intent.setAction(S_SELECT);

            pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
            views.setOnClickPendingIntent(R.id.btSelect, pendingIntent);
            
            // Pushes the bound views to this widget instance; no binding takes effect until this
            // call.
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }

        
        
		DebugMsg("onUpdate - End"); 
    }


    /**
     * Loads the vibrate flag, address and port into the static fields. With no context it changes
     * nothing. Missing keys give false, an empty address and the default device port.
     */
    public void PrefsRead()
    {
    	if (AppContext == null)
    	{
    		DebugMsg("No App Context!");
    	}
    	else
    	{
	    	SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(AppContext);
	    	if (prefs != null)
	    	{
	    		// read the required preference settings
	     	   	prefVibrate = prefs.getBoolean("Vibrate", false);
	     	   	prefIPAddress = prefs.getString("IP_Address", ""); 
	     	   	prefIPPort = prefs.getString("IP_Port", String.valueOf(DeviceManager.DEVICE_PORT_ROKU));
	     	   
	     	   	DebugMsg("prefs - found, IP address =" + prefIPAddress);
	    	}
	    	else
	    	{
	    		DebugMsg("prefs - not found");
	    	}
    	}
    }

    /**
     * The body is empty, so every DebugMsg call in this class has no effect.
     */
    public void DebugMsg(String msg)
    {
    }
    
    /**
     * Only vibrates for 20 ms when vibration is enabled; it sends no request.
     */
    public void DoPressOld(final String key)
    {
		DebugMsg("DoPress: " + key + ", " + prefIPAddress);

        if (prefVibrate && AppContext != null)
        {
        	Vibrator vb = (Vibrator) AppContext.getSystemService(Context.VIBRATOR_SERVICE) ;
        	vb.vibrate(20);
        }
    }

    /**
     * Passes each received result intent to handleResult.
     */
    private BroadcastReceiver onBroadcast = new BroadcastReceiver() 
    {
		@Override
		public void onReceive(Context context, Intent intent) { handleResult(intent); }
	};
    
	// Retries the request through the HTTP intent service unless it succeeded
	private void handleResult(Intent intent)
	{
		// The request's URL comes back in the result and is reused as-is for the retry.
		String szUrl = intent.getStringExtra("com.welnofen.rokuphone.PAYLOAD");
		
		// Only SUCCESS counts as success. A missing code reads as -1, so the request is sent again.
		if (intent.getIntExtra("com.welnofen.rokuphone.RESULT_CODE", -1) != SettingsValues.SUCCESS)
		{
			final Intent httpIntent = new Intent(AppContext, HTTPIntentService.class);
			httpIntent.putExtra("URL", szUrl);
			httpIntent.putExtra("com.welnofen.rokuphone.BROADCAST_ACTION", "com.welnofen.rokuphone.PRIVATE_BROADCAST_ACTION");
			httpIntent.putExtra("com.welnofen.rokuphone.BROADCAST_PACKAGE", "com.example.rokuremote");
			// The retry runs in HTTPIntentService rather than in this receiver.
			AppContext.startService(httpIntent);
			
			Log.i("-RokuIS-", "SendRequest-RETRY");
		}
	}

    /**
     * Sends one key press without waiting, and its status arrives later on httpHandler. For
     * example, with an empty address no request is made and a toast appears, but the 20 ms
     * vibration still happens when enabled.
     */
    public void DoPressNew(String button)
    {
		// Builds the connection from the current settings if no update has run in this process
		// yet.
		if (rokuHTTP == null)
		{
			// Initialise the Roku connection
	        rokuHTTP = new RokuHTTP(prefIPAddress, prefIPPort, AppContext);
		}
    	
		if (rokuHTTP == null)
		{
			Toast.makeText(AppContext, "Internal error", Toast.LENGTH_SHORT).show();
		}
		else
		{
	        if (prefIPAddress != null && prefIPAddress.length() >= 1)
	        {
	        	// Returns before the request finishes; a failure is reported only through
	        	// httpHandler.
	        	rokuHTTP.SendKeyPress(button, httpHandler); // Async !
	        }
	        else
	        {
	        	Toast.makeText(AppContext, "Open the Juice app to configure your Roku device", Toast.LENGTH_LONG).show();
	        	if (prefIPAddress == null)
	        		DebugMsg("prefIPaddress is null");
	        	else
	        		DebugMsg("prefIPAddress is null == " + prefIPAddress);
	        }
			DebugMsg("Key " + button + "/" + prefIPAddress);
		}

        // Vibrates whether or not a request was sent.
        if (prefVibrate && AppContext != null)
        {
        	Vibrator vb = (Vibrator) AppContext.getSystemService(Context.VIBRATOR_SERVICE) ;
        	vb.vibrate(20);
        }
    }

    // Receives the status of the asynchronous key requests
    private Handler httpHandler = new Handler() 
    {
        @Override
        public void handleMessage(Message msg) {
            // The key-send errors are logged. All other statuses are ignored.
            switch (msg.what) {

	            case RokuHTTP.HTTP_STATUS_ERROR_SEND_KEY_PRESS:
	            case RokuHTTP.HTTP_STATUS_ERROR_SEND_KEY_UP:
	            case RokuHTTP.HTTP_STATUS_ERROR_SEND_KEY_DOWN:
					DebugMsg("httpHandler HTTP_STATUS_ERROR_SEND_KEY_??");
	            	break;
	            	
				default:
            		break;
            }
        }
	};    
 
    /**
     * Sends a key down and then a key up so that the device registers a complete press of an arrow
     * key. With an empty address, both requests are skipped and only the toast and the optional
     * vibration happen.
     */
    public void DoPressDownUp(String button)
    {
		if (rokuHTTP == null)
		{
			// Initialise the Roku connection
	        rokuHTTP = new RokuHTTP(prefIPAddress, prefIPPort, AppContext);
		}
    	
		if (rokuHTTP == null)
		{
			Toast.makeText(AppContext, "Internal error", Toast.LENGTH_SHORT).show();
		}
		else
		{
	        if (prefIPAddress != null && prefIPAddress.length() >= 1)
	        {
	        	// The key down must go before the key up below; reversing them would release a key
	        	// that was never pressed.
	        	rokuHTTP.SendKeyDown(button, httpHandler);
	        }
	        else
	        {
	        	Toast.makeText(AppContext, "Open the Juice app to configure your Roku device", Toast.LENGTH_LONG).show();
	        	if (prefIPAddress == null)
	        		DebugMsg("prefIPaddress is null");
	        	else
	        		DebugMsg("prefIPAddress is null == " + prefIPAddress);
	        }
	        
	        if (prefIPAddress == null || prefIPAddress.length() > 0)
	        {
	            rokuHTTP.SendKeyUp(button, httpHandler, false);
	        }
            
			DebugMsg("Key " + button + "/" + prefIPAddress);
		}

        // Same 20 ms feedback as DoPressNew, given after the send attempt.
        if (prefVibrate && AppContext != null)
        {
        	Vibrator vb = (Vibrator) AppContext.getSystemService(Context.VIBRATOR_SERVICE) ;
        	vb.vibrate(20);
        }
    }


}
