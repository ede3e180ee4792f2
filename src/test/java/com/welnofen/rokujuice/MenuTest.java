/*
 * Drives the main menu, Back and the broadcast file through MainRoku, and reads what each one
 * shows or starts. Menu items are tapped on the activity's shadow, and the intent they start is
 * taken back with getNextStartedActivity, so each helper consumes exactly one started activity.
 * Work that runs off the main thread, such as a failed key press or the file watcher, is awaited
 * with waitFor before anything is checked.
 */
package com.welnofen.rokujuice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.HandlerThread;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Window;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The main menu, Back and the broadcast file. */
public class MenuTest extends AppTest {

	/**
	 * Opens the log screen from the menu, reads its message and closes it with OK, so it can be
	 * called again later in the same test.
	 */
	private String logShown(MainRoku main) {
		shadowOf(main).clickMenuItem(R.id.menu_view_log);
		LogFileActivity log = Robolectric.buildActivity(LogFileActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		String text = ((TextView) log.findViewById(R.id.tvMessage)).getText().toString();
		log.findViewById(R.id.btOK).performClick();
		assertTrue(log.isFinishing());
		return text;
	}

	private Intent reportProblem(MainRoku main) {
		shadowOf(main).clickMenuItem(R.id.menu_report_problem);
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the mail intent, so the subject, body and attachment sit on the inner
		// intent.
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void theLogAndAProblemReportHoldWhatAFailedKeyWrote() {
		MainRoku main = startApp();
		// Before anything fails there is no log file, so the screen shows "(empty)" and the report
		// carries no attachment.
		assertEquals("(empty)", logShown(main));
		assertNull(reportProblem(main).getParcelableExtra(Intent.EXTRA_STREAM));

		// No box answers on this address, so the key press fails and is logged.
		new RokuHTTP("127.0.0.1", "8069", main).SendKeyPress("Home", null);
		// The log is named by day, so its name is read from FileUtil rather than written out here.
		String log = new FileUtil().getDailyLogFileName();
		// The key press is sent off the main thread, so the test waits until the log file appears.
		waitFor("the log", () -> new File(log).exists());
		// logShown runs twice here, and each run opens and closes a fresh log screen.
		assertTrue(logShown(main).contains("HTTPIntentService Error: HTTPIntentService: ") && logShown(main).contains("keypress/Home"));

		Intent mail = reportProblem(main);
		assertEquals("Juice Problem Report", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(body, body.contains("Device Info: Brand: ") && body.contains("App version 1.0 (1)") && body.endsWith("Full Version - Google Play Store"));
		// The attachment is that same daily log, given as a file URI.
		assertEquals(Uri.parse("file://" + log), mail.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void helpAndRemoteOpenTheirScreens() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("IP_Address", "127.0.0.5").commit();
		MainRoku main = startApp();
		shadowOf(main).clickMenuItem(R.id.menu_help);
		Intent help = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		assertEquals("http://help.example/juicehelp", help.getDataString());
		shadowOf(main).clickMenuItem(R.id.menu_remote);
		Intent remote = shadowOf(main).getNextStartedActivity();
		assertEquals(RemoteActivity.class.getName(), remote.getComponent().getClassName());
		assertEquals("127.0.0.5", remote.getStringExtra("ROKU_IP_ADDRESS"));
		assertEquals("8060", remote.getStringExtra("ROKU_IP_PORT"));
		assertEquals("127.0.0.1", remote.getStringExtra("PHONE_IP_ADDRESS"));
		assertEquals(8080, remote.getIntExtra("PHONE_PORT", 0));
	}

	@Test
	public void refreshRelistsWhatChangedInTheMediaStore() throws Exception {
		storageFile("Camera/one.png", PNG, 0);
		storageFile("Movies/one.mp4", "video".getBytes(), 0);
		storageFile("Music/one.mp3", MusicTest.mp3("One", "Solo", "First", 1), 0);
		MainRoku main = startApp();
		// Photos and Videos show a grid and Music shows a list; tabs 1 to 3 index these arrays at
		// tab - 1.
		int[] ids = { R.id.gridView, R.id.gridView, R.id.listView };
		String[] added = { "Camera/two.png", "Movies/two.mp4", "Music/two.mp3" };
		for (int tab = 1; tab <= 3; tab++) {
			selectTab(tab);
			android.support.v4.app.Fragment f = tab == 1 ? MainTabsPager.fragPhoto : tab == 2 ? MainTabsPager.fragVideo : MainTabsPager.fragMusic;
			// The new file is stored after the tab has loaded, so the row count grows only once
			// Refresh reloads from the media store.
			storageFile(added[tab - 1], tab == 3 ? MusicTest.mp3("Two", "Duo", "Second", 1) : PNG, 0);
			int before = count(f, ids[tab - 1]);
			main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(main).getOptionsMenu().findItem(R.id.action_refresh_list));
			assertEquals(added[tab - 1], before + 1, count(f, ids[tab - 1]));
		}
	}

	/**
	 * Counts the rows of the fragment's grid or list through its adapter.
	 */
	private static int count(android.support.v4.app.Fragment f, int id) {
		return ((android.widget.AdapterView<?>) f.getView().findViewById(id)).getAdapter().getCount();
	}

	@Test
	public void twoBacksLeaveAndOneDoesNot() {
		MainRoku main = startApp();
		main.onBackPressed();
		assertEquals(main.getString(R.string.press_back_again), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		// Four idle seconds let the first Back's window lapse, so the next Back only shows the
		// toast again, and the third, right after it, finishes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		main.onBackPressed();
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void theBroadcastFileShowsItsText() throws Exception {
		startApp();
		// Writing the broadcast file is enough: the app's file observer notices it and shows its
		// text in a dialog.
		new FileUtil().writeBroadcastFile("New channels tonight");
		waitFor("the message", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("New channels tonight", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// The watcher's thread is taken before destroy, which must stop that thread within five
		// seconds.
		HandlerThread watcher = app.get().fileOb.uiThread;
		app.destroy();
		app = null;
		watcher.join(5000);
		assertFalse(watcher.isAlive());
	}
}
