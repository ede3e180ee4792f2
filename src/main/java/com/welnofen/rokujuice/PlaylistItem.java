package com.welnofen.rokujuice;

/**
 * <p>A data structure that describes an individual playlist.</p>
 */
public class PlaylistItem {
	public String sPlaylistName;
	public int iPlaylistId;
	public String sPlaylistUri;

	/**
	 * Takes the id first, although the fields declare the name first.
	 */
	public PlaylistItem(int iId,String sName,String sUri)
	{
		sPlaylistName = sName;
		iPlaylistId = iId;
		sPlaylistUri = sUri;
	}	
}
