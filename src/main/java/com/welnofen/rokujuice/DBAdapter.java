/*
 * Stores devices, podcasts and episodes in one SQLite database, created and upgraded by the nested
 * SQLiteOpenHelper subclass. Callers must call open() before any query. Device methods return a
 * default when the handle is null, while podcast and episode methods assume it is open. Lookups
 * and inserts copy row values into the public Device_, Podcast_ and Episode_ fields, which act as
 * shared state holding the last row touched, and callers read results from them after the call.
 * Dates are stored as epoch milliseconds through dateToLong and longToDate.
 */
package com.welnofen.rokujuice;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.Date;

public class DBAdapter  {
	
	/**
	 * Gate for trace(): while false, trace calls do nothing, and DebugMsg has an empty body either
	 * way.
	 */
	private static final boolean DO_TRACE = false;
	private static void trace(String msg){
		if (DO_TRACE)
			DebugMsg(msg);
	}
	private static void DebugMsg(String msg){
	}
	
    private static final String DATABASE_NAME = "RokuRemote";
    private static final String DATABASE_TABLE_DEVICE = "Device";
    private static final String DATABASE_TABLE_PODCAST = "Podcast";
    private static final String DATABASE_TABLE_EPISODE = "Episode";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases, passing the stored
     * version as oldVersion; onUpgrade's steps are keyed to versions 2 and 3.
     */
    private static final int DATABASE_VERSION = 3;
    private static final String TAG = "DBAdapter";

    public static final int VIBRATE_FALSE = 0;
    public static final int VIBRATE_TRUE = 1;

    /**
     * Current device schema used for fresh databases; the device lookups select these columns by
     * name and then read them by position 0 to 8, so adding a column means changing those
     * projections and index reads together.
     */
    private static final String DEVICE_CREATE =
        "create table " + DATABASE_TABLE_DEVICE + " (_id integer primary key autoincrement, "
        + "name text, rokuid text, ipaddress text, vibrate integer, skin text, keyboard text, ipport text, devtype text);";

    private static final String PODCAST_CREATE =
    		"create table " + DATABASE_TABLE_PODCAST + " (_id integer primary key autoincrement, "
    		+ "name text, rss_url text, image_url text, last_updated int, author text );";
    
    /**
     * parent_id holds the owning Podcast row's _id; no constraint enforces this, so deletePodcast
     * removes the child rows itself.
     */
    private static final String EPISODE_CREATE =
    		"create table " + DATABASE_TABLE_EPISODE + " (_id integer primary key autoincrement, "
    		+ "parent_id integer, name text, episode_order int, episode_url text, image_url text, episode_date int, episode_type text, episode_length integer);";

    
    private final Context context;
    
    /**
     * Recreated by open() and set to null by close().
     */
    private DatabaseHelper DBHelper;    
    private SQLiteDatabase db;
    
    // Public Variables
    public Long Device_DBID; 
    /**
     * Device_ fields hold the row from the last device lookup or insert; a failed lookup sets only
     * Device_DBID to 0 and Device_RokuID to empty, leaving the rest from the previous row.
     */
    public String Device_Name;
    public String Device_RokuID;
    public String Device_IPAddress;
    public int Device_Vibrate;
    public String Device_Skin;
    public String Device_Keyboard;
    public String Device_IPPort;
    public String Device_Type;

    /**
     * Podcast_ fields are filled by insertPodcast, getPodcast and getNextEpisode.
     */
    public Long Podcast_DBID; 
    public String Podcast_Name;
    public String Podcast_RSS_URL;
    public String Podcast_Image_URL;
    public Date Podcast_Last_Updated;
    public String Podcast_Author;
    
    /**
     * Episode_ fields are filled by insertEpisode, getEpisode and getNextEpisode.
     */
    public Long Episode_DBID; 
    public Long Episode_Parent_ID;
    public String Episode_Name;
    public int Episode_Order;
    public String Episode_URL;
    public String Episode_Image_URL;
    public Date Episode_Date;
    public String Episode_Type;
    public int Episode_Length;
    
