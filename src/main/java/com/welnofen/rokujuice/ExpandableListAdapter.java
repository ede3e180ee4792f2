package com.welnofen.rokujuice;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Adapter for the grouped track and podcast lists. The children list is parallel to groups:
 * children.get(i) holds the rows of groups.get(i). iListType selects the layout; 6 is the podcast
 * list, and 1 and 2 change how group headers are drawn.
 */
public class ExpandableListAdapter extends BaseExpandableListAdapter implements SectionIndexer
{
	private static final boolean DO_TRACE = false;	
	private Activity context;

	// Hash map for faster alphabet section header lookup
	HashMap<String, Integer> alphaIndexer;
	private String sRootPath = null;
	private final int DEFAULT_ALBUM_SIZE = 105;
	public int QASelectedGroup, QASelectedChild;	// used for the Quickaction quickbar
	private Bitmap mAlbumBitmap;
	private ExpandableListView mView;
	private QuickAction mQuickAction;	
	/* Variable sections where String sections[] will store characters to be shown
	in sections */
	String sections[];
	
	private int iListType;
	private Bitmap defaultBitmap;
	
	ExpandableListItem eliAlbum;	
	int prevAlbumId = -1;
	long prevPodcastId = -1;
	ContentResolver cr;
	public ImageLoader imageLoader;
	private Cache cache;
	private MusicUtils mutils;
	
	private HashMap<String, String> albumArtLookup = new HashMap<String, String>();
	
	private ArrayList<ArrayList<ExpandableListItem>> children;
	private ArrayList<Long> groupIDs;
	private ArrayList<String> groups;

	public ExpandableListAdapter(Activity act, ArrayList<String> groups,
				ArrayList<ArrayList<ExpandableListItem>> childs) 
	{
		this.context = act;
		this.groups = groups;
		this.children = childs;
		groupIDs = new ArrayList<Long>();
		cr = act.getContentResolver();
		cache = new Cache();
		imageLoader = new ImageLoader(act.getApplicationContext(), act, R.drawable.ic_menu_play_clip);
		
		if (iListType == ExpandableListItem.ITEM_TYPE_PODCAST)
		{
			defaultBitmap = BitmapFactory.decodeResource(act.getResources(), R.drawable.icon_rss);
		}
		else
		{
			defaultBitmap = BitmapFactory.decodeResource(act.getResources(), R.drawable.no_album_art);
		}
		prevAlbumId = -1;
		prevPodcastId = -1;
		sRootPath = getRootPath();
		mutils = new MusicUtils();
		
		alphaIndexer = new HashMap<String, Integer>();
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	public void addItem(ExpandableListItem eli) 
	{
		if(!groups.contains(eli.getGroup())) 
		{
			// Push section character into hashmap, with the letter's first group
			if (!alphaIndexer.containsKey(eli.getGroup().substring(0,1)))
				alphaIndexer.put(eli.getGroup().substring(0,1), groups.size());
			
			groups.add(eli.getGroup());
			// groupIDs grows only here, in step with groups added through this method. getGroupId
			// returns 0 for any position it does not cover.
			groupIDs.add(eli.podcastID);
			
			Set<String> sectionLetters = alphaIndexer.keySet();
    		
    		// create a list from the set to sort
        	Iterator<String> iterator = sectionLetters.iterator();
        	ArrayList<String> secArray = new ArrayList<String>();
        	while(iterator.hasNext())
        	{
        		String key = iterator.next() ;
        		secArray.add(key);
        	}
        	
        	// The section array is rebuilt and re-sorted every time a new group appears.
        	// getSections then hands the fast scroller the current letters.
        	Collections.sort(secArray);
        	
        	sections = new String[ secArray.size() ];
        	secArray.toArray( sections );
		}
		int index = groups.indexOf(eli.getGroup());
		// This adds at most one list. A new group at index n needs children to already hold
		// exactly n lists, or get(index) throws.
		if(children.size() < index + 1) 
		{
			children.add(new ArrayList<ExpandableListItem>());
		}
		children.get(index).add(eli);
	}

	public Object getChild(int groupPosition, int childPosition) 
	{
		return children.get(groupPosition).get(childPosition);
	}

	public long getChildId(int groupPosition, int childPosition) 
	{
		return childPosition;
	}

	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) 
	{
		View v = convertView;
		ExpandableListItem eli = (ExpandableListItem) getChild(groupPosition,
				childPosition);

		if (v == null) 
		{
			LayoutInflater infalInflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE);

			v = infalInflater.inflate(R.layout.explist_child, null);
		}

