/*
 * Shows the stored podcast episodes grouped by podcast in an expandable list, lets the user add,
 * refresh and remove podcasts, and sends a chosen episode to a Roku as a one-track XML playlist.
 * DBAdapter is the shared store: populateList reads the episodes cursor through getPodcasts into a
 * fresh ExpandableListAdapter, while adding or refreshing a podcast starts an RSSParse whose
 * outcome arrives at httpHandler. On success handleParsedPage rewrites that podcast's episodes and
 * rebuilds the list, then refreshNextPodcast starts the next queued feed, so Refresh all runs one
 * feed at a time. The podcast being parsed is identified by what db.Podcast_DBID holds when the
 * result arrives, so code between the start of a parse and its result must leave that field as it
 * found it.
 */
package com.welnofen.rokujuice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * fragshare, rokuHTTP, PrefsRead, checkPhoneIPAddress, progressOn and progressOff are not declared
 * here and come through the JuiceFragment superclass.
 */
public class PodcastFragment extends JuiceFragment {

    private static final int BUTTON_ADD_PODCAST = 101;
    private static final int BUTTON_REFRESH_PODCASTS = 102;

    // QuickAction Constants
    private static final int ID_REFRESH = 1;
    private static final int ID_REMOVE = 2;

    private Context ActivityContext;

    static SimpleDateFormat FORMATTER = new SimpleDateFormat("EEE, MMM dd, yyyy");
    private MusicUtils mutils;
    private String sRootPath;
    private static String sSentOKMessage = "Sent to Roku";
    private static String sSentProblemMessage = "Unable to send to Roku.";
    private static int prevGroup = 0;
    private static int prevChild = 0;
    private static int mListPosition = 0;
    private static int mItemPosition = 0;
    private String[] items;

    /**
     * Item ids added to a group row's context menu and dispatched in onContextItemSelected; ids
     * other than these fall through to the superclass there.
     */
    private static final int MENU_REMOVE_PODCAST = 99002;
    private static final int MENU_UPDATE_PODCAST = 99003;

    private MenuItem searchMenuItem;
    private String mCurFilter;
    private View mSearchView;

    private Activity context;

    private int mCategory = 0;
    private int mCurPosition = 0;

    /**
     * Besides running queries, its public fields (Podcast_DBID, Podcast_RSS_URL, Podcast_Name and
     * the Episode_ fields) are read right after getPodcast and getNextEpisode, so they act as
     * state shared between calls.
     */
    DBAdapter db = null;

    private String sDialogResultString = null;

    QuickAction mQuickAction = null;
    private int iDialogResultInt = -1;

    private List<ExpandableListItem> myItemList = null;
    private List<PlaylistItem> myPlaylists = null;
    private HashMap<String, String> albumArtLookup = new HashMap<String, String>();
    private Cache cache = new Cache();

    private static final int OPTION_NONE = 0;
    private static final int OPTION_BY_SEARCH = -3;

    /**
     * All four are reset on every populateList call.
     */
    private int iCurrType = ExpandableListItem.ITEM_TYPE_PODCAST;
    private int iCurrPos = 0;
    private int iCurrPlaylistId = 0;
    private int iCurrSongId = 0;
    private int iCurrOption = OPTION_NONE;

    Toast myToast;
    private View v;
    private ExpandableListView lv;
    private ExpandableListAdapter adapter;
    private Button btAddPodcast;
    private Button btRefreshPodcasts;
    private int currButton;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ActivityContext= getActivity();
        
        if (fragshare == null) {
            PrefsRead();
        }

        setHasOptionsMenu(true);

        // A second onActivityCreated on the same instance closes the earlier connection before
        // replacing it, so it is not left open.
        if (db != null) {
            db.close();
        }
        db = new DBAdapter(ActivityContext);
        db.open();

        myToast = Toast.makeText(ActivityContext, "...", Toast.LENGTH_SHORT);
        sRootPath = getRootPath();
        myToast = Toast.makeText(ActivityContext, "...", Toast.LENGTH_SHORT);
        mutils = new MusicUtils();

