/*
 * Builds a device picker that merges devices found by network discovery with a local device table
 * and hands the chosen device ID back to the calling activity. onCreate reads preferences, opens
 * the database and calls InitListView, which marks the screen busy and starts
 * DeviceManager.locate. When httpHandler gets the success or error message, ShowListView stores
 * new devices under placeholder names, reads every table row into four static parallel arrays and
 * installs IconicAdapter. Row buttons and the context menu rename or delete rows and then rerun
 * discovery, while selecting finishes with RESULT_OK and DEVICEID and FUNCTION extras. The mCursor
 * field and the db.Device_* fields filled by lookups are shared by every method here.
 */
package com.welnofen.rokujuice;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class DeviceList extends ListActivity {
    /**
     * Set in onCreate before PrefsRead runs, because PrefsRead reads preferences through it.
     */
    static public Context AppContext=null;

    ListView 			myListView;
    DBAdapter 			db;
    Cursor 				mCursor;
    TextView 			tvTitle;
    TextView			selection;
    DeviceManager 		devMgr; 

    Button	btAddDevice; 
    Button	btCancel;
    Button btRefresh;
    /**
     * True from InitListView until ShowListView finishes; the refresh button checks it so a second
     * discovery is not started while one is running.
     */
    boolean bIsRefreshing = false;

    String[] filesInDir;
    
    String prefIPAddress;
    boolean prefDevicesRoku = true;
    boolean prefDevicesJuice = false;
    boolean prefDevicesChromecast = true;
    String prefName="";	    		    		      	
    String prefRokuID="";		    		      	
    String prefDevType="";		    		      	
    String prefIPPort="";		    		      	

    /**
     * Parallel arrays: index i in each one describes the same table row, in the row order of the
     * adapter. ShowListView rebuilds them on each refresh, and the adapter and click handlers read
     * them by list position.
     */
    static String[] listNameArray;
    static String[] listTypeArray;
    static String[] deviceIDArray;
    static Boolean[] scannedArray;
    private final int    	SUBMENU_DELETE 		= 51;
	@Override
	public void onCreate(Bundle savedInstanceState) {
        // Must be requested before the content view is set; it enables the title-bar spinner that
        // setBusy toggles.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);

        AppContext = this;
        
        //Get preference data (IP_Address, IP_PORT)
        PrefsRead();
        
        //Init database classes
        db = new DBAdapter(this);
        // The connection stays open until onDestroy, and every lookup, insert, update and delete
        // in this class goes through it.
        db.open();

        //Get UI controls and events
        setContentView(R.layout.devicelist);
	    btAddDevice = (Button) findViewById(R.id.btAddDevice);
	    btAddDevice.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	PromptForIPAddress();
	        }
	    });
	    btCancel = (Button) findViewById(R.id.btCancel);
	    btCancel.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	    		// Cancel returns no intent, so the caller gets neither DEVICEID nor FUNCTION.
	    		setResult(RESULT_CANCELED, null);
	    		finish();
	        }
	    });
	    btRefresh = (Button) findViewById(R.id.btRefresh);
        btRefresh.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Presses during a running discovery are ignored rather than queued.
                if(!bIsRefreshing) {
                    InitListView();
                }
            }
        });

        //Initialize listview
        InitListView();
	}
	
	@Override
	public void onDestroy() {
		// Close errors are swallowed so that super.onDestroy still runs.
		try {
	    	if (mCursor != null) { mCursor.close(); }	
	    	if (db != null) { db.close(); }
		} catch (Exception xdb) { }
    	super.onDestroy();
	}
	
	//Start device discovery; the result is reported to httpHandler.
    private void findDevices() {
        try {
            // The instance is kept because ShowListView later asks it, through findDevice, which
            // IDs this run found. The locate call itself reports back only through httpHandler
            // messages.
            devMgr = new DeviceManager(this);
            DeviceManager.locate(
                httpHandler,
                prefDevicesRoku,
                prefDevicesJuice,
                prefDevicesChromecast
            );
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	// Shows for every row, because ShowListView registers the whole list view for context
    	// menus.
    	menu.add(0, SUBMENU_DELETE, 0, "Forget This Device");
    }
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
    	boolean bReturn;
    	switch (item.getItemId()) {
    	case SUBMENU_DELETE:
            //Get the device ID that matched the selected list item.
    		AdapterView.AdapterContextMenuInfo myinfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    		DebugMsg("list pos:" + myinfo.position + " id:" + myinfo.id);
    		// myinfo.position indexes deviceIDArray directly, which relies on the adapter showing
    		// rows in the same order the arrays were filled.
    		String sRokuID = deviceIDArray[myinfo.position];
    		if (sRokuID != null) {
    			//Map the DevideID to database record for deletion.
    			mCursor = db.getDeviceByRokuID(sRokuID);
	    		if(mCursor != null) {
	    			// Column 0 holds the table row ID that deleteDevice expects; the cursor is
	    			// closed before the delete runs.
	    			Long dbID = mCursor.getLong(0);
	    			CloseCursor();
	        		db.deleteDevice(dbID);
	        		// Rerunning discovery rebuilds the arrays, so later positions match the table
	        		// again.
	        		InitListView();
	    		} else {
	    			Toast.makeText(this, "Problem finding record", Toast.LENGTH_SHORT).show();
	    		}
    		} else {
    			Toast.makeText(this, "Problem removing record", Toast.LENGTH_SHORT).show();
    		}
    		bReturn = true;
    		break;
    	default:
    		bReturn = super.onContextItemSelected(item);
    	}
    	return bReturn;
    }
    @Override
    public void onListItemClick(ListView parent,
        View v, int position, long id) {
    		String sRokuID = deviceIDArray[position];

    		//Pass the RokuID back to the calling activiy
    		Bundle bundle = new Bundle();
        	bundle.putString("DEVICEID", sRokuID);
        	// FUNCTION tells the caller which action finished: SELECTED comes with DEVICEID, SCAN
        	// comes without it.
        	bundle.putString("FUNCTION", "SELECTED");
        	Intent i = new Intent();
        	i.putExtras(bundle);
    		this.setResult(RESULT_OK, i);
    		finish();  
    }
    
    /**
     * Does not redraw anything itself; the list changes only when httpHandler receives the
     * discovery result and calls ShowListView.
     */
    public void InitListView() {
        //All devices come from the discovery process; the list is shown once it reports back.
        setBusy(true);
    	findDevices();
    }
    
    /**
     * Show a listview of devices.  Show images and allow renaming.
     */
    public void ShowListView() {
		// Runs in two passes: first every discovered device is matched to or added to the table,
		// then the whole table is read back, so devices remembered from earlier runs are listed
		// too.
		int iDevice;
    	
    	//Connect database to devices.
    	for(int i=0; i < DeviceManager.numDevices; i++) {
    		String sID = DeviceManager.deviceID[i];
    		String sName = null;
    		// A device with a null or empty ID skips the lookup, gets a placeholder name and is
    		// inserted as a new row.
    		if(sID != null && sID.length() > 0) {
				sName = DBDeviceNameLookup(sID, DeviceManager.deviceIPAddress[i]);
    		}
    		if(sName == null) {
    			//Find a unused name.
				if(DBDeviceNameUsed("Unknown 1") == null ) { sName = "Unknown 1"; }
				else if(DBDeviceNameUsed("Unknown 2") == null ) { sName = "Unknown 2"; }
				else if(DBDeviceNameUsed("Unknown 3") == null ) { sName = "Unknown 3"; }
				else if(DBDeviceNameUsed("Unknown 4") == null ) { sName = "Unknown 4"; }
				else { sName = "Unknown"; }
				String sIPAddress = DeviceManager.deviceIPAddress[i];
				String sIPPort = DeviceManager.devicePort[i];
				String sDevType = DeviceManager.deviceType[i];
				// Inserting here means the second pass reads this device back from the table with
				// the others.
				db.insertDevice(sName, sID, sIPAddress, sIPPort, sDevType);
    		}
    	}
    	
    	//Read from the Device table and fill the List and descrepancy arrays.
    	ArrayList<String> deviceList = new ArrayList<String>(); 
    	ArrayList<String> idList = new ArrayList<String>(); 
    	ArrayList<String> typeList = new ArrayList<String>(); 
    	ArrayList<Boolean> scannedList = new ArrayList<Boolean>(); 
    	mCursor = db.getAllDevices();
    	if(mCursor != null) { mCursor.moveToFirst(); }
    	
        // A null cursor counts as zero records, so every array is created empty and the list shows
        // no rows.
        final int numRecords = mCursor == null ? 0 : mCursor.getCount();
        for(int i=0; i < numRecords; i++) {
    		String sName = mCursor.getString(1);
    		String sID = mCursor.getString(2);
    		String sIPAddress = mCursor.getString(3);
    		// Columns 1, 2, 3 and 8 are read as name, ID, IP address and device type.
    		String sDevType = mCursor.getString(8);
            // Only roku and android are kept; any other stored type is shown as roku.
            if (sDevType.equals("roku") || sDevType.equals("android")) {

            } else {
                sDevType = "roku"; //Force to roku.
            }

        	// The label has the form "Name (address)", so two rows with the same name can be told
        	// apart by address.
        	deviceList.add(sName + " (" + sIPAddress + ")");
    		idList.add(sID);
    		typeList.add(sDevType);
    		// True only when this discovery run returned the same ID; this flag picks the green or
    		// yellow icon.
    		iDevice = devMgr.findDevice(sID);
    		if(iDevice == DeviceManager.NOT_FOUND) {
    			//Not found
    			scannedList.add(false);
    		} else {
    			//found.
    			scannedList.add(true);
    		}
    		mCursor.moveToNext();
        }
        if(mCursor != null) { mCursor.close(); }
    	mCursor = null;
        
    	// Each array is sized to numRecords, so all four have the same length as the list.
    	listNameArray = new String[numRecords];
    	deviceList.toArray(listNameArray );
    	listTypeArray = new String[numRecords];
    	typeList.toArray(listTypeArray);
    	deviceIDArray = new String[numRecords];
    	idList.toArray(deviceIDArray);
    	scannedArray = new Boolean[numRecords];
    	scannedList.toArray(scannedArray);
    	
    	IconicAdapter ia = new IconicAdapter(this);
        ia.isEmpty();
        
        this.setListAdapter(ia);
    	this.registerForContextMenu(this.getListView());
        // The one place where the busy state is cleared.
        setBusy(false);
    }

    /**
     * Returns the stored name for a device ID, or null when there is no record. On a match, the
     * lookup leaves the record in db.Device_*, and the stored address is overwritten when
     * discovery reports a different one; the other fields are written back unchanged.
     */
    private String DBDeviceNameLookup(String sID, String sIPAddress) {
    	String sReturn = null;
    	
    	mCursor = db.getDeviceByRokuID(sID);
   		if(mCursor != null) {
   			sReturn = db.Device_Name;
   			//Update IP address anyways.
   			if(!sIPAddress.equals(db.Device_IPAddress)) {
   				db.updateDevice(db.Device_DBID, db.Device_Name, db.Device_RokuID, sIPAddress, db.Device_IPPort, db.Device_Type);
   			}
   			CloseCursor();
   		}
   		return sReturn;
    }
    
    /**
     * Despite the parameter name, this takes a device name. It returns that name if some row
     * already uses it, and null for a null or empty argument or when there is no match.
     */
    private String DBDeviceNameUsed(String sID) {
    	String sReturn = null;
    	if (sID  == null || sID.length() < 1) {
    		sReturn = null;	
    	} else {
    		mCursor = db.getDeviceByName(sID);
    		if(mCursor != null) {
    			sReturn = db.Device_Name;
    			CloseCursor();
    		}
    	}
    	return sReturn;
    }
    
    /**
     * Assumes mCursor is non-null; every caller checks it first.
     */
    private void CloseCursor() {
		mCursor.close();
		mCursor = null;
    }
    
    /**
     * Inserts or updates a row keyed by prefRokuID using the pref* fields, so callers must set
     * those fields first.
     */
    private void DBUpdateDevice() {
    	//Add/Update prefs to device table.
		mCursor = db.getDeviceByRokuID(prefRokuID);
		if(mCursor == null) {
			db.insertDevice(prefName, prefRokuID, prefIPAddress, prefIPPort, prefDevType);
		} else {
			db.updateDevice(db.Device_DBID, prefName, prefRokuID, prefIPAddress, prefIPPort, prefDevType);
			CloseCursor();
		}
    }

    public void PrefsRead() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppContext);
        
        if(prefs!=null) {
	      	prefIPAddress = prefs.getString("IP_Address", "");
	      	// The port is kept as a string; when the preference is missing it defaults to
	      	// DeviceManager.DEVICE_PORT_ROKU.
	      	prefIPPort = prefs.getString("IP_Port", String.valueOf(DeviceManager.DEVICE_PORT_ROKU));
	      	prefDevicesRoku = prefs.getBoolean("CBDevicesRoku", true);
	      	prefDevicesJuice = prefs.getBoolean("CBDevicesJuice", false);
            // The stored roku checkbox is read but then replaced by the unconditional assignment
            // below.
            prefDevicesChromecast = prefs.getBoolean("CBDevicesChromecast", false);
            //Always scan for roku.
            prefDevicesRoku = true;
	      	
	      	//On the OUYA emulator IDs, also scan for android devices.
        	String androidID;
        	androidID = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
		    if(androidID.equals("f6a27495b2f6cb4f") || androidID.equals("3832572a97ad2a7c")) {
		    	prefDevicesJuice = true;
		    }
        } else {
        	DebugMsg("prefs - not found");
        }
    }
    
    private void PromptForIPAddress() {
		// The phone input class gives a numeric keypad for typing the address.
		EditTextDialog myDialog = new EditTextDialog(this, "Enter IP Address", 
				"Enter the IP address of your Roku device:", "", 
				new IPAddressListener(), android.text.InputType.TYPE_CLASS_PHONE);
		myDialog.show();
    }

    private class IPAddressListener implements EditTextDialog.ReadyListener {
		/**
		 * No action is needed for this callback.
		 */
		public void readysearch(String name) {
		}
		public void ready(String name) {
			if(name != null) {
				name = name.replaceAll("\\n", "");//remove newlines
				name = name.replaceAll(" ", "");//remove spaces
			}

			//Test to make sure we have a valid IP address
			if(FragShare.ValidateIPAddress(name)) {
				//Add to device table and list
				prefIPAddress = name;
				prefName = "Unknown";
				// The address also serves as the device ID, so entering the same address again
				// updates that row instead of adding a second one.
				prefRokuID = name;
				DBUpdateDevice();

				//Refresh List
				InitListView();
			} else {
				// The list is refreshed on both branches, so the busy spinner runs even after
				// invalid input.
				InitListView();
				Toast.makeText(DeviceList.this, "Invalid IP Address", Toast.LENGTH_SHORT).show();
			}
		}
		/**
		 * Finishes with FUNCTION set to SCAN and no DEVICEID, leaving the scan to the caller.
		 */
		public void scan(String sInitialEntry) {
			//Ask the calling activity to scan
			Bundle bundle = new Bundle();
        	bundle.putString("FUNCTION", "SCAN");
        	Intent i = new Intent();
        	i.putExtras(bundle);
        	setResult(RESULT_OK, i);
       		finish();  
		}
	}
    
    
    /**
     * Show the device list once discovery completes or fails.
     */

	private Handler httpHandler = new Handler() {
		// Success and error both rebuild the list from the table, so stored devices are still
		// shown when discovery fails.
		public void handleMessage(Message msg) {
     		switch (msg.what) {
	    		case RokuHTTP.HTTP_STATUS_OK_LOCATE:
	    			ShowListView();
	             	break;
	     		case RokuHTTP.HTTP_STATUS_ERROR_LOCATE:
           			DebugMsg("httpHandler HTTP_STATUS_ERROR_LOCATE");
					ShowListView();
	    			break;
	    		default:
	    			break;
     		}
		}
	};
	
 /**
  * Adapter over the static arrays; the row count comes from listNameArray, and every other array
  * is indexed by the same position.
  */
 class IconicAdapter extends ArrayAdapter {
     Activity context;

     IconicAdapter(Activity context) {
         super(context, R.layout.devicelistitem, listNameArray);
         this.context=context;
     }
     
     @Override
     public int getCount(){
     return listNameArray.length;
     }
     
     public View getView(final int position, View convertView, ViewGroup parent) {
         LayoutInflater inflater=context.getLayoutInflater();
         // Each call inflates a new row and does not reuse convertView.
         View row=inflater.inflate(R.layout.devicelistitem, null);
         TextView label=(TextView)row.findViewById(R.id.label);
         // Rows of the android type get an "(A)" suffix; all other rows show the plain label.
         if(listTypeArray[position].equals("android")) {
        	 label.setText(listNameArray[position] + "(A)");
         } else {
        	 label.setText(listNameArray[position]);
         }
         // A final copy of the position for the click listeners below to capture.
         final int thePosition = position;
         Button btnSelect=(Button)row.findViewById(R.id.btSelect);
         btnSelect.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	    		if(deviceIDArray != null  &&  deviceIDArray.length >= thePosition) {
		    		String sRokuID = deviceIDArray[thePosition];
		    		
		    		//Pass the RokuID back to the calling activiy
		    		Bundle bundle = new Bundle();
		        	bundle.putString("DEVICEID", sRokuID);
		        	bundle.putString("FUNCTION", "SELECTED");
		        	Intent i = new Intent();
		        	i.putExtras(bundle);
		    		DeviceList.this.setResult(RESULT_OK, i);
		    		DeviceList.this.finish();  
	    		}
	        }
	    });
         Button btnRename = (Button) row.findViewById(R.id.btRename);
         btnRename.setOnClickListener(new View.OnClickListener() {
             public void onClick(View v) {
     			String sRokuID = deviceIDArray[thePosition];
     			// The lookup leaves the matched record in db.Device_*; the OK handler below looks it up
     			// again, since a refresh may have read other records into those fields meanwhile.
     			mCursor = db.getDeviceByRokuID(sRokuID);
        		if(mCursor == null) {
        			Toast.makeText(DeviceList.this, "Invalid Roku ID.  (reason unknown)", Toast.LENGTH_SHORT).show();
        		} else {
        			//Prompt for new name
        	    	AlertDialog.Builder alert = new AlertDialog.Builder(DeviceList.this);

        	    	alert.setTitle("Rename Roku");
        	    	alert.setMessage("Enter the name of this Roku box");
        			
        	    	// Set an EditText view to get user input 
        	    	final EditText input = new EditText(DeviceList.AppContext);
        	    	// Prefilled from db.Device_Name, which the lookup above just set. The cursor
        	    	// is then closed, so the open dialog holds only the EditText.
        	    	input.setText(db.Device_Name);
        	    	CloseCursor();
        	    	alert.setView(input);

        	    	alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
        	    	public void onClick(DialogInterface dialog, int whichButton) {
        	    	  String value = input.getText().toString();
        	    	  mCursor = db.getDeviceByRokuID(sRokuID);
        	    	  if(mCursor != null) { CloseCursor(); }
            		  	
        	    	  //Update this device in the db.
        	    	  db.Device_Name = value;
        	    	  db.updateDevice(db.Device_DBID, db.Device_Name, db.Device_RokuID, db.Device_IPAddress, db.Device_IPPort, db.Device_Type);
        	    	  
        	    	  //Refresh listview
        	    	  InitListView();
        	    	  }
        	    	});

        	    	alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
        	    	  public void onClick(DialogInterface dialog, int whichButton) {
        	    	    // Canceled.
        	    	  }
        	    	});
        	    	alert.show();
                }
			}
         });    		           
         Button btnForget = (Button) row.findViewById(R.id.btForget);
         btnForget.setOnClickListener(new View.OnClickListener() {
        	 public void onClick(View v) {
        		 	String sRokuID = deviceIDArray[thePosition];
        		 	
        		 	//Match to database and delete, also refresh view.
        		 	mCursor = db.getDeviceByRokuID(sRokuID);
        		 	if(mCursor == null) {
        		 		Toast.makeText(DeviceList.this, "Invalid Roku ID.  (reason unknown)", Toast.LENGTH_SHORT).show();
        		 	} else {
        		 		// Same delete path as the context menu: read the row ID, close the cursor,
        		 		// delete, then rerun discovery.
        		 		Long dbID = mCursor.getLong(0);
        		 		CloseCursor();
        	    		db.deleteDevice(dbID);
        	    		InitListView();
        		 	}
        	 }
         });
         ImageView icon=(ImageView)row.findViewById(R.id.icon);
         // Green when the device was found in the latest discovery, yellow when it is only known
         // from the table.
         if(scannedArray[position]) {
        	 icon.setImageResource(R.drawable.status_light_green);
         } else {
        	 icon.setImageResource(R.drawable.status_light_yellow);
         }
         return(row);
     }
 }
 
 /**
  * Keeps the spinner and bIsRefreshing in step, so the refresh button is blocked exactly while the
  * spinner shows.
  */
 public void setBusy(boolean bIsBusy) {
	 if(bIsBusy) {
		 setProgressBarIndeterminateVisibility(true);
		 bIsRefreshing = true;
	 } else {
		 setProgressBarIndeterminateVisibility(false);
		 bIsRefreshing = false;
	 }
 }
 
 /**
  * Has an empty body, so every message passed here is dropped.
  */
 public void DebugMsg(String sMsg) {
 }
}
