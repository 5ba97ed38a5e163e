package com.service.common.preferences;

/** The main settings list: one entry per section, each opening MainPreferencesBase for its action */
public class MainPreferencesBaseFragment extends PreferenceFragmentBase {
	@Override
	public PreferenceBase createPreference() {
		setPreferenceScreen(PreferenceBase.buildPreferenceScreen(
				getPreferenceManager().createPreferenceScreen(getActivity()), getActivity(), MainPreferencesBase.class));
		return null;
	}
}
