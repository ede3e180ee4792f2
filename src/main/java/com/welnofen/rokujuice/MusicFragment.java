/*
 * Lists the device's music from the platform media database in an expandable list, grouped by
 * artist and album, by album, by song or by playlist, and sends a chosen song or group to a
 * streaming device as a generated playlist.xml file under the external storage root. Buttons,
 * search, clicks and the back key all go through populateList, which runs one of four query
 * methods, fills a fresh adapter and stores the current and previous list type in static fields
 * that backButtonHandled and refreshList read later. Playing a song or a group writes playlist.xml
 * through FileUtil, and sendToRoku passes its path and the phone's address to the HTTP helper,
 * whose result codes return through httpHandler as toasts. Long-press menus and onActivityResult
 * change playlist membership through MusicUtils and PlaylistPicker.
 */
package com.welnofen.rokujuice;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.widget.SearchViewCompat;
import android.text.Editable;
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
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * populateList touches btPlayAll, llBottomButtons and lv, so it can only run after onCreateView
 * has set them; onActivityCreated makes the first call. The query methods read ActivityContext,
 * which is also set in onActivityCreated.
 */
public class MusicFragment extends JuiceFragment {

    /**
     * Set from getActivity() in onActivityCreated and used for every content resolver query,
     * dialog and toast here. getPlaylistSongs checks it for null; the other query methods
     * dereference it directly.
     */
    private Context ActivityContext;

    /**
     * Search text from the action bar field or the search dialog. getAllSongs wraps it in % signs
     * for LIKE matching and also puts it in the group title when there are 40 results or fewer.
     */
    private String  mCurFilter;
    private View    mSearchView;

    /**
     * Saved under "category" in onSaveInstanceState; no code here changes it from 0.
     */
    private int mCategory = 0;
    /**
     * Set by updateImage through selectPosition and saved under "listPosition" in
     * onSaveInstanceState.
     */
    private int mCurPosition = 0;

    private View v;

    /**
     * View references of this instance, replaced on each onCreateView. They are not static, so
     * no earlier activity is kept through them.
     */
    private Button       btByArtist;
    private Button       btBySongs;
    private Button       btByAlbum;
    private Button       btByPlaylist;
    private ImageButton  btPlayAll;
    private Button       btPlayShuffled;
    private ImageButton  btShuffle;
    private LinearLayout llBottomButtons;

    private ExpandableListView       lv;
    private ExpandableListAdapter    adapter;
    /**
     * Rebuilt by each populateList call with one "songName:albumName" string per row, in the same
     * order as myItemList.
     */
    private static String[]                 items;

    /**
     * Read only by the quick action toasts built in populateList, which print it as the row
     * number.
     */
    int mSelectedRow = 1;   // the currently selected row
    QuickAction mQuickAction    = null;

    private String  sDialogResultString = null;
    private int     iDialogResultInt = -1;

    private static String sSentOKMessage        = "Sent to Roku";
    private static String sSentProblemMessage   = "Unable to send to Roku.";

    /**
     * Lookup id given to the last populateList call. refreshList passes it back together with
     * iCurrType to rebuild the same list. These fields are static, so they outlive a recreated
     * fragment instance.
     */
    private static int                          iCurrLookupID      =  0;
    private static int                          iCurrType          =  ExpandableListItem.ITEM_TYPE_ARTIST_ALBUM;       // 1: by Artist, 2: by Album, 3: by Song, 4: playlist list, 5: songs of one playlist
    private static int                          iCurrPos           =  0;
    /**
     * Set to the playlist id only while a single playlist's songs are shown, and -1 otherwise. The
     * remove-from-playlist action reloads with this id.
     */
    private static int                          iCurrPlaylistId    =  0;
    /**
     * Song id of the row picked in the context menu. It is read later in onActivityResult and in
     * the create-playlist dialog, after PlaylistPicker returns, so it has to survive between those
     * calls.
     */
    private static int                          iCurrSongId        =  0;
    /**
     * Updated only when the artist list is built, where it takes the lookup id (-1 or -2).
     * populateList copies it into iPrevOption before each rebuild, and backButtonHandled checks
     * that copy.
     */
    private static int                          iCurrOption        = -1;
    private        int                          currButton;                    // The currently selected button.
    /**
     * The buttons for songs, albums and playlists set this to -1 after populating, so a back press
     * from those lists is never taken as a return to the artist list.
     */
    private static int                          iPrevType          =  0;      // The previous selection type.
    private static int                          iPrevOption        =  0;

    /**
     * Rows of the current list as built by the last populateList. doPlayAll walks this list, not
     * the adapter, to write the playlist.
     */
    private List<ExpandableListItem>            myItemList         = null;
    private List<PlaylistItem>                  myPlaylists        = null;
    Toast       myToast;


    /**
     * Group, child and scroll offset recorded when an artist album is opened into its songs; only
     * onChildClick writes them.
     */
    private static       int                            prevGroup = 0;
    private static       int                            prevChild = 0;
    private static       int                            mListPosition = 0;
    private static       int                            mItemPosition = 0;
    /**
     * Ids passed to selectButton to pick which of the four tab buttons is drawn as pressed; the
     * chosen id is kept in currButton.
     */
    private static final int                            BUTTON_SONGS    = 101;
    private static final int                            BUTTON_ARTISTS  = 102;
    private static final int                            BUTTON_ALBUMS   = 103;
    private static final int                            BUTTON_PLAYLISTS= 104;

    /**
     * Negative lookup ids for populateList. For the artist list, -1 groups albums by artist and -2
     * puts them all under "All Artists". getAllSongs builds its search query only for -3; any
     * other value, such as the 0 from the songs button, lists every song with is_music=1.
     */
    private static final int                            OPTION_BY_ARTIST    = -1;
    private static final int                            OPTION_BY_ALBUM     = -2;
    private static final int                            OPTION_BY_SEARCH    = -3;


    /**
     * Maps an album id, as a string, to its art URI with ".png" added. It is static, so doPlayAll
     * skips the MusicUtils lookup for albums seen earlier by any instance.
     */
    private static HashMap<String, String> albumArtLookup    = new HashMap<String, String>();
    private MusicUtils mutils;

    private static Cache cache = new Cache();

    /**
     * Absolute path of external storage, or "" when that path is not a directory. It is put in
     * front of the playlist.xml path and of cover art paths that lack it.
     */
    private String sRootPath;

    /**
     * Action ids for the quick action popup built in populateList. ID_ADD gets its own toast text;
     * the others show the action's title.
     */
    private final static int ID_ADD     =   1;
    private final static int ID_ACCEPT  =   2;
    private final static int ID_UPLOAD  =   3;


    /**
     * Context menu item ids handled in myOnContextItemSelected. MENU_ADD_TO_PLAYLIST doubles as
     * the request code for PlaylistPicker, which onActivityResult switches on.
     */
    private final static int MENU_ADD_TO_PLAYLIST       = 1 ;
    private final static int MENU_REMOVE_FROM_PLAYLIST  = 2;
    private final static int MENU_RENAME_PLAYLIST       = 3;
    private final static int MENU_DELETE_PLAYLIST        = 4;
    private final static int MENU_PLAY_PLAYLIST         = 5;
    private final static int MENU_PLAY_ALBUM            = 6;



    //====================================================
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // Runs after onCreateView, so the list views exist when populateList is called at the end
        // of this method.
        super.onActivityCreated(savedInstanceState);

        // Must be set before doResume and populateList, because the dialogs and media queries they
        // start use this context.
        ActivityContext = getActivity();
        setHasOptionsMenu(true);

        myToast = Toast.makeText(ActivityContext, "...", Toast.LENGTH_SHORT);

        // Read before any list is built, since every song play and PLAY ALL joins file paths to
        // this root.
        sRootPath = getRootPath();          // get the root path on the sdcard

        myToast = Toast.makeText(ActivityContext, "...", Toast.LENGTH_SHORT);

        mutils = new MusicUtils();
        // Does nothing when fragshare is still null; otherwise it shows an alert if external
        // storage is not mounted.
        doResume();

