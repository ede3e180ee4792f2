/*
 * Builds a music library of nine tagged MP3 files and a "Favourites" playlist, then drives the
 * Music tab through its artist, album, song, playlist and search views. Before each test, songs()
 * files the tracks as Music/artist/album/title.mp3 and adds the playlist through the media store's
 * content resolver; each test then starts the app and opens tab 3. Playing sends a playlist file
 * to the box started by startBox, and the tests read the box's log to see which songs and covers
 * it fetched with status 200. Helpers tap rows, long-press them and feed PlaylistPicker's result
 * back to the activity.
 */
package com.welnofen.rokujuice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.SearchView;
import android.widget.SectionIndexer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The Music tab and its playlists. */
public class MusicTest extends AppTest {

	/**
	 * Each row is artist, album and title: three artists, four albums and nine songs, which the
	 * group counts below are built from.
	 */
	private static final String[][] SONGS = {
			{ "Ann Arbor", "Blue Lake", "Morning Swim" }, { "Ann Arbor", "Blue Lake", "Shore Line" },
			{ "Ann Arbor", "City Nights", "Neon" }, { "Ann Arbor", "City Nights", "Late Train" },
			{ "Bo Diddle", "Open Road", "Highway" }, { "Bo Diddle", "Open Road", "Gas Station" },
			{ "Cy Young", "Quiet Hours", "Dawn" }, { "Cy Young", "Quiet Hours", "Noon" }, { "Cy Young", "Quiet Hours", "Dusk" } };

