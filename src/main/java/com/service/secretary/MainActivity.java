/*
 * Runs the main screen: a drawer menu of actions and favorites, a two-page pager of congregation
 * reports for one month and one group, and the export, lock and backup actions started from the
 * drawer. Loader 0 fills the group spinner through PublisherGroupsLoader, and loader 1 builds the
 * drawer entries as a MenuData. A drawer click passes the entry id to handleMenuAction, where
 * negative ids are actions and other ids open a publisher. The activity and MainPagerAdapter share
 * one ServiceDate that next and previous change in place. appfileStatus and the import items are
 * saved and restored so the congregation file task and pending import survive recreation.
 */
package com.service.secretary;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.service.common.ActivityEventHandler;
import com.service.common.CountryCodes;
import com.service.common.DateUtils;
import com.service.common.DateUtils.ServiceDate;
import com.service.common.DialogUtils;
import com.service.common.DialogUtils.GroupItem;
import com.service.common.NavigationDrawerFragment;
import com.service.common.preferences.ImportPreferenceBase;
import com.service.common.preferences.LocalBDPreference;
import com.service.common.widgets.ButtonContact;
import com.service.secretary.preferences.ExportPreference;
import com.service.secretary.preferences.GeneralPreference;
import com.service.secretary.preferences.ImportPreference;

import base.BaseActivity;
import app.core.AskLaterClickListener;
import app.core.BaseAppDelegate;
import app.core.LoaderTabFragment;
import app.core.DeferredRunnable;
import app.core.DontAskAgainClickListener;
import app.core.ErrorHandler;
import app.core.OnlineBdClickListener;
import app.core.ResultHandler;
import app.db.DbAdapter;
import app.db.DrawerAdapter;
import app.db.DrawerAdapter.ChartDataSet;
import app.db.GroupNavAdapter;
import app.db.TabPagerAdapter;
import app.drive.DriveBackupManager;
import app.export.ExportDialogListener;
import app.export.MainCallback;
import app.export.MainDialogClickListener;
import app.export.MainRefreshTask;
import app.export.ServiceLauncher;
import app.notification.NotificationHelper;
import app.pdf.PdfSettingsPreference;
import util.ErrorReporter;
import util.StringUtils;
import app.widget.BottomNavigationView;
import data.Workbook;
import file.export.FileHelper;
import support.EnumValues;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * The activity is the callback target for its own groups loader (id 0), the merge/replace dialog,
 * database restore events, the congregation file ExportFragment and the drawer. The menu loader
 * (id 1) is handled by a separate DrawerLoaderCallbacks held in menuCallbacks.
 */
