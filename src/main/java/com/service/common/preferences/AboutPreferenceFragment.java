/*
 * Loads the about preferences from XML in onCreate and returns the AboutPreference that handles
 * them.
 */
package com.service.common.preferences;

import com.service.secretary.R;

/** The about screen */
public class AboutPreferenceFragment extends PreferenceFragmentBase {
	@Override
	public PreferenceBase createPreference() {
		addPreferencesFromResource(R.xml.com_preferences_about);
		return new AboutPreference(this);
	}
}