    /**
     * Only builds the helper; db stays null until open() is called, so device methods return
     * defaults before then.
     */
    public DBAdapter(Context ctx) 
    {
        this.context = ctx;
        DBHelper = new DatabaseHelper(context);
    }
    
    
	/**
	 * Inserts one fixed feed with the current time as last_updated and an empty author; needs an
	 * open database because insertPodcast uses db directly.
	 */
	public void insertSamplePodcasts(){
		trace("Start insertSamplePodcasts");
		
    	insertPodcast("The Verge", "http://feeds.feedburner.com/ThisIsMyNextPodcast", "http://cdn2.sbnation.com/entry_photo_images/3158154/vergecast_large.jpg", new Date(), "");

		trace("End insertSamplePodcasts");
    }

    //---opens the database---
    public DBAdapter open() throws SQLException 
    {
    	// Closing any earlier handle and helper first means calling open() twice does not leave
    	// the first connection open; getWritableDatabase is where onCreate or onUpgrade run when
    	// needed. Returns this so calls can be chained.
    	trace("Start db open");
    	
    	if (db != null){
    		db.close();
    	}
    	if (DBHelper != null){
    		DBHelper.close();
    	}
    	DBHelper = new DatabaseHelper(context);
        
    	db = DBHelper.getWritableDatabase();
        
        trace("End db open");
        return this;
    }

    //---closes the database---    
    public void close() 
    {
    	// After this, device methods see db == null and return their defaults; podcast and episode
    	// methods need open() again first.
    	trace("Start db close");
    	
        if (DBHelper != null){
        	DBHelper.close();
        }
        DBHelper = null;

        if (db != null){
        	db.close();
        }
        db = null;
        
        trace("End db close");
    }
    
    //---inserts a device into the database---
    public long insertDevice(String name, String rokuId, String ipAddress, String portal, String type)
    {
    	long retval = 0;
    	
    	if (db == null)
    		return retval;
    	
    	// This fallback runs before the ipAddress check, so when both are null the method still
    	// returns 0.
    	if (rokuId == null)
    		rokuId = ipAddress; // fall back to the IP address as the ID
    	
    	if (ipAddress == null)
    		return retval;

    	if (name == null)
    		name = ipAddress;

    	if (type == null)
    		type = "roku";

    	trace("Start insertDevice");
    	
    	Device_Name = name;
    	Device_RokuID = rokuId;
    	Device_IPAddress = ipAddress;
    	
    	if (Device_Name == null)
    		Device_Name = "Unknown";
    	
    	if (rokuId != null){
		    ContentValues initialValues = new ContentValues();
		    initialValues.put("name", name);
		    initialValues.put("rokuid", rokuId);
		    initialValues.put("ipaddress", ipAddress);
		    // vibrate, skin and keyboard are not written, so they are NULL in new rows.
		    initialValues.put("ipport", portal);
		    initialValues.put("devtype", type);
	
		    retval = db.insert(DATABASE_TABLE_DEVICE, null, initialValues);
		    // Set even when insert returns -1.
		    Device_DBID = retval;
		    
		    trace("End isertDevice");
    	}    
    	
    	return retval;
    }

    //---deletes a particular device---
    public boolean deleteDevice(long rowId) 
    {
    	boolean retval = false;
    	
        if (db != null) {
        	trace("Start deleteDevice");
        	// rowId is a long concatenated into the WHERE clause; the result is true when at least
        	// one row was removed, and false when db is closed or no row matched.
        	int i = db.delete(DATABASE_TABLE_DEVICE, "_id" + 
                    "=" + rowId, null);
        	if (i > 0)
        		retval = true;
        	trace("End deleteDevice");
        }
        return retval;
    }

    /**
     * Resets the text fields to empty and vibrate to 0; Device_DBID keeps its value.
     */
    public void clearDBDeviceData(){
    	Device_Name = "";
    	Device_RokuID = "";
    	Device_IPAddress = "";
    	Device_Vibrate = 0;
    	Device_Skin = "";
    	Device_Keyboard = "";
    	Device_IPPort = "";
    	Device_Type = "";
    }
    
