/*
 * A broadcast receiver that first runs ImportReceiver's handling and then branches on the action
 * string. The notify action loads a publisher and posts a notification with Delay and Turn off
 * buttons, both broadcasting back to this receiver. Delay removes that notification and sets a
 * wake-up alarm seven days ahead with PublisherSaveActivity.createNotifyPendingIntent. Turn off
 * removes it and writes TurnedOffNotif = 1 to the publisher's row. All three actions use
 * ServiceLauncher.computeKey(publisherId) as the notification id, so a cancel matches what notify
 * posted. The two stop actions only raise static cancelled flags on ExportFragment and
 * ReportExporter.
 */
package com.service.secretary;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.service.common.DateUtils;
import com.service.common.DialogUtils;
import com.service.common.widgets.ButtonContact;
import app.core.ImportReceiver;
import app.export.ServiceLauncher;
import app.notification.NotificationHelper.NotificationBuilderCompat;
import util.ErrorReporter;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Receives Alarms that were set
 *
 */
public class AlarmReceiver extends ImportReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // ImportReceiver's handling runs before any action below is examined.
        super.onReceive(context, intent);
        // The intent must carry an action, since equals is called on it directly.
        String action = intent.getAction();
        if(action.equals("com.service.newlybaptized.delay")) {
            // Extras are required here; a missing id reads as 0, unlike the -1 default in the
            // notify branch.
            long publisherId = intent.getExtras().getLong("idPublisher");
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Removes the notification that the notify branch posted under the same key.
            manager.cancel(ServiceLauncher.computeKey(publisherId));

            // create a new alarm for delaying the service notification
            Calendar calendar = Calendar.getInstance();
            // Fires at the current time of day, seven days from now.
            calendar.add(Calendar.DATE, 7); // 7 days

            // create the pending intent and add it to the AlarmManager
            PendingIntent pendingIntent = PublisherSaveActivity.createNotifyPendingIntent(context, publisherId);

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            long timeMillis = calendar.getTimeInMillis();
            try {
                // RTC_WAKEUP uses wall-clock time and wakes the device; an alarm already set with
                // an equal PendingIntent is replaced. Failures are reported but not rethrown.
                alarmManager.set(AlarmManager.RTC_WAKEUP, timeMillis, pendingIntent);
            } catch (Exception e) {
                ErrorReporter.reportError(e, context);
            }
        }
        else if(action.equals("com.service.newlybaptized.turnoff")) {
            long publisherId = intent.getExtras().getLong("idPublisher");
            // remove the notification and store that it is turned off
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(ServiceLauncher.computeKey(publisherId));

            // Opened, used and closed within this branch.
            PublisherDatabase database = new PublisherDatabase(context, false);
            try {
                database.open();
                ContentValues values = new ContentValues();
                // Sets the TurnedOffNotif column to 1 in the publishers row with this id.
                values.put("TurnedOffNotif", 1);
                database.updateRowById("publishers", values, publisherId);
            }
            catch (Exception e) {
                ErrorReporter.reportError(e, context);
            }
            finally {
                // Runs whether open or the update succeeded or threw.
                database.closeOpenHelper();
            }
        }
        else if(action.equals("com.service.newlybaptized.notify")) {
            // A missing id gives -1; when no publisher bundle is loaded, nothing is posted.
            long publisherId = intent.getExtras().getLong("idPublisher", -1);
            Bundle bundle = ServiceLauncher.loadPublisherBundle(publisherId, context);
            if(bundle != null) {

                int yearBapt = bundle.getInt("Year" + "Bapt");
                int monthBapt = bundle.getInt("Month" + "Bapt");
                int dayBapt = bundle.getInt("Day" + "Bapt");
                // A day of 0 with a year above 1870 becomes 1, so the Calendar below gets a real
                // day.
                if(dayBapt == 0 && yearBapt > 1870) dayBapt = 1;
                String publisherName = bundle.getString("FullName");
                int favorite = bundle.getInt("Favorite");

                // The explicit target and the delay action route the button press back into the
                // first branch of this receiver.
                Intent delayIntent = new Intent(context, AlarmReceiver.class);
                delayIntent.addCategory(Intent.CATEGORY_DEFAULT);
                delayIntent.setAction("com.service.newlybaptized.delay");
                delayIntent.putExtra("idPublisher", publisherId);
                // The delay, turn-off and content intents each pass their own base to
                // makeNotificationId along with the publisher id.
                int requestCode = DialogUtils.makeNotificationId(publisherId, 420000);
                PendingIntent customPending = DialogUtils.getBroadcastIntent(context, requestCode, delayIntent, 0);

                // add the delay button, which sets a new notify alarm a week later
                String delayString = context.getString(R.string.time_delay);
                NotificationCompat.Action delayCompatAction;
                Notification.Action delayAction;
                // Below Android O only the compat action is built, and from O only the framework
                // action; one of each pair is always null.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    delayCompatAction = new NotificationCompat.Action(
                            R.drawable.ic_refresh_white_24px,
                            delayString,
                            customPending);
                    delayAction = null;
                } else {
                    delayCompatAction = null;
                    delayAction = new Notification.Action(
                            R.drawable.ic_refresh_white_24px,
                            delayString,
                            customPending);
                }

                // create the intent and pending intent handler for turning off the notification
                Intent cancelIntent = new Intent(context, AlarmReceiver.class);
                cancelIntent.addCategory(Intent.CATEGORY_DEFAULT);
                cancelIntent.setAction("com.service.newlybaptized.turnoff");
                cancelIntent.putExtra("idPublisher", publisherId);
                requestCode = DialogUtils.makeNotificationId(publisherId, 430000);
                customPending = DialogUtils.getBroadcastIntent(context, requestCode, cancelIntent, 0);

                // add the button that turns off the notification
                String cancelString = context.getString(R.string.menu_disable);
                NotificationCompat.Action turnOffCompatAction;
                Notification.Action turnOffAction;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                {
                    turnOffCompatAction = new NotificationCompat.Action(
                            R.drawable.ic_clear_white_24dp,
                            cancelString,
                            customPending);
                    turnOffAction = null;
                }
                else {
                    turnOffCompatAction = null;
                    turnOffAction = new Notification.Action(
                            R.drawable.ic_clear_white_24dp,
                            cancelString,
                            customPending);
                }
                // Create the NotificationChannel
                NotificationChannel alarmChannel = null;
                // Channels exist only from Android O; creating one again with the same id does not
                // reset settings the user changed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    CharSequence channelName = context.getString(R.string.notify_channel_name);
                    alarmChannel = new NotificationChannel(
                            "ReminderBaptized",
                            channelName,
                            NotificationManager.IMPORTANCE_HIGH);
                    alarmChannel.enableLights(true);
                    alarmChannel.enableVibration(true);
                    alarmChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    if(notificationManager != null) {
                        notificationManager.createNotificationChannel(alarmChannel);
                    }
                }

                // From here on, framework-only calls go to builder.builder when it is non-null and
                // to compatBuilder otherwise.
                NotificationBuilderCompat builder = new NotificationBuilderCompat(context, alarmChannel);
                builder.setContentTitle(publisherName);
                String formatted;
                // Any year of 1870 or earlier leaves the date text empty.
                if((dayBapt == 1 && monthBapt == 0 && yearBapt == 1870) || yearBapt <= 1870) {
                    formatted = "";
                } else {
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(Calendar.YEAR, yearBapt);
                    // Calendar.MONTH is zero-based and the stored month is passed as is: year
                    // 2020, month 4, day 10 gives 10 May 2020.
                    calendar.set(Calendar.MONTH, monthBapt);
                    calendar.set(Calendar.DAY_OF_MONTH, dayBapt);
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);

                    formatted = DateUtils.getDateFormat(context).format(calendar.getTime());
                }
                // The date text, possibly empty, is put into the after_year_bapt string.
                builder.setContentText(context.getString(R.string.after_year_bapt, formatted));
                builder.setTicker(context.getString(R.string.notify_new_publisher_title));
                builder.setSmallIcon(R.drawable.ic_person_white_24px);
                builder.setColor(context.getResources().getColor(R.color.colorAccentPublisher));

                //  add the action buttons
                if (builder.builder != null)
                {
                    // The framework builder gets the framework action built for O and above.
                    builder.builder.addAction(delayAction);
                }
                else {
                    // The compat builder gets its action only when the pre-O action exists.
                    if(delayCompatAction != null) builder.compatBuilder.addAction(delayCompatAction);
                }
                if (builder.builder != null)
                {
                    builder.builder.addAction(turnOffAction);
                }
                else {
                    if(turnOffCompatAction != null) builder.compatBuilder.addAction(turnOffCompatAction);
                }

                builder.setWhen(System.currentTimeMillis());
                if (builder.builder != null) {
                    // Sets an empty group name on whichever builder is in use.
                    builder.builder.setGroup("");
                } else {
                    builder.compatBuilder.setGroup("");
                }

                // set the intents/backstack
                ArrayList<Intent> intents = new ArrayList<>();
                Intent stackIntent = new Intent(context, PublisherListActivity.class);
                stackIntent.putExtra("Option", 31);
                intents.add(stackIntent);

                stackIntent = new Intent(context, PublisherDetailActivity.class);
                stackIntent.putExtra("_id", publisherId);
                stackIntent.putExtra("FullName", publisherName);
                stackIntent.putExtra("Favorite", favorite);
                intents.add(stackIntent);

                // build the pending intent for the back stack
                requestCode = DialogUtils.makeNotificationId(publisherId, 440000);
                // FLAG_CANCEL_CURRENT cancels an earlier pending intent with the same request code
                // before creating this one.
                int flags = DialogUtils.withMutableFlag(PendingIntent.FLAG_CANCEL_CURRENT);
                PendingIntent contentIntent;
                // The list holds two intents here, so this exception is not reached.
                if (intents.isEmpty()) {
                    throw new IllegalStateException("No intents added to TaskStackBuilder; cannot getPendingIntent");
                }
                Intent[] intentArray = intents.toArray(new Intent[intents.size()]);
                // Only the root intent is copied and flagged; it starts a fresh task over the home
                // screen and clears any task already present.
                intentArray[0] = new Intent(intentArray[0]).addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK
                                | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                // From Jelly Bean on, the overload with an options Bundle is used, passing null.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    contentIntent = PendingIntent.getActivities(context, requestCode, intentArray, flags, null);
                } else {
                    contentIntent = PendingIntent.getActivities(context, requestCode, intentArray, flags);
                }

                if (builder.builder != null) {
                    builder.builder.setContentIntent(contentIntent);
                } else {
                    builder.compatBuilder.setContentIntent(contentIntent);
                }

                Bitmap photo = null;

                // The contact photo is loaded only with READ_CONTACTS granted; without it, or with
                // no photo, no large icon is set.
                if(DialogUtils.hasPermission(context, Manifest.permission.READ_CONTACTS)) {
                    photo =  ButtonContact.loadCircleBitmap(context, bundle.getString("thumbnailUri"));
                }
                if(photo != null) builder.setLargeIcon(photo);
                Notification notification = builder.build();

                NotificationManager myManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Posting under the same key replaces an earlier notification for this publisher.
                myManager.notify(ServiceLauncher.computeKey(publisherId), notification);
            }
        } else if (action.equals("com.service.stop.congregationfile")) {
            // Only raises the static flag; nothing else is done here.
            ExportFragment.cancelled = true;
        }
        else if (action.equals("com.service.stop.s21")) {
            // Raises ReportExporter's static flag and shows a short toast.
            ReportExporter.cancelled = true;
            ErrorReporter.showToast(context, context.getString(R.string.s21_cancelled), Toast.LENGTH_SHORT);
        }
     }
}
