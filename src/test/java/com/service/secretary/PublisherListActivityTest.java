/*
 * Starts the publisher list activity in its modes, over publishers, groups and reports written
 * first through PublisherDatabase. Each test polls the main looper until the groups and the
 * fragment's cursor have loaded, and then compares the adapter's labels with the expected ones.
 * After every action it polls again, because the list reloads in the background. The tests drive
 * menus, context items, the drawer, row buttons, the floating button and alert dialogs. They check
 * the database, the intents that were started and the result the activity returns.
 */
package com.service.secretary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.service.common.DateUtils.ServiceDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.core.CursorListFragment;
import app.db.CursorConstants;
import app.db.DrawerAdapter;
import app.export.ServiceLauncher;

/**
 * The publisher list in its modes, started with the extras its callers give, over publishers put
 * in the database first. Rows are read from the list's adapter: a group header as "#" and its
 * group name, a row as the publisher's name.
 */
@RunWith(RobolectricTestRunner.class)
public class PublisherListActivityTest
{
	/**
	 * Months are zero-based, so month 2 is March.
	 */
	static final ServiceDate MARCH = new ServiceDate(2024, 2, 1);

	static void waitFor(BooleanSupplier done) throws InterruptedException
	{
		// Up to 300 rounds of advancing the main looper by 20 ms and sleeping 5 ms; the final
		// assertion fails the test if the condition never held.
		for(int i = 0; i < 300 && !done.getAsBoolean(); i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(5);
		}
		assertTrue(done.getAsBoolean());
	}

	static PublisherDatabase db()
	{
		// Every helper opens its own handle and closes it before the activity reads the data.
		PublisherDatabase db = new PublisherDatabase(RuntimeEnvironment.getApplication(), false);
		db.open();
		return db;
	}

	/** A publisher with the column values given in pairs */
	static long add(String first, String last, Object... pairs)
	{
		ContentValues values = new ContentValues();
		values.put("FirstName", first);
		values.put("LastName", last);
		// Pairs alternate a column name and a value, so the array length must be even; each value
		// is stored as its String form.
		for(int i = 0; i < pairs.length; i += 2)
		{
			values.put((String)pairs[i], String.valueOf(pairs[i + 1]));
		}
		PublisherDatabase db = db();
		long id = db.insertPublisher(values);
		db.closeAll();
		return id;
	}

	static long group(String name)
	{
		PublisherDatabase db = db();
		long id = db.insertGroup(name);
		db.closeAll();
		return id;
	}

	static Bundle publisher(long id)
	{
		// Returns null once the publisher row is gone, which the delete checks rely on.
		return ServiceLauncher.loadPublisherBundle(id, RuntimeEnvironment.getApplication());
	}

	static Intent intent(int listMode, int option)
	{
		return new Intent(RuntimeEnvironment.getApplication(), PublisherListActivity.class)
				.putExtra("ListMode", listMode).putExtra("Option", option).putExtra("idGroup", -2L);
	}

	static PublisherListActivity start(Intent intent) throws InterruptedException
	{
		PublisherListActivity activity = Robolectric.buildActivity(PublisherListActivity.class, intent).setup().get();
		// The first cursor may still be replaced, so callers poll again through shows.
		waitFor(() -> activity.groups != null && activity.pagerAdapter.fragment != null
				&& activity.pagerAdapter.fragment.adapter != null && activity.pagerAdapter.fragment.adapter.getCursor() != null);
		return activity;
	}

	static List<String> names(PublisherListActivity activity)
	{
		CursorListFragment fragment = activity.pagerAdapter.fragment;
		List<String> names = new ArrayList<>();
		for(int i = 0; i < fragment.adapter.getCount(); i++)
		{
			Cursor cursor = (Cursor)fragment.adapter.getItem(i);
			// A null group name still gives a bare "#", which is how publishers with no group
			// show.
			if(fragment.adapter instanceof CursorConstants && ((CursorConstants)fragment.adapter).isHeader(i))
			{
				String group = cursor.getString(cursor.getColumnIndex("GroupDesc"));
				names.add("#" + (group == null ? "" : group));
			}
			else
			{
				names.add(cursor.getString(cursor.getColumnIndex("FullName")));
			}
		}
		return names;
	}

	static void shows(PublisherListActivity activity, String... names) throws InterruptedException
	{
		waitFor(() -> names(activity).equals(Arrays.asList(names)));
	}

