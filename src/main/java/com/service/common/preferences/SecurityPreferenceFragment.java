/*
 * Loads the PIN lock preferences from XML in onCreate and returns their SecurityPreference
 * handler.
 */
package com.service.common.preferences;

import com.service.secretary.R;

/** The PIN lock settings */
public class SecurityPreferenceFragment extends PreferenceFragmentBase {
	@Override
	public PreferenceBase createPreference() {
		addPreferencesFromResource(R.xml.com_preferences_security);
		return new SecurityPreference(this);
	}
}
