/*
 * Binds the general settings screen: a last-name-first checkbox, a distance unit picked from a
 * popup menu and stored as an int id, an editable reminder message template, and an optional
 * second attendance display whose title is asked for before it is enabled. A further entry opens a
 * chooser over publisher groups, with add, edit and delete backed by PublisherDatabase. Static
 * getters read the same keys with fixed defaults, so other code can read these settings without an
 * instance. Picking group members starts PublisherListActivity with request code 1016, and
 * onActivityResult hands that result to ServiceLauncher. The static ServiceLauncher.listIds is
 * cleared when the chooser opens and is read by onNewGroup.
 */
package com.service.secretary.preferences;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.service.common.DialogUtils;
import com.service.common.preferences.PreferenceBase;
import com.service.common.preferences.SimpleMenuPreference;
import com.service.secretary.PublisherListActivity;
import com.service.secretary.PublisherDatabase;
import com.service.secretary.R;

import widget.SimplePopupMenu;

import util.ErrorReporter;

import app.export.ServiceLauncher;

public class GeneralPreference extends PreferenceBase
{
	/**
	 * These ids serve as menu item ids and as the stored int value; DONT_USE_ID is also the
	 * default when nothing is stored.
	 */
	public final static int USE_KM_ID = 2;
	public final static int USE_MILES_ID = 1;
	public final static int DONT_USE_ID = 0;

	// Preferences
	private static final String KEY_prefDistance = "prefDistance";
	private static final String KEY_prefMessageRemind = "prefMessageRemind";
	private static final String KEY_prefAttendance2 = "prefAttendance2";
	private static final String KEY_prefAttendance2Title = "prefAttendance2Title";

	// Preferences
	private CheckBoxPreference prefAttendance2;
	private SimpleMenuPreference prefDistance;
	private PreferenceScreen prefMessageRemind;

	/**
	 * Returns the stored template, or the defMessageRemind string when none has been saved.
	 */
	public static String GetMessageRemind(Context mContext)
	{
		return PreferenceManager.getDefaultSharedPreferences(mContext).getString(
				KEY_prefMessageRemind,
				mContext.getString(R.string.defMessageRemind));
	}
	
	public GeneralPreference(PreferenceActivity prefActivity)
	{
		super(prefActivity);
		LoadPreferences();
	}

	public GeneralPreference(PreferenceFragment prefFragment)
	{
		super(prefFragment);
		LoadPreferences();
	}