    //---retrieves all the devices---
    public Cursor getAllDevices() 
    {
    	// Returns null when db is closed; otherwise the caller owns the cursor and must close it.
    	Cursor c = null;
    	
    	trace("Start getAllDevices");
    	if (db != null){
	        c = db.query(DATABASE_TABLE_DEVICE, new String[] {"_id", "name", "rokuid", "ipaddress", "vibrate", "skin", "keyboard", "ipport", "devtype"}, 
	                null, null, null, null, null);
	        trace("End getAllDevices");
	        c.getCount();
    	}        
        return c;
    }

    /**
     * Counts by querying every device row, then closes that cursor; returns 0 when db is closed.
     */
    public Integer DeviceCount() 
    {
    	Integer iRetVal = 0;
    	
    	trace("Start DeviceCount");
    	
    	Cursor c = this.getAllDevices();
    	if (c != null){
	        iRetVal = c.getCount();
	        c.close();
	        trace("End DeviceCount");
    	}    	
    	
        return iRetVal;
    }

    //---retrieves a particular device---
    public Cursor getDevice(long rowId) throws SQLException 
    {
    	// On a match the cursor is left on the first row, its columns are copied into the Device_
    	// fields, and the caller must close it. With no match the cursor is closed, Device_DBID
    	// becomes 0 and Device_RokuID becomes empty, and null is returned. Null is also returned
    	// when db is closed.
    	Cursor mCursor = null;
    	
    	if (db == null)
    		return mCursor;
    	
    	trace("Start getDevice");
    	
        mCursor = db.query(true, DATABASE_TABLE_DEVICE, new String[] {"_id", "name", "rokuid", "ipaddress", "vibrate", "skin", "keyboard", "ipport", "devtype"}, 
                        "_id" + "=" + rowId, null,
                        null, null, null, null);
        if (mCursor.getCount() > 0) {
            mCursor.moveToFirst();
            
    	    Device_DBID = mCursor.getLong(0);
    	    Device_Name = mCursor.getString(1);
    	    Device_RokuID = mCursor.getString(2);
    	    Device_IPAddress = mCursor.getString(3);
    	    Device_Vibrate = mCursor.getInt(4);
    	    Device_Skin = mCursor.getString(5);
    	    Device_Keyboard = mCursor.getString(6);
    	    Device_IPPort = mCursor.getString(7);
    	    // Rows from before version 3 have NULL ipport, so a null or empty port becomes
    	    // DeviceManager.DEVICE_PORT_ROKU as a string.
    	    if (Device_IPPort == null || Device_IPPort.length() < 1)
    	    	Device_IPPort = String.valueOf(DeviceManager.DEVICE_PORT_ROKU);
    	    Device_Type = mCursor.getString(8);
    	    // A null type stays null; any other value not in the two accepted strings becomes
    	    // "roku", so "tv" reads back as "roku".
    	    if (Device_Type != null) {
    	    	if (!(Device_Type.equals("roku") || Device_Type.equals("android")))
    	    		Device_Type = "roku";
    	    }

        } else {
    	    Device_DBID = (long) 0;
    	    Device_RokuID = ""; 
    	    mCursor.close();
    	    mCursor = null;
        }
        
	    trace("End DeviceCount");
        return mCursor;
    }

