package com.welnofen.rokujuice;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.List;

/**
 * Lists the device's playlists under an "add to new playlist" row. Returns the chosen name and id
 * (-1 for new) as the result.
 */
public class PlaylistPicker extends ListActivity {
    
	private static final int MENU_DELETE_PLAYLIST = 32;
	private static final int MENU_RENAME_PLAYLIST = 31;
	private Activity context;
	private List<PlaylistItem> myPlaylists = null;
	private MusicUtils mutils = new MusicUtils();
	private static String NEW_PLAYLIST_STRING = "(Add To New Playlist)"; // top item in list
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(final Bundle icicle) {
        super.onCreate(icicle);
		context = this;
		// Step 1. Get the list of playlists
		// and save the playlist information in a local var.	
		myPlaylists = MusicUtils.getListOfPlaylists(context);
		// Step 2. Populate the listAdapter with a string array of playlists.  
		// **** keep list (step1) and string array inline
		String[] names = new String[myPlaylists.size()+1]; // add in one for the top of the list
		
		names[0] = NEW_PLAYLIST_STRING; 
		for(int i=1;i <= myPlaylists.size();i++)
		{
			PlaylistItem pi = myPlaylists.get(i-1); // index fixup
			names[i] = pi.sPlaylistName;
		}
		
        // now display them
        setListAdapter(new ArrayAdapter<String>(
                this, android.R.layout.simple_list_item_1, names));

    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Object o = this.getListAdapter().getItem(position);
        String keyword = o.toString();
        
        int iPlaylistId;
        
        // The choice is matched by row text, not position. -1 tells the caller to create a new
        // playlist.
        if(keyword.equals(NEW_PLAYLIST_STRING))
        {
        	iPlaylistId = -1;
        }
        else
        {
        	// Obtain the real playlist id
	        PlaylistItem pi = myPlaylists.get(position-1);
	        iPlaylistId = pi.iPlaylistId ;
        }
    
        // send back
        
        Bundle bundle = new Bundle();
        bundle.putString("PLAYLISTNAME",keyword);
        bundle.putInt("PLAYLISTID",iPlaylistId);
        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    } // onlistitemclick

} // PlaylistPicker