public class MainActivity extends BaseActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks, LoaderManager.LoaderCallbacks<List<GroupItem>>,
		DialogUtils.DoneCallback, DbAdapter.DataListener, DialogUtils.Refreshable, ExportFragment.ExportListener
{
	/**
	 * appfileStatus uses 0 for idle, 1 once the congregation file task has begun with its progress
	 * dialog, and 2 once the user chose to continue in the background with the stop notification
	 * shown.
	 */
	public static final int STATUS_IDLE = 0;

	public MainPagerAdapter pagerAdapter;
	public GroupNavAdapter menuAdapter;
	public NavigationDrawerFragment drawerFragment;
	public DrawerLayout drawerLayout;
	public View drawerView;
	/**
	 * This is the month shown on screen. After onCreate, pagerAdapter.period refers to this same
	 * object, so in-place changes by DateUtils.next or previous reach both.
	 */
	public ServiceDate period;
	/**
	 * Stays null until the end of onCreate. refreshRestartLoaders checks it so that restarts
	 * requested before the loaders exist do nothing.
	 */
	public LoaderManager.LoaderCallbacks<List<GroupItem>> groupsCallbacks;
	public LoaderManager.LoaderCallbacks<MenuData> menuCallbacks;
	/**
	 * Drawer model from the latest menu load. handleMenuAction reads its locked flag and
	 * reminderCount, so a drawer action run before loader 1 first delivers would find it null.
	 */
	public MenuData menuData;
	public ProgressDialog progressDialog;
	public NotificationManager notificationManager;
	/**
	 * Both this and notificationManager are non-null only while the stop notification (id -13) is
	 * showing. onProgress updates the notification only then, and onFinished clears both.
	 */
	public NotificationHelper.NotificationBuilderCompat progressNotification;
	/**
	 * Import candidates found in a spreadsheet opened from outside. They are kept across
	 * recreation so that permission result 2874 can still confirm the import.
	 */
	public List<ImportPreferenceBase.ImportItem> itemsToImport;
	public boolean pendingRefresh = false;
	/**
	 * The last drawer id handled. Permission result 3429 replays it so an action blocked on folder
	 * access runs again once access is granted.
	 */
	public int lastMenuId = -1;
	/**
	 * Set by onLoadFinished for loader 0. currentGroup indexes into it with the spinner position
	 * and falls back to a group with id -2 while it is null.
	 */
	public List<GroupItem> groups = null;
	public int appfileStatus = STATUS_IDLE;

	/** Builds the S1 spreadsheet of the given month and shares it */
	public static void exportS1Report(Activity activity, ServiceDate date)
	{
		// Errors and exceptions are both caught and reported, so a failed export never reaches the
		// caller. This matters because the method also runs from background threads.
		try
		{
			FileHelper.DocumentFile folder = ExportPreference.GetExportS1Folder(activity);
			// If access to the export folder is missing, nothing is built. The request uses code
			// 3429, and onRequestPermissionsResult replays the last drawer action when access is
			// granted.
			if(folder.ensurePermission(activity, 3429))
			{
				String sheetName = activity.getString(2131624570);
				Workbook workbook = new Workbook();
				Workbook.Sheet sheet = workbook.addSheet();
				sheet.name = sheetName;

				// Congregation header
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
				String name = prefs.getString("prefExportS1ConfCongregationName", "");
				String number = prefs.getString("prefExportS1ConfCongregationNumber", "");
				String city = prefs.getString("prefExportS1ConfCongregationCity", "");
				String province = prefs.getString("prefExportS1ConfCongregationProvince", "");
				if(!StringUtils.isEmpty(province))
				{
					// With a province set, the city text becomes "city, province" in the second
					// cell of the congregation title row.
					city = city.concat(", ").concat(province);
				}
				String month = DateUtils.getMonthText(activity, date, true);
				String numberText;
				if(!StringUtils.isEmpty(number))
				{
					// The congregation number is shown as the note next to the month title only
					// when it is set. Otherwise the note is null.
					numberText = StringUtils.format(activity, activity.getString(2131624290), number);
				}
				else
				{
					numberText = null;
				}
				Workbook.Sheet.Row titleRow;
				// Without a name and city, only the month title row is written. Otherwise the
				// congregation row is added first, and the index of the month row is moved down by
				// 2.
				if(StringUtils.isEmpty(name) && StringUtils.isEmpty(city))
				{
					titleRow = sheet.addTitleRowWithNote(month, numberText, 6);
				}
				else
				{
					sheet.addTitleRowWithNote(name, city, 6);
					titleRow = sheet.addTitleRowWithNote(month, numberText, 6);
					titleRow.index += 2;
				}

				// Columns
				sheet.addNextColumn(19.2F);
				// Column 0 holds the row labels at width 19.2. Columns 1 to 6 hold the six figures
				// at 11.2 each, matching the six header cells below.
				for(int column = 1; column <= 6; column++)
				{
					sheet.addNextColumn(11.2F);
				}
				Workbook.CellFormat headerStyle = sheet.getHeaderStyle();
				Workbook.CellFormat totalStyle = sheet.getTitleStyle();

				// Header row
				Workbook.Sheet.Row headerRow = sheet.getOrCreateRow(titleRow.index + 2);
				headerRow.addCell(0).style = headerStyle;
				headerRow.addString(1, activity.getString(2131624440)).style = headerStyle;
				headerRow.addString(2, activity.getString(2131624429)).style = headerStyle;
				headerRow.addString(3, activity.getString(2131624465)).style = headerStyle;
				headerRow.addString(4, activity.getString(2131624339)).style = headerStyle;
				headerRow.addString(5, activity.getString(2131624444)).style = headerStyle;
				headerRow.addString(6, activity.getString(2131624399)).style = headerStyle;

				// One MonthlyReport holds the counts for all three publisher kinds, so each of the
				// next three rows reads one block of its fields into columns 1 to 6.
				PublisherDatabase.MonthlyReport report = new PublisherDatabase.MonthlyReport(activity, date);

				Workbook.Sheet.Row publishersRow = sheet.getOrCreateRow(headerRow.index + 1);
				publishersRow.addString(0, activity.getString(2131624654));
				publishersRow.addInteger(1, report.publisherReports);
				publishersRow.addInteger(2, report.publisherPlacements);
				publishersRow.addInteger(3, report.publisherVideos);
				publishersRow.addInteger(4, report.publisherHours);
				publishersRow.addInteger(5, report.publisherReturnVisits);
				publishersRow.addInteger(6, report.publisherStudies);

				Workbook.Sheet.Row auxiliaryRow = sheet.getOrCreateRow(publishersRow.index + 1);
				auxiliaryRow.addString(0, activity.getString(2131624421));
				auxiliaryRow.addInteger(1, report.auxiliaryReports);
				auxiliaryRow.addInteger(2, report.auxiliaryPlacements);
				auxiliaryRow.addInteger(3, report.auxiliaryVideos);
				auxiliaryRow.addInteger(4, report.auxiliaryHours);
				auxiliaryRow.addInteger(5, report.auxiliaryReturnVisits);
				auxiliaryRow.addInteger(6, report.auxiliaryStudies);

				Workbook.Sheet.Row regularRow = sheet.getOrCreateRow(auxiliaryRow.index + 1);
				regularRow.addString(0, activity.getString(2131624424));
				regularRow.addInteger(1, report.regularReports);
				regularRow.addInteger(2, report.regularPlacements);
				regularRow.addInteger(3, report.regularVideos);
				regularRow.addInteger(4, report.regularHours);
				regularRow.addInteger(5, report.regularReturnVisits);
				regularRow.addInteger(6, report.regularStudies);

				// Totals of the rows above
				Workbook.Sheet.Row totalRow = sheet.getOrCreateRow(regularRow.index + 1);
				totalRow.addString(0, activity.getString(2131624671)).style = totalStyle;
				// Each sum runs from the row after the header to the row before the totals, which
				// covers the publishers, auxiliary and regular rows. In the example above that is
				// rows 3 to 5.
				totalRow.addSumFormula(1, headerRow.index + 1, totalRow.index - 1).style = totalStyle;
				totalRow.addSumFormula(2, headerRow.index + 1, totalRow.index - 1).style = totalStyle;
				totalRow.addSumFormula(3, headerRow.index + 1, totalRow.index - 1).style = totalStyle;
				totalRow.addSumFormula(4, headerRow.index + 1, totalRow.index - 1).style = totalStyle;
				totalRow.addSumFormula(5, headerRow.index + 1, totalRow.index - 1).style = totalStyle;
				totalRow.addSumFormula(6, headerRow.index + 1, totalRow.index - 1).style = totalStyle;

				Workbook.Sheet.Row footerRow = sheet.getOrCreateRow(totalRow.index + 2);
				String activeText = String.valueOf(report.activePublishers);
				// The footer states the number of active publishers in column 0. For the months
				// that pass the date test below, the average hours go in column 6 of the same row.
				footerRow.addString(0, StringUtils.format(activity, activity.getString(2131624434), activeText));

				// Only for months after August 2019
				int year = date.year;
				// Traced through the condition: any year after 2019 passes, as does 2019 with a
				// month above 8, or month 8 with a day of 1 or more. Any month of 2018 and month 7
				// of 2019 fail, so the average is not computed for them.
				if(!(year <= 2019 && (year != 2019 || date.month <= 8) && (year != 2019 || date.month != 8 || date.day < 1)))
				{
					PublisherDatabase db = null;
					try
					{
						// A separate database connection is opened just for the summary. It is
						// closed in the finally block even when buildSummary throws, and a failure
						// here only drops the average cell, not the export.
						db = new PublisherDatabase(activity, true);
						db.open();
						// The summary is built for a single month over a data set with id 0.
						// averageHours of its minutes gives the figure written into column 6.
						PublisherDatabase.ChartData summary = db.buildSummary(new ChartDataSet(0, "", ""), date, 1);
						Workbook.CellFormat averageStyle = sheet.addCellFormat();
						averageStyle.alignment = new Workbook.CellAlignment(5);
						String average = String.valueOf(summary.minutes.averageHours());
						footerRow.addString(6, StringUtils.format(activity, activity.getString(2131624539), average)).style = averageStyle;
					}
					catch(Exception e)
					{
						ErrorReporter.reportException(e, activity);
					}
					finally
					{
						if(db != null)
						{
							db.closeAll();
						}
					}
				}

				// The file name is the date formatted with "-" as separator, followed by "-S1". A
				// null uri means nothing was saved, and then no notification or share follows.
				Uri uri = folder.saveXlsx(activity, workbook, date.format("-").concat("-S1"));
				if(uri != null)
				{
					FileHelper.ExportAction action = FileHelper.ExportAction.Export;
					String title = activity.getString(2131624449);
					// The notification id comes from year*100 and month, so each month's export
					// gets its own notification and a new export of the same month replaces the
					// old one.
					int notifyId = DialogUtils.makeNotificationId(date.year * 100, date.month);
					ServiceLauncher.registerSecretaryTab(activity);
					FileHelper.completeExport(action, uri, activity, title, month, notifyId, R.drawable.ic_file_move_outline_white_24dp, null,
							"secretary");
				}
			}
		}
		catch(Error e)
		{
			ErrorReporter.reportError(e, activity);
		}
		catch(Exception e)
		{
			ErrorReporter.reportException(e, activity);
		}
	}

	/** Recover the selected item from the navigation drawer */
	@Override
	public void onDrawerItemSelected(ChartDataSet item)
	{
		// lastMenuId is stored before dispatch so that a permission request raised by the action
		// can replay it. Ids that handleMenuAction does not know are treated as publisher ids,
		// such as the favorites, whose ids come from the _id column.
		if(handleMenuAction(lastMenuId = item.id) == false)
		{
			ServiceLauncher.openPublisherDetail(this, lastMenuId, item.name, 1, period, 510, false);
		}
	}

	/** Handle long clicks from the menu items */
	@Override
	public boolean onDrawerItemLongClicked(ChartDataSet item)
	{
		// Only groups can be edited
		int id = item.id;
		// Negative ids are the drawer's fixed actions and return false so that no editor opens. A
		// non-negative id opens the edit screen with result code 510, which triggers a full
		// refresh on return.
		return id >= 0 && ServiceLauncher.openPublisherSave(this, id, 510);
	}

	/**
	 * Returns true when the id is one of the fixed drawer actions from -14 to -1 and false for any
	 * other id. Several cases start background threads or dialogs and return at once, without
	 * waiting for them to finish.
	 */
	public final boolean handleMenuAction(int id)
	{
		FileHelper.ExportAction action = FileHelper.ExportAction.Export;

		switch(id)
		{
		// Publishers list of the service year
		case -14:
		{
			MainPagerAdapter adapter = pagerAdapter;
			if(adapter.monthsPage != null)
			{
				ServiceDate date = adapter.period;
				int month = date.month;
				int serviceYear = date.getServiceYear();
				// Month 8 is counted in the year before its service year. For example, with a
				// service year of 2024, month 3 sends Year 2025, while month 8 sends Year 2024,
				// each with Month 7 and Day 31.
				int year = month == 8 ? serviceYear - 1 : serviceYear;
				CongregationTotalFragment page = adapter.monthsPage;
				FragmentActivity activity = page.getActivity();
				Intent intent = new Intent(activity, PublisherListActivity.class);
				intent.putExtra("ListMode", 7);
				intent.putExtra("Year", year + 1);
				intent.putExtra("Month", 7);
				intent.putExtra("Day", 31);
				intent.putExtra("Option", 60);
				intent.putExtra("idGroup", page.groupId);
				// The list is started from the months page's own activity with code 510, so
				// returning from it refreshes the pages and loaders.
				activity.startActivityForResult(intent, 510);
			}
			break;
		}

		// Settings
		case -13:
			DialogUtils.openSettings(this, null);
			break;

		// Groups list
		case -12:
			GeneralPreference.OpenListGroupsService(this);
			break;

		// Backups (online)
		case -11:
		{
			DriveBackupManager driveManager = new DriveBackupManager(this);
			driveManager.listener = this;
			// The activity is the listener of the Drive manager. A successful restore calls
			// onRestoreSucceeded, which reloads every page and both loaders.
			driveManager.start();
			break;
		}

		// Congregation file
		case -10:
			// Show message if an action is being performed
			if(appfileStatus > STATUS_IDLE)
			{
				ErrorReporter.showToast(this, getString(2131624526), Toast.LENGTH_LONG);
			}
			// Begin now
			else
			{
				appfileStatus = 1;
				FragmentManager fm = getSupportFragmentManager();
				ExportFragment fragment = (ExportFragment)fm.findFragmentByTag("appfile_fragment");
				// The fragment is kept under a fixed tag so it survives recreation. If it already
				// exists, its dialog is shown again instead of adding a second copy.
				if(fragment == null)
				{
					fm.beginTransaction().add(new ExportFragment(), "appfile_fragment").commit();
				}
				else
				{
					fragment.showExportDialog();
				}
			}
			break;

		// Monthly report export, after recommending the S1 form
		case -9:
			// showDialogRecommendedForm returns true when it showed its dialog. Then the export
			// runs from that dialog's button, and otherwise it runs right away.
			if(!PdfSettingsPreference.showDialogRecommendedForm(this, 2131624445, "formS1", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					runSyncTask();
				}
			}))
			{
				runSyncTask();
			}
			break;

		// S1 export
		case -8:
			// While the month is unlocked, the user must confirm first through
			// ExportDialogListener. A locked month is exported on a new thread without asking.
			if(!menuData.locked)
			{
				DialogUtils.showConfirmDialog(this,
						getString(2131624445),
						StringUtils.joinLines(getString(2131624547), getString(2131624165)),
						new ExportDialogListener(this));
			}
			else
			{
				new Thread(new ExportS1Task(this, period, action)).start();
			}
			break;

		// Open the adjustments
		case -7:
			if(pagerAdapter.monthsPage != null)
			{
				CardReportCongregationTotal card = pagerAdapter.monthsPage.reportTotalCard;
				if(card != null)
				{
					card.openAdjustments();
				}
			}
			break;

		// Unlock months
		case -6:
			lockMonths(false);
			break;

		// Lock months
		case -5:
			// If there's still reminders left
			if(menuData.reminderCount > 0)
			{
				DialogUtils.showConfirmDialog(this,
						getString(2131624545),
						StringUtils.joinLines(getResources().getQuantityString(R.plurals.plurals_reminder_left, menuData.reminderCount, menuData.reminderCount), getString(2131624165)),
						new MainDialogClickListener(this));
			}
			// Lock directly
			else
			{
				lockMonths(true);
			}
			break;

		// Reminders list
		case -4:
		{
			Intent intent = new Intent(this, PublisherListActivity.class);
			intent.putExtra("ListMode", 2);
			intent.putExtra("ForMultiSelection", true);
			intent.putExtra("Option", 11);
			// The period extras carry the shown month to the list. idGroup -2 is the same value
			// currentGroup uses when no groups are loaded.
			period.putExtras(intent);
			intent.putExtra("idGroup", -2L);
			startActivity(intent);
			break;
		}

		// Report export of the current group
		case -3:
		{
			GroupItem group = currentGroup();
			new Thread(new ReportExportTask(this, period, group, action)).start();
			break;
		}

		case -2:
		{
			Intent intent = new Intent(this, PublisherListActivity.class);
			intent.putExtra("ListMode", 4);
			intent.putExtra("Option", 50);
			period.putExtras(intent);
			intent.putExtra("idGroup", -2L);
			// The list is opened for a result with code 510, so any changes made there trigger the
			// full refresh in onActivityResult.
			startActivityForResult(intent, 510);
			break;
		}

		// Rate dialog
		case -1:
			try
			{
				// The update check is only attempted from Lollipop on, and only when a manager
				// is available.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				{
					AppUpdateManager manager = DialogUtils.getAppUpdateManager(this);
					if(manager != null)
					{
						Task<AppUpdateInfo> task = manager.getAppUpdateInfo();
						Executor executor = TaskExecutors.MAIN_THREAD;
						// Both listeners run on the main thread. ResultHandler receives the update
						// info and ErrorHandler handles a failed lookup.
						task.addOnSuccessListener(executor, new ResultHandler(this));
						// Handle error
						task.addOnFailureListener(executor, new ErrorHandler(this));
					}
				}
			}
			catch(Error e)
			{
				ErrorReporter.reportError(e, this);
			}
			catch(Exception e)
			{
				ErrorReporter.reportException(e, this);
			}
			break;

		default:
			return false;
		}

		return true;
	}

	/** Exports the monthly report, asking first while the months are unlocked */
	public final void runSyncTask()
	{
		// The check uses the lock state from the last menu load. An unlocked month asks for
		// confirmation before MainRefreshTask runs on a new thread.
		if(!menuData.locked)
		{
			DialogUtils.showConfirmDialog(this,
					getString(2131624449),
					StringUtils.joinLines(getString(2131624547), getString(2131624165)),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							new Thread(new MainRefreshTask(MainActivity.this, period)).start();
						}
					});
		}
		else
		{
			new Thread(new MainRefreshTask(this, period)).start();
		}
	}

	/** After restoring a backup message */
	@Override
	public void onRestoreSucceeded()
	{
		// Do a full refresh
		pagerAdapter.refreshPages();
		// This restarts both the groups and the menu loaders, because a restored database can
		// change the groups, the lock state and the favorites.
		refreshRestartLoaders(true, true);
	}

	/** Called whenever the congregation file task is finished */
	@Override
	public void onFinished()
	{
		try
		{
			// Mark it idle again
			appfileStatus = STATUS_IDLE;
			if(notificationManager != null)
			{
				// Hide progress notification
				notificationManager.cancel(-13);
			}
			progressNotification = null;
			notificationManager = null;
			if(progressDialog != null)
			{
				// End progress dialog
				progressDialog.dismiss();
				progressDialog = null;
			}

			// Remove fragment
			FragmentManager fm = getSupportFragmentManager();
			ExportFragment fragment = (ExportFragment)fm.findFragmentByTag("appfile_fragment");
			if(fragment != null)
			{
				// Removing the tagged fragment means the next congregation file action adds a
				// fresh one instead of reusing the finished one.
				fm.beginTransaction().remove(fragment).commit();
			}
		}
		catch(Error e)
		{
			ErrorReporter.reportError(e, this);
		}
	}

	/** Called when the groups list was loaded */
	@Override
	public void onLoadFinished(Loader<List<GroupItem>> loader, List<GroupItem> data)
	{
		// Only loader 0 delivers group lists to this activity, so any other id is ignored.
		if(loader.getId() == 0)
		{
			try
			{
				// Refill the menu groups
				groups = data;
				GroupNavAdapter adapter = menuAdapter;
				CharSequence title = DateUtils.getTitle(this, period, 1);
				TabPagerAdapter pages = adapter.pagerAdapter;
				// The selection is kept by asking the adapter for the group id at the pager's
				// current page, or page 0 when it has no pager. The title is rebuilt from the
				// shown month.
				adapter.setGroups(data, adapter.getGroupId(pages != null ? pages.getCurrentPage() : 0));
				adapter.hasSubtitle = false;
				adapter.title = title;
				adapter.hasTitle = true;
				adapter.notifyDataSetChanged();
			}
			catch(Exception e)
			{
				ErrorReporter.reportException(e, this);
			}
		}
	}

	/** Should be called when the publishers list is changed */
	@Override
	public void refresh()
	{
		// pendingRefresh only records that a refresh was asked for, and nothing else in this class
		// reads it.
		pendingRefresh = true;
		if(menuData != null)
		{
			// Turn back the selection of the first menu item
			int index = menuData.headerEnd;
			// headerEnd is the index right after the logo, which is 1 in MenuLoader, so the entry
			// made visible again is the update entry with id -1.
			if(index != -1)
			{
				DrawerAdapter adapter = drawerFragment.drawerAdapter;
				if(adapter != null)
				{
					adapter.items.get(index).visible = true;
				}
			}
			drawerFragment.refreshAdapter();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// A RESTART_ACTIVITY extra is checked before any request code. It ends this instance and
		// starts a new one with the same intent, so the rest of the result is skipped.
		super.onActivityResult(requestCode, resultCode, intent);
		// Receive backup restore request from preferences
		if(intent != null && intent.getBooleanExtra("RESTART_ACTIVITY", false))
		{
			// Recreate the activity
			Intent newIntent = getIntent();
			setResult(resultCode, intent);
			finish();
			startActivity(newIntent);
			return;
		}
		// Request code 0 skips the switch and gets a full refresh. For other codes except 9243 a
		// result other than RESULT_OK returns early, and code 510 breaks out to the same full refresh.
		if(requestCode != 0)
		{
			// 9243 is let through even on failure, because its case acts only when the result is
			// not RESULT_OK.
			if(resultCode != RESULT_OK && requestCode != 9243)
			{
				return;
			}
			switch(requestCode)
			{
			// During the rating process
			case 207:
			{
				// Register if the user did tried to rate
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				final Long time = prefs.getLong("RatedPrefIntent", 0L);
				// The stored value is a day number saved when the rating was started. Only when 8
				// or more days have passed since then is RatedPrefOk set to true.
				if(DateUtils.currentDay() - time >= 8L)
				{
					// Then it worked
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("RatedPrefOk", true);
					editor.apply();
				}
				return;
			}

			// 510 leaves the switch, unlike the other cases, so the code falls through to the full
			// refresh at the end of the method.
			case 510:
				break;

			// Returning from the adjustments
			case 520:
			{
				boolean adjusted = false;
				if(intent != null && intent.getBooleanExtra("HasData", false))
				{
					adjusted = true;
				}
				// Draw the card with the adjustments icon
				if(pagerAdapter.monthsPage != null)
				{
					// This assumes the months page already has its total card, since
					// reportTotalCard is not checked for null here, unlike in other places.
					pagerAdapter.monthsPage.reportTotalCard.setHasAdjustments(adjusted);
				}
				// The adjusted state is updated on the card and in the drawer subtitle without a
				// reload. An empty subtitle means there are no adjustments.
				menuData.setAdjusted(this, adjusted);
				drawerFragment.refreshAdapter();
				return;
			}

			case 1007:
			{
				// This starts the Drive backup manager again, the same way the online backup
				// drawer action does.
				DriveBackupManager driveManager = new DriveBackupManager(this);
				driveManager.listener = this;
				driveManager.start();
				return;
			}

			case 1016:
				// The detail result is passed on with its request code and data, and no refresh
				// follows.
				ServiceLauncher.handleDetailResult(requestCode, intent, this);
				return;

			case 9243:
				if(resultCode != RESULT_OK)
				{
					refresh();
				}
				return;

			default:
				return;
			}
		}
		pagerAdapter.refreshPages();
		refreshRestartLoaders(true, true);
	}

	/** Called when this activity is re-created */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// setupToolbarActivity inflates the drawer layout that the findViewById calls further down
		// need, so it must come first.
		DialogUtils.setupToolbarActivity(this, R.layout.com_activity_drawer, 2131624481, true);

		// Read the last date
		if(savedInstanceState != null)
		{
			// The month is read back with the empty key prefix that onSaveInstanceState uses when
			// saving it.
			period = new ServiceDate(savedInstanceState, "");
			lastMenuId = savedInstanceState.getInt("lastIdMenu");
			// Recover backup state
			appfileStatus = savedInstanceState.getInt("appfile_status");
			// A task that was running when the activity was recreated gets its progress dialog
			// back. A task sent to the background gets its stop notification back, so onProgress
			// has a target again.
			if(appfileStatus == 1 /*backup had begun*/ )
			{
				// Try to recover progress dialog
				showProgressDialog();
			}
			else if(appfileStatus == 2 /*abort was requested*/ )
			{
				// Try to recover stop request
				showStopNotification();
			}
		}
		// Get the current month
		else if(period == null)
		{
			// The else-if only runs on a first start, so a restored activity keeps the month it
			// had.
			period = ServiceLauncher.defaultPeriod();
		}

		// Try to check for importable files and automatic PDF detection
		boolean opportunity = false;
		if(savedInstanceState == null)
		{
			// When opened from an external spread sheet
			try
			{
				Intent intent = getIntent();
				// For a spreadsheet, the import items are collected and checked. opportunity is
				// true even when the intent has no data, which still blocks the startup dialogs.
				if(intent != null && StringUtils.areEqual(intent.getType(), "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"))
				{
					FileHelper.DocumentFile file = getIntentData();
					if(file != null)
					{
						itemsToImport = new ArrayList<ImportPreferenceBase.ImportItem>();
						ImportPreferenceBase.CheckReadyToImport(this, itemsToImport, file, ImportPreference.getItemsToImportBase(),
								ImportPreference.GetImportListenerBase(this), true);
					}
					opportunity = true;
				}
			}
			catch(Exception e)
			{
				ErrorReporter.reportException(e, this);
				opportunity = false;
			}

			// When opened from a PDF file
			if(!opportunity)
			{
				try
				{
					Intent intent = getIntent();
					if(intent != null && StringUtils.areEqual(intent.getType(), "application/pdf"))
					{
						Intent listIntent = new Intent(this, PublisherListActivity.class);
						listIntent.putExtra("ListMode", 0);
						// The PDF is passed to the list with list mode 0, together with the shown
						// month and group, and is opened for result code 510.
						putGroupExtra(listIntent);
						listIntent.setData(intent.getData());
						startActivityForResult(listIntent, 510);
						opportunity = true;
					}
				}
				catch(Exception e)
				{
					ErrorReporter.reportException(e, this);
					opportunity = false;
				}
			}
			// Restore from a file
			if(!opportunity)
			{
				// The local backup restore handler gets the launch intent, and its return value
				// decides whether the later handlers are skipped.
				opportunity = LocalBDPreference.RestoringFile(this, getIntent());
			}
			// When opened from a widget
			if(!opportunity)
			{
				try
				{
					Intent intent = getIntent();
					if(intent.getBooleanExtra("Report", false) != false)
					{
						Intent listIntent = new Intent(this, PublisherListActivity.class);
						listIntent.putExtra("ListMode", 1);
						listIntent.putExtra("Option", 10);
						// Get the report arguments
						Bundle bundle = intent.getBundleExtra("ReportArgs");
						listIntent.putExtra("Report", true);
						listIntent.putExtra("ReportArgs", bundle);
						// The shown month is replaced by the one in the report arguments. This
						// runs before putGroupExtra so the list gets the same month.
						period = new ServiceDate(bundle, "");
						// Read the extra group
						putGroupExtra(listIntent);
						startActivityForResult(listIntent, 510);
						opportunity = true;
					}
				}
				catch(Exception e)
				{
					ErrorReporter.reportException(e, this);
					opportunity = false;
				}
			}
		}
		// When returning to main activity just parse the extras
		else
		{
			// Only the saved import items are restored here. The external-file handlers and
			// startup dialogs run only on a fresh start.
			int size = savedInstanceState.getInt("itemsDialogSize", 0);
			if(size > 0)
			{
				itemsToImport = new ArrayList<ImportPreferenceBase.ImportItem>();
				ImportPreferenceBase.RestoreInstanceState(savedInstanceState, size, itemsToImport);
			}
		}

		// Setup dialogs
		if(!opportunity)
		{
			// Order in which the other applications are suggested
			int[] appsByPreference = { 4, 3, 1, 5, 2 };

			// Show current version history and general notifications
			if(savedInstanceState == null)
			{
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				boolean isNewInstall = false;
				if(!prefs.contains("FirstInstall"))
				{
					// Mark this new install time
					prefs.edit().putLong("FirstInstall", DateUtils.currentDay()).apply();
					isNewInstall = true;
				}
				// Is the application just updated?
				int currentVersion = DialogUtils.getVersionCode(this);
				int lastVersion = prefs.getInt("lastVersion", 0);
				boolean versionUpdated = false;
				boolean newsShown = false;
				// lastVersion defaults to 0, so a first run also counts as updated. That triggers
				// the database upgrade below but not the news dialog.
				if(lastVersion < currentVersion)
				{
					prefs.edit().putInt("lastVersion", currentVersion).apply();
					versionUpdated = true;
					// It's not a new install
					if(isNewInstall == false)
					{
						// Show news dialog
						try
						{
							// Get the application instance
							BaseAppDelegate delegate = (BaseAppDelegate)getApplicationContext();
							delegate.getUpdateVersionsId();
							// Get the versions from the application
							int[] versions = this.getResources().getIntArray(delegate.getUpdateVersionsId());
							// Get the news messages related to those versions
							String[] messages = this.getResources().getStringArray(delegate.getUpdateNotesId());

							// Build the entry and show the dialog, if needed
							StringBuilder text = new StringBuilder();
							int messIndex = 0;
							// versions and messages are parallel arrays matched by index. For
							// example, with lastVersion 40 and versions {38, 41, 42}, the messages
							// at indexes 1 and 2 are added, each after a newline.
							for(int versionCode : versions)
							{
								if(versionCode > lastVersion)
								{
									String news = messages[messIndex];
									if(!StringUtils.isEmpty(news))
									{
										text.append("\n");
										text.append(news);
									}
								}
								++messIndex;
							}
							// Have a message to show?
							if(text.length() > 0)
							{
								// Set the current application version
								String version = null;
								try
								{
									PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
									version = packageInfo.versionName;
								}
								catch(PackageManager.NameNotFoundException e)
								{
									e.printStackTrace();
									// Error if package is not found
									String message = e.getMessage();
									if(message != null)
									{
										Log.e("Error", message);
									}
								}

								// Show news dialog
								new AlertDialog.Builder(this).setIcon(DialogUtils.getInfoIcon(this))
										.setTitle(StringUtils.format(this, getString(2131624129), version)).setIcon(DialogUtils.getInfoIcon(this))
										.setMessage(text.substring(1)).setPositiveButton(android.R.string.ok, null).setCancelable(false).show();
								newsShown = true;
							}
						}
						catch(Exception e)
						{
							ErrorReporter.logException(e, this);
							newsShown = false;
						}
					}
				}
				// Also check the SDK version
				int currentSDK = Build.VERSION.SDK_INT;
				// A change in the platform SDK level also clears the BackgroundApps preferences
				// and forces the same database upgrade as an app update.
				if(currentSDK != prefs.getInt("LastSDK", 0))
				{
					prefs.edit().putInt("LastSDK", currentSDK).apply();
					// Erase all background app counters
					try
					{
						getSharedPreferences("BackgroundApps", MODE_PRIVATE).edit().clear().apply();
					}
					catch(Exception e)
					{
						ErrorReporter.logException(e, this);
					}
					versionUpdated = true;
				}

				// Get the application instance
				BaseAppDelegate delegate = (BaseAppDelegate)getApplicationContext();

				// Database upgrade
				if(versionUpdated)
				{
					DbAdapter db = null;
					try
					{
						db = delegate.openDatabase(this, true);
						db.updateStructure(false);
						db.updateData();
					}
					catch(SQLException e)
					{
						ErrorReporter.logException(e, this);
					}
					finally
					{
						// Close the database
						if(db != null)
						{
							db.closeAll();
						}
					}
				}
				else
				{
					// Registers the user if required
					if(delegate.isFeatureEnabled(this))
					{
						// Registration runs on a new thread through DeferredRunnable, and only
						// when the delegate reports that the feature is enabled.
						new Thread(new DeferredRunnable(delegate, this, false)).start();
					}
					// Check to send application rating
					try
					{
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
						{
							AppUpdateManager manager = DialogUtils.getAppUpdateManager(this);
							if(manager != null)
							{
								Task<AppUpdateInfo> task = manager.getAppUpdateInfo();
								task.addOnSuccessListener(TaskExecutors.MAIN_THREAD, new ActivityEventHandler(this));
							}
						}
					}
					catch(Error e)
					{
						ErrorReporter.reportError(e, this);
					}
					catch(Exception e)
					{
						ErrorReporter.reportException(e, this);
					}
				}

				// Weekly messages, when no news were shown
				if(newsShown == false)
				{
					Calendar calendar = Calendar.getInstance();
					// The key is the year and week of year joined by a dot. Saving it makes this
					// block run at most once for each key.
					String weekKey = String.valueOf(calendar.get(Calendar.YEAR)) + "." + String.valueOf(calendar.get(Calendar.WEEK_OF_YEAR));
					if(!prefs.getString("LastWeekNews", "").equals(weekKey))
					{
						prefs.edit().putString("LastWeekNews", weekKey).commit();
						// Ask to enable the online backups
						try
						{
							// The online backup prompt appears only when automatic backup is off,
							// the user has not opted out, and isTimeToPrompt allows it under its
							// key with the value 15.
							if(prefs.getBoolean("prefDBOnlineBackupAuto", false) == false
									&& prefs.getBoolean("DontAskToEnabled", false) == false
									&& DialogUtils.isTimeToPrompt(prefs, "AskToEnabledLastTime3", 15))
							{
								new AlertDialog.Builder(this).setTitle(2131624301).setIcon(DialogUtils.getDownloadIcon(this))
										.setMessage(StringUtils.joinResources(this, 2131624190, 2131624191))
										.setCancelable(false).setPositiveButton(android.R.string.yes, new OnlineBdClickListener(this))
										.setNegativeButton(2131624286, new AskLaterClickListener(this))
										.setNeutralButton(2131624277, new DontAskAgainClickListener(this)).show();
								opportunity = true;
							}
						}
						catch(Exception e)
						{
							ErrorReporter.reportException(e, this);
							opportunity = false;
						}

						// It was not shown?
						if(opportunity == false)
						{
							// Suggest the other applications
							for(int index = 0; index < appsByPreference.length; index++)
							{
								// The loop tries the suggestions in appsByPreference order.
								// Setting index to the array length ends it after the first
								// suggestion that is shown. If none is shown, the rate request
								// runs instead.
								int preference = appsByPreference[index];

								// The switch uses the value EnumValues.ordinal gives for each
								// preference. Each case calls showNewAppPromo with its own time
								// key, name, resource and numbers.
								switch(EnumValues.ordinal(preference))
								{
								case 0:
									if(DialogUtils.showNewAppPromo(this, prefs, preference, "TerritoriesLastTime", "Territories", 2131624120,
											65, 7, "com.servico.territorios"))
									{
										opportunity = true;
										index = appsByPreference.length;
									}
									break;

								case 1:
								{
									boolean usePortuguese = false;
									int mcc = getResources().getConfiguration().mcc;
									// Without a mobile country code, use the country of the device
									if(mcc == 0)
									{
										String country = CountryCodes.getCountry(this);
										if(StringUtils.areEqual(country, "BR") || StringUtils.areEqual(country, "076"))
										{
											usePortuguese = true;
										}
									}
									// Brazil
									else if(mcc == 724)
									{
										usePortuguese = true;
									}
									if(DialogUtils.showNewAppPromo(this, prefs, preference, "WaterLastTime", "WaterConsumption", 2131624122,
											185, 7, usePortuguese ? "com.water.consumption.br" : "com.water.consumption"))
									{
										opportunity = true;
										index = appsByPreference.length;
									}
									break;
								}

								case 2:
									if(DialogUtils.showNewAppPromo(this, prefs, preference, "MeetingScheduleLastTime", "MeetingSchedule", 2131624116,
											125, 7, "com.service.meetingschedule"))
									{
										opportunity = true;
										index = appsByPreference.length;
									}
									break;

								case 3:
									if(DialogUtils.showNewAppPromo(this, prefs, preference, "ServiceReportLastTime", "ServiceReport", 2131624119,
											35, 7, "com.service.reports"))
									{
										opportunity = true;
										index = appsByPreference.length;
									}
									break;

								case 4:
									if(DialogUtils.showNewAppPromo(this, prefs, preference, "ToolmapsLastTime", "Toolmaps", 2131624121,
											95, 7, "com.service.fullscreenmaps"))
									{
										opportunity = true;
										index = appsByPreference.length;
									}
									break;

								case 5:
									if(DialogUtils.showNewAppPromo(this, prefs, preference, "SecretaryLastTime", "Secretary", 2131624118,
											155, 7, "com.service.secretary"))
									{
										opportunity = true;
										index = appsByPreference.length;
									}
									break;
								}
							}

							// Not yet found anything?
							if(opportunity == false)
							{
								// The rating prompt is the last option. It runs only when neither
								// the backup prompt nor any promotion was shown this week.
								DialogUtils.showRatingPrompt(this, prefs, false, 22);
							}
						}
					}
				}
			}
		}

		// Get the navigation drawer view
		drawerLayout = this.findViewById(R.id.drawer_layout);
		drawerView = findViewById(R.id.navigation_drawer);

		// Get bottom navigation
		BottomNavigationView bottomNav = new BottomNavigationView(this, null);
		FrameLayout bottom = findViewById(R.id.viewBotton);
		// Add to frame
		bottom.addView(bottomNav);
		bottom.setVisibility(View.VISIBLE);

		// Also set the listener
		bottomNav.setOnMenuItemSelectedListener(new MainCallback(this));

		// Add items
		boolean spacedItems = getResources().getBoolean(R.bool.com_useDrawerTwoPanes);
		// First extra space item
		if(spacedItems)
		{
			bottomNav.addSeparator();
		}
		// The first number of each item is its id. MainCallback receives the selected item through
		// the listener set above.
		bottomNav.addItem(10, 2131624654, R.drawable.ic_group_green_24px);
		bottomNav.addItem(9, 2131624594, R.drawable.ic_account_clock_blue_24dp);
		bottomNav.addItem(20, 2131624484, R.drawable.ic_sofa);
		bottomNav.addItem(11, 2131624450, R.drawable.ic_inbox_full);
		// Second extra space item
		if(spacedItems)
		{
			bottomNav.addSeparator();
		}
		// Background
		bottomNav.setBackgroundColorId(R.color.com_bottom);

		// This screen has no floating button, so the one in the shared layout is hidden.
		findViewById(R.id.fab).setVisibility(View.GONE);

		// Set up the ViewPager with the adapter
		pagerAdapter = new MainPagerAdapter(this, (ViewPager)findViewById(R.id.container));
		// The second argument is the page position that createPage and bindPage switch on: 0 for
		// the months page and 1 for the report page.
		pagerAdapter.addPage(2131624671, 0 /* monthsPage */);
		pagerAdapter.addPage(2131624042, 1 /* reportPage */);

		// Get the groups menu
		GroupNavAdapter adapter = new GroupNavAdapter(this, pagerAdapter, 1L, "main");
		menuAdapter = adapter;
		// Set the click handlers in order to interact with the top spinner
		adapter.pickListener = new GroupNavAdapter.PickListener()
		{
			@Override
			public void onPick(int id, long itemId, boolean restoring)
			{
				// Selections restored by the adapter are ignored, because the pages are built with
				// selectedGroupId already set.
				if(restoring == false)
				{
					MainPagerAdapter pages = MainActivity.this.pagerAdapter;
					// selectedGroupId holds the picked group's id, and the pages then reload with
					// the current state. Only picks made by the user are handled here.
					pages.selectedGroupId = itemId;
					pages.setGroupState(pages.period);
				}
			}
		};
		// Set the default menu and view pager settings
		pagerAdapter.selectedGroupId = adapter.getGroupId(0);
		// Use the loaded date
		pagerAdapter.period = period;
		// pagerAdapter.period is the same object as period. DateUtils.next and previous
		// change it in place, and the pages read it through setGroupState.
		pagerAdapter.selectPage(0 /* monthsPage */, true);

		// Set up the drawer fragment
		drawerFragment = (NavigationDrawerFragment)getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
		// The list is switched to multiple choice and then back to none right away, so it ends
		// without a choice mode.
		drawerFragment.drawerListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		// Reset the choice mode
		drawerFragment.drawerListView.setChoiceMode(ListView.CHOICE_MODE_NONE);

		// Load publishers groups and the menu
		groupsCallbacks = this;
		menuCallbacks = new DrawerLoaderCallbacks(this);
		// Loader 0 loads the groups through this activity, and loader 1 loads the menu through
		// DrawerLoaderCallbacks. groupsCallbacks must be set first, because refreshRestartLoaders
		// does nothing while it is null.
		initLoader(0, null, this);
		initLoader(1, null, menuCallbacks);
	}

	@Override
	public void onDestroy()
	{
		// Both loaders are destroyed before the adapters are cleared, so they cannot deliver
		// results to adapters that have been released.
		destroyLoader(0);
		destroyLoader(1);
		if(menuAdapter != null)
		{
			menuAdapter.clear();
		}
		if(pagerAdapter != null)
		{
			pagerAdapter.release();
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		if(super.onOptionsItemSelected(item))
		{
			return true;
		}
		// Normal buttons
		switch(item.getItemId())
		{
		case android.R.id.home:
			// Exit only if the drawer is disabled
			if(drawerFragment.isDrawerEnabled() == false)
			{
				saveLastTab();
				finish();
			}
			break;

		case R.id.com_menu_export:
			return true;

		case R.id.com_menu_share:
			return true;

		// Go to next month
		case R.id.menu_next:
			// period changes in place. updateMenuAndPager then refreshes the title and the pages,
			// and reloadMenu restarts loader 1 so the drawer is rebuilt for the new month.
			DateUtils.next(period, 1);
			updateMenuAndPager();
			reloadMenu();
			return true;

		// Go to previous month
		case R.id.menu_previous:
			DateUtils.previous(period, 1);
			updateMenuAndPager();
			reloadMenu();
			return true;
		}
		return false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// If permission has been accepted
		if(DialogUtils.isPermissionGranted(this, grantResults))
		{
			switch(requestCode)
			{
			// Contacts photos in the menu
			case 21:
				// Code 21 is requested by MenuLoader when favorites have contact photos but no
				// contacts access, so the menu is reloaded to load the photos.
				reloadMenu();
				break;

			// Import after receiving a spreadsheet
			case 2874:
				// The same intent data that CheckReadyToImport examined in onCreate is passed,
				// together with the items kept in itemsToImport.
				ImportPreferenceBase.ConfirmDialogImport(this, itemsToImport, getIntentData(), ImportPreference.GetImportListenerBase(this));
				break;

			// Repeat the last menu action after permission was granted
			case 3429:
				handleMenuAction(lastMenuId);
				break;

			// Repeat the card action after permission was granted
			case 6429:
				if(pagerAdapter.monthsPage != null)
				{
					CardReportCongregationTotal totalCard = pagerAdapter.monthsPage.reportTotalCard;
					if(totalCard != null)
					{
						int action = totalCard.lastAction;
						// The card's last action is run again for every value except 2131624450.
						if(action != 2131624450)
						{
							totalCard.onActionSelected(action);
						}
					}
				}
				break;

			case 24219:
				reloadMenu();
				break;
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		if(period != null)
		{
			period.save(savedInstanceState, "");
		}
		// The current tab is stored in preferences here as well as in the instance state.
		saveLastTab();
		// Save menu last selection
		savedInstanceState.putInt("lastIdMenu", lastMenuId);
		// Save backup state
		savedInstanceState.putInt("appfile_status", appfileStatus);
		// Save dialog elements
		if(itemsToImport != null)
		{
			ImportPreferenceBase.SaveInstanceState(savedInstanceState, itemsToImport);
		}
	}

	/** Called when the dialog of merge or replace was done */
	@Override
	public void onDone()
	{
		// Only the groups loader is restarted after a merge or replace, and the drawer menu is
		// kept.
		refreshRestartLoaders(true, false);
	}

	/**
	 * Works on the month of the months page's total card. Even when that page or card does not
	 * exist, the drawer lock state is still changed.
	 */
	public final void lockMonths(boolean lock)
	{
		// Do it only on the correct period
		if(pagerAdapter.monthsPage != null)
		{
			CardReportCongregationTotal card = pagerAdapter.monthsPage.reportTotalCard;
			if(card != null)
			{
				PublisherDatabase adapter = new PublisherDatabase(card.context, false);
				try
				{
					adapter.open();
					if(lock)
					{
						adapter.lockMonth(card.data.date);
						PublisherDatabase.MonthlyReport monthReport = new PublisherDatabase.MonthlyReport(card.context, card.data.date);
						// When the locked month had adjustments, they are moved forward. This
						// month gets an entry with every value negated, and the next month gets
						// the original values. For example, adjusted hours of 5 become -5 here and
						// +5 next month.
						if(monthReport.adjusted)
						{
							ServiceDate date = card.data.date;
							// Prepare the numbers to cancel the adjustment in this month
							PublisherDatabase.MonthlyReport adjustment = monthReport.adjustment;
							int negPublisherReports = -adjustment.publisherReports;
							int negPublisherPlacements = -adjustment.publisherPlacements;
							int negPublisherVideos = -adjustment.publisherVideos;
							int negPublisherHours = -adjustment.publisherHours;
							int negPublisherCredit = -adjustment.publisherCredit;
							int negPublisherReturnVisits = -adjustment.publisherReturnVisits;
							int negPublisherStudies = -adjustment.publisherStudies;
							int negAuxiliaryReports = -adjustment.auxiliaryReports;
							int negAuxiliaryPlacements = -adjustment.auxiliaryPlacements;
							int negAuxiliaryVideos = -adjustment.auxiliaryVideos;
							int negAuxiliaryHours = -adjustment.auxiliaryHours;
							int negAuxiliaryReturnVisits = -adjustment.auxiliaryReturnVisits;
							int negAuxiliaryStudies = -adjustment.auxiliaryStudies;
							int negRegularReports = -adjustment.regularReports;
							int negRegularPlacements = -adjustment.regularPlacements;
							int negRegularVideos = -adjustment.regularVideos;
							int negRegularHours = -adjustment.regularHours;
							int negRegularReturnVisits = -adjustment.regularReturnVisits;
							int negRegularStudies = -adjustment.regularStudies;
							adapter.insertAdjustment(date, negPublisherReports, negPublisherPlacements, negPublisherVideos, negPublisherHours, negPublisherCredit, negPublisherReturnVisits, negPublisherStudies, negAuxiliaryReports, negAuxiliaryPlacements, negAuxiliaryVideos, negAuxiliaryHours,
									negAuxiliaryReturnVisits, negAuxiliaryStudies, negRegularReports, negRegularPlacements, negRegularVideos, negRegularHours, negRegularReturnVisits, negRegularStudies,
									null, card.report);
							// Update card
							card.setHasAdjustments(card.report.hasAdjustments);
							// Move the adjustment to the next month
							ServiceDate next = card.data.date.copy();
							next.addMonths(1);
							adjustment = monthReport.adjustment;
							// monthReport.adjustment is read again but is the same report as above. The
							// next month receives the unnegated values, with a text note, after
							// this month's entry has been cancelled.
							adapter.insertAdjustment(next, adjustment.publisherReports, adjustment.publisherPlacements, adjustment.publisherVideos, adjustment.publisherHours,
									adjustment.publisherCredit, adjustment.publisherReturnVisits, adjustment.publisherStudies, adjustment.auxiliaryReports, adjustment.auxiliaryPlacements,
									adjustment.auxiliaryVideos, adjustment.auxiliaryHours, adjustment.auxiliaryReturnVisits, adjustment.auxiliaryStudies, adjustment.regularReports,
									adjustment.regularPlacements, adjustment.regularVideos, adjustment.regularHours, adjustment.regularReturnVisits, adjustment.regularStudies,
									card.context.getString(2131624550), null);
						}
						ErrorReporter.showInfo(card.context, 2131624546);
					}
					else
					{
						// Remove the lock of this month
						adapter.deleteRows("months_locked", "Year=? AND Month=?", adapter.buildArgs(card.data.date, 1));
						ErrorReporter.showInfo(card.context, 2131624549);
					}
					card.report.locked = lock;
					card.updateLockIcon();
				}
				catch(Exception e)
				{
					ErrorReporter.logException(e, card.context);
				}
				finally
				{
					// Don't leak
					adapter.closeAll();
				}
			}
		}
		// Update the menu
		menuData.setLocked(lock);
		// setLocked has switched which of the lock, unlock and reminders entries are visible, and
		// the drawer list is redrawn to show it.
		drawerFragment.refreshAdapter();
	}

	public final void updateMenuAndPager()
	{
		// Refresh menu
		menuAdapter.setTitle(DateUtils.getTitle(this, period, 1));
		// Refresh pages
		pagerAdapter.setGroupState(pagerAdapter.period = period);
	}

	public final void saveLastTab()
	{
		try
		{
			// This stores the pager's current page as an int under LastTab. A failure is reported
			// but does not stop the exit or save.
			PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("LastTab", pagerAdapter.getCurrentPage()).apply();
		}
		catch(Exception e)
		{
			ErrorReporter.reportException(e, this);
		}
	}

	public final void putGroupExtra(Intent intent)
	{
		period.putExtras(intent);
		GroupItem group = currentGroup();
		if(group.isNewGroupItem() == false)
		{
			intent.putExtra("idGroup", group.id);
		}
	}

	public final void showStopNotification()
	{
		// The notification uses id -13 and the given stop action. onProgress then updates it in
		// place, and onFinished cancels it.
		progressNotification = ReportExporter.buildNotification(this, "com.service.stop.congregationfile");
		(notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).notify(-13, progressNotification.build());
	}

	public final void showProgressDialog()
	{
		(progressDialog = new ProgressDialog(this)).setCancelable(false);
		progressDialog.setIcon(R.drawable.ic_briefcase_clock_outline);
		progressDialog.setTitle(2131624405);
		progressDialog.setMessage(getString(2131624278));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setProgress(0);
		// Continue in the background
		progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(2131624527), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				ErrorReporter.showMessage(MainActivity.this, 2131624526);
				// Status 2 is saved and restored, so after recreation the stop notification comes
				// back instead of this dialog.
				appfileStatus = 2;
				showStopNotification();
			}
		});
		// Cancel the task
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(2131624528), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				Context context = MainActivity.this;
				// The cancel request is a static flag on ExportFragment, so it works regardless of
				// which fragment instance is running the task.
				ExportFragment.cancelled = true;
				ErrorReporter.showToast(context, context.getString(2131624529), Toast.LENGTH_SHORT);
			}
		});
		progressDialog.show();
	}

	/** Progress of the congregation file task */
	@Override
	public void onProgress(int progress, int max)
	{
		if(progressNotification != null)
		{
			// The notification takes max before progress, while the dialog takes progress before
			// max.
			progressNotification.setProgress(max, progress, false);
			notificationManager.notify(-13, progressNotification.build());
		}
		if(progressDialog != null)
		{
			progressDialog.setProgress(progress);
			progressDialog.setMax(max);
		}
	}

	@Override
	public void onConfirm()
	{
		// Confirming the congregation file dialog shows the progress dialog, which onProgress then
		// updates.
		showProgressDialog();
	}

	@Override
	public Loader<List<GroupItem>> onCreateLoader(int id, Bundle args)
	{
		// The same groups loader is returned for any id, since this activity is only registered as
		// the callback for loader 0.
		return new PublisherGroupsLoader(this);
	}

	@Override
	public void onRestartRequired()
	{
		reloadMenu();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present
		getMenuInflater().inflate(R.menu.activity_main, menu);
		pagerAdapter.updateOptionsMenu();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onLoaderReset(Loader<List<GroupItem>> loader)
	{
		// Clearing the spinner when the groups are reset keeps it from showing groups that no
		// longer exist.
		menuAdapter.clear();
	}

	/** Get the file being opened from an external package */
	public final FileHelper.DocumentFile getIntentData()
	{
		Intent intent = getIntent();
		if(intent != null && intent.getData() != null)
		{
			// Any launch intent with a data uri is wrapped, whatever its type. It returns null
			// when there is no intent or no data.
			return new FileHelper.DocumentFile(intent.getData());
		}
		return null;
	}

	/** Restarts the groups and/or the menu loaders */
	public final void refreshRestartLoaders(boolean restartGroups, boolean restartMenu)
	{
		// Use this flag to avoid crashes
		if(groupsCallbacks != null)
		{
			final LoaderManager manager = getSupportLoaderManager();
			// If any loader is still running, the ones to be restarted are destroyed first, so
			// their old results are not delivered. forceLoad then starts a new load right away.
			if(manager.hasRunningLoaders())
			{
				if(restartGroups)
				{
					manager.destroyLoader(0);
				}
				if(restartMenu)
				{
					manager.destroyLoader(1);
				}
			}

			// Now launch the loaders
			if(restartGroups)
			{
				manager.restartLoader(0, null, groupsCallbacks).forceLoad();
			}
			if(restartMenu)
			{
				manager.restartLoader(1, null, menuCallbacks).forceLoad();
			}
		}
	}

	/** Reloads the drawer menu */
	public final void reloadMenu()
	{
		refreshRestartLoaders(false, true);
	}

	/** Returns the current selected group */
	public final GroupItem currentGroup()
	{
		if(groups == null)
		{
			// Return a dummy copy with no group
			return new GroupItem(-2L);
		}
		// getSelectedPosition is used as an index into the loaded groups list, so both must come
		// from the same load.
		return groups.get(menuAdapter.getSelectedPosition());
	}

	/** Loads the groups data from the publishers database in the background */
	public static final class PublisherGroupsLoader extends AsyncTaskLoader<List<GroupItem>>
	{
		public Context context;

		public PublisherGroupsLoader(Context context)
		{
			super(context);
			this.context = context;
		}

		@Override
		public List<GroupItem> loadInBackground()
		{
			PublisherDatabase db = new PublisherDatabase(context, true);
			List<GroupItem> groups;
			try
			{
				db.open();
				// Load all groups
				groups = db.getNameChoices("publishers_groups", false);
				// The cast requires getNameChoices to return an ArrayList. The first entry is
				// renamed for "no group" and the last entry is removed. For example, four choices
				// leave three, with the first renamed.
				ArrayList<GroupItem> list = (ArrayList<GroupItem>)groups;
				if(list.size() > 0)
				{
					// Set the "no group" item name
					list.get(0).name = context.getString(2131624493);
					// Remove the last group
					list.remove(list.size() - 1);
				}
			}
			catch(Exception e)
			{
				ErrorReporter.logException(e, getContext());
				groups = null;
			}
			finally
			{
				// Don't leak the DB!
				db.closeAll();
			}
			return groups;
		}
	}

	/** Builds the drawer menu items in the background */
	public static final class MenuLoader extends AsyncTaskLoader<MenuData>
	{
		public Activity activity;
		public ServiceDate period;

		public MenuLoader(Activity activity, ServiceDate period)
		{
			super(activity);
			this.activity = activity;
			this.period = period;
		}

		@Override
		public MenuData loadInBackground()
		{
			// Every index below is recorded before its item is added, so it points at that item.
			// If the database fails part way, the partly built items are still returned.
			MenuData data = new MenuData();
			data.items = new ArrayList<ChartDataSet>();
			PublisherDatabase adapter = new PublisherDatabase(activity, true);
			Cursor cursor = null;
			try
			{
				adapter.open();

				// Drawer logo
				data.items.add(new ChartDataSet(activity.getString(2131624481), true));
				// The logo is the only item before this point, so headerEnd is always 1.
				data.headerEnd = data.items.size();

				// Update of the app
				Drawable drawable = activity.getResources().getDrawable(R.drawable.com_ic_file_download_red_36dp);
				ChartDataSet about = new ChartDataSet(-1, activity.getString(2131624152), "");
				about.drawable = drawable;
				data.items.add(about);

				// Current month
				data.items.add(new ChartDataSet(period.getDescription(activity)));

				// Reminders
				int count = data.reminderCount = adapter.countReminders(period);
				String reminders = StringUtils.formatResource(activity, 2131624597, String.valueOf(count));
				data.remindersIndex = data.items.size();
				ChartDataSet remindersItem = new ChartDataSet(-4, activity.getString(2131624583), reminders);
				remindersItem.iconId = R.drawable.ic_comment_alert_outline_grey600_24dp;
				data.items.add(remindersItem);

				// Unlock months
				data.unlockIndex = data.items.size();
				data.items.add(new ChartDataSet(-6, activity.getString(2131624548), R.drawable.ic_lock_open_outline_grey600_24dp));

				// Lock months
				data.lockIndex = data.items.size();
				data.items.add(new ChartDataSet(-5, activity.getString(2131624545), R.drawable.ic_lock_outline_grey600_24dp));

				// Set the locked/unlocked items
				data.setLocked(adapter.isMonthLocked(period));

				// Adjustments
				data.adjustIndex = data.items.size();
				data.items.add(new ChartDataSet(-7, activity.getString(2131624469), R.drawable.ic_contrast_grey600_24dp));
				data.setAdjusted(activity, adapter.isAdjusted(period));

				// Report export
				if(ExportPreference.GetS1Enabled(activity))
				{
					// Only one export entry is added: -8 when S1 export is enabled in preferences,
					// and -9 otherwise. handleMenuAction handles each one separately.
					data.items.add(new ChartDataSet(-8, activity.getString(2131624445), R.drawable.ic_file_move_outline_grey_24dp));
				}
				else
				{
					data.items.add(new ChartDataSet(-9, activity.getString(2131624449), R.drawable.ic_file_move_outline_grey_24dp));
				}

				// Lists
				data.items.add(new ChartDataSet());
				data.items.add(new ChartDataSet(activity.getString(2131624493)));

				ChartDataSet item = new ChartDataSet(-2, activity.getString(2131624483), activity.getString(2131624421));
				item.iconId = R.drawable.ic_note_text_outline_grey_24dp;
				data.items.add(item);

				item = new ChartDataSet(-3, activity.getString(2131624467), activity.getString(2131624424));
				item.iconId = R.drawable.ic_note_search_outline_gray_24dp;
				data.items.add(item);

				item = new ChartDataSet(-14, activity.getString(2131624479), activity.getString(2131624493));
				item.iconId = R.drawable.ic_briefcase_account_outline;
				data.items.add(item);

				// Congregation file
				data.items.add(new ChartDataSet(-10, activity.getString(2131624405), R.drawable.ic_briefcase_clock_outline));

				// Favorites
				cursor = adapter.getFavorites();
				if(cursor != null && cursor.moveToFirst() != false)
				{
					// Title
					data.items.add(new ChartDataSet());
					data.items.add(new ChartDataSet(activity.getString(2131624654)));
					final int columnId = cursor.getColumnIndex("_id");
					final int nameColumn = cursor.getColumnIndex("FullName");
					final int imageColumn = cursor.getColumnIndex("thumbnailUri");
					// Remember permission check
					int available = -1;
					do
					{
						ChartDataSet favoriteItem = new ChartDataSet((int)cursor.getLong(columnId), cursor.getString(nameColumn), R.drawable.ic_account_star_grey_24dp);
						// Read the thumbnail
						if(cursor.isNull(imageColumn) == false)
						{
							// Test permission
							if(available == -1)
							{
								available = DialogUtils.hasPermission(activity, Manifest.permission.READ_CONTACTS) ? 1 : 0;
							}
							if(available == 1)
							{
								favoriteItem.photo = ButtonContact.toCircleBitmap(activity, Uri.parse(cursor.getString(imageColumn)));
							}
						}
						data.items.add(favoriteItem);
					}
					while(cursor.moveToNext());
					// Ask for permission?
					if(available == 0)
					{
						DialogUtils.requestPermissions(activity, 21, Manifest.permission.READ_CONTACTS);
					}
				}

				// Groups and settings
				data.items.add(new ChartDataSet());
				data.items.add(new ChartDataSet(-12, activity.getString(2131624460), R.drawable.ic_account_supervisor_circle_grey_24dp));
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
				// The online restore entry (-11) appears only when both the default online account
				// and the restore menu preferences are true.
				if(preferences.getBoolean("prefDBOnlineAccountDefault", false) != false && preferences.getBoolean("prefDBOnlineRestoreMenu", false) != false)
				{
					// Online restore
					data.items.add(new ChartDataSet(-11, activity.getString(2131624112), R.drawable.ic_system_update_alt_grey_24px));
				}
				// General settings
				data.items.add(new ChartDataSet(-13, activity.getString(2131624258), R.drawable.ic_settings_grey_24px));
			}
			catch(Exception e)
			{
				ErrorReporter.reportException(e, activity);
			}
			finally
			{
				if(cursor != null)
				{
					// The cursor and the database are closed on every path, including when an
					// exception ends the load early.
					cursor.close();
				}
				adapter.closeAll();
			}
			return data;
		}
	}

	/** Information of the menu shown in the drawer */
	public static class MenuData
	{
		public List<ChartDataSet> items;
		public int reminderCount;
		public int headerEnd;
		public int remindersIndex;
		public int lockIndex;
		public int unlockIndex;
		public int adjustIndex;
		public boolean locked;

		public void setAdjusted(Context context, boolean adjusted)
		{
			if(adjusted)
			{
				items.get(adjustIndex).subtitle = context.getString(2131624515);
			}
			else
			{
				items.get(adjustIndex).subtitle = "";
			}
		}

		public void setLocked(boolean locked)
		{
			// When locked, only unlock is shown. When unlocked, lock and reminders are shown and
			// unlock is hidden.
			items.get(unlockIndex).visible = locked;
			items.get(lockIndex).visible = !locked;
			items.get(remindersIndex).visible = !locked;
			this.locked = locked;
		}
	}

	/** The main pager adapter */
	public static class MainPagerAdapter extends TabPagerAdapter
	{
		public long selectedGroupId;
		public ServiceDate period;
		public CongregationTotalFragment monthsPage = null;
		public CongregationDetailFragment reportPage = null;
		// Pages waiting for a refresh
		public boolean monthsPending = false;
		public boolean reportPending = false;

		public MainPagerAdapter(AppCompatActivity activity, ViewPager pager)
		{
			super(activity, pager);
		}

		@Override
		public Fragment createPage(int position)
		{
			switch(position)
			{
			// The congregation report section
			case 0:
			{
				CongregationTotalFragment months = new CongregationTotalFragment();
				// Each page gets its own copy of the date, so later in-place month changes reach
				// it only through setGroup.
				monthsPage = months;
				months.reportParams = period.copy();
				months.groupId = selectedGroupId;
				return monthsPage;
			}

			// The service report section
			case 1:
			{
				CongregationDetailFragment report = new CongregationDetailFragment();
				reportPage = report;
				report.reportParams = period.copy();
				report.groupId = selectedGroupId;
				return reportPage;
			}
			}
			// Any position other than 0 or 1 gets an empty fragment.
			return new Fragment();
		}

		/** Reloads the lists of the pages */
		public void refreshPages()
		{
			LoaderTabFragment months = this.monthsPage;
			if(months != null)
			{
				// The months page reloads its loader 0 with the bundle the fragment builds from
				// its current state. A missing page is marked pending instead.
				DialogUtils.initSupportLoader(months, 0, months.createSaveBundle(), months.loaderCallbacks, true);
			}
			else
			{
				monthsPending = true;
			}
			LoaderTabFragment report = this.reportPage;
			if(report != null)
			{
				DialogUtils.initSupportLoader(report, 0, report.createSaveBundle(), report.loaderCallbacks, true);
			}
			else
			{
				reportPending = true;
			}
		}

		@Override
		public void bindPage(Fragment fragment, int position)
		{
			switch(position)
			{
			// The congregation report section
			case 0:
				// The bound fragment replaces the stored reference, so a fragment recreated by the
				// pager is the one updated later.
				CongregationTotalFragment months = monthsPage = (CongregationTotalFragment)fragment;
				if(monthsPending)
				{
					// The pending change is applied with the adapter's current group and month,
					// not the values in effect when it was requested.
					months.setGroup(selectedGroupId, period);
					monthsPending = false;
				}
				break;

			// The service report section
			case 1:
				CongregationDetailFragment report = reportPage = (CongregationDetailFragment)fragment;
				if(reportPending)
				{
					report.setGroup(selectedGroupId, period);
					reportPending = false;
				}
				break;
			}
		}

		/** Sets the group state to all the pages */
		public final void setGroupState(ServiceDate state)
		{
			if(monthsPage != null)
			{
				// Each existing page gets the same group id and month. A page that does not exist
				// yet is marked pending so bindPage applies them later.
				monthsPage.setGroup(selectedGroupId, state);
			}
			else
			{
				monthsPending = true;
			}
			if(reportPage != null)
			{
				reportPage.setGroup(selectedGroupId, state);
			}
			else
			{
				reportPending = true;
			}
		}
	}
}