    //---retrieves a device by its Roku ID---
    public Cursor getDeviceByRokuID(String sRokuID) throws SQLException 
    {
    	Cursor mCursor = null;
    	
    	trace("Start getDeviceByRokuID");

    	// The ID is bound to the ? placeholder rather than concatenated into the SQL text.
    	String q = "SELECT _id, name, rokuid, ipaddress, vibrate, skin, keyboard, ipport, devtype FROM " + DATABASE_TABLE_DEVICE + " WHERE rokuid=?";

    	// A null or empty ID returns null without querying or touching the fields; a closed db
    	// also returns null. Row handling otherwise matches getDevice.
    	if (sRokuID == null || sRokuID.length() < 1)
    		DebugMsg("getDeviceByRokuID: ID is empty");
    	else 
	    if (db != null){	    	
    	    mCursor = db.rawQuery(q, new String[] { sRokuID });    	
    	    if (mCursor.getCount() > 0) {
    	        mCursor.moveToFirst();
    	        
    	        Device_DBID = mCursor.getLong(0);
    	        Device_Name = mCursor.getString(1);
    	        Device_RokuID = mCursor.getString(2);
    	        Device_IPAddress = mCursor.getString(3);
    	        Device_Vibrate = mCursor.getInt(4);
    	        Device_Skin = mCursor.getString(5);
    	        Device_Keyboard = mCursor.getString(6);
    	        Device_IPPort = mCursor.getString(7);
        	    if (Device_IPPort == null || Device_IPPort.length() < 1)
        	    	Device_IPPort = String.valueOf(DeviceManager.DEVICE_PORT_ROKU);
        	    Device_Type = mCursor.getString(8);
        	    if (Device_Type != null) { 
        	    	if (!(Device_Type.equals("roku") || Device_Type.equals("android")))
        	    		Device_Type = "roku";
        	    }

    	    } else {
    	    	Device_DBID = (long) 0;
    	        Device_RokuID = ""; 
    	        mCursor.close();
    	        mCursor = null;
    	    }
    	    
    	    trace("End getDeviceByRokuID");
	    }
        return mCursor;
    }

    //---retrieves a device by its name---
    public Cursor getDeviceByName(String sName) throws SQLException 
    {
    	Cursor mCursor = null;
    	
    	// Returns null when db is closed or sName is null.
    	if (db == null)
    		return mCursor;
    	
    	if (sName == null)
    		return mCursor;
    	
    	trace("Start getDeviceByName");

    	String q = "SELECT _id, name, rokuid, ipaddress, vibrate, skin, keyboard, ipport, devtype FROM " + DATABASE_TABLE_DEVICE + " WHERE name=?";
    	
    	// Matches name exactly; if several rows share a name, only the first row returned fills
    	// the fields.
    	mCursor = db.rawQuery(q, new String[] { sName });    	
    	if (mCursor.getCount() > 0) {
    	    mCursor.moveToFirst();
    	    
    	    Device_DBID = mCursor.getLong(0);
    	    Device_Name = mCursor.getString(1);
    	    Device_RokuID = mCursor.getString(2);
    	    Device_IPAddress = mCursor.getString(3);
    	    Device_Vibrate = mCursor.getInt(4);
    	    Device_Skin = mCursor.getString(5);
    	    Device_Keyboard = mCursor.getString(6);
    	    Device_IPPort = mCursor.getString(7);
    	    if (Device_IPPort == null || Device_IPPort.length() < 1)
    	    	Device_IPPort = String.valueOf(DeviceManager.DEVICE_PORT_ROKU);
    	    Device_Type = mCursor.getString(8);
    	    if (Device_Type != null) {
    	    	if (!(Device_Type.equals("roku") || Device_Type.equals("android")))
    	    		Device_Type = "roku";
    	    }

    	} else {
    	    Device_DBID = (long) 0;
    	    Device_RokuID = ""; 
    	    mCursor.close();
    	    mCursor = null;
    	}
        
	    trace("End getDeviceByName");
        return mCursor;
    }

    //---updates a device---
    public boolean updateDevice(long rowId, String name, 
    		String rokuId, String ipAddress, String portal, String type) 
    {
    	// Overwrites all five columns with the given values, nulls included. Unlike insertDevice
    	// there are no fallbacks, so a null name stores NULL. Returns true when at least one row
    	// changed, and false when db is closed.
    	boolean retval = false;
    	
        if (db != null) {
        	trace("Start updateDevice");
        	ContentValues args = new ContentValues();
	        args.put("name", name);
	        args.put("rokuid", rokuId);
	        args.put("ipaddress", ipAddress);
	        args.put("ipport", portal);
	        args.put("devtype", type);
	        int i = db.update(DATABASE_TABLE_DEVICE, args, 
	                         "_id" + "=" + rowId, null);
	        if (i > 0)
        		retval = true;
	        trace("End updateDevice");
        } 
        return retval;
    }
    
