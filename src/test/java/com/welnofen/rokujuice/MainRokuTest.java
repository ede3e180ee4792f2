/*
 * Starts the main activity and checks that its action bar holds exactly five tabs, named in this
 * order.
 */
package com.welnofen.rokujuice;

import static org.junit.Assert.assertEquals;

import android.support.v7.app.ActionBar;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainRokuTest extends AppTest {

	@Test
	public void startsOnTheFiveTabs() {
		// setup() takes the activity through create, start and resume, so the tabs exist before
		// the bar is read.
		MainRoku activity = Robolectric.buildActivity(MainRoku.class).setup().get();
		ActionBar bar = activity.getSupportActionBar();
		String[] tabs = { "Home", "Photos", "Videos", "Music", "Feeds" };
		assertEquals(tabs.length, bar.getTabCount());
		for (int i = 0; i < tabs.length; i++) {
			assertEquals(tabs[i], bar.getTabAt(i).getText());
		}
	}
}
