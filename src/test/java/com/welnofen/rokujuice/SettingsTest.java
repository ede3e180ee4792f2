/*
 * Drives the settings side of the app through Robolectric as a user would. A click starts an
 * activity, and the test takes the started intent from the shadow and builds that activity from it
 * with setup(). It then acts on that activity and hands any result back to the main screen with
 * receiveResult. Checks land on preferences, on the Home tab's device label reached through the
 * static MainTabsPager.fragSettings, or on lines the box prints.
 */
package com.welnofen.rokujuice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The Home tab, the Settings screen and the device list. */
public class SettingsTest extends AppTest {

	@Test
	public void anAddressAndPortTypedInSettingsTakeTheRemoteToTheBox() throws Exception {
		startBox();
		MainRoku main = startApp();
		shadowOf(main).clickMenuItem(R.id.menu_settings);
		// The main screen is paused while the settings screen runs and resumed after it finishes,
		// the order a real switch between the two would give it.
		app.pause();
		Preference settings = Robolectric.buildActivity(Preference.class, shadowOf(main).getNextStartedActivity()).setup().get();
		type(settings, "IP_Address", "127.0.0.1");
		type(settings, "IP_Port", "8060");
		settings.finish();
		app.resume();

		shadowOf(main).clickMenuItem(R.id.menu_remote);
		RemoteActivity remote = Robolectric.buildActivity(RemoteActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		remote.findViewById(R.id.btHome).performClick();
		// RokuBox prints the command and key of each POST /keypress, so this line shows the remote
		// reached the address and port typed above.
		boxPrinted("keypress Home");
	}

	/** Opens the preference's dialog, types the text and presses OK, as a user does. */
	private static void type(Preference settings, String key, String text) {
		PreferenceScreen screen = settings.getPreferenceScreen();
		EditTextPreference pref = (EditTextPreference) settings.findPreference(key);
		// A preference's dialog opens only by clicking its row, so the loop looks for the row the
		// root adapter holds for pref and clicks that one; if no row matched, no dialog would open
		// and the lines below would fail.
		for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
			if (screen.getRootAdapter().getItem(i) == pref) screen.onItemClick(settings.getListView(), null, i, i);
		}
		// The text is set before OK because pressing OK is what stores the edit box's text under
		// the key.
		pref.getEditText().setText(text);
		((AlertDialog) pref.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Running the main looper's queued work lets anything posted by the click finish before
		// the next step.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theDeviceListFindsAddsRenamesForgetsAndSelectsBoxes() throws Exception {
		startBox();
		MainRoku main = startApp();
		MainTabsPager.fragSettings.getView().findViewById(R.id.btPickDevice).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		DeviceList list = Robolectric.buildActivity(DeviceList.class, pick.intent).setup().get();
		// The list is filled after the box's SSDP answer arrives, so the count goes through
		// waitFor; rows gives -1 until an adapter exists, and the one row is the box started
		// above.
		waitFor("discovery", () -> rows(list) == 1);
		assertEquals("Unknown 1 (127.0.0.1)", label(list, 0));

		addDevice(list, "127.0.0.9");
		waitFor("the added device", () -> rows(list) == 2);
		// A device added by hand has no number in its label, unlike the discovered "Unknown 1".
		assertEquals("Unknown (127.0.0.9)", label(list, 1));
		addDevice(list, "abc");
		assertEquals("Invalid IP Address", ShadowToast.getTextOfLatestToast());

		row(list, 1).findViewById(R.id.btRename).performClick();
		// The rename dialog's custom view is the edit box itself, hence the cast of getView.
		AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(rename).getView()).setText("Den");
		rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The check goes through waitFor because the new label shows only once the list is
		// rebuilt.
		waitFor("the new name", () -> rows(list) == 2 && label(list, 1).equals("Den (127.0.0.9)"));
		row(list, 1).findViewById(R.id.btForget).performClick();
		waitFor("the device to be forgotten", () -> rows(list) == 1);

		row(list, 0).findViewById(R.id.btSelect).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		// Robolectric does not carry the result from DeviceList to the main screen, so the test
		// hands the result intent over itself.
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(list).getResultIntent());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
		assertEquals("127.0.0.1", prefs.getString("IP_Address", null));
		assertEquals("8060", prefs.getString("IP_Port", null));
		// The stored id is RokuBox.SERIAL in lower case, the value carried in the USN line of the
		// box's SSDP reply.
		assertEquals("standin0001", prefs.getString("RokuID", null));
		assertEquals("Unknown 1 (127.0.0.1:8060)", ((TextView) MainTabsPager.fragSettings.getView().findViewById(R.id.tvDevice)).getText());
	}

	@Test
	public void afterTheScreenIsMadeAgainAChosenDeviceShowsOnTheHomeTab() {
		DBAdapter db = new DBAdapter(startApp()).open();
		db.insertDevice("Den", "den0001", "127.0.0.1", "8061", "roku");
		db.close();
		// recreate destroys the main activity and builds a new one as a rotation would; after
		// idling, app.get() is the new instance, and the first MainRoku would be stale.
		app.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		MainRoku main = app.get();
		main.findViewById(R.id.btPickDevice).performClick();
		Intent selected = new Intent().putExtra("FUNCTION", "SELECTED").putExtra("DEVICEID", "den0001");
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, selected);
		assertEquals("Den (127.0.0.1:8061)", ((TextView) main.findViewById(R.id.tvDevice)).getText());
	}

	@Test
	public void scanReportsTheHostsOnThePhonesSubnet() throws Exception {
		MainRoku main = startApp();
		MainTabsPager.fragSettings.getView().findViewById(R.id.btPickDevice).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		DeviceList list = Robolectric.buildActivity(DeviceList.class, pick.intent).setup().get();
		list.findViewById(R.id.btAddDevice).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btScan).performClick();
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(list).getResultIntent());
		waitFor("the scan report", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		String report = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(report, report.contains("range = ") && report.contains("127.0.0.1(localhost) possible"));
	}

	@Test
	public void aSharedPhotoIsSentToTheBox() throws Exception {
		startBox();
		// The address is stored before the app starts, so the share goes out without choosing a
		// device.
		PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit().putString("IP_Address", "127.0.0.1").commit();
		storageFile("DCIM/Camera/beach.png", PNG, 0);
		Cursor c = org.robolectric.RuntimeEnvironment.getApplication().getContentResolver()
				.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { "_id" }, null, null, null);
		c.moveToFirst();
		Uri photo = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getString(0));
		c.close();
		Intent share = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, photo);
		MainRoku main = startApp(share);
		// RokuBox prints type, title and path of each POST /input; the path is the playlist the
		// phone writes under external storage.
		boxPrinted("input type=slideshow title=Share path=" + new java.io.File(android.os.Environment.getExternalStorageDirectory(), "RokuRemote/slideshow.xml"));
		// The box's fetch logs "fetched <url> -> <status>, <n> bytes", so this finds the photo
		// fetched from the phone with status 200.
		waitFor("the box to fetch the photo", () -> box.log.stream().anyMatch(l -> l.contains("DCIM/Camera/beach.png -> 200")));
		waitFor("the app to close", main::isFinishing);
		assertEquals("Sent to Roku", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theServiceButtonsStopAndStartTheWebService() {
		startApp();
		assertTrue(webServiceListening());
		View home = MainTabsPager.fragSettings.getView();
		home.findViewById(R.id.btStopService).performClick();
		waitFor("the service to stop", () -> !webServiceListening());
		home.findViewById(R.id.btStartService).performClick();
		waitFor("the service to start", AppTest::webServiceListening);
	}

	@Test
	public void theTextDialogOpensOnTheTextItIsGiven() {
		final List<String> typed = new ArrayList<>();
		EditTextDialog dialog = new EditTextDialog(startApp(), "Rename", "", "Den", new EditTextDialog.ReadyListener() {
			public void ready(String text) { typed.add(text); }
			public void readysearch(String text) { }
			public void scan(String text) { }
		}, EditTextDialog.FUNCTION_SIMPLE);
		dialog.show();
		dialog.findViewById(R.id.btOK).performClick();
		// Pressing OK without editing reports the initial text unchanged through ready.
		assertEquals(List.of("Den"), typed);
	}

	private static int rows(DeviceList list) {
		return list.getListAdapter() == null ? -1 : list.getListAdapter().getCount();
	}

	private static View row(DeviceList list, int i) {
		return list.getListAdapter().getView(i, null, list.getListView());
	}

	private static String label(DeviceList list, int i) {
		return ((TextView) row(list, i).findViewById(R.id.label)).getText().toString();
	}

	private static void addDevice(DeviceList list, String address) {
		list.findViewById(R.id.btAddDevice).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.etText)).setText(address);
		dialog.findViewById(R.id.btOK).performClick();
	}
}