    public long insertPodcast(String name, String rss_url, String image_url, Date last_updated, String author)
    {
    	trace("Start insertPodcast");
    	
    	// Fields are set before the insert, so they reflect the arguments even when insert returns
    	// -1; Podcast_Author is not set here.
    	Podcast_Name = name;
    	Podcast_RSS_URL = rss_url;
    	Podcast_Image_URL = image_url;
    	Podcast_Last_Updated = last_updated;
    	
	    ContentValues initialValues = new ContentValues();
	    initialValues.put("name", name);
	    initialValues.put("rss_url", rss_url);
	    initialValues.put("image_url", image_url);
	    // A null date is stored as 0.
	    initialValues.put("last_updated", dateToLong(last_updated));
	    initialValues.put("author", author);
	    
	    long retval = db.insert(DATABASE_TABLE_PODCAST, null, initialValues);
	    Podcast_DBID = retval;
	    
	    trace("End insertPodcast");
	    
	    return retval;
    }

    //---deletes a particular podcast and its episodes---
    public boolean deletePodcast(long rowId) 
    {
    	// Episodes are deleted first by parent_id. The result reflects only the podcast row, so it
    	// is true even when the podcast had no episodes.
    	trace("Start deletePodcast");
    	deleteEpisodesForPodcast(rowId);    	
    	boolean retval = db.delete(DATABASE_TABLE_PODCAST, "_id" + 
				"=" + rowId, null) > 0;
    	trace("Start deletePodcast");
        return retval;
    }

    //---retrieves all the podcasts---
    public Cursor getAllPodcasts() 
    {
    	// Caller owns the returned cursor and must close it.
    	trace("Start getAllPodcasts");
        Cursor c =  db.query(DATABASE_TABLE_PODCAST, new String[] {"_id", "name", "rss_url", "image_url", "last_updated, author"}, 
                null, null, null, null, null);
        trace("End getAllPodcasts");
        return c;
    }
    
    public Integer PodcastCount() 
    {
    	// Counts by querying every podcast row, then closes that cursor.
    	trace("Start PodcastCount");
    	
    	Cursor c =  this.getAllPodcasts();
        Integer iRetVal = c.getCount();
        c.close();
        
        trace("End PodcastCount");
    	
        return iRetVal;
    }

    //---retrieves a particular podcast---
    public boolean getPodcast(long rowId) throws SQLException 
    {
    	// Unlike the device lookups, this closes its cursor itself and returns only whether a row
    	// matched; callers read the data from the Podcast_ fields.
    	trace("Start getPodcast");
    	
    	boolean retval = false;
    	
        Cursor mCursor =
                db.query(true, DATABASE_TABLE_PODCAST, new String[] {"_id", "name", "rss_url", "image_url", "last_updated", "author"}, 
                                "_id" + "=" + rowId, null,
                                null, null, null, null);
        if (mCursor.getCount() > 0) {
            mCursor.moveToFirst();
            
    	    Podcast_DBID = mCursor.getLong(0);
    	    Podcast_Name = mCursor.getString(1);
    	    Podcast_RSS_URL = mCursor.getString(2);
    	    Podcast_Image_URL = mCursor.getString(3);
    	    // A stored 0 becomes the epoch Date rather than null, so a podcast saved with a null
    	    // last_updated reads back as the epoch.
    	    Podcast_Last_Updated = longToDate(mCursor.getLong(4));
    	    Podcast_Author = mCursor.getString(5);
    	    retval = true;
        } else {
    	    Podcast_DBID = (long) 0;
    	    Podcast_Name = ""; 
        }
        mCursor.close();
        
        trace("End getPodcast");
        return retval;
    }

    //---updates a podcast---
    public boolean updatePodcast(long rowId, String name, 
    		String image_url, Date last_updated, String author) 
    {
    	// rss_url is not part of this update; only name, image, date and author change. Returns
    	// true when at least one row changed.
    	trace("Start updatePodcast");
    	
        ContentValues args = new ContentValues();
        args.put("name", name);
        args.put("image_url", image_url);
        args.put("last_updated", dateToLong(last_updated));
        args.put("author", author);
        boolean retval = db.update(DATABASE_TABLE_PODCAST, args, 
                         "_id" + "=" + rowId, null) > 0;
        
        trace("End updatePodcast");
        return retval;
    }

