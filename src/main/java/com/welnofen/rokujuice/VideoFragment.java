/*
 * Lists the device's videos from the MediaStore for one chosen bucket (folder) in a grid, filtered
 * by age (today, this week, this month or all) and sorted by date or name, and sends a video to a
 * streaming player as an XML playlist. onCreateView wires the buttons. onActivityCreated builds
 * the bucket list, picks the current folder (the saved preference if it still exists, else the
 * first bucket) and calls populateList. populateList rebuilds imgInfo, the selection array and the
 * grid adapter on each call. ImageAdapter reads the shared fields count, imgInfo,
 * thumbnailsselection and bShowCheckboxes, so populateList must run before the grid draws, and
 * send results arrive on httpHandler, which shows them as toasts.
 */
package com.welnofen.rokujuice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Fields and methods such as fragshare, sCurrFolder, iSortBy, sortDialog, tvFolder, rokuHTTP,
 * PrefsRead, showFolder and progressOn are not declared here, so they are inherited from
 * JuiceFragment.
 */
public class VideoFragment extends JuiceFragment {
	/**
	 * onContextItemSelected consumes these ids without doing anything.
	 */
	private static final int MENU_EDIT = 1; 
	private static final int MENU_DELETE = 2;
	private static final int MENU_RENAME = 3;
	/**
	 * Age filters passed to populateList, which stores the last one in iCurrType so refreshes and
	 * folder changes keep the same filter.
	 */
	private static final int LIST_TYPE_TODAY = 11;
	private static final int LIST_TYPE_THIS_WEEK = 12;
	private static final int LIST_TYPE_THIS_MONTH = 13;
	private static final int LIST_TYPE_ALL = 14;
	/**
	 * calcAge uses these unit sizes to step an age down from milliseconds to seconds, minutes,
	 * hours, days and then weeks, months or years.
	 */
	private static final long SECONDS_PER_MINUTE = 60;
	private static final long MINUTES_PER_HOUR = 60;
	private static final long HOURS_PER_DAY = 24;
	private static final long DAYS_PER_WEEK = 7;
	/**
	 * With 31 days, "this month" keeps ages of 0 to 30 whole days, since 30/31 = 0 but 31/31 = 1.
	 */
	private static final long DAYS_PER_MONTH = 31; // Assume 31 days in a month.  Not exact but fairly accurate
    private static final long DAYS_PER_YEAR = 365;
    private static final long MILLISECONDS_PER_SECOND = 1000;	
	/**
	 * Selects the unit calcAge returns; years and any value not listed here both fall through to
	 * the years result.
	 */
	private static final int TIME_CALC_SECONDS = 1;
	private static final int TIME_CALC_MINUTES = 2;
	private static final int TIME_CALC_HOURS = 3;
	private static final int TIME_CALC_DAYS = 4;
	private static final int TIME_CALC_WEEKS = 5;
	private static final int TIME_CALC_MONTHS = 6;
	private static final int TIME_CALC_YEARS = 7; 

	/**
	 * Used as the order argument of the single item added in onCreateContextMenu.
	 */
	private static final int MENU_OPTION_DELETE = 32;
	private int mCategory = 0;
	/**
	 * Distinct bucket names in sorted order, rebuilt by every buildBucketList call.
	 */
	public  ArrayList <String>bucketList;
	private String sRootPath;
	Context ActivityContext;
	GridView gridView;
	GridView imagegrid;
	ImageInfoList imgInfo;
	/**
	 * One flag per grid entry, indexed like imgInfo.imageList. populateList reallocates it all
	 * false, so selections are lost on every refresh.
	 */
	private boolean[] thumbnailsselection; 
	/**
	 * Size of imgInfo.imageList at the end of the last populateList; ImageAdapter.getCount returns
	 * it.
	 */
	private int count;
	
    /**
     * Shared by populateList and buildBucketList, and closed at the end of each.
     */
    private Cursor imagecursor;
    private Cursor actualimagecursor;

    private int image_column_index;
    private int actual_image_column_index;        
	Toast myToast;
	ArrayAdapter bucketAdapter;
	private int mCurPosition = 0;
	/**
	 * Array copy of bucketList for the folder dialog; null until the first buildBucketList call.
	 */
	CharSequence[] bucketListItems = null;
    private static Button btMusic;
	private static Button btRemote;
	private static Button btPhotos;
	private static Button btSettings;	
	
    Button btToday;
    Button btThisWeek;
    Button btThisMonth;
    Button btAll;
    ImageButton btPlayAll;
    ImageButton btFolder;
    ImageButton btSort;
    ImageButton btSelect;
    ImageButton btHelp;
    
	View v;
    /**
     * Set after a tap-to-send when the file ends in .AVI or .FLV. httpHandler shows it once, in
     * place of the OK text, and then clears it.
     */
    private String sWarningMessage;
    private static String sSentOKMessage = "Sent to Roku";
    private static String sSentProblemMessage = "Unable to send to Roku.";    
	/**
	 * When true, the grid shows a checkbox per entry and play-all sends only the checked entries.
	 */
	boolean bShowCheckboxes = false;