        // Every time the activity is created the list starts as the artist list, whatever type the
        // static iCurrType held before. The artist button is then drawn as pressed to match.
        populateList(ExpandableListItem.ITEM_TYPE_ARTIST_ALBUM, OPTION_BY_ARTIST);       // list by artist
        selectButton(BUTTON_ARTISTS);

    }   // end onActivityCreated()

    //====================================================
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Place an action bar item for searching.
        MenuItem searchMenuItem = menu.add("Search");
        // SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW lets the item expand into the search field set
        // below, and collapseActionView on submit folds it back.
        searchMenuItem.setIcon(android.R.drawable.ic_menu_search);
        searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS |
                MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        // Check if search view is supported.
        mSearchView = SearchViewCompat.newSearchView(getActivity());
        // SearchViewCompat returns null where the platform has no SearchView. The item then stays
        // a plain menu entry, and onOptionsItemSelected asks for the search text in a dialog.
        if (mSearchView != null) {

            SearchViewCompat.setOnQueryTextListener(mSearchView,
                new SearchViewCompat.OnQueryTextListenerCompat() {

                    @Override
                    public boolean onQueryTextSubmit(String query) {

                        // A submitted query becomes the filter, the list switches to search
                        // results and the songs button is drawn as pressed. Returning true tells
                        // the SearchView the submit was handled by this listener.
                        if (query != null) {
                            searchMenuItem.collapseActionView();
                            mCurFilter = query;
                            populateList(ExpandableListItem.ITEM_TYPE_SONGS_ONLY, OPTION_BY_SEARCH);
                            selectButton(BUTTON_SONGS);
                        }
                        return true;
                    }

                }   // end anon class
            );  // end setOnQueryTextListener()

            // Only reached when the search view exists; without it the item has no action view.
            searchMenuItem.setActionView(mSearchView);

        }   // end if mSearchView

    }   // end onCreateOptionsMenu()

    //====================================================
    public boolean backButtonHandled() {

        // Returns true when the back press was used to go back to the artist list, and false so
        // the host can do its default back action.
        boolean bHandled = true;

        // Back is consumed only on an album's songs whose previous list was the artist list in
        // by-artist mode, that is, after drilling from an artist album into its songs. The
        // re-populate makes iCurrType the artist list, so a second back is not handled.
        if (iCurrType == ExpandableListItem.ITEM_TYPE_ALBUM_SONG && iPrevType == ExpandableListItem.ITEM_TYPE_ARTIST_ALBUM && iPrevOption == OPTION_BY_ARTIST) {
            populateList(ExpandableListItem.ITEM_TYPE_ARTIST_ALBUM, OPTION_BY_ARTIST);
        } else {
            bHandled = false;
        }

        return bHandled;

    }   // end backButtonHandled()

    //====================================================
    public void refreshList() {

        // Because populateList first copies the current type into iPrevType, after a refresh
        // iPrevType equals iCurrType. From an album's song list, a back press after a refresh
        // therefore returns false.
        populateList(iCurrType, iCurrLookupID);

    }   // end refreshList()

    //====================================================
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        boolean bHandled = false;
        final int i = item.getItemId();

        // Matches on the title "Search" given in onCreateOptionsMenu, ignoring case, so renaming
        // that item would bypass this branch.
        String sMenuName = item.getTitle().toString();

        // Only handle this if the build needs it (pre 11 builds)
        if (sMenuName.equalsIgnoreCase("Search") && !supportsActionView()) {

            // Use a standard "Alert Dialog
            AlertDialog.Builder alert = new AlertDialog.Builder(ActivityContext);
            // This dialog path runs only when supportsActionView() is false, where the search view
            // is not shown in the action bar.
            alert.setTitle("Search");
            alert.setMessage("Enter song, artist or album to search for:");

            // Set an EditText view to get user input
            final EditText input = new EditText(ActivityContext);
            alert.setView(input);

            alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    // The text is trimmed. An empty entry still searches: the pattern becomes
                    // "%%", which matches every row whose display name is set and not empty.
                    String sInputStr = input.getText().toString().trim();

                    if (URLUtil.isValidUrl(sInputStr)) {
                    } else {
                    }

                    if (sInputStr != null) {
                        mCurFilter = sInputStr;
                        populateList(ExpandableListItem.ITEM_TYPE_SONGS_ONLY, OPTION_BY_SEARCH);
                        selectButton(BUTTON_SONGS);
                    }

                }   // end onClick()

            });

            alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // ignore result
                }
            });
            alert.show();
            // Only the dialog path reports the item as handled; any other item returns false so
            // other handlers can take it.
            bHandled = true;

        }   // end if Search

        return bHandled;

    }   // end onOptionsItemSelected

    //====================================================
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // showShuffleStatus at the end of this method dereferences fragshare, so PrefsRead is
        // called first when it is missing.
        if (fragshare == null)
            PrefsRead();

        v = inflater.inflate(R.layout.musiclist, container, false);

        lv = (ExpandableListView) v.findViewById(R.id.listView);
        lv.setItemsCanFocus(true);
        // Single choice mode lets setItemChecked in the click handler and in populateList
        // highlight one row at a time.
        lv.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);

        Drawable icon = getResources().getDrawable(R.drawable.transparent_1x1);

        // A transparent 1x1 drawable as group indicator hides the default expand arrow on group
        // rows.
        lv.setGroupIndicator(icon);
        // A cache color hint of 0 is transparent, so the list does not paint a solid background
        // while it scrolls.
        lv.setCacheColorHint(0); // scrolling fix

        // Attach a context menu to the list view that displays options when an item is long clicked.
        lv.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

                // The packed position holds the type, the group and the child of the pressed row;
                // child is -1 for a group row, which is why getChild is only called for children.
                ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;

                int type = ExpandableListView.getPackedPositionType(info.packedPosition);
                int group = ExpandableListView.getPackedPositionGroup(info.packedPosition);
                int child = ExpandableListView.getPackedPositionChild(info.packedPosition);
                ExpandableListItem eli = null;

                if (child != -1)
                    eli = (ExpandableListItem) adapter.getChild(group, child);


                // Returns when no child item was found and the list shows playlists; any other
                // combination goes on to the checks below.
                if ((eli != null) || (iCurrType != ExpandableListItem.ITEM_TYPE_PLAYLIST_LIST && iCurrType != ExpandableListItem.ITEM_TYPE_PLAYLIST_SONGS)) {
                } else {
                    // no menu for playlist lists without a selected item
                    return;
                }

                if (type != ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                    return;     // only create a context menu for child items
                }


                // The PLAY ALL SONGS marker row is recognised by its song id and gets no menu.
                if (eli == null || eli.songId == ExpandableListItem.PLAY_ALL_ITEM_ID) {
                    return;     // no menu for the "PLAY ALL SONGS" entry
                }

                // Album songs and all songs can be added to a playlist
                if (iCurrType == ExpandableListItem.ITEM_TYPE_ALBUM_SONG) {
                    // Items are added under the group SettingsValues.FRAGMENT_ID_MUSIC;
                    // myOnContextItemSelected switches on the item ids.
                    menu.add(SettingsValues.FRAGMENT_ID_MUSIC, MENU_ADD_TO_PLAYLIST, 0, "Add to Playlist");
                }
                if (iCurrType == ExpandableListItem.ITEM_TYPE_SONGS_ONLY) {
                    menu.add(SettingsValues.FRAGMENT_ID_MUSIC, MENU_ADD_TO_PLAYLIST, 0, "Add to Playlist");
                }

                // Removal is offered by the row's own type, so it shows for playlist song rows
                // whatever list type is current.
                if (eli.itemType == ExpandableListItem.ITEM_TYPE_PLAYLIST_SONGS) {        // playlist song
                    menu.add(SettingsValues.FRAGMENT_ID_MUSIC, MENU_REMOVE_FROM_PLAYLIST, 0, "Remove From Playlist");
                }

            }   // end onCreateContextMenu() method
        });     // end anon class Context menu

        lv.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {

                // Refreshes the phone address before any playlist is written, since each track
                // entry and the send request include it.
                checkPhoneIPAddress();

                // Calculate the flattened position of the item within the list:
                int iListPosition = lv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(groupPosition, childPosition));
                // setItemChecked takes the flat position, so the group and child are converted to
                // it first; for example group 1, child 2 with group 0 expanded showing 5 children
                // gives 0 + 5 + 1 + 2 = 8, if group 1 is expanded.
                lv.setItemChecked(iListPosition, true);

                TextView tv = (TextView) view.findViewById(R.id.tvChild);
                if (tv != null) {

                    // The row's item is taken from the tag on tvChild; a row whose tag is missing
                    // or of another kind does nothing.
                    ExpandableListItem eli = (ExpandableListItem) tv.getTag();
                    if (eli != null) {

                        String sName = eli.getName();
                        long lId = eli.getTitleID();

                        // TAKE DEFAULT ACTION ON CHILD ELEMENT:

                        if (eli.itemType == ExpandableListItem.ITEM_TYPE_ARTIST_ALBUM) {     // artist album

                            // view songs from this album
                            prevGroup = groupPosition;
                            prevChild = childPosition;

                            // Stores the first visible row index and the pixel offset of the top
                            // child; an empty list has no child view, so the offset is 0.
                            mListPosition = lv.getFirstVisiblePosition();
                            View v = lv.getChildAt(0);
                            mItemPosition = (v == null) ? 0 : v.getTop();

                            // Passing the album id makes getAlbumSongs filter by it. populateList
                            // then records the artist list as the previous type and its option as
                            // iPrevOption, which is what backButtonHandled needs to return to the
                            // artist list.
                            populateList(ExpandableListItem.ITEM_TYPE_ALBUM_SONG, eli.albumId);

                        } else if (eli.itemType == ExpandableListItem.ITEM_TYPE_ALBUM_SONG ||        // album song
                                   eli.itemType == ExpandableListItem.ITEM_TYPE_PLAYLIST_SONGS ||        // playlist song
                                   eli.itemType == ExpandableListItem.ITEM_TYPE_SONGS_ONLY) {        // song from all songs


                            // The user clicked on a song:
                            // ---------------------------
                            if (BuildValues.DEMO_ONLY && (childPosition > 1 || eli.songId == ExpandableListItem.PLAY_ALL_ITEM_ID) ) {
                                // If we are using the demo version, just play the first song in the list:
                                showWarningAd("This demo version of Juice will let you send the first song in the list to the Roku.  Get the full version to send all songs, albums, playlists and slide shows to your Roku.");
                            } else {

                                // Reached in full builds, and in demo builds for child positions 0
                                // and 1 that are not the PLAY ALL row, such as the first song
                                // after an album's marker.
                                if (eli.songId == ExpandableListItem.PLAY_ALL_ITEM_ID) {     // If the user clicked on the "PLAY ALL SONGS" song, play all that are in this list/group:
                                    // Passes the marker's group name, so doPlayAll writes only
                                    // rows of that group; for an album with id 42 the group is
                                    // "42", and for a playlist it is the playlist name.
                                    doPlayAll(eli.group, false);
                                } else {

                                    // A single song is sent the same way as a group: playlist.xml
                                    // is rewritten with one track, then its path is sent.
                                    FileUtil futil = new FileUtil();
                                    boolean status;
                                    status = futil.CreateXMLPlaylist("/RokuRemote", "playlist.xml");
                                    if (status) {
                                        String sCoverArtPath = "";
                                        sCoverArtPath = adapter.getCoverArtPath(eli);
                                        // Prefixed only when missing, as in doPlayAll, so the root is never doubled.
                                        if (sCoverArtPath.startsWith(sRootPath) == false) {
                                            sCoverArtPath = sRootPath + sCoverArtPath;
                                        }
                                        // Durations from the media database are in milliseconds
                                        // and are written in whole seconds, so 215300 becomes 215.
                                        // The phone address and port are written with each track.
                                        futil.WriteXMLTrack(eli.filePath, eli.artistName, eli.albumName, eli.songName, sCoverArtPath, fragshare.phoneIPAddrStr, DeviceManager.DEVICE_PORT_JUICE_CLIENT, eli.songDuration / 1000, false);
                                        futil.CloseXMLPlaylist();
                                    }

                                    // The song's file is checked after the playlist is written; if
                                    // it is missing, only a toast is shown and nothing is sent.
                                    if (fileExists(eli.filePath)) {
                                        // Only the path under the storage root is sent; sendToRoku
                                        // adds the phone address and port.
                                        String spath = sRootPath + "/RokuRemote/playlist.xml";
                                        sendToRoku(spath, "Playlist", "-", "-", "playlist");
                                    } else {
                                        showToast("The song '" + eli.songName + "' was not found on your device");
                                    }
                                }

                            }

                        } else if (eli.itemType == ExpandableListItem.ITEM_TYPE_PLAYLIST_LIST) {       // playlist

                            // view songs from this playlist:
                            populateList(ExpandableListItem.ITEM_TYPE_PLAYLIST_SONGS, eli.albumId);    // The album ID holds the playlist ID

                        }

                    }   // end if (eli)

                }   // end if (view.findViewById())

                // Returning false leaves the click open to the list's default handling as well.
                return false;
            }   // end onChildClick()

        });     // end anon class onChildClick()

        lv.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            // Suppresses the lint API check for the animated expandGroup(int, boolean) overload
            // used below.
            @SuppressLint("NewApi")
            @Override
            public boolean onGroupClick(ExpandableListView mView, final View clickedView, int iGroupPos, long iChildPos) {

                // If the group was expanded, collapse it. If it was collapsed, expand it.
                if (mView.isGroupExpanded(iGroupPos)) {
                    mView.collapseGroup(iGroupPos);
                } else {
                    mView.expandGroup(iGroupPos, true);
                }

                // Handled here: the list's own toggle would undo it, or open the group twice.
                return true;

            }   // end onGroupClick()

        });     // end anon class onGroupClickListener()

        //----------------------
        // The buttons come here:
        //----------------------
        btBySongs = (Button) v.findViewById(R.id.btBySongs);
        // Lookup id 0 is not OPTION_BY_SEARCH, so getAllSongs lists every song with is_music=1,
        // with no search filter.
        btBySongs.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                populateList(ExpandableListItem.ITEM_TYPE_SONGS_ONLY, 0);
                // Set after populateList, which has just stored the previous type; -1 makes
                // backButtonHandled return false on this list.
                iPrevType = -1;
                selectButton(BUTTON_SONGS);

            }
        });

        btByArtist = (Button) v.findViewById(R.id.btByArtist);
        btByArtist.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // No reset of iPrevType is needed here, because the current type becomes the
                // artist list and backButtonHandled needs the album song type.
                populateList(ExpandableListItem.ITEM_TYPE_ARTIST_ALBUM, OPTION_BY_ARTIST);
                selectButton(BUTTON_ARTISTS);

            }
        });

        btByAlbum = (Button) v.findViewById(R.id.btByAlbum);
        btByAlbum.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // Lookup id 0 lists the songs of every album, one group per album id, each
                // starting with a PLAY ALL marker.
                populateList(ExpandableListItem.ITEM_TYPE_ALBUM_SONG, 0);
                // The album song type is what backButtonHandled looks for, so without this reset a
                // back press after opening this list from the artist list would return to the
                // artist list instead of leaving.
                iPrevType = -1;
                selectButton(BUTTON_ALBUMS);

            }
        });

        //----------------------
        btByPlaylist = (Button) v.findViewById(R.id.btByPlaylist);
        btByPlaylist.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                populateList(ExpandableListItem.ITEM_TYPE_PLAYLIST_LIST, 0);
                iPrevType = -1;
                selectButton(BUTTON_PLAYLISTS);

            }
        });

        //----------------------
        llBottomButtons = (LinearLayout) v.findViewById(R.id.llBottomButtons);
        // A null group name makes doPlayAll write every row of the current list, up to its 200
        // song limit.
        btPlayAll = (ImageButton) v.findViewById(R.id.btPlayAll);
        btPlayAll.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                if (BuildValues.DEMO_ONLY) {
                    showWarningAd("This demo version of Juice will let you send the first song in the list to the Roku.  Get the full version to send all songs, albums, playlists and slide shows to your Roku.");
                } else {
                    doPlayAll(null, false);
                }

            }
        });

        //----------------------
        btShuffle =(ImageButton) v.findViewById((R.id.btShuffle));
        btShuffle.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // Toggles the shared preference, updates the icon, and then stores the value under
                // the key "Shuffle"; commit writes it before returning.
                if (fragshare.prefShuffle) {
                    fragshare.prefShuffle = false;
                } else {
                    fragshare.prefShuffle = true;
                }

                showShuffleStatus();
                // Save the Shuffle mode out to the preferences db:
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor ed = settings.edit();
                ed.putBoolean("Shuffle", fragshare.prefShuffle);
                ed.commit();

            }
        });

        //----------------------
        Typeface tf = null;
        try {

            Activity act = getActivity();
            // createFromAsset throws when the asset is missing or not a font; tf then stays null
            // and the buttons keep their default typeface.
            tf = Typeface.createFromAsset(act.getAssets(), "fonts/roboto_regular.ttf");

        } catch (Exception ex) {
            // Font invalid or missing: the app keeps running with the system fonts.

        }   // end try/catch

        if (tf != null) {
            // Set the new font on all the titles:
            btBySongs.setTypeface(tf);
            btByArtist.setTypeface(tf);
            btByAlbum.setTypeface(tf);
            btByPlaylist.setTypeface(tf);
        }

        //------------------------------
        showShuffleStatus();

        return v;
    }   // end onCreateView()

    //====================================================
    private void showShuffleStatus() {

        // btShuffle is null until onCreateView has run, so calls made before then change nothing.
        if (btShuffle != null) {
            if (fragshare.prefShuffle) {
                btShuffle.setBackgroundDrawable(getResources().getDrawable(R.drawable.shuffle_active));
            } else {
                btShuffle.setBackgroundDrawable(getResources().getDrawable(R.drawable.shuffle_inactive));
            }
        }

    }   // end showShuffleStatus()

    //====================================================
    private void doPlayAll(String sGroupName, boolean bShuffled) {

        // Writes the rows of myItemList to playlist.xml, in list order or shuffled, filtered to
        // one group when sGroupName is set, and sends the file when at least one song was written.
        // It works on the list left by the last populateList and uses adapter for cover art paths.
        ExpandableListItem eli;
        boolean status;
        int i;
        int filecount = 0;
        boolean bSkippedFiles = false;
        String sFileSkippedName = "";

        checkPhoneIPAddress();
        FileUtil futil = new FileUtil();
        // Opens a fresh playlist file; when this fails nothing is written and only the SD card
        // toast is shown.
        status = futil.CreateXMLPlaylist("/RokuRemote", "playlist.xml");
        if (status) {

            // Now write the current playlist items out to the file:

            int numRecords = myItemList.size();
            String sCoverArtPath;

            // Holds a permutation of the row indexes when shuffling; otherwise it is left unused
            // and rows are read in order.
            int shuffle[] = new int[numRecords];
            int temp;
            int index;

            if (bShuffled || fragshare.prefShuffle == true) {

                for (i = 0; i < numRecords; ++i) {
                    shuffle[i] = i;
                }

                Random rnd = new Random();
                // Fisher-Yates shuffle: each step swaps slot i with a random slot from 0 to i.
                // With 3 rows, i=2 picks from 0..2, i=1 from 0..1, and i=0 only swaps slot 0 with
                // itself.
                for (i = numRecords - 1; i >= 0; i--) {
                    index = rnd.nextInt(i + 1);

                    // Simple swap
                    temp = shuffle[index];
                    shuffle[index] = shuffle[i];
                    shuffle[i] = temp;

                }   // end for i

            }   // end if bShuffled

            // Limit the number of songs being played: rows are read until 200 songs are written,
            // so a group further down the list is still reached.

            // Build the playlist:
            for (i = 0; i < numRecords && filecount < 200; i++) {

                // The shuffle spans all rows of the list, including marker rows and other groups,
                // and those are dropped below; so a shuffled group play is a random order of that
                // group's songs.
                if (bShuffled || fragshare.prefShuffle == true) {
                    eli = myItemList.get(shuffle[i]);
                } else {
                    eli = myItemList.get(i);
                }
                if (eli != null) {

                    if (eli.songId == ExpandableListItem.PLAY_ALL_ITEM_ID) {     // play all songs choice
                        continue;
                    }

                    // If a group was specified (artist or album) then filter results based on group name:
                    if (sGroupName != null) {
                        // Compares with equals on the row's group, so every row in myItemList
                        // needs a non-null group when a group name is given.
                        if (eli.group.equals(sGroupName) == false)
                            continue;
                    }


                    // Determine the album art url that will appear in the playlist.xml:
                    if (eli.albumArtCachePath == null || eli.albumArtCachePath.length() < 1) {
                        // Cover art lookup goes from the static map, to the URI from MusicUtils
                        // with ".png" added as cache key, to the cache file, and last to a 60x60
                        // bitmap read and saved into the cache.
                        String sCoverUri = albumArtLookup.get("" + eli.albumId);
                        if (sCoverUri == null || sCoverUri.length() <= 0) {
                            sCoverUri = mutils.getAlbumArtUri(getActivity(), eli.albumId);
                            if (sCoverUri != null) {
                                sCoverUri += ".png";
                                albumArtLookup.put("" + eli.albumId, sCoverUri);
                            }
                        }

                        if (sCoverUri != null && sCoverUri.length() > 0) {

                            Boolean bFoundCache = Cache.cacheFileExists(sCoverUri);
                            if (bFoundCache) {
                                // getCacheFilePath is called straight after cacheFileExists or
                                // saveCacheFile, with no other Cache call in between.
                                eli.albumArtCachePath = Cache.getCacheFilePath();
                            } else {
                                // Now that we know the image is not in the cache, get it and save it to the cache:
                                Bitmap mAlbumBitmap = MusicUtils.getArtworkQuick(getActivity(), eli.albumId, 60, 60);
                                if (mAlbumBitmap != null) {
                                    Cache.saveCacheFile(sCoverUri, mAlbumBitmap);
                                    eli.albumArtCachePath = Cache.getCacheFilePath();
                                }
                            }
                        }
                    }

                    sCoverArtPath = adapter.getCoverArtPath(eli);
                    // The root is added only when missing; for example "/cache/12.png" with root
                    // "/mnt/sdcard" becomes "/mnt/sdcard/cache/12.png", while a path already
                    // starting with the root stays as it is.
                    if (sCoverArtPath.startsWith(sRootPath) == false) {
                        sCoverArtPath = sRootPath + sCoverArtPath;
                    }

                    // At the moment we are skipping songs that can't be found:
                    if (fileExists(eli.filePath)) {
                        futil.WriteXMLTrack(eli.filePath, eli.artistName, eli.albumName, eli.songName, sCoverArtPath, fragshare.phoneIPAddrStr, DeviceManager.DEVICE_PORT_JUICE_CLIENT, eli.songDuration / 1000, false);
                        // Only songs whose files exist count toward the 200 limit; the loop stops
                        // as soon as 200 have been written.
                        filecount++;
                    } else {
                        bSkippedFiles = true;
                        // Only the last missing song's name is kept, and that name is the one
                        // shown in the toast below.
                        sFileSkippedName = eli.songName;
                    }

                }   // end if eli

            }   // end for i

            // Closed before sending, so the file is complete when the device fetches it.
            futil.CloseXMLPlaylist();

            // With nothing written, for example a group whose files are all missing, a toast
            // replaces the send.
            if (filecount > 0) {
                // Send to Roku:
                String spath = sRootPath + "/RokuRemote/playlist.xml";
                sendToRoku(spath, "Playlist", "-", "-", "playlist");
            } else {
                showToast("There are no songs to send to the Roku");
            }
            if (bSkippedFiles) {
                showToast("Some songs were not found on your device, like '" + sFileSkippedName + "'");
            }
            // This shows whenever 200 songs were written, including when there were exactly 200.
            if (filecount >= 200) {
                showToast("Only the first 200 songs will be played.");
            }

        } else {
            showToast("Could not create playlist.  Is your SD Card full?");
        }

    }   // end doPlayAll()

    //====================================================
    public void doResume() {

        // Returns early until fragshare is set, so this check is skipped when it runs before the
        // shared preferences are loaded.
        if (fragshare == null)
            return;

        String state = Environment.getExternalStorageState();
        // Only warns: the alert has a single button, and the caller goes on to build the list
        // either way.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            AlertDialog.Builder alertbox = new AlertDialog.Builder(ActivityContext);
            alertbox.setMessage("This app requires access to an SD Card but can't access it. Is your device mounted as a drive?");

            alertbox.setNeutralButton("Ok", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            alertbox.show();
        }

    }   // end doResume()

    //====================================================
    public boolean myOnContextItemSelected(MenuItem menuItem) {

        // Decodes the pressed row from the menu info, resolves it to a child item, a group item or
        // null, and acts on the chosen menu id; ids it does not handle go to the fragment's
        // default handler.
        ExpandableListItem item;

        // Check for playlist type:
        int groupPos = -1;
        int childPos = -1;

        ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuItem.getMenuInfo();

        int type = ExpandableListView.getPackedPositionType(info.packedPosition);

        // Only a child position sets groupPos and childPos; a group or any other type leaves both
        // at -1.
        if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {

            groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
            childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);

        } else if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {

            groupPos = -1;
            childPos = -1;

        } else {
            groupPos = -1;
            childPos = -1;
        }

        if (childPos != -1) {

            item = (ExpandableListItem) adapter.getChild(groupPos, childPos);

        } else if (groupPos != -1) {

            item = (ExpandableListItem) adapter.getGroup(groupPos);

        } else {
            item = null;
        }

        switch (menuItem.getItemId()) {

            case MENU_PLAY_PLAYLIST: {


                return true;

            }   // end case MENU_PLAY_PLAYLIST

            case MENU_PLAY_ALBUM: {


                return true;

            }   // end case MENU_PLAY_ALBUM

            case MENU_ADD_TO_PLAYLIST: {

                // Add song to a new or existing playlist:

                if (item == null)
                    return false;

                // The chosen song is kept in the static field because the playlist choice comes
                // back later, in onActivityResult.
                iCurrSongId = item.songId;

                // Route to PlaylistPicker to get a playlist id:
                Intent myIntent = new Intent(ActivityContext, PlaylistPicker.class);
                // The menu id serves as the request code, so onActivityResult's
                // MENU_ADD_TO_PLAYLIST case receives the picker's reply.
                startActivityForResult(myIntent, MENU_ADD_TO_PLAYLIST);

                return true;

            }   // end case MENU_ADD_TO_PLAYLIST

            case MENU_REMOVE_FROM_PLAYLIST: {

                long iPlaylistId = 0;
                String sName;

                if (item == null)
                    return false;

                iCurrSongId = item.songId;
                sName = item.name;
                iPlaylistId = item.playlistID;
                // Only rows with a positive playlistID are removed; getPlaylistSongs sets that
                // field on each playlist song row.
                if (iPlaylistId > 0) {
                    MusicUtils.removeFromPlaylist(getActivity().getContentResolver(), iCurrSongId, iPlaylistId);

                    // iCurrPlaylistId is -1 unless the list was opened as one playlist's songs. Then
                    // getPlaylistSongs(-1) reloads every playlist.
                    populateList(ExpandableListItem.ITEM_TYPE_PLAYLIST_SONGS, iCurrPlaylistId);

                    Toast.makeText(getActivity().getApplicationContext(), "Removed " + sName + " from Playlist", Toast.LENGTH_LONG).show();
                }

                return true;

            }   // end case MENU_REMOVE_FROM_PLAYLIST

            case MENU_RENAME_PLAYLIST: {

                AlertDialog.Builder alert;
                final EditText input;
                ExpandableListItem eliChild;

                // The playlist id for rename and delete is read from the first child of the
                // pressed row's group; when there is none the menu action is refused.
                eliChild = (ExpandableListItem) adapter.getChild(groupPos, 0);
                if (eliChild == null)
                    return false;   // no playlist record stored in the child

                final long iPlaylistId = eliChild.playlistID;

                // Prompt user for new playlist name:
                alert = new AlertDialog.Builder(ActivityContext);
                alert.setTitle("Rename Playlist");
                alert.setMessage("Enter the new playlist name:");

                // Set an EditText view to get user input
                input = new EditText(ActivityContext);
                alert.setView(input);

                // Set the text to what we found in the list view row
                input.setText(eliChild.getGroup());

                alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        String sName;
                        Editable value = input.getText();
                        sName = value.toString();

                        if (sName != null) {
                            sName = sName.trim();
                        }

                        // A blank name after trimming is ignored and the playlist keeps its old
                        // name.
                        if (sName != null && sName.length() > 0) {

                            MusicUtils.renamePlaylist(getActivity().getContentResolver(), iPlaylistId, sName);

                            // The playlist list is rebuilt so the new name shows as the group
                            // title.
                            populateList(ExpandableListItem.ITEM_TYPE_PLAYLIST_LIST, 0);

                        }   // end if PLAYLIST NAME NOT EMPTY

                    }   // end anon class

                });

                alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // ignore result
                    }
                });
                alert.show();
                // END RENAME PLAYLIST

                return true;

            }   // end case MENU_RENAME_PLAYLIST

            case MENU_DELETE_PLAYLIST: {

                AlertDialog.Builder alert;
                ExpandableListItem eliChild;

                eliChild = (ExpandableListItem) adapter.getChild(groupPos, 0);
                if (eliChild == null)
                    return false;   // no playlist record stored in the child

                final long iPlaylistId = eliChild.playlistID;

                alert = new AlertDialog.Builder(ActivityContext);
                alert.setTitle("Delete Playlist");
                alert.setMessage("Are you sure you want to delete " + eliChild.getGroup() + "?");

                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // Delete the selected playlist:
                        MusicUtils.deletePlaylist(getActivity().getContentResolver(), iPlaylistId);

                        // redraw playlist list:
                        populateList(ExpandableListItem.ITEM_TYPE_PLAYLIST_LIST, 0);

                    }       // end onClick

                });  // end OK onClick

                alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // ignore result
                    }
                });

                // Show prompt:
                alert.show();

                return true;

            }   // end case MENU_DELETE_PLAYLIST

        }   // end switch

        // Menu ids not matched above go to the fragment's default context item handling.
        return super.onContextItemSelected(menuItem);

    }   // end myOnContextItemSelected()

    //====================================================
    public void populateList(int iListType, int lLookupID) {


        // Every path out of this method calls progressOff, including the early return for an
        // unknown list type.
        progressOn();

        // Both playlist types hide the play-all button with INVISIBLE, so the bottom row keeps its
        // layout.
        if (iListType == ExpandableListItem.ITEM_TYPE_PLAYLIST_LIST || iListType == ExpandableListItem.ITEM_TYPE_PLAYLIST_SONGS)      // playlist lists
            btPlayAll.setVisibility(View.INVISIBLE);        // Hides the button but doesn't remove it form the layout
        else
            btPlayAll.setVisibility(View.VISIBLE);


        // The previous type and option are taken before the new values are written;
        // backButtonHandled reads them afterwards.
        iPrevType = iCurrType;
        iPrevOption = iCurrOption;

        iCurrType = iListType;
        iCurrPos = 0;
        iCurrLookupID = lLookupID;

        // A new empty adapter is made on every call, so no rows of the earlier list remain; rows
        // are added below and the adapter is attached only once they are in.
        adapter = new ExpandableListAdapter(getActivity(), new ArrayList<>(), new ArrayList<>());
        adapter.setListView(lv);
        adapter.setListType(iListType);

        // Both ids are cleared so values from the previous list don't carry over; a playlist's
        // songs set the playlist id again.
        iCurrPlaylistId = -1;
        iCurrSongId = -1;
        // Hidden first and shown again for every type except the artist list.
        llBottomButtons.setVisibility(View.GONE);

        // Now build the list so the names appear:
        if (iListType == ExpandableListItem.ITEM_TYPE_ARTIST_ALBUM) {

            // by artist and all albums for that artist:
            iCurrOption = lLookupID;    // (-1 = by artist, -2 by album)
            myItemList = getArtistAlbums(lLookupID);

        } else if (iListType == ExpandableListItem.ITEM_TYPE_ALBUM_SONG) {

            // iCurrOption is not changed here, so it still holds the artist list's option; the
            // next call copies it to iPrevOption.
            myItemList = getAlbumSongs(lLookupID);
            llBottomButtons.setVisibility(View.VISIBLE);

        } else if (iListType == ExpandableListItem.ITEM_TYPE_SONGS_ONLY) {

            myItemList = getAllSongs(lLookupID);
            llBottomButtons.setVisibility(View.VISIBLE);

        } else if (iListType == ExpandableListItem.ITEM_TYPE_PLAYLIST_LIST) {

            // A playlist id of 0 means no filter, so every playlist and its songs are loaded, one
            // group per playlist.
            myItemList = getPlaylistSongs(0);       // all playlists with their songs
            llBottomButtons.setVisibility(View.VISIBLE);

        } else if (iListType == ExpandableListItem.ITEM_TYPE_PLAYLIST_SONGS) {

            // Only this type keeps a playlist id, so the remove action can reload just this
            // playlist's songs.
            iCurrPlaylistId = lLookupID;            // get just this playlist and the songs in it:
            myItemList = getPlaylistSongs(lLookupID);
            llBottomButtons.setVisibility(View.VISIBLE);

        } else {
            // An unknown list type leaves myItemList null and skips attaching the new adapter.
            myItemList = null;
            progressOff();
            return;
        }

        ExpandableListItem eli;
        int numRecords = 0;
        int numToDisplay;
        String sDate = "";

        // getArtistAlbums returns null when its query fails; that case goes on with zero rows and
        // an empty adapter.
        if (myItemList == null) {
            numRecords = 0;
        } else {
            numRecords = myItemList.size();
        }

        numToDisplay = 0;
        items = new String[numRecords];

        for (int i = 0; i < numRecords; i++) {

            eli = myItemList.get(i);

            items[i] = eli.songName + ":" + eli.albumName;
            sDate = String.valueOf(eli.songCount) + " songs";

            // Rows are added in list order, and the adapter builds its groups from each row's
            // group name.
            adapter.addItem(eli);

            numToDisplay++;

        }   // end for i

        // Attached after all rows are added, so the list draws the complete data at once.
        lv.setAdapter(adapter);

        // QuickActions

        ActionItem addItem      = new ActionItem(ID_ADD, "Add", getResources().getDrawable(R.drawable.ic_menu_mark));
        ActionItem acceptItem   = new ActionItem(ID_ACCEPT, "Accept", getResources().getDrawable(R.drawable.ic_menu_camera));
        ActionItem uploadItem   = new ActionItem(ID_UPLOAD, "Upload", getResources().getDrawable(R.drawable.ic_menu_help));

        // A new quick action popup with three actions is made on each rebuild and handed to the
        // adapter below.
        mQuickAction    = new QuickAction(getActivity());
        mQuickAction.addActionItem(addItem);
        mQuickAction.addActionItem(acceptItem);
        mQuickAction.addActionItem(uploadItem);

        //setup the action item click listener
        mQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(QuickAction quickAction, int pos, int actionId) {

                ActionItem actionItem = quickAction.getActionItem(pos);

                if (actionId == ID_ADD) {

                    Toast.makeText(getActivity(), "Add item selected on row " + mSelectedRow, Toast.LENGTH_SHORT).show();

                } else {

                    Toast.makeText(getActivity(), actionItem.getTitle() + " item selected on row " + mSelectedRow, Toast.LENGTH_SHORT).show();

                }

            }   // end onItemClick()

        });     // end anon class

        adapter.setQuickAction(mQuickAction);


        //-Select first entry
        lv.setItemChecked(0, true);

        //-------------------------------------------------
        // Open the list to the first group:
        int iGroupCount = lv.getExpandableListAdapter().getGroupCount();
        // Opens the first group only when the list holds one group or its order matters: the
        // by-album artist list (one "All Artists" group), album or playlist lists with exactly one
        // group, such as a single album opened from the artist list, and the song list, where with
        // more than 40 songs only the first letter group opens.
        if (iListType == ExpandableListItem.ITEM_TYPE_ARTIST_ALBUM) {

            if (iCurrOption == OPTION_BY_ALBUM) {       // by album)
                if (numRecords > 0)
                    lv.expandGroup(0);
            }

        } else if (iListType == ExpandableListItem.ITEM_TYPE_ALBUM_SONG) {

            if (numRecords > 0 && iGroupCount == 1) {
                lv.expandGroup(0);
            }

        } else if (iListType == ExpandableListItem.ITEM_TYPE_PLAYLIST_LIST) {

            if (numRecords > 0 && iGroupCount == 1) {
                lv.expandGroup(0);
            }

        } else if (iListType == ExpandableListItem.ITEM_TYPE_PLAYLIST_SONGS) {

            if (numRecords > 0 && iGroupCount == 1) {
                lv.expandGroup(0);
            }

        } else if (iListType == ExpandableListItem.ITEM_TYPE_SONGS_ONLY) {

            if (numRecords > 0)
                lv.expandGroup(0);
        }

        progressOff();

    }   // end populateList()


    //====================================================
    private void addCustomSearches() {

    }   // end addCustomSearches()

    //====================================================
    private void updateImage(final int idx) {

        // Only records the position, which onSaveInstanceState stores under "listPosition".
        mCurPosition = idx;

    }   // end updateImage()

    //====================================================
    public void selectPosition(int position) {

        // position is a flat list position, the same kind populateList and onChildClick pass to
        // setItemChecked.
        lv.setItemChecked(position, true);
        updateImage(position);

    }   // end selectPosition()

    //====================================================
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Stores the last selected position and the category in the saved state.
        outState.putInt("listPosition", mCurPosition);
        outState.putInt("category", mCategory);

    }   // end onSaveInstanceState()

    //====================================================
    public void doDestroy() {

    }   // end doDestroy()

    //====================================================
    private List<ExpandableListItem> getArtistAlbums(int iOption) {

        // Returns null when the query fails, otherwise a list that may be empty; populateList
        // treats null as no rows.
        List<ExpandableListItem> albums = null;
        Cursor c = null;
        String sWhere = "";

        // The getInt and getString calls below read columns by these indexes, so the order here
        // must match them.
        String[] ALBUM_KEY_PROJECTION = new String[]{
                                                     "artist_id",   // 0
                                                     "artist",      // 1
                                                     "_id",         // 2  album id
                                                     "album",       // 3
                                                     "album_art",   // 4  The path on the device to the album cover art
                                                     "numsongs",    // 5
                                                     "minyear"      // 6
                                                    };

        // Sorting by artist then album keeps each artist's albums together, so the adapter
        // receives them group by group.
        String sortTypeSub = "artist COLLATE LOCALIZED ASC, album COLLATE LOCALIZED ASC";

        c = (Cursor) ActivityContext.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, ALBUM_KEY_PROJECTION, sWhere, null, sortTypeSub);
        if (c == null) {
            DebugMsgToast("Error reading music database from device");
            return albums;  // null
        } else {
            albums = new ArrayList<ExpandableListItem>();
        }

        String subtitle;

        // moveToFirst fails on an empty result, which leaves the list empty.
        if (c == null || !c.moveToFirst()) {
            // dummy
        } else {
            do {

                int artistId    = c.getInt(0);
                String artistName = c.getString(1);
                int albumId     = c.getInt(2);
                String albumName = c.getString(3);
                String albumArt = c.getString(4);
                int songCount   = c.getInt(5);
                int albumYear   = c.getInt(6);

                // In by-album mode every album goes into one group; artist "A" with album "B"
                // becomes row "A - B" under group "All Artists".
                if (iOption == OPTION_BY_ALBUM) {
                    albumName = artistName + " - " + albumName;
                    artistName = "All Artists";
                }

                // Picks the singular label for one song; 0 or 2 songs read "0 songs" and "2
                // songs".
                if (songCount == 1)
                    subtitle = "1 song";
                else {
                    subtitle = String.valueOf(songCount) + " songs";
                }
                // The artist name is passed as the group, so albums are grouped under their
                // artist.
                ExpandableListItem eli = new ExpandableListItem(albumName, albumId, subtitle, artistName, ExpandableListItem.ITEM_TYPE_ARTIST_ALBUM);
                eli.setAlbumInfo(albumId, albumName, songCount, albumArt, albumYear, 0);

                // Save off the artist info into the eli record:
                eli.setArtistInfo(artistId, artistName);

                // contains relies on ExpandableListItem.equals to drop repeated rows.
                if (!albums.contains(eli))
                    albums.add(eli);

            } while (c.moveToNext());
        }

        c.close();

        return albums;

    }   // end getArtistAlbums()


    //==============================
    // Options to retrieve media db info.
    //==============================

    //--------------------------------------
    private List<ExpandableListItem> getPlaylistSongs(int iPlaylistId) {

        // Returns an empty list when there is no context or the playlist query fails; otherwise it
        // holds, for each playlist with at least one music member, a PLAY ALL row followed by its
        // song rows.
        List<ExpandableListItem> albums;
        Cursor c = null;

        String[] PLAYLIST_KEY_PROJECTION = {"_id", "name"};
        String[] PLAYLIST_SONG_KEY_PROJECTION = {"audio_id", "artist", "artist_id", "album", "album_id", "title", "_id", "duration"};

        String sWhere;
        // The id is put straight into the selection text, so "_id = 7" selects one playlist and 0
        // or less selects all.
        if(iPlaylistId <= 0)        // get all playlist and song records:
            sWhere = null;
        else                        // just get one playlist record and all of it's song records:
            sWhere = "_id = " + String.valueOf(iPlaylistId);

        String sGroupName;
        String songName;
        int artistId;
        String artistName;
        String albumName;
        int albumId;
        int songId;
        int songDuration;

        albums = new ArrayList<ExpandableListItem>();
        Cursor cplaylist;

        if (ActivityContext != null) {

            cplaylist = (Cursor) ActivityContext.getContentResolver().query(
                        MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, PLAYLIST_KEY_PROJECTION, sWhere, null,
                        null
                );

            if (cplaylist != null) {

                String subtitle;

                if (cplaylist == null || !cplaylist.moveToFirst()) {
                    // dummy
                } else {

                    do {

                        String s = cplaylist.getString(0);
                        Long playlistId = cplaylist.getLong(0);
                        String playlistName = cplaylist.getString(1);
                        boolean bFirstSongInPlaylist = true;

                        // Only positive playlist ids have their members queried.
                        if (playlistId > 0) {
                            // The members query keeps only rows with is_music != 0, so a playlist
                            // with no music members gets no rows at all, not even a marker.
                            c = (Cursor) ActivityContext.getContentResolver().query(
                                    MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                                    PLAYLIST_SONG_KEY_PROJECTION,
                                    "is_music != 0 ", null, null
                            );

                            // When the members query fails, the outer cursor is closed and the
                            // rows gathered so far are returned.
                            if (c == null) {
                                cplaylist.close();
                                return albums;
                            }

                            if (c.moveToFirst()) {
                                do {

                                    songId = c.getInt(0);
                                    artistName  = c.getString(1);
                                    artistId    = c.getInt(2);
                                    albumName   = c.getString(3);
                                    albumId     = c.getInt(4);
                                    songName    = c.getString(5);
                                    songDuration = c.getInt(7);

                                    // The playlist name is the group, so each playlist becomes one
                                    // group titled with its name.
                                    sGroupName = playlistName;

                                    subtitle = artistName;

                                    // Insert fake record the first time through:
                                    if (bFirstSongInPlaylist == true) {
                                        // The click and context-menu code test for the marker row's
                                        // song id. Its album and artist come from the playlist's
                                        // first song.
                                        ExpandableListItem eli = new ExpandableListItem("PLAY ALL SONGS", ExpandableListItem.PLAY_ALL_ITEM_ID, subtitle, sGroupName, ExpandableListItem.ITEM_TYPE_PLAYLIST_SONGS);
                                        eli.setAlbumInfo(albumId, albumName, 1, "", 0, 0);
                                        eli.setArtistInfo(0, artistName);
                                        eli.setSongInfo(ExpandableListItem.PLAY_ALL_ITEM_ID, songName, "", songDuration);
                                        if (!albums.contains(eli)) {
                                            albums.add(eli);
                                        }
                                        bFirstSongInPlaylist = false;
                                    }

                                    ExpandableListItem eli = new ExpandableListItem(songName, songId, subtitle, sGroupName, ExpandableListItem.ITEM_TYPE_PLAYLIST_SONGS);
                                    // Only song rows get the playlist id; the remove action reads
                                    // it from here.
                                    eli.playlistID = playlistId;
                                    eli.setAlbumInfo(albumId, albumName, 1, "", 0, 0);
                                    eli.setArtistInfo(0, artistName);

                                    String filePath;
                                    // The member projection has no file path column, so the path
                                    // is looked up by song id through MusicUtils.
                                    filePath = mutils.getSongUri(getActivity(), songId);
                                    eli.setSongInfo(songId, songName, filePath, songDuration);

                                    if (!albums.contains(eli)) {
                                        albums.add(eli);
                                    }

                                } while (c.moveToNext());
                            }   // end if/while playlist songs found
                            c.close();
                            // Nulling the cursor after closing it keeps the check after the loop
                            // from closing it a second time.
                            c = null;

                        }   // end if valid playlist ID exists

                    } while (cplaylist.moveToNext());

                }   // end if playlist/songs found

                if (c != null)
                    c.close();

                cplaylist.close();

            }   // end if cplaylist

        }   // end if ActivityContext

        return albums;

    }   // end getPlaylistSongs()

    //----------------------------------------
    private List<ExpandableListItem> getAllSongs(int iOption) {
        // Lists songs sorted by title, either all music or those matching mCurFilter in display
        // name, artist or album; with more than 40 results they are grouped by first character.
        List<ExpandableListItem> songs;

        String[] keysSong = new String[]{
                                         "_id",             // 0
                                         "artist",          // 1
                                         "album",           // 2
                                         "title",           // 3
                                         "_data",           // 4
                                         "_display_name",   // 5
                                         "duration",        // 6
                                         "album_id",        // 7
                                         "duration"};       // 8

        String where;
        String[] whereArgs = null;
        String sGroupName;

        // The search uses bound arguments: filter "love" becomes "%love%" for each of the three
        // LIKE clauses. This selection has no is_music test, unlike the list of all songs.
        if (iOption == OPTION_BY_SEARCH) {
            where = "((_display_name NOTNULL) AND (_display_name LIKE ? OR "
                    + "artist LIKE ? OR "
                    + "album LIKE ?) AND ("
                    + "_display_name != '' ))";
            String sLike = "%" + mCurFilter + "%";
            whereArgs = new String[]{sLike, sLike, sLike};
        } else {    // BY TITLE
            where = "is_music=1";
        }

        // Sorted by title, so the first letter groups below come out in alphabetical order.
        Cursor c = ActivityContext.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, keysSong, where, whereArgs, "title");

        songs = new ArrayList<ExpandableListItem>();
        String subtitle;

        if (c.moveToFirst()) {

            // With more than 40 songs the group is the title's first character in upper case, with
            // digits mapped to "#": "99 Luftballons" goes to "#" and "abc" to "A". With 40 or
            // fewer, all songs share one group.
            int iGroupLimit = 40;
            int iRecCount = c.getCount();
            do {

                String artistName = c.getString(1);
                String albumName = c.getString(2);
                int albumId = c.getInt(7);
                int songId = c.getInt(0);
                String songName = c.getString(3);
                String filePath = c.getString(4);
                // The duration is read from index 8, the second "duration" entry in the
                // projection.
                int songDuration = c.getInt(8);
                subtitle = artistName;

                if (songName.contains("broken")) {
                    int i=3;
                    int iNext = i+1;
                }

                // Calculate the group name:
                if (iRecCount > iGroupLimit) {
                    sGroupName = songName.substring(0, 1);
                    if  (sGroupName.equals("0") || sGroupName.equals("1") || sGroupName.equals("2") || sGroupName.equals("3") || sGroupName.equals("4") ||
                         sGroupName.equals("5") || sGroupName.equals("6") || sGroupName.equals("7") || sGroupName.equals("8") || sGroupName.equals("9")) {
                        sGroupName = "#";
                    }
                    sGroupName = sGroupName.toUpperCase();

                } else {
                    if (iOption == OPTION_BY_SEARCH) {
                        // Search results with 40 songs or fewer get one group titled with the
                        // query, for example "Search on 'love'".
                        sGroupName = "Search on '" + mCurFilter + "'";
                    } else {
                        sGroupName = "All Songs";
                    }
                }

                ExpandableListItem eli = new ExpandableListItem(songName, songId, subtitle, sGroupName, ExpandableListItem.ITEM_TYPE_SONGS_ONLY);

                eli.setAlbumInfo(albumId, albumName, 0, "", 0, 0);
                eli.setArtistInfo(0, artistName);
                eli.setSongInfo(songId, songName, filePath, songDuration);

                if (!songs.contains(eli))
                    songs.add(eli);

            } while (c.moveToNext());
        }

        c.close();

        return songs;

    }   // end getAllSongs()

    //---------------------------------------------
    private List<ExpandableListItem> getAlbumSongs(int iAlbumId) {

        // Lists songs for one album id, or for all albums when the id is 0. A PLAY ALL marker row
        // is put before the first song of each album.
        List<ExpandableListItem> albums;
        Cursor c;
        // A value no album id takes, so the first row always starts a new album and gets its
        // marker.
        int prevAlbumId = -9999;

        String[] keysSong = new String[]{
                                         "_id",             // 0
                                         "artist",          // 1
                                         "album",           // 2
                                         "title",           // 3
                                         "_data",           // 4
                                         "_display_name",   // 5
                                         "duration",        // 6
                                         "album_id"};       // 7

        String where;
        String sGroupName;

        // With an id the selection is "album_id=" followed by the number, for example "album_id=42
        // AND is_music=1".
        if (iAlbumId == 0) {
            where = "is_music=1";
        } else {
            where = "album_id=" + iAlbumId + " AND is_music=1";
        }

        // Sorting by album name and then album_id keeps each album's songs together, which the
        // marker insertion needs, since it only compares with the previous row; track and title
        // then order the songs.
        c = ActivityContext.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, keysSong, where, null, "album COLLATE NOCASE ASC,album_id,track,title COLLATE NOCASE ASC");

        albums = new ArrayList<ExpandableListItem>();
        String subtitle;

        if (c.moveToFirst()) {

            do {

                String artistName = c.getString(1);
                String albumName = c.getString(2);
                int albumId = c.getInt(7);
                int songId = c.getInt(0);
                String songName = c.getString(3);
                String filePath = c.getString(4);
                int songDuration = c.getInt(6);

                subtitle = artistName;

                // The group is the album id as text, so two albums with the same name stay in
                // separate groups.
                sGroupName = String.valueOf(albumId);


                // Insert PLAY ALL SONGS into the list when the album changes
                if (prevAlbumId != albumId) {

                    // The marker row carries the first song's path and duration, but its song id
                    // is the PLAY ALL marker, so clicks and the context menu recognise it.
                    prevAlbumId = albumId;

                    ExpandableListItem eli = new ExpandableListItem("PLAY ALL SONGS", ExpandableListItem.PLAY_ALL_ITEM_ID, subtitle, sGroupName, ExpandableListItem.ITEM_TYPE_ALBUM_SONG);
                    eli.setAlbumInfo(albumId, albumName, 0, "", 0, 0);
                    eli.setArtistInfo(0, artistName);
                    eli.setSongInfo(ExpandableListItem.PLAY_ALL_ITEM_ID, songName, filePath, songDuration);

                    if (!albums.contains(eli)) {
                        albums.add(eli);
                    }

                }   // end if prevAlbumId


                // Every song row of an album shares the marker's group, which doPlayAll filters on
                // when the marker is clicked.
                ExpandableListItem eli = new ExpandableListItem(songName, songId, subtitle, sGroupName, ExpandableListItem.ITEM_TYPE_ALBUM_SONG);

                eli.setAlbumInfo(albumId, albumName, 0, "", 0, 0);
                eli.setArtistInfo(0, artistName);
                eli.setSongInfo(songId, songName, filePath, songDuration);

                if (!albums.contains(eli)) {
                    albums.add(eli);
                }

            } while (c.moveToNext());
        }

        c.close();

        return albums;

    }   // end getAlbumSongs()


    //==============================
    private void sendToRoku(String sURLFile, String title, String artist, String album, String sType) {

        // fragshare is read below for the phone address, so it is loaded here if missing.
        if (fragshare == null)
            PrefsRead();

        checkPhoneIPAddress();

        String mURL = "http://" + fragshare.phoneIPAddrStr + ":" + String.valueOf(DeviceManager.DEVICE_PORT_JUICE_CLIENT) + sURLFile;

        mURL = mURL.replace(" ", "+");

        // Hands the phone address, port, relative file path, labels and type to the HTTP helper;
        // its outcome comes back as a message to httpHandler.
        rokuHTTP.SendInput(fragshare.phoneIPAddrStr, String.valueOf(DeviceManager.DEVICE_PORT_JUICE_CLIENT), sURLFile, title, artist, album, sType, httpHandler);

    }   // end sendToRoku()

    //====================================================
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        String sPlaylistName;
        int iPlaylistId;

        // Only replies to the add-to-playlist request are handled; other request codes are
        // ignored.
        switch(requestCode) {

            case MENU_ADD_TO_PLAYLIST:      // add to playlist
                if(resultCode == Activity.RESULT_OK) {

                // -2 is the default when the extra is missing, which matches neither branch below,
                // so nothing is added.
                iPlaylistId = data.getIntExtra("PLAYLISTID", -2);
                sPlaylistName = data.getStringExtra("PLAYLISTNAME");

                // -1 is the picker's create-new choice: a name is asked for, the playlist is
                // created, and the stored song is added to it.
                if (iPlaylistId == -1) {
                    // This is the "Create New Playlist" choice:

                    // Prompt user for playlist name:
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    alert.setTitle("Create Playlist");
                    alert.setMessage("Name of Playlist?");

                    // Set an EditText view to get user input
                    final EditText input = new EditText(getActivity());
                    alert.setView(input);

                    alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            String sName;
                            Editable value = input.getText();
                            sName = value.toString();

                            if (sName != null) {
                                sName = sName.trim();
                            }

                            if (sName != null && sName.length() > 0) {

                                int iPLID = MusicUtils.createPlaylist(getActivity(), getActivity().getContentResolver(), sName);
                                // A negative id from createPlaylist means no playlist was made, so
                                // the song is not added and no toast is shown.
                                if (iPLID >= 0) {

                                    // Now add this record to the new playlist
                                    MusicUtils.addToPlaylist(getActivity().getContentResolver(), iCurrSongId, iPLID);

                                    // Display a confirmation:
                                    Toast.makeText(getActivity().getApplicationContext(), "Added to playlist: " + sName, Toast.LENGTH_LONG).show();

                                }   // end if valid new PL ID

                            }   // end if PLAYLIST NAME NOT EMPTY

                        }   // end OK onClick()

                    });

                    alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // ignore result
                        }
                    });
                    alert.show();

                } else if (iPlaylistId >= 0) {

                    // Add the record to the selected playlist:
                    MusicUtils.addToPlaylist(getActivity().getContentResolver(), iCurrSongId, iPlaylistId);
                    // Any other non-negative id is taken as an existing playlist, and the song
                    // chosen from the context menu is added to it.
                    Toast.makeText(getActivity().getApplicationContext(), "Added to playlist: " + sPlaylistName, Toast.LENGTH_LONG).show();

                }   // end if iPlaylistId

                }   // end if RESULT_OK

                break;


            default:
                break;

        }   // end switch

    }   // end onActivityResult

    //====================================================
    private void selectButton(int iButton) {

        // Draws one of the four buttons as pressed and the other three as normal; an unknown id
        // changes nothing, currButton included.
        if (iButton == BUTTON_ARTISTS) {

            setButtonPressed(btByArtist);
            setButtonNormal(btBySongs);
            setButtonNormal(btByAlbum);
            setButtonNormal(btByPlaylist);
            currButton = BUTTON_ARTISTS;

        } else if (iButton == BUTTON_ALBUMS) {

            setButtonNormal(btByArtist);
            setButtonNormal(btBySongs);
            setButtonPressed(btByAlbum);
            setButtonNormal(btByPlaylist);
            currButton = BUTTON_ALBUMS;

        } else if (iButton == BUTTON_PLAYLISTS) {

            setButtonNormal(btByArtist);
            setButtonNormal(btBySongs);
            setButtonNormal(btByAlbum);
            setButtonPressed(btByPlaylist);
            currButton = BUTTON_PLAYLISTS;

        } else if (iButton == BUTTON_SONGS) {

            setButtonNormal(btByArtist);
            setButtonPressed(btBySongs);
            setButtonNormal(btByAlbum);
            setButtonNormal(btByPlaylist);
            currButton = BUTTON_SONGS;

        }

    }   // end selectButton()

    //=====================================================
    public void setButtonNormal(Button b) {

        // Applies the normal text color and background from resources; setButtonPressed applies
        // the pressed pair.
        b.setTextColor(getResources().getColor(R.color.r3_text_normal));
        b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_r3_normal));

    }   // end setButtonNormal()

    //=====================================================
    public void setButtonPressed(Button b) {
        b.setTextColor(getResources().getColor(R.color.r3_text_pressed));
        b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_r3_pressed));

    }   // end setButtonPressed()

    //==============================
    public void DebugMsgToast(String s) {

        // The log tag is built from the message itself, so every message is logged under its own
        // tag.
        String sLogName = "==ROKU_JUICE MusicActivity: " + s;
        Log.i(sLogName, s);

        Toast.makeText(ActivityContext, s, Toast.LENGTH_LONG).show();

    }   // end DebugMsgToast()

    //==============================
    private void showToast(String s) {

        Toast.makeText(ActivityContext, s, Toast.LENGTH_LONG).show();

    }   // end showToast()

    //==============================
    public void DebugMsg(String s) {

        String sLogName = "==JUICE MusicActivity: " + s;
        Log.i(sLogName, s);

    }   // end DebugMsg()

    //==============================
    private String getRootPath() {

        String sPath = "";
        File wwwroot;

        // When the storage path is not a directory the root is "", so playlist and cover paths
        // stay relative.
        wwwroot = Environment.getExternalStorageDirectory();
        if (wwwroot.isDirectory() == true) {
            sPath = wwwroot.getAbsolutePath();
        } else {
            sPath = "";
        }

        return sPath;

    }   // end getRootPath()

    //====================================================
    private void showWarningAd(String s) {

        // OK only closes the dialog; the negative button also opens BuildValues.FULL_VERSION_PATH
        // with an ACTION_VIEW intent.
        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityContext);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle("Alert");
        builder.setMessage(s);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.setNegativeButton("Get Full Version", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Open the full version page:
                dialog.cancel();
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(BuildValues.FULL_VERSION_PATH)));
            }
        });

        builder.show();

    }   // end showWarningAd()

    //====================================================
    @Override
    public void shareInfo(FragShare sharedInfo, int iItem) {

        super.shareInfo(sharedInfo, iItem);

    }   // end shareInfo()

    //==============================
    private boolean fileExists(String sPath) {

        // A null path counts as missing, which doPlayAll treats as a skipped song.
        boolean bStatus = false;

        if (sPath != null) {
            File fullDir = new File(sPath);
            if (fullDir != null) {
                if (fullDir.exists())
                    bStatus = true;
            }
        }

        return bStatus;

    }   // end fileExists()

    //====================================================
    @Override
    public void onResume() {

        // Trace messages are logged only when SettingsValues.DETAIL_TRACE is on.
        if (SettingsValues.DETAIL_TRACE)
            DebugMsg("super onResume");

        super.onResume();

        if (SettingsValues.DETAIL_TRACE)
            DebugMsg("end onResume");

    }   // end onResume()

    //==============================================================
    // ****************************************************************
    // Handlers from here down.
    // ****************************************************************
    //==============================================================

    private Handler handler = new Handler() {

        // Any message redraws the current adapter; a non-null adapter is needed by the time a
        // message arrives.
        @Override
        public void handleMessage(Message msg) {

            adapter.notifyDataSetChanged();
            super.handleMessage(msg);

        }   // end handleMessage()

    };      // end handler

    //----------------------------------------------------------------------
    private Handler httpHandler = new Handler() {

        // Created with the no-argument Handler constructor, so it runs on the looper of the thread
        // that created the fragment, where the toasts below can be shown.
        @Override
        public void handleMessage(Message msg) {

            // The codes come from RokuHTTP, and the send-key errors are only logged.
            switch (msg.what) {

                // Key send errors are only logged; the user sees no toast for them.
                case RokuHTTP.HTTP_STATUS_ERROR_SEND_KEY_PRESS:
                case RokuHTTP.HTTP_STATUS_ERROR_SEND_KEY_DOWN:     // send key errors
                    DebugMsg("httpHandler HTTP_STATUS_ERROR_SEND_KEY_??");
                    break;

                // The toast shows the static sErrorString of the HTTP helper class.
                case RokuHTTP.HTTP_STATUS_ERROR_QUERY_APPS:     // HTTP error querying apps
                    DebugMsg("HTTP error querying apps");
                    showToast("Communications Error searching for channels: " + RokuHTTP.sErrorString);
                    break;

                case RokuHTTP.HTTP_STATUS_ERROR_SEND_INPUT:   // error sending input
                    // This code expects msg.obj to be non-null.
                    DebugMsg("httpHandler HTTP_STATUS_ERROR_SEND_INPUT: " + msg.obj.toString());
                    showToast("Problem sending to Roku: " + msg.obj.toString());
                    break;

                // Confirms a successful send with a toast; unlisted codes fall to default and are
                // ignored.
                case RokuHTTP.HTTP_STATUS_OK_SEND_INPUT:   // input sent
                    showToast("Sent to Roku");
                    break;

                default:
                    break;

            }   // end switch

        }       // end handleMessage()

    };          // end httpHandler

}   // end MusicFragment class