	private void LoadPreferences()
	{
		CheckBoxPreference prefNameFirst;
		PreferenceScreen prefScreen;

		//
		// Sort Last name first
		//
		prefNameFirst = (CheckBoxPreference) findPreference("prefConfLastNameFirst");
		prefNameFirst.setOnPreferenceChangeListener(getPrefBackupChangeListener());

		//
		// Distance unit
		//
		prefDistance = (SimpleMenuPreference) findPreference(KEY_prefDistance);
		// Shows the stored choice at load; a stored value outside 0 to 2 leaves the summary as it
		// is.
		setDistanceSummary(getPrefDistance(mContext));
		prefDistance.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				Menu simpleMenu = prefDistance.getSimpleMenu();

				// The item ids equal the constants, so the clicked item's id can be saved
				// directly; choosing miles stores 1.
				simpleMenu.add(Menu.NONE, DONT_USE_ID, 0, R.string.lblDontUse);
				simpleMenu.add(Menu.NONE, USE_MILES_ID, 0, R.string.lblUseMiles);
				simpleMenu.add(Menu.NONE, USE_KM_ID, 0, R.string.lblUseKm);

				prefDistance
						.setOnMenuItemClickListener(new SimplePopupMenu.MenuItemClickListener()
						{
							@Override
							public boolean onMenuItemClick(MenuItem item)
							{
								int id = item.getItemId();
								// The summary is updated before the value is saved, so both
								// reflect the same id.
								setDistanceSummary(id);
								savePrefDistance(id);
								return true;
							}
						});

				prefDistance.showSimpleMenu();
				return true;
			}
		});

		//
		// Configure publisher groups
		//
		prefScreen = (PreferenceScreen) findPreference("prefConfPublisherGroups");
		prefScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				OpenListGroupsService(mActivity);
				return true;
			}
		});
		// Reminder message
		prefMessageRemind = (PreferenceScreen) findPreference(KEY_prefMessageRemind);
		SetSummaryMessageRemind();

		prefMessageRemind.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{

			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				// Ask for input
				String templateRemind = GetMessageRemind(mContext);
				DialogUtils.OkCallback callback = new DialogUtils.OkCallback() {
					
					@Override
					public void onOkClicked(int requestCode, String resultText)
					{
						saveMessageRemind(resultText);
					}
				};
				// Requests a multi-line, long-message text field, so the template may span several
				// lines.
				DialogUtils.showTypedInputDialog(InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE
						| InputType.TYPE_TEXT_FLAG_MULTI_LINE,
						templateRemind, mActivity.getString(R.string.lblMessageRemind),
						mActivity.getString(R.string.hintMessageRemind), mActivity,
						0, callback);
				return true;
			}
		});

		//
		// Show additional attendance display
		//
		prefAttendance2 = (CheckBoxPreference) findPreference(KEY_prefAttendance2);
		setSummaryAttendance2();
		prefAttendance2
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
				{
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue)
					{
						// Enabling returns false, so the box stays unchecked until the title
						// dialog's OK callback saves the title, checks the box from code and shows
						// the title as its summary. If the dialog is dismissed without OK, the
						// option stays off.
						if (newValue.equals(Boolean.TRUE))
						{
							// Ask for the title before enabling
							DialogUtils.showSimpleInputDialog(getAttendance2TitlePref(),
									R.string.lblAttendance2, R.string.hintAttendance2, mActivity, 0,
									new DialogUtils.OkCallback() {
								
								@Override
								public void onOkClicked(int requestCode, String resultText)
								{
									saveSettings(KEY_prefAttendance2Title, resultText);
									prefAttendance2.setChecked(true);
									setSummaryAttendance2(resultText);
								}
							});
							return false;
						}
						else
						{
							// Disabling needs no title and is accepted at once by returning true.
							backupManagerDataChanged();
							return true;
						}
					}
				});

	}

	/**
	 * Only USE_MILES_ID maps to the miles title; any other value, including 0 and 2, gives the km
	 * title.
	 */
	public static int getPrefDistanceTitle(int value)
	{
		switch (value)
		{
			case USE_MILES_ID:
				return R.string.pref_useDistanceMiles;
		}
		return R.string.pref_useDistanceKm;
	}

	public static int getPrefDistanceTitle(Context mContext)
	{
		SharedPreferences sh = PreferenceManager.getDefaultSharedPreferences(mContext);
		return getPrefDistanceTitle(getPrefDistance(sh));
	}

	public static int getPrefDistance(Context mContext)
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		return getPrefDistance(preferences);
	}

	public static int getPrefDistance(SharedPreferences sh)
	{
		// Returns DONT_USE_ID (0) when no unit has been stored.
		return sh.getInt(KEY_prefDistance, DONT_USE_ID);
	}

	private void savePrefDistance(int value)
	{
		saveSettings(KEY_prefDistance, value);
	}

	private void saveMessageRemind(String value)
	{
		prefMessageRemind.setSummary(value);
		saveSettings(KEY_prefMessageRemind, value);
	}

	/**
	 * Ids other than the three constants leave the summary unchanged.
	 */
	private void setDistanceSummary(int id)
	{
		switch (id)
		{
			case DONT_USE_ID:
				prefDistance.setSummary(R.string.lblDontUse);
				break;
			case USE_MILES_ID:
				prefDistance.setSummary(R.string.lblUseMiles);
				break;
			case USE_KM_ID:
				prefDistance.setSummary(R.string.lblUseKm);
				break;
		}
	}

	private void SetSummaryMessageRemind()
	{
		prefMessageRemind.setSummary(GetMessageRemind(mContext));
	}

	public static boolean getAttendance2Enabled(SharedPreferences sh)
	{
		// The second attendance display is off unless it has been stored as true.
		return sh.getBoolean(KEY_prefAttendance2, false);
	}

	public static boolean getAttendance2Enabled(Context mContext)
	{
		return getAttendance2Enabled(PreferenceManager.getDefaultSharedPreferences(mContext));
	}

	/**
	 * 
	 * @return The stored attendance 2 title
	 */
	public static String getAttendance2Title(Context mContext)
	{
		// Unlike getAttendance2TitlePref, falls back to the hint text, so callers always get a
		// displayable title.
		return PreferenceManager.getDefaultSharedPreferences(mContext).
				getString(KEY_prefAttendance2Title, mContext.getString(R.string.hintAttendance2));
	}

	private String getAttendance2TitlePref()
	{
		// Falls back to an empty string, so the title dialog starts blank and the checked summary
		// is empty until a title is saved.
		return PreferenceManager.getDefaultSharedPreferences(mContext)
				.getString(KEY_prefAttendance2Title, "");
	}

	private void setSummaryAttendance2()
	{
		setSummaryAttendance2(getAttendance2TitlePref());
	}

	private void setSummaryAttendance2(String titleIn)
	{
		// setSummaryOn text is shown only while the box is checked.
		prefAttendance2.setSummaryOn(titleIn);
	}

	@Override
	public void close()
	{
		dispose();
	}

	public static void OpenListGroupsService(final Activity activity)
	{
		// Clears ids left from an earlier session, so onNewGroup does not attach them to a new
		// group.
		ServiceLauncher.listIds = "";

		PublisherDatabase pubDB = new PublisherDatabase(activity, true);

		try
		{
			pubDB.open();
			// The group list comes from queryPublisherGroups on this database. That database is
			// closed in the finally block once showCursorChooser returns. Each callback below
			// opens its own PublisherDatabase and closes it in its own finally block.
			DialogUtils.showCursorChooser(
					pubDB.queryPublisherGroups(),
					R.string.msgMessageGroups, R.string.addTitle,
					activity, new DialogUtils.GroupSearchListener()
					{

						@Override
						public void onSearchClick(long parentId)
						{
							Intent intent;
							// Opens the publisher list in multi-selection mode for the chosen
							// group; request code 1016 must match the case in onActivityResult.
							intent = new Intent(activity, PublisherListActivity.class);
							intent.putExtra("ForMultiSelection", true);
							intent.putExtra("IdParent", parentId);
							activity.startActivityForResult(intent, 1016);

						}

						@Override
						public long onNewGroup(String name, View editText)
						{
							PublisherDatabase pubDB = new PublisherDatabase(activity, false);
							// -1 signals failure, both when the insert returns -1 and when an
							// exception is reported.
							long pubGroupId = -1;
							try
							{
								pubDB.open();

								pubGroupId = pubDB.insertGroup(name);

								// See if we have IDs that need to be added
								if (ServiceLauncher.listIds.length() != 0
										&& pubGroupId != -1)
								{
									pubDB.updateGroup(ServiceLauncher.listIds, pubGroupId);
									ServiceLauncher.listIds = "";
								}
							}
							catch (Exception e)
							{
								ErrorReporter.reportError(e, activity);
								pubGroupId = -1;
							}
							finally
							{
								pubDB.closeAll();
							}
							return pubGroupId;
						}

						@Override
						public boolean onEditGroup(long id, String text, View editText)
						{
							boolean ret = false;
							PublisherDatabase pubDB = new PublisherDatabase(activity, false);

							try
							{
								pubDB.open();
								// Renaming writes the new text to the Name column of the
								// publishers_groups row with this id.
								ContentValues values = new ContentValues();
								values.put("Name", text);
								ret = pubDB.updateRowById(
										"publishers_groups",
										values, id);
							}
							catch (Exception e)
							{
								ErrorReporter.reportError(e, activity);
								ret = false;
							}
							finally
							{
								pubDB.closeAll();
							}

							return ret;
						}

						@Override
						public boolean onDeleteGroup(long id)
						{
							boolean ret = false;
							PublisherDatabase pubDB = new PublisherDatabase(activity, false);

							try
							{
								pubDB.open();
								// Returns deleteGroup's result, or false if an exception was
								// reported.
								ret = pubDB.deleteGroup(
										id);
							}
							catch (Exception e)
							{
								ErrorReporter.reportError(e, activity);
								ret = false;
							}
							finally
							{
								pubDB.closeAll();
							}

							return ret;
						}

					});

		}
		catch (Exception e)
		{
			ErrorReporter.reportError(e, activity);
		}
		finally
		{
			pubDB.closeAll();
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only successful results are handled; 1016 is the request code set in onSearchClick.
		if (resultCode == Activity.RESULT_OK)
		{
			switch (requestCode)
			{
				case 1016:
					try
					{
						// Any exception is reported to the user instead of being thrown out of the
						// callback.
						ServiceLauncher.handleDetailResult(requestCode, data, mActivity);
					}
					catch (Exception e)
					{
						ErrorReporter.reportError(e, mActivity);
					}
					break;
			}
		}
	}

}
