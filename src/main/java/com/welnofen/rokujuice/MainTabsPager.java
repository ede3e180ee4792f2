/*
 * Runs a five-tab screen (Home, Photos, Videos, Music, Feeds) whose fragments all share one
 * FragShare object, and starts the background service when it is not running. onCreate opens the
 * database, reads preferences into share, watches the broadcast file and builds the tabs.
 * TabsAdapter.getItem then creates each fragment, stores it in a static field and hands it share.
 * Later preference changes refill share and push it to the fragments through notifyFragments; they
 * come from onResume, from a fragmentAction call, or from a device picked in another screen
 * (LoadDevicePrefs then prefsSave). The user sees service messages through the file observer's
 * dialog and mainHandler's dialog, and a shutdown broadcast closes the activity.
 */
package com.welnofen.rokujuice;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.FileObserver;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SearchView;
import android.widget.Toast;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;

public class MainTabsPager extends ActionBarActivity  implements FragmentNotification
{

	    TabsAdapter mTabsAdapter;
	    ViewPager mViewPager;
	    /**
	     * True only in the 3-second window after a first back press; onBackPressed exits only
	     * while it is set.
	     */
	    boolean doubleBackToExitPressedOnce = false;
	    ReceiveMessages myReceiver = null;
	    /**
	     * Lets onResume register the receiver once and onPause unregister only a registered
	     * receiver, since unregistering one that is not registered throws
	     * IllegalArgumentException.
	     */
	    Boolean myReceiverIsRegistered = false;
	    /**
	     * Static so the static TabsAdapter can reach it; onCreate stores the launch intent here,
	     * and getItem passes it to SettingsFragment.pendingShare when that tab is made.
	     */
	    static Intent iShareIntent ;				// for pending incoming events
	    WifiManager wifiManager;
	    /**
	     * The one object every fragment receives through shareInfo; prefsRead and LoadDevicePrefs
	     * fill it, and notifyFragments sends it again after changes.
	     */
	    static FragShare     share;
	    /**
	     * Opened in onCreate and closed and nulled in onDestroy; LoadDevicePrefs reads device rows
	     * through it.
	     */
	    DBAdapter db ;
	    private SearchView mSearchView;
	    private MenuItem mSearchViewMenuItem;
	    // -------------- FRAGMENTS ----------------
	    static SettingsFragment fragSettings = null;
	    /**
	     * Each fragment field stays null until TabsAdapter.getItem creates that tab, so callers
	     * such as notifyFragments test for null before use.
	     */
	    static PhotoFragment    fragPhoto = null;
	    static VideoFragment  fragVideo = null;
	    static MusicFragment fragMusic = null;
	    static PodcastFragment fragPodcast = null;
	    // -------------- FRAGMENTS ----------------
	
	
	  private static String sPendingPodcastURL;
	 

	  /**
	   * mainHandler reacts to this code by showing msg.obj's text in an OK dialog.
	   */
	  static public final int MAIN_HANDLER_ROKU_ERROR = 9921;  // Event sent from RokuHTTP class
	  // ---------- for broadcast receiver -----------
	  FileUtil futil;
	  /**
	   * Started in onCreate on the broadcast file path and stopped in onDestroy.
	   */
	  MyFileObserver fileOb;
	  /**
	   * Watches one file and, each time a writer closes it, reads its text and shows it to the
	   * user in a dialog.
	   */
	  public class MyFileObserver extends FileObserver {
	          public String absolutePath;
	          public Handler theHandler;
	          HandlerThread uiThread;
	          public UIHandler uiHandler;
	          
	          /**
	           * Asks for every event type, but onEvent acts only on CLOSE_WRITE, so the file is
	           * read only after a writer has finished.
	           */
	          public MyFileObserver(String path, Handler h) {
	                  super(path, FileObserver.ALL_EVENTS);
	                  absolutePath = path;
	                  theHandler = h;
	                  // want to allow updating of UI, which only the main thread may do
	                  uiThread = new HandlerThread("UIHandler");
	                  uiThread.start();
	                  // Bound to the main looper, so messages posted from onEvent are handled on
	                  // the UI thread, where dialogs may be created.
	                  uiHandler = new UIHandler(Looper.getMainLooper());
	          }

	          @Override
	          public void onEvent(int event, String path) {
	        	 // FileObserver calls onEvent on its own background thread, so the UI work below
	        	 // is handed to uiHandler rather than done here. Only events with a null path are
	        	 // acted on.
	        	 if (path == null)
	        	 {
	        		 // look for close event
	          		  if ((event & FileObserver.CLOSE_WRITE) != 0) {
	          		    	 // only supporting broadcast file
	          		    	  String s = futil.readBroadcastFile();
	          		    	  // A null result means there is nothing to show, so no message is
	          		    	  // posted.
	          		    	  if (s != null)
	          		    	  {
	          		    		    // Post the message to data UI dialog 
	          	    				Message    msg = uiHandler.obtainMessage(UIHandler.DISPLAY_UI_DIALOG);   
	          	    				msg.what = UIHandler.DISPLAY_UI_DIALOG; 
	          	    				// The broadcast file's text becomes the dialog's message.
	          	    				msg.obj = s;
	          	    				uiHandler.sendMessage(msg);
	          		    	  }
	          		  }
	        	 }
	          }
	  }
	  /**
	   * Runs on the main looper, for MyFileObserver's events. DISPLAY_UI_TOAST is 0 and
	   * DISPLAY_UI_DIALOG is 1.
	   */
	  public final class UIHandler extends Handler {
			  public static final int DISPLAY_UI_TOAST = 0;
			  public static final int DISPLAY_UI_DIALOG = 1;
			
