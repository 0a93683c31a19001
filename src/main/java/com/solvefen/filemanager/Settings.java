/*
 * Shows the preference screen built from res/xml/preferences. The platform's PreferenceActivity
 * stores each edited value in the app's default shared preferences.
 */
package com.solvefen.filemanager;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.solvefen.R;

/**
 * The author's contact details that the title pages of the previews and exports show.
 */
public class Settings extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
