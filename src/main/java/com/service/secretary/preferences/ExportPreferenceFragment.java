/*
 * Fills the export settings screen from the preferences_export XML and hands it to an
 * ExportPreference built on this fragment.
 */
package com.service.secretary.preferences;

import com.service.common.preferences.PreferenceBase;
import com.service.common.preferences.PreferenceFragmentBase;
import com.service.secretary.R;

/** The export settings */
public class ExportPreferenceFragment extends PreferenceFragmentBase {
	@Override
	public PreferenceBase createPreference() {
		addPreferencesFromResource(R.xml.preferences_export);
		// Created after the XML entries have been added to this fragment.
		return new ExportPreference(this);
	}
}