			  public UIHandler(Looper looper) {
			         super(looper);
			  }
			
			  @Override
			   public void handleMessage(Message msg) {
			      // Messages come only from MyFileObserver.onEvent, which posts DISPLAY_UI_DIALOG;
			      // any other code falls to default and is ignored.
			      switch (msg.what) {
			      case DISPLAY_UI_TOAST: {
			              Context context = getApplicationContext();
			              Toast t = Toast.makeText(context, (String) msg.obj, Toast.LENGTH_LONG);
			              t.show();
			              break;
			      }
			      case DISPLAY_UI_DIALOG: {
			          // -------------------------------------------------------
			          String sMessage = msg.obj.toString();
			          if (sMessage != null)
			          {
			            DebugMsg(sMessage);
			            // Built with the activity rather than the application context, because an
			            // AlertDialog needs a window token from an activity.
			            AlertDialog.Builder builder = new AlertDialog.Builder(MainTabsPager.this);
			            // Not cancelable, so back or an outside tap cannot dismiss it; the empty
			            // OK listener relies on the button's default dismissal.
			            builder.setMessage ( sMessage ) 
			            .setCancelable ( false ) 
			            .setPositiveButton ( "OK" , new DialogInterface.OnClickListener() 
			            {
			              @Override 
			              public void onClick( DialogInterface dialog , int id )
			              {
			              }
			            }
			            );
			            AlertDialog alertDialog = builder.create ();
			            if (alertDialog != null)
			            {
			            	// Any exception from show() is dropped, so a failure here cannot crash
			            	// the app.
			            	try 
			            	{
			            		alertDialog.show () ;
			            	} catch (Exception e) {}
			            }
			          } // end if
			          // ---------------------------------------------------------
			          break;
			      }
			      default:
			          break;
			      }
		      }
	  }

	  /**
	   * Registered only between onResume and onPause, so the shutdown broadcast closes the
	   * activity only while it is in the foreground.
	   */
	  class ReceiveMessages extends BroadcastReceiver 
	     { 
	  	  @Override 
	  	  public void onReceive(Context context, Intent intent) 
	  	  { 
	  		// we have received a broadcast from the service, telling us to shutdown
	  		  DebugMsg("Received shutdown broadcast");
	  		  String sIntentCmd = intent.getAction().toString();
	  		  // Compares the action again, although the filter used in onResume already limits
	  		  // delivery to this action.
	  		  if ("com.welnofen.roku.serviceshutdown".equals(sIntentCmd))
	  		  {
	  			MainTabsPager.this.finish();
	  		  }
	  	  } 
	     }
	// ---------- end  broadcast receiver ----------
	  
	  

	  Toast myToast;
	  /**
	   * The no-argument Handler binds to the looper of the thread that constructs the activity,
	   * which is the main thread. RokuHTTP.SendInput in sendToRoku reports errors to it with
	   * MAIN_HANDLER_ROKU_ERROR.
	   */
	  private Handler mainHandler = new Handler() {
	    @Override
	    public void handleMessage(Message msg)
	    {
	        switch (msg.what)
	        {
	        case MAIN_HANDLER_ROKU_ERROR:
	        {
	          // -------------------------------------------------------
	          String sMessage = msg.obj.toString();
	          // The text goes to the log and to a non-cancelable OK dialog.
	          if (sMessage != null)
	          {
	            DebugMsg(sMessage);
	            AlertDialog.Builder builder = new AlertDialog.Builder(MainTabsPager.this);
	            builder.setMessage ( sMessage ) 
	            .setCancelable ( false ) 
	            .setPositiveButton ( "OK" , new DialogInterface.OnClickListener() 
	            {
	              @Override 
	              public void onClick( DialogInterface dialog , int id ) 
	              {
	              }
	            }
	            );
	            AlertDialog alertDialog = builder.create ();
	            alertDialog.show () ;
	          } // end if
	          // ---------------------------------------------------------
	        }
	        default:
	          break;
	        }
	    }
	  };



