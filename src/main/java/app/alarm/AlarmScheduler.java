/*
 * Schedules and cancels exact wake-up alarms that deliver ACTION_DELAY_MET with a work spec id to
 * SystemAlarmService. scheduleAlarm first looks up the system id stored for the work spec. A known
 * id has its old alarm cancelled and a new one set under that same id. An unknown id is taken from
 * a counter in the preference table and recorded before its alarm is set. cancelAlarm and setAlarm
 * build the PendingIntent the same way, so an alarm set under an id can later be found and
 * cancelled with that id.
 */
package app.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.work.Logger;
import androidx.work.impl.WorkDatabase;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.background.systemalarm.SystemAlarmService;

import androidx.work.impl.model.SystemIdInfo;
import androidx.work.impl.model.SystemIdInfoDao;
import androidx.work.impl.model.Preference;
import androidx.work.impl.model.PreferenceDao;
import androidx.work.impl.utils.IdGenerator;

/**
 * Schedules and cancels the exact alarms that start work for a work spec id.
 */
public class AlarmScheduler {
    public static final String TAG = Logger.tagWithPrefix("Alarms");

    public static void scheduleAlarm(Context context, WorkManagerImpl env, String workSpecId, 
                                     long timeInMillis) {

        WorkDatabase db = env.getWorkDatabase();
        SystemIdInfoDao systemIdInfoDao = db.systemIdInfoDao();
        SystemIdInfo systemIdInfo = systemIdInfoDao.getSystemIdInfo(workSpecId);
        if (systemIdInfo != null) {
            // Cancelling first drops any alarm still pending for this id before the new time is
            // set.
            cancelAlarm(context, workSpecId, systemIdInfo.systemId);
            setAlarm(context, workSpecId, systemIdInfo.systemId, timeInMillis);
        } else {
            int alarmId;
            // The class lock and the transaction stop two callers from reading the same counter
            // value and handing out one id twice.
            synchronized (IdGenerator.class) {
                db.beginTransaction();
                try {
                    // Take the stored id and store the next one, wrapping to 0 after Integer.MAX_VALUE.
                    Long nextAlarmManagerId = db.preferenceDao().getLongValue("next_alarm_manager_id");
                    // With no stored counter the first id is 0. For example, a stored 41 gives
                    // alarmId 41 and stores 42.
                    alarmId = nextAlarmManagerId != null ? nextAlarmManagerId.intValue() : 0;
                    int nextId = alarmId == Integer.MAX_VALUE ? 0 : alarmId + 1;
                    PreferenceDao preferenceDao = db.preferenceDao();
                    Preference preference = new Preference("next_alarm_manager_id", nextId);
                    preferenceDao.insertPreference(preference);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }

            // The mapping is saved so later calls for this work spec reuse the same id.
            systemIdInfoDao.insertSystemIdInfo(new SystemIdInfo(workSpecId, alarmId));
            setAlarm(context, workSpecId, alarmId, timeInMillis);
        }
    }

    public static void cancelAlarm(Context context, String workSpecId, int alarmId) {

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // FLAG_NO_CREATE returns null instead of creating an intent when none with this request
        // code and an equal intent exists, so only an alarm set earlier is cancelled.
        // FLAG_IMMUTABLE is added only from API 23, where it exists.
        PendingIntent pendingIntent = PendingIntent.getService(context, alarmId,
                new Intent(context, SystemAlarmService.class).setAction("ACTION_DELAY_MET").putExtra("KEY_WORKSPEC_ID", workSpecId),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_NO_CREATE
                        | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_NO_CREATE);

        if (pendingIntent != null && alarmManager != null) {
            Logger.get().debug(TAG,
                    String.format(
                            "Cancelling existing alarm with (workSpecId, systemId) (%s, %s)",
                            workSpecId,
                            alarmId));

            alarmManager.cancel(pendingIntent);
        }
    }

    public static void setAlarm(Context context, String workSpecId, int alarmId, long timeInMillis) {

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // FLAG_UPDATE_CURRENT makes an existing PendingIntent with this id take the new extras.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT
                | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;

        PendingIntent pendingIntent = PendingIntent.getService(context, alarmId,
                new Intent(context, SystemAlarmService.class).setAction("ACTION_DELAY_MET").putExtra("KEY_WORKSPEC_ID", workSpecId), flags);

        if (alarmManager != null) {
            // From KitKat onward set() may be deferred, so setExact keeps the exact time there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent);
            }
        }
    }



}
