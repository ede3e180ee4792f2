/*
 * Base for app tests under Robolectric. Each test starts from a fresh phone setup. Afterwards the
 * app is destroyed, the phone setup is torn down, queued main-thread work is run and the test box
 * is stopped. Helpers start the app, place files in external storage, drive tabs and menus, and
 * poll for conditions while both the main looper and the app's background threads make progress.
 */
package com.welnofen.rokujuice;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.view.MenuItem;

import box.RokuBox;
import host.Phone;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Runs each test on the phone stand-in; waitFor lets the app's threads and main looper work. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	@Before
	public void setUpPhone() {
		Phone.setUp();
		// As in a new process: the app's one Roku client is made again from the settings.
		JuiceFragment.rokuHTTP = null;
	}

	@After
	public void tearDownPhone() {
		if (app != null) app.destroy();
		Phone.tearDown();
		// Runs whatever the teardown posted to the main looper before the box stops.
		shadowOf(Looper.getMainLooper()).idle();
		if (box != null) box.stop();
	}

	static final byte[] PNG = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC", 0);
	/**
	 * One day in milliseconds: 24 x 3600 x 1000 = 86,400,000, and the L makes the product long.
	 */
	static final long DAY = 24 * 3600 * 1000L;

	RokuBox box;
	ActivityController<MainRoku> app;

	/** Starts the app from its launcher. */
	MainRoku startApp() {
		return startApp(null);
	}

	/** Starts the app with this intent, as another app or the launcher would. */
	MainRoku startApp(Intent intent) {
		app = Robolectric.buildActivity(MainRoku.class, intent).setup();
		return app.get();
	}

	/** A file in the phone's storage folder, last changed the given time ago. */
	static File storageFile(String path, byte[] data, long age) throws IOException {
		File f = new File(Environment.getExternalStorageDirectory(), path);
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(data);
		}
		// An age of 2 * DAY sets the file's change time to two days before now.
		f.setLastModified(System.currentTimeMillis() - age);
		return f;
	}

	/** Shows this tab of the main screen and lets it lay out. */
	void selectTab(int position) {
		app.get().getSupportActionBar().setSelectedNavigationItem(position);
		// Advancing the paused main looper by 100 ms runs the layout and the work posted for the
		// new tab.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Picks an item of the context menu on screen. */
	static void pickFromMenu(String item) {
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
			// Every item with this title is clicked, not only the first one.
			if (((MenuItem) menu.getListView().getAdapter().getItem(i)).getTitle().equals(item)) shadowOf(menu).clickOnItem(i);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	static boolean webServiceListening() {
		// A connection to the app's server port on loopback is accepted only while the service is
		// listening.
		try (Socket s = new Socket("127.0.0.1", DeviceManager.DEVICE_PORT_JUICE_CLIENT)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Starts the TV box stand-in as the phone's network would have it. */
	RokuBox startBox() throws IOException {
		box = RokuBox.start(Phone.BOX_PORT, Phone.BOX_DISCOVERY_ADDRESS, new File("stubs/box/channels.txt"));
		return box;
	}

	/** Waits until the box stand-in has printed this line. */
	void boxPrinted(String line) {
		waitFor("the box to print '" + line + "' (it printed " + box.log + ")", () -> box.log.contains(line));
	}

	static void waitFor(String what, BooleanSupplier condition) {
		// Polls for up to 15 seconds of real time. Each round advances the main looper's clock by
		// 50 ms so that posted work and timers run, then sleeps 20 ms so background threads can
		// answer. An interrupt stops the wait, and the test then fails.
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));	// the app's timers run too
			if (condition.getAsBoolean()) return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				break;
			}
		}
		fail("timed out waiting for " + what);
	}
}