		LinearLayout ll;
		ll = (LinearLayout) v.findViewById(R.id.llChild);
		
		// Position 0 (even) gets list_highlight_odd, position 1 gets list_highlight_even, and so
		// on alternately.
		if (isEven(childPosition))
		{
			ll.setBackgroundResource(R.color.list_highlight_odd);
		} else {
			ll.setBackgroundResource(R.color.list_highlight_even);
		}

		int sec, min, hours;
		String sDuration;
		// songDuration is in milliseconds. For example, 185000 gives 3:05 and 3723000 gives
		// 1:02:03. The hour wraps at 24, so a 25-hour track shows as 1 hour.
		sec = (eli.songDuration / 1000) % 60;
		min = (eli.songDuration / 60000) % 60;
		hours = (eli.songDuration / 3600000) % 24;
	
		if (hours == 0)
		{
			sDuration = String.format("%d:%02d", min, sec);
		} else {
			sDuration = String.format("%d:%02d:%02d", hours, min, sec);
		}

		String subtitle;
		// A zero duration drops the bracketed time entirely rather than showing 0:00.
		if (eli.songDuration == 0)
		{		
			subtitle = eli.albumName + "-" + eli.artistName;
		} else {
			subtitle = eli.albumName + "-" + eli.artistName + " (" + sDuration + ")";
		}
		
		if (iListType == ExpandableListItem.ITEM_TYPE_PODCAST)
		{
			subtitle = eli.episodeDate + "  " + eli.subtext;
		}	

		TextView tv = (TextView) v.findViewById(R.id.tvChild);
		TextView tv2 = (TextView) v.findViewById(R.id.tvChild2);

		tv.setText(eli.getName());
	
		if (eli.itemType == ExpandableListItem.ITEM_TYPE_ARTIST_ALBUM && eli.lTitleID != ExpandableListItem.PLAY_ALL_ITEM_ID)
		{
			tv2.setText(eli.getSubText());
		} else if (eli.songId == ExpandableListItem.PLAY_ALL_ITEM_ID)
		{
			tv2.setText(" ");
		} else {
			tv2.setText(subtitle);
		}
		
		tv.setTag(eli);
		
		ImageView iv = (ImageView) v.findViewById(R.id.ivChildIcon);
		
		// The icon is reset to the default first because convertView may still show a previous
		// row's art. Art is only set below when a bitmap is found.
		if (iListType == ExpandableListItem.ITEM_TYPE_PODCAST)
		{
			iv.setImageResource(R.drawable.icon_rss);
		} else {
			iv.setImageResource(R.drawable.no_album_art);
		}
		
