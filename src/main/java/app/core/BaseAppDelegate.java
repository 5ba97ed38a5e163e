/*
 * Base application class that each concrete app extends. Database, backup, preference and language
 * details come from abstract hooks, and the shared code here runs database chores through them.
 * Each helper opens an adapter with openDatabase, does its work, reports SQLException through
 * ErrorReporter and closes the adapter in a finally block. migrateCredentials copies stored
 * credential rows into private shared preferences and then starts PermissionCheckTask. That task
 * reopens the database off the main thread, then back on the main thread asks the listener for a
 * restart and requires authentication.
 */
package app.core;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.os.AsyncTask;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.service.common.DialogUtils;
import com.service.common.preferences.PreferenceBase;
import com.service.common.preferences.PreferenceFragmentBase;
import com.service.common.security.AuthenticationActivity;
import com.service.secretary.PublisherDatabase;

import app.db.DbAdapter;
import util.ErrorReporter;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.List;

public abstract class BaseAppDelegate extends Application {

    public abstract String getAuthority();
    public abstract Field[] getFields();

    public abstract String getDatabaseName();
    public abstract DbAdapter openDatabase(Context context, boolean write);

    /** The local backup file is named after the database: name "." extension. */
    public String getBackupName() { return getDatabaseName(); }
    public String getBackupExtension() { return "bk"; }
    /** A table every database of this app has; a restored file without it is refused. */
    public String getVerifyTableName() { return PublisherDatabase.TABLE_PUBLISHERS; }

    public abstract String getPackageKey();
    public abstract boolean isFeatureEnabled(Context context);

    public abstract void addHeaders(List<PreferenceActivity.Header> target, Context context);
    public abstract void addHeadersList(List<PreferenceActivity.Header> target);

    public abstract PreferenceBase createPreference(PreferenceActivity activity, String key);
    public abstract PreferenceFragmentBase createPreferenceFragment(String key);
    public abstract String getPreferenceKey(String categoryKey);

    public abstract int getLanguageNamesId();
    public abstract int getLanguageValuesId();
    public abstract int getUpdateNotesId();
    public abstract int getUpdateVersionsId();

    public abstract void addSecurityPreferences(PreferenceScreen screen, Activity activity, Class<?> setupClass, Preference.OnPreferenceClickListener listener);
    public abstract void addDataPreferences(PreferenceScreen screen, Activity activity, Class<?> setupClass, Preference.OnPreferenceClickListener listener);

    /**
     * Rechecks the database after a credential migration. It holds the activity and listener only
     * through weak references, so a destroyed activity can be collected while the task runs, and
     * every use checks for a cleared reference.
     */
    public class PermissionCheckTask extends AsyncTask<Void, Void, Boolean> {
        public final WeakReference<Activity> activityRef;
        public final WeakReference<DbAdapter.DataListener> listenerRef;
        public PermissionCheckTask(Activity activity, DbAdapter.DataListener dataListener) {
            this.activityRef = new WeakReference<>(activity);
            this.listenerRef = new WeakReference<>(dataListener);
        }
        @Override
        @SuppressWarnings("all")
        public Boolean doInBackground(Void... voids) {
            // Stays false when the activity is gone, when openDb fails or when an SQLException is
            // thrown, so no restart is requested in those cases.
            boolean success = false;
            Activity activity = activityRef != null ? activityRef.get() : null;
            if (activity != null) {
                DbAdapter dbAdapter = null;
                try {
                    dbAdapter = BaseAppDelegate.this.openDatabase(activity, false);
                    if (dbAdapter.openDb()) {
                        success = true;
                    } else if (dbAdapter.isReady()) {
                        DialogUtils.requestPermissions(activity, 24219, Manifest.permission.READ_CONTACTS);
                    }
                    // These two calls run whether or not openDb succeeded; the finally block
                    // closes the adapter even when one of them throws.
                    dbAdapter.onBackupStateChanged(false);
                    dbAdapter.onShortcutsFull();
                } catch (SQLException sException) {
                    ErrorReporter.reportSqlException(sException, activity);
                } finally {
                    if (dbAdapter != null) {
                        dbAdapter.closeAll();
                    }
                }
            }
            return success;
        }
        @Override
        @SuppressWarnings("all")
        public void onPostExecute(Boolean restart) {
            DbAdapter.DataListener dataListener = listenerRef != null ? listenerRef.get() : null;
            if ((dataListener != null) && restart) {
                dataListener.onRestartRequired();
            }
            Activity activity = activityRef != null ? activityRef.get() : null;
            if (activity != null) {
                AuthenticationActivity.requireAuthentication(activity);
            }
        }
    }