    public long insertEpisode(long parent_id, String name, int order, String url, String image_url, Date episode_date, String episode_type, int episode_length)
    {
    	trace("Start insertEpisode");
    	
    	// Fields are set before the insert, so they reflect the arguments even when insert returns
    	// -1.
    	Episode_Parent_ID = parent_id;
    	Episode_Name = name;
    	Episode_Order = order;
    	Episode_URL = url;
    	Episode_Image_URL = image_url;
    	Episode_Date = episode_date;
    	Episode_Type = episode_type;
    	Episode_Length = episode_length;
    	
	    ContentValues initialValues = new ContentValues();
	    initialValues.put("parent_id", parent_id);
	    initialValues.put("name", name);
	    initialValues.put("episode_order", order);
	    initialValues.put("episode_url", url);
	    initialValues.put("image_url", image_url);
	    // A null date is stored as 0.
	    initialValues.put("episode_date", dateToLong(episode_date));
	    initialValues.put("episode_type", episode_type);
	    initialValues.put("episode_length", episode_length);
	    
	    long retval = db.insert(DATABASE_TABLE_EPISODE, null, initialValues);
	    Episode_DBID = retval;
	    
	    trace("End insertEpisode");
	    
	    return retval;
	    
    }

    //---deletes all episodes for a particular podcast---
    public boolean deleteEpisodesForPodcast(long podcast_rowId) 
    {
    	trace("Start deleteEpisodesForPodcast");
    	// Returns false when the podcast had no episodes.
    	boolean retval = db.delete(DATABASE_TABLE_EPISODE, "parent_id" + 
				"=" + podcast_rowId, null) > 0;
    	trace("End deleteEpisodesForPodcast");
        return retval;
    }

    public Cursor getEpisodesForPodcast(long podcast_id) 
    {
    	trace("Start getEpisodesForPodcast");
        // podcast_id is bound as a string parameter; there is no ORDER BY, so the row order is
        // whatever SQLite returns.
        Cursor c =  db.query(DATABASE_TABLE_EPISODE, new String[] {"_id", "parent_id", "name", "episode_order", "episode_url", "image_url", "episode_date", "episode_type", "episode_length"}, 
                "parent_id=?", new String[] { String.valueOf(podcast_id) }, null, null, null);
        trace("End getEpisodesForPodcast");
        return c;
    }
    
    /**
     * Counts by querying the podcast's episodes, then closes that cursor.
     */
    public Integer EpisodeCount(long podcast_id) 
    {
    	trace("Start EpisodeCount");
    	
    	Cursor c =  this.getEpisodesForPodcast(podcast_id);
        Integer iRetVal = c.getCount();
        c.close();
        
        trace("End EpisodeCount");
    	
        return iRetVal;
    }

    public Cursor getEpisode(long rowId) throws SQLException 
    {
    	trace("Start getEpisode");
    	// Same contract as getDevice: on a match the cursor stays open on the first row for the
    	// caller to close; otherwise it is closed, Episode_DBID becomes 0, Episode_Name becomes
    	// empty, and null is returned.
    	Cursor mCursor =
                db.query(true, DATABASE_TABLE_EPISODE, new String[] {"_id", "parent_id", "name", "episode_order", "episode_url", "image_url", "episode_date", "episode_type", "episode_length"}, 
                                "_id" + "=" + rowId, null,
                                null, null, null, null);
        if (mCursor.getCount() > 0) {
            mCursor.moveToFirst();
            
            Episode_DBID = mCursor.getLong(0);
    	    Episode_Parent_ID = mCursor.getLong(1);
    	    Episode_Name = mCursor.getString(2);
    	    Episode_Order = mCursor.getInt(3);
    	    Episode_URL = mCursor.getString(4);
    	    Episode_Image_URL = mCursor.getString(5);
    	    Episode_Date = longToDate(mCursor.getLong(6));
    	    Episode_Type = mCursor.getString(7);
    	    Episode_Length = mCursor.getInt(8);
        } else {
            Episode_DBID = (long) 0;
            Episode_Name = ""; 
            mCursor.close();
            mCursor = null;
        }
        
        trace("End getEpisode");
        
        return mCursor;
    }

