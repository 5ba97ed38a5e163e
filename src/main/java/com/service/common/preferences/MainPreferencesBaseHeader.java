/*
 * Hosts the preference headers screen: onBuildHeaders assembles a fixed list of built-in sections
 * with sections supplied by the application delegate inserted between them, and isValidFragment
 * admits only fragment classes that appear in that same list. Each header's fragment class comes
 * from getPreferenceFragmentName, which hands unknown keys to the delegate. Lifecycle,
 * saved-state, activity-result and permission callbacks are forwarded to the PreferenceBase held
 * in mPreference whenever one is set. Authentication is rechecked on resume and after each header
 * click.
 */
package com.service.common.preferences;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.MenuItem;

import com.service.common.DialogUtils;
import com.service.common.security.AuthenticationActivity;
import com.service.secretary.R;

import java.util.ArrayList;
import java.util.List;

import base.BaseActivity;
import app.core.BaseAppDelegate;

@SuppressLint("NewApi")
public class MainPreferencesBaseHeader extends AppCompatPreferenceActivity {
	/**
	 * Page currently shown, or null; every forwarding callback below checks for null before
	 * delegating, and addPreferences7 replaces it (with null for the main screen).
	 */
	public PreferenceBase mPreference;
	
	@Override
	public boolean isValidFragment(String fragmentName) {
		if (fragmentName == null) {
			return false;
		}
		// The headers are rebuilt on each call so the check matches exactly what onBuildHeaders
		// offers, including delegate sections; any name outside that list is rejected.
		List<PreferenceActivity.Header> headers = new ArrayList<PreferenceActivity.Header>();
		onBuildHeaders(headers);
		for (PreferenceActivity.Header header : headers) {
			if (fragmentName.equals(header.fragment)) {
				return true;
			}
		}
		return false;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onBuildHeaders(List<PreferenceActivity.Header> target) {
		Context context=this.getApplicationContext();
		// The cast requires the application object to be a BaseAppDelegate; otherwise a
		// ClassCastException is thrown here.
		BaseAppDelegate contextApp = (BaseAppDelegate) context;
		String key;
		
		key="PREFS_LANGUAGES";
		target.add(getHeader(R.string.title_languages,key,context));

		// Order matters: the delegate's list headers land after Languages and before the two
		// database sections, and its other headers go after those and before Security and About.
		contextApp.addHeadersList(target);
		key="PREFS_ONLINEBD";
		target.add(getHeader(R.string.title_onlinebd,key,context));
		key="PREFS_LOCALBD";
		target.add(getHeader(R.string.title_localbd,key,context));

		contextApp.addHeaders(target, this);

		key="PREFS_SECURITY";
		target.add(getHeader(R.string.title_preferences_security,key,context));

		key="PREFS_ABOUT";
		target.add(getHeader(R.string.title_about,key,context));
	}
	
	public static PreferenceActivity.Header getHeader(int titleResid,String fragName,Context context){
		PreferenceActivity.Header h=new PreferenceActivity.Header();
		h.fragment = getPreferenceFragmentName(fragName,context);
		h.titleRes = titleResid;
		return h;
	}
	
	/**
	 * The five built-in keys resolve to local fragment classes; any other key, such as one added
	 * by the delegate, is resolved by the delegate's getPreferenceKey. A null key throws
	 * NullPointerException at the first equals.
	 */
	public static String getPreferenceFragmentName(String key,Context context) {
		if (key.equals("PREFS_LANGUAGES")) {
			return LanguagePreferenceFragment.class.getName();
		}else if (key.equals("PREFS_ONLINEBD")) {
			return OnlineBDPreferenceFragment.class.getName();
		}else if (key.equals("PREFS_LOCALBD")) {
			return LocalBDPreferenceFragment.class.getName();
		}else if (key.equals("PREFS_SECURITY")) {
			return SecurityPreferenceFragment.class.getName();
		}else if (key.equals("PREFS_ABOUT")) {
			return AboutPreferenceFragment.class.getName();
		}else{
			BaseAppDelegate contextApp = (BaseAppDelegate) context.getApplicationContext();
			return contextApp.getPreferenceKey(key);
		}
	}
	
	/**
	 * The callers in this class ignore the returned flag and call it only for what
	 * requireAuthentication does.
	 */
	public boolean ValidateSecurity() {
		return AuthenticationActivity.requireAuthentication(this);
	}
	
	@Override
	public void onResume() {
		super.onResume(); 
		ValidateSecurity();
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DialogUtils.applyLanguage(this);
		setTitle(R.string.title_activity_preferences);
		androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			// Shows the up arrow; onOptionsItemSelected turns its android.R.id.home click into a
			// back press.
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
    }

	@Override
	public void onHeaderClick(PreferenceActivity.Header header, int position) {

		// Authentication is checked only after the superclass has handled the click.
		super.onHeaderClick(header, position);
		ValidateSecurity();
	}


	@SuppressWarnings("deprecation")
	@Override
	public void onDestroy() {
		// The page is closed before super.onDestroy tears the activity down.
		if(mPreference!=null){
			mPreference.close();
		}
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(mPreference!=null){
			mPreference.onSaveInstanceState(outState);
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if(mPreference!=null){
			mPreference.onRestoreInstanceState(savedInstanceState);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != android.R.id.home) {
			return super.onOptionsItemSelected(item);
		}
		onBackPressed();
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
		// Security results are checked first; when BaseActivity consumes one, neither the restart
		// branch nor the page sees it.
		if(BaseActivity.onActivityResultSecurity(this, requestCode, resultCode, data)){
    		return;
    	}else if(requestCode == 96){
    		// the called screen may ask for this activity to be restarted
    		if(data!=null && data.getBooleanExtra("RESTART_ACTIVITY", false)){
    			// The original intent is kept so the new instance opens the same way; the result
    			// and data go back to the caller, this instance finishes, and a fresh one starts.
    			Intent mIntent = getIntent();
    			setResult(resultCode, data);
    			finish();
    			startActivity(mIntent);
    		}
		}else if(mPreference!=null){
    		mPreference.onActivityResult(requestCode, resultCode, data);
    	}
    }
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if(mPreference!=null){
    		mPreference.onRequestPermissionsResult(requestCode, permissions, grantResults);
    	}
	}
		
	
    /**
     * Builds one page in place: a null key shows the main screen, the five built-in keys load
     * their XML and matching PreferenceBase, and other keys are created by the delegate. Each XML
     * is added before its constructor runs because constructors such as OnlineBDPreference's look
     * up their preferences at once.
     */
    private void addPreferences7(String key) {
    	ValidateSecurity();
    	PreferenceBase preferences = null;
    	if(key==null){
    		addMainPreferencesMain7();
    	}else if(key.equals("PREFS_LANGUAGES")){
			this.addPreferencesFromResource(R.xml.com_preferences_language);
			preferences = new LanguagePreference(this); 
		}else if(key.equals("PREFS_ONLINEBD")){
			this.addPreferencesFromResource(R.xml.com_preferences_onlinebd);
			preferences = new OnlineBDPreference(this); 
    	}else if(key.equals("PREFS_LOCALBD")){
    		this.addPreferencesFromResource(R.xml.com_preferences_localbd);
    		preferences = new LocalBDPreference(this); 	
    	}else if(key.equals("PREFS_SECURITY")){
    		this.addPreferencesFromResource(R.xml.com_preferences_security);
    		preferences = new SecurityPreference(this); 	
    	}else if(key.equals("PREFS_ABOUT")){
    		this.addPreferencesFromResource(R.xml.com_preferences_about);  
    		preferences = new AboutPreference(this); 	
    	}else {
			BaseAppDelegate contextApp = (BaseAppDelegate) this.getApplicationContext();
			preferences = contextApp.createPreference(this, key);
    	}
    	mPreference = preferences;
    }
    
    
    private void addMainPreferencesMain7() {
		// The root screen is filled by PreferenceBase.buildPreferenceScreen, which is given this
		// class.
		PreferenceScreen screen=getPreferenceManager().createPreferenceScreen(this);
    	this.setPreferenceScreen(PreferenceBase.buildPreferenceScreen(screen, this,MainPreferencesBaseHeader.class)); 
    }

}
