/*
 * Fills the S-21 export settings screen from the preferences_export_s21 XML and hands it to an
 * ExportS21Preference built on this fragment.
 */
package com.service.secretary.preferences;

import com.service.common.preferences.PreferenceBase;
import com.service.common.preferences.PreferenceFragmentBase;
import com.service.secretary.R;

/** The S-21 export settings */
public class ExportS21PreferenceFragment extends PreferenceFragmentBase {
	@Override
	public PreferenceBase createPreference() {
		addPreferencesFromResource(R.xml.preferences_export_s21);
		// Created after the XML entries have been added to this fragment.
		return new ExportS21Preference(this);
	}
}
