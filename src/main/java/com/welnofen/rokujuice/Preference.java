/*
 * Builds its screen from the preferences XML resource, and the framework saves each change as the
 * user makes it.
 */
package com.welnofen.rokujuice;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The Settings screen, over the default shared preferences that the rest of the app reads.
 */
public class Preference extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