	@Before
	public void songs() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("IP_Address", "127.0.0.1").commit();
		for (int i = 0; i < SONGS.length; i++) {
			String[] s = SONGS[i];
			// Track numbers run from 1 to 9 over the whole table, not per album.
			storageFile("Music/" + s[0] + "/" + s[1] + "/" + s[2] + ".mp3", mp3(s[2], s[0], s[1], i + 1), 0);
		}
		// Only Blue Lake gets a folder.jpg, so it is the only album with a cover of its own.
		storageFile("Music/Ann Arbor/Blue Lake/folder.jpg", PNG, 0);
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues name = new ContentValues();
		name.put("name", "Favourites");
		// The playlist's members are added under the playlist's own URI, each by the audio_id of
		// its song.
		Uri playlist = cr.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, name);
		for (String song : new String[] { "Highway", "Dawn" }) {
			ContentValues member = new ContentValues();
			member.put("audio_id", songId(song));
			cr.insert(Uri.withAppendedPath(playlist, "members"), member);
		}
	}

	/**
	 * Returns the media store id of the first song with this title; a title with no row makes
	 * getLong fail on the empty cursor.
	 */
	static long songId(String title) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { "_id" }, "title=?", new String[] { title }, null);
		c.moveToFirst();
		long id = c.getLong(0);
		c.close();
		return id;
	}

	/** An MP3 file as far as its ID3v2.3 tag, with a few bytes of sound after it. */
	static byte[] mp3(String title, String artist, String album, int track) {
		// Each frame is a four-letter id, a four-byte size, two flag bytes and an encoding byte of
		// 0 for ISO-8859-1, then the text. The size counts the encoding byte, so "Neon" gets a
		// size of 5 and a 15-byte frame. Only the lowest size byte is written, so a text must stay
		// under 255 bytes.
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		// TLEN is the length in milliseconds, so every song lasts 185 seconds.
		String[][] tags = { { "TIT2", title }, { "TPE1", artist }, { "TALB", album }, { "TRCK", String.valueOf(track) }, { "TLEN", "185000" } };
		for (String[] t : tags) {
			byte[] text = t[1].getBytes(StandardCharsets.ISO_8859_1);
			frames.writeBytes(t[0].getBytes(StandardCharsets.ISO_8859_1));
			frames.writeBytes(new byte[] { 0, 0, 0, (byte) (text.length + 1), 0, 0, 0 });
			frames.writeBytes(text);
		}
		int n = frames.size();
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		// The header is "ID3", version 3.0 and no flags, then the tag size as four 7-bit bytes.
		// Only the last two are filled, which holds while the frames total under 16384 bytes; 200
		// bytes, for example, is written as 1 and 72.
		file.writeBytes(new byte[] { 'I', 'D', '3', 3, 0, 0, 0, 0, (byte) (n >> 7), (byte) (n & 0x7f) });
		file.writeBytes(frames.toByteArray());
		file.writeBytes("sound".getBytes(StandardCharsets.ISO_8859_1));
		return file.toByteArray();
	}

	/**
	 * Opens the Music tab first, so that fragMusic has a view to search.
	 */
	private ExpandableListView list() {
		selectTab(3);
		return MainTabsPager.fragMusic.getView().findViewById(R.id.listView);
	}

	/**
	 * Lists each group as "name:children", e.g. "Ann Arbor:2" for an artist with two albums.
	 */
	private static List<String> groups(ExpandableListView lv) {
		List<String> groups = new ArrayList<>();
		ExpandableListAdapter a = lv.getExpandableListAdapter();
		for (int g = 0; g < a.getGroupCount(); g++) groups.add(a.getGroup(g) + ":" + a.getChildrenCount(g));
		return groups;
	}

	private static ExpandableListItem child(ExpandableListView lv, int g, int c) {
		return (ExpandableListItem) lv.getExpandableListAdapter().getChild(g, c);
	}

	/** Taps a row of the list, as the user would once its group is open. */
	private static void tap(ExpandableListView lv, int g, int c) {
		// A negative child means the group header itself, and tapping it toggles the group. A
		// child can be tapped only while its group is expanded, so the group is expanded first.
		if (c >= 0) lv.expandGroup(g);
		long packed = c < 0 ? ExpandableListView.getPackedPositionForGroup(g) : ExpandableListView.getPackedPositionForChild(g, c);
		// performItemClick gets the child's row view from the adapter; a header tap passes no
		// view.
		View row = c < 0 ? null : lv.getExpandableListAdapter().getChildView(g, c, false, null, lv);
		// Clicks go by flat position, which counts every visible group and child row.
		lv.performItemClick(row, lv.getFlatListPosition(packed), 0);
	}

	private static void button(int id) {
		MainTabsPager.fragMusic.getView().findViewById(id).performClick();
	}

	@Test
	public void listsByArtistAlbumSongAndPlaylist() {
		startApp();
		ExpandableListView lv = list();
		assertEquals(List.of("Ann Arbor:2", "Bo Diddle:1", "Cy Young:1"), groups(lv));
		// In the artist view each child is an album, and its sub text counts that album's songs.
		assertEquals("2 songs", child(lv, 0, 0).getSubText());
		button(R.id.btByAlbum);
		// Each album opens with a "PLAY ALL SONGS" row, so its child count is one more than its
		// songs: Blue Lake 2+1=3, Quiet Hours 3+1=4.
		assertEquals(4, lv.getExpandableListAdapter().getGroupCount());
		assertEquals("PLAY ALL SONGS", child(lv, 0, 0).getName());
		assertEquals(List.of("Blue Lake:3", "City Nights:3", "Open Road:3", "Quiet Hours:4"), titles(lv));
		button(R.id.btBySongs);
		assertEquals(List.of("All Songs:9"), groups(lv));
		button(R.id.btByPlaylist);
		// Favourites has two songs with one row ahead of them, so Highway is child 1.
		assertEquals(List.of("Favourites:3"), groups(lv));
		assertEquals("Highway", child(lv, 0, 1).getName());

		// The playlist group starts expanded, so one header and three children make four rows.
		// Tapping the header folds it to one row, and tapping again opens it back to four.
		assertEquals(4, lv.getCount());
		tap(lv, 0, -1);
		assertEquals(1, lv.getCount());
		tap(lv, 0, -1);
		assertTrue(lv.isGroupExpanded(0));
		assertEquals(4, lv.getCount());
	}

	@Test
	public void searchListsTheSongsOfAnArtist() {
		startApp();
		ExpandableListView lv = list();
		Menu menu = shadowOf(app.get()).getOptionsMenu();
		// The search view is the action view of the last options menu item.
		SearchView search = (SearchView) menu.findItem(menu.getItem(menu.size() - 1).getItemId()).getActionView();
		search.setQuery("Bo Diddle", true);
		assertEquals(List.of("Search on 'Bo Diddle':2"), groups(lv));
		// The results hold Bo Diddle's two songs, with Gas Station as the first.
		assertEquals("Gas Station", child(lv, 0, 0).getName());
	}

	@Test
	public void aSongAnAlbumOrTheListGoesToTheBoxWithItsCover() throws Exception {
		startBox();
		startApp();
		ExpandableListView lv = list();
		button(R.id.btByAlbum);
		// Child 1 of Blue Lake is its first song, after the PLAY ALL row.
		tap(lv, 0, 1);
		File root = Environment.getExternalStorageDirectory();
		boxPrinted("input type=playlist title=Playlist path=" + new File(root, "RokuRemote/playlist.xml"));
		// Two fetches are expected: the song from Music and its cover from the cache folder under
		// RokuRemote.
		waitFor("the song and its cover", () -> box.log.stream().filter(l -> l.contains("/Music/") || l.contains("/RokuRemote/cache/")).count() == 2);
		assertTrue(box.log.toString(), box.log.stream().allMatch(l -> !l.startsWith("fetched") || l.contains(" -> 200, ")));
		assertTrue(box.log.toString(), box.log.stream().anyMatch(l -> l.contains("Blue+Lake/Morning+Swim.mp3 -> 200")));
		assertEquals("Blue Lake's own cover, red", 0xffff0000, fetchedCoverColour());

		box.log.clear();
		tap(lv, 2, 0);	// PLAY ALL SONGS of Open Road
		// Open Road has two songs, each fetched with a cover, which makes four lines.
		waitFor("the album's songs and covers", () -> box.log.stream().filter(l -> l.contains(".mp3 -> 200") || l.contains("/RokuRemote/cache/")).count() == 4);
		assertTrue(box.log.toString(), box.log.stream().filter(l -> l.contains(".mp3 -> 200")).allMatch(l -> l.contains("/Open+Road/")));
		// Open Road has no folder.jpg, so its cached cover is the placeholder.
		assertEquals("the grey no-album-art placeholder", 0xff666666, fetchedCoverColour());

		button(R.id.btShuffle);
		// The Shuffle button stores its state in the "Shuffle" preference.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app.get()).getBoolean("Shuffle", false));
		box.log.clear();
		button(R.id.btPlayAll);
		// Play All sends the whole library, all nine songs.
		waitFor("every song, shuffled", () -> box.log.stream().filter(l -> l.contains(".mp3 -> 200")).count() == 9);
	}

	@Test
	public void playAllFindsAnAlbumPastTheFirst200Rows() throws Exception {
		// Two hundred more songs on Ann Arbor's "Big Band" sort ahead of Open Road, so Open Road's
		// rows lie past the first 200 in the library.
		for (int i = 1; i <= 200; i++) storageFile("Music/Ann Arbor/Big Band/Take " + i + ".mp3", mp3("Take " + i, "Ann Arbor", "Big Band", i), 0);
		startBox();
		startApp();
		ExpandableListView lv = list();
		button(R.id.btByAlbum);
		// Albums sort by name, so Big Band, Blue Lake and City Nights put Open Road at group 3.
		assertEquals("Open Road:3", titles(lv).get(3));
		tap(lv, 3, 0);
		waitFor("the album's songs", () -> box.log.stream().filter(l -> l.contains(".mp3 -> 200")).count() == 2);
		// Only the two Open Road songs may be fetched, and none of the Big Band takes.
		assertTrue(box.log.toString(), box.log.stream().filter(l -> l.contains(".mp3 -> 200")).allMatch(l -> l.contains("/Open+Road/")));
	}

	@Test
	public void theFastScrollerGoesToALettersFirstGroup() throws Exception {
		storageFile("Music/Al Green/Soul/Love.mp3", mp3("Love", "Al Green", "Soul", 1), 0);
		startApp();
		ExpandableListView lv = list();
		// Al Green joins the A section, ahead of Ann Arbor.
		assertEquals(List.of("Al Green:1", "Ann Arbor:2", "Bo Diddle:1", "Cy Young:1"), groups(lv));
		SectionIndexer index = (SectionIndexer) lv.getExpandableListAdapter();
		assertEquals(List.of("A", "B", "C"), List.of(index.getSections()));
		// With A holding groups 0 and 1, section 1 (B) starts at Bo Diddle in group 2. Positions
		// are flat list positions, and the reverse lookup maps that row back to section 1.
		int bo = lv.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(2));
		assertEquals(bo, index.getPositionForSection(1));
		assertEquals(1, index.getSectionForPosition(bo));
	}

	/** The colour in the middle of the last cover that the box fetched, read from its file. */
	private int fetchedCoverColour() throws IOException {
		// The last log line for the cache folder is the latest cover; get() throws if no cover has
		// been fetched yet.
		String fetched = box.log.stream().filter(l -> l.contains("/RokuRemote/cache/")).reduce((a, b) -> b).get();
		// The cover's path on disk is cut from the log line between ":8080" and " -> ", so the
		// line must hold both.
		BufferedImage cover = ImageIO.read(new File(fetched.substring(fetched.indexOf(":8080") + 5, fetched.indexOf(" -> "))));
		return cover.getRGB(cover.getWidth() / 2, cover.getHeight() / 2);
	}

	/** Long-presses a song and picks a context menu item. */
	private void longPress(ExpandableListView lv, int g, int c, String item) {
		// The group is expanded, the child selected and the main looper idled for 100 ms, so the
		// row has a view before its context menu opens.
		lv.expandGroup(g);
		lv.setSelectedChild(g, c, true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		int flat = lv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
		// getChildAt counts only the rows on screen, so the flat position is made relative to the
		// first visible one.
		lv.showContextMenuForChild(lv.getChildAt(flat - lv.getFirstVisiblePosition()));
		pickFromMenu(item);
	}

	/** Adds the song to a playlist through PlaylistPicker: the new one, named so, or an existing one. */
	private void addToPlaylist(ExpandableListView lv, int g, int c, String playlist, boolean isNew) {
		longPress(lv, g, c, "Add to Playlist");
		// The menu item starts PlaylistPicker for a result; its intent is taken here and used to
		// build the picker.
		ShadowActivity.IntentForResult pick = shadowOf(app.get()).getNextStartedActivityForResult();
		PlaylistPicker picker = Robolectric.buildActivity(PlaylistPicker.class, pick.intent).setup().get();
		for (int i = 0; i < picker.getListAdapter().getCount(); i++) {
			// Picks the row by its text; "(Add To New Playlist)" opens a name dialog once the
			// result comes back.
			if (picker.getListAdapter().getItem(i).equals(isNew ? "(Add To New Playlist)" : playlist)) {
				picker.getListView().performItemClick(null, i, i);
			}
		}
		// The picker's result intent is handed back to the main activity, as if the picker had
		// finished.
		shadowOf(app.get()).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		if (isNew) {
			AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) shadowOf(name).getView()).setText(playlist);
			name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Idling lets the work after OK run on the main looper, so the toast is there to read.
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("Added to playlist: " + playlist, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void songsAreAddedToAndRemovedFromPlaylists() {
		startApp();
		ExpandableListView lv = list();
		button(R.id.btBySongs);
		// In the song view All Songs is sorted by title, so child 0 is Dawn and child 1 is Dusk.
		addToPlaylist(lv, 0, 0, "Road", true);
		addToPlaylist(lv, 0, 1, "Road", false);
		button(R.id.btByPlaylist);
		// Road holds its first row and the two songs, so it counts 3.
		assertEquals(List.of("Favourites:3", "Road:3"), groups(lv));
		assertEquals("Dawn", child(lv, 1, 1).getName());
		assertEquals("Dusk", child(lv, 1, 2).getName());

		longPress(lv, 1, 2, "Remove From Playlist");
		assertEquals("Removed Dusk from Playlist", ShadowToast.getTextOfLatestToast());
		// The playlist view is opened again so that the group counts are reloaded after the
		// removal.
		button(R.id.btByPlaylist);
		assertEquals(List.of("Favourites:3", "Road:2"), groups(lv));
	}

	@Test
	public void backLeavesAnAlbumForTheArtistsThenTheApp() {
		startApp();
		ExpandableListView lv = list();
		button(R.id.btByArtist);	// the artist list again, from itself
		app.get().onBackPressed();	// on the artist list: the main screen's first Back
		assertEquals(app.get().getString(R.string.press_back_again), ShadowToast.getTextOfLatestToast());
		tap(lv, 0, 0);	// Ann Arbor's Blue Lake
		assertEquals("Morning Swim", child(lv, 0, 1).getName());
		// Back on an album returns to the artist groups instead of leaving the app.
		app.get().onBackPressed();
		assertEquals(List.of("Ann Arbor:2", "Bo Diddle:1", "Cy Young:1"), groups(lv));
		assertTrue(!app.get().isFinishing());
		// The earlier Back on the artist list still counts as the first press, so this one
		// finishes the app.
		app.get().onBackPressed();
		assertTrue(app.get().isFinishing());
	}

	/**
	 * Lists each group by the group title its first child carries, with the child count, e.g.
	 * "Blue Lake:3".
	 */
	private static List<String> titles(ExpandableListView lv) {
		List<String> titles = new ArrayList<>();
		for (int g = 0; g < lv.getExpandableListAdapter().getGroupCount(); g++) {
			titles.add(child(lv, g, 0).getGroupTitle() + ":" + lv.getExpandableListAdapter().getChildrenCount(g));
		}
		return titles;
	}
}