    public Cursor getAllEpisodes() 
    {
    	trace("Start getAllEpisodes");
    	
    	// The left outer join keeps podcasts with no episodes, giving one row whose episode
    	// columns 0 to 8 are NULL. Rows are sorted by podcast name, then by episode_order. Columns
    	// 9 to 12 come from Podcast.
    	String q = "SELECT E._id, E.parent_id, E.name, E.episode_order, E.episode_url, E.image_url, E.episode_date," +
    			" E.episode_type, E.episode_length, P.name, P._id, P.author, P.image_url" +
    			" FROM Podcast P left outer join Episode E on E.parent_id = P._id order by P.name, E.episode_order";
    	// The caller moves this cursor, calls getNextEpisode for each row, and closes it.
    	Cursor mCursor = db.rawQuery(q, null);
        
        trace("End getAllEpisodes");

        return mCursor;
    }
    
    // reads the current row of a getAllEpisodes() cursor into the public fields
    public boolean getNextEpisode(Cursor mCursor) 
    {
    	// Does not move the cursor, so the caller must position it with moveToFirst or moveToNext
    	// before each call. Always returns true. It also overwrites the Podcast_ name, id, author
    	// and image fields, but not Podcast_RSS_URL.
    	trace("Start getNextEpisode");

		Episode_DBID = mCursor.getLong(0);
	    Episode_Parent_ID = mCursor.getLong(1);
	    Episode_Name = mCursor.getString(2);
	    Episode_Order = mCursor.getInt(3);
	    Episode_URL = mCursor.getString(4);
	    Episode_Image_URL = mCursor.getString(5);
	    Episode_Date = longToDate(mCursor.getLong(6));
	    Episode_Type = mCursor.getString(7);
	    Episode_Length = mCursor.getInt(8);
	    Podcast_Name = mCursor.getString(9);
	    Podcast_DBID = mCursor.getLong(10);
	    Podcast_Author = mCursor.getString(11);
	    Podcast_Image_URL = mCursor.getString(12);
        
        trace("End getNextEpisode");
        
        return true;
    }
    
    /**
     * Null becomes 0, the same as new Date(0), so a null date and the epoch cannot be told apart
     * once stored.
     */
    public long dateToLong(Date d){
    	long retval = 0;
    	if (d != null)
    		retval = d.getTime();

        return retval;
    }

    /**
     * The boxed Long is unboxed into the Date constructor, so it must be non-null; the values
     * passed in come from cursor getLong calls.
     */
    public Date longToDate(Long l){
    	Date date=new Date(l);
    	
        return date;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper 
    {
        DatabaseHelper(Context context) 
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Runs only when the database has no schema yet. It creates all three tables at the
         * current version, so onUpgrade does not run for fresh installs.
         */
        @Override
        public void onCreate(SQLiteDatabase db) 
        {
        	trace("Start onCreate");
        	
            db.execSQL(DEVICE_CREATE);
            db.execSQL(PODCAST_CREATE);
            db.execSQL(EPISODE_CREATE);
            
            trace("End onCreate");
        }

        /**
         * Steps are cumulative. From version 1, both blocks run: the podcast tables are recreated,
         * then the two device columns are added. From version 2, only the ALTERs run.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
        {
        	trace("Start onUpgrade");
        	
            Log.w(TAG, "Upgrading database from version " + oldVersion 
                    + " to " + newVersion + ".");
            
            // version 2 recreates the podcast tables
            if (oldVersion < 2) {
            	// Dropping the tables discards every existing podcast and episode row.
            	db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_PODCAST);
            	db.execSQL(PODCAST_CREATE);
            	db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_EPISODE);
            	db.execSQL(EPISODE_CREATE);
            }
            
            // version 3 adds port and device type columns
            if (oldVersion < 3) {
            	// Existing device rows get NULL in the new columns, which the device lookups map
            	// to the default port.
            	db.execSQL("ALTER TABLE " + DATABASE_TABLE_DEVICE + " Add ipport text");
            	db.execSQL("ALTER TABLE " + DATABASE_TABLE_DEVICE + " Add devtype text");
            }
            
            trace("End onUpgrade");
        }
    }

}