    /**
     * Order matters here: share must exist before prefsRead and the address lookup, wifiManager
     * before getLocalIPAddress, setContentView before findViewById, and the adapter before any
     * addTab.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
    	// The tabs' fragments are not restored: the pager makes them again through getItem, which
    	// hands each the shared info and sets the static fields that point at them.
    	super.onCreate(null);
    	
    	// Starts the service only when isMyServiceRunning finds none of its class names among the
    	// running services.
    	if (isMyServiceRunning() == false)
    	{
    		startJuiceService();
    	}

    	sPendingPodcastURL = null;
    	
    	// One Toast is created here and reused by showToast for every message.
    	myToast = Toast.makeText(this, "...", Toast.LENGTH_LONG);

    	db = new DBAdapter(this);
    	// The database must be open before LoadDevicePrefs can query it from onActivityResult.
    	db.open();
		
    	share = new FragShare();
    	
    	futil = new FileUtil();
    	String sPath = futil.getBroadcastFileName();
    	
    	// only check one file; its folder must exist to be watched
    	new File(sPath).getParentFile().mkdirs();
        // The observer starts reporting as soon as startWatching returns, so writes to the file
        // from here on produce dialogs.
        fileOb = new MyFileObserver(sPath, mainHandler);
        fileOb.startWatching();
        
    	// Fills share from the saved preferences before the tabs are built, so each fragment
    	// receives filled values in getItem.
    	prefsRead();

        wifiManager = (WifiManager)this.getSystemService(Context.WIFI_SERVICE);
        
		share.phoneIPAddrStr = getLocalIPAddress();
		
		setContentView(R.layout.fragment_pager);
		
		// Hides the indeterminate progress spinner at start; fragmentAction turns it on and off
		// later.
		progressOff();
				
        mViewPager = (ViewPager)findViewById(R.id.pager);
        
        // pager - for last page to show line
        mViewPager.setPageMargin(0); 
        
        final ActionBar bar = getSupportActionBar();       
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
    	// The mask clears only DISPLAY_SHOW_TITLE and leaves the other display flags as they were.
    	bar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);
        
    	// The constructor attaches the adapter to the pager and reads the action bar, so tab
    	// navigation mode must be set first.
    	mTabsAdapter = new TabsAdapter(this, mViewPager);
    
        bar.setLogo(R.drawable.juice_no_logo);
        bar.setDisplayUseLogoEnabled(true);
        bar.setDisplayShowHomeEnabled(true);

        // ================= ADD ALL TABS HERE =================
        Bundle args = new Bundle();
        // The same Bundle instance is passed to every tab below.
        args.putInt("num", 5);
        args.putString("ipaddress", "1.2.3.4");
        
        // The order of addTab calls sets the positions: 0 Home, 1 Photos, 2 Videos, 3 Music, 4
        // Feeds. onBackPressed and the refresh menu item rely on these indexes.
        mTabsAdapter.addTab(bar.newTab()
                .setText("Home")  // SETTINGS
                , SettingsFragment.class, args);
        
        mTabsAdapter.addTab(bar.newTab()
                .setText("Photos")
                , PhotoFragment.class, args);
        
        mTabsAdapter.addTab(bar.newTab()
                .setText("Videos")
                , VideoFragment.class, args);
        
        mTabsAdapter.addTab(bar.newTab()
                .setText("Music")
                , MusicFragment.class, args);
        
        mTabsAdapter.addTab(bar.newTab()
                .setText("Feeds") // PODCAST
                , PodcastFragment.class, args);
        // ================= ADD ALL TABS HERE =================
        

        if (savedInstanceState != null) 
        {
        	// Restores the tab index that onSaveInstanceState saved under "tab", defaulting to 0.
        	bar.setSelectedNavigationItem(savedInstanceState.getInt("tab", 0));
        }
        
        // Only created here; onResume registers it and onPause unregisters it.
        myReceiver = new ReceiveMessages();
        
        // save intent for incoming intent
        iShareIntent = getIntent(); // ACTION_SEND , etc
        
        
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saved under "tab", the key onCreate reads back.
        outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
    }

    @Override
    public void onResume() 
    {
    	if (SettingsValues.DETAIL_TRACE)
    		DebugMsg("SettingsFragment super onResume");

    	// only register if not already registered
    	if(myReceiverIsRegistered == false)
    	{
    		//Register BroadcastReceiver 
    		//to receive event from our service 
    		registerReceiver(myReceiver, new IntentFilter("com.welnofen.roku.serviceshutdown"));
    		// Set only after registerReceiver returns, so a failed registration leaves the flag
    		// false.
    		myReceiverIsRegistered = true; 
    	}
    	
    	super.onResume();
    	// Back from Settings or any other screen: the tabs read the preferences again.
    	fragmentAction(null, FRAG_ACTION_PREFS_CHANGED, 0, null, 0L);
    }
    

    @Override 
    public void onPause()
    { 
    	super.onPause();
    	// The myReceiver null check guards the one case where the flag could be set without a
    	// receiver.
    	if((myReceiverIsRegistered == true) && (myReceiver != null))
    	{
    		unregisterReceiver(myReceiver);
        	myReceiverIsRegistered = false;
    	}
    }
    
    
    @Override
    public void onBackPressed() 
    {
    	// Index 3 is the Music tab, per the addTab order in onCreate.
    	int tab_num = mViewPager.getCurrentItem();

    	// let music fragment process back button, for now
		if(fragMusic != null && tab_num == 3)
 		{
			try
			{
				// If the music fragment consumes the press, the double-back counter is left
				// untouched.
				if (fragMusic.backButtonHandled() == true)
				{
					return;
				}
			}
			catch (Exception e)
			{
				// On an exception the error is logged and the press goes on to the double-back
				// logic.
				DebugMsg(e.getMessage());
			}
 		}

    	// finish only if both back buttons were pressed
 		if (doubleBackToExitPressedOnce) 
    	{
	        // This is the second press inside the window, so the default behavior finishes the
	        // activity.
	        super.onBackPressed();
	        return;
	    }

	    this.doubleBackToExitPressedOnce = true;
	    Toast.makeText(this, R.string.press_back_again, Toast.LENGTH_SHORT).show();

	    // Example: a press at 0 s sets the flag and shows the hint; a press at 2 s exits. With no
	    // press until 3 s, this runnable clears the flag and the next press starts over.
	    new Handler().postDelayed(new Runnable() 
	    {
	        @Override
	        public void run() 
	        {
	            doubleBackToExitPressedOnce=false;                       
	        }
	    }, 3000);
    }
    
    @Override
    protected void onDestroy()
    {
    	// The observer is stopped first so no more events post work while the activity is being
    	// torn down.
    	if (fileOb != null)
    	{
    		fileOb.stopWatching();
    		fileOb.uiThread.quit();
    	}
    	
    	// The service is stopped only when the user chose to close it on exit and it is running
    	// now.
    	if (share.prefCloseServiceOnExit == true)
    	{
	    	boolean serviceRunning = isMyServiceRunning();
	    	if (serviceRunning == true)
	    	{
	    		stopJuiceService();
	    	}
    	}
    	
    	if (db != null)
    	{
    		db.close();
    		db = null;
    	}

    	// The superclass is called last, after the activity's own resources are released.
    	super.onDestroy();
    }
    
    
    	// Fragment broadcasting with interface FragmentNotification
    	// for sending fragment events to parent
    	@SuppressLint("NewApi")
		@Override
    	public void fragmentAction(Fragment fragID, int actionType,
    			int actionInt, String actionString, Long actionLong) 
     	{

    		// Unknown action codes are ignored.
    		if (actionType == FRAG_ACTION_PREFS_CHANGED) // update prefs
    		{
    			prefsRead();
    			// After share is refilled, each existing fragment gets it again.
    			notifyFragments();
    		}
    		else if (actionType == FRAG_ACTION_ADD_PODCAST) // added podcast
    		{
    			// actionString is the added podcast's text; the toast is shown only once the Feeds
    			// fragment exists.
    			if (fragPodcast != null)
    			{
    				showToast("Added podcast: " + actionString);
    			}
    		}
    		else if (actionType == FRAG_ACTION_SERVICE_START) // start service
    		{
    			startJuiceService();
    		}
    		else if (actionType == FRAG_ACTION_SERVICE_STOP) // stop service
    		{
    			stopJuiceService();
    		}
    		else if (actionType == FRAG_ACTION_PROGRESS_ON) // progress on
    		{
   				progressOn();
    		}
    		else if (actionType == FRAG_ACTION_PROGRESS_OFF) // progress off
    		{
   				progressOff();
    		}
    		else if (actionType == FRAG_ACTION_SHARE_COMPLETE) // show message and close
    		{
    			// A null or empty message skips the toast, but the activity still finishes.
    			if (actionString != null)
    			{
    				if (actionString.length() > 0)
    				{
    					showToast(actionString);
    				}
    			}
    			// time to close the app
    			finish();
    		}
    		else if (actionType == FRAG_ACTION_PHOTO_MESSAGE_PICK_DATE) // show photos hint
    		{
    			// The hint appears only while the Photos tab is the current page.
    			if (mViewPager.getCurrentItem() == fragPhoto.iItemNum)
    			{
    				showToast("To show photos, press All, Month, Week or Today");
    			}
    		}
    	}

    	
    	
    	/**
    	 * Copies the saved preferences into share, using the defaults below when a key is missing;
    	 * the address and port pass through removeSpaces.
    	 */
    	private void  prefsRead()
    	{
    		SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(this);

    		share.prefRokuIPAddress = removeSpaces(prefs.getString("IP_Address", ""));
    		// The port default is DeviceManager.DEVICE_PORT_ROKU turned into a string, so a
    		// missing key still yields a port.
    		share.prefRokuPort = removeSpaces(prefs.getString("IP_Port", "" + DeviceManager.DEVICE_PORT_ROKU));
    		share.prefRokuName = prefs.getString("Name", "");
    		share.prefRokuID = prefs.getString("RokuID", "");
    		share.prefAutoLaunch = prefs.getBoolean("CBAutoLaunch", false); // default false
    		// device type
    		share.prefDevType = prefs.getString("DeviceType", "roku");
    		// shuffle
    		share.prefShuffle = prefs.getBoolean("Shuffle", false);
    		// Service close on exit
    		share.prefCloseServiceOnExit = prefs.getBoolean("CBCloseService", false);
    		// device types to show
    		share.prefDevicesRoku = prefs.getBoolean("CBDevicesRoku", true); // default true
    		// The value read from CBDevicesRoku is overwritten just below.
    		share.prefDevicesJuice = prefs.getBoolean("CBDevicesJuice", false); // default false
    		
			// Roku devices are always enabled
    		share.prefDevicesRoku = true;
    	}


