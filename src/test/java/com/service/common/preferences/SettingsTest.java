/*
 * Drives the settings screens the way a user would, but it calls the listeners each Preference
 * carries instead of touching views. Static helpers open a section by intent action, look up a
 * preference by key, and fire its change or click listener. They also work the latest AlertDialog:
 * pressing a button, or typing into the first EditText found in its view and pressing OK. Each
 * test then checks the outcome through the preference classes' getters, started intents, dialogs,
 * the database or SharedPreferences. The Application comes from PinLockTest.
 */
package com.service.common.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.service.common.security.PinLockTest;
import com.service.secretary.MyBackupAgentLocal;
import com.service.secretary.PublisherDatabase;
import com.service.secretary.R;
import com.service.secretary.preferences.GeneralPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import data.Workbook;
import widget.SimplePopupMenu;

/** The settings screens opened with the actions their entries carry, driven through their listeners. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
	static MainPreferencesBase open(String action)
	{
		return open(new Intent(PinLockTest.app(), MainPreferencesBase.class).setAction(action));
	}

	static MainPreferencesBase open(Intent intent)
	{
		MainPreferencesBase a = Robolectric.buildActivity(MainPreferencesBase.class, intent).setup().get();
		// Idling runs anything posted while the activity was created, so the screen is complete
		// before the test inspects it.
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	/**
	 * Returns null for a key the current screen does not hold. The security test relies on this to
	 * see entries appear and disappear.
	 */
	static Preference pref(MainPreferencesBase a, String key) { return a.mPreference.findPreference(key); }

	static SharedPreferences prefs() { return PreferenceManager.getDefaultSharedPreferences(PinLockTest.app()); }

	/**
	 * Calls the listener directly, and its return value is the listener's verdict. Where the
	 * change is first confirmed in a dialog or another screen, the tests below expect false. The
	 * framework is not involved, so nothing stores the value unless the listener does it.
	 */
	static boolean change(Preference p, Object value) { return p.getOnPreferenceChangeListener().onPreferenceChange(p, value); }

	/**
	 * Asserts true, so a listener that declines the click fails the test at once.
	 */
	static void click(Preference p) { assertTrue(p.getOnPreferenceClickListener().onPreferenceClick(p)); }

	static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

	static void press(int button)
	{
		dialog().getButton(button).performClick();
		// Idling lets the button's handler and anything it posts finish before the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static EditText edit(View v)
	{
		if (v instanceof EditText) return (EditText) v;
		// Depth-first search of the view tree. It returns the first EditText in child order, or
		// null when there is none. In that case answer fails with a NullPointerException.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
		{
			EditText e = edit(((ViewGroup) v).getChildAt(i));
			if (e != null) return e;
		}
		return null;
	}

	/** Types text in the latest dialog's field and presses OK */
	static void answer(String text)
	{
		edit(shadowOf(dialog()).getView()).setText(text);
		press(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void mainListOpensEachSection()
	{
		// With no action, the activity shows the main list, one entry per section. The count must
		// equal the number of actions listed here.
		MainPreferencesBase main = open((String) null);
		String[] actions = {"PREFS_LANGUAGES", "PREFS_GENERAL", "PREFS_ONLINEBD", "PREFS_LOCALBD", "PREFS_IMPORT",
				"PREFS_EXPORT", "PREFS_SECURITY", "PREFS_ABOUT"};
		assertEquals(actions.length, main.mPreference.getPreferenceScreen().getPreferenceCount());
		for (String action : actions)
		{
			click(pref(main, action));
			// A click does not switch screens in place. It starts the activity again with the
			// section's action, so the test follows that intent and opens it.
			Intent next = shadowOf(main).getNextStartedActivity();
			assertEquals(action, next.getAction());
			MainPreferencesBase section = open(next);
			assertNotNull(action, section.mPreference.mPreference);
			assertTrue(action, section.mPreference.getPreferenceScreen().getPreferenceCount() > 0);
		}
		// These export sub-screens have no entry in the main list. They are reached only by
		// action, so they are opened directly.
		for (String action : new String[]{"PREFS_EXPORT_S21", "PREFS_EXPORT_S1", "PREFS_EXPORT_S88"})
			assertNotNull(action, open(action).mPreference.mPreference);
	}

	@Test
	public void largeScreenHeadersNameEverySection()
	{
		// The header activity must build eight headers, first languages and last about.
		// isValidFragment must accept each header's class and refuse an unrelated class name.
		MainPreferencesBaseHeader h = Robolectric.buildActivity(MainPreferencesBaseHeader.class).setup().get();
		List<PreferenceActivity.Header> headers = new ArrayList<>();
		h.onBuildHeaders(headers);
		assertEquals(8, headers.size());
		assertEquals(LanguagePreferenceFragment.class.getName(), headers.get(0).fragment);
		assertEquals(AboutPreferenceFragment.class.getName(), headers.get(7).fragment);
		for (PreferenceActivity.Header header : headers)
			assertTrue(header.fragment, h.isValidFragment(header.fragment));
		assertFalse(h.isValidFragment(Preference.class.getName()));
	}

	@Test
	public void generalOptions() throws Exception
	{
		MainPreferencesBase a = open("PREFS_GENERAL");
		assertTrue(change(pref(a, "prefConfLastNameFirst"), true));

		SimpleMenuPreference distance = (SimpleMenuPreference) pref(a, "prefDistance");
		click(distance);
		// The popup field is private, so reflection reaches the SimplePopupMenu and selects the
		// miles item as a tap would. Both the stored value and the summary must follow the choice.
		Field popup = SimpleMenuPreference.class.getDeclaredField("popup");
		popup.setAccessible(true);
		((SimplePopupMenu) popup.get(distance)).menu.performIdentifierAction(GeneralPreference.USE_MILES_ID, 0);
		assertEquals(GeneralPreference.USE_MILES_ID, GeneralPreference.getPrefDistance(PinLockTest.app()));
		assertEquals(a.getString(R.string.lblUseMiles), distance.getSummary().toString());

		click(pref(a, "prefMessageRemind"));
		// The reminder text is asked for in a dialog. After OK, the text becomes both the stored
		// value and the summary.
		answer("Reports are due");
		assertEquals("Reports are due", GeneralPreference.GetMessageRemind(a));
		assertEquals("Reports are due", pref(a, "prefMessageRemind").getSummary().toString());

		CheckBoxPreference attendance2 = (CheckBoxPreference) pref(a, "prefAttendance2");
		// Turning on the second attendance is first refused, and the setting stays off while a
		// dialog asks for its title. Only answering the dialog enables it and stores the title.
		assertFalse(change(attendance2, true));
		assertFalse(GeneralPreference.getAttendance2Enabled(a));
		answer("Zoom");
		assertTrue(GeneralPreference.getAttendance2Enabled(a));
		assertEquals("Zoom", GeneralPreference.getAttendance2Title(a));
	}

	@Test
	public void publisherGroupsChooser()
	{
		PublisherDatabase db = new PublisherDatabase(PinLockTest.app(), false);
		db.open();
		// A group is inserted before the screen opens, so the chooser lists exactly one row.
		db.insertGroup("North");
		db.closeAll();
		MainPreferencesBase a = open("PREFS_GENERAL");
		click(pref(a, "prefConfPublisherGroups"));
		AlertDialog chooser = dialog();
		assertEquals(1, chooser.getListView().getAdapter().getCount());
		// The adapter's items are Cursors, and column 1 holds the group name.
		assertEquals("North", ((Cursor) chooser.getListView().getAdapter().getItem(0)).getString(1));

		// The neutral button opens a second dialog with a txtInput field for a new group name.
		// Pressing OK there saves it, so the table then holds two groups.
		press(DialogInterface.BUTTON_NEUTRAL);
		((TextView) dialog().findViewById(R.id.txtInput)).setText("South");
		press(DialogInterface.BUTTON_POSITIVE);
		db.open();
		Cursor groups = db.queryPublisherGroups();
		assertEquals(2, groups.getCount());
		groups.close();
		db.closeAll();
	}

	@Test
	public void languageChangeRestartsAndDateSettings()
	{
		MainPreferencesBase a = open("PREFS_LANGUAGES");
		ListPreference language = (ListPreference) pref(a, "prefConflanguage");
		assertEquals(a.getResources().getStringArray(R.array.LanguagesName).length, language.getEntries().length);
		// Choosing a language finishes the screen and returns a result that asks the caller to
		// restart. It also starts the languages section again.
		assertTrue(change(language, "es"));
		assertTrue(a.isFinishing());
		assertTrue(shadowOf(a).getResultIntent().getBooleanExtra(PreferenceBase.KEY_RESTART_ACTIVITY, false));
		assertEquals("PREFS_LANGUAGES", shadowOf(a).getNextStartedActivity().getAction());

		a = open("PREFS_LANGUAGES");
		ListPreference format = (ListPreference) pref(a, "prefDateFormat");
		// The listener only approves the value. Because it is called directly, setValue is needed
		// to store it as the framework would. Entry 2 maps to the year-first pattern.
		assertTrue(change(format, "2"));
		format.setValue("2");
		assertEquals("yyyy/MM/dd", LanguagePreference.getDateFormatPattern(a));
		assertEquals(format.getEntries()[2], format.getSummary());
		ListPreference firstDay = (ListPreference) pref(a, "prefDateFirstDay");
		assertTrue(change(firstDay, String.valueOf(Calendar.SUNDAY)));
		firstDay.setValue(String.valueOf(Calendar.SUNDAY));
		assertEquals(Calendar.SUNDAY, LanguagePreference.getFirstDayOfWeek(a));
		// Sunday is the first entry of the first-day list, so its summary is entry 0.
		assertEquals(firstDay.getEntries()[0], firstDay.getSummary());
	}

	@Test
	public void translationSheetExport() throws Exception
	{
		MainPreferencesBase a = open("PREFS_LANGUAGES");
		assertTrue(change(pref(a, "prefLanguageTranslate"), "en"));
		// Item 1 of the language list is picked and confirmed, which starts the sheet export.
		shadowOf(dialog()).clickOnItem(1);
		press(DialogInterface.BUTTON_POSITIVE);
		NotificationManager notifications = a.getSystemService(NotificationManager.class);
		// The loop both sleeps and idles the main looper, because the export finishes in the
		// background and reports through a notification. It gives up after 500 rounds of 10 ms,
		// about five seconds, and the next line then fails.
		for (int i = 0; i < 500 && shadowOf(notifications).getAllNotifications().isEmpty(); i++)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());
		// The sheet is written to the app's external Downloads folder, named after the source and
		// target languages.
		File sheet = new File(a.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "Strings_from_en_to_es.xlsx");
		Workbook loaded = new Workbook();
		try (FileInputStream in = new FileInputStream(sheet))
		{
			assertTrue(loaded.load(in));
		}
		Workbook.Sheet strings = loaded.getSheet(1);
		// Sheet 1 starts with a Key header in row 1. Each string then has its key in column 0 and
		// its source text in column 1.
		assertEquals("Key", strings.getOrCreateRow(1).getStringValue(0, null));
		boolean found = false;
		for (Workbook.Sheet.Row row : strings.rows)
			found |= "com_settings".equals(row.getStringValue(0, null)) && "Settings".equals(row.getStringValue(1, null));
		assertTrue(found);
	}

	@Test
	public void aboutEntriesEachStartTheirIntent()
	{
		MainPreferencesBase a = open("PREFS_ABOUT");
		assertEquals("1.0", pref(a, "PrefAboutVersion").getSummary());
		click(pref(a, "PrefAboutVersionWhatsNew"));
		assertTrue(shadowOf(dialog()).getMessage().toString().contains("First version"));

		// Each row holds the preference key, the expected action, and a piece the started intent's
		// data must contain.
		String[][] entries = {{"PrefAboutRate", Intent.ACTION_VIEW, "id=" + a.getPackageName()},
				{"PrefAppDonation", Intent.ACTION_VIEW, "id=com.service.contribution"},
				{"PrefAboutDeveloper", Intent.ACTION_SENDTO, "mailto:"},
				{"PrefAboutPrivacyPolicy", Intent.ACTION_VIEW, "privacy"}};
		for (String[] entry : entries)
		{
			click(pref(a, entry[0]));
			Intent started = shadowOf(a).getNextStartedActivity();
			assertEquals(entry[0], entry[1], started.getAction());
			assertTrue(entry[0], started.getDataString().contains(entry[2]));
		}
		click(pref(a, "PrefAboutRecommend"));
		// Recommend also wraps its intent in EXTRA_INTENT. The shared text must contain this
		// package's id.
		Intent shared = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("id=" + a.getPackageName()));
	}

	@Test
	public void securityScreenSetsAndRemovesPinAndFingerprint()
	{
		FingerprintManager fingerprints = PinLockTest.app().getSystemService(FingerprintManager.class);
		ShadowFingerprintManager shadow = Shadow.extract(fingerprints);
		// Fake hardware and one enrolled fingerprint make the fingerprint option usable.
		shadow.setIsHardwareDetected(true);
		shadow.setDefaultFingerprints(1);
		MainPreferencesBase a = open("PREFS_SECURITY");
		CheckBoxPreference pin = (CheckBoxPreference) pref(a, "prefSecurityPin");
		// The data-reset entry is absent until a PIN exists.
		assertNull(pref(a, "prefDataReset"));

		// Checking the PIN box returns false and starts the PIN screen. The box becomes checked
		// only after RESULT_OK comes back. The requested operation is passed straight to
		// PinLockTest.type, which enters the PIN twice to create it.
		assertFalse(change(pin, true));
		Intent asked = shadowOf(a).getNextStartedActivity();
		assertTrue(PinLockTest.type(asked.getIntExtra("operation", -1), "1234", "1234").isFinishing());
		shadowOf(a).receiveResult(asked, Activity.RESULT_OK, null);
		assertTrue(pin.isChecked());
		assertNotNull(pref(a, "prefDataReset"));

		CheckBoxPreference fingerprint = (CheckBoxPreference) pref(a, "prefSecurityFingerprint");
		// Enabling fingerprint also returns false first and asks for the existing PIN once before
		// the setting is stored.
		assertFalse(change(fingerprint, true));
		asked = shadowOf(a).getNextStartedActivity();
		assertTrue(PinLockTest.type(asked.getIntExtra("operation", -1), "1234").isFinishing());
		shadowOf(a).receiveResult(asked, Activity.RESULT_OK, null);
		assertTrue(SecurityPreference.GetFingerprintEnabled(a));

		// The data-reset PIN goes through a warning dialog first. OK starts the PIN screen with
		// operation 5.
		assertFalse(change(pref(a, "prefDataResetPin"), true));
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(5, shadowOf(a).getNextStartedActivity().getIntExtra("operation", -1));

		// Unchecking needs the current PIN once. The reset entry then disappears again.
		assertFalse(change(pin, false));
		asked = shadowOf(a).getNextStartedActivity();
		assertTrue(PinLockTest.type(asked.getIntExtra("operation", -1), "1234").isFinishing());
		shadowOf(a).receiveResult(asked, Activity.RESULT_OK, null);
		assertFalse(pin.isChecked());
		assertNull(pref(a, "prefDataReset"));
	}

	@Test
	public void restoreDropsDeviceBoundLocations()
	{
		// Keys that point at storage locations or export targets are set alongside one ordinary
		// option. After the backup agent's restore, only the ordinary option may remain.
		prefs().edit().putString("prefDBLocalUriTree", "content://tree").putString("prefExportXlsUri", "content://xls")
				.putString("prefExportS1", "s1").putString("prefExportS1FileUri", "content://s1")
				.putString("prefExportS21FolderUri", "content://s21").putBoolean("prefConfLastNameFirst", true).commit();
		Robolectric.setupBackupAgent(MyBackupAgentLocal.class).onRestoreFinished();
		assertEquals(Collections.singleton("prefConfLastNameFirst"), prefs().getAll().keySet());
	}
}