	/** The row view of the name, laid out */
	static View row(PublisherListActivity activity, String name)
	{
		ListView list = activity.pagerAdapter.fragment.listView;
		// Laid out at a fixed 1080 x 4000 so that every row gets a child view; the child index
		// matches the label position only because nothing is scrolled.
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 4000);
		return list.getChildAt(names(activity).indexOf(name));
	}

	static void confirm()
	{
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	static void choose(int position)
	{
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, position, 0);
	}

	@Test
	public void listModesZeroToSevenOpenModesOneToEight()
	{
		// Expected preference names for ListMode 0 to 7 in order; modes 2 and 3 share the plain
		// name with mode 0.
		String[] preferences = {"publisher", "publisher_rpt", "publisher", "publisher", "publisher_aux", "publisher_aux",
				"publisher_ina", "publisher_s10"};
		for(int i = 0; i < 8; i++)
		{
			PublisherListActivity activity = Robolectric.buildActivity(PublisherListActivity.class, intent(i, 0)).setup().get();
			// Checked for each of the eight extras: the activity's listMode is the extra plus one.
			assertEquals(i + 1, activity.listMode);
			assertEquals(preferences[i], activity.getPreferencesName());
		}
	}

	@Test
	public void browsesSortsAndGroupsTheList() throws Exception
	{
		long north = group("North");
		add("Ann", "Zed", "idGroup", north);
		add("Bob", "Able", "idGroup", north);
		PublisherListActivity activity = start(intent(0, 0));
		shows(activity, "#North", "Ann Zed", "Bob Able");
		waitFor(() -> activity.sortItem != null);
		// Sort sub-item 7 swaps the two rows; toggling group-by then drops the header row.
		activity.onOptionsItemSelected(activity.sortItem.getSubMenu().findItem(7));
		shows(activity, "#North", "Bob Able", "Ann Zed");
		activity.onOptionsItemSelected(activity.groupByItem);
		shows(activity, "Bob Able", "Ann Zed");
	}

	@Test
	public void searchKeepsTheMatchingNames() throws Exception
	{
		add("Ann", "Zed");
		add("Bob", "Able");
		PublisherListActivity activity = start(intent(0, 0));
		// The listener is called directly; the lowercase query is expected to match a capitalised
		// name.
		activity.queryTextListener.onQueryTextChange("bob");
		shows(activity, "#", "Bob Able");
	}

	@Test
	public void drawerFiltersAndTheDisableItemNameWhatTheySelect() throws Exception
	{
		PublisherListActivity activity = start(intent(0, 0).putExtra("idGroup", -3L));
		Map<Integer, String> labels = new HashMap<>();
		for(DrawerAdapter.ChartDataSet item : activity.drawerFragment.drawerAdapter.items)
			labels.put(item.id, item.name);
		assertEquals("Baptized in the last year", labels.get(31));
		assertEquals("Deaf publishers", labels.get(40));
		RoboMenu menu = new RoboMenu(activity);
		activity.addPublisherMenuItems(menu);
		// Context item 12 is the disable action that addPublisherMenuItems builds.
		assertEquals("Disable publisher", menu.findItem(12).getTitle().toString());
	}

	@Test
	public void favouritesDisablesAndDeletes() throws Exception
	{
		long ann = add("Ann", "Zed");
		long bob = add("Bob", "Able");
		PublisherListActivity activity = start(intent(0, 0));
		shows(activity, "#", "Ann Zed", "Bob Able");
		// The favourite star writes Favorite 1 straight to the database.
		row(activity, "Ann Zed").findViewById(R.id.ImageFavorite).performClick();
		assertEquals(1, publisher(ann).getInt("Favorite"));
		// Sets the row the context menu acts on, in place of a long-press.
		activity.selectedRow = publisher(ann);
		activity.onContextItemSelected(new RoboMenuItem(12));
		assertEquals("The publisher will be disabled; their reports are kept. Do you want to disable the publisher?",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		confirm();
		// Disabling keeps the publisher but removes the row from this list; deleting with item 13
		// removes the publisher itself, so the list empties and its bundle is null.
		shows(activity, "#", "Bob Able");
		activity.selectedRow = publisher(bob);
		activity.onContextItemSelected(new RoboMenuItem(13));
		confirm();
		shows(activity);
		assertNull(publisher(bob));
	}

	@Test
	public void monthlyReportsFollowThePreviousAndNextMonth() throws Exception
	{
		long ann = add("Ann", "Zed");
		PublisherDatabase db = db();
		// One report in March and the other in the next month, so each step of the period moves
		// the list to whoever reported in that month.
		db.saveReport(ann, MARCH, 4, 0, 10, 0, 1, 0, 0, 0, 0, null);
		db.saveReport(add("Bob", "Able"), new ServiceDate(2024, 3, 1), 2, 0, 5, 0, 0, 0, 0, 0, 0, null);
		db.closeAll();
		Intent intent = intent(1, 10);
		MARCH.putExtras(intent);
		PublisherListActivity activity = start(intent);
		shows(activity, "#", "Ann Zed");
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_next));
		shows(activity, "#", "Bob Able");
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_previous));
		shows(activity, "#", "Ann Zed");
		// A row opens the publisher's report of the month
		activity.pagerAdapter.fragment.listView.performItemClick(null, 1, ann);
		// Position 1 skips the header at 0; the row id passed is the one read back from the
		// started intent.
		Intent report = shadowOf(activity).getNextStartedActivity();
		assertEquals(ServiceDetailSave.class.getName(), report.getComponent().getClassName());
		assertEquals(ann, report.getLongExtra("idPublisher", 0));
	}

	@Test
	public void remindersGoBySmsToOneAndByEmailToAllChecked() throws Exception
	{
		add("Ann", "Zed", "PhoneMobile", "555", "Email", "ann@example.org");
		add("Bob", "Able", "Email", "bob@example.org");
		Intent intent = intent(2, 11);
		MARCH.putExtras(intent);
		PublisherListActivity one = start(intent);
		shows(one, "#", "Ann Zed", "Bob Able");
		// The row's share button asks for a channel, and choice 1 starts an SMS to the mobile
		// number.
		row(one, "Ann Zed").findViewById(R.id.BtnShare).performClick();
		choose(1);
		assertEquals("smsto:555", shadowOf(one).getNextStartedActivity().getDataString());

		// The same intent, now with ForMultiSelection, starts a second activity in which
		// select-all checks every publisher row.
		PublisherListActivity all = start(intent.putExtra("ForMultiSelection", true));
		shows(all, "#", "Ann Zed", "Bob Able");
		all.onOptionsItemSelected(new RoboMenuItem(R.id.com_menu_selectAll));
		all.fab.performClick();
		// The group header row is not checked, and Bob has no mobile number
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().endsWith(" 2 / 2"));
		choose(1);
		assertEquals("smsto:555", shadowOf(all).getNextStartedActivity().getDataString());
		all.fab.performClick();
		// Choice 2 sends one email to every checked address, in list order.
		choose(2);
		Intent email = shadowOf(all).getNextStartedActivity();
		assertEquals(Arrays.asList("ann@example.org", "bob@example.org"), Arrays.asList(email.getStringArrayExtra(Intent.EXTRA_EMAIL)));
	}

	@Test
	public void drawerListsKeepThePublishersTheirItemsName() throws Exception
	{
		// Each publisher carries its own set of flags, so each drawer list below keeps a different
		// subset.
		add("Al", "Elder", "SexMF", 1, "Elder", 1, "Pioneer", 2, "YearBapt", 1990);
		long bo = add("Bo", "Servant", "SexMF", 1, "Servant", 1, "ConstructionServant", 1, "YearBapt", 2000);
		add("Cy", "Fav", "SexMF", 0, "Favorite", 1, "Pioneer", 1);
		add("Di", "Spec", "SexMF", 0, "Pioneer", 3, "YearBapt", 1980, "Deaf", 1);
		add("Ed", "Away", "Disabled", 1);
		add("Fay", "Idle", "Irregular", 6, "YearBapt", 1970);
		PublisherDatabase db = db();
		// Adds an application in March for this one publisher only.
		db.addPublishers(MARCH, String.valueOf(bo));
		db.closeAll();
		Intent intent = intent(0, 0);
		MARCH.putExtras(intent);
		PublisherListActivity activity = start(intent);
		String[][] lists = {{"1", "Cy Fav"}, {"2", "Al Elder", "Bo Servant"}, {"3", "Cy Fav", "Di Spec"}, {"40", "Di Spec"},
				{"30", "Cy Fav"}, {"32", "Bo Servant"}, {"33", "Di Spec"}, {"34", "Bo Servant"}, {"35", "Al Elder"},
				{"36", "Al Elder", "Bo Servant"}, {"37", "Cy Fav"}, {"38", "Al Elder", "Cy Fav", "Di Spec"},
				{"39", "Bo Servant"}, {"41", "Fay Idle"}, {"42", "Ed Away"}};
		for(String[] list : lists)
		{
			// Each entry pairs a drawer item id with the names that item must keep; with no groups
			// the header reads "#", so the id slot is overwritten before comparing.
			activity.drawerFragment.selectItem(activity.drawerFragment.getPositionForId(Integer.parseInt(list[0])));
			list[0] = "#";
			shows(activity, list);
		}
	}

	@Test
	public void reportsListKeepsConstructionServantsAndServiceYearListTheReactivated() throws Exception
	{
		long ann = add("Ann", "Zed");
		long bob = add("Bob", "Able");
		PublisherDatabase db = db();
		// Written through buildReportValues with a 1 where the saveReport calls pass 0; mode 1
		// with option 18 must keep only this publisher.
		db.insertReport(db.buildReportValues(MARCH, 5, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, null), ann);
		db.saveReport(bob, MARCH, 0, 0, 5, 0, 0, 0, 0, 0, 0, null);
		// Ann reports again in October 2023 after nine months without a report; Bob first reports then
		db.saveReport(ann, new ServiceDate(2023, 0, 1), 0, 0, 5, 0, 0, 0, 0, 0, 0, null);
		db.saveReport(ann, new ServiceDate(2023, 9, 1), 0, 0, 5, 0, 0, 0, 0, 0, 0, null);
		db.saveReport(bob, new ServiceDate(2023, 9, 1), 0, 0, 5, 0, 0, 0, 0, 0, 0, null);
		db.closeAll();
		Intent intent = intent(1, 18);
		MARCH.putExtras(intent);
		shows(start(intent), "#", "Ann Zed");
		intent = intent(7, 63);
		MARCH.putExtras(intent);
		shows(start(intent), "#", "Ann Zed");
	}

	@Test
	public void auxiliaryPioneersAreAddedAndRemoved() throws Exception
	{
		long ann = add("Ann", "Zed");
		Intent intent = intent(4, 50);
		MARCH.putExtras(intent);
		PublisherListActivity activity = start(intent);
		shows(activity);
		// The floating button opens the list in mode 5 as a picker; the returned ListIds add those
		// publishers to this list.
		activity.fab.performClick();
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(5, picker.getIntExtra("ListMode", 0));
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("ListIds", String.valueOf(ann)));
		shows(activity, "#", "Ann Zed");
		activity.selectedRow = publisher(ann);
		// Item 14, once confirmed, removes the entry again.
		activity.onContextItemSelected(new RoboMenuItem(14));
		confirm();
		shows(activity);
	}

	@Test
	public void inactiveListShowsThePublishersWithoutReportsForSixMonths() throws Exception
	{
		add("Ann", "Zed", "Irregular", 6);
		add("Bob", "Able");
		// Mode 6 shows as listMode 7; only the publisher with Irregular 6 is listed.
		PublisherListActivity activity = start(intent(6, 61));
		assertEquals(7, activity.listMode);
		shows(activity, "#", "Ann Zed");
	}

	@Test
	public void s10AnalysisDrillsDownIntoAGroupAndBack() throws Exception
	{
		add("Ann", "Zed", "idGroup", group("North"));
		add("Bob", "Able", "idGroup", group("South"));
		PublisherListActivity activity = start(intent(7, 60));
		shows(activity, "#North", "Ann Zed", "#South", "Bob Able");
		// Tapping a group header narrows the list to that group; a back key-up restores the full
		// list.
		row(activity, "#South").findViewById(R.id.txtHeader).performClick();
		shows(activity, "#South", "Bob Able");
		activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shows(activity, "#North", "Ann Zed", "#South", "Bob Able");
	}

	@Test
	public void pickerReturnsTheChosenRows() throws Exception
	{
		long ann = add("Ann", "Zed");
		long bob = add("Bob", "Able");
		PublisherListActivity one = start(intent(0, 0).putExtra("ForSelection", true));
		shows(one, "#", "Ann Zed", "Bob Able");
		// Position 2 is the second publisher row after the header; in single selection the click
		// finishes the activity with that row's name.
		one.pagerAdapter.fragment.listView.performItemClick(null, 2, bob);
		assertTrue(one.isFinishing());
		assertEquals("Bob Able", shadowOf(one).getResultIntent().getStringExtra("FullName"));

		PublisherListActivity many = start(intent(0, 0).putExtra("ForMultiSelection", true));
		shows(many, "#", "Ann Zed", "Bob Able");
		many.pagerAdapter.fragment.listView.performItemClick(null, 1, ann);
		many.pagerAdapter.fragment.listView.performItemClick(null, 2, bob);
		many.fab.performClick();
		// The checked ids come back joined by commas in list order.
		assertEquals(ann + "," + bob, shadowOf(many).getResultIntent().getStringExtra("ListIds"));
	}
}