    	/**
    	 * Writes only the address, port, name, ID and device type; the other preferences stay as
    	 * stored.
    	 */
    	private void prefsSave() 
		{
			// save to settings file

			SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor ed = prefs.edit();
			
			ed.putString("IP_Address", share.prefRokuIPAddress);
			ed.putString("IP_Port", share.prefRokuPort);
			ed.putString("Name", share.prefRokuName);
			ed.putString("RokuID", share.prefRokuID);
			// device type
			ed.putString("DeviceType", share.prefDevType);
			
			// commit writes synchronously, so the values are stored before the fragments and
			// widgets are told.
			ed.commit();
			
			// for sending fragment notification
			// for new tracked device and port and IP address,
			notifyFragments();

			// update the widget
    		Intent i = new Intent(this, JuiceWidget.class);
    		i.setAction("com.welnofen.juice.appwidget.REFRESH");
    		sendBroadcast(i);
    		// The same intent is retargeted to the second widget class and sent again, so both
    		// widget types receive REFRESH.
    		i.setClass(this, JuiceWidget2.class);
    		sendBroadcast(i);
			
		} // prefsSave


    	
		/**
		 * Re-sends share to each fragment that exists, with the position it already holds in
		 * iItemNum.
		 */
		private void notifyFragments() 
		{
			// for sending fragment notification
    		// for new tracked device and port and IP address,
			if (fragSettings != null)
			{
				// tell fragment to do it's work
				fragSettings.shareInfo(share, fragSettings.iItemNum);
			}
			if (fragPhoto != null)
			{
				// tell fragment to do it's work
				fragPhoto.shareInfo(share, fragPhoto.iItemNum);
			}
			if (fragVideo != null)
			{
				// tell fragment to do it's work
				fragVideo.shareInfo(share, fragVideo.iItemNum);
			}
			if (fragMusic != null)
			{
				// tell fragment to do it's work
				fragMusic.shareInfo(share, fragMusic.iItemNum);
			}
			if (fragPodcast != null)
			{
				// tell fragment to do it's work
				fragPodcast.shareInfo(share, fragPodcast.iItemNum);
			}
		}


