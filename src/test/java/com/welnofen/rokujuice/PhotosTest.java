/*
 * Fills storage with dated photos and videos in two folders each, then drives the Photos and
 * Videos tabs: filters, sort, folder choice, sending to the box, and the rotate and delete screens
 * reached by long-press. Before each test media() stores the files; each test then starts the app
 * and selects a tab, whose grid is read row by row through its adapter. Choices in the sort and
 * folder dialogs are made on the latest AlertDialog. What is sent is checked in the box's fetch
 * log and in the XML the app wrote under RokuRemote.
 */
package com.welnofen.rokujuice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The Photos and Videos tabs, and the rotate screen. */
public class PhotosTest extends AppTest {

	@Before
	public void media() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("IP_Address", "127.0.0.1").commit();
		// The last argument dates the file back by that span, so Camera's three photos are 0, 3
		// and 60 days old for the Today and This Week filters.
		storageFile("Camera/c_today.png", PNG, 0);
		storageFile("Camera/b_week.png", PNG, 3 * DAY);
		storageFile("Camera/a_old.png", PNG, 60 * DAY);
		storageFile("Trip/beach.png", PNG, 10 * DAY);
		storageFile("Trip/hill.png", PNG, 11 * DAY);
		// Movies holds two MP4 clips, and Trip holds an AVI and a 3GP, which the Videos tab treats
		// differently.
		storageFile("Movies/clip1.mp4", "video".getBytes(), DAY);
		storageFile("Movies/clip2.mp4", "video".getBytes(), 2 * DAY);
		storageFile("Trip/old.avi", "video".getBytes(), 3 * DAY);
		storageFile("Trip/walk.3gp", "video".getBytes(), 4 * DAY);
	}

	/**
	 * Tab 1 is Photos and tab 2 is Videos; the fragment is read from MainTabsPager after the tab
	 * is selected.
	 */
	private Fragment tab(int position) {
		selectTab(position);
		return position == 1 ? MainTabsPager.fragPhoto : MainTabsPager.fragVideo;
	}

	private static GridView grid(Fragment f) {
		return f.getView().findViewById(R.id.gridView);
	}

	private static List<String> names(Fragment f) {
		List<String> names = new ArrayList<>();
		GridView grid = grid(f);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// Each row's label is read from a new view built by the adapter, so rows off screen
			// are named too.
			names.add(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.label)).getText().toString());
		}
		return names;
	}

	private static void click(Fragment f, int id) {
		f.getView().findViewById(id).performClick();
	}

	/**
	 * Items count from 0 in the latest dialog's list.
	 */
	private static void choose(int item) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(item);
	}

	private static String sent(String file) throws Exception {
		return new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "RokuRemote/" + file).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void filtersSortsAndKeepsTheChosenFolder() {
		startApp();
		Fragment photos = tab(1);
		// The default order is newest first.
		assertEquals(List.of("c_today.png", "b_week.png", "a_old.png"), names(photos));
		click(photos, R.id.btToday);
		// Today keeps only the file dated 0 days back. This Week adds the one 3 days back, and the
		// one 60 days back stays out.
		assertEquals(1, grid(photos).getAdapter().getCount());
		click(photos, R.id.btThisWeek);
		assertEquals(2, grid(photos).getAdapter().getCount());
		click(photos, R.id.btAll);
		click(photos, R.id.btSort);
		choose(1);
		assertEquals(List.of("a_old.png", "b_week.png", "c_today.png"), names(photos));

		click(photos, R.id.btFolder);
		// Folder item 1 is Trip, whose two photos replace Camera's.
		choose(1);
		assertEquals(List.of("beach.png", "hill.png"), names(photos));
		assertEquals("Folder: Trip", ((TextView) photos.getView().findViewById(R.id.tvFolder)).getText().toString());
		app.destroy();
		startApp();
		// After a restart the Photos tab still shows Trip, while Videos keeps its own folder,
		// Movies.
		assertEquals(List.of("beach.png", "hill.png"), names(tab(1)));
		assertEquals(List.of("clip1.mp4", "clip2.mp4"), names(tab(2)));
	}

	@Test
	public void aTappedPhotoOrTheTickedOnesGoToTheBox() throws Exception {
		startBox();
		startApp();
		Fragment photos = tab(1);
		// Position 1 in the default order is b_week.png.
		grid(photos).performItemClick(null, 1, 1);
		boxPrinted("input type=slideshow title=Slideshow path=" + new File(Environment.getExternalStorageDirectory(), "RokuRemote/slideshow.xml"));
		// A fetch log line ends with the path, the status and the size, so it is matched by its
		// ending.
		waitFor("the photo", () -> box.log.stream().anyMatch(l -> l.endsWith("Camera/b_week.png -> 200, 69 bytes")));
		waitFor("the message", () -> "Sent to Roku".equals(ShadowToast.getTextOfLatestToast()));

		// Select mode gives each row a checkbox in its ViewHolder; ticking rows 0 and 2 picks
		// c_today and a_old.
		click(photos, R.id.btSelect);
		GridView grid = grid(photos);
		((PhotoFragment.ViewHolder) grid.getAdapter().getView(0, null, grid).getTag()).checkbox.performClick();
		((PhotoFragment.ViewHolder) grid.getAdapter().getView(2, null, grid).getTag()).checkbox.performClick();
		box.log.clear();
		click(photos, R.id.btPlayAll);
		// each photo is fetched twice, as the track's location and as its image
		waitFor("the ticked photos", () -> box.log.stream().filter(l -> l.endsWith(".png -> 200, 69 bytes")).count() == 4);
		// Only the ticked photos are sent, and each is fetched twice.
		assertEquals(2, box.log.stream().filter(l -> l.endsWith("c_today.png -> 200, 69 bytes")).count());
		assertEquals(2, box.log.stream().filter(l -> l.endsWith("a_old.png -> 200, 69 bytes")).count());
	}

	/** Long-presses the photo at this position and picks a context menu item. */
	private void longPress(Fragment photos, int position, String item) {
		// Idling first lets the grid lay out its child views.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		GridView grid = grid(photos);
		// The position is used as a child index, which holds while the grid is scrolled to its
		// top.
		grid.showContextMenuForChild(grid.getChildAt(position));
		pickFromMenu(item);
	}

	@Test
	public void rotateAndDeleteFromTheLongPressMenu() throws Exception {
		startApp();
		Fragment photos = tab(1);
		longPress(photos, 1, "Rotate");
		ShadowActivity.IntentForResult rotate = shadowOf(app.get()).getNextStartedActivityForResult();
		RotateActivity screen = Robolectric.buildActivity(RotateActivity.class, rotate.intent).setup().get();
		// OK ends the rotate screen with RESULT_OK, and that result is fed back to the main
		// activity.
		screen.findViewById(R.id.btOK).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		shadowOf(app.get()).receiveResult(rotate.intent, Activity.RESULT_OK, null);
		grid(photos).performItemClick(null, 1, 1);
		assertTrue(sent("slideshow.xml").contains("b_week.png</location>"));
		// The rotation is written into the slideshow as an orientation of 90.
		assertTrue(sent("slideshow.xml").contains("<orientation>90</orientation>"));

		longPress(photos, 1, "Delete");
		// Delete removes the photo from the grid and its file from storage.
		assertEquals(List.of("c_today.png", "a_old.png"), names(photos));
		assertFalse(new File(Environment.getExternalStorageDirectory(), "Camera/b_week.png").exists());
	}

	/** Decoding as a phone does, so that a missing file gives no picture. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aPhotoRemovedByAnotherAppCannotBeRotated() {
		startApp();
		Fragment photos = tab(1);
		File old = new File(Environment.getExternalStorageDirectory(), "Camera/a_old.png");
		// The file is deleted after the grid has listed it, so the grid still offers it.
		old.delete();
		longPress(photos, 2, "Rotate");
		RotateActivity gone = Robolectric.buildActivity(RotateActivity.class, shadowOf(app.get()).getNextStartedActivityForResult().intent).setup().get();
		// The rotate screen names the missing file in a toast and finishes at once.
		assertEquals("Can't find image: " + old, ShadowToast.getTextOfLatestToast());
		assertTrue(gone.isFinishing());
	}

	@Test
	public void aTappedVideoGoesToTheBoxWithAWarningForAvi() throws Exception {
		startBox();
		startApp();
		Fragment videos = tab(2);
		// Position 0 in Movies is clip1.mp4, which is one day old.
		grid(videos).performItemClick(null, 0, 0);
		boxPrinted("input type=videolist title=Videolist path=" + new File(Environment.getExternalStorageDirectory(), "RokuRemote/videolist.xml"));
		waitFor("the video", () -> box.log.stream().anyMatch(l -> l.endsWith("Movies/clip1.mp4 -> 200, 5 bytes")));
		click(videos, R.id.btFolder);
		// Folder item 1 is Trip here too, and its first video is old.avi.
		choose(1);
		grid(videos).performItemClick(null, 0, 0);
		// The AVI is still sent, but with this warning.
		waitFor("the warning", () -> "Warning: AVI formatted videos are not supported by Roku".equals(ShadowToast.getTextOfLatestToast()));
		grid(videos).performItemClick(null, 1, 1);
		assertTrue(sent("videolist.xml"), sent("videolist.xml").contains("walk.3gp</location>"));
		// The 3GP is sent with its format given as mp4.
		assertTrue(sent("videolist.xml"), sent("videolist.xml").contains("<format>mp4</format>"));
	}

	@Test
	public void withoutStorageThePhotosTabSaysSo() {
		// Storage is marked removed before the app starts, so the first visit to the tab shows the
		// SD card dialog.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		startApp();
		tab(1);
		assertEquals("This app requires access to an SD Card but can't access it. Is your device mounted as a drive?",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
}
