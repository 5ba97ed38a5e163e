/*
 * Fills the general settings screen from the preferences_general XML and hands it to a
 * GeneralPreference built on this fragment.
 */
package com.service.secretary.preferences;

import com.service.common.preferences.PreferenceBase;
import com.service.common.preferences.PreferenceFragmentBase;
import com.service.secretary.R;

/** The general settings */
public class GeneralPreferenceFragment extends PreferenceFragmentBase {
	@Override
	public PreferenceBase createPreference() {
		addPreferencesFromResource(R.xml.preferences_general);
		// Created after the XML entries have been added to this fragment.
		return new GeneralPreference(this);
	}
}
