/*
 * Opens the Remote from the main menu and checks what each control sends to the box started by
 * startBox, read back with boxPrinted. Buttons send a keypress. The direction pad sends keydown on
 * touch and keyup on release, with the key chosen by where it is touched, and the search field
 * sends typed keys one by one. The Remote starts the channel list, which reads the box's apps and
 * icons and launches the tapped one; both of its failures report through a toast.
 */
package com.welnofen.rokujuice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The Remote and the channel list, against the box stand-in. */
public class RemoteTest extends AppTest {

	/**
	 * The box address and the Vibrate preference are stored before the app starts, so the menu's
	 * intent carries them to the Remote.
	 */
	private RemoteActivity openRemote(boolean vibrate) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("IP_Address", "127.0.0.1").putBoolean("Vibrate", vibrate).commit();
		MainRoku main = startApp();
		shadowOf(main).clickMenuItem(R.id.menu_remote);
		return Robolectric.buildActivity(RemoteActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	@Test
	public void keysAndTheDpadReachTheBox() throws Exception {
		startBox();
		RemoteActivity remote = openRemote(true);
		int[] buttons = { R.id.btHome, R.id.btRewind, R.id.btPausePlay, R.id.btFastForward, R.id.btBack, R.id.btInfo, R.id.btReplay };
		String[] keys = { "Home", "Rev", "Play", "Fwd", "Back", "Info", "InstantReplay" };
		for (int i = 0; i < buttons.length; i++) {
			remote.findViewById(buttons[i]).performClick();
			boxPrinted("keypress " + keys[i]);
		}
		// With Vibrate on, the last vibration lasts 20 ms.
		assertEquals(20, shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.os.Vibrator.class)).getMilliseconds());

		View pad = remote.findViewById(R.id.btNavigate);
		float w = pad.getWidth(), h = pad.getHeight();
		// Touch points at a sixth and at five sixths of the pad's width or height hit its edges,
		// and the centre gives Select.
		float[][] at = { { w / 2, h / 6 }, { w / 6, h / 2 }, { w / 2, h / 2 }, { 5 * w / 6, h / 2 }, { w / 2, 5 * h / 6 } };
		String[] dpad = { "Up", "Left", "Select", "Right", "Down" };
		for (int i = 0; i < dpad.length; i++) {
			// Touching down sends keydown and lifting sends keyup, both for the same key.
			touch(pad, MotionEvent.ACTION_DOWN, at[i]);
			boxPrinted("keydown " + dpad[i]);
			touch(pad, MotionEvent.ACTION_UP, at[i]);
			boxPrinted("keyup " + dpad[i]);
		}
		remote.findViewById(R.id.btRemote).performClick();
		// The Remote button closes the Remote itself.
		assertTrue(remote.isFinishing());
	}

	private static void touch(View v, int action, float[] at) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are the same instant, and the last 0 leaves no modifier keys
		// set.
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, at[0], at[1], 0));
	}

	@Test
	public void searchTypesIntoTheBox() throws Exception {
		startBox();
		RemoteActivity remote = openRemote(false);
		remote.findViewById(R.id.btSearch).performClick();
		boxPrinted("keypress Search");
		View field = remote.findViewById(R.id.tvRemoteSearch);
		assertEquals(View.VISIBLE, field.getVisibility());
		// Letters and digits are sent as LIT_ plus the character, Delete as Backspace and Enter as
		// Enter, which also hides the field.
		for (int key : new int[] { KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_B, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_ENTER }) {
			field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
		}
		for (String key : new String[] { "LIT_a", "LIT_b", "LIT_1", "Backspace", "Enter" }) {
			boxPrinted("keypress " + key);
		}
		assertEquals(View.GONE, field.getVisibility());
	}

	@Test
	public void channelsListsTheBoxsAppsAndLaunchesOne() throws Exception {
		startBox();
		RemoteActivity remote = openRemote(false);
		remote.findViewById(R.id.btChannel).performClick();
		// The channel list starts only after the box answers, so the test waits for its intent.
		waitFor("the channel list", () -> shadowOf(remote).peekNextStartedActivity() != null);
		ListChannels channels = Robolectric.buildActivity(ListChannels.class, shadowOf(remote).getNextStartedActivity()).setup().get();
		GridView grid = channels.findViewById(R.id.gallery);
		// The box reports four apps, and tile 2 is the one with id 837.
		assertEquals(4, grid.getAdapter().getCount());
		View tile = grid.getAdapter().getView(2, null, grid);
		assertEquals("Arts & Entertainment", ((TextView) tile.findViewById(R.id.label)).getText());
		ImageView icon = tile.findViewById(R.id.icon);
		boxPrinted("GET /query/icon/837");
		// The icon loads in the background, so the test waits until a bitmap is set.
		waitFor("the icon", () -> icon.getDrawable() instanceof BitmapDrawable);

		channels.findViewById(R.id.btRefreshList).performClick();
		// Refresh reads the list again and still finds four apps.
		assertEquals(4, grid.getAdapter().getCount());
		grid.performItemClick(tile, 2, 2);
		boxPrinted("launch 837: active app is now Arts & Entertainment");
		// Launching an app closes the channel list.
		assertTrue(channels.isFinishing());
	}

	@Test
	public void channelsSaysWhatWentWrong() throws Exception {
		// No box is started here, so the app query fails and the Remote shows the error toast.
		RemoteActivity remote = openRemote(false);
		remote.findViewById(R.id.btChannel).performClick();
		waitFor("the error", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Communications Error searching for apps: "));

		// An intent with no address extras makes the channel list report the missing address.
		Robolectric.buildActivity(ListChannels.class, new Intent(RuntimeEnvironment.getApplication(), ListChannels.class)).setup();
		assertEquals("Missing IP Address", ShadowToast.getTextOfLatestToast());
	}
}
