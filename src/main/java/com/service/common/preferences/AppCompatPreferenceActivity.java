/*
 * Adds AppCompat action bar and toolbar support to a framework PreferenceActivity. It forwards
 * lifecycle, title, menu and content-view calls to one AppCompatDelegate that is created lazily.
 * In onCreate the delegate runs before super, while stop, destroy, configuration and post-create
 * forward after super. Subclasses must set content through the overridden setContentView methods
 * so views end up in the delegate's layout.
 */
package com.service.common.preferences;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

public abstract class AppCompatPreferenceActivity extends PreferenceActivity {

	/**
	 * Created on the first getDelegate call and then shared by every forwarding method; it is
	 * built with no callback.
	 */
	private AppCompatDelegate mDelegate;

	private AppCompatDelegate getDelegate() {
		if (mDelegate == null) mDelegate = AppCompatDelegate.create(this, null);
		return mDelegate;
	}

	public ActionBar getSupportActionBar() {
		return getDelegate().getSupportActionBar();
	}

	public void setSupportActionBar( Toolbar toolbar) {
		getDelegate().setSupportActionBar(toolbar);
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		getDelegate().onPostCreate(savedInstanceState);
	}
	@Override
	public void onPostResume() {
		super.onPostResume();
		final ActionBar actionBar = getSupportActionBar();
		// The support action bar can be null when no toolbar or decor bar exists, so the animation
		// is enabled only if one is present.
		if (actionBar != null) actionBar.setShowHideAnimationEnabled(true);
	}

	/**
	 * Content added through the delegate goes inside its own decor, which hosts the support action
	 * bar, rather than the framework window content.
	 */
	@Override public void addContentView(View view, ViewGroup.LayoutParams params) {
		getDelegate().addContentView(view, params);
	}

	@Override public MenuInflater getMenuInflater() {
		return getDelegate().getMenuInflater();
	}

	@Override public void invalidateOptionsMenu() {
		getDelegate().invalidateOptionsMenu();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		getDelegate().onConfigurationChanged(newConfig);
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		// installViewFactory must run before super.onCreate so that any later inflation uses the
		// AppCompat view factory and produces AppCompat widgets.
		getDelegate().installViewFactory();
		getDelegate().onCreate(savedInstanceState);
		super.onCreate(savedInstanceState);
	}

	@Override public void onDestroy() {
		super.onDestroy();
		getDelegate().onDestroy();
	}

	@Override public void onStop() {
		super.onStop();
		getDelegate().onStop();
	}

	@Override public void onTitleChanged(CharSequence title, int color) {
		super.onTitleChanged(title, color);
		// Pushes the new title to the delegate so the support action bar shows the same title as
		// the activity.
		getDelegate().setTitle(title);
	}

	@Override public void setContentView(final int layoutResId) {
		getDelegate().setContentView(layoutResId);
	}

	@Override public void setContentView( View view) {
		getDelegate().setContentView(view);
	}

	@Override public void setContentView( View view,  ViewGroup.LayoutParams params) {
		getDelegate().setContentView(view, params);
	}
}
