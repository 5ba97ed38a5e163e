/*
 * Loads the online backup preferences from XML in onCreate and returns their OnlineBDPreference
 * handler.
 */
package com.service.common.preferences;

import com.service.secretary.R;

/** The online backup settings */
public class OnlineBDPreferenceFragment extends PreferenceFragmentBase {
	@Override
	public PreferenceBase createPreference() {
		addPreferencesFromResource(R.xml.com_preferences_onlinebd);
		return new OnlineBDPreference(this);
	}
}
