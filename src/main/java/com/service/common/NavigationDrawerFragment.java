package com.service.common;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.service.secretary.R;

import app.db.DrawerAdapter;

import java.util.List;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends Fragment {
    public static final int DEFAULT_POSITION = 0;

    /**
     * Remember the position of the selected item.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    /**
     * The drawer is shown on launch until the user has opened it once.
     * This shared preference tracks this.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "pnavigation_drawer_learned";

    /**
     * A pointer to the current callbacks instance (the Activity).
     */
    public NavigationDrawerCallbacks callbacks;

    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    public ActionBarDrawerToggle drawerToggle;

    public ListView drawerListView;
    public boolean drawerLocked = false;
    public View drawerView;
    public DrawerLayout drawerLayout;

    public boolean userLearnedDrawer;
    public boolean hasSavedState;
    public boolean closeOnItemSelect = true;

    public int currentPosition = 0;
    public DrawerAdapter drawerAdapter;

    /**
     * The framework recreates fragments through this empty constructor.
     */
    public NavigationDrawerFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement NavigationDrawerCallbacks; otherwise attaching
            // fails with this clearer message.
            callbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so clicks arriving after detach don't reach the old activity; every use checks
        // for null.
        callbacks = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read in the flag indicating whether or not the user has demonstrated awareness of the
        // drawer. See PREF_USER_LEARNED_DRAWER for details.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        userLearnedDrawer = sp.getBoolean(PREF_USER_LEARNED_DRAWER, false);

        // A saved state restores the position and also stops setUp from opening the drawer on
        // launch. At this point the list and adapter are still null, so the selectItem call below
        // only records currentPosition and notifies no one.
        if (savedInstanceState != null) {
            currentPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            hasSavedState = true;
        }

        // Select either the default item (0) or the last selected item.
        selectItem(currentPosition);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
           Bundle savedInstanceState) {
        drawerListView = (ListView)inflater.inflate(
                R.layout.com_fragment_navigation_drawer, container, false);
        drawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
        drawerListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Long clicks before setUp or after detach are left unconsumed.
                if (callbacks != null && drawerAdapter != null) {
                    return callbacks.onDrawerItemLongClicked(drawerAdapter.items.get(position));
                }
                return false;
            }
        });
        return drawerListView;
    }

    /**
     * True only when setUp was given a DrawerLayout, which creates the toggle, and the drawer is
     * not locked.
     */
    public boolean isDrawerEnabled() {
        return !drawerLocked && drawerToggle != null;
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     * @param items		The drawer items.
     * @param selectedPos	The current position.
     * @param selectedCode	The currently selected menu code, if any.
     */
    public final void setUp(int fragmentId, DrawerLayout drawerLayout,
            final List<DrawerAdapter.ChartDataSet> items, int selectedPos, long selectedCode) {

        // Without a DrawerLayout, a first item of type 4 is made unselectable. The list must not
        // be empty in that case, or get(0) throws.
        if (drawerLayout == null && items.get(0).type == 4) items.get(0).selectable = false;

        // Requires an AppCompatActivity with a support action bar, and must run after onCreateView
        // because drawerListView is used. The adapter is set before the position lookup below,
        // which reads the list.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        drawerAdapter = new DrawerAdapter(actionBar.getThemedContext(), items);
        drawerListView.setAdapter(drawerAdapter);

        // A negative selectedPos means look the item up by selectedCode. If that code is not found
        // the result is -1 and the selection stays as it was.
        setCurrentPosition(selectedPos >= 0 ? selectedPos : getPositionForId(selectedCode), true);

        drawerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // Add and wire up the ActionBarDrawerToggle
        if (this.drawerLayout != null) {

            // The toggle exists only with a DrawerLayout. Without one the list is shown as is and
            // isDrawerEnabled reports false.
            this.drawerToggle = new ActionBarDrawerToggle(getActivity(), this.drawerLayout,
                    2131624276, 2131624275) {
                    @Override
                    public void onDrawerOpened(View drawerView) {
                        super.onDrawerOpened(drawerView);
                        // Drawer events can arrive after the fragment is detached, when
                        // getActivity() would be null.
                        if (!isAdded()) {
                            return;
                        }

                        // Remember that the user has opened the drawer.
                        if (!userLearnedDrawer) {
                            // The field is set first, so the preference is written only on the
                            // first opening; apply() writes asynchronously.
                            userLearnedDrawer = true;
                            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                            sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
                        }
                    }

                    @Override
                    public void onDrawerClosed(View drawerView) {
                        super.onDrawerClosed(drawerView);
                    }
                };

            // If the user hasn't 'learned' about drawer, open it to introduce them to the drawer.
            if (!userLearnedDrawer && !hasSavedState) {
                this.drawerLayout.openDrawer(this.drawerView, true);
            }

            // Defer code dependent on restoration of previous instance state.
            this.drawerLayout.post(new Runnable() {
                @Override
                public void run() {
                    // Posted so the indicator is synced after the layout has restored its open or
                    // closed state.
                    drawerToggle.syncState();
                }
            });
            this.drawerLayout.setDrawerListener(drawerToggle);
        }
    }

    public int getPositionForId(long menuCode) {
        // Linear search by item id; returns -1 when no item matches, which setCurrentPosition
        // ignores.
        for (int ii = 0; ii <= drawerListView.getCount() - 1; ii++) {
            DrawerAdapter.ChartDataSet di = (DrawerAdapter.ChartDataSet)drawerListView.getItemAtPosition(ii);
            if (di.id == menuCode) return ii;
        }
        return -1;
    }

    /**
     * position must be a valid index into the adapter's items once an adapter exists, or the
     * callback lookup throws. The selection is marked before the callback runs.
     */
    public final void selectItem(int position) {
        setCurrentPosition(position, true);
        if (drawerLayout != null && closeOnItemSelect) drawerLayout.closeDrawer(drawerView, true);
        if (callbacks != null && drawerAdapter != null) {
            callbacks.onDrawerItemSelected(drawerAdapter.items.get(position));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forward the new configuration the drawer toggle component.
        if (drawerToggle != null) drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toggle may consume the item; everything else falls through to the activity.
        if (drawerToggle != null) {
            if (drawerToggle.onOptionsItemSelected(item)) return true;
        }
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate.
        outState.putInt(STATE_SELECTED_POSITION, currentPosition);
    }

    /**
     * The home button of a screen with the drawer: closes the drawer when it is open, else opens
     * it. False when there is no drawer to use (none, or locked), so the screen handles the button.
     */
    public boolean closeDrawer() {
        if (!isDrawerEnabled()) return false;
        if (drawerLayout.isDrawerOpen(drawerView)) drawerLayout.closeDrawer(drawerView);
        else drawerLayout.openDrawer(drawerView);
        return true;
    }

    /** Returns the item currently selected, if any. */
    public DrawerAdapter.ChartDataSet getCurrentItem() {
        // Returns null for -1, before onCreateView, or for a position past the end of the list.
        if (currentPosition != -1 &&
                drawerListView != null &&
                currentPosition < drawerListView.getCount()) {
            return (DrawerAdapter.ChartDataSet) drawerListView.getItemAtPosition(currentPosition);
        } else {
            return null;
        }
    }

    /** Refreshes the navigation drawer's item list. */
    public void refreshAdapter() {
        if (drawerAdapter != null) drawerAdapter.notifyDataSetChanged();
    }

    /** Changes the selected item in the drawer; a position of -1 is ignored. */
    public boolean setCurrentPosition(int position, boolean refreshView) {
        // With refreshView false the list entry is unchecked and currentPosition is left
        // unchanged. Returns true only when the list exists and the position is not -1.
        if (position != -1) {
            if (refreshView) currentPosition = position;
            if (drawerListView != null) {
                drawerListView.setItemChecked(position, refreshView);
                return true;
            }
        }
        return false;
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public interface NavigationDrawerCallbacks {
        /** Called when an item in the navigation drawer is selected. */
        public void onDrawerItemSelected(DrawerAdapter.ChartDataSet item);

        /** When an item has a long click event */
        public boolean onDrawerItemLongClicked(DrawerAdapter.ChartDataSet item);
    }
}
