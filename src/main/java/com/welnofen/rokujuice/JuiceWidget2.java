/*
 * Turns taps on a home-screen widget into remote key commands sent over HTTP. Each tap arrives as
 * a broadcast whose action onReceive maps to a key name, and DoPressNew, DoPressDownUp or DoPress
 * hands that key to one shared RokuHTTP, with an optional short vibration. onUpdate reads the
 * saved device address, port and name, rebuilds that RokuHTTP, and binds the btRoku button to
 * MainTabsPager and each other button to its own broadcast action. The channels button queries the
 * installed apps, and httpHandler then opens ListChannels with the XML reply. The search button
 * opens a text dialog whose text is typed out one literal key at a time on a timer, optionally
 * followed by Enter.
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

public class JuiceWidget2 extends AppWidgetProvider {

	/**
	 * Broadcast actions, one per widget button; onUpdate puts each on a button's PendingIntent and
	 * onReceive matches the incoming action against them.
	 */
	public static final String S_PLAYPAUSE    = "com.welnofen.juicewidget.PLAYPAUSE";
	public static final String S_REWIND       = "com.welnofen.juicewidget.REWIND";
	public static final String S_FASTFORWARD  = "com.welnofen.juicewidget.FASTFORWARD";
	public static final String S_LEFT         = "com.welnofen.juicewidget.LEFT";
	public static final String S_RIGHT        = "com.welnofen.juicewidget.RIGHT";
	public static final String S_SELECT       = "com.welnofen.juicewidget.SELECT";
	public static final String S_BACK         = "com.welnofen.juicewidget.BACK";
	public static final String S_HOME         = "com.welnofen.juicewidget.HOME";
	public static final String S_REPLAY       = "com.welnofen.juicewidget.REPLAY";
	public static final String S_INFO         = "com.welnofen.juicewidget.INFO";
	public static final String S_UP           = "com.welnofen.juicewidget.UP";
	public static final String S_DOWN         = "com.welnofen.juicewidget.DOWN";
	public static final String S_CHANNEL      = "com.welnofen.juicewidget.CHANNELS";
	public static final String S_SEARCH	      = "com.welnofen.juicewidget.SEARCH";
	
	/**
	 * Set from the Context of the latest onReceive or onUpdate; toasts, vibration, preference
	 * reads and activity starts all use it, and it stays null until the first broadcast.
	 */
	public static Context AppContext = null;
	
	/**
	 * Cached copies of the saved preferences, filled by PrefsRead; an empty prefIPAddress means no
	 * device is set up yet and makes onReceive read the preferences again.
	 */
	public static boolean prefVibrate = false;
	public static String  prefIPAddress = "";
	public static String  prefName      = "";
	/**
	 * Port used before any preferences are read; PrefsRead replaces it, falling back to
	 * DEVICE_PORT_ROKU when no port is saved.
	 */
	public static String  prefIPPort = String.valueOf(DeviceManager.DEVICE_PORT_JUICE_CLIENT);
	public static boolean bConnected = false;
	
	/**
	 * Action that only rereads preferences and repoints rokuHTTP, without sending a key.
	 */
	public static final String REFRESH         = "com.welnofen.juice.appwidget.REFRESH";
	/**
	 * State of one search-text typing run, written by OnTimerReadyListener and read by its timed
	 * runnable: the characters, the next index, the length, and whether Enter follows the last
	 * character.
	 */
	private             String  searchString;
	private             int     searchStringLen;
	private             int     searchStringPos;
	private             boolean bDoEnter;
	private             char[]  searchStringArray;
	
	/**
	 * Single HTTP client shared by all sends; the send methods create it lazily and onUpdate
	 * replaces it.
	 */
	private static RokuHTTP rokuHTTP;	
	
	// Result intent receiver
	private BroadcastReceiver onBroadcast = new BroadcastReceiver() { @Override public void onReceive(Context context, Intent intent) { handleResult(intent); } };
		
	// Handler callbacks on http requests
	private Handler httpHandler = new Handler() {
	    // A Handler built with no Looper argument binds to the thread that creates this receiver,
	    // so replies passed to it are handled there; msg.what carries a RokuHTTP status code, and
	    // codes not listed below are ignored.
	    @Override
	    public void handleMessage(Message httpMessage) {
	    	DebugMsg("http handler: " + String.valueOf(httpMessage.what));
	    	//Do stuff with an http message returned
	    	switch(httpMessage.what){
			// The key-send errors fall through, so they also log the apps query's error string.
			case RokuHTTP.HTTP_STATUS_ERROR_SEND_KEY_PRESS:
			case RokuHTTP.HTTP_STATUS_ERROR_SEND_KEY_UP:
			case RokuHTTP.HTTP_STATUS_ERROR_SEND_KEY_DOWN:
				DebugMsg("httpHandler HTTP_STATUS_ERROR_SEND_KEY_??");
			case RokuHTTP.HTTP_STATUS_ERROR_QUERY_APPS:
				DebugMsg("HTTP error querying apps: " + RokuHTTP.sErrorString);
		        break;
				
			// A successful app query opens ListChannels with the device's address, port and name
			// plus the raw XML reply that rokuHTTP kept in xmlString.
			case RokuHTTP.HTTP_STATUS_OK_QUERY_APPS:
				{
		    		//Handle to start up channel list activity 		
					Intent dialogIntent = new Intent();
					dialogIntent.setClassName("com.welnofen.rokujuice", "com.welnofen.rokujuice.ListChannels");
					// NEW_TASK is needed because the activity is started from a non-Activity
					// context.
					dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					dialogIntent.putExtra("IPADDRESS", prefIPAddress);
					dialogIntent.putExtra("PORT", prefIPPort);
					dialogIntent.putExtra("XML",   rokuHTTP.xmlString);
					dialogIntent.putExtra("NAME",  prefName);
					// Nothing opens if no broadcast has yet supplied a context.
					if (AppContext != null){
						AppContext.startActivity(dialogIntent);
					}
		        }
		        break;

			default:
				break;
	        }
	    }
	};
	
	@Override 
	public void onReceive(Context context, Intent intent) {
		DebugMsg("onReceive - Start");
		
		//Snag application context
		AppContext = context;
		// super.onReceive runs first so framework widget broadcasts such as updates still reach
		// onUpdate before the button actions are checked.
		super.onReceive(context, intent);
		if (intent != null){
			DebugMsg("onReceive action = "+intent.getAction());
		}
		// A new process holds no address yet, and a device may have been chosen since the last
		// update, so the prefs are read before a key is sent and an existing rokuHTTP is pointed
		// at them. They are read again on REFRESH.
		if(prefIPAddress==null||prefIPAddress.length()<1){
			PrefsRead();
			if (rokuHTTP != null){
				rokuHTTP.SetIPAddress(prefIPAddress, prefIPPort);
			}
		}
		// Each action maps to a key name, e.g. S_REWIND sends "Rev" and S_REPLAY sends
		// "InstantReplay"; the four arrows go through DoPressDownUp, the other keys through
		// DoPressNew, and an action matching none of these only logs.
		if(REFRESH.equals(intent.getAction())){
            DebugMsg("Refresh!");
    		PrefsRead();
    		if (rokuHTTP != null){
				rokuHTTP.SetIPAddress(prefIPAddress, prefIPPort);
			}        	
        } else if (intent.getAction().equals(S_HOME)) {
        	DoPressNew("Home");
        } else if (intent.getAction().equals(S_PLAYPAUSE)) {
        	DoPressNew("Play");
        } else if (intent.getAction().equals(S_REWIND)) {
        	DoPressNew("Rev");
        	
        } else if (intent.getAction().equals(S_FASTFORWARD)) {
        	 DoPressNew("Fwd");
        } else if (intent.getAction().equals(S_LEFT)) {
            DoPressDownUp("Left");
        } else if (intent.getAction().equals(S_RIGHT)) {
        	DoPressDownUp("Right");
        } else if (intent.getAction().equals(S_UP)) {
        	DoPressDownUp("Up");   
        } else if (intent.getAction().equals(S_DOWN)) {
        	DoPressDownUp("Down");
        } else if (intent.getAction().equals(S_SELECT)) {
        	DoPressNew("Select"); 
        } else if (intent.getAction().equals(S_BACK)) {
        	DoPressNew("Back"); 
        } else if (intent.getAction().equals(S_CHANNEL)) {
        	// Make sure we have an http object
        	if (rokuHTTP == null) {
        		// Unlike the key methods, this path sends the query whether or not an address is
        		// saved.
        		rokuHTTP = new RokuHTTP(prefIPAddress, prefIPPort, AppContext);
        	}
        	if (rokuHTTP != null){
        		DebugMsg("querying apps");
        		// The reply arrives in httpHandler, where HTTP_STATUS_OK_QUERY_APPS opens the channel list.
        		rokuHTTP.QueryApps(httpHandler);
			}
        } else if (intent.getAction().equals(S_REPLAY)) {
        	DoPressNew("InstantReplay"); 
        } else if (intent.getAction().equals(S_INFO)) {
        	DoPressNew("Info"); 
        } else if (intent.getAction().equals(S_SEARCH)) {
        	// Opens the text dialog with an empty starting value; the entered text is typed out by
        	// OnTimerReadyListener.
        	DoSearch("Enter title to search for:","");
        }
		
		
		DebugMsg("onReceive - End");
	}
	
	/**
	 * Rereads preferences and replaces rokuHTTP with one for the current address, then gives every
	 * widget instance the same click bindings and pushes them with updateAppWidget.
	 */
	@Override 
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		 final int count = appWidgetIds.length;
		//Snag application context
		AppContext = context;
		
		DebugMsg("onUpdate - Start");
		
		// Get user preferences
		PrefsRead();
		
		// http object
    	rokuHTTP = new RokuHTTP(prefIPAddress, prefIPPort, AppContext);
		
        for (int i = 0; i < count; i++) {
            int appWidgetId = appWidgetIds[i];
            Intent intent = new Intent(context, MainTabsPager.class);
            // All PendingIntents here use request code 0 and flags 0; the broadcast ones stay
            // distinct because their Intents differ in action, which PendingIntent matching
            // compares, so each button keeps its own action.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
            // A fresh RemoteViews per widget id carries only the click bindings; the layout itself
            // comes from remote_widget.
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.remote_widget);
            views.setOnClickPendingIntent(R.id.btRoku, pendingIntent);
            // attach an on-click listener to the icon
            
            Intent intentPlayPause = new Intent(context, JuiceWidget2.class);
            intentPlayPause.setAction(S_PLAYPAUSE);
            PendingIntent pendingPlayPause = PendingIntent.getBroadcast(context,0, intentPlayPause,0);
            views.setOnClickPendingIntent(R.id.btPausePlay, pendingPlayPause);
            
            Intent intentHome = new Intent(context, JuiceWidget2.class);
            intentHome.setAction(S_HOME);
            PendingIntent pendingHome = PendingIntent.getBroadcast(context,0, intentHome, 0);
            views.setOnClickPendingIntent(R.id.btHome, pendingHome);
            
            Intent intentRewind = new Intent(context, JuiceWidget2.class);
            intentRewind.setAction(S_REWIND);
            PendingIntent pendingRewind = PendingIntent.getBroadcast(context,0, intentRewind, 0);
            views.setOnClickPendingIntent(R.id.btRewind, pendingRewind);
            
            Intent intentFastForward = new Intent(context, JuiceWidget2.class);
            intentFastForward.setAction(S_FASTFORWARD);
            PendingIntent pendingFastForward = PendingIntent.getBroadcast(context,0, intentFastForward, 0);
            views.setOnClickPendingIntent(R.id.btFastForward, pendingFastForward);
            
            Intent intentLeft = new Intent(context, JuiceWidget2.class);
            intentLeft.setAction(S_LEFT);
            PendingIntent pendingLeft = PendingIntent.getBroadcast(context,0, intentLeft, 0);
            views.setOnClickPendingIntent(R.id.btLeft, pendingLeft);
            
            Intent intentRight = new Intent(context, JuiceWidget2.class);
            intentRight.setAction(S_RIGHT);
            PendingIntent pendingRight = PendingIntent.getBroadcast(context,0, intentRight, 0);
            views.setOnClickPendingIntent(R.id.btRight, pendingRight);
            
            Intent intentUp = new Intent(context, JuiceWidget2.class);
            intentUp.setAction(S_UP);
            PendingIntent pendingUp = PendingIntent.getBroadcast(context,0, intentUp, 0);
            views.setOnClickPendingIntent(R.id.btUp, pendingUp);
            
            Intent intentDown = new Intent(context, JuiceWidget2.class);
            intentDown.setAction(S_DOWN);
            PendingIntent pendingDown = PendingIntent.getBroadcast(context,0, intentDown, 0);
            views.setOnClickPendingIntent(R.id.btDown, pendingDown);
            
            Intent intentSelect = new Intent(context, JuiceWidget2.class);
            intentSelect.setAction(S_SELECT);
            PendingIntent pendingSelect= PendingIntent.getBroadcast(context,0, intentSelect, 0);
            views.setOnClickPendingIntent(R.id.btSelect, pendingSelect);
            
            Intent intentBack = new Intent(context, JuiceWidget2.class);
            intentBack.setAction(S_BACK);
            PendingIntent pendingBack= PendingIntent.getBroadcast(context,0, intentBack, 0);
            views.setOnClickPendingIntent(R.id.btBack, pendingBack);
            
            Intent intentChannel = new Intent(context, JuiceWidget2.class);
            intentChannel.setAction(S_CHANNEL);
            PendingIntent pendingChannel= PendingIntent.getBroadcast(context,0, intentChannel, 0);
            views.setOnClickPendingIntent(R.id.btChannel, pendingChannel);
            
            Intent intentReplay = new Intent(context, JuiceWidget2.class);
            intentReplay.setAction(S_REPLAY);
            PendingIntent pendingReplay = PendingIntent.getBroadcast(context,0, intentReplay, 0);
            views.setOnClickPendingIntent(R.id.btReplay, pendingReplay);
            
            Intent intentInfo = new Intent(context, JuiceWidget2.class);
            intentInfo.setAction(S_INFO);
            PendingIntent pendingInfo= PendingIntent.getBroadcast(context,0, intentInfo, 0);
            views.setOnClickPendingIntent(R.id.btInfo, pendingInfo);
            
            Intent intentSearch = new Intent(context, JuiceWidget2.class);
            intentSearch.setAction(S_SEARCH);
            PendingIntent pendingSearch= PendingIntent.getBroadcast(context,0, intentSearch, 0);
            views.setOnClickPendingIntent(R.id.btSearch, pendingSearch);
            
            
            // Tell the AppWidgetManager to perform an update on the current app widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
		
        DebugMsg("onUpdate - End");
    }
	
	
	public void PrefsRead(){
		// The default SharedPreferences need a context, so without one this only logs and the
		// cached values stay as they were. Missing keys fall back to no vibration, an empty
		// address and name, and DEVICE_PORT_ROKU as the port.
		if (AppContext == null){
			DebugMsg("No App Context!");
		} else {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppContext);    		
			if (prefs != null){
				prefVibrate   = prefs.getBoolean("Vibrate", false);
				prefIPAddress = prefs.getString("IP_Address", "");
				prefIPPort    = prefs.getString("IP_Port",    String.valueOf(DeviceManager.DEVICE_PORT_ROKU));
				prefName      = prefs.getString("Name",   "");
				DebugMsg("prefs - found, IP address ="+prefIPAddress);
			} else {
				DebugMsg("prefs - not found");
			}
		}
	}
	
	// Logs the key and vibrates if enabled
	public void DoPressOld(String key){
		DebugMsg("DoPress: " + key + ", "+prefIPAddress);
		
		//Click and vibrate
		if (prefVibrate == true){
			if (AppContext!=null){
    	        ((Vibrator)AppContext.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(20);
			}
        }
	}
	
	// Handle http result from Juice client app
	private void handleResult(Intent intent){
		// Reads the URL and result code of a finished request; a missing code reads as -1, which
		// counts as a failure like any other non-success value.
		String     url  =  intent.getStringExtra("com.welnofen.rokuphone.PAYLOAD");
		int resultCode  =  intent.getIntExtra("com.welnofen.rokuphone.RESULT_CODE", -1);
		
		if (resultCode != SettingsValues.SUCCESS){
			// On failure the same URL goes back to HTTPIntentService along with the broadcast
			// action and package for its reply, so each failed result triggers one resend.
			Intent httpIntent = new Intent(AppContext, HTTPIntentService.class);
    		httpIntent.putExtra("URL", url);
    		httpIntent.putExtra("com.welnofen.rokuphone.BROADCAST_ACTION",  "com.welnofen.rokuphone.PRIVATE_BROADCAST_ACTION");
    		httpIntent.putExtra("com.welnofen.rokuphone.BROADCAST_PACKAGE", "com.example.rokuremote");
    		AppContext.startService(httpIntent);
    		Log.i("-RokuIS-", "SendRequest-RETRY");
		}
	}
	
	// Send a key press
	public void DoPressNew(String key){
		
		// Make sure we have an http object
		if (rokuHTTP == null) {
			// http object
	    	rokuHTTP = new RokuHTTP(prefIPAddress, prefIPPort, AppContext);
		}
		// Final check
		if (rokuHTTP == null) {
	    	// Three outcomes follow: the internal-error toast, a toast asking for device setup
	    	// when no address is saved, or a single SendKeyPress whose reply goes to httpHandler.
	    	// The vibration below runs in all three.
	    	Toast.makeText(this.AppContext, "Internal error", Toast.LENGTH_SHORT).show();
	    // Check for an ip address
	    } else if (prefIPAddress == null || prefIPAddress.length() < 1) {
	    	Toast.makeText(AppContext,"Open the Juice app to configure your Roku device", Toast.LENGTH_LONG).show();
	    	if (prefIPAddress == null){
				DebugMsg("prefIPaddress is null");
			} else {
				DebugMsg("prefIPAddress is null == " + prefIPAddress);
			}
	    	DebugMsg("Key " + key + "/" +prefIPAddress);
	    // Send http keypress	
	    } else {
	    	rokuHTTP.SendKeyPress(key, httpHandler);
	    	DebugMsg("Key " + key + "/" +prefIPAddress);
	    }
		
		// Vibrate if enabled
		if (prefVibrate == true){
			if (AppContext!=null){
    	        ((Vibrator)AppContext.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(20);
			}
        }
		
	}
	
	// Send a key down followed by a key up
	public void DoPressDownUp(String key){
		
		// Make sure we have an http object
		if (rokuHTTP == null) {
			// http object
	    	rokuHTTP = new RokuHTTP(prefIPAddress, prefIPPort, AppContext);
		}
		// Final check
		if (rokuHTTP == null) {
	    	Toast.makeText(this.AppContext, "Internal error", Toast.LENGTH_SHORT).show();
	    } else {
	    	// Check for an ip address
	    	if (prefIPAddress != null && prefIPAddress.length() >= 1) {
	    		// With an address saved, the down event is sent here and the matching up event
	    		// just below, both reporting to httpHandler.
	    		rokuHTTP.SendKeyDown(key, httpHandler);
	    	} else {
	    		Toast.makeText(AppContext,"Open the Juice app to configure your Roku device", Toast.LENGTH_LONG).show();
	    		if (prefIPAddress == null){
					DebugMsg("prefIPaddress is null");
				} else {
					DebugMsg("prefIPAddress is null == " + prefIPAddress);
				}
	    	}
	    	if (prefIPAddress == null ||prefIPAddress.length() > 0) {
	    		rokuHTTP.SendKeyUp(key, httpHandler, false);
	    	}
	    	DebugMsg("Key " + key + "/" +prefIPAddress);
	    }
		
		// Vibrate if enabled
		if (prefVibrate == true){
			if (AppContext!=null){
    	        ((Vibrator)AppContext.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(20);
			}
        }
		
	}
	
	// Show search dialog
	private void DoSearch(String title, String search) {
		DebugMsg("DoSearch");
        // EditTextDialog is given AppContext from the current broadcast and FUNCTION_SEARCH_NOW as
        // its mode; the listener receives the text through ready or readysearch.
        EditTextDialog myDialog = new EditTextDialog(AppContext, title,"", search,  new OnTimerReadyListener(),EditTextDialog.FUNCTION_SEARCH_NOW);       
        myDialog.show();
        
	}
	
	/* Sends a key press, blocked in the demo version */ 
	private void DoPress( String key) { 
		// Used for the typed search characters. Unlike DoPressNew it shows no setup toast and
		// gives no vibration when no address is saved; the key is simply not sent.
		DebugMsg("DoPress: " + key);
		// Demo builds only show a notice and send nothing.
		if (BuildValues.DEMO_ONLY) {
			if (AppContext != null){
				Toast.makeText(AppContext,"This key is disabled in the demo version of Juice", Toast.LENGTH_LONG).show();
			}
        // Send the key 
        } else if (prefIPAddress != null && prefIPAddress.length()>0) {
        	// Make sure we have an http object
        	if (rokuHTTP == null) {
        		rokuHTTP = new RokuHTTP(prefIPAddress, prefIPPort, AppContext);
        	}
        	rokuHTTP.SendKeyPress(key, httpHandler);
        }
    }

				
	// Debug output, currently disabled
	public void DebugMsg(String msg){
	}
	
	
	
	/**
	 * Receives the dialog's text: ready types it as entered, readysearch types it and then presses
	 * Enter. Null or empty text starts nothing, and scan is ignored.
	 */
	private class OnTimerReadyListener implements EditTextDialog.ReadyListener {
		@Override
		public void ready(String name) {
			if (name != null && name.length() != 0){	
				// The run state lives in the outer widget object so the repeating runnable can
				// read and advance it between posts.
				searchStringArray = name.toCharArray();
        		searchStringPos   = 0;
        		searchStringLen   = name.length();
        		bDoEnter          = false;
        		
        		SendCharactersToDevice();           		
        	}        	
		}
		
		@Override
		public void scan(String msg) {
		}

		@Override
		public void readysearch(String name) {
			if (name != null && name.length() != 0){	
				searchStringArray = name.toCharArray();
	    		searchStringPos   = 0;
	    		searchStringLen   = name.length();
	    		bDoEnter          = true;
	    		
	    		SendCharactersToDevice();           		
	    	}  
		}		
		
		private void SendCharactersToDevice() {
			// new Handler() binds to the calling thread's Looper, so each character is sent from
			// that thread and the waits between characters do not block it.
			final Handler mHandler = new Handler();					    
			final Runnable runnable = new Runnable () {
				@Override
		        public void run() {
					// Each character goes as a literal key, e.g. 'a' as "LIT_a", and the index
					// then moves past it.
					DoPress("LIT_" + String.valueOf(searchStringArray[searchStringPos]));
	        		
	        		//Index string position
	        		searchStringPos++;
	        			        		
	        		//Check to see if we need to reschedule the update
	        		long delay = 200;
	        		if (searchStringPos < 3) {
	        		}
	        		if (searchStringPos < 6) {
	        		}
	        		// The wait before the next character depends on how many have been sent: after
	        		// characters 1 through 9 it is 550 ms, after 10 through 13 it is 375 ms, and
	        		// after that the 200 ms default.
	        		if (searchStringPos < 10) {
	        			delay = 550;
	        		} else if (searchStringPos < 14) {
	        			delay = 375;
	        		}
	        		
	        		
	        		
	        		//Reschedule	
	        		if (searchStringPos < searchStringLen){
	        			// Example: "abc" sends 'a' at once and pos becomes 1, so 'b' follows 550
	        			// ms later and 'c' 550 ms after that; pos then equals 3 and the run ends.
	        			mHandler.postDelayed(this, delay);
	        		} else {
	        			//Clean up
	        			searchStringPos = 0;
	        			// Resetting leaves searchStringArray in place; a later ready or
	        			// readysearch replaces it.
	        			searchStringLen = 0;
	        			
	        			//Handle search
	        			if (bDoEnter) {
	        				// Only readysearch sets bDoEnter, so Enter follows the last character
	        				// just on that path.
	        				DoPress("Enter");
	        			}
	        		}
	        	}
			};
			
			//Send the first character immediately
			mHandler.post(runnable);
		}
	}
	

}
