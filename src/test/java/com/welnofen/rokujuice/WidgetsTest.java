/*
 * Checks the two home-screen widgets by placing each with Robolectric's widget manager shadow,
 * clicking its buttons and matching the lines the box prints. The widgets hold the device address
 * and their connection in static fields, so several tests clear those between taps and check that
 * the stored preferences still bring the next tap to the box. A second RokuBox on another port
 * shows that a newly selected device takes over.
 */
package com.welnofen.rokujuice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import box.RokuBox;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The two home-screen widgets, placed by Robolectric's widget host. */
public class WidgetsTest extends AppTest {

	/**
	 * createWidget places the provider's widget with the given layout and getViewFor returns its
	 * views, so clicks on them run the widget's own button handling.
	 */
	private View place(Class<? extends AppWidgetProvider> widget, int layout) {
		ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
		return host.getViewFor(host.createWidget(widget, layout));
	}

	private void press(View widget, int button) {
		widget.findViewById(button).performClick();
	}

	/**
	 * Stores the address, port and name the widgets read for the device.
	 */
	private void selectDevice() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("IP_Address", "127.0.0.1").putString("IP_Port", "8060").putString("Name", "Living room").commit();
	}

	@Test
	public void theFourByOneWidgetsButtonsReachTheBox() throws Exception {
		startBox();
		selectDevice();
		View widget = place(JuiceWidget.class, R.layout.widget_4x1);
		int[] buttons = { R.id.btPlayPause, R.id.btHome, R.id.btRew, R.id.btFF, R.id.btSelect };
		String[] keys = { "Play", "Home", "Rev", "Fwd", "Select" };
		for (int i = 0; i < buttons.length; i++) {
			press(widget, buttons[i]);
			boxPrinted("keypress " + keys[i]);
		}
		// Arrow buttons send a keydown and then a keyup instead of a keypress, so each gives two
		// lines.
		int[] arrows = { R.id.btLeft, R.id.btRight, R.id.btUp, R.id.btDown };
		String[] directions = { "Left", "Right", "Up", "Down" };
		for (int i = 0; i < arrows.length; i++) {
			press(widget, arrows[i]);
			boxPrinted("keydown " + directions[i]);
			boxPrinted("keyup " + directions[i]);
		}
		press(widget, R.id.btRoku);
		// The Roku button opens the main tabs activity instead of sending a key.
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MainTabsPager.class.getName(), opened.getComponent().getClassName());
	}

	@Test
	public void theRemoteWidgetSendsKeysListsChannelsAndTypesASearch() throws Exception {
		startBox();
		selectDevice();
		View widget = place(JuiceWidget2.class, R.layout.remote_widget);
		int[] buttons = { R.id.btPausePlay, R.id.btHome, R.id.btRewind, R.id.btFastForward, R.id.btSelect, R.id.btBack, R.id.btReplay, R.id.btInfo };
		String[] keys = { "Play", "Home", "Rev", "Fwd", "Select", "Back", "InstantReplay", "Info" };
		for (int i = 0; i < buttons.length; i++) {
			press(widget, buttons[i]);
			boxPrinted("keypress " + keys[i]);
		}
		press(widget, R.id.btUp);
		boxPrinted("keydown Up");
		boxPrinted("keyup Up");

		press(widget, R.id.btChannel);
		// peekNextStartedActivity looks without consuming, so the intent is still there for the
		// build below.
		waitFor("the channel list", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		ListChannels channels = Robolectric.buildActivity(ListChannels.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
		assertEquals(4, ((GridView) channels.findViewById(R.id.gallery)).getAdapter().getCount());

		press(widget, R.id.btSearch);
		waitFor("the search dialog", () -> ShadowDialog.getLatestDialog() != null);
		Dialog search = ShadowDialog.getLatestDialog();
		((EditText) search.findViewById(R.id.etText)).setText("news");
		search.findViewById(R.id.btSearchNow).performClick();
		// btSearchNow types the text as one LIT_ keypress per letter and then presses Enter.
		for (String key : new String[] { "LIT_n", "LIT_e", "LIT_w", "LIT_s", "Enter" }) {
			boxPrinted("keypress " + key);
		}
	}

	/** As in a new process: the widgets' settings and connection, kept in static fields, are gone. */
	private static void newProcess() throws Exception {
		JuiceWidget.prefIPAddress = JuiceWidget2.prefIPAddress = "";
		for (Class<?> widget : new Class<?>[] { JuiceWidget.class, JuiceWidget2.class }) {
			// rokuHTTP is reached by reflection with setAccessible, as the test cannot name it
			// directly.
			Field http = widget.getDeclaredField("rokuHTTP");
			http.setAccessible(true);
			http.set(null, null);
		}
	}

	@Test
	public void inANewProcessTheFirstTapIsSentOrAsksForADevice() throws Exception {
		startBox();
		selectDevice();
		View small = place(JuiceWidget.class, R.layout.widget_4x1);
		View remote = place(JuiceWidget2.class, R.layout.remote_widget);
		// Each clearing before a tap checks a different widget path for reloading the device: a
		// key, the search dialog and the channel list.
		newProcess();
		press(small, R.id.btHome);
		boxPrinted("keypress Home");
		newProcess();
		press(remote, R.id.btSearch);
		waitFor("the search dialog", () -> ShadowDialog.getLatestDialog() != null);
		Dialog search = ShadowDialog.getLatestDialog();
		((EditText) search.findViewById(R.id.etText)).setText("ok");
		// btOK sends the letters as LIT_ keypresses, like btSearchNow.
		search.findViewById(R.id.btOK).performClick();
		boxPrinted("keypress LIT_o");
		boxPrinted("keypress LIT_k");
		newProcess();
		press(remote, R.id.btChannel);
		waitFor("the channel list", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);

		// With no address stored, a tap can only ask the user to open the app.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().remove("IP_Address").commit();
		newProcess();
		press(small, R.id.btPlayPause);
		waitFor("the toast", () -> "Open the Juice app to configure your Roku device".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void aDeviceChosenAfterTheWidgetsWerePlacedGetsTheFirstTap() throws Exception {
		startBox();
		// Placing the widgets before any device is stored checks that they read the device when
		// tapped, not only when placed.
		View small = place(JuiceWidget.class, R.layout.widget_4x1);
		View remote = place(JuiceWidget2.class, R.layout.remote_widget);
		selectDevice();
		press(small, R.id.btHome);
		press(remote, R.id.btInfo);
		boxPrinted("keypress Home");
		boxPrinted("keypress Info");
	}

	@Test
	public void afterAnotherDeviceIsSelectedTheWidgetsUseIt() throws Exception {
		startBox();
		selectDevice();
		View small = place(JuiceWidget.class, R.layout.widget_4x1);
		View remote = place(JuiceWidget2.class, R.layout.remote_widget);
		// A second box on port 8061 with its own discovery address, so its log shows only what
		// reaches the newly selected device.
		RokuBox den = RokuBox.start(8061, "127.0.0.4", new File("stubs/box/channels.txt"));
		try {
			MainRoku main = startApp();
			DBAdapter db = new DBAdapter(main).open();
			db.insertDevice("Den", "den0001", "127.0.0.1", "8061", "roku");
			db.close();
			MainTabsPager.fragSettings.getView().findViewById(R.id.btPickDevice).performClick();
			Intent selected = new Intent().putExtra("FUNCTION", "SELECTED").putExtra("DEVICEID", "den0001");
			// Handing main the selection result is what switches the device; the widgets are not
			// touched.
			shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, selected);
			press(small, R.id.btHome);
			press(remote, R.id.btInfo);
			waitFor("the other box to get both keys", () -> den.log.contains("keypress Home") && den.log.contains("keypress Info"));
		} finally {
			// Stopping frees port 8061 and the discovery socket for later tests.
			den.stop();
		}
	}
}
