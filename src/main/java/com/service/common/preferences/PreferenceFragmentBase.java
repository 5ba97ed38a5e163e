package com.service.common.preferences;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceFragment;

/**
 * A settings section shown as a fragment: it adds its preferences, keeps the PreferenceBase that
 * handles them and passes results, permissions and saved state on to it.
 */
public abstract class PreferenceFragmentBase extends PreferenceFragment {
	public PreferenceBase mPreference;

	/** Adds the section's preferences and returns their handler. */
	public abstract PreferenceBase createPreference();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPreference = createPreference();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (mPreference != null)
			mPreference.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (mPreference != null)
			mPreference.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	public void onSaveInstanceStateBase(Bundle outState) {
		if (mPreference != null)
			mPreference.onSaveInstanceState(outState);
	}

	public void onRestoreInstanceStateBase(Bundle savedInstanceState) {
		if (mPreference != null)
			mPreference.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		if (mPreference != null)
			mPreference.close();
		super.onDestroy();
	}
}
