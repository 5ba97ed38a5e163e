/*
 * Exercises the newly baptized reminder, the S-10 card and the start-up prompts through
 * Robolectric shadows of the alarm and notification managers, the main looper and alert dialogs.
 * reminder saves a publisher and fires the alarm that the save scheduled. It also records the id
 * that shown later uses to look up the notification, so shown only means something after reminder
 * has run. Every MainActivity started is kept in started so that finish can destroy it after the
 * test.
 */
package com.service.secretary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.service.common.DateUtils;
import com.service.common.DateUtils.ServiceDate;
import com.service.common.DialogUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.List;

import app.export.ServiceLauncher;

/** Baptism reminders, the territory counts of the S-10 card and the prompts at start. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest
{
	final Context app = RuntimeEnvironment.getApplication();
	long id;

	/**
	 * Runs the tasks queued on the paused main looper, which broadcasts and notifications need
	 * before their effects can be seen.
	 */
	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	ShadowAlarmManager alarms()
	{
		return shadowOf((AlarmManager)app.getSystemService(Context.ALARM_SERVICE));
	}

	/**
	 * Looks up the notification under the key ServiceLauncher.computeKey derives from id; null
	 * when none is posted.
	 */
	Notification shown()
	{
		ShadowNotificationManager notifications = shadowOf((NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE));
		return notifications.getNotification(ServiceLauncher.computeKey(id));
	}

	/** Saves a publisher baptized a year ago and fires the alarm the save set: the reminder shown */
	Notification reminder() throws Exception
	{
		PublisherSaveActivity save = Robolectric.buildActivity(PublisherSaveActivity.class).setup().get();
		save.firstName.setText("Ann");
		ServiceDate baptism = DateUtils.today();
		// A baptism dated one year before today is the case in which the fired alarm posts the
		// reminder.
		baptism.addYears(-1);
		save.baptDate.setDate(baptism);
		save.onOptionsItemSelected(new RoboMenuItem(R.id.com_menu_save));
		id = save.publisherId;
		// Fires the pending intent of the earliest scheduled alarm, the one the save set, as the
		// alarm manager would when it falls due.
		alarms().getNextScheduledAlarm().operation.send();
		idle();
		return shown();
	}

	final List<ActivityController<MainActivity>> started = new ArrayList<>();

	MainActivity start()
	{
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		started.add(controller);
		return controller.get();
	}

	/** Ends the screens, so that no loader of them delivers into the next test. */
	@After
	public void finish()
	{
		for(ActivityController<MainActivity> controller : started)
			controller.pause().stop().destroy();
	}

	@Test
	public void baptismAYearAgoPostsTheReminder() throws Exception
	{
		// The reminder's title is the publisher's first name.
		assertEquals("Ann", reminder().extras.getString(Notification.EXTRA_TITLE));
	}

	@Test
	public void delayRemindsAgainAWeekLater() throws Exception
	{
		// The first action delays the reminder: it removes the notification and schedules it
		// again.
		reminder().actions[0].actionIntent.send();
		idle();
		assertNull(shown());
		ShadowAlarmManager.ScheduledAlarm next = alarms().getNextScheduledAlarm();
		// Seven days is 604,800,000 ms; the 1000L makes the product a long, and the assert allows
		// a minute of slack for time spent in the test.
		long week = 7 * 24 * 3600 * 1000L;
		assertTrue(Math.abs(next.triggerAtTime - System.currentTimeMillis() - week) < 60000);
		// The new alarm's intent carries the notify action of the reminder.
		assertEquals("com.service.newlybaptized.notify", shadowOf(next.operation).getSavedIntent().getAction());
	}

	@Test
	public void turnOffStopsTheReminder() throws Exception
	{
		// The second action turns the reminder off.
		reminder().actions[1].actionIntent.send();
		idle();
		assertNull(shown());
		// After a reboot the reminders are set again, except the one turned off
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, AlarmReceiver.class));
		idle();
		// Null means the boot handling scheduled no alarm.
		assertNull(alarms().getNextScheduledAlarm());
	}

	@Test
	public void s10CardShowsTheTerritoryCountsOfTheCompanionApp() throws Exception
	{
		// Answers the S10 broadcast in place of the companion territory app, with the counts 42
		// and 7 that the card must then show.
		app.registerReceiver(new com.servico.territorios.AlarmReceiver(42, 7),
				new IntentFilter("com.servico.territorios.S10"), Context.RECEIVER_EXPORTED);
		MainActivity activity = start();
		// Polls up to 500 times, 10 ms apart, idling the looper each time, until the card's model
		// holds a nonzero territory total; if no reply comes, the loop just ends and the asserts
		// fail.
		for(int i = 0; i < 500 && (activity.pagerAdapter.monthsPage == null || activity.pagerAdapter.monthsPage.s10Card == null
				|| activity.pagerAdapter.monthsPage.s10Card.model == null || activity.pagerAdapter.monthsPage.s10Card.model.territoriesTotal == 0); i++)
		{
			idle();
			Thread.sleep(10);
		}
		CardS10 card = activity.pagerAdapter.monthsPage.s10Card;
		assertTrue(card.territoriesTotalView.getText().toString().contains("42"));
		assertTrue(card.territoriesNotWorkedView.getText().toString().contains("7"));
	}

	@Test
	public void promptAnsweredDontAskAgainIsNotShownAtTheNextStart()
	{
		// Installed 16 days ago, this version seen: only the online backup prompt (after 15 days) is due
		PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("FirstInstall", DateUtils.now() - 16 * 86400)
				.putInt("lastVersion", DialogUtils.getVersionCode(app)).commit();
		// DateUtils.now() counts seconds here, as 16 times 86400 gives the 16 days; the first
		// start shows the due prompt once the looper runs.
		start();
		idle();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(prompt);
		// The neutral button answers don't ask again.
		prompt.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		// Clears the recorded dialogs so the check below sees only what the second start shows.
		ShadowAlertDialog.reset();
		// The next start is in another week
		PreferenceManager.getDefaultSharedPreferences(app).edit().remove("LastWeekNews").commit();
		start();
		idle();
		// With the backup prompt declined for good, the second start shows no dialog at all.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