	private int iCurrType = LIST_TYPE_ALL;
	File fDefaultCameraFolder = null;
	/**
	 * Port of this phone that goes into each playlist track and into the send request.
	 */
	int iPhonePort = DeviceManager.DEVICE_PORT_JUICE_CLIENT;  // constant
	int prevSpinnerVal = 0;
	
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};

	/**
	 * Passed to rokuHTTP.SendInput in sendToRoku, so every send reports its result here. A Handler
	 * made with the no-argument constructor uses the creating thread's looper, so these toasts run
	 * on that thread.
	 */
	private Handler httpHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Processes incoming messages from HTTP task
			switch (msg.what) {
				// HTTP_STATUS_OK_SEND_INPUT is the successful send. A pending format warning replaces
				// the OK text once and is then cleared, so the next send reports normally.
				case RokuHTTP.HTTP_STATUS_OK_SEND_INPUT:					
					if (sWarningMessage != null)
						showToast (sWarningMessage);
					else
						showToast (sSentOKMessage);
					sWarningMessage = null;	
					break;	
				// The detail text comes from the static RokuHTTP.sErrorString, not from the
				// message.
				case RokuHTTP.HTTP_STATUS_ERROR_QUERY_APPS:
					DebugMsg("HTTP error querying apps");
					showToast ("Communications Error searching for channels: " + RokuHTTP.sErrorString);
					break;
				// msg.obj must be non-null here, since toString is called on it.
				case RokuHTTP.HTTP_STATUS_ERROR_SEND_INPUT:
					DebugMsg("httpHandler HTTP_STATUS_ERROR_SEND_INPUT: " + msg.obj.toString());
					showToast ("Problem sending to Roku: " + msg.obj.toString());					
					break;	
				// Key press errors are only logged; no toast is shown.
				case RokuHTTP.HTTP_STATUS_ERROR_SEND_KEY_PRESS:
				case RokuHTTP.HTTP_STATUS_ERROR_SEND_KEY_DOWN:
					DebugMsg("httpHandler HTTP_STATUS_ERROR_SEND_KEY_??");
					break;					
			}
		}
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	    int duration = Toast.LENGTH_SHORT;
	    int i;
	    
	    // Do initialization here.  Can't do in create
		ActivityContext = getActivity();
		// One Toast is reused by showToast, so a new message replaces the shown text instead of
		// queueing another toast.
		myToast = Toast.makeText(ActivityContext, "...", duration);
    	fDefaultCameraFolder = new File(Environment.getExternalStorageDirectory(), "DCIM");
		sRootPath = getRootPath();		
		// doResume only shows an alert when storage is not mounted; setup carries on regardless.
		doResume();
		// The bucket list must exist before a default folder can be picked from it. With no
		// buckets, sCurrFolder becomes "unknown", which matches no video, so the list starts
		// empty.
		buildBucketList();
		if (bucketListItems != null && bucketListItems.length > 0)
			sCurrFolder = bucketListItems[0].toString(); 
		else
			sCurrFolder = "unknown";		

		// Make sure preferred folder still exists before using it
		PrefsRead();
		// Example: buckets {"Camera", "Movies"} with preference "Movies" give sCurrFolder
		// "Movies"; if "Movies" no longer exists, "Camera" stays selected.
		if (bucketListItems != null && bucketListItems.length > 0)
			for (i = 0; i < bucketListItems.length; i++) {
				if ( bucketListItems[i].toString().equals(fragshare.prefVideoFolder))
					sCurrFolder = fragshare.prefVideoFolder;
			}

		// iCurrType starts as LIST_TYPE_ALL, so the first listing has no age filter.
		populateList( iCurrType );
		selectButton();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {		
		// Reads preferences early when fragshare is still null, so later code can read fragshare.
		if (fragshare == null)
			PrefsRead();				
		v = inflater.inflate(R.layout.photolist, container, false);
		
		// Now that view is created, fill in some initial values into the photo display		
	    btToday = (Button) v.findViewById(R.id.btToday);
	    btToday.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {		
				populateList (LIST_TYPE_TODAY);
				selectButton();
			}	    	 
	    });
	    
	    btThisWeek = (Button) v.findViewById(R.id.btThisWeek);
	    btThisWeek.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {		
				populateList (LIST_TYPE_THIS_WEEK);
				selectButton();
			}	    	 
	    });
	    
	    btThisMonth = (Button) v.findViewById(R.id.btThisMonth);
	    btThisMonth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {		
				populateList (LIST_TYPE_THIS_MONTH);
				selectButton();
			}	    	 
	    });	    
		
	    btAll = (Button) v.findViewById(R.id.btAll);
	    btAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {		
				populateList (LIST_TYPE_ALL);
				selectButton();
			}	    	 
	    });	    
		
		// Writes every listed entry into one videolist.xml, or only the checked ones in checkbox
		// mode, and sends it. The demo build shows the upgrade dialog instead. This button is
		// hidden further down in this method.
		btPlayAll = (ImageButton) v.findViewById(R.id.btPlayAll);
		btPlayAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {		
		   		if (BuildValues.DEMO_ONLY)
					showWarningAd ("This demo version of Juice will let you send the first video in the list to the Roku.  Get the full version to send all songs, albums, playlists and slide shows to your Roku.");					
				else   // Create playlist file with contents
				{
					// Runs before fragshare.phoneIPAddrStr is written into the tracks.
					checkPhoneIPAddress();		
					int numrecords = imgInfo.imageList.size();
					FileUtil futil = new FileUtil();
					
					boolean status = futil.CreateXMLPlaylist("/RokuRemote", "videolist.xml");

					// A false status skips writing and sending and shows the SD card message
					// instead.
					if (status)	{
						for (int j = 0; j < numrecords; j++) {
							ImageInfo i = imgInfo.imageList.get(j);

							boolean bInclude = true;  // default if checkbox isn't shown
							// The checkbox flag is used only in checkbox mode; otherwise every
							// entry is included.
							if (bShowCheckboxes && thumbnailsselection != null && thumbnailsselection.length >= j)
								bInclude = thumbnailsselection[j];
							
							if (i != null && status) {					
								if (bInclude)	
									futil.WriteXMLTrack(i.uri_path, i.bucket_name, i.bucket_name, i.bucket_name, i.uri_path, fragshare.phoneIPAddrStr, iPhonePort, 0, false);
							}	
						}

						// The playlist is closed before sendToRoku, so the file is complete when
						// the send starts.
						futil.CloseXMLPlaylist();
						sendToRoku (sRootPath + "/RokuRemote/videolist.xml","VideoList", "-", "-", "videolist");	
					}
					else
					{
						showToastLog ("Could not write to SD Card.  Is it full?");				
					}
					
				}					
			
			}    		
		});
		
		// Rebuilds the bucket list on each tap so that new folders appear. A choice becomes the
		// saved preference and repopulates the grid with the current age filter.
		btFolder = (ImageButton) v.findViewById(R.id.btFolder);
		btFolder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {		
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				buildBucketList();
				builder.setTitle("Choose A Folder..");			
						
				builder.setItems(bucketListItems, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {					    	
						// which indexes bucketListItems as rebuilt just before this dialog was
						// built.
						sCurrFolder = bucketListItems[which].toString();						
						showFolder();
						setPrefVideoFolder(sCurrFolder);
						populateList(iCurrType);						
				    }
				});
				
				AlertDialog alert = builder.create();
				alert.show();				
			}    		
		});	

		// Toggles checkbox mode. Repopulating also clears every selection, because populateList
		// reallocates thumbnailsselection.
		btSelect = (ImageButton) v.findViewById(R.id.btSelect);
		btSelect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (bShowCheckboxes == false) {					
					bShowCheckboxes = true;
					showToast (getActivity().getString(R.string.select_videos));					
				}
				else
				bShowCheckboxes = false;
				populateList( iCurrType );
			}
		});	
		
		// iSortBy marks the checked row. Picking row 0 (date) or row 1 (name) sets iSortBy,
		// refreshes the list and closes the dialog stored in sortDialog.
		btSort = (ImageButton) v.findViewById(R.id.btSort);
		btSort.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
				final CharSequence[] items={"Date", "Name"};;
	    		
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle("Sort By");
				builder.setSingleChoiceItems(items, iSortBy, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						switch (item)
						{
							case 0:
								iSortBy = SORT_BY_DATE;
								refreshList();
							break;
							case 1:
								iSortBy = SORT_BY_NAME;
								refreshList();
							break;
						}
										
						// sortDialog is assigned right after create, before the dialog is shown,
						// so it is set by the time a row is picked.
						if (null != sortDialog) // safeguard
							sortDialog.dismiss();					
					}
				});
				sortDialog = builder.create(); 
				sortDialog.show();					
				
			}	  
				
		});
		// Hide these buttons
		btPlayAll.setVisibility(View.GONE);		
		// The spacers are hidden along with the play-all and select buttons.
		TextView spacer2 = (TextView) v.findViewById(R.id.spacer2);
		spacer2.setVisibility(View.GONE);
		TextView spacer3 = (TextView) v.findViewById(R.id.spacer3);
		spacer3.setVisibility(View.GONE);		
		btSelect.setVisibility(View.GONE);	
		
		tvFolder = (TextView) v.findViewById(R.id.tvFolder);
		// If the asset font cannot be loaded, the exception is swallowed, tf stays null and the
		// filter buttons keep their default font.
		Typeface tf=null;
		try {
			Activity act = getActivity();		
			tf = Typeface.createFromAsset(act.getAssets(), "fonts/roboto_regular.ttf");
		}
		catch (Exception ex)
		{
			
		}
		if (tf != null) {
			btToday.setTypeface(tf);
			btThisWeek.setTypeface(tf);
			btThisMonth.setTypeface(tf);			
			btAll.setTypeface(tf);			
		}		
		return v;
	}

    /**
     * Adds one "Delete Video" item: its group is FRAGMENT_ID_PHOTOS, its item id is the pressed
     * view's id and its order is MENU_OPTION_DELETE.
     */
    @Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle("Video Options");
		menu.add(SettingsValues.FRAGMENT_ID_PHOTOS, v.getId(),MENU_OPTION_DELETE, "Delete Video");


	}  		

	public void refreshList() {
		populateList( iCurrType );
	}
	    
	/**
	 * Queries the MediaStore for videos in sCurrFolder and applies the age filter to each row. It
	 * then adds the files of the SHOWBOX_DIR folder when that folder is the current one, sizes the
	 * selection array and installs a new ImageAdapter and tap listener. The body runs between
	 * progressOn and progressOff.
	 */
	private void populateList(int listType) {
		int image_id;
		Date tDateTaken;	
		iCurrType = listType;	
				
		progressOn();
		imgInfo = new ImageInfoList();	

		// This column order fixes the indexes 0 to 4 read below with getInt(0), getLong(1) and
		// getString(2..4); a new column must keep it.
		String[] projection = {MediaStore.Video.Media._ID,  
							   MediaStore.Video.Media.DATE_TAKEN,
			                   MediaStore.Video.Media.DATA,
			                   MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
			                   MediaStore.Video.Media.DISPLAY_NAME
				                   
				   };

		String selection = "";
	    String[] selectionArgs = null;
	    String sortOrder = "";
	    
		// The folder name is bound as a "?" argument instead of being spliced into the SQL text.
		selection = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ?"; 
	    selectionArgs = new String[] {sCurrFolder};

	    // DESC for descending
	    if ( iSortBy == SORT_BY_NAME)
	    	sortOrder = "bucket_display_name COLLATE LOCALIZED ASC, _display_name ASC";
	    else
	    	sortOrder = "bucket_display_name COLLATE LOCALIZED ASC, datetaken DESC";
	    
	    // Sort by name puts display names in ascending order; otherwise the newest DATE_TAKEN
	    // comes first. The bucket term is the same for every row, since only one bucket is
	    // selected.
	    imagecursor = ActivityContext.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
	    		projection,
			                       selection, 
			                       selectionArgs,
			                       sortOrder);
	    
		Date curDate = new Date(System.currentTimeMillis());

	    int numRecords = 0;
	    // A null cursor leaves numRecords at 0, so the grid is still set up, just empty.
	    if ( imagecursor != null)
	    {
	        numRecords = imagecursor.getCount();
			image_column_index = imagecursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
	        imagecursor.moveToFirst();	        
	    }

	    boolean bOK = false;
		for (int i = 0; i < numRecords; i++) {
			int tImageId = imagecursor.getInt(0);	
			// DATE_TAKEN is read as milliseconds since the epoch, which is what new Date(long)
			// expects.
			long tLongDateTaken = imagecursor.getLong(1);
			tDateTaken =  new Date(tLongDateTaken);					
			String tURIPath;
			

			DateFormat formatter = new SimpleDateFormat("MMMM dd, yyyy h:mmaa");			
			String dateString = formatter.format(tDateTaken);

			tURIPath= imagecursor.getString(2);
			String tBucketName= imagecursor.getString(3);
			// Null names become "" so that the comparison below and the grid label never see null.
			if (tBucketName == null)
				tBucketName = "";
			String tDisplayName = imagecursor.getString(4);
			if (tDisplayName == null)
				tDisplayName = "";

            // Add image record to list
            // Build thumbnail on demand once image in ID is known
			Uri tUri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
	      			Integer.toString(tImageId)); 
            
            // Add the video if it's in the current folder and within the age limit
            if (tBucketName.equalsIgnoreCase(sCurrFolder) == false)
            	bOK = false;
            else
            {
				bOK = false;
				// The filters count whole elapsed units back from now, not calendar periods.
				// Example: a video taken 30 hours ago has 30/24 = 1 day and fails "today", but 1/7
				// = 0 weeks, so it passes "this week".
				if (listType == LIST_TYPE_TODAY) {
					if( calcAge (tDateTaken, TIME_CALC_DAYS) < 1)
						bOK = true;
				}
				else if (listType == LIST_TYPE_THIS_WEEK) {
					if( calcAge (tDateTaken, TIME_CALC_WEEKS) < 1)
						bOK = true;
				} 
				else if (listType == LIST_TYPE_THIS_MONTH) {
					// Example: 30 days ago gives 30/31 = 0 and is kept; 31 days ago gives 1 and is
					// dropped.
					if( calcAge (tDateTaken, TIME_CALC_MONTHS) < 1)
						bOK = true;
				} 
				else if (listType == LIST_TYPE_ALL) {
					bOK = true;
				}
            }
			if (bOK)
				imgInfo.AddRecord (tImageId, tDateTaken, tUri, tURIPath, tBucketName, tDisplayName, 0, 0, 0);
				
			imagecursor.moveToNext();
		}

	    if ( imagecursor != null) {
			imagecursor.close();
	    }
	    
	    // Modally add private juice folder as one of the buckets (albums)
    	FileUtil futil = new FileUtil();
    	// Files in SHOWBOX_DIR are listed only while that folder is the current one. Their records
    	// have id 0, a null date and a null uri, so their thumbnails can only come from the cached
    	// file path.
    	File showboxDir = futil.getShowboxFolder();

	   	String sFileName = null;
	   	if ( showboxDir != null 
	   			&& showboxDir.exists() 
	   			&& (sCurrFolder != null)	
	   			&& (sCurrFolder.equals(FileUtil.SHOWBOX_DIR)))
		{
	
			for (File f : showboxDir.listFiles() ) {
				// Only files are listed; a subfolder is not a video.
				if (f.isFile()) {
					sFileName = f.getName();
			
					String sFilePath =  f.getAbsolutePath();
					imgInfo.AddRecord (0, null, null, sFilePath, FileUtil.SHOWBOX_DIR, sFileName, 0, 0, 0);
				}
			}
		} 
	    
		// count and thumbnailsselection are set together after all records are added, so the
		// adapter positions and the checkbox indexes line up.
		count = imgInfo.imageList.size();		
		thumbnailsselection = new boolean[count];

		imagegrid = (GridView) v.findViewById(R.id.gridView);
		imagegrid.setAdapter(new ImageAdapter(ActivityContext.getApplicationContext()));     


		// Click event receiver
		imagegrid.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView parent, View v, int position, long id)
			{
				// In the demo build only position 0, the first video, can be sent.
				if (position > 0 && BuildValues.DEMO_ONLY) {
					showWarningAd ("This demo version of Juice will let you send the first video in the list to the Roku.  Get the full version to send all songs, albums, playlists and slide shows to your Roku.");					
				}
				else
				{
					// A tap sends a one-track videolist.xml, which overwrites the file play-all
					// writes.
					checkPhoneIPAddress();		
					ImageInfo i;
					i = imgInfo.imageList.get(position); 
					// Clears any earlier warning so it cannot be shown for this send.
					sWarningMessage = null;
					
					if (i != null) {
						if (fragshare == null ) {
							showToastLog("Unable to share.  Please try again");
						}
						else {
							FileUtil futil = new FileUtil();

							// re-using videolist.xml
							boolean status = futil.CreateXMLPlaylist("/RokuRemote", "videolist.xml");
							if (status)	{
								futil.WriteXMLTrack(i.uri_path, i.bucket_name, i.bucket_name, i.bucket_name,
										i.uri_path, fragshare.phoneIPAddrStr, iPhonePort, 0, false);
								futil.CloseXMLPlaylist();
								sendToRoku (sRootPath + "/RokuRemote/videolist.xml","Videolist", "-", "-", "videolist");
							} else {
								showToastLog ("Could not write to SD Card.  Is it full?");
							}
							
							// Upper-casing makes ".avi" and ".AVI" match alike; the warning is
							// only read when httpHandler handles a success message.
							String sUpperName = i.uri_path.toUpperCase();
							if (sUpperName.endsWith(".AVI"))
								sWarningMessage = "Warning: AVI formatted videos are not supported by Roku";							
							if (sUpperName.endsWith(".FLV"))
								sWarningMessage = "Warning: FLV formatted videos are not supported by Roku";							
						}
					}
				}

			}        
		});  


		showFolder();
		progressOff();   
	}


	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		switch(menuItem.getItemId()) {
		case MENU_EDIT:
		case MENU_DELETE: {
		 	return true;
		}
		case MENU_RENAME: {
		 	return true;
		}
		default: {
			return super.onContextItemSelected(menuItem);
		}}
	}

	private void updateImage(int position) {
		mCurPosition = position;
	}
		
	public void doDestroy() {
	}	
	
	/**
	 * Reads preferences if needed and refreshes the phone address. It then passes the address, the
	 * port as a string, the playlist file path, the metadata and sType to rokuHTTP, with
	 * httpHandler to receive the result.
	 */
	private void sendToRoku( final String sURLFile, final String title, final String artist, final String album, final String sType) {
		if (fragshare == null )	
			PrefsRead();
		checkPhoneIPAddress();		
		String sUrl = "http://" + fragshare.phoneIPAddrStr + ":" + String.valueOf(iPhonePort) + sURLFile;
		sUrl = sUrl.replace(" ", "+");
		rokuHTTP.SendInput(fragshare.phoneIPAddrStr, String.valueOf(iPhonePort), sURLFile,
				title, artist, album, sType, httpHandler);	
	}

	/**
	 * Builds a mini thumbnail from the video file and caches it with writeThumbnail, so the cache
	 * fallback in loadThumbnailImage can find it later. Returns null when no frame could be made
	 * or when any exception occurs.
	 */
	protected Bitmap createThumbnailImage(String path, Context mContext) {
		try {
			  Bitmap bm = ThumbnailUtils.createVideoThumbnail(path,
				  		  MediaStore.Video.Thumbnails.MINI_KIND);
			if (bm != null)
			{
				FileUtil futil = new FileUtil();
				futil.writeThumbnail(path, bm); // Cache it
				return bm;				
			}
			else
				return null;				
		}
		catch (Exception ignore)
		{
			return null;
		}		
	}

	/**
	 * Tries the MediaStore thumbnail first; a null from it is returned as is, and only an
	 * exception or a null uri falls through to the cached thumbnail file. Returns null when
	 * neither source is available.
	 */
	protected Bitmap loadThumbnailImage(ImageInfo i, Context mContext) {
		// The media ID is the last segment of the content URI
		
		Bitmap bitmap = null;

		if ( i != null) {
			// Try this first
			if (i.uri != null ) {
				String url = i.uri.toString();
	   			// Example: a URI ending in "/42" gives id 42.
	   			int originalImageId = Integer.parseInt(url.substring(url.lastIndexOf("/") + 1, url.length()));
				try {
					return MediaStore.Video.Thumbnails.getThumbnail(
							mContext.getContentResolver(),
							originalImageId,
							MediaStore.Video.Thumbnails.MINI_KIND,
							null);
				}
				catch (Exception exc) {
				}
			}			
			// Else fall back to a cached thumbnail file
			if ( i.uri_path != null) {
				FileUtil futil = new FileUtil();
				bitmap = futil.readThumbnail(i.uri_path);
			}
		}
    
		return bitmap;
	}


	/**
	 * Looks up the DATA path for the URI and returns null unless exactly one row matches. It
	 * decodes that file at full size with default options, and the finally block closes the cursor
	 * on every return.
	 */
	public Bitmap loadFullImage(Context context, Uri photoUri) {
		Cursor photoCursor = null;
		try { 
			// /////// Retrieve the photo taken ///////////////////
			String[] filePathColumn = { MediaStore.Images.Media.DATA };
			photoCursor = context.getContentResolver().query(photoUri, filePathColumn, null, null, null);
			if (photoCursor == null || photoCursor.getCount() != 1)
				return null;
            
			photoCursor.moveToFirst();
			int fileIndex = photoCursor.getColumnIndex(filePathColumn[0]);
			String fileName = photoCursor.getString( fileIndex );

			BitmapFactory.Options options = null;    			
			Bitmap b2 = BitmapFactory.decodeFile(fileName, options);
			
        	return b2;
		}
		finally { 
			if (photoCursor != null)
				photoCursor.close();
		}
	}
        
	/**
	 * Returns "unknown" when the query gives no cursor; otherwise returns the DATA path from the
	 * first row.
	 */
	public String getRealPathFromURI(Uri contentUri) {
		String[] proj = { MediaStore.Images.Media.DATA };
	    Cursor cursor = ActivityContext.getContentResolver().query(contentUri, proj, null, null, null);
	    
	    if (cursor == null) {
	        return "unknown";
	    } else {
	        int column_index = cursor
	                .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	        cursor.moveToFirst();
	        String path = cursor.getString(column_index);
	        cursor.close();
	        return path;
	    }
	}

	/**
	 * Integer division truncates at each step. Example: 100000 s gives 1666 min, then 27 h, then 1
	 * day, then 0 weeks. A date in the future gives a negative age, which passes every "< 1" test
	 * in populateList.
	 */
	private  long calcAge(Date DateTaken, long timeType)
	{
		long timeDifferenceSecs = 0;
	    long timeDifferenceInHours = 0;
	    long timeDifferenceInMinutes = 0;	    
	    long timeDifferenceInDays = 0;
		long currentTimeMillis = 0;
		
	    Date today = new Date();
	    currentTimeMillis = today.getTime();
	    long dateBackMillis = DateTaken.getTime();
	    timeDifferenceSecs = (currentTimeMillis - dateBackMillis)/MILLISECONDS_PER_SECOND;
	    timeDifferenceInMinutes = timeDifferenceSecs / SECONDS_PER_MINUTE;
	    timeDifferenceInHours = timeDifferenceInMinutes / MINUTES_PER_HOUR;
	    timeDifferenceInDays= timeDifferenceInHours / HOURS_PER_DAY;

		if (timeType == TIME_CALC_SECONDS)
			return timeDifferenceSecs;
		else if (timeType == TIME_CALC_MINUTES)
			return timeDifferenceInMinutes;
		else if (timeType == TIME_CALC_HOURS)
			return timeDifferenceInHours;
		else if (timeType == TIME_CALC_DAYS)
			return timeDifferenceInDays;
		else if (timeType == TIME_CALC_WEEKS)
			return (timeDifferenceInDays  / DAYS_PER_WEEK);
		else if (timeType == TIME_CALC_MONTHS)
			return (timeDifferenceInDays  / DAYS_PER_MONTH);
		// Years and any other type
		return (timeDifferenceInDays  / DAYS_PER_YEAR);
	}

	/**
	 * Collects each distinct video bucket name once, then adds SHOWBOX_DIR, and copies the result
	 * into bucketListItems for the folder dialog.
	 */
	private void buildBucketList () {
        int numRecords;

        bucketList = new ArrayList<String>();

		String[] projection = {MediaStore.Video.Media._ID,
			                   MediaStore.Video.Media.BUCKET_DISPLAY_NAME
				                   
				   };

		String selection = "";
	    String[] selectionArgs = null;
	    String sortOrder = "";
	    
	    // An empty selection matches every video row.
	    selection = "";

	    // DESC for descending
	    sortOrder = "bucket_display_name COLLATE LOCALIZED ASC, datetaken DESC";
	    
	    imagecursor = ActivityContext.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
	    		projection,
			                       selection, 
			                       selectionArgs,
			                       sortOrder);
	    
		Date curDate = new Date(System.currentTimeMillis());

	    numRecords = 0;
	    if ( imagecursor != null)
	    {
	        numRecords = imagecursor.getCount();
	        imagecursor.moveToFirst();	        
	    }
	    String sPrevBucket = null;
	    String tBucketName;

		for (int i = 0; i < numRecords; i++) {
			tBucketName= imagecursor.getString(1);
			if (tBucketName == null)
				tBucketName = "";

			// Rows are sorted by bucket first, so equal names are adjacent and comparing with the
			// previous name is enough to skip repeats. Example: A, A, B gives [A, B].
			if ((sPrevBucket == null) || (sPrevBucket.equals(tBucketName) == false))   // change
				bucketList.add(tBucketName);

			sPrevBucket = tBucketName;
			imagecursor.moveToNext();
		}
		
	    if ( imagecursor != null) {
			imagecursor.close();
	    }
	    
		// Modally add private juice folder as one of the buckets 
    	FileUtil futil = new FileUtil();
    	File showboxDir = futil.getShowboxFolder();

		// SHOWBOX_DIR is added only when its folder exists and the name is not already a
		// MediaStore bucket.
		if ( showboxDir != null 
				&& showboxDir.exists() 
				&& (bucketList.contains(FileUtil.SHOWBOX_DIR) == false))
			bucketList.add(FileUtil.SHOWBOX_DIR);
		
		bucketListItems = new CharSequence[bucketList.size()];
		// iterate through the java list
		
		for (int i=0; i<bucketList.size(); i++) {			
			bucketListItems[i] = bucketList.get(i).toString();
		}		
		
	}

	// Change style of buttons to indicate which one is selected
	private void selectButton() {
		// Exactly one filter button gets the pressed style. A type not listed here leaves all four
		// styles unchanged.
		if (iCurrType == LIST_TYPE_TODAY) {
			setButtonPressed (btToday);
			setButtonNormal (btThisWeek);
			setButtonNormal (btThisMonth);			
			setButtonNormal (btAll);
		}
		else if (iCurrType == LIST_TYPE_THIS_WEEK) {
			setButtonNormal (btToday);
			setButtonPressed (btThisWeek);
			setButtonNormal (btThisMonth);			
			setButtonNormal (btAll);
		}
		else if (iCurrType == LIST_TYPE_THIS_MONTH) {
			setButtonNormal (btToday);
			setButtonNormal (btThisWeek);
			setButtonPressed (btThisMonth);			
			setButtonNormal (btAll);
		}
		else if (iCurrType == LIST_TYPE_ALL) {
			setButtonNormal (btToday);
			setButtonNormal (btThisWeek);
			setButtonNormal (btThisMonth);			
			setButtonPressed (btAll);
		}
		
	}
	
	private  final int BUTTON_SELECTED_COLOR = 0x001133;	
	
	private final int BUTTON_UNSELECTED_COLOR = 0xCCCC22;

	/**
	 * The normal and pressed styles each set both a text color and a background drawable from
	 * resources.
	 */
	public void setButtonNormal(Button b) { 
		b.setTextColor(getResources().getColor(R.color.r3_text_normal) );
		b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_r3_normal));
	}

	public void setButtonPressed(Button b) { 
		b.setTextColor(getResources().getColor(R.color.r3_text_pressed) );
		b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_r3_pressed));
	}
	
	/**
	 * Returns at once while fragshare is null. Otherwise, if external storage is not
	 * MEDIA_MOUNTED, it shows an alert with only an OK button and returns; nothing is blocked or
	 * retried.
	 */
	public void doResume() {
		String state = null;

		if (fragshare == null)
			return;

		state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can write.  No problem
		}		
		else {
			AlertDialog.Builder alertbox = new AlertDialog.Builder(ActivityContext);

			alertbox.setMessage("This app requires access to an SD Card but can't access it. Is your device mounted as a drive?");

			alertbox.setNeutralButton("Ok", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface arg0, int arg1) {
				}
			});
			alertbox.show();
			return;
		}
	} 	

	
    /**
     * myToast is created in onActivityCreated, so this must not be called before that.
     */
    private void showToast(String s) {
   	 myToast.setText(s);
   	 myToast.show();
   	 
   }

    // This function will display the toast message and log the activity to the debug window
    private void showToastLog(String s) {
    	showToast (s);
    	DebugMsg (s);      
       
    }
	
	/**
	 * Logs at info level under a fixed tag.
	 */
	public static void DebugMsg (String s) {
		Log.i("==JUICE Video: ", s);
	}
	
	/**
	 * Returns "" when external storage is not a directory; the playlist paths given to sendToRoku
	 * then begin directly with "/RokuRemote".
	 */
	private String getRootPath() {
		String absPath="";
		File wwwroot = Environment.getExternalStorageDirectory();

		if (wwwroot.isDirectory()) {
			absPath = wwwroot.getAbsolutePath();					
		}	
        
		return absPath;
	}
	 
	 /**
	  * The OK button just closes the dialog; the other button closes it and opens
	  * BuildValues.FULL_VERSION_PATH with ACTION_VIEW.
	  */
	 private void showWarningAd (String s) {
		    AlertDialog.Builder b = new AlertDialog.Builder(ActivityContext);
		    b.setIcon(android.R.drawable.ic_dialog_alert);
		    b.setTitle("Alert");
		    b.setMessage(s);
		    b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int id) {
		            dialog.cancel();
		        }

		    });
		    
		    b.setNegativeButton("Get Full Version", new DialogInterface.OnClickListener() {
		        
		    	@Override
		        public void onClick(DialogInterface dialog, int id) {
		            dialog.cancel();
		    		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(BuildValues.FULL_VERSION_PATH)));
		        }	    
		    });			    
		    b.show();
		}	 

		@Override
		public
		void shareInfo(FragShare sharedInfo, int iItem) {
			super.shareInfo (sharedInfo, iItem);		
		}

	@Override
	public void onResume() {
		if (SettingsValues.DETAIL_TRACE)
			DebugMsg("super onResume");
		super.onResume();
		if (SettingsValues.DETAIL_TRACE)
			DebugMsg("end onResume");
	}

	
	// This function returns a view for one of the images
	public  class ImageAdapter extends BaseAdapter {
			
		private Context mContext;
		private boolean isInitialLayout;
		public ImageAdapter(Context c) {
			mContext = c;
		}

		/**
		 * Returns the count field, so the grid size follows the last populateList, not the array
		 * directly.
		 */
		@Override
		public int getCount() {
			return count;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ImageInfo i;
		 
			final ViewHolder holder;		 
			View itemView = convertView;			

			// Keep this to minimum, as only needed once
	        if (itemView == null) { 
	        	LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(
	        	        Context.LAYOUT_INFLATER_SERVICE);
	            itemView = inflater.inflate(R.layout.grid_image_item, null);
			   
	            TextView label1 = (TextView)itemView.findViewById(R.id.label);
			   CheckBox cb = (CheckBox)itemView.findViewById(R.id.itemCheckBox);
			   
			   
			   if (bShowCheckboxes)
				   label1.setVisibility(View.VISIBLE);
			   else
				   label1.setVisibility(View.VISIBLE);

			   ImageView icon = (ImageView)itemView.findViewById(R.id.icon);				   
			   
	           holder = new ViewHolder();              
	           holder.text1 = label1;
	           holder.image = icon;
	           holder.checkbox = cb;
	           
	           itemView.setTag(holder);
	        } else {
	            holder = (ViewHolder) itemView.getTag();
	        } 
	        
	        holder.image.setTag(position);		
	        // The checkbox id carries the position, so the click listener can find its flag in
	        // thumbnailsselection.
	        holder.checkbox.setId(position);
	        holder.checkbox.setChecked(thumbnailsselection[position]);
	        
	        holder.checkbox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {	
					CheckBox cb = (CheckBox) v;
					int id = cb.getId();
					
					// Only ids inside the current array are toggled; the listener sets the flag
					// and the checkbox together.
					if (thumbnailsselection != null && thumbnailsselection.length > id)
						if (thumbnailsselection[id]){ 
							cb.setChecked(false);
							thumbnailsselection[id] = false;
						} else {
							cb.setChecked(true);
							thumbnailsselection[id] = true;
						}
					}
			});	
         	        
	        Bitmap bm = null;
			i = imgInfo.imageList.get(position); 		
			if (i != null) {
				int image_id = i.image_id;
				holder.text1.setText(i.display_name);

				// Entries from SHOWBOX_DIR get three label lines; all others get two.
				if (i.bucket_name != null 
						&& i.bucket_name.contains(FileUtil.SHOWBOX_DIR))
					holder.text1.setMaxLines(3);
				else
					holder.text1.setMaxLines(2);
			}			

			if (i != null)   // This triggers an image load
					bm = loadThumbnailImage(i, mContext);					           

			holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);

			// On a miss, createThumbnailImage caches a thumbnail for the next getView, and the
			// generic movie icon is shown meanwhile.
			if(bm != null)
				holder.image.setImageBitmap(bm);
			else {
				Bitmap bm2 = createThumbnailImage(i.uri_path, mContext);  // Cache a thumbnail for next time
				holder.image.setImageResource(R.drawable.movie_icon); // Set to generic for now
			}        
			
	        // Visibility is set on every call, because a recycled view keeps the state it had for
	        // its previous position.
	        if (bShowCheckboxes)
	        	holder.checkbox.setVisibility(View.VISIBLE);
	        else
	        	holder.checkbox.setVisibility(View.GONE);	        	
			return itemView;
		}

	}
	
	    /**
	     * Holds an item's child views in its tag, so findViewById runs only when the item is first
	     * inflated.
	     */
	    public static class ViewHolder {
	        public TextView text1;
	        public ImageView image;
	        public CheckBox checkbox; 
	    }
	    
}