		// Get the albumart for this song; music and podcasts work the same way
		// as we have the Uri for the cover.
		// *** Don't show albumart for Option rows (eli.itemType > 1) ***
		if (eli.albumArt != null && eli.albumArt.length() > 0 && eli.itemType == ExpandableListItem.ITEM_TYPE_ARTIST_ALBUM)
		{
			Uri uri = Uri.parse(eli.albumArt);
			if (uri != null)
			{
				// Name of the cache file on disk
				String s = uri.toString()+".png";
				
				// Add reference to albumart in disk cache to the lookup
				if (!albumArtLookup.containsKey(String.valueOf(eli.albumId)))
				{
					// save it
					albumArtLookup.put(String.valueOf(eli.albumId), s);
				}
				
				mAlbumBitmap = Cache.getCacheFile(s);
				eli.albumArtCachePath = Cache.getCacheFilePath();
				if (mAlbumBitmap == null)
				{	
					// get current display size of listitem albumart
					int w = iv.getWidth();
					int h = iv.getHeight();
					// make sure we don't return actual bitmap size
					if (w < 2)
					{
						w = DEFAULT_ALBUM_SIZE;
					}
					if (h < 2)
					{
						h = DEFAULT_ALBUM_SIZE;
					}					
					mAlbumBitmap = MusicUtils.getArtworkQuick(context, eli.albumId, w, h);
					if (mAlbumBitmap != null)
					{
						Cache.saveCacheFile(s, mAlbumBitmap);
						iv.setImageBitmap(mAlbumBitmap);
					}
				} else {
					// Found local copy, so show it
					iv.setImageBitmap(mAlbumBitmap);
				}
			}
		}
		else if (eli.itemType != ExpandableListItem.ITEM_TYPE_PLAYLIST_LIST)
		{
			// Tracks which do not have albumart can find it using a lookup in memory (fast) or if not found we 
			// search in the MediaProvider (slower - only do this if necessary)
			String sCoverUri = albumArtLookup.get(String.valueOf(eli.albumId));
			if (sCoverUri != null && sCoverUri.length() > 0)
			{
				mAlbumBitmap = Cache.getCacheFile(sCoverUri);
				if (mAlbumBitmap != null)
				{
					iv.setImageBitmap(mAlbumBitmap);
					eli.albumArtCachePath = Cache.getCacheFilePath();
				}
			} else {
				// Album art was not previously found, so try to get it now using slow method
				sCoverUri = mutils.getAlbumArtUri(context, eli.albumId);
				if (sCoverUri != null && sCoverUri.length()>0)
				{
					// Add this Uri to the lookup
					albumArtLookup.put(String.valueOf(eli.albumId), sCoverUri+".png");
				
					sCoverUri += ".png";
					Boolean bFoundCache = Cache.cacheFileExists(sCoverUri);
					
					// If the cache file doesn't exist then get this album art and save to disk
					if (bFoundCache)
					{
						// Found file in cache so show it and set the cachepath
						iv.setImageBitmap(Cache.getCacheFile(sCoverUri));
						eli.albumArtCachePath = Cache.getCacheFilePath();
					} else {
						
						// Faster loading of thumbnail albumart for listview
						Bitmap mAlbumBitmap = MusicUtils.getArtworkQuick(context, eli.albumId, 60, 60);	
						// Some artwork will be null
						if (mAlbumBitmap == null)
						{
							// Albums without artwork get defaultBitmap cached under their key, so
							// later lookups find a file and skip the artwork query.
							mAlbumBitmap = defaultBitmap;
						}
						if (mAlbumBitmap != null)
						{
							Cache.saveCacheFile(sCoverUri, mAlbumBitmap);
							iv.setImageBitmap(mAlbumBitmap);
							// Saved file in cache so set the cachepath
							eli.albumArtCachePath = Cache.getCacheFilePath();
						} else {
							eli.albumArtCachePath = null;	// no cover art found, so set path to null
						}
					}
				}
			}
		}