        // populateList needs both lv, which onCreateView sets before this callback runs, and the
        // db opened above.
        populateList(OPTION_NONE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // The 1x1 transparent drawable set as group indicator hides the default expand arrow on
        // group rows.
        v = inflater.inflate(R.layout.podcastlist, container, false);
        lv = (ExpandableListView) v.findViewById(R.id.listView);
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        Drawable icon = null;
        icon = getResources().getDrawable(R.drawable.transparent_1x1);
        lv.setGroupIndicator(icon);

        lv.setCacheColorHint(Color.TRANSPARENT);// Allow for smoother scrolling
        // Only group rows get menu items: for a group row getPackedPositionChild yields -1, so eli
        // stays null, while a child row resolves to an item and gets no entries.
        lv.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

            @Override
            public void onCreateContextMenu(ContextMenu menu, View v,
                    ContextMenu.ContextMenuInfo menuInfo) {

            	ExpandableListView.ExpandableListContextMenuInfo info =
            			(ExpandableListView.ExpandableListContextMenuInfo) menuInfo;

            	int type =
            			ExpandableListView.getPackedPositionType(info.packedPosition);
            	long groupId =
            			ExpandableListView.getPackedPositionGroup(info.packedPosition);
            	int childId =
            			ExpandableListView.getPackedPositionChild(info.packedPosition);

            	ExpandableListItem eli = null;
            	if (childId != -1)
            		eli = (ExpandableListItem) adapter.getChild((int)groupId, (int)childId);

            	if (eli == null) {
            		menu.add(0, MENU_UPDATE_PODCAST, 0, "Refresh Podcast");
            		menu.add(0, MENU_REMOVE_PODCAST, 0, "Remove Podcast");
            	}
            }
        });

        lv.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            public boolean onChildClick(ExpandableListView parent, View view,
                    int groupPos, int childPos, long id) {

                checkPhoneIPAddress();

                // setItemChecked works on flat positions, so the group and child pair is packed
                // and then converted to a flat index first.
                int position = lv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(groupPos, childPos));
                lv.setItemChecked(position, true);
                ExpandableListItem eli = null;
                // The item is read from the tag on the row's tvChild view; a row without that view
                // or without a tag does nothing apart from being checked.
                TextView tv = (TextView) view.findViewById(R.id.tvChild);
                if (tv != null) {
                    eli = (ExpandableListItem) tv.getTag();

                    if (eli != null) {
                        String sSongTitle = eli.getName();
                        long episodeID = eli.episodeID;
                        // An artist album drills into a sublist. The scroll state is kept in static fields
                        // so it outlives this fragment instance.
                        if (eli.itemType == ExpandableListItem.ITEM_TYPE_ARTIST_ALBUM) {

                            // save position
                            prevGroup = groupPos;
                            prevChild = childPos;
                            // Records the first visible flat position and the pixel offset of the
                            // top row, 0 when no row is attached, so the scroll can later be put
                            // back exactly.
                            mListPosition = lv.getFirstVisiblePosition();

                            View item = lv.getChildAt(0);
                            mItemPosition = (item == null) ? 0 : item.getTop();

                            // The child's albumId is passed as the lookup id to rebuild the list.
                            populateList(eli.albumId);

                        } else if (eli.itemType == ExpandableListItem.ITEM_TYPE_ALBUM_SONG
                                || eli.itemType == ExpandableListItem.ITEM_TYPE_PLAYLIST_SONGS || eli.itemType == ExpandableListItem.ITEM_TYPE_SONGS_ONLY) {

                            // Write this song info/path to an XML file and send it to the
                            // Roku.
                            if (eli.filePath != null && eli.filePath.length() >= 1) {

                                // Creates /RokuRemote/playlist.xml holding this one track, with
                                // the phone's address and the juice client port so the track can
                                // be fetched from the phone.
                                FileUtil futil = new FileUtil();
                                boolean bCreatedRes = futil.CreateXMLPlaylist("/RokuRemote", "playlist.xml");
                                if (bCreatedRes) {
                                    futil.WriteXMLTrack(
                                            eli.filePath,
                                            eli.songName,
                                            eli.songName,
                                            eli.songName,
                                            eli.albumArt,
                                            fragshare.phoneIPAddrStr,
                                            DeviceManager.DEVICE_PORT_JUICE_CLIENT,
                                            0, true);
                                    futil.CloseXMLPlaylist();
                                }

                                // An item whose subtext contains the substring video is sent with
                                // type videolist; every other item is sent as feeds.
                                if (eli.subtext.contains("video")) {
                                    sendToRoku(sRootPath + "/RokuRemote/playlist.xml", "Playlist", "-", "-", "videolist");

                                } else {
                                    sendToRoku(sRootPath + "/RokuRemote/playlist.xml", "Playlist", "-", "-", "feeds");

                                }
                            } else {
                                showToast("This episode does not link to anything.");
                            }

                        } else if (eli.itemType == ExpandableListItem.ITEM_TYPE_PLAYLIST_LIST) {
                            // A playlist entry rebuilds the list using its albumId as the lookup
                            // id.
                            populateList(eli.albumId);

                        }
                    }
                }

                // Returning false lets ExpandableListView go on with its default child-click
                // handling.
                return false; // keep default handling
            }
        });

        lv.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            public boolean onGroupClick(ExpandableListView parent, View view,
                    int groupPos, long childPos) {
                // Returning false keeps the default expand and collapse on a group tap.
                return false; // keep default handling
            }
        });

        
        btAddPodcast = (Button) v.findViewById(R.id.btAddPodcast);
        btAddPodcast.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		promptForPodcast();
        	}
        });

        btRefreshPodcasts = (Button) v.findViewById(R.id.btRefreshPodcasts);
        btRefreshPodcasts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Column 0 of each podcast row is queued as its id; the ids are appended, so
                // pressing again while a refresh is still running queues those feeds a second
                // time.
                Cursor c = db.getAllPodcasts();
                while (c.moveToNext()) {
                    podcastsToRefresh.add(c.getLong(0));
                }
                c.close();
                // Starts only the first feed; each later feed is started from httpHandler after
                // the previous parse reports success or failure.
                refreshNextPodcast();
            }
        });
        
        Typeface tf = null;

        // Any failure to load the asset font leaves tf null, and the buttons keep their default
        // typeface.
        try {
            Activity act = getActivity();
            tf = Typeface.createFromAsset(act.getAssets(), "fonts/roboto_regular.ttf");
        }
        catch (Exception ex) {
            tf = null;
        }

        if (tf != null) {
        	btAddPodcast.setTypeface(tf);
        	btRefreshPodcasts.setTypeface(tf);
        }
     
        return v;
    }

    @Override
    public void onResume() {

        // The trace messages bracket super.onResume only when SettingsValues.DETAIL_TRACE is on.
        if (SettingsValues.DETAIL_TRACE) {
            DebugMsg("super onResume");
        }
        super.onResume();
        if (SettingsValues.DETAIL_TRACE) {
            DebugMsg("end onResume");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
		// The menu info carries the packed position of the long-pressed row.
		ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuItem
				.getMenuInfo();

		int groupPos = -1, childPos = -1;
		ExpandableListItem child = null;
		long groupId = -1;

		// A packed position that is neither a child nor a group leaves groupPos at -1, and then
		// neither lookup below runs.
		int type = ExpandableListView.getPackedPositionType(info.packedPosition);
		if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
			groupPos = ExpandableListView
					.getPackedPositionGroup(info.packedPosition);
			childPos = ExpandableListView
					.getPackedPositionChild(info.packedPosition);
		} else if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
			groupPos = ExpandableListView
					.getPackedPositionGroup(info.packedPosition);
			childPos = -1;
		}

		if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD
				&& childPos != -1) {
			child = (ExpandableListItem) adapter.getChild(groupPos, childPos);
		} else if (groupPos != -1) {
			// For a group row, the adapter's group id is the value later passed to deletePodcast
			// and getPodcast as the podcast id.
			groupId = adapter.getGroupId(groupPos);
		}

		boolean handled = false;
		switch (menuItem.getItemId()) {

		case MENU_REMOVE_PODCAST: {
			// For a child row groupId stays -1, so both podcast actions do nothing and the method
			// returns false.
			if (groupId >= 0) {
				
				db.deletePodcast(groupId);
				populateList(0);
				Toast.makeText(getActivity().getApplicationContext(),
						"Removed podcast.", Toast.LENGTH_LONG).show();
				handled = true;
			}
			break;
		}
		
		case MENU_UPDATE_PODCAST: {
			if (groupId >= 0) {
				// getPodcast must succeed before db.Podcast_RSS_URL is read; on failure only a
				// toast is shown, yet the item still counts as handled.
				Boolean result = db.getPodcast(groupId);
				if (result) {
					
					progressOn();
					
		        	// Each refresh replaces rssparse, and handleParsedPage reads its results from
		        	// whichever parser the field holds when the result arrives.
		        	rssparse = new RSSParse();
		        	rssparse.Parse(db.Podcast_RSS_URL, httpHandler, RokuHTTP.HTTP_STATUS_RSS_PARSE_OK, RokuHTTP.HTTP_STATUS_RSS_PARSE_FAIL);
					
				} else {
					Toast.makeText(getActivity().getApplicationContext(),
						"Problem fetching podcast info. ", Toast.LENGTH_LONG).show();					
				}
				handled = true;
			}
			break;
		}

		// Ids not defined in this class are passed on to the superclass.
		default:
			// Not implemented here
			handled = super.onContextItemSelected(menuItem);
			break;
		}
		return handled;
	}


    /**
     * Rebuilds the list using the current iCurrType as the lookup id.
     */
    public void refreshList() {
        populateList(iCurrType);
    }

    /**
     * Throws away the old adapter and builds a new one from the database on each call, then
     * attaches a fresh QuickAction to it; lv must already exist.
     */
    public void populateList(int lLookupID) {

        iCurrType = 0;
        iCurrPos = 0;
        // The adapter starts with empty lists, and items are added one at a time below.
        adapter = new ExpandableListAdapter(getActivity(),
                new ArrayList<>(), new ArrayList<>());

        adapter.setListView(lv);

        adapter.setListType(ExpandableListItem.ITEM_TYPE_PODCAST);
        iCurrPlaylistId = -1;
        iCurrSongId = -1;

        int numRecords;
        myItemList = getPodcasts(lLookupID);

        // A null result is treated the same as an empty list, giving an adapter with no rows.
        if (myItemList == null) {
            numRecords = 0;
        } else {
            numRecords = myItemList.size();
        }
        int numToDisplay = 0;

        items = new String[numRecords];
        for (int i = 0; i < numRecords; i++) {

            ExpandableListItem eli = myItemList.get(i);
            // Each label joins episode and podcast name, so an episode named Ep 1 of a podcast
            // named Show gives "Ep 1:Show".
            items[i] = eli.songName + ":" + eli.albumName;

            String moreInfo = String.valueOf(eli.songCount) + " songs";

            adapter.addItem(eli);
            numToDisplay += 1;

        }

        lv.setAdapter(adapter);

        // Checks flat position 0, which is the first group row when any rows exist.
        lv.setItemChecked(0, true);

        // Quick Action Menu
        ActionItem refreshItem = new ActionItem(ID_REFRESH, "Refresh", getResources().getDrawable(R.drawable.ic_menu_refresh));
        ActionItem removeItem = new ActionItem(ID_REMOVE, "Remove", getResources().getDrawable(R.drawable.ic_delete));

        // The listener below reads the adapter field when a tap happens, so it always acts on the
        // adapter that is current at that time.
        mQuickAction = new QuickAction(getActivity());
        mQuickAction.addActionItem(refreshItem);
        mQuickAction.addActionItem(removeItem);

        //setup the action item click listener
        mQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(QuickAction quickAction, int pos, int actionId) {
                ActionItem actionItem = quickAction.getActionItem(pos);
                // The podcast is identified through the first episode of the selected group, whose
                // podcastID comes from setPodcastInfo in getPodcasts; a group with no child item
                // makes the tap do nothing.
                int iGroupPos = adapter.QASelectedGroup;
                ExpandableListItem eli = (ExpandableListItem) adapter.getChild(iGroupPos, 0);
                if (eli != null) {
                    if (actionId == ID_REFRESH) {
                        // Unlike the context menu, a failed getPodcast here gives no feedback.
                        Boolean result = db.getPodcast(eli.podcastID);
                        if (result) {
                            progressOn();
                            rssparse = new RSSParse();
                            rssparse.Parse(db.Podcast_RSS_URL, httpHandler, RokuHTTP.HTTP_STATUS_RSS_PARSE_OK, RokuHTTP.HTTP_STATUS_RSS_PARSE_FAIL);
                        }
                    } else if (actionId == ID_REMOVE) {
                        // After deletion the list is rebuilt so the removed group disappears.
                        db.deletePodcast(eli.podcastID);
                        populateList(0);
                    }
                }

            }
        });

        adapter.setQuickAction(mQuickAction);

        int numGroups = lv.getExpandableListAdapter().getGroupCount();
    }

    private void addCustomSearches() {
    }

    private void updateImage(int position) {
        mCurPosition = position;
    }

    /**
     * Checks the given flat position and records it as mCurPosition, which onSaveInstanceState
     * stores.
     */
    public void selectPosition(int position) {
        lv.setItemChecked(position, true);
        updateImage(position);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        // Saved under the keys listPosition and category.
        outState.putInt("listPosition", mCurPosition);
        outState.putInt("category", mCategory);
    }

    @Override
    public void onDestroy() {
        // A null ActivityContext is the signal handleParsedPage checks to know the fragment is
        // gone.
        ActivityContext = null;

        // db is closed but kept, with the podcast id of a parse still in flight, so handleParsedPage
        // reopens it if that result arrives after destruction. A Refresh all stops here.
        if (db != null) {
            db.close();
        }
        podcastsToRefresh.clear();
        super.onDestroy();
    }

    private List<ExpandableListItem> getPodcasts(int iAlbumId) {
        long prevPodcast = -1;
        // getNextEpisode overwrites Podcast_DBID, which a parse still in flight needs (handleParsedPage).
        Long lParsedPodcastId = db.Podcast_DBID;
        // Each row is read through getNextEpisode, which loads that episode together with its
        // podcast's fields into db.
        Cursor cur = db.getAllEpisodes();

        List<ExpandableListItem> albums = new ArrayList<ExpandableListItem>();

        // An empty cursor returns an empty list.
        if (cur.moveToFirst()) {
            do {
                db.getNextEpisode(cur);
                String groupName = db.Podcast_Name;

                if (prevPodcast != db.Episode_Parent_ID) {
                    prevPodcast = db.Episode_Parent_ID;
                    groupName = db.Podcast_Name;
                }

                // Every entry is built as ITEM_TYPE_ALBUM_SONG, so a tap in onCreateView takes the
                // send-to-Roku branch.
                ExpandableListItem eli = new ExpandableListItem(db.Episode_Name, 0, db.Episode_Type, groupName, ExpandableListItem.ITEM_TYPE_ALBUM_SONG);
                eli.setPodcastInfo(db.Episode_Name, db.Episode_URL, db.Podcast_DBID, db.Episode_DBID, db.Podcast_Image_URL, db.Episode_Length,
                        db.Podcast_Author, db.Episode_Type, FORMATTER.format(db.Episode_Date));
                eli.albumName = db.Podcast_Name;
                // An item is skipped when contains reports it already present, which depends on
                // how ExpandableListItem defines equality.
                if (!albums.contains(eli))
                    albums.add(eli);
            } while (cur.moveToNext());
        }
        cur.close();
        // Restores the id saved before the loop, so a parse still pending stores its episodes
        // under the right podcast.
        db.Podcast_DBID = lParsedPodcastId;

        return albums;
    }

    /**
     * Sends the file path and labels to the Roku through rokuHTTP; httpHandler is passed in, and
     * its send-input cases report the outcome with a toast.
     */
    private void sendToRoku(String sURLFile, String title, String artist, String album, String sType) {
        if (fragshare == null) {
            PrefsRead();
        }
        // Refreshes fragshare.phoneIPAddrStr before the address is used below.
        checkPhoneIPAddress();
        String sUrl = "http://" + fragshare.phoneIPAddrStr + ":"
                + String.valueOf(DeviceManager.DEVICE_PORT_JUICE_CLIENT) + sURLFile;
        sUrl = sUrl.replace(" ", "+");

        // send it to the Roku
        rokuHTTP.SendInput(
                fragshare.phoneIPAddrStr,
                String.valueOf(DeviceManager.DEVICE_PORT_JUICE_CLIENT),
                sURLFile, title, artist, album, sType, httpHandler);

    }


    // BUTTON HANDLING //

    public void setButtonNormal(Button b) {
        b.setTextColor(getResources().getColor(R.color.r3_text_normal));
        b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_r3_normal));
    }

    public void setButtonPressed(Button b) {
        b.setTextColor(getResources().getColor(R.color.r3_text_pressed));
        b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_r3_pressed));
    }

    // DEBUGGING //

    public void DebugMsgToast(String s) {
        // The message also forms part of the log tag, so each distinct message logs under its own
        // tag.
        Log.i("==ROKU_JUICE MusicActivity: " + s, s);
        Toast.makeText(ActivityContext, s, Toast.LENGTH_LONG).show();
    }

    private void showToast(String s) {
        // Reuses the single Toast made in onActivityCreated, so a new message replaces the text of
        // the one on screen rather than stacking another toast.
        myToast.setText(s);
        myToast.show();
    }

    public void DebugMsg(String s) {
        Log.i("==JUICE PodcastActivity: " + s, s);
    }

    /**
     * Returns the external storage directory's absolute path, or an empty string when it is not a
     * directory; the Roku playlist path is built on this value.
     */
    private String getRootPath() {
        String wwwrootpath = null;

        File wwwroot = Environment.getExternalStorageDirectory();
        if (wwwroot.isDirectory()) {
            wwwrootpath = wwwroot.getAbsolutePath();
        } else {
            wwwrootpath = "";
        }
        return wwwrootpath;
    }

    /**
     * A two-button alert: OK just closes it, and the other button also opens
     * BuildValues.FULL_VERSION_PATH with ACTION_VIEW.
     */
    private void showWarningAd(String s) {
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
        b.setNegativeButton("Get Full Version",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(BuildValues.FULL_VERSION_PATH)));
                    }
                });
        b.show();
    }

    /**
     * Asks for either a feed URL or a search term; the choice between them rests only on
     * URLUtil.isValidUrl.
     */
    private void promptForPodcast() {

        AlertDialog.Builder alert = new AlertDialog.Builder(ActivityContext);

        alert.setTitle("Add Podcast");
        alert.setMessage("Enter a podcast URL or the name of a podcast to search for:");

        // Set an EditText view to get user input
        final EditText input = new EditText(ActivityContext);
        alert.setView(input);

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // trim on toString never yields null, so the null check below always passes.
                String value = input.getText().toString().trim();

                String sGuessMimeType = "rss";
                // Empty or non-URL input is not rejected: it goes to the search screen, an empty
                // string included.
                boolean bIsValid = URLUtil.isValidUrl(value);

                if (value != null) {
                    if (bIsValid) {
                        if (sGuessMimeType.contains("rss")) {
                            // The URL is stored as both name and feed URL until the parsed feed
                            // supplies the real name through updatePodcast.
                            db.insertPodcast(value, value, "", new Date(), "");

                            progressOn();

                            rssparse = new RSSParse();
                            rssparse.Parse(value, httpHandler, RokuHTTP.HTTP_STATUS_RSS_PARSE_OK, RokuHTTP.HTTP_STATUS_RSS_PARSE_FAIL);
                        } else {
                            showToast("Invalid URL type: " + sGuessMimeType);
                        }
                    } else {
                        // Invalid URL. Assume it is a search term.
                        ShowPodcastList(value);
                    }

                    // The rebuild runs right away, before any parse finishes; handleParsedPage
                    // rebuilds again once episodes are stored.
                    populateList(0);
                }
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        });

        alert.show();
    }

    /**
     * Holds the parser most recently started; handleParsedPage reads results and count from it.
     */
    RSSParse rssparse;
    // Refresh all reads the feeds one after another, as each parse reports to handleParsedPage.
    private ArrayList<Long> podcastsToRefresh = new ArrayList<Long>();

    private void refreshNextPodcast() {
        // remove(0) takes the oldest queued id; an empty queue ends the chain, and a failed
        // getPodcast starts nothing, so the remaining ids wait until another parse result calls
        // this again.
        if (!podcastsToRefresh.isEmpty() && db.getPodcast(podcastsToRefresh.remove(0))) {
            progressOn();
            rssparse = new RSSParse();
            rssparse.Parse(db.Podcast_RSS_URL, httpHandler, RokuHTTP.HTTP_STATUS_RSS_PARSE_OK, RokuHTTP.HTTP_STATUS_RSS_PARSE_FAIL);
        }
    }

    /**
     * Replaces the stored episodes of the podcast in db.Podcast_DBID with the parsed feed, after
     * updating its name, image, author and refresh time.
     */
    private void handleParsedPage() {
        long podcast_id = -1;
        // Reopened here because onDestroy closes db, and a parse started earlier can still deliver
        // its result afterwards.
        if (ActivityContext == null) {
            db.open();
        }

        podcast_id = db.Podcast_DBID;
        // The parser's podcast name, image URL and author overwrite the stored ones, and the
        // current time is passed along with them.
        db.updatePodcast(podcast_id, rssparse.results.sPodcastName, rssparse.results.sPodcastImageURL, new java.util.Date(), rssparse.results.sPodcastAuthor);
        // Old episodes are all deleted before insertion, so a feed that parses with no usable
        // items leaves the podcast with no episodes.
        db.deleteEpisodesForPodcast(podcast_id);
        RSSRecord xParseRec;
        int recCount = rssparse.count;
        // At most the first 20 records are read: with 35 parsed records only indexes 0 to 19 are
        // considered, and they are numbered 1 to 20.
        int max = 20;
        for (int i = 0; i < recCount && i < max; i++) {
            xParseRec = rssparse.results.RecordList.get(i);
            if (xParseRec != null) {
                String sURL = xParseRec.getLink();
                String sTitle = xParseRec.getTitle();
                // A skipped record keeps its slot in the numbering, so if the record at index 3
                // lacks a title, episode number 4 is never inserted.
                if (sURL != null && sURL.length() > 0 && sTitle != null && sTitle.length() > 0) {
                    // Episodes with no detail URL are useless!
                    db.insertEpisode(podcast_id, xParseRec.getTitle(), (i + 1), xParseRec.getLink(), "", xParseRec.getDateValue(), xParseRec.getType(),
                            xParseRec.getLength());
                }
            }
        }

        // After onDestroy there is no list to rebuild, and db is closed again.
        if (ActivityContext == null) {
            db.close();
            return;
        }
        // Rebuilds the list only while the fragment is still alive.
        populateList(0);
    }

    /**
     * Any message, whatever its code, just tells the current adapter that its data changed.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            adapter.notifyDataSetChanged();
            super.handleMessage(msg);
        }
    };


    /**
     * The RSS parse codes must match the success and failure codes passed to every rssparse.Parse
     * call. Codes not listed here are ignored.
     */
    private Handler httpHandler = new Handler() {
        // The no-argument Handler binds to the looper of the thread that constructs the fragment,
        // so these cases run on that thread.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case RokuHTTP.HTTP_STATUS_RSS_PARSE_OK: {
                    // Order matters: episodes are stored before the progress indicator is hidden,
                    // and refreshNextPodcast may turn it on again for the next queued feed.
                    handleParsedPage();
                    progressOff();
                    refreshNextPodcast();
                }
                break;

                case RokuHTTP.HTTP_STATUS_RSS_PARSE_FAIL: {
                    progressOff();
                    // A failure still advances the refresh queue, so one bad feed does not stop
                    // the rest; the podcast row added before the parse remains.
                    showToast("Problem reading RSS feed: " + msg.obj.toString());
                    refreshNextPodcast();
                    break;
                }

                case RokuHTTP.HTTP_STATUS_OK_SEND_INPUT: {
                    showToast("Sent to Roku");
                    break;
                }

                case RokuHTTP.HTTP_STATUS_ERROR_SEND_INPUT: {
                    DebugMsg("httpHandler HTTP_STATUS_ERROR_SEND_INPUT: " + msg.obj.toString());
                    showToast("Problem sending to Roku: " + msg.obj.toString());
                    break;
                }

                case RokuHTTP.HTTP_STATUS_ERROR_QUERY_APPS: {
                    DebugMsg("HTTP error querying apps");
                    // This case reports RokuHTTP.sErrorString instead of msg.obj.
                    showToast("Communications Error searching for channels: " + RokuHTTP.sErrorString);

                    break;
                }

                case RokuHTTP.HTTP_STATUS_ERROR_SEND_KEY_PRESS:
                case RokuHTTP.HTTP_STATUS_ERROR_SEND_KEY_DOWN: {
                    DebugMsg("httpHandler HTTP_STATUS_ERROR_SEND_KEY_??");
                    break;
                }

            } // switch
        }
    };

    /**
     * Appends s to a file named temp.temp.
     */
    private void writeTempFile(String s) {

        File testFile = new File(Environment.getExternalStorageDirectory()
                .getAbsolutePath(), "temp.temp");
        BufferedWriter out;
        try {
            // Creates an empty temp.temp under external storage; the text itself goes to the
            // different file opened below.
            testFile.createNewFile();
            // openFileOutput with MODE_APPEND adds to the app's private temp.temp and does not
            // truncate it, so repeated calls pile up the text.
            out = new BufferedWriter(new OutputStreamWriter(getActivity()
                    .openFileOutput("temp.temp", Context.MODE_APPEND)));
            out.write(s);
            out.close();
            Log.i("xyz: createSdcardFile", "Content to new file created");
        } catch (IOException e) {
            Log.e("xyz", e.getMessage());
        }

    }

    /**
     * Opens PodcastList with the search text under the extra key searchterm; the pick comes back
     * through onActivityResult under MENU_ITEM_PICK_PODCAST.
     */
    private void ShowPodcastList(String sSearchString) {
        Intent myIntent = new Intent(ActivityContext,
                PodcastList.class);
        myIntent.putExtra("searchterm", sSearchString);
        startActivityForResult(myIntent, SettingsValues.MENU_ITEM_PICK_PODCAST);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case SettingsValues.MENU_ITEM_PICK_PODCAST: {
                // Results other than RESULT_OK, such as a cancelled search, change nothing.
                if (resultCode == Activity.RESULT_OK) {

                    String sName = data.getStringExtra("NAME");
                    String sURL = data.getStringExtra("URL");

                    // The picked NAME and URL are stored first, so handleParsedPage has a podcast
                    // row to update when the parse finishes.
                    db.insertPodcast(sName, sURL, "", new java.util.Date(), "");

                    progressOn();

                    rssparse = new RSSParse();
                    // No list rebuild happens here; the list changes only after a successful
                    // parse, through handleParsedPage.
                    rssparse.Parse(sURL, httpHandler, RokuHTTP.HTTP_STATUS_RSS_PARSE_OK, RokuHTTP.HTTP_STATUS_RSS_PARSE_FAIL);

                }
                break;
            }
        }
    }


    /**
     * Passes the shared info straight to JuiceFragment and adds nothing of its own.
     */
    @Override
    public void shareInfo(FragShare sharedInfo, int iItem) {
        super.shareInfo(sharedInfo, iItem);
    }

}
