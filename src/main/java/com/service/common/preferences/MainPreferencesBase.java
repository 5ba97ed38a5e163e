/*
 * Hosts one settings fragment in the activity content area, chosen from the intent action, and
 * relays activity results, permission results and saved state to it. onCreate reuses a fragment
 * restored by the system on API 26 and above, otherwise creates one with getFragment and puts it
 * in the content view. mPreference is the only link to that fragment, and each relay skips it
 * while it is null.
 */
package com.service.common.preferences;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;

import com.service.common.DialogUtils;
import com.service.secretary.R;

import java.util.List;

import app.core.BaseAppDelegate;
import base.BaseActivity;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MainPreferencesBase extends BaseActivity {
	public PreferenceFragmentBase mPreference;

	/**
	 * A null action opens the main settings; known actions map to built-in fragments, and any
	 * other action goes to the application delegate to create an app-specific fragment.
	 */
	private PreferenceFragmentBase getFragment(String action)
	{
		PreferenceFragmentBase item=null;
		if (action==null)
			item = new MainPreferencesBaseFragment();
		else if (action.equals("PREFS_LANGUAGES"))
			item = new LanguagePreferenceFragment();
		else if (action.equals("PREFS_ONLINEBD"))	
			item = new OnlineBDPreferenceFragment();
		else if (action.equals("PREFS_LOCALBD"))	
			item = new LocalBDPreferenceFragment();
        else if (action.equals("PREFS_SECURITY"))
			item = new SecurityPreferenceFragment();
        else if (action.equals("PREFS_ABOUT"))
			item = new AboutPreferenceFragment();
		else {
			BaseAppDelegate SD = (BaseAppDelegate) getApplicationContext();
			item = SD.createPreferenceFragment(action);
		}
		return item;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Activity requested restart application (for changes in pref)
		if (requestCode==96) 
		{
			// Request 96 with RESTART_ACTIVITY set finishes and relaunches this activity with its
			// original intent so changed preferences such as the language take effect; the result
			// is handed back to the caller first. All other results go to the fragment.
			if (data!=null && data.getBooleanExtra("RESTART_ACTIVITY", false))
			{
				Intent intent = getIntent();
				setResult(resultCode, data);
				finish();
				startActivity(intent);
			}
		} else if (mPreference != null)
			mPreference.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		// Applies the saved language before setting the title so the title is localized.
		DialogUtils.applyLanguage(this);
		setTitle(R.string.com_settings);
		
		// After recreation on API 26 and above, the restored fragment is looked up instead of
		// adding a second copy; the first PreferenceFragmentBase found becomes mPreference.
		if (savedInstanceState != null && Build.VERSION.SDK_INT >= 26) {
			List<Fragment> fragments = getFragmentManager().getFragments();
			if (fragments != null)
			for (Fragment fragment : fragments) {
				if (fragment instanceof PreferenceFragmentBase) {
					mPreference = (PreferenceFragmentBase) fragment;
					break;
				}
			}
		}
		
		if (mPreference == null) {
			mPreference = getFragment(getIntent().getAction());
			getFragmentManager().beginTransaction().replace(android.R.id.content, mPreference).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		if (mPreference != null)
			mPreference.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) 
	{
		super.onRestoreInstanceState(savedInstanceState);

		// The fragment's Base hooks receive the bundle so it can keep state such as a pending
		// export choice.
		if (mPreference != null)
			mPreference.onRestoreInstanceStateBase(savedInstanceState);	
	}

	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		
		if (mPreference != null)
			mPreference.onSaveInstanceStateBase(outState);	
	}
}