		// Remove compound drawables
		tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		// Only tracklist rows (itemType 1) show the icon; option rows hide it.
		if (eli.itemType == ExpandableListItem.ITEM_TYPE_ARTIST_ALBUM)
		{
			// Tracklist item
			iv.setVisibility(View.VISIBLE);
		} else {
			// not a tracklist item
			iv.setVisibility(View.GONE);
		}
		return v;
	}

	public int getChildrenCount(int groupPosition) 
	{
		return children.get(groupPosition).size();
	}

	public Object getGroup(int groupPosition) 
	{
		return groups.get(groupPosition);
	}

	public int getGroupCount() 
	{
		return groups.size();
	}

	public long getGroupId(int groupPosition) 
	{
		// Returns the podcast id of the group, or 0 if the position is out of range
		
		long lPodId = 0;
		
		if ((groupIDs != null) && (groupPosition >= 0) && (groupPosition <= groupIDs.size()-1))
		{
			lPodId = groupIDs.get(groupPosition);	
		}
		return lPodId;
	}

	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) 
	{
		View v = convertView;
		String group = (String) getGroup(groupPosition);
		final ViewHolder holder;
		
		// Podcast group views are always inflated anew so each group gets its own info
		if (v == null || (iListType == ExpandableListItem.ITEM_TYPE_PODCAST)) 
		{
			LayoutInflater infalInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = infalInflater.inflate(R.layout.explist_group, null);
			TextView tv = (TextView) v.findViewById(R.id.tvGroup); // album

			TextView tv2 = (TextView) v.findViewById(R.id.tvGroup2); // artists
			TextView tv3 = (TextView) v.findViewById(R.id.tvGroup3); // year
			TextView tv4 = (TextView) v.findViewById(R.id.tvGroup4); // # songs
			TextView tv5 = (TextView) v.findViewById(R.id.tvGroup5);

			ImageView overflow = (ImageView) v.findViewById(R.id.btOverflow);
			
			ImageView image = (ImageView) v.findViewById(R.id.ivGroupIcon);
			LinearLayout ll = (LinearLayout) v.findViewById(R.id.llGroupHeader);
			LinearLayout llRightSide = (LinearLayout) v.findViewById(R.id.llRightSide);

			holder = new ViewHolder();
			holder.tv = tv;
			holder.tv2 = tv2;
			holder.tv3 = tv3;
			holder.tv4 = tv4;
			holder.tv5 = tv5;
			
			holder.overflow = overflow;

			holder.image = image;
			holder.ll = ll;
			holder.llRightSide = llRightSide;
			holder.grouppos = groupPosition;
				
		} else {
			// Recycle an existing view
			holder = (ViewHolder) v.getTag();
		}
		
		// Set the section header title
		ExpandableListItem eliChild = (ExpandableListItem) getChild(
				groupPosition, 0);
		
		if (eliChild != null) 
		{
			holder.tv.setText(eliChild.getGroupTitle());
		} else {
			holder.tv.setText(group);
		}
		
		// Overflow menu default display setting
		if (iListType == ExpandableListItem.ITEM_TYPE_PODCAST)
		{
			// Set the overflow menu visible
			holder.overflow.setVisibility(View.VISIBLE);
		} else {
			holder.overflow.setVisibility(View.GONE);
		}
		
		if (holder.overflow != null)
		{
			ExpListViewTag eTag = new ExpListViewTag();
			// The group number travels in the view tag, so the shared listener reads the position
			// current at bind time rather than one captured from a recycled view.
			eTag.iGroupNum = groupPosition;
			holder.overflow.setTag(eTag);
			
			holder.overflow.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					ExpListViewTag eTag = (ExpListViewTag) v.getTag();
					int iGroupPos = eTag.iGroupNum;
					
					// Show the quickbar anchored at the pressed view
					if (mQuickAction != null)
					{
						// QASelectedGroup must be set before show() so the quickbar's action
						// handler knows which group was pressed.
						QASelectedGroup = iGroupPos;
	
						mQuickAction.show(v);
					}
				}
			});				
		}
		
		if (holder.image != null)
		{
			ExpListViewTag eTag = new ExpListViewTag();
			eTag.iGroupNum = groupPosition;
			eTag.sURL = eliChild.albumArt;
			
			holder.image.setTag(eTag);
			holder.image.setOnClickListener(new View.OnClickListener()
			{
				@SuppressLint("NewApi")
				@Override
				public void onClick(View v)
				{
					ExpListViewTag eTag = (ExpListViewTag) v.getTag();
					// Tapping the cover toggles expansion only for groups whose first child has an
					// albumArt string.
					if (eTag.sURL != null)
					{
						if (mView.isGroupExpanded(eTag.iGroupNum))
						{
							mView.collapseGroup(eTag.iGroupNum);
						} else {
							mView.expandGroup(eTag.iGroupNum);
							
							// Scroll the group from the top of the screen down automatically
							// in order to see the child items
							
							// smoothScrollByOffset needs API 11
							try {
								// smoothScrollByOffset needs API 11. On older releases the group
								// expands without scrolling.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
									mView.smoothScrollByOffset(1);
								}
							} catch (Exception e){}	
						}
					}
				}
			});
		}
		
		if (holder.llRightSide != null)
		{
			// Make the whole albumheader row/section clickable in the rightside section
			ExpListViewTag eTag = new ExpListViewTag();
			eTag.iGroupNum = groupPosition;
			holder.llRightSide.setTag(eTag);
			
			holder.llRightSide.setOnClickListener(new View.OnClickListener()
			{
				@SuppressLint("NewApi")
				@Override
				public void onClick(View v) 
				{
					ExpListViewTag eTag = (ExpListViewTag) v.getTag();
					// Unlike the cover tap, the right-side area toggles expansion for every group.
					if (mView.isGroupExpanded(eTag.iGroupNum))
					{
						mView.collapseGroup(eTag.iGroupNum);
					} else {
						mView.expandGroup(eTag.iGroupNum);
						
						// Scroll the group from the top of the screen down automatically
						// in order to see the child items
						
						// smoothScrollByOffset needs API 11
						try {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
								mView.smoothScrollByOffset(1);
							}
						} catch (Exception e){}
					}
				}
			});
		}

		if (isEven(groupPosition))
		{
			holder.ll.setBackgroundResource(R.color.list_odd_album);
		} else {
			holder.ll.setBackgroundResource(R.color.list_even_album);
		}
		
		// Reset the second row of the section header
		holder.tv2.setVisibility(View.GONE);
		holder.tv3.setVisibility(View.GONE);
		holder.tv4.setVisibility(View.GONE);
		holder.tv5.setVisibility(View.GONE);
		
		
		// Customize some of the listitems per the category view
		if (iListType == ExpandableListItem.ITEM_TYPE_ARTIST_ALBUM)
		{
			holder.image.setVisibility(View.GONE);
		}
		else if ((iListType == ExpandableListItem.ITEM_TYPE_ALBUM_SONG) || (iListType == ExpandableListItem.ITEM_TYPE_PODCAST))
		{
			holder.image.setVisibility(View.VISIBLE);
			// Set up a second row in the sectionheader
			holder.tv2.setVisibility(View.VISIBLE);
			holder.tv3.setVisibility(View.VISIBLE);
			holder.tv4.setVisibility(View.VISIBLE);
			holder.tv5.setVisibility(View.GONE);
			
			// only get the album data once per album
			
			if (iListType == ExpandableListItem.ITEM_TYPE_ALBUM_SONG)
			{
				
				// prevAlbumId and eliAlbum act as a one-entry cache. Consecutive headers of the
				// same album reuse the previous query, and a different album between them forces a
				// new one.
				if (prevAlbumId != eliChild.albumId)
				{
					// query for song count and year
					eliAlbum = getAlbumInfo(eliChild.albumId);
					// speed hack to get album details once per album item
					prevAlbumId = eliChild.albumId;
				}
			}
			
			if (iListType == ExpandableListItem.ITEM_TYPE_PODCAST)
			{
				if (prevPodcastId != eliChild.podcastID)
				{
					eliAlbum = getPodcastInfo(eliChild.albumId, eliChild);
					// speed hack to check whether the values are already present from previous child
					prevPodcastId = eliChild.podcastID;
				}
			}
			
			// Guard against null
			if (eliChild != null && eliAlbum != null)
			{
				holder.tv2.setText(eliChild.artistName);
			
				if (iListType == ExpandableListItem.ITEM_TYPE_ALBUM_SONG)
				{
					// show year aligned to the extreme right side
					if (eliAlbum.albumYear > 0)
					{
						holder.tv3.setText(String.valueOf(eliAlbum.albumYear));
					} else {
						holder.tv3.setText("Unknown Year");
					}
	
					if (eliAlbum.songCount == 1)
					{
						holder.tv4.setText("1 song");
					} else {
						holder.tv4.setText(String.valueOf(eliAlbum.songCount) + " songs");
					}
				} else {
					// Don't display the above 2 data elements
					holder.tv3.setVisibility(View.GONE);
					holder.tv4.setVisibility(View.GONE);
				}
				
				// Load podcast cover image from Url or file on sd card
				if (eliChild.episodeID > 0 && eliChild.albumArt != null && eliChild.albumArt.length() > 0)
				{
					// display podcast cover
					imageLoader.DisplayImage(eliChild.albumArt, context, holder.image);
				}
				else if (eliChild.albumId >= 0)
				{
					// display album cover art if info available

					int w = holder.image.getWidth();
					int h = holder.image.getHeight();
					// make sure we don't return actual bitmap size
					if (w < 2)
					{
						w = DEFAULT_ALBUM_SIZE;
					}
					if (h < 2)
					{
						h = DEFAULT_ALBUM_SIZE;
					}						
					Bitmap mAlbumBitmap = MusicUtils.getArtworkQuick(context, eliChild.albumId, w, h);
					
					if (mAlbumBitmap != null)
					{		
						holder.image.setImageBitmap(mAlbumBitmap);
					}
					else
					{
						if (iListType == ExpandableListItem.ITEM_TYPE_PODCAST)
						{
							holder.image.setImageResource(R.drawable.icon_rss);	
						} else {
							holder.image.setImageResource(R.drawable.no_album_art);
						}
					}
				} else {
					// No album id, so display a default cover
					if (iListType == ExpandableListItem.ITEM_TYPE_PODCAST)
					{
						holder.image.setImageResource(R.drawable.icon_rss);
					} else {
						holder.image.setImageResource(R.drawable.no_album_art);
					}
				}
			} else {
				holder.tv2.setText("");
				holder.tv3.setText("");
				holder.tv4.setText("");
				holder.tv5.setText("");
			}
		}
		else
		{
			holder.image.setVisibility(View.GONE);
		}
		
		// The holder is stored on every bind, including fresh inflations, so the recycle branch
		// can read it back.
		v.setTag(holder);
		return v;
	}

	/**
	 * getChildId returns the child position, and the groups of a music list share one id, so the
	 * ids are not stable.
	 */
	public boolean hasStableIds() {
		return false;
	}

	public boolean isChildSelectable(int arg0, int arg1) {
		return true;
	}

	public static boolean isEven(int x) {
		return x%2 == 0;
	}

	@Override
	public int getPositionForSection(int section)
	{
	   // Get the letter that is at the beginning of the section
	   String s = sections[section]; 
	
	   // Flat list position of the group with the section's index
	   int iPos = 0;
	   if (mView != null)
	   {
		   // The letter's first group, from alphaIndexer. The result is 0 when no list view has been
		   // set.
		   long lPackedPos = ExpandableListView.getPackedPositionForGroup(alphaIndexer.get(s));	  
		   iPos = mView.getFlatListPosition(lPackedPos); 
	   }
	   return iPos;
	}

	@Override
	public int getSectionForPosition(int position)
	{
	   // Section of the letter of the group at the given flat list position
	   int iSection = 0;
	   if (mView != null)
	   {
		   // This maps a flat list position back to its group's letter and returns 0 without a list
		   // view.
		   int iGroup = ExpandableListView.getPackedPositionGroup(mView.getExpandableListPosition(position));
		   iSection = Arrays.asList(sections).indexOf(groups.get(iGroup).substring(0,1));
	   }
	   return iSection;
	}

	@Override
	public Object[] getSections() {
	   return sections; 
	}
	
	public void setListView(ExpandableListView lv)
	{
		mView = lv;
	}
	
	public void setQuickAction(QuickAction qa)
	{
		mQuickAction = qa;
	}
	
	public void setListType(int iType)
	{
		// Changing the listview from/to a podcast list view will require changing the default image
		if (iListType != iType)
		{
			if (iType == ExpandableListItem.ITEM_TYPE_PODCAST)
			{
				defaultBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_rss);
			} else {
				defaultBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.no_album_art);
			}
		}
		iListType = iType;
	}
	
	private ExpandableListItem getPodcastInfo(long lPodcastId, ExpandableListItem eliChild)
	{
		final ExpandableListItem eli = new ExpandableListItem(eliChild.name, 0, "", eliChild.artistName, 0);
		
		eli.setPodcastInfo(eliChild.name, eliChild.filePath, eliChild.podcastID, eliChild.episodeID,
				eliChild.albumArt, 0,
				eliChild.artistName, eliChild.subtext, eliChild.episodeDate);
		
		return eli;
	}
	
	/**
	 * Get the albumID, album name, number of songs and album year from album table
	 * @param iAlbumId
	 * @return ExpandableListItem
	 */
	private ExpandableListItem getAlbumInfo(int iAlbumId)
	{
		final ExpandableListItem eli;
		// The id is an int, so the selection needs no quoting or arguments.
		String where = MediaStore.Audio.Albums._ID + "=" + String.valueOf(iAlbumId);
		
		final Cursor cur = context.getContentResolver().query(
				MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, null, where, null,
				"artist COLLATE LOCALIZED ASC, album COLLATE LOCALIZED ASC");
		
		// Returns null both when the query fails and when no album row matches. Callers treat null
		// as "no header details".
		if (cur == null)
		{
			// Error getting results
			return null;
		} else if (cur.moveToFirst())
		{
			final int artistIdIndex = cur.getColumnIndex(MediaStore.Audio.Albums.ARTIST_ID);
			final int artistNameIndex = cur.getColumnIndex(MediaStore.Audio.Albums.ARTIST);
			final int albumIdIndex = cur.getColumnIndex(MediaStore.Audio.Albums._ID);
			final int albumNameIndex = cur.getColumnIndex(MediaStore.Audio.Albums.ALBUM);
			final int albumArtIndex = cur.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART);
			// "numsongs" and "minyear" are MediaStore album table column names, read by literal
			// string.
			final int songCountIndex = cur.getColumnIndex("numsongs");
			final int albumYearIndex = cur.getColumnIndex("minyear");
			
				final int artistId = cur.getInt(artistIdIndex);
				final int albumYear = cur.getInt(albumYearIndex);
				final String artistName = cur.getString(artistNameIndex);
				final int albumId = cur.getInt(albumIdIndex);
				final String albumName = cur.getString(albumNameIndex);
				final String albumArt = cur.getString(albumArtIndex);
				final int songCount = cur.getInt(songCountIndex);
	
			eli = new ExpandableListItem(albumName, albumId, "", artistName, 0);
			
			eli.setAlbumInfo(albumId, albumName, songCount, albumArt, albumYear, 0);
			eli.setArtistInfo(artistId, artistName);
			// The cursor is closed on both the found and empty paths. The null path has nothing to
			// close.
			cur.close();
		} else {
			// Result set was empty
			cur.close();
			return null;
		}
		
		return eli;
	}
	
	/**
	 * Get the album cover path for this given ExpandableListItem
	 * @param eli
	 * @return cover path
	 */
	public String getCoverArtPath(ExpandableListItem eli)
	{
		Bitmap mAlbumBitmap;
		String sPathName = "";
		// For example, albumId 42 gives the cache file JAlbum42.png.
		String sCacheAlbumImageName = "JAlbum" + String.valueOf(eli.albumId) + ".png";
		if (Cache.cacheFileExists(sCacheAlbumImageName))
		{						
			// Send the path name to the client
			sPathName = Cache.getCacheFilePath().replace("/mnt/sdcard", "");
			// Strip out the root path
			if (sRootPath != null)
			{
				sPathName = sPathName.replace(sRootPath, "");
			}
		} else {
			mAlbumBitmap = MusicUtils.getArtworkQuick(context, eli.albumId,
					210, 210); // higher res
			// cover art

			// Get a cover for this track, use default if they don't have album art
			
			if ((mAlbumBitmap == null)) {
				// When no artwork exists the default image is cached, so the returned path is
				// empty only when the cache file could not be written or no default was decoded.
				mAlbumBitmap = defaultBitmap;
			}
			if (mAlbumBitmap != null) {
				Cache.saveCacheFile(sCacheAlbumImageName, mAlbumBitmap);

				if (Cache.cacheFileExists(sCacheAlbumImageName)) {
					// Found file in cache so send the path name to the client
					sPathName = Cache.getCacheFilePath().replace("/mnt/sdcard", "").replace(sRootPath, "");
				}
			} else {
				// no cover art found, so set url to blank
				sPathName = "";
			}
		}
		return sPathName;
	}
	
	private String getRootPath()
	{
		// An empty string is returned when external storage is not a directory.
		File wwwroot = Environment.getExternalStorageDirectory();
		if (wwwroot.isDirectory())
		{
			return wwwroot.getAbsolutePath();
		} else
		{
			return "";
		}
	}
	
	/**
	 * Debug log messages to the logcat console
	 * 
	 * @param msg
	 */
	public void DebugMsg(String msg) {
		Log.i("==JUICE ExListAd: ", msg);
	}
	
	/**
	 * Holds the group header views so they don't need to be looked up again when a view is recycled.
	 */
	public static class ViewHolder 
	{
		  public TextView tv, tv2, tv3, tv4, tv5;
		  public ImageView image;
		  public LinearLayout ll;
		  public LinearLayout llRightSide;
		  public ImageView overflow;
		  /**
		   * grouppos is set only when the header is inflated. A recycled holder keeps the position
		   * it was created for.
		   */
		  public int grouppos;
	}
	
}
