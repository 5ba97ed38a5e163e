/*
 * Loader callbacks that build the navigation drawer menu for MainActivity. onCreateLoader starts a
 * MenuLoader for the activity's current period. onLoadFinished stores the loaded MenuData on the
 * activity and rebuilds the drawer with no item selected. onLoaderReset empties and drops the
 * stored menu.
 */
package com.service.secretary;

import android.os.Bundle;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.service.common.NavigationDrawerFragment;

public class DrawerLoaderCallbacks implements LoaderManager.LoaderCallbacks<MainActivity.MenuData>
{
	public final MainActivity activity;
	
	public DrawerLoaderCallbacks(MainActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public Loader<MainActivity.MenuData> onCreateLoader(int id,
			Bundle args)
	{
		return new MainActivity.MenuLoader(activity, activity.period);
	}

	@Override
	public void onLoadFinished(Loader<MainActivity.MenuData> loader, MainActivity.MenuData data)
	{
		// Only results from loader id 1 are applied. Any other loader's data is ignored.
		if (loader.getId() == 1)
		{
			activity.menuData = data;
			
			// The size check keeps an empty list from being indexed. The item at headerEnd is
			// shown only while the activity has a pending refresh.
			if (data.items.size() > 0)
				data.items.get(data.headerEnd).visible = activity.pendingRefresh;
			
			DrawerLayout drawerLayout = activity.findViewById(R.id.drawer_layout);
			
			NavigationDrawerFragment drawerFragment = activity.drawerFragment;
			// Clearing the choices and setting the position to -1 before setUp makes the rebuilt
			// drawer start with nothing highlighted.
			drawerFragment.drawerListView.clearChoices();
			drawerFragment.drawerListView.setSelection(-1);
			drawerFragment.currentPosition = -1;
			
			drawerFragment.setUp(
	                R.id.navigation_drawer,
	                drawerLayout,
	                data.items,
	                drawerFragment.currentPosition, 
	                -1L);
		}
	}

	@Override
	public void onLoaderReset(Loader<MainActivity.MenuData> loader)
	{
		if (activity.menuData != null)
		{
			// The list is cleared before the reference is dropped, so anything still holding the
			// same list also sees it empty.
			activity.menuData.items.clear();
			activity.menuData = null;
		}
	}
}