    @SuppressLint("Range")
    public void migrateCredentials(Activity activity, DbAdapter.DataListener dataListener) {
        DbAdapter dbAdapter = null;
        Cursor cursor = null;
        try {
            dbAdapter = openDatabase(activity, true);
            cursor = dbAdapter.querySecurityCredentials();
            if ((cursor != null) && cursor.isFirst()) {
                String salt = cursor.getString(cursor.getColumnIndex("Salt"));
                String pwd = cursor.getString(cursor.getColumnIndex("Password"));
                final String sharedPrefName = "PREF_SECURITY";
                final String keyUser = "password";
                final String keySalt = "salt";
                final String keyNeedFirstPin = "needFirstPin";
                SharedPreferences.Editor editor = activity.getSharedPreferences(sharedPrefName, Context.MODE_PRIVATE).edit();
                editor.putString(keyUser, pwd);
                editor.putString(keySalt, salt);
                editor.putBoolean(keyNeedFirstPin, true);
                editor.commit();
            }
            if (cursor != null) {
                cursor.close();
                // Cleared after closing so the finally block does not close the same cursor again
                // if the second query throws.
                cursor = null;
            }
            cursor = dbAdapter.queryResetCredentials();
            if ((cursor != null) && cursor.isFirst()) {
                String salt = cursor.getString(cursor.getColumnIndex("Salt"));
                String pwd = cursor.getString(cursor.getColumnIndex("Password"));
                final String sharedPrefName = "PREF_DATARESET";
                final String keyUser = "password";
                final String keySalt = "salt";
                SharedPreferences.Editor editor = activity.getSharedPreferences(sharedPrefName, Context.MODE_PRIVATE).edit();
                editor.putString(keyUser, pwd);
                editor.putString(keySalt, salt);
                editor.commit();
            }
        } catch (SQLException e) {
            ErrorReporter.reportSqlException(e, activity);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (dbAdapter != null) {
                dbAdapter.closeAll();
            }
        }
        // Runs even after an SQLException was reported. onRestoreSucceeded is called right after
        // the task starts, so the listener hears of success before the background check and any
        // onRestartRequired.
        new PermissionCheckTask(activity, dataListener).execute();
        if (dataListener != null) {
            dataListener.onRestoreSucceeded();
        }
    }

    /**
     * Returns at once; the DeferredRunnable runs on a new plain thread, so nothing here calls back
     * on the main thread.
     */
    public void restoreInBackground(Context context, boolean forceRestore) {
        Runnable runnable = new DeferredRunnable(this, context, forceRestore);
        new Thread(runnable).start();
    }

    /**
     * Passes the flag to onBackupStateChanged on a writable adapter. Any exception is reported and
     * swallowed, so callers such as the boot receiver never see a failure.
     */
    public void setSyncEnabled(Context context, boolean enabled) {
        DbAdapter dbAdapter = null;
        try {
            dbAdapter = openDatabase(context, true);
            dbAdapter.onBackupStateChanged(enabled);
        } catch (SQLException e) {
            ErrorReporter.reportException(e, context);
        } catch (Exception e) {
            ErrorReporter.reportException(e, context);
        } finally {
            if (dbAdapter != null) {
                dbAdapter.closeAll();
            }
        }
    }

    /**
     * Counts rows of the publishers table through the adapter, which must be a PublisherDatabase.
     * A count of 0 gives true. An SQLException is reported and gives false, so an unreadable
     * database counts as not empty.
     */
    public boolean isPublishersEmpty(Context context) {
        DbAdapter dbAdapter = null;
        try {
            dbAdapter = openDatabase(context, true);
            DbAdapter publisherDb = (PublisherDatabase) dbAdapter;
            String sql = "SELECT Count(*) FROM publishers";
            Cursor cur = publisherDb.rawQuery(sql, null);
            int count = publisherDb.intOrDefault(cur, 0);
            return (count == 0);
        } catch (SQLException e) {
            ErrorReporter.reportException(e, context);
        } finally {
            if (dbAdapter != null) {
                dbAdapter.closeAll();
            }
        }
        return false;
    }

}
