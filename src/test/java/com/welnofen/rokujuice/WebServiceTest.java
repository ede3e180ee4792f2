package com.welnofen.rokujuice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The phone's web service, and the keys of its notification. */
public class WebServiceTest extends AppTest {

	@Test
	public void servesTheFilesOfTheStorageFolderOnly() throws Exception {
		// The space and ampersand in the path make the request's URL encoding matter.
		File photo = storageFile("DCIM/Summer Trip/sea & sun.png", PNG, 0);
		startApp();
		FileUtil futil = new FileUtil();
		// The playlist must be created, written and closed in this order before it is fetched.
		futil.CreateXMLPlaylist("/RokuRemote", "slideshow.xml");
		futil.WriteXMLTrack(photo.getPath(), "-", "-", "sea", photo.getPath(), "127.0.0.1", 8080, 0, false);
		futil.CloseXMLPlaylist();
		File playlist = new File(Environment.getExternalStorageDirectory(), "RokuRemote/slideshow.xml");

		HttpURLConnection c = get("http://127.0.0.1:8080" + playlist.getPath());
		assertEquals(200, c.getResponseCode());
		assertEquals("text/xml", c.getContentType());
		assertEquals(playlist.length(), c.getInputStream().readAllBytes().length);
		// setFullURL builds the URL of the file on the given host and port, the form the playlist
		// hands the box.
		c = get(futil.setFullURL(photo.getPath(), "127.0.0.1", 8080));
		assertEquals(200, c.getResponseCode());
		assertEquals("image/png", c.getContentType());
		assertArrayEquals(PNG, c.getInputStream().readAllBytes());

		assertEquals(404, get("http://127.0.0.1:8080" + photo.getParent() + "/missing.png").getResponseCode());
		// A path climbing out of the storage folder with .. and a path outside it both give 404,
		// the same as a missing file.
		assertEquals(404, get("http://127.0.0.1:8080" + photo.getParent() + "/../../../../etc/hostname").getResponseCode());
		assertEquals(404, get("http://127.0.0.1:8080/etc/hostname").getResponseCode());
	}

	private static HttpURLConnection get(String url) throws IOException {
		return (HttpURLConnection) new URL(url).openConnection();
	}

	@Test
	public void theNotificationsKeysReachTheBoxAndCloseStopsTheService() throws Exception {
		startBox();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("IP_Address", "127.0.0.1").commit();
		MainRoku main = startApp();
		Context context = RuntimeEnvironment.getApplication();
		Notification note = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		// Applying the notification's RemoteViews into a parent view inflates real buttons that
		// the test can click.
		View keys = note.contentView.apply(context, new FrameLayout(context));
		int[] buttons = { R.id.ibPlayPause, R.id.ibBack, R.id.ibSkip };
		// Play/pause, back and skip send Play, Rev and Fwd, as RokuBox prints them.
		String[] sent = { "Play", "Rev", "Fwd" };
		for (int i = 0; i < buttons.length; i++) {
			keys.findViewById(buttons[i]).performClick();
			boxPrinted("keypress " + sent[i]);
		}
		keys.findViewById(R.id.ibClose).performClick();
		waitFor("the service to stop", () -> !webServiceListening());
		waitFor("the main screen to close", main::isFinishing);
	}

	@Test
	public void leavingTheAppStopsTheServiceWhenSetTo() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("CBCloseService", true).commit();
		startApp();
		assertTrue(webServiceListening());
		app.pause().stop().destroy();
		app = null;
		waitFor("the service to stop", () -> !webServiceListening());
	}
}
