package com.service.common.preferences;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import b.a_2;
import b.l_2;
import b.m_2;

public abstract class AppCompatPreferenceActivity extends PreferenceActivity {

	/**
	 * This field is only ever set by getDelegate.
	 */
	private l_2 mDelegate;

	private l_2 getDelegate() {
		// Created lazily once and reused, so every lifecycle and content call below reaches the
		// same instance.
		if (mDelegate == null) mDelegate = new m_2(this, getWindow(), null);
		return mDelegate;
	}

	public a_2 getSupportActionBar() {
		// The cast always holds because getDelegate only ever creates an m_2.
		final m_2 delegate = (m_2) getDelegate();
		delegate.E();
		return delegate.g_3;
	}

	public void setSupportActionBar( Toolbar toolbar) {
		getDelegate().p(toolbar);
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		((m_2) getDelegate()).z();
	}
	@Override
	public void onPostResume() {
		super.onPostResume();
		final a_2 actionBar = getSupportActionBar();
		// The action bar can be null here, so the call is guarded.
		if (actionBar != null) actionBar.x(true);
	}

	@Override public void addContentView(View view, ViewGroup.LayoutParams params) {
		getDelegate().c(view, params);
	}

	@Override public MenuInflater getMenuInflater() {
		return getDelegate().e();
	}

	@Override public void invalidateOptionsMenu() {
		getDelegate().g();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		getDelegate().h(newConfig);
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		// Both delegate calls run before super.onCreate. Keep this order when adding setup here.
		getDelegate().f();
		getDelegate().i(savedInstanceState);
		super.onCreate(savedInstanceState);
	}

	@Override public void onDestroy() {
		super.onDestroy();
		getDelegate().j();
	}

	@Override public void onStop() {
		super.onStop();
		getDelegate().k();
	}

	@Override public void onTitleChanged(CharSequence title, int color) {
		super.onTitleChanged(title, color);
		getDelegate().q(title);
	}

	/**
	 * All setContentView and addContentView variants go only to the delegate, never to
	 * PreferenceActivity's own implementation.
	 */
	@Override public void setContentView(final int layoutResId) {
		getDelegate().m(layoutResId);
	}

	@Override public void setContentView( View view) {
		getDelegate().n(view);
	}

	@Override public void setContentView( View view,  ViewGroup.LayoutParams params) {
		getDelegate().o(view, params);
	}
}