		public static String removeSpaces(String s) 
		{
			if (s == null) return "";
			s = s.replaceAll(" ","").replaceAll("(\\r|\\n)", "");
			return s;
		}
    
		public String intToIp(int ip)
		{
	        String sOut = String.format("%d.%d.%d.%d",
	                    (ip & 0xff),
	                    (ip >> 8 & 0xff),
	                    (ip >> 16 & 0xff),
	                    (ip >> 24 & 0xff));
			return sOut;
		}
    
		@Override
		public boolean onCreateOptionsMenu(Menu menu) 
		{
			getMenuInflater().inflate(R.menu.main_menu, menu);
			
			return super.onCreateOptionsMenu(menu);
		}
		
		
		/**
		 * The report, settings, log, help and remote items start other screens and return true.
		 * The refresh item reloads the list of the current tab.
		 */
		@Override
		public boolean onOptionsItemSelected(MenuItem item) 
		{
			int itemId = item.getItemId();
			// Handle item selection
			if (itemId == R.id.menu_report_problem) 
			{
				// Sent through a chooser, so the user picks the mail app.
				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				emailIntent.setType("plain/text");
				String[] aEmailList = { "reports@example.com" };
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, aEmailList);
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Juice Problem Report");
				
				String sBody = "Before sending, please fill out the following info: \n";
				sBody += "\n\nDescription of problem: ";

                DeviceInfo dev = new DeviceInfo();
                WifiManager manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                dev.ReadDeviceInfo(getContentResolver(), manager);

                sBody += "\n\n\nDevice Info: " + dev.GetDeviceSummary();

   				String versionName;
   				int versionCode;
   				// If the package lookup throws, the version line is left out of the body.
   				try 
   				{
   					versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
   					versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
   					if (versionName != null)
   					{
   						sBody += "\nApp version " + versionName +  " (" + versionCode + ")";
   					}
				} 
   				catch (Exception e) 
   				{
				}
				if (BuildValues.DEMO_ONLY == true)
				{
					sBody += "\n\nDemo Version";
				}
				else
				{
					sBody += "\n\nFull Version";
				}
				// The body ends with an edition line, Demo or Full, followed by a store label
				// chosen by BuildValues.FULL_VERSION_PATH.
				if (BuildValues.FULL_VERSION_PATH == BuildValues.FULL_VERSION_PATH_GOOGLE)
				{
					sBody += " - Google Play Store";
				}
				else
				{
					sBody += " - Amazon App Store";
				}
				
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, sBody);
				
				String sAttachementPath = futil.getDailyLogFileName();
			    File attachementfile = new File(sAttachementPath);
				if (attachementfile != null)
				{
					if (attachementfile.exists())
					{
						Uri emailUri = Uri.parse("file://" + sAttachementPath);
						emailIntent.putExtra(Intent.EXTRA_STREAM, emailUri);
					}
				}
				
				startActivity(Intent.createChooser(emailIntent, "Send your email from:"));
				
