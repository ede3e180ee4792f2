package com.welnofen.rokujuice;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import host.Phone;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs each test on the phone stand-in; waitFor lets the app's threads and main looper work. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	@Before
	public void setUpPhone() {
		Phone.setUp();
	}

	@After
	public void tearDownPhone() {
		Phone.tearDown();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitFor(String what, BooleanSupplier condition) {
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idle();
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
