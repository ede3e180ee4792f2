/*
 * Lists the images of one media-store folder (bucket) in a grid, filtered by age (today, this
 * week, this month or all) and sorted by date or by name, and sends one photo or a slideshow to a
 * networked player. populateList is the hub: it queries the media store, fills imgInfo with the
 * matching records, resets the per-item selection array and installs a new ImageAdapter, whose
 * getView reads imgInfo and thumbnailsselection by grid position. Sending writes an XML playlist
 * under the external storage root through FileUtil, then sendToRoku hands the playlist path, the
 * phone's address and iPhonePort to rokuHTTP, whose results arrive as messages in httpHandler.
 * onActivityCreated depends on the views that onCreateView inflated, and the chosen folder is
 * saved with setPrefPhotoFolder and restored through PrefsRead.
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
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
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

public class PhotoFragment extends JuiceFragment {

	private static Button btPhotos, btMusic, btRemote, btSettings;
	/**
	 * Shown by httpHandler when the send reports success.
	 */
	private static String sSentOKMessage = "Sent to Roku";
	private static String sSentProblemMessage = "Unable to send to Roku.";
	Context ActivityContext;
	TextView tvPhotoWarning;
	ImageView imgRedArrow;
	private int count;
	private Cursor imagecursor, actualimagecursor;
	private int image_column_index, actual_image_column_index;
	/**
	 * Port on which the phone serves the photo files; it is written into every playlist track and
	 * also passed to rokuHTTP.SendInput.
	 */
	int iPhonePort = DeviceManager.DEVICE_PORT_JUICE_CLIENT;
	int prevSpinnerVal = 0;
	GridView imagegrid, gridView;
	/**
	 * One flag per entry of imgInfo.imageList, at the same index. populateList replaces it with an
	 * all-false array, so any repopulate (filter, sort, select toggle, folder change, delete,
	 * rotate) clears the checked photos.
	 */
	private boolean[] thumbnailsselection;
	Toast myToast;
	Button btToday, btThisWeek, btThisMonth, btAll;
	ImageButton btSelect, btSort, btFolder, btPlayAll, btHelp;
	/**
	 * Records the grid currently shows; grid positions, context-menu positions and
	 * thumbnailsselection indexes all point into imageList.
	 */
	ImageInfoList imgInfo;
	/**
	 * Toggled by btSelect; when true, each cell shows its checkbox and Play All sends only the
	 * checked photos.
	 */
	boolean bShowCheckboxes = false;
	public ArrayList<String> bucketList;
	Uri mediaURI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	CharSequence[] bucketListItems = null;
	View v;
	private String sRootPath;
	/**
	 * Current filter, one of the LIST_TYPE_* values. It starts at LIST_TYPE_NONE, under which
	 * populateList adds no records and selectButton shows the arrow and the warning.
	 */
	private int iCurrType = 10;
	/**
	 * No filter branch in populateList matches this value, so bOK stays false for every row and
	 * the grid is empty.
	 */
	final private static int LIST_TYPE_NONE = 10;
	final private static int LIST_TYPE_TODAY = 11;
	final private static int LIST_TYPE_THIS_WEEK = 12;
	final private static int LIST_TYPE_THIS_MONTH = 13;
	final private static int LIST_TYPE_ALL = 14;
	File fDefaultCameraFolder = null;

	/**
	 * Used as both the item id and the order in onCreateContextMenu; myOnContextItemSelected
	 * switches on the order, and ROTATE also serves as the request code for RotateActivity.
	 */
	final private static int MENU_OPTION_ROTATE = 31;
	final private static int MENU_OPTION_DELETE = 32;

	private final int BUTTON_SELECTED_COLOR = 0x00001133;
	private final int BUTTON_UNSELECTED_COLOR = 0x00CCCC22;

	private int mCategory = 0;
	private int mCurPosition = 0;

	/**
	 * Keeps the contextual action bar subtitle in step with the number of checked cells in
	 * imagegrid; the other callbacks accept the mode and do nothing.
	 */
	public class MultiChoiceModeListener implements
			AbsListView.MultiChoiceModeListener {
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.setTitle("Select Items");
			mode.setSubtitle("One item selected");
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
		}

		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int position,
				long id, boolean checked) {
			// Here you can do something when items are selected/de-selected,
			// such as update the title in the CAB
			int selectCount = imagegrid.getCheckedItemCount();
			// Only a count of exactly one gets the singular text; zero falls to the default and
			// reads "0 items selected".
			switch (selectCount) {
			case 1:
				mode.setSubtitle("One item selected");
				break;
			default:
				mode.setSubtitle("" + selectCount + " items selected");
				break;
			}
		}
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};	
	
	//--------------------------------------------------------------------
	private Handler httpHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			// The send-key errors are only logged. HTTP_STATUS_ERROR_SEND_INPUT calls toString on
			// msg.obj, so its sender must attach an object.
			switch( msg.what )
			{
				// Query failures add RokuHTTP's shared error string to the toast.
				case RokuHTTP.HTTP_STATUS_ERROR_QUERY_APPS:
					DebugMsg("HTTP error querying apps");
					showToast("Communications Error searching for channels: " + RokuHTTP.sErrorString );
					break;
				case RokuHTTP.HTTP_STATUS_ERROR_SEND_KEY_PRESS:	// fall through
				case RokuHTTP.HTTP_STATUS_ERROR_SEND_KEY_DOWN:
					DebugMsg("httpHandler HTTP_STATUS_ERROR_SEND_KEY_??");
					break;
				// A successful send shows sSentOKMessage in the shared toast.
				case RokuHTTP.HTTP_STATUS_OK_SEND_INPUT:
					showToast( sSentOKMessage );
					break;
				case RokuHTTP.HTTP_STATUS_ERROR_SEND_INPUT:
					DebugMsg("httpHandler HTTP_STATUS_ERROR_SEND_INPUT: " + msg.obj.toString());
					showToast("Problem sending to Roku: " + msg.obj.toString());
					break;
			}
		}
	};

	/**
	 * Sets the context and the shared toast first, because showToast and the media queries below
	 * need them. The folder then defaults to the first bucket name (the bucket query sorts by
	 * name), or to "unknown" when the store has no images.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ActivityContext = getActivity();
		myToast = Toast.makeText(ActivityContext, "...", Toast.LENGTH_SHORT);
		fDefaultCameraFolder = new File(
				Environment.getExternalStorageDirectory(),
				Environment.DIRECTORY_DCIM);
		sRootPath = getRootPath();
		doResume();
		buildBucketList();
		if (bucketListItems != null && bucketListItems.length > 0) {
			sCurrFolder = bucketListItems[0].toString();
		} else {
			sCurrFolder = "unknown";
		}
		// Must come before the loop, which compares each bucket with fragshare.prefPhotoFolder;
		// the saved folder replaces the default only when it still exists.
		PrefsRead();		
		//coerce the current folder to be one that actually is present 
		if (bucketListItems != null && bucketListItems.length > 0) {
			for (int i=0; i<bucketListItems.length; i++) {
				if (bucketListItems[i].toString().equals(fragshare.prefPhotoFolder)) {
					sCurrFolder = fragshare.prefPhotoFolder;
				}
			}
		}
		// Large folders start unfiltered-but-empty to avoid listing everything at once: for
		// example, 250 photos give LIST_TYPE_NONE (empty grid plus the arrow prompt), while 150
		// photos give LIST_TYPE_ALL.
		if (getPhotoCount() >= 200) {
			iCurrType = 10;
		} else {
			iCurrType = 14;
		}
		// populateList stores iCurrType before selectButton reads it to style the buttons.
		populateList(iCurrType);
		selectButton();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Loads fragshare if no other path has, because the listeners below read
		// fragshare.phoneIPAddrStr.
		if (fragshare == null) {
			PrefsRead();
		}
		v = inflater.inflate(R.layout.photolist, container, false);
		imgRedArrow = (ImageView) v.findViewById(R.id.imgRedArrow);
		tvPhotoWarning = (TextView) v.findViewById(R.id.tvPhotoWarning);
		btToday = (Button) v.findViewById(R.id.btToday);
		// Each filter button repopulates first and then restyles, because selectButton reads the
		// iCurrType that populateList has just set.
		btToday.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				populateList(LIST_TYPE_TODAY);
				selectButton();
			}
		});
		btThisWeek = (Button) v.findViewById(R.id.btThisWeek);
		btThisWeek.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				populateList(LIST_TYPE_THIS_WEEK);
				selectButton();
			}
		});
		btThisMonth = (Button) v.findViewById(R.id.btThisMonth);
		btThisMonth.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				populateList(LIST_TYPE_THIS_MONTH);
				selectButton();
			}
		});
		btAll = (Button) v.findViewById(R.id.btAll);
		btAll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				populateList(LIST_TYPE_ALL);
				selectButton();
			}
		});

		btPlayAll = (ImageButton) v.findViewById(R.id.btPlayAll);
		btPlayAll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A demo build shows the upgrade dialog and sends nothing from this button.
				if (BuildValues.DEMO_ONLY)
				{
					showWarningAd("This demo version of Juice will let you " +
							"send the first photo in the list to the Roku.  Get " +
							"the full version to send all songs, albums, playlists " +
							"and slide shows to your Roku.");
				} 
				else 
				{
					boolean bInclude;
					// Refreshes fragshare.phoneIPAddrStr before it is written into every track.
					checkPhoneIPAddress();

					int numrecords = imgInfo.imageList.size();
					FileUtil futil = new FileUtil();
					boolean status;
					// When the playlist file cannot be created, the method toasts and returns
					// before anything is sent.
					status = futil.CreateXMLPlaylist("/RokuRemote",
							"slideshow.xml");
					if (status == true) {
						for (int j = 0; j < numrecords; j++) {
							bInclude = true;
							ImageInfo i = imgInfo.imageList.get(j);
							// With checkboxes showing, only the checked positions are written;
							// otherwise every record in imgInfo goes into the slideshow.
							if (bShowCheckboxes && thumbnailsselection != null
									&& thumbnailsselection.length >= j) {
								bInclude = thumbnailsselection[j];
							}
							if (i != null && bInclude && status) {
								// The file path is passed twice and the bucket name three times.
								// Width and height are 0 here, because populateList records them
								// as 0.
								futil.WriteXMLPhotoTrack(i.uri_path,
										i.bucket_name, i.bucket_name,
										i.bucket_name, i.uri_path,
										fragshare.phoneIPAddrStr, iPhonePort, 0,
										false, i.width, i.height, i.orientation);
							}
						}
						futil.CloseXMLPlaylist();
					} else {
						showToast("Could not write to SD Card.  Is it full?");
						return;
					}
					// The player is given the root path joined to the same relative location that
					// CreateXMLPlaylist wrote to.
					sendToRoku(sRootPath + "/RokuRemote/slideshow.xml",
							"Slideshow", "-", "-", "slideshow");
				}
			}
		});

		btSelect = (ImageButton) v.findViewById(R.id.btSelect);
		btSelect.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Flips the mode and rebuilds the grid, so every cell picks up the new checkbox
				// visibility; the rebuild also clears all earlier selections.
				if (bShowCheckboxes == false) {
					bShowCheckboxes = true;
					showToast(getActivity().getString(R.string.select_photos));
				} else {
					bShowCheckboxes = false;
				}
				populateList(iCurrType);
			}
		});

		btSort = (ImageButton) v.findViewById(R.id.btSort);
		btSort.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final CharSequence[] items = { "Date", "Name" };
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				builder.setTitle("Sort By");
				// iSortBy preselects the row, so its value is read as an index into items.
				builder.setSingleChoiceItems(items, iSortBy,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int item) {
								// A tap applies the new order at once through refreshList, then
								// closes the dialog held in sortDialog.
								switch (item) {
								case 0:
									iSortBy = SORT_BY_DATE;
									refreshList();
									break;
								case 1:
									iSortBy = SORT_BY_NAME;
									refreshList();
									break;
								}

								if (sortDialog != null) {
									sortDialog.dismiss();
								}
							}
						});
				sortDialog = builder.create();
				sortDialog.show();
			}
		});

		btFolder = (ImageButton) v.findViewById(R.id.btFolder);
		btFolder.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				// The folder list is rebuilt on every open, so folders added since the last open
				// appear.
				buildBucketList();
				builder.setTitle("Choose A Folder..");
				builder.setItems(bucketListItems,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// The chosen folder updates the label, is saved as the preference
								// and is listed under the current time filter.
								sCurrFolder = bucketListItems[which].toString();
								showFolder();
								setPrefPhotoFolder(sCurrFolder);
								populateList(iCurrType);
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});

		tvFolder = (TextView) v.findViewById(R.id.tvFolder);
		Typeface tf = null;
		// The font comes from the app assets; if loading fails, tf stays null and the buttons keep
		// their default typeface.
		try {
			Activity act = getActivity();
			tf = Typeface.createFromAsset(act.getAssets(),
					"fonts/roboto_regular.ttf");
		} catch (Exception e) {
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
	 * Adds Rotate and Delete for a long-pressed cell, with the item id and the order both set to
	 * the option constant so that myOnContextItemSelected can tell them apart by order.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int iPos = info.position;
		ImageInfo iInfo = imgInfo.imageList.get(iPos);
		int orientation = iInfo.orientation; 
		menu.add(SettingsValues.FRAGMENT_ID_PHOTOS, MENU_OPTION_ROTATE, MENU_OPTION_ROTATE, "Rotate");
		menu.add(SettingsValues.FRAGMENT_ID_PHOTOS, MENU_OPTION_DELETE, MENU_OPTION_DELETE, "Delete");
	}

	
	/**
	 * Counts only _ID rows in sCurrFolder, or in all images when the folder is null or "unknown",
	 * and returns 0 when the query yields no cursor. As a side effect it replaces imgInfo with an
	 * empty list.
	 */
	private int getPhotoCount() 
	{
		imgInfo = new ImageInfoList();
		String[] projection = { MediaStore.Images.Media._ID };
		String selection = MediaStore.Images.Media.BUCKET_DISPLAY_NAME
				+ " = ?";
		String selectionArgs[] = { sCurrFolder };
		if (sCurrFolder != null && !sCurrFolder.equals("unknown")) {
			imagecursor = ActivityContext.getContentResolver().query(mediaURI,
					projection, selection, selectionArgs, null);
		} else {
			imagecursor = ActivityContext.getContentResolver().query(mediaURI,
					projection, null, null, null);
		}
		int count = 0;
		if (imagecursor != null) {
			count = imagecursor.getCount();
			imagecursor.close();
		}
		return count;
	}
	
	/**
	 * Sets iCurrType first, so later refreshes and selectButton see the new filter.
	 */
	private void populateList(int listType) {
		iCurrType = listType;
		progressOn();
		imgInfo = new ImageInfoList();
		// The loop reads columns by fixed index 0 to 5, so reordering this projection would read
		// the wrong fields.
		final String[] projection = { MediaStore.Images.Media._ID,
				MediaStore.Images.Media.DATE_TAKEN,
				MediaStore.Images.Media.DATA,
				MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
				MediaStore.Images.Media.ORIENTATION,
				MediaStore.Images.Media.DISPLAY_NAME };
		final String selection = MediaStore.Images.Media.BUCKET_DISPLAY_NAME
				+ " = ?";
		final String selectionArgs[] = { sCurrFolder };
		String sortOrder;
		// Both sort orders group by bucket first. SORT_BY_NAME then orders by file name, and anything
		// else by newest date taken.
		if (iSortBy == SORT_BY_NAME) {
			sortOrder = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " COLLATE LOCALIZED ASC, "
					+ MediaStore.Images.Media.DISPLAY_NAME + " ASC";
		} else {
			sortOrder = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " COLLATE LOCALIZED ASC, "
				+ MediaStore.Images.Media.DATE_TAKEN + " DESC";
		}
		// With a null cursor, numRecords stays 0, the loop is skipped and the grid shows no
		// records.
		imagecursor = ActivityContext.getContentResolver().query(mediaURI,
				projection, selection, selectionArgs, sortOrder);
		Date dtNow = new Date(System.currentTimeMillis());
		int numRecords = 0;
		if (imagecursor != null) {
			numRecords = imagecursor.getCount();
			image_column_index = imagecursor
					.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
			imagecursor.moveToFirst();
		}
		for (int i = 0; i < numRecords; i++) {
			boolean bOK; // calc
			// Index 0 is _ID, matching the projection order rather than image_column_index.
			int tImageId = imagecursor.getInt(0);
			long tLongDateTaken = imagecursor.getLong(1);
			Date tDateTaken = new Date(tLongDateTaken);
			DateFormat formatter = new SimpleDateFormat(
					"MMMM dd, yyyy h:mmaa");
			String tDateTakenStr = formatter.format(tDateTaken);
			String tURIPath = imagecursor.getString(2);
			String tBucketName = imagecursor.getString(3);
			if (tBucketName == null)
				tBucketName = "";
			int orientation = imagecursor.getInt(4);
			String tDisplayName = imagecursor.getString(5);
			int width = 0, height = 0;
			// A content URI for this id; delete uses it, and loadThumbnailImage parses the id back
			// out of its last segment.
			Uri tUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Integer.toString(tImageId));
			// Null bucket names were turned into "" above, so such rows pass this check only when
			// the current folder is "".
			if (tBucketName.equalsIgnoreCase(sCurrFolder)) {
				//filter by time
				bOK = false;
				// calcAge truncates, so "today" means less than 24 hours old: a photo taken 23
				// hours ago gives 0 days and is kept, while one taken 25 hours ago gives 1 and is
				// dropped. Week means under 7 days, and month means under 31 days.
				if (listType == LIST_TYPE_TODAY) {
					if (calcAge(tDateTaken, TIME_CALC_DAYS) < 1) {
						bOK = true;
					}
				} else if (listType == LIST_TYPE_THIS_WEEK) {
					if (calcAge(tDateTaken, TIME_CALC_WEEKS) < 1) {
						bOK = true;
					}
				} else if (listType == LIST_TYPE_THIS_MONTH) {
					if (calcAge(tDateTaken, TIME_CALC_MONTHS) < 1) {
						bOK = true;
					}
				} else if (listType == LIST_TYPE_ALL) {
					bOK = true;
				}
				if (bOK) {
					imgInfo.AddRecord(tImageId, tDateTaken, tUri, tURIPath, tBucketName,
							tDisplayName, width, height, orientation);
				}
			}
			// Advances on every row, kept or not, so the fixed-index reads stay aligned with i.
			imagecursor.moveToNext();
		}
		if (imagecursor != null) {
			imagecursor.close();
		}
		// The adapter's getCount returns this field, so it must be set before the adapter is
		// installed.
		count = imgInfo.imageList.size();
		thumbnailsselection = new boolean[count];
		imagegrid = (GridView) v.findViewById(R.id.gridView);
		imagegrid.setAdapter(new ImageAdapter(ActivityContext
				.getApplicationContext()));
		
		// A tap rewrites slideshow.xml with only the tapped photo and sends it; a demo build
		// allows only position 0.
		imagegrid.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
			{
				checkPhoneIPAddress();
				ImageInfo i;
				
				//show upgrade ad if this is not the first photo in the list
				if (position > 0 && BuildValues.DEMO_ONLY)
				{
					showWarningAd("This demo version of Juice will let you " +
							"send the first photo in the list to the Roku.  Get " +
							"the full version to send all songs, albums, playlists " +
							"and slide shows to your Roku.");
				} 
				else 
				{
					i = imgInfo.imageList.get(position);
					if (i != null) {
						FileUtil futil = new FileUtil();
						boolean status = futil.CreateXMLPlaylist("/RokuRemote", "slideshow.xml");
						if (status == true) {
							futil.WriteXMLPhotoTrack(i.uri_path, i.bucket_name, i.bucket_name, i.bucket_name, i.uri_path,
									fragshare.phoneIPAddrStr, iPhonePort, 0, false, i.width, i.height, i.orientation);
							futil.CloseXMLPlaylist();
							sendToRoku(sRootPath+"/RokuRemote/slideshow.xml",
									"Slideshow", "-", "-", "slideshow");
						} else {
							showToast("Could not write to SD Card.  Is it full?");
						}
					}
				}
			}
		});
		// Registers long presses on the grid, so onCreateContextMenu receives them with
		// AdapterContextMenuInfo.
		registerForContextMenu(imagegrid);
		imagegrid.setOnCreateContextMenuListener(this);
		
		showFolder();
		progressOff();
	}

	/**
	 * This is not an override of onContextItemSelected, so it runs only when other code calls it.
	 * It resolves the long-pressed record from the same imageList the grid shows.
	 */
	public boolean myOnContextItemSelected(MenuItem menuItem) {
		ContextMenu.ContextMenuInfo menuInfo = menuItem.getMenuInfo();
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int iPos = info.position;
		ImageInfo iInfo = imgInfo.imageList.get(iPos);
		
		// Items are told apart by their order value, not their id: onCreateContextMenu adds rotate
		// and delete with orders 31 and 32.
		switch (menuItem.getOrder()) {
		case MENU_OPTION_ROTATE:
		{
			Intent i = new Intent(getActivity(), RotateActivity.class);
			i.putExtra("IMAGE_PATH", iInfo.uri_path);
			i.putExtra("IMAGE_ORIENTATION", iInfo.orientation );
			// The request code lets onActivityResult recognise the return from RotateActivity.
			startActivityForResult(i, MENU_OPTION_ROTATE);
			break;
		}
		case MENU_OPTION_DELETE:
			// Removes the file first and then its media-store row, then repopulates so that
			// positions again match imageList.
			new File(iInfo.uri_path).delete();
			getActivity().getContentResolver().delete(iInfo.uri, null, null);
			populateList(iCurrType);
			break;
		default:
			// Any other item goes to the superclass handler, and that handler's result is
			// returned.
			return super.onContextItemSelected(menuItem);
		}
		
		return true;
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Repopulates whatever the result code, so the grid reflects any rotation that was saved.
		if (requestCode == MENU_OPTION_ROTATE) {
			populateList(iCurrType);
		}

	}

	public void refreshList() {
		populateList(iCurrType);
	}

	private void updateImage(int position) {
		mCurPosition = position;
	}

	public void doDestroy() {
	}

	// send pre-built XML playlist
	private void sendToRoku(String sURLFile, String title, String artist,
			String album, String sType) {
		// Ensures fragshare exists and the phone address is current before it is read below.
		if (fragshare == null) {
			PrefsRead();
		}
		checkPhoneIPAddress();
		String sFullURL = ("http://" + fragshare.phoneIPAddrStr + ":"
				+ String.valueOf(iPhonePort) + sURLFile).replace(" ", "+");
		// Passes the device address, the port as text and the relative playlist path; the outcome
		// comes back as a message to httpHandler.
		rokuHTTP.SendInput(fragshare.phoneIPAddrStr, String.valueOf(iPhonePort),
				sURLFile, title, artist, album, sType, httpHandler);
	}

	/**
	 * Takes the text after the last slash as a numeric image id; for example, a URI ending in
	 * "/42" gives id 42. A non-numeric tail makes parseInt throw, and any failure inside
	 * getThumbnail is swallowed and yields null.
	 */
	protected Bitmap loadThumbnailImage(String url, Context mContext) {
		Bitmap bitmap = null;
		int originalImageId = 0;
		int begin = url.lastIndexOf("/") + 1;
		String temp = url.substring(begin, url.length());
		originalImageId = Integer.parseInt(temp);
		try
		{
			bitmap = MediaStore.Images.Thumbnails.getThumbnail(
				mContext.getContentResolver(), originalImageId,
				MediaStore.Images.Thumbnails.MINI_KIND, null);
		} catch( Exception ex )
		{
		}
		
		return bitmap;
	}

	/**
	 * Returns null unless the query yields exactly one row; the finally block closes the cursor on
	 * every path, including the early return.
	 */
	public Bitmap loadFullImage(Context context, Uri photoUri) {
		Cursor photoCursor = null;
		try { // Pull a cursor for the photo URI
			String[] filePathColumn = { MediaStore.Images.ImageColumns.DATA };

			photoCursor = context.getContentResolver().query(photoUri,
					filePathColumn, null, null, null);
			if (photoCursor == null || photoCursor.getCount() != 1) {
				return null;
			}

			// Convert the media URI into a Bitmap
			photoCursor.moveToFirst();

			return BitmapFactory.decodeFile(photoCursor
					.getString(photoCursor
							.getColumnIndex(MediaStore.Images.ImageColumns.DATA)),
					null);
		} finally {
			if (photoCursor != null) {
				photoCursor.close();
			}
		}
	}

	/**
	 * Returns "unknown" when the resolver gives no cursor; otherwise it returns the DATA path of
	 * the first row and closes the cursor.
	 */
	public String getRealPathFromURI(Uri contentUri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = ActivityContext.getContentResolver().query(contentUri,
				proj, null, null, null);
		if (cursor == null) {
			return "unknown";
		} else {
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			String s = cursor.getString(column_index);
			cursor.close();
			return s;
		}
	}

	private final static int TIME_CALC_SECONDS = 1;
	private final static int TIME_CALC_MINUTES = 2;
	private final static int TIME_CALC_HOURS = 3;
	private final static int TIME_CALC_DAYS = 4;
	private final static int TIME_CALC_WEEKS = 5;
	private final static int TIME_CALC_MONTHS = 6;
	private final static int TIME_CALC_YEARS = 7;
	private final static long MILLISECONDS_PER_SECOND = 1000;
	private final static long SECONDS_PER_MINUTE = 60;
	private final static long MINUTES_PER_HOUR = 60;
	private final static long HOURS_PER_DAY = 24;
	private final static long DAYS_PER_WEEK = 7;
	/**
	 * A month is counted as 31 days and a year as 365 days, so calcAge's month and year ages are
	 * approximations.
	 */
	private final static long DAYS_PER_MONTH = 31;
	private final static long DAYS_PER_YEAR = 365;

	/**
	 * Age from d to now, truncated at every step. Whole days are kept in lDays so that weeks,
	 * months and years each divide days: 10 days and 5 hours gives 10 days, 1 week and 0 months. A
	 * future date gives a negative age, which passes every "less than 1" filter.
	 */
	private long calcAge(Date d, long timeType) {
		long lRet;
		Date today = new Date();
		lRet = (today.getTime() - d.getTime()) / MILLISECONDS_PER_SECOND;
		if (timeType != TIME_CALC_SECONDS) {
			lRet = lRet / SECONDS_PER_MINUTE;
			if (timeType != TIME_CALC_MINUTES) {
				lRet = lRet / MINUTES_PER_HOUR;
				if (timeType != TIME_CALC_HOURS) {
					lRet = lRet / HOURS_PER_DAY;
					long lDays = lRet;
					if (timeType != TIME_CALC_DAYS) {
						lRet = lDays / DAYS_PER_WEEK;
						if (timeType != TIME_CALC_WEEKS) {
							lRet = lDays / DAYS_PER_MONTH;
							if (timeType != TIME_CALC_MONTHS) {
								lRet = lDays / DAYS_PER_YEAR;
							}
						}
					}
				}
			}
		}
		return lRet;
	}

	/**
	 * Collects distinct bucket names from all images. Because the query sorts by bucket name,
	 * equal names are adjacent, so comparing each name with the previous one adds each name once.
	 */
	private void buildBucketList() {
		bucketList = new ArrayList<String>();
		String sBucket;
		String sPrevBucket = null;
		final String[] projection = { MediaStore.Images.Media._ID,
				MediaStore.Images.Media.BUCKET_DISPLAY_NAME };
		final String selection = "";
		final String selectionArgs[] = null;
		imagecursor = ActivityContext.getContentResolver().query(mediaURI,
				projection, selection, selectionArgs,
				MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " COLLATE LOCALIZED ASC, "
						+ MediaStore.Images.Media.DATE_TAKEN + " DESC");
		Date dtNow = new Date(System.currentTimeMillis());
		int numRecords = 0;
		if (imagecursor != null) {
			numRecords = imagecursor.getCount();
			imagecursor.moveToFirst();
		}
		for (int i = 0; i < numRecords; i++) {
			sBucket = imagecursor.getString(1);
			if (sBucket == null) {
				sBucket = "";
			}
			// The first row is always added, and later rows only when their bucket differs from
			// the previous one.
			if (sPrevBucket == null) {
				bucketList.add(sBucket);
			} else if (!sPrevBucket.equals(sBucket))
				bucketList.add(sBucket);
			sPrevBucket = sBucket;
			imagecursor.moveToNext();
		}
		if (imagecursor != null) {
			imagecursor.close();
		}
		// Copies the names into the CharSequence array that the folder dialog and
		// onActivityCreated use.
		bucketListItems = new CharSequence[bucketList.size()];
		for (int i = 0; i < bucketList.size(); i++) {
			bucketListItems[i] = bucketList.get(i).toString();
		}
	}

	public void setButtonNormal(Button b) 
	{
		b.setTextColor(getResources().getColor(R.color.r3_text_normal));
		b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_r3_normal));
	}

	public void setButtonPressed(Button b) 
	{
		b.setTextColor(getResources().getColor(R.color.r3_text_pressed));
		b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_r3_pressed));
	}
	
	/**
	 * Hides the prompt first, so it shows only under LIST_TYPE_NONE. Each of the four list types
	 * gives exactly one pressed button.
	 */
	private void selectButton() 
	{
		imgRedArrow.setVisibility(View.GONE);
		tvPhotoWarning.setVisibility(View.GONE);
		
		if (iCurrType == LIST_TYPE_TODAY) {
			setButtonPressed(btToday);
			setButtonNormal(btThisWeek);
			setButtonNormal(btThisMonth);
			setButtonNormal(btAll);
		} else if (iCurrType == LIST_TYPE_THIS_WEEK) {
			setButtonNormal(btToday);
			setButtonPressed(btThisWeek);
			setButtonNormal(btThisMonth);
			setButtonNormal(btAll);
		} else if (iCurrType == LIST_TYPE_THIS_MONTH) 
		{
			setButtonNormal(btToday);
			setButtonNormal(btThisWeek);
			setButtonPressed(btThisMonth);
			setButtonNormal(btAll);
		} else if (iCurrType == LIST_TYPE_ALL) 
		{
			setButtonNormal(btToday);
			setButtonNormal(btThisWeek);
			setButtonNormal(btThisMonth);
			setButtonPressed(btAll);
		}
		else if (iCurrType == LIST_TYPE_NONE) 
		{
			setButtonNormal(btToday);
			setButtonNormal(btThisWeek);
			setButtonNormal(btThisMonth);
			setButtonNormal(btAll);
			imgRedArrow.setVisibility(View.VISIBLE);
			tvPhotoWarning.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Does nothing until fragshare is set; when it is, an unmounted external storage state
	 * triggers an informational dialog with a single Ok button.
	 */
	public void doResume() 
	{
		if (fragshare != null) 
		{
			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state)) 
			{
			// We can read and write the media
			} 
			else 
			{ 
				// show dialog
				AlertDialog.Builder alertbox = new AlertDialog.Builder(ActivityContext);
				alertbox.setMessage("This app requires access to an SD Card but can't access it. Is your device mounted as a drive?");
				alertbox.setNeutralButton("Ok",	new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface arg0,int arg1) {}
				});
				alertbox.show();
			}
		}
	}

	/**
	 * Reuses the one toast built in onActivityCreated, so this must not run before that method.
	 */
	private void showToast(String s) {
		myToast.setText(s);
		myToast.show();
	}

	public static void DebugMsg(String s) {
		Log.i("==JUICE PhotoActivity: ", s);
	}

	/**
	 * Returns "" when external storage is not a directory, which leaves the playlist URL path as
	 * just "/RokuRemote/slideshow.xml".
	 */
	private String getRootPath() {
		// Gets the absolute path to your SD card
		java.io.File wwwroot = Environment.getExternalStorageDirectory();

		// If the device has an SD card
		if (wwwroot.isDirectory()) {
			return wwwroot.getAbsolutePath();
		}

		return "";
	}
	
    /**
     * The first button only closes the dialog; the second also opens BuildValues.FULL_VERSION_PATH
     * with a VIEW intent.
     */
    private void showWarningAd(String s) 
    {
        AlertDialog.Builder b = new AlertDialog.Builder(ActivityContext);
        b.setIcon(android.R.drawable.ic_dialog_alert);
        b.setTitle("Alert");
        b.setMessage(s);
        b.setPositiveButton("OK", new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int id) 
            {
               dialog.cancel();
            }
         });
        b.setNegativeButton("Get Full Version", new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int id) 
            {
            	dialog.cancel();
            	startActivity(new Intent("android.intent.action.VIEW", Uri.parse( BuildValues.FULL_VERSION_PATH )));
            }
         });
        b.show();
    }

	/**
	 * Cached in each cell's tag so recycled cells skip the findViewById lookups.
	 */
	public static class ViewHolder {
		public TextView text1;
		public ImageView image;
		public CheckBox checkbox;
	}

	/**
	 * Both the item and the item id are the position itself, and the cell count is the fragment's
	 * count field.
	 */
	public class ImageAdapter extends BaseAdapter {
		private Context mContext;
		private boolean isInitialLayout;

		public ImageAdapter(Context c) {
			mContext = c;
		}

		public int getCount() {
			return count;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View itemView = convertView;
			ViewHolder holder;
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) parent.getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				itemView = inflater.inflate(R.layout.grid_image_item, null);
				TextView label1 = (TextView) itemView.findViewById(R.id.label);
				ImageView icon = (ImageView) itemView.findViewById(R.id.icon);
				CheckBox cb = (CheckBox) itemView
						.findViewById(R.id.itemCheckBox);
				holder = new ViewHolder();
				holder.text1 = label1;
				holder.image = icon;
				holder.checkbox = cb;
				itemView.setTag(holder);
			} else {
				holder = (ViewHolder) itemView.getTag();
			}
			// The checkbox id is set to the position so that the click listener can find its flag;
			// recycled cells are rebound here on every call.
			holder.image.setTag(Integer.valueOf(position));
			holder.checkbox.setId(position);
			holder.checkbox.setChecked(thumbnailsselection[position]);
			holder.checkbox.setOnClickListener(new View.OnClickListener() {

				// Flips both the checkbox and its flag; the length guard ignores ids that fall
				// outside the current array.
				public void onClick(View v) {
					CheckBox cb = (CheckBox) v;
					int id = cb.getId();
					if (thumbnailsselection != null
							&& thumbnailsselection.length > id) {
						if (thumbnailsselection[id]) {
							cb.setChecked(false);
							thumbnailsselection[id] = false;
						} else {
							cb.setChecked(true);
							thumbnailsselection[id] = true;
						}
					}
				}

			});

			ImageInfo i = imgInfo.imageList.get(position);
			if (i != null) {
				int image_id = i.image_id;
				holder.text1.setText(i.display_name);
			}
			
			// may be null
			Bitmap bm = loadThumbnailImage(i.uri.toString(), mContext);
			holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			if (bm != null) {
				holder.image.setImageBitmap(bm);
			} else {
				// The transparent placeholder stops a recycled cell from keeping the previous
				// photo's bitmap.
				holder.image.setImageResource(android.R.color.transparent);
			}
			if (bShowCheckboxes) {
				holder.checkbox.setVisibility(View.VISIBLE);
			} else {
				holder.checkbox.setVisibility(View.GONE);
			}
			
			return itemView;
		}
	}

	@Override
	public void shareInfo(FragShare sharedInfo, int iItem) {
		super.shareInfo(sharedInfo, iItem);
	}

	@Override
	public void onResume() {
		// The start of onResume is logged only when tracing is enabled.
		if (SettingsValues.DETAIL_TRACE) {
			DebugMsg("Start onResume");
		}
		super.onResume();
	}

}
