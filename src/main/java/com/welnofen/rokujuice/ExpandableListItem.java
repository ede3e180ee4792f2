/*
 * Holds one row of an expandable media list (artist/album, album/song, songs-only, playlist,
 * playlist songs or podcast, chosen by itemType), along with the ids, names, art, durations and
 * paths used to pick media from it. The constructor sets the display fields and resets the media
 * fields to defaults. The setArtistInfo, setAlbumInfo, setSongInfo and setPodcastInfo setters then
 * fill in whatever that row type needs. Most name setters pass text through stripBadChars, but
 * paths, URLs and art values are stored unchanged.
 */
package com.welnofen.rokujuice;

public class ExpandableListItem {

	public static final int ITEM_TYPE_ARTIST_ALBUM = 1;
	public static final int ITEM_TYPE_ALBUM_SONG = 2;
	public static final int ITEM_TYPE_SONGS_ONLY = 3;
	public static final int ITEM_TYPE_PLAYLIST_LIST = 4;
	public static final int ITEM_TYPE_PLAYLIST_SONGS = 5;
	public static final int ITEM_TYPE_PODCAST = 6;
	
	public static final int PLAY_ALL_ITEM_ID = -5;
	
	public String name;
	public int lTitleID;
	public String subtext;
	public String group;
	public int itemType;

	
	
	// data for choosing media
	public int artistId;
	public String artistName;
	public int albumId;
	public int songId;
	public String albumName;
	public int songCount;
	public String songName;
	public String albumArt;
	public String albumArtCachePath;
	public int albumYear;
	public int albumDuration;
	public int songDuration;
	public String filePath;
	public long playlistID;
	public String episodeDate;

	public String getGroup() {
		return this.group;
	}
	
	/**
	 * Album/song rows are headed by their album name, and every other type by group, so albumName
	 * must be set through setAlbumInfo before these rows are shown.
	 */
	public String getGroupTitle() {
		if(this.itemType==ITEM_TYPE_ALBUM_SONG)
			return this.albumName;
		else 
			return this.group;
	}
	
	public void setGroup(String g) {
		// A null or empty group becomes "<Unknown>", so a header is never blank. Unlike the
		// constructor, the value is stored without going through stripBadChars.
		if(g!=null && g.length()>=1)
			this.group = g;
		else 
			this.group = "<Unknown>";
	}

    public ExpandableListItem(String name, int title, String subtext, String group,
    		int iItemType){
        this.name = stripBadChars(name);
        this.lTitleID = title;
        this.subtext = stripBadChars(subtext);
        this.itemType = iItemType;
        // Same "<Unknown>" fallback as setGroup, but here the group is filtered through
        // stripBadChars first.
        if(group!=null && group.length()>=1)
        	this.group = stripBadChars(group);
        else 
        	this.group = "<Unknown>";
        this.artistId=0;
        this.artistName = "";
        this.albumId=0;
        this.albumName = "";
        this.songCount=0;
        this.songId = 0;
        this.songName="";
        this.albumArt="";
        this.albumArtCachePath = "";
        this.albumYear=0;
        this.albumDuration=0;
        this.songDuration=0;
        // The playlist, podcast and episode ids start at -1, while the other ids start at 0.
        // filePath and episodeDate are not set here and stay null until setSongInfo or
        // setPodcastInfo runs.
        this.playlistID=-1;
        this.podcastID=-1;
        this.episodeID=-1;
    }
    
    public void setArtistInfo(int aid, String name) {
    	this.artistId = aid;
    	this.artistName = stripBadChars(name);
    }
    
    public void setAlbumInfo(int albumId, String name, int cnt, String art, int iYear, int iDuration) {
    	this.albumId = albumId;
    	this.albumName = stripBadChars(name);
    	this.songCount = cnt;
    	this.albumArt = art;
    	this.albumYear = iYear;
    	this.albumDuration = iDuration;
    }

    public void setSongInfo(int id, String name, String path, int iDuration) {
    	this.songId = id;
    	this.songName = stripBadChars(name);
    	this.filePath = path;
    	this.songDuration = iDuration;
    }
    
    public long podcastID;
    public long episodeID;
    
    /**
     * Podcast episodes reuse the song and album fields: the name goes to songName, the URL to
     * filePath, the image to albumArt, the description to artistName and the group to subtext.
     */
    public void setPodcastInfo(String name, String podcasturl, long podcastid, long episodeid, String imageurl, int trackCount, String description, String group, String episodeDate) {
    	this.songName = stripBadChars(name);
    	this.filePath = podcasturl;
    	this.podcastID = podcastid;
    	this.episodeID = episodeid;
    	this.albumArt = imageurl;
    	this.artistName = stripBadChars(description);
    	this.subtext = stripBadChars(group);
    	this.episodeDate = episodeDate;
    }
    
    public String getName(){
        return name;
    }
    
    public String getSubText(){
        // Returns "" instead of null, since stripBadChars passes a null subtext through unchanged.
        return subtext==null ? "" : subtext;
    }
    
    public int getTitleID(){
        return lTitleID;
    }

    public void setName(String name) {
        this.name = stripBadChars(name);
    }

    public void setTitle(int title) {
        this.lTitleID = title;
    }
    
    /**
     * Compacts the chars in place, keeping only those with code 32 or above, which drops control
     * characters such as tab, CR and LF. idx never passes i, so a write never overwrites a char
     * not yet read. For example, "a\tb\n" becomes "ab". Null in gives null out.
     */
    private String stripBadChars(String sInput) {
	   
        if(sInput==null)
        	return null;
        
        int len = sInput.length();
        // a char array 
        char[] arr = new char[len];
        //Copying text in the char array 
        sInput.getChars(0, len, arr, 0);
        int idx = 0;
        for(int i=0; i<len; i++) {
            char c = arr[i];
            if (c>=32)
                arr[idx++] = c;
        }  
        return new String(arr,0,idx);
	}
    
	   
    
}