				return true;
			}
			else if (itemId == R.id.menu_settings) 
			{
				// On return, onResume rereads the preferences and pushes them to the tabs.
				Intent myIntent = new Intent(this, Preference.class);
				startActivity(myIntent);
				return true;
			}
			else if (itemId == R.id.menu_view_log) 
			{
				Intent myIntent = new Intent(this, LogFileActivity.class);
				startActivity(myIntent);
				return true;
			}
			else if (itemId == R.id.menu_help) 
			{
				Intent i = new Intent(Intent.ACTION_VIEW);
			    i.setData(Uri.parse("http://help.example/juicehelp" ));
			    startActivity(i);
				
				return true;
			}
			else if (itemId == R.id.menu_remote) 
			{
				Intent myIntent = new Intent(this, RemoteActivity.class);
				// The remote screen gets the phone's address and port and the device's address,
				// port and type from share.
				myIntent.putExtra("PHONE_IP_ADDRESS", share.phoneIPAddrStr);
				myIntent.putExtra("PHONE_PORT", DeviceManager.DEVICE_PORT_JUICE_CLIENT);
				myIntent.putExtra("ROKU_IP_ADDRESS", share.prefRokuIPAddress);
				myIntent.putExtra("ROKU_IP_PORT", share.prefRokuPort);
				myIntent.putExtra("DEVICE_TYPE", share.prefDevType);
				startActivity(myIntent);
				overridePendingTransition( R.anim.slide_down, R.anim.no_move);
				return true;
			}
			else if (itemId == R.id.action_refresh_list) 
			{
				// Indexes 1 to 4 map to Photos, Videos, Music and Feeds; Home has nothing to
				// refresh. Exceptions from refreshList are swallowed.
				int tab_num = mViewPager.getCurrentItem();
	    		
	    		if (tab_num == 1)
	    		{
	    			if (fragPhoto != null)
	    			{
	    				try
	    				{
	    					fragPhoto.refreshList();
	    				}
	    				catch (Exception e)
	    				{
	    				}
	    			}
	    		}
	    		else if (tab_num == 2)
	    		{
	    			if (fragVideo != null)
	    			{
	    				try
	    				{
	    					fragVideo.refreshList();
	    				}
	    				catch (Exception e)
	    				{
	    				}
	    			}
	    		}
	    		else if (tab_num == 3)
	    		{
	    			if (fragMusic != null)
	    			{
	    				try
	    				{
		    				fragMusic.refreshList();
	    				}
	    				catch (Exception e)
	    				{
	    				}
	    			}
	    		}
	    		else if (tab_num == 4)
	    		{
	    			if (fragPodcast != null)
	    			{
	    				try
	    				{
	    					fragPodcast.refreshList();
	    				}
	    				catch (Exception e)
	    				{
	    				}
	    			}
	    		}

			// Returning false lets the fragments' own onOptionsItemSelected see the item too.
			return false;
			}
			
			return false;
		}

		/**
		 * Looks up a stored device by ID, copies its fields into share, then saves and broadcasts
		 * them through prefsSave.
		 */
		private void LoadDevicePrefs(String sRokuID) 
		{
			

			// With a null cursor nothing in share or the preferences changes.
			Cursor mCursor = db.getDeviceByRokuID(sRokuID);
			if (mCursor != null)
			{
				// The values come from db's Device_* fields, which the lookup fills, not from the
				// cursor.
				share.prefRokuID = db.Device_RokuID;
				share.prefRokuIPAddress  = removeSpaces(db.Device_IPAddress);
				share.prefRokuPort = removeSpaces(db.Device_IPPort);
				share.prefRokuName  = db.Device_Name;
				
				prefsSave();
				mCursor.close();
			}
		
		} // LoadDevicePrefs
		
		
	    /**
	     * Checks whether any running service's class name contains the service names for this
	     * build; each one checked is logged.
	     */
	    private boolean isMyServiceRunning() 
		{
	        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) 
	        {
	        	
	        	String sClassName = service.service.getClassName();
	        	String s2 = service.toString();
	        	DebugMsg("Service: " + sClassName + ", s2=" + s2);
	        	
	        	// A demo build matches only the rokujuicedemo names and a full build only the
	        	// rokujuice names, so one build never sees the other's service as running.
	        	if ((BuildValues.DEMO_ONLY == false) &&
				((sClassName.contains("rokujuice.WebServerService"))||
				 (sClassName.contains("rokujuice.RokuWebService"))))
	        	{
	                return true;
	        	}
	        	else if ((BuildValues.DEMO_ONLY == true) &&
        				((sClassName.contains("rokujuicedemo.WebServerService"))||
        				 (sClassName.contains("rokujuicedemo.RokuWebService"))))
	        	{
	    				return true;
	    		}
	        }
	        return false;
	    }

		/**
		 * startJuiceService and stopJuiceService both build their intents from this class.
		 */
		public Class getWebServerClass()
		{
			return WebServerService.class;
		}
		public int getDeviceType()
		{
			return DeviceManager.DEVICE_TYPE_ROKU;
		}
	    
		private void startJuiceService()
		{
    		Intent ws = new Intent(this, getWebServerClass());
    		// The service receives the device type from getDeviceType under ARG_DEVICE_TYPE.
    		ws.putExtra("ARG_DEVICE_TYPE", getDeviceType());
    		startService(ws);
		}
		
		private void stopJuiceService()
		{
    		Intent ws = new Intent(this,  getWebServerClass());
    		stopService(ws);
		}
		
		
	    private void progressOn()
    	{
    		setSupportProgressBarIndeterminateVisibility(true);
    	}
    	private void progressOff()
    	{
    		setSupportProgressBarIndeterminateVisibility(false);
    	}

    	@Override
    	public boolean onContextItemSelected(MenuItem menuItem) 
    	{
    		  // group to identify if from photo fragment or music fragment, etc.
    		  int iGroup = menuItem.getGroupId();

    		  // Items of other groups go on to the fragments' own onContextItemSelected.
    		  if ((iGroup == SettingsValues.FRAGMENT_ID_MUSIC)&&(fragMusic != null))
    		  {
    			  // The group ID set when the menu was built tells which fragment owns the item.
    			  fragMusic.myOnContextItemSelected(menuItem);
    		  }
    		  else if ((iGroup == SettingsValues.FRAGMENT_ID_PHOTOS)&&(fragPhoto != null))
    		  {
    			  fragPhoto.myOnContextItemSelected(menuItem);
    		  }
    		  else
    		  {
    			  return super.onContextItemSelected(menuItem);
    		  }

    		  return true;
    	}
    	
    	/**
    	 * Null or empty text is ignored. Reusing myToast means a new message replaces the text of
    	 * the one on screen instead of queuing another toast.
    	 */
    	private void showToast(String s)
    	{
    		if ((s==null)||(s.length()<1)) return;
    		myToast.setText(s);
    		myToast.show();
    	}

    	
    	
	    @Override
	    public void onActivityResult(int requestCode, int resultCode, Intent data) 
	    {
	    	  super.onActivityResult(requestCode, resultCode, data);
	    	  // Acts only on a device-pick result with RESULT_OK and data; any other result is
	    	  // ignored.
	    	  if (requestCode == SettingsValues.MENU_ITEM_PICK_DEVICE && resultCode == RESULT_OK && data != null)
	    	  {
	    		  // The FUNCTION value "SCAN" asks the Home tab to scan; anything else loads the
	    		  // device named by DEVICEID.
	    		  if ("SCAN".equals(data.getStringExtra("FUNCTION")))
	    		  {
	    			  fragSettings.scan();
	    		  }
	    		  else
	    		  {
	    			  LoadDevicePrefs(data.getStringExtra("DEVICEID"));
	    		  }
	    	  }
	    }
	    
    	/**
    	 * Sends a media item to the device at share's address and port; errors come back to
    	 * mainHandler.
    	 */
    	private void sendToRoku(String sURLFile, String title, String artist, String album, String sType) 
    	{
    		
			RokuHTTP rokuHTTP = new RokuHTTP(share.prefRokuIPAddress, share.prefRokuPort, this);
			
			if ((share.phoneIPAddrStr == null) || (share.phoneIPAddrStr.length() < 1) ||
					(share.phoneIPAddrStr.equals("0.0.0.0")))
			{
			
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			    if (wifiInfo != null)
			    {
			    	share.phoneIPAddrStr =	getLocalIPAddress();
			    }
			}
    		
    		rokuHTTP.SendInput(share.phoneIPAddrStr, String.valueOf(DeviceManager.DEVICE_PORT_JUICE_CLIENT),
    				sURLFile, title, artist, album, sType, mainHandler);		
		}
    	
	    public String ipAddressToString(int addr) 
	    {
	        final StringBuffer buf = new StringBuffer();
	        buf.append(addr & 0xff).append('.');
	        buf.append((addr >>>= 8) & 0xff).append('.');
	        buf.append((addr >>>= 8) & 0xff).append('.');
	        buf.append((addr >>>= 8) & 0xff);
	        return buf.toString();
	    }
	    
	    // for getting HotSpot IP address, 192.168.x.x
	    public static String getHotspotAddressString() 
	    {
	    	String ipaddrStr = null;
	    	try 
	    	{
		        for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) 
		        {
		            NetworkInterface intf = en.nextElement();
		            for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) 
		            {
		                InetAddress inetAddress = enumIpAddr.nextElement();
		                
		                boolean isLinkLocal = inetAddress.isLinkLocalAddress();
		                boolean isLoopback = inetAddress.isLoopbackAddress();
		                boolean isSite = inetAddress.isSiteLocalAddress();
		                // Keeps only addresses that are site-local, not loopback and not
		                // link-local.
		                if (!isLoopback && isSite && !isLinkLocal) 
		                {
		                	String saddr = inetAddress.getHostAddress().toString();
		                	// match class-c address
		                    if (saddr.startsWith("192.168"))
		                    {
		                    	// A later match overwrites an earlier one, so the last 192.168
		                    	// address in enumeration order is returned.
		                    	ipaddrStr = saddr;
		                    }
		                }
		            }
		        }
	    	}
	    	catch (Exception e) {}

	        // Null when no address matched or the enumeration threw.
	        return ipaddrStr;

	    }
	    
    	protected String getLocalIPAddress()
		{
    		String ipAddrStr = "0.0.0.0";
    	    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		   	int ip = wifiInfo.getIpAddress();
		   	ipAddrStr = intToIp(ip);
		   	// An address of 0 means Wi-Fi has none, so the hotspot lookup is tried next.
		   	if (ip == 0)
		   	{
		   		// try use of device as wireless hotspot  (wifi tethering)
		   		ipAddrStr = getHotspotAddressString();
		   		if (ipAddrStr == null)
		   		{
		   			ipAddrStr = "0.0.0.0";
		   		}
		   	}
			
		   	return ipAddrStr;
		}
    	
   	    // Called for starting / stopping the progress on the screen, if long operation
		public void setBusy(boolean bIsBusy) 
		{
			// Does the same as progressOn and progressOff in one call.
			if (bIsBusy == true)
				setSupportProgressBarIndeterminateVisibility(true);
			else
				setSupportProgressBarIndeterminateVisibility(false);
		}    	

		// Debug -- writes title and msg to log
		public static void DebugMsg(String s)
		{
			// Null or empty text is not logged. The tag is "Juice Main: " plus the message, and
			// the message is logged again as the body.
			if ((s!=null)&&(s.length()>=1))
			{
				String sTitle = "Juice Main: " + s;
				Log.i(sTitle, s);
			}
		}    	

		/**
		 * Keeps the action bar tabs and the pager pages in step, and creates each tab's fragment
		 * on demand.
		 */
		public static class TabsAdapter extends FragmentPagerAdapter
	            implements ActionBar.TabListener, ViewPager.OnPageChangeListener 
	    {
	        private final Context mContext;
	        private final ActionBar mActionBar;
	        private final ViewPager mViewPager;
	        /**
	         * The list order equals the pager positions and the order of the action bar tabs.
	         */
	        private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();
	
	        static final class TabInfo 
	        {
	            private final Class<?> clss;
	            private final Bundle args;
	
	            TabInfo(Class<?> _class, Bundle _args) 
	            {
	                
	                clss = _class;
	                args = _args;
	            }
	        }
		
	        /**
	         * Sets itself as the pager's adapter and page listener, so a swipe and a tab tap each
	         * update the other.
	         */
	        public TabsAdapter(ActionBarActivity activity, ViewPager pager) 
	        {
	            super(activity.getSupportFragmentManager());
	            mContext = activity;
	            mActionBar = activity.getSupportActionBar();
	            mViewPager = pager;
	            mViewPager.setAdapter(this);
	            mViewPager.setOnPageChangeListener(this);
	        }
	
	        public void addTab(ActionBar.Tab tab, Class<?> clss, Bundle args) 
	        {
	            TabInfo info = new TabInfo(clss, args);
	            // The TabInfo becomes the tab's tag; onTabSelected finds the page index by
	            // comparing that tag.
	            tab.setTag(info);
	            tab.setTabListener(this);
	            mTabs.add(info);
	            mActionBar.addTab(tab);
	            
	            // Tells the pager that getCount has grown by one.
	            notifyDataSetChanged();
	        }
	
	        @Override
	        public int getCount() 
	        {
	            return mTabs.size();
	        }
	        
	        @Override
	        public android.support.v4.app.Fragment getItem(int position) 
	        {
	            // Creates the fragment class registered at this position, with that tab's Bundle
	            // as its arguments.
	            TabInfo info = mTabs.get(position);
	            
	            // constructor for instantiating:  Fragment.instantiate(Context context, String fname, Bundle args)
	            android.support.v4.app.Fragment f = android.support.v4.app.Fragment.instantiate(mContext, info.clss.getName(), info.args);
	         
	            if (f != null)
	            {
	            	f.getId();
	            	f.getTag();
	            	
					// Finds the fragment's type by its toString text and checks SettingsFragment
					// first. Each match stores the fragment in its static field and hands it share
					// and its position.
					String sFragStr = f.toString();

					// call shareInfo with shared view model
					if (sFragStr.contains("SettingsFragment"))
					{
						fragSettings = (SettingsFragment) f;
						fragSettings.shareInfo(share, position);
						// check for incoming share intent
						if (iShareIntent != null )
						{
							// A pending intent from launch is handed to the Home tab as soon as
							// that tab exists.
							fragSettings.pendingShare(iShareIntent);
						}
					}
					else if (sFragStr.contains("PhotoFragment"))
					{
						fragPhoto = (PhotoFragment) f;
						fragPhoto.shareInfo(share, position);
					}
					else if (sFragStr.contains("VideoFragment"))
					{
						fragVideo = (VideoFragment) f;
						fragVideo.shareInfo(share, position);
					}
					else if (sFragStr.contains("PodcastFragment"))
					{
						fragPodcast = (PodcastFragment) f;
						fragPodcast.shareInfo(share, position);
					}
					else if (sFragStr.contains("MusicFragment"))
					{
						fragMusic = (MusicFragment) f;
						fragMusic.shareInfo(share, position);
					}
					
					
	            }
	            return (android.support.v4.app.Fragment) f;
	        }
	
	        @Override
	        public void onPageScrolled(int position, float positionOffset,
	                int positionOffsetPixels) 
	        {
	        }
	
	        @Override
	        public void onPageSelected(int position) 
	        {
	            // Swiping selects the matching action bar tab; onTabSelected then sets the same
	            // page again.
	            mActionBar.setSelectedNavigationItem(position);
	        }
	
	        @Override
	        public void onPageScrollStateChanged(int state) 
	        {
	        }
	
	        @Override
	        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) 
	        {
	            Object tag = tab.getTag();
	            for (int i=0; i<mTabs.size(); i++) 
	            {
	                // Matches by reference, since each tag is the TabInfo object that addTab
	                // created.
	                if (mTabs.get(i) == tag) 
	                {
	                    mViewPager.setCurrentItem(i);
	                }
	            }
	        }
	
	        @Override
	        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) 
	        {
	        }
	
	        @Override
	        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) 
	        {
	        }
	    } // end TabsAdapter
      	

		
}
