/*
 * Loads the local backup preferences from XML in onCreate and returns their LocalBDPreference
 * handler.
 */
package com.service.common.preferences;

import com.service.secretary.R;

/** The local backup settings */
public class LocalBDPreferenceFragment extends PreferenceFragmentBase {
	@Override
	public PreferenceBase createPreference() {
		addPreferencesFromResource(R.xml.com_preferences_localbd);
		return new LocalBDPreference(this);
	}
}
