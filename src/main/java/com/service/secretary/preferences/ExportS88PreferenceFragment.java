/*
 * Fills the S-88 export settings screen from the preferences_export_s88 XML and hands it to an
 * ExportS88Preference built on this fragment.
 */
package com.service.secretary.preferences;

import com.service.common.preferences.PreferenceBase;
import com.service.common.preferences.PreferenceFragmentBase;
import com.service.secretary.R;

/** The S-88 export settings */
public class ExportS88PreferenceFragment extends PreferenceFragmentBase {
	@Override
	public PreferenceBase createPreference() {
		addPreferencesFromResource(R.xml.preferences_export_s88);
		// Created after the XML entries have been added to this fragment.
		return new ExportS88Preference(this);
	}
}
