/*
 * Shows attendance for one group in two pager tabs: a report list (tab 0) and a calendar of totals
 * (tab 1). A navigation drawer, filled by GroupListLoader from the publisher database, picks the
 * group. An action-bar list picks either the month view (item 1) or the year view (item 5), and
 * the previous and next actions move the period. The chosen group, view and period are held in
 * fields here and pushed into the two fragments through TabAdapter, which reloads them when
 * anything differs. A day or month picked in a fragment switches to the month view and records the
 * prior state, so Back can return to it. Menu actions start sharing or export, re-running them
 * after a permission grant.
 */
package com.service.secretary;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import app.core.CursorListFragment;
import app.db.DbAdapter;
import app.db.GroupNavAdapter;
import app.db.DrawerAdapter.ChartDataSet;
import app.db.TabPagerAdapter;
import app.db.TabRevealTask;
import app.export.AttendanceReportFragment;
import app.export.ServiceLauncher;
import base.BaseActivity;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.service.common.DateUtils;
import com.service.common.DateUtils.ServiceDate;
import com.service.common.DateUtils.DayReport;
import com.service.common.DialogUtils;
import com.service.common.NavigationDrawerFragment;
import com.service.secretary.preferences.GeneralPreference;
import file.export.FileHelper;
import util.ErrorReporter;
import util.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AttendanceListActivity extends BaseActivity implements CursorListFragment.ItemCallbacks,
		NavigationDrawerFragment.NavigationDrawerCallbacks, LoaderManager.LoaderCallbacks<List<ChartDataSet>>,
		DialogUtils.DoneCallback, AttendanceTotalFragment.Callbacks {

	public static final int defaultPosition = 0;

	public NavigationDrawerFragment drawerFragment;
	/**
	 * Menu entries from onCreateOptionsMenu; they stay null until the menu is inflated, so every
	 * user checks for null first.
	 */
	public MenuItem shareItem, exportItem;
	public MenuItem sortMenuItem, sortAscItem;
	/**
	 * Row data of the last clicked or long-pressed list item; openGroupDetail and buildTitle read
	 * it, so it must be set before either runs.
	 */
	public Bundle groupArgs;
	public GroupNavAdapter groupAdapter;
	public TabAdapter pagerAdapter;
	/**
	 * Date used for month view
	 */
	public ServiceDate monthDate;
	/**
	 * Date used for year view
	 */
	public ServiceDate yearDate;
	public LoaderManager.LoaderCallbacks<List<ChartDataSet>> loaderCallbacks;
	/**
	 * Restored in onCreate and set to RESULT_OK by resetResult, so the caller still sees that data
	 * changed after a rotation.
	 */
	public int resultCode = RESULT_CANCELED;
	public ChartDataSet currentGroup;
	/**
	 * Set once the report tab has been visited; onActivityResult (request 6) uses it to decide
	 * whether to reveal tab 0 as a hint.
	 */
	public boolean learnedDetail = false;

	/**
	 * Snapshot taken before a day or month drill-down, so Back (onKeyUp) can restore the previous
	 * view and date; lastChanged marks that a snapshot is waiting.
	 */
	public class SavedState {
		public boolean lastChanged = false;
		public ServiceDate lastDate;
		public long lastGroup;
	}

	public SavedState lastState = new SavedState();

	/**
	 * Each request code maps to one export routine and one action: codes ending in 0 export and
	 * codes ending in 1 share. For example, 8561 re-runs exportReport with Share. Nothing happens
	 * when permission is denied.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Permissions granted
		if (DialogUtils.isPermissionGranted(this, grantResults)) {
			switch (requestCode) {
			case 8460:
				exportSheet(FileHelper.ExportAction.Export);
				break;
			case 8560:
				exportReport(FileHelper.ExportAction.Export);
				break;
			case 8660:
				runExportInBackground(FileHelper.ExportAction.Export);
				break;
			case 8461:
				exportSheet(FileHelper.ExportAction.Share);
				break;
			case 8561:
				exportReport(FileHelper.ExportAction.Share);
				break;
			case 8661:
				runExportInBackground(FileHelper.ExportAction.Share);
				break;
			}
		}
	}

	/**
	 * Ignores null and a group with the same id and name as the current one; any other group is
	 * stored in the "attendance" preferences, which onCreate reads back. The new group is then
	 * pushed to the title and both fragments, and they are reloaded.
	 */
	public final void setCurrentGroup(ChartDataSet group) {
		if (group != null && (currentGroup == null
				|| !(group.id == currentGroup.id && StringUtils.areEqual(group.name, currentGroup.name)))) {
			currentGroup = group;
			SharedPreferences settings = getSharedPreferences("attendance", MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putLong("_id", currentGroup.id);
			editor.putString("Name", currentGroup.name);
			editor.apply();
			// Id 0 is the main group, whose title comes from resources, not from its stored name.
			CharSequence groupName = group.id == 0 ? getString(R.string.main_group) : group.name;
			groupAdapter.setTitle(groupName);
			pagerAdapter.currentGroup = currentGroup;
			if (pagerAdapter.reportFragment != null) {
				pagerAdapter.reportFragment.group = currentGroup;
			}
			if (pagerAdapter.calendarFragment != null) {
				pagerAdapter.calendarFragment.groupInfo = currentGroup;
			}
			pagerAdapter.refreshFragments();
		}
	}

	/**
	 * Restores the dates, result and Back snapshot from the saved state. It builds the two tabs
	 * and the action-bar view list, then starts the drawer loader. The pager adapter must exist
	 * before the group adapter, which is given it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		DialogUtils.setupToolbarActivity(this, R.layout.com_activity_drawer, R.string.menu_attendance, true);

		if (savedInstanceState != null) {
			monthDate = new ServiceDate(savedInstanceState, "Month");
			yearDate = new ServiceDate(savedInstanceState, "Year");
			// Re-sends RESULT_OK after recreation so the caller is not told "cancelled" once data
			// has changed.
			resultCode = savedInstanceState.getInt("ResultOk");
			if (resultCode == RESULT_OK) {
				setResult(resultCode);
			}

			lastState.lastChanged = savedInstanceState.getBoolean("lastChanged", false);
			lastState.lastDate = new ServiceDate(savedInstanceState, "lastDate");
			// The default of 1 makes a missing value mean the month view.
			lastState.lastGroup = savedInstanceState.getLong("lastGroup", 1);
		} else {
			// The intent extras use an empty key prefix for the start date; without extras the
			// month view opens on today. The year view starts on a copy, so moving one period does
			// not move the other.
			monthDate = getIntent().getExtras() != null ? new ServiceDate(getIntent().getExtras(), "") : DateUtils.today();
			yearDate = monthDate.copy();
		}

		SharedPreferences settings = getSharedPreferences("attendance", MODE_PRIVATE);
		// Group id 0 with the main group name is used when nothing was saved yet.
		currentGroup = new ChartDataSet((int) settings.getLong("_id", 0L), settings.getString("Name",
				getString(R.string.main_group)), "");
		ViewPager viewPager = findViewById(R.id.container);
		pagerAdapter = new TabAdapter(this, viewPager, currentGroup);
		pagerAdapter.addTab(R.string.attendance_title, 0);
		pagerAdapter.addTab(R.string.attendance_calendar_tab, 1);

		groupAdapter = new GroupNavAdapter(this, pagerAdapter, 1, "attendance");
		groupAdapter.pickListener = new GroupNavAdapter.PickListener() {

			@Override
			public void onPick(int position, long id, boolean isAlreadySelected) {
				if (!isAlreadySelected) {
					selectGroup(id);
					if (pagerAdapter.getCurrentTab() == 0) {
						// The chosen view is stored under "idGroup1" only while the report tab is
						// shown.
						getSharedPreferences(groupAdapter.preferencesName, MODE_PRIVATE).edit().putLong("idGroup" + 1, id).apply();
					}
				}
				updateShareMenu(id);
			}
		};

		pagerAdapter.groupId = groupAdapter.getGroupId(1);

		pagerAdapter.sortAscending = settings.getBoolean("sortASC", false);
		// The report period follows the stored view: yearDate for 5, monthDate otherwise.
		pagerAdapter.reportDate = getDateForGroup(pagerAdapter.groupId);
		pagerAdapter.calendarDate = pagerAdapter.reportDate.copy();
		// Opens on the calendar tab (index 1).
		pagerAdapter.selectTab(1);
		pagerAdapter.pageListener = new TabAdapter.PageListener() {
			public void onPageSelected(int position, int actionBarPosition, boolean destChanged, boolean isRestored) {
				setSortVisible(actionBarPosition);
				if (!isRestored) {
					switch (position) {
					case 0:
						// The first visit to the report tab is saved as "learned_detail", which
						// stops the later reveal hint.
						if (!learnedDetail) {
							SharedPreferences settings = getSharedPreferences("attendance", MODE_PRIVATE);
							settings.edit().putBoolean("learned_detail", true).apply();
							learnedDetail = true;
						}
						break;
					case 1:
						break;
					}
				}
			}
		};

		drawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
		long startGroup = pagerAdapter.groupId;
		ArrayList<DialogUtils.GroupItem> groups = new ArrayList<DialogUtils.GroupItem>();
		groups.add(new DialogUtils.GroupItem(1, getString(R.string.menu_attendance_report)));
		groups.add(new DialogUtils.GroupItem(5, getString(R.string.year_report)));
		String title = currentGroup.id == 0 ? getString(R.string.main_group) : currentGroup.name;
		// The subtitle is the formatted period: the year date for view 5, else the month date.
		CharSequence subtitle = DateUtils.formatTitle(this, (int) startGroup != 5 ? monthDate : yearDate, (int) startGroup);
		groupAdapter.setGroups(groups, startGroup);
		groupAdapter.hasTitle = true;
		groupAdapter.title = title;
		groupAdapter.subtitle = subtitle;
		groupAdapter.hasSubtitle = true;
		groupAdapter.notifyDataSetChanged();
		// With no view list, the action bar shows the title and subtitle directly.
		if (groupAdapter.items == null) {
			groupAdapter.actionBar.setTitle(title);
			groupAdapter.actionBar.setSubtitle(subtitle);
		}

		FloatingActionButton addButton = findViewById(R.id.fab);
		// Adds an entry for the current group and month; request code 6 lets onActivityResult run
		// the first-time hint.
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				DbAdapter.reportShortcutUsed(AttendanceListActivity.this, "Attendance");
				Intent intent = new Intent(AttendanceListActivity.this, AttendanceDetailSave.class);
				monthDate.putInto(intent);
				intent.putExtra("idGroup", currentGroup.id);
				intent.putExtra("GroupDesc", currentGroup.name);
				startActivityForResult(intent, 6);
			}
		});

		// Prepare the loader
		loaderCallbacks = this;
		// GroupListLoader does not start itself on onStartLoading, so forceLoad is needed for the
		// first load to run.
		getSupportLoaderManager().initLoader(0, null, loaderCallbacks).forceLoad();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar.
		getMenuInflater().inflate(R.menu.activity_attendance, menu);

		shareItem = menu.findItem(R.id.menu_share_S3);
		exportItem = menu.findItem(R.id.menu_export_S3);
		updateShareMenu(pagerAdapter.groupId);

		sortMenuItem = menu.findItem(R.id.menu_sort);
		// Item id 6 is handled by case 6 in onOptionsItemSelected. The item is always checked; a
		// chevron icon marks descending order and no icon marks ascending.
		sortAscItem = sortMenuItem.getSubMenu().add(Menu.NONE, 6, 2, R.string.asc_order);
		sortAscItem.setCheckable(true);

		boolean ascending = pagerAdapter.sortAscending;

		sortAscItem.setChecked(true);
		sortAscItem.setIcon(null);

		if (!ascending) {
			sortAscItem.setIcon(R.drawable.com_ic_chevron_up);
		}

		// Hides sort on the calendar tab, since only the report list is sorted.
		setSortVisible(pagerAdapter.getCurrentTab());

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back first undoes a drill-down (from onDaySelected or onItemClick). It restores the
		// saved date and view and consumes the key. Otherwise it falls through to normal Back
		// handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && lastState.lastChanged) {
			lastState.lastChanged = false;
			monthDate = lastState.lastDate.copy(); // Goes back to the month
													// before
			if (lastState.lastGroup != getSelectedItem().id) {
				groupAdapter.selectItem(lastState.lastGroup, true);
			}
			selectGroup(lastState.lastGroup);
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Works out the period for the view id (5 is year, else month) and updates the subtitle. Each
	 * fragment is reloaded only when its option or period differs, so repeated calls with the same
	 * state do no work. Fragments get copies of the date, so later shifts do not change them until
	 * the next call.
	 */
	public final void selectGroup(long groupId) {
		int option = (int) groupId;
		ServiceDate dateLoader = getDateForGroup(groupId);
		groupAdapter.setSubtitle(DateUtils.formatTitle(this, dateLoader, option));
		AttendanceReportFragment reportFragment = pagerAdapter.reportFragment;
		if (reportFragment != null && (reportFragment.option != option || !reportFragment.period.isSameAs(dateLoader))) {
			boolean navigateDetailView = ServiceLauncher.isFirst(reportFragment.option);
			reportFragment.option = option;
			reportFragment.period = dateLoader.copy();
			reportFragment.restartLoading(false, false, reportFragment.saveState());
			// Recreate the adapter when the kind of view changes
			if (navigateDetailView != ServiceLauncher.isFirst(reportFragment.option)) {
				reportFragment.swapCursor(reportFragment.createAdapter());
			}
		}
		AttendanceTotalFragment calendarFragment = pagerAdapter.calendarFragment;
		if (calendarFragment != null && (calendarFragment.option != option || !calendarFragment.dateRange.isSameAs(dateLoader))) {
			calendarFragment.option = option;
			calendarFragment.dateRange = dateLoader.copy();
			DialogUtils.initSupportLoader(calendarFragment, 0, calendarFragment.createSaveBundle(), calendarFragment.loaderCallbacks, true);
		}
	}

	/**
	 * Drill-down from the calendar: saves the current state for Back, then shows the month view at
	 * the picked day's date.
	 */
	@Override
	public void onDaySelected(DayReport dayReport) {
		lastState.lastChanged = true;
		lastState.lastDate = monthDate;
		lastState.lastGroup = getSelectedItem().id;
		monthDate = dayReport.date.copy();
		groupAdapter.selectItem(1L, true);
		selectGroup(1L);
	}

	/**
	 * Request codes 0, 5 and 6 are matched in onActivityResult; menu id 6 is the sort entry added
	 * in onCreateOptionsMenu.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (super.onOptionsItemSelected(item)) {
			return true;
		}
		boolean processed = true;
		switch (item.getItemId()) {
		case R.id.menu_groups:
			GeneralPreference.OpenListGroupsService(this);
			break;
		case R.id.menu_settings:
			DialogUtils.openSettings(this, null);
			break;
		case R.id.menu_share_excel:
			exportSheet(FileHelper.ExportAction.Share);
			break;
		case R.id.menu_export_excel:
			exportSheet(FileHelper.ExportAction.Export);
			break;
		case R.id.menu_share_S3:
			exportReport(FileHelper.ExportAction.Share);
			break;
		case R.id.menu_export_S3:
			exportReport(FileHelper.ExportAction.Export);
			break;
		case R.id.menu_share_S88:
			runExportInBackground(FileHelper.ExportAction.Share);
			break;
		case R.id.menu_export_S88:
			runExportInBackground(FileHelper.ExportAction.Export);
			break;
		case R.id.menu_next: {
			long groupId = getSelectedItem().id;
			// Passes the field backing the selected view; selectGroup then compares it with each
			// fragment's copy and reloads the fragments that differ.
			DateUtils.shiftForward(getDateForGroup(groupId), (int) groupId);
			selectGroup(groupId);
			break;
		}
		case R.id.menu_previous: {
			long groupId = getSelectedItem().id;
			DateUtils.shiftBack(getDateForGroup(groupId), (int) groupId);
			selectGroup(groupId);
			break;
		}
		// Sort order
		case 6:
			// Toggles based on the current marker. A chevron (descending) gives ascending, and an
			// unmarked checked item gives descending. Example: it starts descending with the
			// chevron, the first tap gives ascending and clears the icon, and a second tap gives
			// descending and sets the chevron again.
			boolean ascending = item.getIcon() != null || !item.isChecked();
			AttendanceReportFragment reportFragment = pagerAdapter.reportFragment;
			if (reportFragment != null && reportFragment.orderAsc != ascending) {
				reportFragment.orderAsc = ascending;
				reportFragment.restartLoading(false, false, reportFragment.saveState());
			}
			SharedPreferences settings = getSharedPreferences("attendance", MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("sortASC", ascending);
			editor.apply();

			item.setChecked(true);
			sortAscItem.setIcon(null);

			if (!ascending) {
				item.setIcon(R.drawable.com_ic_chevron_up);
			}
			break;
		case android.R.id.home:
			// Closes only when there is no drawer; returning false lets the base class handle Home
			// as well.
			if (!drawerFragment.isDrawerEnabled()) {
				finish();
			}
			processed = false;
			break;
		default:
			processed = false;
		}
		return processed;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The dates and lastDate may be null before the first onCreate completes or before any
		// drill-down, so they are written only when set.
		outState.putInt("ResultOk", resultCode);
		if (monthDate != null) {
			monthDate.saveToBundle(outState, "Month");
		}
		if (yearDate != null) {
			yearDate.saveToBundle(outState, "Year");
		}
		outState.putBoolean("lastChanged", lastState.lastChanged);
		if (lastState.lastDate != null) {
			lastState.lastDate.saveToBundle(outState, "lastDate");
		}
		outState.putLong("lastGroup", lastState.lastGroup);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A missing result intent becomes an empty one so later handlers never get null. A
		// "RESTART_ACTIVITY" flag instead passes the result on and relaunches this screen with the
		// same intent.
		if (data == null) {
			data = new Intent();
		} else if (data.getBooleanExtra("RESTART_ACTIVITY", false)) {
			Intent intent = getIntent();
			setResult(resultCode, data);
			finish();
			startActivity(intent);
			return;
		}

		if (resultCode == RESULT_OK) {

			switch (requestCode) {
			case 1016:
				ServiceLauncher.handleDetailResult(requestCode, data, this);
				resetResult();
				break;
			case 5:
				pagerAdapter.refreshFragments();
				break;
			case 6: // First time attendance detail
				// Reads the saved flag only while the field is still false, then posts the tab 0
				// reveal after 500 ms if the report tab has never been seen.
				if (!learnedDetail) {
					SharedPreferences settings = getSharedPreferences("attendance", MODE_PRIVATE);
					learnedDetail = settings.getBoolean("learned_detail", false);
				}
				if (!learnedDetail) {
					new Handler().postDelayed(new TabRevealTask(pagerAdapter, 0), 500L);
				}
				pagerAdapter.refreshFragments();
				break;
			}
		}

		// Request 0 is handled for any result code: the fragments and drawer groups are reloaded
		// and the caller is told data may have changed.
		if (requestCode == 0) {
			pagerAdapter.refreshFragments();
			restartLoader(0, null, loaderCallbacks);
			resetResult();
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Ids 11 and 12 are the open and delete entries from onItemContextMenu, which also fills
		// groupArgs.
		case 11:
			openGroupDetail();
			return true;
		case 12:
			String title = buildTitle();
			AttendanceDeleteListener deleteListener = new AttendanceDeleteListener(this);
			DialogUtils.showConfirmDialog(this, title, getString(R.string.delete_really), deleteListener);
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Keeps the pager's two fragments and the settings they are built with. Tab 0 is
	 * AttendanceReportFragment and tab 1 is AttendanceTotalFragment. Fields are set by the
	 * activity before pages are created, and the fragment references are filled when pages are
	 * built or bound.
	 */
	public static class TabAdapter extends TabPagerAdapter {

		public AttendanceReportFragment reportFragment = null;
		public AttendanceTotalFragment calendarFragment = null;
		public boolean sortAscending;
		public long groupId;
		public ServiceDate reportDate;
		public ServiceDate calendarDate;
		public ChartDataSet currentGroup;

		public PageListener pageListener;

		public interface PageListener {
			void onPageSelected(int position, int actionBarPosition, boolean destChanged, boolean isRestored);
		}

		public void addTab(int titleId, int id) {
			addPage(titleId, id);
		}

		public void selectTab(int position) {
			selectPage(position, false);
		}

		public int getCurrentTab() {
			return getCurrentPage();
		}

		@Override
		public Fragment createPage(int position) {
			return getItem(position);
		}

		@Override
		public void bindPage(Fragment fragment, int position) {
			onItemInstantiated(fragment, position);
		}

		@Override
		public void onPageSelected(int position) {
			super.onPageSelected(position);
			if (pageListener != null) {
				pageListener.onPageSelected(position, position, true, false);
			}
		}

		/**
		 * Rebinds the fields when the pager supplies an existing fragment instead of calling
		 * getItem, so later updates reach the fragment on screen.
		 */
		public void onItemInstantiated(Fragment fragment, int position) {
			switch (position) {
			case 0:
				reportFragment = (AttendanceReportFragment) fragment;
				break;
			case 1:
				calendarFragment = (AttendanceTotalFragment) fragment;
				break;
			}
		}

		/**
		 * Reloads whichever fragments exist; fragments not yet built get current settings from
		 * getItem later.
		 */
		public void refreshFragments() {
			if (reportFragment != null) {
				reportFragment.reloadCursor(reportFragment.saveState());
			}
			if (calendarFragment != null) {
				DialogUtils.initSupportLoader(calendarFragment, 0, calendarFragment.createSaveBundle(), calendarFragment.loaderCallbacks, true);
			}
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment;
			switch (position) {
			case 0:
				reportFragment = new AttendanceReportFragment();
				reportFragment.group = currentGroup;
				reportFragment.option = (int) groupId;
				reportFragment.period = reportDate.copy();
				reportFragment.orderAsc = sortAscending;
				fragment = reportFragment;
				break;
			case 1:
				calendarFragment = new AttendanceTotalFragment();
				calendarFragment.groupInfo = currentGroup;
				calendarFragment.option = (int) groupId;
				calendarFragment.dateRange = calendarDate.copy();
				fragment = calendarFragment;
				break;
			default:
				fragment = new Fragment();
			}
			return fragment;
		}

		public TabAdapter(FragmentActivity context, ViewPager pager, ChartDataSet group) {
			super(context, pager);
			currentGroup = group;
		}

	}

	/**
	 * In the year view a row is a month, so the click drills down to the month view at day 1 of
	 * that month, saving the prior state for Back. In other views the row's entry opens for
	 * editing.
	 */
	@Override
	public void onItemClick(Cursor cursor, View view, int position, boolean isCheckbox) {
		groupArgs = DialogUtils.cursorToBundle(cursor);
		if (getSelectedItem().id == 5L) {
			lastState.lastChanged = true;
			lastState.lastDate = monthDate;
			lastState.lastGroup = getSelectedItem().id;
			monthDate = new ServiceDate(groupArgs.getInt("Year"), groupArgs.getInt("Month"), 1);
			// Position 0 holds the month report entry, the first item added in onCreate.
			groupAdapter.selectPosition(0, false);
		} else {
			openGroupDetail();
		}
	}

	public final void openGroupDetail() {
		Intent intent = new Intent(this, AttendanceDetailSave.class);
		// groupArgs holds the group id as a long, but the editor gets it as an int. All row fields
		// are copied into the intent as well.
		intent.putExtra("idGroup", (int) groupArgs.getLong("idGroup"));
		intent.putExtra("GroupDesc", groupArgs.getString("GroupDesc"));
		intent.putExtras(groupArgs);
		this.startActivityForResult(intent, 5);
	}

	@Override
	public void onCardClicked() {
		showGroupDialog(currentGroup);
	}

	@Override
	public void onItemContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // No context menu in the year view, whose rows are months; a row whose bundle fails to
        // load gets no entries.
        if (getSelectedItem().id != 5L) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            groupArgs = ServiceLauncher.loadServiceBundle(info.id, this);

            if (groupArgs != null) {
                menu.setHeaderTitle(buildTitle());
                String label = getString(R.string.service).toLowerCase();
                menu.add(Menu.NONE, 11, 0, getString(R.string.open_label, label));
                menu.add(Menu.NONE, 12, 0, getString(R.string.delete_label, label));
            }
        }
	}

	@Override
	public void onDone() {
		// Reset the result and reload the drawer groups
		resetResult();
		restartLoader(0, null, loaderCallbacks);

	}

	/**
	 * Returns null until the view list has items, so callers that read .id need the list to be set
	 * up.
	 */
	public final DialogUtils.GroupItem getSelectedItem() {
		return groupAdapter.items != null ? groupAdapter.items.get(groupAdapter.getSelectedPosition()) : null;
	}

	@Override
	public void onLoadFinished(Loader<List<ChartDataSet>> loader, List<ChartDataSet> groups) {
		if (loader.getId() == 0) {
			DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
			drawerFragment.setUp(R.id.navigation_drawer, drawerLayout, groups, drawerFragment.currentPosition, -1L);
			ChartDataSet selected = drawerFragment.getCurrentItem();
			if (selected == null || selected.id < 0) {
				selectNavigationItem();
			}

			selected = drawerFragment.getCurrentItem();
			setCurrentGroup(selected);
		}
	}

	public final void selectNavigationItem() {
		// Falls back to position 1 when the saved group is no longer in the drawer.
		if (!drawerFragment.setCurrentPosition(drawerFragment.getPositionForId(currentGroup.id), true)) {
			drawerFragment.setCurrentPosition(1, true);
		}
	}

	public void showGroupDialog(final ChartDataSet data) {
		DialogUtils.GroupEditListener listener = new DialogUtils.GroupEditListener() {

			@Override
			public long onNewGroup(String groupName, View input) {
				return 0;
			}

			// Renames the row in "publishers_groups"; a failure is reported and returns false. The
			// helper is closed in every case.
			@Override
			public boolean onEditGroup(long id, String groupName, View input) {
				PublisherDatabase database = new PublisherDatabase(AttendanceListActivity.this, false);
				try {
					database.open();
					ContentValues values = new ContentValues();
					values.put("Name", groupName);
					return database.updateRowById("publishers_groups", values, id);
				} catch (Exception e) {
					ErrorReporter.report(e, AttendanceListActivity.this);
				} finally {
					database.closeOpenHelper();
				}
				return false;
			}

			@Override
			public boolean onDeleteGroup(long id) {
				PublisherDatabase database = new PublisherDatabase(AttendanceListActivity.this, false);
				try {
					database.open();
					return database.deleteById("publishers_groups", id);
				} catch (Exception e) {
					ErrorReporter.report(e, AttendanceListActivity.this);
				} finally {
					database.closeOpenHelper();
				}
				return false;
			}
		};

		DialogUtils.showGroupInputDialog(data.name, data.id, this, getString(R.string.menu_home_visit), listener);
	}

	@Override
	public void onDrawerItemSelected(final ChartDataSet data) {
		if (data.id < 0) {
			selectNavigationItem();
		}
		switch (data.id) {
		case -2:
			GeneralPreference.OpenListGroupsService(this);
			break;
		case -4:
			DialogUtils.openSettings(this, null);
			break;
		default:
			if (data.id >= 0) {
				ErrorReporter.showMessage(this, getString(R.string.navigate_to_label, data.name));
				setCurrentGroup(data);
				if (data.id > 0) {
					DialogUtils.showOnceDialog(this, R.string.attendance_title, getString(R.string.switch_service_tips), "GroupAttendance");
				}
			}
			break;
		}
	}

	@Override
	public boolean onDrawerItemLongClicked(ChartDataSet data) {
		// Only database groups (id above 0) can be renamed or deleted; the main group and action
		// entries return false.
		if (data.id > 0) {
			showGroupDialog(data);
			return true;
		}
		return false;
	}

	/**
	 * Builds "date, service label and group name" from groupArgs. A day of 0 is treated as the
	 * first of the month when the year is after 1870. Years of 1870 or less give an empty date
	 * part. Month is passed to Calendar as-is, so it is zero-based: Year 2020, Month 2, Day 0
	 * formats as 1 March 2020.
	 */
	public final String buildTitle() {
		String title;
		int year = groupArgs.getInt("Year" + "");
		int month = groupArgs.getInt("Month");
		int day = groupArgs.getInt("Day");
		if (day == 0) {
			if (year > 1870)
				day = 1;
		}

		if ((day == 1 && month == 0 && year == 1870) || year <= 1870) {
			title = "";
		} else {
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.YEAR, year);
			calendar.set(Calendar.MONTH, month);
			calendar.set(Calendar.DAY_OF_MONTH, day);
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);

			title = DateUtils.getDateFormat(this).format(calendar.getTime());
		}
		String serviceName = groupArgs.getString("GroupDesc");
		title = StringUtils.join(title, getString(R.string.service_label).concat(" "), serviceName);
		return title;
	}

	/**
	 * Builds the drawer list in order: two headers, the main group (id 0), one entry per database
	 * group, the -2 action, a separator and the -4 settings entry. On an exception the entries
	 * gathered so far are still returned, and the cursor and helper are closed in every case.
	 */
	public static final class GroupListLoader extends AsyncTaskLoader<List<ChartDataSet>> {

		public Activity context;

		public GroupListLoader(Activity activity) {
			super(activity);
			context = activity;
		}

		@Override
		public List<ChartDataSet> loadInBackground() {
			Cursor cursor = null;
			ArrayList<ChartDataSet> groups = new ArrayList<ChartDataSet>();
			PublisherDatabase database = new PublisherDatabase(context, true);
			try {
				database.open();

				groups.add(new ChartDataSet(context.getString(R.string.menu_attendance), true));
				groups.add(new ChartDataSet(context.getString(R.string.menu_home_visit)));
				groups.add(new ChartDataSet(0, context.getString(R.string.main_group), R.drawable.ic_sofa_white_24dp));

				cursor = database.queryPublisherGroups();
				if (cursor != null && cursor.moveToFirst()) {
					int index = cursor.getColumnIndex("_id");
					int nameIndex = cursor.getColumnIndex("Name");
					do {
						groups.add(new ChartDataSet((int) cursor.getLong(index), cursor.getString(nameIndex), R.drawable.ic_group_white_24px));
					} while (cursor.moveToNext());
				}

				groups.add(new ChartDataSet(-2, context.getString(R.string.only_reporting), R.drawable.ic_account_supervisor_circle_white_24dp));

				groups.add(new ChartDataSet());
				groups.add(new ChartDataSet(-4, context.getString(R.string.menu_settings), R.drawable.com_ic_settings_white_24px));
			} catch (Exception ex) {
				ErrorReporter.report(ex, context);
			} finally {
				if (cursor != null)
					cursor.close();
				database.closeOpenHelper();
			}
			return groups;
		}

	}

	@Override
	public Loader<List<ChartDataSet>> onCreateLoader(int id, Bundle args) {
		return new GroupListLoader(this);
	}

	@Override
	public void onLoaderReset(Loader<List<ChartDataSet>> loader) {
		groupAdapter.clear();
	}

	@Override
	public void onDestroy() {
		if (groupAdapter != null) {
			groupAdapter.clear();
		}
		if (pagerAdapter != null) {
			pagerAdapter.release();
		}
		super.onDestroy();
	}
	
	/**
	 * Tab 0 shows the sort menu and tab 1 hides it; before the menu exists this does nothing.
	 */
	public final void setSortVisible(int subPosition) {
		MenuItem item = null;
		switch (subPosition) {
		case 0:
			item = sortMenuItem;
			if (item == null) {
				return;
			}
			item.setVisible(true);
			return;
		case 1:
			item = sortMenuItem;
			if (item == null) {
				return;
			}
			item.setVisible(false);
			return;
		}
	}

	public final ServiceDate getDateForGroup(long groupID) {
		return (int) groupID == 5 ? yearDate : monthDate;
	}

	/**
	 * Share and export entries work only in the month view (option 1).
	 */
	public final void updateShareMenu(long option) {
		// If share menu is initialized
		if (shareItem != null) {
			shareItem.setEnabled(option == 1);
		}
		if (exportItem != null) {
			exportItem.setEnabled(option == 1);
		}
	}

	/**
	 * Marks the result as OK so the calling screen knows data changed.
	 */
	public final void resetResult() {
		resultCode = RESULT_OK;
		setResult(resultCode);
	}

	/**
	 * Both exports use the report tab's group, period and view, so nothing happens until that tab
	 * has been built. exportSheet also passes the sort order.
	 */
	public final void exportReport(FileHelper.ExportAction action) {
		AttendanceReportFragment fragment = pagerAdapter.reportFragment;
		if (fragment != null) {
			AttendanceReportFragment.runWithPermission(action, fragment.getActivity(), fragment.group, fragment.period, fragment.option);
		}
	}

	public final void exportSheet(FileHelper.ExportAction action) {
		AttendanceReportFragment fragment = pagerAdapter.reportFragment;
		if (fragment != null) {
			AttendanceReportFragment.runInBackground(action, fragment.getActivity(), fragment.group, fragment.period, fragment.option, fragment.orderAsc);
		}
	}

	/**
	 * Takes the current group and the period of the selected view now, then runs the export on a
	 * new thread.
	 */
	public final void runExportInBackground(FileHelper.ExportAction action) {
		ChartDataSet group = currentGroup;
		ServiceDate date = getDateForGroup(getSelectedItem().id);
		Thread t = new Thread(new ExportS88Task(this, action, group, date));
		t.start();
	}

}
