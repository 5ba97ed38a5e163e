/*
 * Loads the language preferences from XML in onCreate and returns the LanguagePreference handler
 * the base class keeps.
 */
package com.service.common.preferences;

import com.service.secretary.R;

/** The language and date settings */
public class LanguagePreferenceFragment extends PreferenceFragmentBase {
	@Override
	public PreferenceBase createPreference() {
		addPreferencesFromResource(R.xml.com_preferences_language);
		return new LanguagePreference(this);
	}
}
