/*
 * Fills the import settings screen from the preferences_import XML and hands it to an
 * ImportPreference built on this fragment.
 */
package com.service.secretary.preferences;

import com.service.common.preferences.PreferenceBase;
import com.service.common.preferences.PreferenceFragmentBase;
import com.service.secretary.R;

/** The import settings */
public class ImportPreferenceFragment extends PreferenceFragmentBase {
	@Override
	public PreferenceBase createPreference() {
		addPreferencesFromResource(R.xml.preferences_import);
		// Created after the XML entries have been added to this fragment.
		return new ImportPreference(this);
	}
}
