/*
 * Checks that a device search against the test box records exactly one device in DeviceManager's
 * static arrays, with its loopback address, port, id and type.
 */
package com.welnofen.rokujuice;

import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class DeviceManagerTest extends AppTest {

	@Test
	public void locateFindsTheBoxByItsSearchAnswer() throws Exception {
		startBox();
		final List<Integer> done = new ArrayList<>();
		// The instance is not kept; locate and its results are static.
		new DeviceManager(RuntimeEnvironment.getApplication());
		DeviceManager.locate(new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				done.add(msg.what);
			}
		}, true, false, false);
		// Any message sent to the handler counts as the end of the search.
		waitFor("the search to end", () -> !done.isEmpty());
		assertEquals(1, DeviceManager.numDevices);
		assertEquals("127.0.0.1", DeviceManager.deviceIPAddress[0]);
		assertEquals("8060", DeviceManager.devicePort[0]);
		assertEquals("standin0001", DeviceManager.deviceID[0]);
		assertEquals("roku", DeviceManager.deviceType[0]);
	}
}
