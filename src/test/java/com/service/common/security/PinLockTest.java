/*
 * Drives AuthenticationActivity through its keypad, with the operation chosen by the operation
 * extra. type opens the screen, clicks the Button whose label equals each digit of each PIN string
 * in turn, and idles the main looper once. Creating a PIN takes it twice; checking or removing
 * takes it once. The tests cover creating, mismatching and removing a PIN, the wait after a wrong
 * PIN, unlocking and its timestamp, credentials restored from the database, the data-reset PIN and
 * the re-lock timeout. SettingsTest reuses app and type.
 */
package com.service.common.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.service.secretary.PublisherDatabase;
import com.service.secretary.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import app.core.BaseAppDelegate;

/**
 * The PIN screen driven through its keypad, with the operation index its callers pass:
 * 0 check the lock, 1 create the PIN, 3 remove it, 5 create the data-reset PIN.
 */
@RunWith(RobolectricTestRunner.class)
public class PinLockTest
{
	public static Application app() { return RuntimeEnvironment.getApplication(); }

	static AuthenticationActivity open(int operation)
	{
		Intent intent = new Intent(app(), AuthenticationActivity.class).putExtra("operation", operation);
		return Robolectric.buildActivity(AuthenticationActivity.class, intent).setup().get();
	}

	static void press(View view, String digit)
	{
		// Walks the whole view tree depth-first and clicks every Button whose label equals the
		// digit. It does not stop at the first match.
		if (view instanceof Button && ((Button) view).getText().toString().equals(digit))
			view.performClick();
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				press(((ViewGroup) view).getChildAt(i), digit);
	}

	public static AuthenticationActivity type(int operation, String... pins)
	{
		AuthenticationActivity a = open(operation);
		for (String pin : pins)
			for (char c : pin.toCharArray())
				press(a.findViewById(R.id.LayoutKeyboard), String.valueOf(c));
		// A single idle after the last digit lets any result posted by the screen arrive before
		// the caller checks isFinishing.
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	/**
	 * Operation 1 needs the same PIN twice. A finishing activity means the PIN was accepted.
	 */
	static void setPin() { assertTrue(type(1, "1234", "1234").isFinishing()); }

	@Test
	public void createThenRemovePin()
	{
		assertFalse(AuthenticationActivity.isPasswordSet(app()));
		// A confirmation that differs from the first entry keeps the screen open.
		AuthenticationActivity a = type(1, "1234", "4321");
		assertFalse(a.isFinishing());
		setPin();
		assertTrue(AuthenticationActivity.isPasswordSet(app()));
		// Removal takes the current PIN once, returns RESULT_OK and clears the stored PIN.
		AuthenticationActivity remove = type(3, "1234");
		assertEquals(Activity.RESULT_OK, shadowOf(remove).getResultCode());
		assertFalse(AuthenticationActivity.isPasswordSet(app()));
	}

	@Test
	public void wrongPinIsRefusedAndWaits() throws Exception
	{
		setPin();
		AuthenticationActivity a = type(0, "9999");
		assertFalse(a.isFinishing());
		Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait.isShowing());
		// Waits while the dialog shows, for up to 400 rounds of a 10 ms sleep plus 10 ms of looper
		// time, about four seconds. That covers the 3500 ms delay checked below.
		for (int i = 0; i < 400 && wait.isShowing(); i++)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
		assertFalse(wait.isShowing());
		// After the wait, the delay is 3500 ms, the typed digits are cleared and the screen is
		// still open for another try.
		assertEquals(3500, a.delayMillis);
		assertEquals("", a.enteredPin);
		assertFalse(a.isFinishing());
	}

	@Test
	public void rightPinUnlocks()
	{
		setPin();
		AuthenticationActivity a = type(0, "1234");
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// A successful check stores the unlock time in validateLastTime. requireAuthentication
		// later compares it with the chosen timeout.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app()).getLong("validateLastTime", 0) > 0);
	}

	@Test
	public void pinCopiedFromDatabaseStillUnlocks()
	{
		setPin();
		// Clearing the PREF_SECURITY store leaves only the database copy. migrateCredentials must
		// bring it back and set needFirstPin, and the old PIN must still unlock.
		app().getSharedPreferences("PREF_SECURITY", Context.MODE_PRIVATE).edit().clear().commit();
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		((BaseAppDelegate) app()).migrateCredentials(host, null);
		assertTrue(app().getSharedPreferences("PREF_SECURITY", 0).getBoolean("needFirstPin", false));
		assertTrue(type(0, "1234").isFinishing());
	}

	@Test
	public void dataResetPinEmptiesDatabaseAndPreferences()
	{
		setPin();
		// Operation 5 stores a separate data-reset PIN, entered twice.
		assertTrue(type(5, "5555", "5555").isFinishing());
		PublisherDatabase db = new PublisherDatabase(app(), false);
		db.open();
		ContentValues values = new ContentValues();
		values.put("FirstName", "Ann");
		values.put("LastName", "Lee");
		db.insertPublisher(values);
		db.closeAll();
		assertFalse(((BaseAppDelegate) app()).isPublishersEmpty(app()));

		// Typing the reset PIN at an ordinary check wipes the publishers and both preference
		// stores. It also sets DataReset in the result.
		AuthenticationActivity a = type(0, "5555");
		assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("DataReset", false));
		assertTrue(((BaseAppDelegate) app()).isPublishersEmpty(app()));
		assertTrue(app().getSharedPreferences("PREF_SECURITY", 0).getAll().isEmpty());
		assertTrue(app().getSharedPreferences("PREF_DATARESET", 0).getAll().isEmpty());
	}

	@Test
	public void lockAsksAgainOnlyAfterTheChosenTimeout()
	{
		setPin();
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		// Times are written relative to the real clock because the check reads the current time.
		long now = System.currentTimeMillis();
		// index 2: 30 minutes
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putInt("prefSecurityTimeoutIndex", 2)
				.putLong("validateLastTime", now - 10 * 60000).commit();
		AuthenticationActivity.requireAuthentication(host);
		// Ten minutes since the last unlock is inside the 30-minute limit, so nothing is started.
		assertNull(shadowOf(host).getNextStartedActivity());

		PreferenceManager.getDefaultSharedPreferences(app()).edit().putLong("validateLastTime", now - 31 * 60000).commit();
		AuthenticationActivity.requireAuthentication(host);
		// Thirty-one minutes is past the limit, so the host starts the PIN check with operation 0.
		Intent asked = shadowOf(host).getNextStartedActivity();
		assertNotNull(asked);
		assertEquals(0, asked.getIntExtra("operation", -1));

		// index 0: 1 minute
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putInt("prefSecurityTimeoutIndex", 0)
				.putLong("validateLastTime", now - 10 * 60000).commit();
		AuthenticationActivity.requireAuthentication(host);
		// With a one-minute limit, the same ten minutes is past it.
		assertNotNull(shadowOf(host).getNextStartedActivity());
	}
}
