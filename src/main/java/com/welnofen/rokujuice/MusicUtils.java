/*
 * Wraps content resolver queries, inserts, updates and deletes on the external audio tables. Reads
 * go through queryString or through cursors that are closed after use. Playlist changes address a
 * playlist by its _id and its songs through the playlist's members URI, and every call is
 * synchronous.
 */
package com.welnofen.rokujuice;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/**
 * The media store calls of the Music tab: album covers, song files and the playlists.
 */
public class MusicUtils {

	private static final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");

	/**
	 * The album's cover scaled to w x h, or null when the album has none.
	 */
	public static Bitmap getArtworkQuick(Context context, int albumId, int w, int h) {
		try {
			// An album with no cover makes the open throw, and the catch turns that into null.
			ParcelFileDescriptor fd = context.getContentResolver().openFileDescriptor(ContentUris.withAppendedId(ALBUM_ART_URI, albumId), "r");
			Bitmap bm = BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor());
			fd.close();
			// The full-size decode is scaled with filtering to exactly w x h, so a cover whose
			// aspect ratio differs is stretched to fit.
			return bm == null ? null : Bitmap.createScaledBitmap(bm, w, h, true);
		} catch (Exception e) {
			return null;
		}
	}

	public String getAlbumArtUri(Context context, int albumId) {
		return queryString(context, MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, MediaStore.Audio.Albums.ALBUM_ART, albumId);
	}

	public String getSongUri(Context context, int songId) {
		return queryString(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.DATA, songId);
	}

	/**
	 * Returns the column from the first row whose _id matches. It returns null when the query
	 * gives no cursor or no rows, and the cursor is closed either way.
	 */
	private static String queryString(Context context, Uri uri, String column, long id) {
		String s = null;
		Cursor c = context.getContentResolver().query(uri, new String[] { column }, "_id=?", new String[] { String.valueOf(id) }, null);
		if (c != null) {
			if (c.moveToFirst()) s = c.getString(0);
			c.close();
		}
		return s;
	}

	public static List<PlaylistItem> getListOfPlaylists(Context context) {
		List<PlaylistItem> list = new ArrayList<PlaylistItem>();
		// Sorted by playlist name. Each item also carries the playlist's own content URI, so id 7
		// gives the playlists table URI ending in /7.
		Cursor c = context.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME }, null, null, MediaStore.Audio.Playlists.NAME);
		if (c != null) {
			while (c.moveToNext()) {
				list.add(new PlaylistItem(c.getInt(0), c.getString(1),
						ContentUris.withAppendedId(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, c.getInt(0)).toString()));
			}
			c.close();
		}
		return list;
	}

	/**
	 * Returns the new playlist's id, or -1 when the media store made none.
	 */
	public static int createPlaylist(Context context, ContentResolver cr, String sName) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Audio.Playlists.NAME, sName);
		Uri uri = cr.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
		// parseId reads the trailing number of the returned URI, which is narrowed to int here.
		return uri == null ? -1 : (int) ContentUris.parseId(uri);
	}

	/**
	 * Appends the song at the end of the playlist.
	 */
	public static void addToPlaylist(ContentResolver cr, long songId, long playlistId) {
		Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
		Cursor c = cr.query(uri, new String[] { MediaStore.Audio.Playlists.Members.AUDIO_ID }, null, null, null);
		// The new member's play order is one past the current member count: a playlist of 3 songs
		// gives the new one order 4. With no cursor the count is taken as 0, so the song gets
		// order 1.
		int count = c == null ? 0 : c.getCount();
		if (c != null) c.close();
		ContentValues values = new ContentValues();
		values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, songId);
		values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, count + 1);
		// The same song can be added twice; each add makes its own member row.
		cr.insert(uri, values);
	}

	public static void removeFromPlaylist(ContentResolver cr, long songId, long playlistId) {
		// Deletes every member row of this song in the playlist, so a song added twice is removed
		// entirely.
		cr.delete(MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
				MediaStore.Audio.Playlists.Members.AUDIO_ID + "=?", new String[] { String.valueOf(songId) });
	}

	public static void renamePlaylist(ContentResolver cr, long playlistId, String sName) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Audio.Playlists.NAME, sName);
		cr.update(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values, "_id=?", new String[] { String.valueOf(playlistId) });
	}

	public static void deletePlaylist(ContentResolver cr, long playlistId) {
		cr.delete(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, "_id=?", new String[] { String.valueOf(playlistId) });
	}
}
