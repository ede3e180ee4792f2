/*
 * Keeps media rows in an in-memory SQLite database and walks external storage again before every
 * query, so a copied file appears and a removed one disappears at the next query; Android's media
 * store instead learns of files through its media scanner.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Android's media store (authority "media"), which Robolectric does not have. Like
 * the phone's media scanner, before each query it lists the image, video and audio files under
 * external storage (skipping folders that hold .nomedia), with a song's title, artist, album,
 * track, year and length from its ID3v2 tags, and drops the rows of files that are gone. A photo's
 * date is its file's time; an album's cover is folder.jpg or cover.jpg beside its songs. It answers
 * the queries, inserts, updates and deletes that the app makes on media, albums, playlists and
 * playlist members, and opens a row's file or an album's cover.
 */
public class MediaStoreProvider extends ContentProvider {

	private static final List<String> IMAGES = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp");
	private static final List<String> VIDEO = Arrays.asList("mp4", "m4v", "3gp", "mov", "avi", "flv", "mkv", "wmv", "webm");
	private static final List<String> AUDIO = Arrays.asList("mp3", "m4a", "aac", "wav", "ogg", "flac", "wma");

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		// Orientation stays at its default of 0 for every image, whereas Android's media store
		// fills it in from the image's EXIF rotation.
		db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, kind TEXT, _display_name TEXT,"
				+ " bucket_display_name TEXT, datetaken INTEGER, date_modified INTEGER, orientation INTEGER DEFAULT 0, title TEXT,"
				+ " artist TEXT, artist_id INTEGER, album TEXT, album_id INTEGER, album_art TEXT, track INTEGER, year INTEGER,"
				+ " duration INTEGER, is_music INTEGER)");
		for (String kind : new String[] { "images", "video", "audio" }) {
			db.execSQL("CREATE VIEW " + kind + " AS SELECT * FROM files WHERE kind='" + kind + "'");
		}
		db.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album, artist, artist_id, album_art, COUNT(*) AS numsongs,"
				+ " MIN(year) AS minyear, MAX(year) AS maxyear FROM audio GROUP BY album_id");
		db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)");
		db.execSQL("CREATE TABLE playlist_members (_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_id INTEGER, audio_id INTEGER, play_order INTEGER)");
		db.execSQL("CREATE VIEW members AS SELECT m._id AS _id, m.playlist_id, m.audio_id, m.play_order, a.title, a.artist,"
				+ " a.artist_id, a.album, a.album_id, a.duration, a.is_music, a._data FROM playlist_members m JOIN audio a ON a._id = m.audio_id");
		return true;
	}

	/**
	 * Where a URI points: the table or view to read, the table to write, and the condition (with
	 * its arguments) that the URI itself sets.
	 */
	private static class Target {
		String read, write, where;
		List<String> args = new ArrayList<>();

		Target(Uri uri) {
			List<String> s = uri.getPathSegments();	// external, images|video|audio, media|albums|playlists, [id], [members]
			String id = s.size() > 3 ? String.valueOf(Long.parseLong(s.get(3))) : null;
			if (s.get(2).equals("playlists") && s.size() > 4) {
				read = "members";
				write = "playlist_members";
				where = "playlist_id=?";
				args.add(id);
				return;
			}
			if (s.get(2).equals("playlists") || s.get(2).equals("albums")) {
				read = write = s.get(2);
			} else {
				read = s.get(1);
				write = "files";
				where = "kind=?";
				args.add(read);
			}
			if (id != null) {
				where = (where == null ? "" : where + " AND ") + "_id=?";
				args.add(id);
			}
		}

		String where(String selection) {
			if (selection == null || selection.trim().isEmpty()) return where;
			return where == null ? selection : where + " AND (" + selection + ")";
		}

		String[] args(String[] selectionArgs) {
			List<String> all = new ArrayList<>(args);
			if (selectionArgs != null) all.addAll(Arrays.asList(selectionArgs));
			return all.toArray(new String[0]);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		scan();
		Target t = new Target(uri);
		if (sortOrder == null && t.read.equals("members")) sortOrder = "play_order";
		return db.query(t.read, projection, t.where(selection), t.args(selectionArgs), null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Target t = new Target(uri);
		ContentValues v = new ContentValues(values);
		if (t.write.equals("playlist_members")) v.put("playlist_id", t.args.get(0));
		long id = db.insert(t.write, null, v);
		return id < 0 ? null : ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		Target t = new Target(uri);
		return db.update(t.write, values, t.where(selection), t.args(selectionArgs));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		Target t = new Target(uri);
		// Deleting a media row leaves its file on disk, unlike Android's media store, which
		// deletes the file as well, so the next query's scan lists the file again.
		int n = db.delete(t.write, t.where(selection), t.args(selectionArgs));
		db.execSQL("DELETE FROM playlist_members WHERE playlist_id NOT IN (SELECT _id FROM playlists)");
		return n;
	}

	@Override
	public String getType(Uri uri) {
		List<String> s = uri.getPathSegments();
		return s.get(1).equals("images") ? "image/*" : s.get(1).equals("video") ? "video/*" : null;
	}

	/** A media row's file, or for audio/albumart/&lt;album id&gt; the album's cover. */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// The mode argument is ignored and the file always opens read-only, while Android's media
		// store can open a media file for writing when a write mode is given.
		List<String> s = uri.getPathSegments();
		String sql = s.get(2).equals("albumart") ? "SELECT album_art FROM albums WHERE _id=?" : "SELECT _data FROM files WHERE _id=?";
		String path;
		try {
			path = DatabaseUtils.stringForQuery(db, sql, new String[] { s.get(3) });
		} catch (RuntimeException e) {
			path = null;
		}
		if (path == null) throw new FileNotFoundException(uri.toString());
		return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	private synchronized void scan() {
		Cursor c = db.rawQuery("SELECT _data FROM files", null);
		while (c.moveToNext()) {
			if (!new File(c.getString(0)).exists()) db.delete("files", "_data=?", new String[] { c.getString(0) });
		}
		c.close();
		scan(Environment.getExternalStorageDirectory());
	}

	private void scan(File dir) {
		File[] files = dir.listFiles();
		if (files == null || new File(dir, ".nomedia").exists()) return;
		for (File f : files) {
			if (f.isDirectory()) {
				scan(f);
			} else if (DatabaseUtils.queryNumEntries(db, "files", "_data=?", new String[] { f.getPath() }) == 0) {
				add(f);
			}
		}
	}

	private void add(File f) {
		String name = f.getName();
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		String kind = IMAGES.contains(ext) ? "images" : VIDEO.contains(ext) ? "video" : AUDIO.contains(ext) ? "audio" : null;
		if (kind == null) return;
		ContentValues v = new ContentValues();
		v.put("_data", f.getPath());
		v.put("kind", kind);
		v.put("_display_name", name);
		v.put("bucket_display_name", f.getParentFile().getName());
		v.put("datetaken", f.lastModified());
		v.put("date_modified", f.lastModified() / 1000);
		if (kind.equals("audio")) {
			Map<String, String> tags = id3(f);
			String artist = tags.getOrDefault("TPE1", "<unknown>");
			String album = tags.getOrDefault("TALB", f.getParentFile().getName());
			String year = tags.getOrDefault("TYER", tags.getOrDefault("TDRC", "0"));
			v.put("title", tags.getOrDefault("TIT2", name.substring(0, name.lastIndexOf('.'))));
			v.put("artist", artist);
			v.put("artist_id", idFor("artist", artist));
			v.put("album", album);
			v.put("album_id", idFor("album", album));
			v.put("track", number(tags.get("TRCK")));
			v.put("year", number(year.length() > 4 ? year.substring(0, 4) : year));
			// Duration comes only from the TLEN tag, so it is 0 for any file without one, where
			// Android's media store measures the real length of the audio.
			v.put("duration", number(tags.get("TLEN")));
			// Every audio file is marked as music, whereas Android's media store sets is_music to
			// 0 for files in ringtone, alarm and notification folders.
			v.put("is_music", 1);
			for (String cover : new String[] { "folder.jpg", "cover.jpg" }) {
				if (new File(f.getParentFile(), cover).exists()) v.put("album_art", new File(f.getParentFile(), cover).getPath());
			}
		}
		db.insert("files", null, v);
	}

	/** The id already given to this artist or album name, or the next free one. */
	private long idFor(String column, String value) {
		return DatabaseUtils.longForQuery(db, "SELECT IFNULL((SELECT " + column + "_id FROM audio WHERE " + column + "=? LIMIT 1),"
				+ " (SELECT IFNULL(MAX(" + column + "_id), 0) + 1 FROM audio))", new String[] { value });
	}

	private static int number(String s) {
		try {
			return Integer.parseInt(s.split("/")[0].trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	/** The text frames of an ID3v2.3 or 2.4 tag, by frame id (TIT2, TPE1, TALB, TRCK, TYER, TLEN...). */
	private static Map<String, String> id3(File f) {
		Map<String, String> tags = new HashMap<>();
		try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
			byte[] header = new byte[10];
			in.readFully(header);
			if (header[0] != 'I' || header[1] != 'D' || header[2] != '3') return tags;
			byte[] body = new byte[syncsafe(header, 6)];
			in.readFully(body);
			for (int p = 0; p + 10 <= body.length && body[p] != 0; ) {
				String id = new String(body, p, 4, StandardCharsets.ISO_8859_1);
				int size = header[3] == 4 ? syncsafe(body, p + 4) : ByteBuffer.wrap(body, p + 4, 4).getInt();
				if (id.startsWith("T") && size > 1) {
					Charset cs = new Charset[] { StandardCharsets.ISO_8859_1, StandardCharsets.UTF_16, StandardCharsets.UTF_16BE, StandardCharsets.UTF_8 }[body[p + 10]];
					tags.put(id, new String(body, p + 11, size - 1, cs).replace("\0", "").trim());
				}
				p += 10 + size;
			}
		} catch (IOException | RuntimeException e) {
			// no tag, or a broken one: the names come from the file and its folder
		}
		return tags;
	}

	private static int syncsafe(byte[] b, int o) {
		return (b[o] & 0x7f) << 21 | (b[o + 1] & 0x7f) << 14 | (b[o + 2] & 0x7f) << 7 | (b[o + 3] & 0x7f);
	}
}
