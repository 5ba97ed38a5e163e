/*
 * Provides the app's SQLite layer: an open SQLiteDatabase wrapped in query, insert, update and
 * delete helpers, plus builders for SQL fragments such as name searches, date filters, ORDER BY
 * lists and column lists, each with a matching argument array. Every successful write calls
 * notifyChanged. That call alerts the BackupHelper notifier and schedules the backup task: on the
 * main thread it is posted 2 seconds later and pushed back by each new write; elsewhere it is
 * flagged and run by closeOpenHelper or closeAll. DbOpenHelper creates the schema and upgrades it,
 * casting its adapter to PublisherDatabase, so the concrete adapter must be that type. Static
 * helpers copy the database file to a backup target and restore it from a file or a stream.
 */
package app.db;

import static com.service.common.DialogUtils.hasStorageAccess;
import static com.service.common.DialogUtils.integerToString;
import static com.service.common.DialogUtils.longToString;
import static com.service.common.DialogUtils.requestPermissions;
import static util.ErrorReporter.confirm;
import static util.ErrorReporter.reportActivityError;
import static util.ErrorReporter.reportError;
import static util.ErrorReporter.showActivityMessage;
import static util.ErrorReporter.showMessage;
import static util.ErrorReporter.showMessageId;
import static util.StringUtils.buildMessage;
import static util.StringUtils.formatMessage;
import static util.StringUtils.isEmpty;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;

import com.service.common.DialogUtils.GroupItem;
import com.service.common.DateUtils.ServiceDate;
import com.service.common.preferences.LocalBDPreference;
import com.service.secretary.PublisherDatabase;
import com.service.secretary.R;

import app.core.BackupHelper;
import app.core.BaseAppDelegate;
import app.drive.DriveBackupManager;
import file.export.FileHelper;
import util.ErrorReporter;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class DbAdapter {
    /**
     * Used for resources, preferences, system services and the localized captions placed in choice
     * lists and queries.
     */
    public final Context context;
    /**
     * The live handle. The query helpers return null when it is null or closed, but insertRow,
     * deleteRows, updateRows and execSql call it directly, so writes need an open database.
     */
    public SQLiteDatabase database;
    /**
     * Released and set to null by closeOpenHelper and closeAll; the concrete adapter assigns it.
     */
    public DbOpenHelper openHelper = null;
    /**
     * When true, the constructor reads no preferences, so notifier, handler and backupTask stay
     * null and notifyChanged does nothing.
     */
    public boolean noPrefs;
    /**
     * autoBackup selects the local file copy and onlineBackup the Drive sync. backupPending
     * records a write made while no handler existed, so that the close methods can run the backup
     * later.
     */
    public boolean autoBackup = false, onlineBackup = false, backupPending = false;
    /**
     * Created only when onlineBackup is true at construction; backupTask uses it only under that
     * same flag.
     */
    public DriveBackupManager syncManager;

    /**
     * Non-null only when autoBackup or onlineBackup was set in the constructor. notifyChanged and
     * the close methods reach it only under those flags.
     */
    public Runnable backupTask;
    /**
     * Set only when the adapter is built on the main thread. Otherwise it stays null and backups
     * are deferred through backupPending.
     */
    public Handler handler = null;

    /**
     * Receives notifyDataChanged on every successful write; null when noPrefs is true.
     */
    public BackupHelper notifier = null;

    /**
     * Passed on to migrateCredentials after a restore, which reports the outcome through these
     * callbacks.
     */
    public interface DataListener {
        public void onRestoreSucceeded();
        public void onRestartRequired();
    }

    /**
     * Reads the backup preferences once, so changes to them take effect only for adapters created
     * afterwards.
     */
    public DbAdapter(Context context, boolean noPrefs) {
        this.context = context;
        this.noPrefs = noPrefs;
        if (!noPrefs) {
            notifier = BackupHelper.create(context);
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            // The fallback comes from a boolean resource, so a fresh install follows the build's
            // default until the user changes the setting.
            autoBackup = settings.getBoolean("prefDBLocalBackupAuto", context.getResources().getBoolean(R.bool.DefaultAutoBackupEnabled));
            // Online backup needs both the account flag and the auto flag; either one false leaves
            // syncManager unset.
            onlineBackup = settings.getBoolean("prefDBOnlineAccountDefault", false) && settings.getBoolean("prefDBOnlineBackupAuto", false);
            if (onlineBackup)
                syncManager = new DriveBackupManager(context);

            if (autoBackup || onlineBackup) {
                // The no-argument Handler binds to the current thread's looper, so it is created
                // only on the main looper, where posted backups will actually run.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    handler = new Handler();
                }
                // copyDatabaseTo copies the live database file to the configured backup target.
                // The online backup follows when it is enabled.
                backupTask = new Runnable() {
                    @Override
                    public void run() {
                        Log.w("Backup!","Backup auto");
                        if (autoBackup) {
                            // The target is looked up on each run, so a backup location changed in
                            // settings applies to the next backup.
                            copyDatabaseTo(context, true, false, LocalBDPreference.GetBackupUri(context));
                        }
                        if (onlineBackup)
                            syncManager.backup(true);
                    }
                };
            }
        }
    }

    /**
     * Implemented by the concrete adapter. initDatabase calls it right after obtaining an adapter
     * and closes everything again in finally.
     */
    public abstract boolean openDb();

    public abstract boolean isReady();

    /**
     * Runs a deferred backup before releasing the helper so writes made off the main thread are
     * copied out. The database field is left untouched here.
     */
    public void closeOpenHelper() {
        // The flag is cleared before running, so a backup started by a close is not repeated by
        // the next close.
        if (backupPending) {
            backupPending = false;
            backupTask.run();
        }
        if (openHelper != null) {
            openHelper.close();
            openHelper = null;
        }
    }

    /**
     * Same deferred backup as closeOpenHelper, then closes both the helper and the handle and sets
     * them to null, so the query helpers return null afterwards.
     */
    public void closeAll() {
        if (backupPending) {
            backupPending = false;
            backupTask.run();
        }
        if (openHelper != null) {
            openHelper.close();
            openHelper = null;
        }
        if (database != null) {
            database.close();
            database = null;
        }
    }

    // Deletes the rows of every table listed in sqlite_master
    public void dropAllTables(){
        // queryWhereEquals goes through queryFirst, so the cursor is already on its first row, or
        // isFirst is false when no table exists.
        Cursor cur = null;
        try {
            cur = queryWhereEquals("sqlite_master", new String[]{"name"}, "type", "table", "", "");
            if (cur != null) {
                // On an empty cursor isFirst returns false and the loop is skipped. Each
                // clearTable call goes through deleteRows and so notifies once per table that had
                // rows.
                if (cur.isFirst())
                    do {
                        clearTable(cur.getString(0));
                    } while (cur.moveToNext());
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
    }

    /**
     * Returns true when at least one row changed. Unlike updateRowById, it works on any handle
     * passed in and does not call notifyChanged, so it is usable inside DbOpenHelper callbacks.
     */
    public static boolean updateById(SQLiteDatabase sqLiteDatabase, String table, ContentValues cv, long id){
        return sqLiteDatabase.update(table, cv, "_id=?", new String[] { longToString(id) }) > 0;
    }

    /**
     * Builds a picker list in a fixed order: the none item (-2), the default item (0) when addZero
     * is set, the caller's items, the table's rows by Name, then the advanced item (-3). Example:
     * addZero true, one selected item and rows B, A gives [-2, 0, selected, A, B, -3].
     */
    public List<GroupItem> getNameChoices(String table, boolean addZero, GroupItem... selectedTitles) {
        List<GroupItem> list = new ArrayList<GroupItem>();

        list.add(new GroupItem(-2L, context.getString(R.string.ChoixAucun)));
        if (addZero)
            list.add(new GroupItem(0L, context.getString(R.string.ChoixDefaut)));

        if (selectedTitles.length > 0) {
            for (GroupItem item : selectedTitles) {
                list.add(item);
            }
        }

        Cursor cur = null;
        try {
            // Empty strings for the selection and limit add no WHERE or LIMIT clause. The table
            // must have _id and Name columns.
            cur = queryFirst(table, new String[]{"_id", "Name"}, "", null, "Name", "");
            if (cur != null && cur.moveToFirst()) {
                int idID = cur.getColumnIndex("_id");
                int idName = cur.getColumnIndex("Name");

                // Only the first table row is flagged, which marks where the data rows begin after
                // the fixed items.
                boolean firstItem = true;
                do {
                    list.add(new GroupItem(cur.getLong(idID), cur.getString(idName), firstItem));
                    firstItem = false;
                } while (cur.moveToNext());

            }
        }finally {
            if (cur != null)
                cur.close();
        }
        // Appended after the data rows, even when the table is empty or the database is closed.
        list.add(new GroupItem(-3L, context.getString(R.string.Avance), true));

        return list;
    }

    /**
     * Appends the WHERE clause to the caller's builder in place. The SQL passed in must not
     * already contain a WHERE, and the same builder should not be reused for a second call.
     */
    public Cursor queryById(String mainTable, StringBuilder sql, long innerItemId) {
        String itemId = String.valueOf(innerItemId);

        // Example: "SELECT * FROM reports" becomes "SELECT * FROM reports WHERE reports._id=?",
        // with the id bound as its string form.
        sql = sql.append(" WHERE ").append(
                mainTable).append(".").append(KEY_ROWID).append("=?");

        // Returns null when the database is closed. Otherwise the caller owns the cursor,
        // positioned on the row if one matched.
        Cursor cursor = rawQuery(sql.toString(), new String[]{itemId});
        if (cursor != null) {
            cursor.moveToFirst();
        }

        return cursor;
    }

    /**
     * Errors are logged and swallowed, so callers such as onUpgrade and recreateTableNoFk continue
     * with their next step. "if exists" makes a missing table a no-op.
     */
    public void dropTable(SQLiteDatabase sqLiteDatabase, String tableName){
        try {
            sqLiteDatabase.execSQL("  DROP TABLE if exists " + tableName);
        } catch (Exception exc) {
            exc.printStackTrace();
            if (exc.getMessage() != null)
                Log.e("Error", exc.getMessage());
        }
    }

    /**
     * Row-id column shared by every table these helpers address by id.
     */
    public static final String KEY_ROWID = "_id";

    /**
     * Holds the reset password and salt, created next to the security table in onCreate. store and
     * query helpers below keep it to one row.
     */
    private static final String TABLE_DATABASE_RESET = "datareset";
    private static final String KEY_SECURITYPASS = "Password";
    private static final String KEY_SECURITYSALT = "Salt";

    /**
     * Returns a cursor already moved to its first row, or null when the database is closed. The
     * caller must close it. Empty strings for filter, sort and limit add no clause.
     */
    public Cursor queryFirst(String table, String[] selectFields, String selectFilter, String[] filterArgs, String sortFields, String limit) {
        Cursor query = queryTable(false, table, selectFields, selectFilter, filterArgs, null, null, sortFields, limit);
        if (query != null)
            query.moveToFirst();
        return query;
    }

    /**
     * Builds "fieldName=?" and binds value, so the value is never spliced into the SQL.
     */
    public final Cursor queryWhereEquals(String table, String[] selectedFields, String fieldName, String value, String sortFields, String limit) {
        return queryFirst(table, selectedFields, new StringBuilder(fieldName).append("=?").toString(), new String[]{value}, sortFields, limit);
    }

    /**
     * Reads the first column of at most one row. firstLongOrDefault closes the cursor and returns
     * defaultValue when there is no row or the database is closed.
     */
    public long longWhere(String table, String field, String where, String[] args, long defaultValue) {
        Cursor c = queryTable(false, table, new String[] {field}, where, args, null, null, null, "1");
        return firstLongOrDefault(c, defaultValue);
    }

    /**
     * Called by removeShortcut when the dynamic and manifest shortcuts together reach the
     * per-activity maximum.
     */
    public abstract void onShortcutsFull();
    public abstract void onBackupStateChanged(boolean noNewData);
    public abstract void updateStructure(boolean force);
    public abstract void updateData();

    /**
     * Copies the live database file to either the target's file or its URI. Returns true only
     * after a successful copy. When the publishers table is empty it returns false, with a message
     * only for manual calls. automatic suppresses that message and inverts the flag passed to the
     * copy helpers. Any exception is reported and yields false.
     */
    public static boolean copyDatabaseTo(Context context, boolean automatic, boolean show, LocalBDPreference.BackupResult target) {
        try {
            // Nothing is copied when there are no publishers, so a backup is not overwritten with
            // an empty database.
            if (!((BaseAppDelegate)context.getApplicationContext()).isPublishersEmpty(context)) {
                File currentDbFile = getDatabaseFile(context);
                // A file target wins over a URI. A target with neither returns false without a
                // message.
                if (target.backupFile != null) {
                    if (!FileHelper.copyFile(currentDbFile, target.backupFile, context, !automatic)) {
                        // Only an automatic copy that failed because storage access is missing
                        // asks the user whether to turn off auto backup. A yes stores the
                        // preference as false, read by adapters created afterwards.
                        if (automatic && !hasStorageAccess(context)) {
                            boolean disableAutomaticBackup = confirm(context, buildMessage(context, 2131624093, 2131624070));
                            if (disableAutomaticBackup) {
                                final SharedPreferences.Editor editSettings = PreferenceManager.getDefaultSharedPreferences(context).edit();
                                editSettings.putBoolean("prefDBLocalBackupAuto", false);
                                editSettings.apply();
                            }
                        }
                        return false;
                    }
                } else if (target.backupUri != null) {
                    if (!FileHelper.copyToUri(currentDbFile, target.backupUri, context, !automatic))
                        return false;
                    else if(target.fromMediaStore) {
                        // The IS_FAVORITE column exists only from Android R, so older versions
                        // skip the MediaStore update after the copy.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            ContentValues cv = new ContentValues();
                            // MediaStore DATE_MODIFIED is in seconds, hence the division of the
                            // millisecond clock by 1000.
                            long ts = System.currentTimeMillis()/1000;
                            cv.put(MediaStore.MediaColumns.DATE_MODIFIED,ts);
                            cv.put(MediaStore.MediaColumns.IS_FAVORITE, 0);
                            context.getContentResolver().update(target.backupUri,cv,null);
                        }
                    }
                } else
                    return false;

                // The success message is shown only when show is true; the file and URI paths
                // share it.
                if (show)
                    showMessage(context, formatMessage(context.getString(R.string.BackupSauvegarde), target.getPath()));
                return true;
            } else {
                if (!automatic)
                    showMessageId(context, R.string.BDVide);
            }
        } catch (Exception ex) {
            // The exception is reported through ErrorReporter, so callers only see the false
            // return.
            reportError(ex, context);
        }
        return false;
    }

    /**
     * Falls back to "datas" when the name resource is empty. getDatabasePath gives the app's
     * private database location, the same file the backup and restore helpers read and write.
     */
    public static File getDatabaseFile(Context context) {
        String dbName = context.getString(R.string.DatabaseName);
        if (isEmpty(dbName))
            dbName = "datas";
        return context.getDatabasePath(dbName);
    }

    /**
     * Overwrites the database file with the chosen file, then hands over to migrateCredentials
     * with the listener. A missing file gets a message naming its path, and errors are reported on
     * the activity. Returns true only after the copy succeeded.
     */
    public static boolean restoreFromFile(Activity context, DataListener listener, File selectedFile) {
        try {
            if (selectedFile.exists()) {
                // The flag passed is true here, while copyDatabaseTo passes !automatic, so a
                // restore always copies in the non-automatic mode.
                if (FileHelper.copyFile(selectedFile, getDatabaseFile(context), context, true)) {
                    showActivityMessage(context,R.string.ImportSucceeded);
                    ((BaseAppDelegate)context.getApplicationContext()).migrateCredentials(context, listener);
                    return true;
                }
            } else
                showMessage(context,formatMessage(context.getString(R.string.importNoFile), selectedFile.getAbsolutePath()));
        } catch (Exception ex) {
            reportActivityError(ex, context);
        }
        return false;
    }

    /**
     * Same flow as restoreFromFile, but the bytes come from a stream, for example one opened from
     * a content URI. Closing the stream is left to the caller.
     */
    public static boolean restoreFromStream(Activity context, DataListener listener, InputStream stream) {
        try {
            if (FileHelper.writeInputToFile(stream, getDatabaseFile(context), context, true)) {
                showActivityMessage(context, R.string.ImportSucceeded);
                ((BaseAppDelegate)context.getApplicationContext()).migrateCredentials(context, listener);
                return true;
            }
        } catch (Exception ex) {
            reportActivityError(ex, context);
        }
        return false;
    }

    /**
     * Opens the database once through the app delegate and closes it again. Only SQLException is
     * caught and reported. The finally block still closes and runs any pending backup when a
     * different exception escapes.
     */
    public static void initDatabase(Context context) {
        DbAdapter adapter = null;
        try {
            // Passes false for the second argument; if openDatabase returns null, the next line
            // throws and finally skips closeAll.
            adapter = ((BaseAppDelegate) context.getApplicationContext()).openDatabase(context, false);
            adapter.openDb();
        } catch (SQLException e) {
            reportError(e, context);
        } finally {
            if (adapter != null)
                adapter.closeAll();
        }
    }

    /**
     * Read on every call, so the builders that depend on it follow the current preference; the
     * default comes from a boolean resource.
     */
    public static boolean isLastNameFirst(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("prefConfLastNameFirst", context.getResources().getBoolean(R.bool.DefaultLastNameFirst));
    }

    /**
     * Extends SQLiteException, so callers that already catch SQLiteException also catch a refused
     * downgrade.
     */
    public static class DowngradeException extends SQLiteException {
        public DowngradeException(String message) {
            super(message);
        }
    }

    /**
     * Links SQLiteOpenHelper's create and upgrade callbacks to the adapter that owns it. The
     * adapter must be a PublisherDatabase, or the casts in onCreate and onUpgrade throw
     * ClassCastException.
     */
    public static class DbOpenHelper extends SQLiteOpenHelper {
        public final Context context;
        public final DbAdapter adapter;

        public DbOpenHelper(DbAdapter dbAdapter, String databaseName, int dbVersion) {
            // A null cursor factory means the platform's default cursors.
            super(dbAdapter.context, databaseName, null, dbVersion);
            this.context = dbAdapter.context;
            adapter = dbAdapter;
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Throwing here aborts opening, so a file written by a newer schema version is never
            // opened with the older code.
            throw new DowngradeException("Can't downgrade database from version " + oldVersion + " to " + newVersion);
        }

        // Database creation sql statement
        @Override
        public void onCreate(SQLiteDatabase database) {
            // Creates the security and reset tables, each with two non-null text columns, then
            // leaves the remaining tables to PublisherDatabase.onCreateDatabase. A SQLException is
            // printed, not rethrown.
            try {
                database.execSQL("create table " + TABLE_DATABASE_SECURITY + "(" + KEY_SECURITYPASS
                        + " text not null, " + KEY_SECURITYSALT + " text not null)");
                database.execSQL("create table " + TABLE_DATABASE_RESET + "(" + KEY_SECURITYPASS
                        + " text not null, " + KEY_SECURITYSALT + " text not null)");

                ((PublisherDatabase) adapter).onCreateDatabase(database);
            } catch (SQLException e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onUpgrade(final SQLiteDatabase db, int oldVersion, int newVersion) {
            // Two paths. Versions below 5000 get the full migration into the publishers, reports
            // and applications model and skip the step loop. From 5000 on, each version after
            // oldVersion up to newVersion runs its step. Example: 5001 to 5003 runs steps 5002 and
            // 5003.
            DbAdapter upgrader = (PublisherDatabase) adapter;
            boolean stepUpgrade;
            if (oldVersion < 5000) {
                stepUpgrade = false;
                // Migration of the old data model into publishers, reports and applications
                try {
                    // The migration creates the new tables with their final columns, including
                    // ConstructionServant, which is why the 5001 step that adds that column is not
                    // needed on this path.
                    db.execSQL("create table applications (idPublisher integer not null, Year integer not null, Month integer not null, Pioneer integer not null, Hours integer null, Notes text null,FOREIGN KEY(idPublisher) REFERENCES publishers(_id) ON DELETE CASCADE, PRIMARY KEY (idPublisher, Year, Month)); ");
                    db.execSQL("create table reports(_id integer primary key autoincrement, idPublisher integer not null, Month int not null,Year int not null,Hours integer not null, Minutes integer not null, HoursLDC integer null, Placements integer null, Video integer null, ReturnVisits integer null, BibleStudies integer null, Miles integer null, PioneerReport int null, Notes text null, ConstructionServant int null,OtherCongregation int not null,FOREIGN KEY(idPublisher) REFERENCES publishers(_id) ON DELETE CASCADE) ");
                    db.execSQL("create table reports_temp(_id integer primary key autoincrement, idPublisher integer null, Month int not null,Year int not null,Hours integer not null, Minutes integer not null, HoursLDC integer null, Placements integer null, Video integer null, ReturnVisits integer null, BibleStudies integer null, Miles integer null, PioneerReport int null, Notes text null, ConstructionServant int null, OtherCongregation int not null) ");
                    // The two lists differ only in the last column, so the old Numero values land
                    // in Number; recreateTableNoFk matches the columns by position.
                    String oldColumns = "_id, FirstName, MiddleName, LastName, Street, City,dbl_NE_Latitude,dbl_NE_Longitude,dbl_SW_Latitude,dbl_SW_Longitude,idGroup, Pioneer, Servant, Elder, Irregular, Favorite, DayBirth, MonthBirth, YearBirth, SexMF, Deaf, Blind,DayBapt, MonthBapt, YearBapt, TurnedOffNotif, Anointed, disfellowshipped, DayLast, MonthLast, YearLast, Disabled,IdContact, thumbnailUri, PhoneMobile, PhoneHome, PhoneWork, Email, Report15Increments, Notes, "
                            + "Numero";
                    String newColumns = "_id, FirstName, MiddleName, LastName, Street, City,dbl_NE_Latitude,dbl_NE_Longitude,dbl_SW_Latitude,dbl_SW_Longitude,idGroup, Pioneer, Servant, Elder, Irregular, Favorite, DayBirth, MonthBirth, YearBirth, SexMF, Deaf, Blind,DayBapt, MonthBapt, YearBapt, TurnedOffNotif, Anointed, disfellowshipped, DayLast, MonthLast, YearLast, Disabled,IdContact, thumbnailUri, PhoneMobile, PhoneHome, PhoneWork, Email, Report15Increments, Notes, "
                            + "Number";
                    // Rebuilds publishers with the new definition and its foreign key to
                    // publishers_groups, keeping all rows and ids.
                    upgrader.recreateTableNoFk(db, "publishers", oldColumns, newColumns,
                            "(_id integer primary key autoincrement, FirstName text not null collate nocase,MiddleName text null collate nocase,LastName text null collate nocase,Street text null collate nocase,City text null collate nocase,dbl_NE_Latitude real null, dbl_NE_Longitude real null, dbl_SW_Latitude real null, dbl_SW_Longitude real null, idGroup integer null, Pioneer integer null,Servant integer null,Elder integer null,Irregular integer not null DEFAULT 0,Favorite integer null,DayBirth int null,MonthBirth int null,YearBirth int null,SexMF int null,Deaf integer null,Blind integer null,DayBapt int null,MonthBapt int null,YearBapt int null,TurnedOffNotif int null,Anointed integer null,disfellowshipped integer null,DayLast int null,MonthLast int null,YearLast int null,Disabled integer null,IdContact text null,thumbnailUri text null,PhoneMobile text null, PhoneHome text null, PhoneWork text null, Email text null, Report15Increments integer null, ConstructionServant integer null, Notes text null, Number int null, FOREIGN KEY(idGroup) REFERENCES publishers_groups(_id) ON DELETE SET NULL) ");
                    String maxIdSql = "SELECT Max(" + "_id" + ") " + " From " + "publishers";
                    // Publisher with id 0 gets moved to a new id
                    long newId = firstLongOrDefault(db.isOpen() ? db.rawQuery(maxIdSql, null) : null, 0L) + 1L;
                    db.execSQL("UPDATE publishers Set _id = ? Where _id = ?",
                            new String[]{String.valueOf(newId), "0"});
                    // Folds service rows into one report per publisher, year and month, counting
                    // only rows whose IsNew is null. Minutes carry into hours by integer division.
                    // Example: hours summing to 10 and minutes to 135 give Hours 12 and Minutes
                    // 15. Placements add four counts, with nulls taken as 0. Bible studies are
                    // summed for monthly rows and otherwise counted as distinct studies in
                    // returnvisits. Publisher 0 maps to newId.
                    db.execSQL("INSERT INTO reports(idPublisher,Year,Month,Hours,Minutes,HoursLDC,Placements,Video,ReturnVisits,BibleStudies,Miles,OtherCongregation,PioneerReport,Notes) Select "
                            + " Case service.idPublisher"
                            + "      When 0 Then " + newId
                            + "      Else service.idPublisher End,"
                            + " service.Year, service.Month,"
                            + "Sum(service.Hours) + IFNULL(Sum(service.Minutes), 0) / 60,"
                            + "Sum(service.Minutes) % 60,"
                            + "Sum(HoursLDC) + IFNULL(Sum(MinutesLDC), 0) / 60,"
                            + "Sum(IFNULL(Placements,0) + IFNULL(Books,0)  + IFNULL(Brochures,0)  + IFNULL(Magazines,0) ),"
                            + "Sum(Video),Sum(ReturnVisits),"
                            + "Case When service.IsMonthly=1  Then SUM(service.BibleStudies)"
                            + " Else \t(Select Count(DISTINCT idInterested)  \t From returnvisits "
                            + "  \t Where returnvisits.idPublisher=service.idPublisher"
                            + "      And returnvisits.Month=service.Month"
                            + "      And returnvisits.Year=service.Year"
                            + "      And BibleStudy=1) END, "
                            + "Sum(Miles),0,IFNULL(goals.Pioneer, 0),"
                            + "notes.Notes FROM service "
                            + " LEFT OUTER JOIN notes ON  service.idPublisher=notes.idPublisher AND "
                            + " service.Month=notes.Month AND "
                            + " service.Year=notes.Year"
                            + " LEFT OUTER JOIN goals ON  service.idPublisher=goals.idPublisher AND "
                            + " service.Month=goals.Month AND "
                            + " service.Year=goals.Year"
                            + " WHERE IsNew Is Null  GROUP BY  service.idPublisher,"
                            + " service.Year, service.Month,"
                            + " service.IsMonthly, notes.Notes, goals.Pioneer");
                    // Only goals rows with Pioneer=1 and Month>=0 become applications, with
                    // publisher 0 mapped to the same newId as its reports.
                    db.execSQL("INSERT INTO applications(idPublisher,Year,Month,Hours,Pioneer,Notes) Select  Case idPublisher      When 0 Then "
                            + newId
                            + "      Else idPublisher End,Year,Month,Hours,Pioneer,Notes FROM goals  WHERE Pioneer=1   AND Month>=0");
                    // The old tables are dropped only after their data has been copied; dropTable
                    // swallows errors, so a table that is already gone does not stop the others.
                    upgrader.dropTable(db, "notes");
                    upgrader.dropTable(db, "returnvisits");
                    upgrader.dropTable(db, "interested");
                    upgrader.dropTable(db, "interested_groups");
                    upgrader.dropTable(db, "goals");
                    upgrader.dropTable(db, "service");
                } catch (Exception exc) {
                    // Rethrowing lets SQLiteOpenHelper abandon its upgrade transaction, so the
                    // version is not raised and the migration runs again on the next open.
                    exc.printStackTrace();
                    String msg = exc.getMessage();
                    if (msg != null)
                        Log.e("Error", msg);
                    throw exc;
                }
            } else {
                // Databases already on the new model only need the incremental steps.
                stepUpgrade = true;
            }
            if (stepUpgrade) {
                Log.w("DbAdapter", "Upgrading database from version "
                        + oldVersion + " to "
                        + newVersion + ", which will ???");
                // Each step has its own try block. A failing step is reported and the loop goes
                // on, so later steps still run and the helper still records newVersion.
                for (int version = oldVersion + 1; version <= newVersion; version++) {
                    try {
                        DbAdapter stepAdapter = (PublisherDatabase) adapter;
                        String sql;
                        switch (version) {
                            // addColumn adds nullable integer columns, so existing rows get NULL;
                            // continue skips the shared execSQL below.
                            case 5001:
                                stepAdapter.addColumn(db, "publishers", "ConstructionServant");
                                stepAdapter.addColumn(db, "reports", "ConstructionServant");
                                stepAdapter.addColumn(db, "reports_temp", "ConstructionServant");
                                continue;
                            // Turns null Pioneer values into 0.
                            case 5002:
                                sql = "Update publishers Set Pioneer=0 Where Pioneer Is Null ";
                                break;
                            // reports_temp is dropped and recreated empty with the same definition
                            // the migration uses, so any rows it held are discarded.
                            case 5003:
                                stepAdapter.dropTable(db, "reports_temp");
                                sql = "create table reports_temp(_id integer primary key autoincrement, idPublisher integer null, Month int not null,Year int not null,Hours integer not null, Minutes integer not null, HoursLDC integer null, Placements integer null, Video integer null, ReturnVisits integer null, BibleStudies integer null, Miles integer null, PioneerReport int null, Notes text null, ConstructionServant int null, OtherCongregation int not null) ";
                                break;
                            // Versions with no step of their own are skipped.
                            default:
                                continue;
                        }
                        db.execSQL(sql);
                    } catch (Exception exc) {
                        ErrorReporter.reportError(exc, context);
                    }
                }
            }
        }
    }

    // Database adapter methods

    public void storeResetCredentials(String password, String salt) {
        // Deleting before inserting keeps at most one row in the table. notifyChanged fires for
        // the delete only if a row existed, and again for a successful insert.
        deleteRows(TABLE_DATABASE_RESET, null, null);
        ContentValues values = new ContentValues();
        values.put(KEY_SECURITYPASS, password);
        values.put(KEY_SECURITYSALT, salt);
        insertRow(TABLE_DATABASE_RESET, values);
    }

    /**
     * Cursor on the single stored row, or empty when nothing was stored. null when the database is
     * closed, and the caller must close it.
     */
    public Cursor queryResetCredentials() {
        return queryFirst(TABLE_DATABASE_RESET,  new String[]{KEY_SECURITYPASS, KEY_SECURITYSALT},"", new String[0],"", "");
    }

    /**
     * Same replace-the-single-row pattern as storeResetCredentials, applied to the security table.
     */
    public void storeSecurityCredentials(String password, String salt) {
        deleteRows(TABLE_DATABASE_SECURITY, null,null);
        ContentValues values = new ContentValues();
        values.put(KEY_SECURITYPASS, password);
        values.put(KEY_SECURITYSALT, salt);

        insertRow(TABLE_DATABASE_SECURITY, values);
    }

    /**
     * Also used by DbOpenHelper.onCreate, which creates the table under this name.
     */
    private static final String TABLE_DATABASE_SECURITY = "security";
    public Cursor querySecurityCredentials() {
        return queryFirst(TABLE_DATABASE_SECURITY, new String[]{KEY_SECURITYPASS, KEY_SECURITYSALT},"", new String[0],"", "");
    }


    /**
     * A null name returns 0 without querying. Otherwise returns the first _id whose Name matches
     * exactly, or 0 when none does or the database is closed.
     */
    public Long findIdByName(String table, String name) {
        if (name != null)
            return findIdWhere(table, "Name".concat(" = ?"), new String[]{name});
        return 0L;
    }

    /**
     * Takes the first returned row's _id with no ordering, and 0 when nothing matches; the cursor
     * is always closed.
     */
    public long findIdWhere(String table, String where, String[] args){
        return firstLongOrDefault(queryTable(false, table, new String[]{KEY_ROWID}, where,args, null, null, null, null), 0L);
    }

    /**
     * Returns null instead of throwing when the database is closed, so every caller must check for
     * null; a returned cursor is owned by the caller.
     */
    public Cursor rawQuery(String query, String[] selectionArgs) {
        SQLiteDatabase db = database;
        if (db == null || !db.isOpen())
            return null;
        return db.rawQuery(query, selectionArgs);
    }

    /**
     * Returns the int value of countField in the row whose _id equals matchingId. With an
     * aggregate such as Count(*) as countField it yields a count; otherwise the first matching
     * value, and 0 when no row or no database.
     */
    public int countWhereId(String table, String countField, long matchingId) {
        return countWhere(table, countField, KEY_ROWID.concat("=?"), new String[]{String.valueOf(matchingId)}, 0);
    }

    /**
     * Returns null when the database is closed. The caller owns the cursor, which is not
     * positioned; queryFirst positions it.
     */
    public Cursor queryTable(boolean distinct, String table, String[] columnsToSelect, String where, String[] whereArgs, String groupBy, String having, String orderBy, String limit) {
        SQLiteDatabase db = database;
        if (db == null || !db.isOpen()) {
            return null;
        }
        return database.query(
                distinct,
                table,
                columnsToSelect,
                where,
                whereArgs,
                null,
                null,
                orderBy,
                limit);
    }

    /**
     * A null list becomes null arguments, which rawQuery accepts for SQL without placeholders.
     */
    public Cursor rawQueryList(String sql, List<String> args) {
        return rawQuery(sql,toStringArray(args));
    }

    /**
     * Every added column is a nullable integer, so existing rows read NULL until updated. It runs
     * on the handle passed in, as onUpgrade needs.
     */
    public void addColumn(SQLiteDatabase sqLiteDatabase, String tableName, String newColumnName) {
        String sqlStatement = "ALTER TABLE " + tableName + " ADD " + newColumnName + " integer null";
        sqLiteDatabase.execSQL(sqlStatement);
    }

    /**
     * Reads the first column of the first row as an int; defaultValue is returned when the
     * database is closed or nothing matches.
     */
    public int countWhere(String table, String countField, String where, String[] args, int defaultValue) {
        Cursor c = queryTable(false, table, new String[]{countField}, where, args, null, null, null, null);
        int result = intOrDefault(c, defaultValue);
        return result;
    }

    /**
     * Raw SQL form of countWhere; the SQL's first column is read, with 0 as the fallback.
     */
    public int countRows(String sql, List<String> args) {
        Cursor c = rawQuery(sql,toStringArray(args));
        int result = intOrDefault(c, 0);
        return result;
    }

    /**
     * The cursor is closed in every case, including when a value is returned, because the getLong
     * result is computed before the finally block runs. A null or empty cursor yields the given
     * value.
     */
    public static long firstLongOrDefault(Cursor cursor, long value) {
        try {
            if (cursor != null && cursor.moveToFirst())
                return cursor.getLong(0);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return value;
    }

    /**
     * Same contract as firstLongOrDefault for an int: the cursor is always closed, and the default
     * is kept when there is no first row.
     */
    public final int intOrDefault(Cursor cursor, int defaultValue) {
        try {
            if (cursor != null && cursor.moveToFirst()) {
                defaultValue = cursor.getInt(0);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return defaultValue;
    }

    /**
     * Any exception is logged and turned into false rather than thrown. notifyChanged runs only
     * after the statement succeeded.
     */
    public boolean execSql(String sql, Object[] args) {
        try {
            database.execSQL(sql);
            notifyChanged();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            String msg = e.getMessage();
            if (msg != null)
                Log.e("Error", msg);
            return false;
        }
    }

    // insert a record into the database
    public long insertRow(String table, ContentValues values) {
        // SQLiteDatabase.insert returns -1 on failure instead of throwing, so only a real new row
        // id triggers the change notification and backup.
        long rowId = database.insert(table, null, values);
        if (rowId != -1)
            notifyChanged();
        return rowId;
    }

    // Collects the non-null arguments
    public String[] nonNullArgs(String sql, String... args) {
        // Order is kept and nulls are dropped. Example: ("a", null, "b") gives ["a", "b"], so the
        // caller's SQL must leave out the placeholders for null values.
        List<String> list = new ArrayList<String>();
        for (String arg : args) {
            if (arg != null)
                list.add(arg);
        }
        return toStringArray(list);
    }

    /**
     * Builds a UNION ALL of the table's rows (group 2) with optional fixed rows: none -2 (group
     * 0), default 0 (group 1), other -2 (group 3), advanced -3 (group 4). Rows are sorted by group
     * and then Name, so the fixed rows sit before or after the data. Returns null when the
     * database is closed.
     */
    public final Cursor queryGroupChoices(String table, boolean addNone, boolean addOther, boolean addDefault, boolean addAdvanced, int noneCaptionId, String groupColumns, String unionTail) {
        StringBuilder builder = new StringBuilder("SELECT ");
        builder.append(KEY_ROWID).append(",").append("Name").append(",");
        builder.append("Name").append(" AS ").append("Caption").append(",");
        // groupColumns follows idGroup in the table's SELECT and unionTail follows each fixed
        // row's group number, so both must supply the same number of extra columns or the UNION
        // fails.
        builder.append(" 2 AS ").append("idGroup").append(groupColumns).append(" FROM ");
        builder.append(table);
        // The none row shows the ChoixAucun string as Name but the caller's noneCaptionId string
        // as Caption.
        if (addNone) {
            builder.append(" UNION ALL SELECT ").append(-2).append(", ").append(" '");
            builder.append(context.getString(R.string.ChoixAucun)).append("',").append(" '");
            builder.append(context.getString(noneCaptionId)).append("',").append(" 0 ");
            builder.append(unionTail);
        }
        if (addDefault) {
            builder.append(" UNION ALL SELECT ").append("0, ").append(" '");
            builder.append(context.getString(R.string.ChoixDefaut)).append("',").append(" '");
            builder.append(context.getString(R.string.ChoixDefaut)).append("',").append(" 1 ");
            builder.append(unionTail);
        }
        if (addOther) {
            builder.append(" UNION ALL SELECT ").append(-2).append(", ").append(" '");
            builder.append(context.getString(2131624049)).append("',").append(" '");
            builder.append(context.getString(2131624049)).append("',").append(" 3 ");
            builder.append(unionTail);
        }
        if (addAdvanced) {
            builder.append(" UNION ALL SELECT ").append(-3).append(", ").append(" '");
            builder.append(context.getString(R.string.Avance)).append("',").append(" '");
            builder.append(context.getString(R.string.Avance)).append("',").append(" 4 ");
            builder.append(unionTail);
        }
        // Sorting by the idGroup alias keeps the fixed rows in their group slots no matter how
        // their captions compare with the data names.
        return rawQuery(builder.toString().concat(" ORDER BY ").concat("idGroup").concat(",").concat("Name"), new String[0]);
    }

    /**
     * Dynamic shortcuts exist from Android N_MR1, so older versions do nothing. Shortcut ids are
     * the row id as a string.
     */
    public void removeShortcut(long id) {
        try {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                ShortcutManager shortcutManager=context.getSystemService(ShortcutManager.class);
                shortcutManager.removeDynamicShortcuts(Arrays.asList(String.valueOf(id)));
                // Dynamic and manifest shortcuts are counted together because the per-activity
                // maximum covers both.
                int shortCount = shortcutManager.getDynamicShortcuts().size() + shortcutManager.getManifestShortcuts().size();
                // Checked right after the removal, and only for an exact match with the maximum.
                if (shortCount == shortcutManager.getMaxShortcutCountPerActivity()) {
                    onShortcutsFull();
                }
            }
        } catch (Exception ex) {
            reportError(ex, context);
        }
    }

    /**
     * Deletes every row; returns false for an already empty table, which then triggers no
     * notification.
     */
    public boolean clearTable(String tableName) {
        return deleteRows(tableName, null, null);
    }

    // delete the record with the specified KEY_ROWID
    public boolean deleteById(String table, long rowID) {
        // The id is bound as a string argument; notification and the return value follow
        // deleteRows.
        return deleteRows(table, "_id=?", new String[]{longToString(rowID)});
    }

    /**
     * A null where deletes every row. delete returns the number of rows removed, and only a
     * non-zero count notifies and schedules a backup.
     */
    public boolean deleteRows(String tableName, String where, String[] whereArgs) {
        boolean done = database.delete(tableName, where, whereArgs) > 0;
        if (done) notifyChanged();
        return done;
    }

    /**
     * Binds the id to "_id=?" and defers to updateRows, so notification happens only when a row
     * changed.
     */
    public boolean updateRowById(String tableName, ContentValues values, long id) {
        return updateRows(tableName, values, "_id=?", longToString(id));
    }

    /**
     * args fill the where placeholders in order. Returns true when at least one row changed, and
     * only then notifies.
     */
    public boolean updateRows(String tableName, ContentValues values, String where, String... args) {
        boolean done = database.update(tableName, values, where, args) > 0;
        if (done) notifyChanged();
        return done;
    }

    /**
     * Produces the arguments for the placeholders that buildDateFilter writes for the same
     * selector, in the same order, so both must be called with matching values. An unknown
     * selector gives null, matching the empty filter.
     */
    public String[] buildArgs(ServiceDate serviceDate, int serviceSelector) {
        ServiceDate nowDate = new ServiceDate();
        String[] args = null;
        switch (serviceSelector) {
            // Two arguments for "Year=? AND Month=?".
            case 1:
                args = new String[]{
                        integerToString(serviceDate.year),
                        integerToString(serviceDate.month)};
                break;
            // Selectors 8, 2 and 3 use buildMonthArgs with offsets -1, -2 and -5, matching
            // buildOffsetDateFilter with the same offsets.
            case 8:
                args = buildMonthArgs(-1, serviceDate);
                break;
            case 2:
                args = buildMonthArgs(-2, serviceDate);
                break;
            case 3:
                args = buildMonthArgs(-5, serviceDate);
                break;
            case 4:
                args = new String[]{integerToString(serviceDate.year)};
                break;
            // Two arguments, the second one more than the first, for the two Year=? placeholders
            // of the month-8 split filter.
            case 5:
                int nowMonthIndex = serviceDate.monthIndex();
                args = new String[]{integerToString(nowMonthIndex), integerToString(nowMonthIndex + 1)};
                break;
            // Each non-empty date adds the six arguments of one buildYearMonthDayClause, the lower
            // bound first, exactly as buildDateFilter adds the clauses.
            case 101:
            case 102:
                ArrayList<String> argList = new ArrayList<String>();
                if (!serviceDate.isEmpty())
                    addAllStrings(argList, argsForRange(serviceDate));
                if (!nowDate.isEmpty())
                    addAllStrings(argList, argsForRange(nowDate));
                args = toStringArray(argList);
                break;
            // Three arguments (year, year, month) for buildYearMonthClause.
            case 10:
            case 11:
                args = argsTwo(serviceDate);
                break;
            // Year, month and day for the exact-day filter of buildDateClause.
            case 0:
                args = argsThree(serviceDate);
                break;
            // Works on a copy, so the caller's date is unchanged. Lower and upper six-argument
            // ranges follow each other, as the two clauses of filter case 6 expect.
            case 6:
                ServiceDate nextSunday = serviceDate.copy();
                nextSunday.setDay(6);
                args = concatArrays(argsForRange(serviceDate), argsForRange(nextSunday));
                break;
            // Order is previous, next, then current, matching the three Year=? placeholders of
            // filter case 9.
            case 9:
                int nowMonth = serviceDate.monthIndex();
                args = new String[]{
                        integerToString(nowMonth - 1),
                        integerToString(nowMonth + 1),
                        integerToString(nowMonth)};
                break;
        }
        return args;
    }

    /**
     * Returns the other array itself when one side is null, not a copy. Example: [a, b] and [c]
     * give [a, b, c].
     */
    public static String[] concatArrays(String[] first, String[] second) {
        if (second == null)
            return first;
        if (first == null)
            return second;
        String[] joinedArray = new String[first.length + second.length];

        int pos = 0;
        for (String element : first) {
            joinedArray[pos++] = element;
        }
        for (String element : second) {
            joinedArray[pos++] = element;
        }
        return joinedArray;
    }

    /**
     * Collects sort terms and joins them with commas into an ORDER BY list. The date, name and raw
     * terms use the builder's direction; the plain OrderTerm uses its own order string.
     */
    public static class OrderBuilder {
        /**
         * Inner class, so each term reaches the enclosing builder's order through
         * OrderBuilder.this.
         */
        public class OrderTerm {
            public String prefix;
            public String name;
            public String order;

            public OrderTerm(String table, String name, String order) {
                // A null or empty table gives no prefix; otherwise columns are written as
                // "table.column".
                this.prefix = isEmpty(table) ? "" : table.concat(".");
                this.name = name;
                this.order = order;
            }

            @Override
            public String toString() {
                // Joined without spaces, so order must carry its own leading space, such as "
                // DESC".
                return prefix + name + order;
            }
        }

        public class DateOrderTerm extends OrderTerm {
            public String sep;

            public DateOrderTerm(String table, String sep, String order) {
                super(table, null, order);
                this.sep = sep;
            }

            @Override
            public String toString() {
                // Example: prefix "r.", empty sep and descending give "r.Year DESC,r.Month
                // DESC,r.Day DESC".
                return prefix + "Year" + sep + OrderBuilder.this.order + "," + prefix + "Month" + sep + OrderBuilder.this.order + "," + prefix + "Day" + sep + OrderBuilder.this.order;
            }
        }

        public class NameOrderTerm extends OrderTerm {
            public boolean firstSort;
            public Boolean withMiddle;

            public NameOrderTerm(String table, boolean firstSort, Boolean withMiddle, String order) {
                super(table, null, order);
                this.firstSort = firstSort;
                this.withMiddle = withMiddle;
            }

            @Override
            public String toString() {
                // withMiddle is unboxed, so it must not be null. Example: last name first, no
                // middle, ascending gives "publishers.LastName COLLATE LOCALIZED
                // ,publishers.FirstName COLLATE LOCALIZED ". LOCALIZED is Android's collation for
                // the current locale.
                StringBuilder orderTerm = new StringBuilder();
                if (firstSort) {
                    orderTerm.append(prefix + "FirstName" + " COLLATE LOCALIZED " + OrderBuilder.this.order + ",");
                    if (withMiddle)
                        orderTerm.append(prefix + "MiddleName" + " COLLATE LOCALIZED " + OrderBuilder.this.order + ",");
                    orderTerm.append(prefix + "LastName" + " COLLATE LOCALIZED " + OrderBuilder.this.order);
                } else {
                    orderTerm.append(prefix + "LastName" + " COLLATE LOCALIZED " + OrderBuilder.this.order + ",");
                    if (withMiddle)
                        orderTerm.append(prefix + "MiddleName" + " COLLATE LOCALIZED " + OrderBuilder.this.order + ",");
                    orderTerm.append(prefix + "FirstName" + " COLLATE LOCALIZED " + OrderBuilder.this.order);
                }
                return orderTerm.toString();
            }
        }

        public String order;
        public List<OrderTerm> orders;

        /**
         * Ascending adds no suffix because SQL sorts ascending by default.
         */
        public OrderBuilder(String table, boolean ascending) {
            this.order = (ascending ? "" : " DESC");
            orders = new ArrayList<OrderTerm>();
        }

        /**
         * Sorts by first name unless the last-name-first preference is set, read at the time of
         * this call.
         */
        public void addLocalizedName(Context context, Boolean withMiddle) {
            orders.add(new NameOrderTerm("publishers", !isLastNameFirst(context), withMiddle, order));
        }

        /**
         * Sorts first name first, in whatever direction the builder was created with.
         */
        public void addNameAscending(Boolean withMiddle) {
            orders.add(new NameOrderTerm("publishers", true, withMiddle, order));
        }

        /**
         * Sorts last name first, in whatever direction the builder was created with.
         */
        public void addNameDescending(Boolean withMiddle) {
            orders.add(new NameOrderTerm("publishers", false, withMiddle, order));
        }

        /**
         * Takes an arbitrary SQL sort expression; only the builder's direction suffix is added.
         */
        public class RawOrderTerm extends OrderTerm {

            public String raw;

            public RawOrderTerm(String raw, String order) {
                super(null, null, order);
                this.raw = raw;
            }

            @Override
            public String toString() {
                return raw.concat(OrderBuilder.this.order);
            }
        }

        @Override
        public String toString() {
            // Each term is preceded by a comma and substring(1) drops the first one. At least one
            // term is required, because substring(1) on an empty builder throws.
            StringBuilder stringBuilder = new StringBuilder();
            for (OrderTerm term : orders) {
                stringBuilder.append(",");
                stringBuilder.append(term.toString());
            }

            return stringBuilder.substring(1);
        }
    }

    /**
     * URI targets copy straight away. File targets first need WRITE_EXTERNAL_STORAGE and copy only
     * when requestPermissions reports it granted, otherwise returning false. exportInvoked is
     * passed as copyDatabaseTo's automatic flag.
     */
    public static boolean backupNow(Activity context, int permissionRequestId, boolean exportInvoked, boolean show) {
        LocalBDPreference.BackupResult target = LocalBDPreference.GetBackupUri(context);
        if (target.backupFile == null || requestPermissions(context, permissionRequestId, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            return copyDatabaseTo(context, exportInvoked, show, target);

        return false;
    }

    /**
     * Repeats the list for SQL that uses the same placeholders twice. Example: [a, b] gives [a, b,
     * a, b].
     */
    public String[] doubleArgs(String[] args) {
        int len = args.length;
        String[] doubleArgs = new String[len * 2];
        int index = 0;
        // Both indexes are taken before index++ takes effect, so each argument lands at i and at
        // len + i.
        for (String arg : args)
            doubleArgs[index] = doubleArgs[len + index++] = arg;
        return doubleArgs;
    }

    /**
     * Six values in the order buildYearMonthDayClause needs: year, then year and month, then year,
     * month and day.
     */
    public static String[] argsForRange(ServiceDate dt) {
        return new String[]{
                String.valueOf(dt.year),
                String.valueOf(dt.year),
                String.valueOf(dt.month),
                String.valueOf(dt.year),
                String.valueOf(dt.month),
                String.valueOf(dt.day)};
    }

    /**
     * Splits a typed full name into parts following the last-name-first preference. name must not
     * be null, and withMiddle is unboxed only for names of three or more words. middleName stays
     * null unless that branch sets it.
     */
    public static class NameSplitter {
        public String lastName;
        public String middleName;
        public String firstName;

        public NameSplitter(Context context, String name, Boolean withMiddle) {
            name = name.trim();
            // Splits on single spaces, so a double space inside the name produces an empty word
            // that counts in the length.
            String[] split = name.split(" ");
            boolean lastFirst = isLastNameFirst(context);
            if (lastFirst) {
                // One word becomes only the last name; two words are read as last then first.
                if (split.length == 1) {
                    firstName = null;
                    lastName = split[0];
                } else if (split.length == 2) {
                    firstName = split[1];
                    lastName = split[0];
                } else {
                    // Without a middle name, the first half of the words (rounded down) forms the
                    // last name. Example: "A B C D E" gives last "A B" and first "C D E".
                    int splitLast = withMiddle ? 1 : (split.length / 2);
                    StringBuilder lname = new StringBuilder();
                    for (int i = 0; i <= splitLast - 1; i++) {
                        lname.append(split[i]).append(" ");
                    }
                    lastName = lname.toString().trim();
                    // With a middle name, the first word is the last name, the last word is the
                    // first name and the rest is the middle. Example: "A B C D" gives last A,
                    // middle "B C", first D.
                    if (withMiddle) {
                        StringBuilder mname = new StringBuilder();
                        for (int i = 1; i <= split.length - 2; i++) {
                            mname.append(split[i]).append(" ");
                        }
                        middleName = mname.toString().trim();
                        splitLast = split.length - 1;
                    }
                    StringBuilder fname = new StringBuilder();
                    for (int i = splitLast; i <= split.length - 1; i++) {
                        fname.append(split[i]).append(" ");
                    }
                    firstName = fname.toString().trim();
                }
            } else {
                // Mirror of the branch above: one word is the first name, and two words are read
                // as first then last.
                if (split.length == 1) {
                    firstName = split[0];
                    lastName = null;
                } else if (split.length == 2) {
                    firstName = split[0];
                    lastName = split[1];
                } else {
                    // Example without a middle name: "A B C D E" gives first "A B" and last "C D
                    // E".
                    int splitLast = withMiddle ? 1 : (split.length / 2);
                    StringBuilder fname = new StringBuilder();
                    for (int i = 0; i <= splitLast - 1; i++) {
                        fname.append(split[i]).append(" ");
                    }
                    firstName = fname.toString().trim();
                    if (withMiddle) {
                        StringBuilder mname = new StringBuilder();
                        for (int i = 1; i <= split.length - 2; i++) {
                            mname.append(split[i]).append(" ");
                        }
                        middleName = mname.toString().trim();
                        splitLast = split.length - 1;
                    }
                    StringBuilder lname = new StringBuilder();
                    for (int i = splitLast; i <= split.length - 1; i++) {
                        lname.append(split[i]).append(" ");
                    }
                    lastName = lname.toString().trim();
                }
            }
        }
    }

    /**
     * Collects SELECT columns written as "table.expression AS alias", either as an array for
     * SQLiteDatabase.query or as a joined list for raw SQL.
     */
    public static class ColumnBuilder {
        public class ColumnExpr {
            public String tableName;
            public String expression;
            public String alias;

            public ColumnExpr(String tableName, String expression, String alias) {
                this.tableName = tableName;
                this.expression = expression;
                this.alias = alias;
            }

            @Override
            public String toString() {
                // Example: table "r", expression "Hours", alias "Hours" give "r.Hours AS Hours"; a
                // null table leaves out the prefix.
                StringBuilder builder = new StringBuilder();
                if (tableName != null)
                    builder.append(tableName).append(".");
                builder.append(expression).append(" AS ").append(alias);
                return builder.substring(0);
            }
        }

        /**
         * Table used to qualify columns added through addColumn, addSum and addAddressColumns.
         */
        public String table;

        public List<ColumnExpr> expressions;

        public ColumnBuilder(String table) {
            this.table = table;
            expressions = new ArrayList<ColumnExpr>();
        }

        /**
         * With hasRange, first adds "ifnull(p.YearX, 9999) AS YearX_End", so a missing year
         * compares after any real year. Example: prefix "a", suffix "To" gives "ifnull(a.YearTo,
         * 9999) AS YearTo_End", then a.YearTo, a.MonthTo and a.DayTo.
         */
        public void addYearRange(String prefix, String suffix, boolean hasRange) {
            if (hasRange) {
                addAliased("ifnull(" + prefix + "." + "Year".concat(suffix) + ", 9999)", "Year".concat(suffix).concat("_").concat("End"));
            }
            addDateParts(prefix, suffix);
        }

        public void addDateParts(String prefix, String suffix) {
            addColumnExpr(prefix, "Year".concat(suffix), "Year".concat(suffix));
            addColumnExpr(prefix, "Month".concat(suffix), "Month".concat(suffix));
            addColumnExpr(prefix, "Day".concat(suffix), "Day".concat(suffix));
        }

        /**
         * Example: table "r", attribute "Hours" gives "Sum(r.Hours) AS Hours"; with a null table
         * the column is not qualified.
         */
        public void addSum(String attr) {
            expressions.add(new ColumnExpr(null, "Sum(".concat(DbAdapter.qualify(table, attr)).concat(")"), attr));
        }

        public void addColumn(String column) {
            addColumnExpr(table, column, column);
        }

        public void addColumnExpr(String table, String column, String alias) {
            expressions.add(new ColumnExpr(table, column, alias));
        }

        /**
         * Adds the street, city and two corner coordinate pairs, each keeping its column name as
         * alias.
         */
        public void addAddressColumns() {
            addColumnExpr(table, "Street", "Street");
            addColumnExpr(table, "City", "City");
            addColumnExpr(table, "dbl_NE_Latitude", "dbl_NE_Latitude");
            addColumnExpr(table, "dbl_NE_Longitude", "dbl_NE_Longitude");
            addColumnExpr(table, "dbl_SW_Latitude", "dbl_SW_Latitude");
            addColumnExpr(table, "dbl_SW_Longitude", "dbl_SW_Longitude");
        }

        /**
         * The expression is written as given, with no table prefix; the caller qualifies its
         * columns.
         */
        public void addAliased(String expr, String alias) {
            expressions.add(new ColumnExpr(null, expr, alias));
        }

        /**
         * Example: (1, "Kind") adds the column "1 AS Kind".
         */
        public void addLiteral(int literal, String alias) {
            addColumnExpr(null, String.valueOf(literal), alias);
        }

        public String[] toArray() {
            ArrayList<String> queryCols = new ArrayList<String>();
            for (ColumnExpr expression : expressions) {
                queryCols.add(expression.toString());
            }

            return toStringArray(queryCols);
        }

        /**
         * Items are joined with ", " and only the first comma is dropped, so the result starts
         * with a space, as in " r.X AS X, r.Y AS Y". An empty builder throws.
         */
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            for (ColumnExpr expression : expressions) {
                builder.append(", ");
                builder.append(expression.toString());
            }
            return builder.substring(1);
        }
    }

    /**
     * SQL expression for the display name in preference order. IfNull turns a missing part into an
     * empty string and rTrim drops the trailing space. Example: last name first with FirstName
     * null gives "Smith".
     */
    public static String buildFullName(Context context, String tableName) {
        boolean lastNameFirst = isLastNameFirst(context);
        return new StringBuilder("rTrim(IfNull(").append(tableName).append(".")
                .append(lastNameFirst ? "LastName" : "FirstName")
                .append(",'') || ' ' || ")
                .append("IfNull(")
                .append(tableName).append(".")
                .append(lastNameFirst ? "FirstName" : "LastName")
                .append(",''))")
                .toString();
    }

    /**
     * ' ' || NULL is NULL in SQLite, so IfNull drops both the space and a missing middle or second
     * name, and no double spaces appear.
     */
    public static String buildFullNameWithMiddle(Context context, String tableName) {
        boolean lastNameFirst = isLastNameFirst(context);
        return new StringBuilder("rTrim(IfNull(").append(tableName).append(".")
                .append(lastNameFirst ? "LastName" : "FirstName")
                .append(",'') ")
                .append("||  IfNull(' ' || ")
                .append(tableName).append(".")
                .append("MiddleName")
                .append(", '') ")
                .append("||  IfNull(' ' || ")
                .append(tableName).append(".")
                .append(lastNameFirst ? "FirstName" : "LastName")
                .append(", ''))")
                .toString();
    }

    /**
     * Example: "r", empty sep, ">" and inclusive give " (r.Year>? Or (r.Year=? And r.Month>=?))".
     * It takes year, year, month as built by argsTwo. inclusive affects only the month comparison.
     */
    public static StringBuilder buildYearMonthClause(String tableName, String sep, String fieldSep, boolean inclusive) {
        String tYear = tableName.concat(".").concat("Year").concat(sep);
        String tMonth = tableName.concat(".").concat("Month").concat(sep);
        StringBuilder clause = new StringBuilder();
        clause.append(" (").append(tYear).append(fieldSep).append("?")
                .append(" Or (").append(tYear).append("=?")
                .append(" And ").append(tMonth).append(fieldSep)
                .append(inclusive ? "=" : "").append("?)")
                .append(")");
        return clause;
    }

    /**
     * Six placeholders filled by argsForRange. inclusive affects only the day comparison. Example
     * with ">": " (r.Year>? Or (r.Year=? And r.Month>?) Or (r.Year=? And r.Month=? And
     * r.Day>=?))".
     */
    public static StringBuilder buildYearMonthDayClause(String tableName, String sep, String fieldSep, boolean inclusive) {
        String tYear = tableName.concat(".").concat("Year").concat(sep);
        String tMonth = tableName.concat(".").concat("Month").concat(sep);
        String tDay = tableName.concat(".").concat("Day").concat(sep);
        StringBuilder clause = new StringBuilder();
        clause.append(" (").append(tYear).append(fieldSep).append("?")
                .append(" Or (").append(tYear).append("=?")
                .append(" And ").append(tMonth).append(fieldSep).append("?)")
                .append(" Or (").append(tYear).append("=?")
                .append(" And ").append(tMonth).append("=?")
                .append(" And ").append(tDay).append(fieldSep).append(inclusive ? "=" : "").append("?)")
                .append(")");
        return clause;
    }

    /**
     * Year, year, month, in the order buildYearMonthClause needs.
     */
    public static String[] argsTwo(ServiceDate serviceDate) {
        return new String[]{
                String.valueOf(serviceDate.year),
                String.valueOf(serviceDate.year),
                String.valueOf(serviceDate.month)};
    }

    /**
     * Year, month, day, in the order buildDateClause needs.
     */
    public static String[] argsThree(ServiceDate dt) {
        return new String[]{String.valueOf(dt.year), String.valueOf(dt.month), String.valueOf(dt.day)};
    }

    /**
     * Exact match on all three date columns, filled by argsThree.
     */
    public StringBuilder buildDateClause(String table, String sep) {
        StringBuilder dateClause = new StringBuilder();
        dateClause.append(" (")
                .append(table).append(".").append("Year").append(sep).append("=?").append(" AND ")
                .append(table).append(".").append("Month").append(sep).append("=?").append(" AND ")
                .append(table).append(".").append("Day").append(sep).append("=?")
                .append(")");
        return dateClause;
    }


    /**
     * Returns " AND (...)" holding a GLOB match on the lowercased full name, or an empty string
     * for an empty search. The pattern is built into the SQL text rather than bound, so quotes are
     * doubled.
     */
    public String buildNameFilter(String table, String search, boolean withMiddle) {
        final String[] columns = {
                withMiddle ? buildFullNameWithMiddle(context, table) : buildFullName(context, table)
        };

        StringBuilder clause = new StringBuilder();
        if (!isEmpty(search)) {
            // Each vowel and some consonants become a character class of their accented forms, so
            // "e" also matches accented e. * and ? become [*] and [?] so they match literally.
            String globFilter = search == null ? "" : search.toLowerCase()
                    .replaceAll("[a\u00e1\u00e0\u00e4\u00e2\u00e3]", "\\[a\u00e1\u00e0\u00e4\u00e2\u00e3\\]")
                    .replaceAll("[e\u00e9\u00e8\u00eb\u00ea\u011b]", "\\[e\u00e9\u00e8\u00eb\u00ea\u011b\\]")
                    .replaceAll("[i\u00ed\u00ec\u00ef\u00ee]", "\\[i\u00ed\u00ec\u00ef\u00ee\\]")
                    .replaceAll("[o\u00f3\u00f2\u00f6\u00f4\u00f5]", "\\[o\u00f3\u00f2\u00f6\u00f4\u00f5\\]")
                    .replaceAll("[u\u00fa\u00f9\u00fc\u00fb\u016f]", "\\[u\u00fa\u00f9\u00fc\u00fb\u016f\\]")
                    .replaceAll("[s\u0161]", "\\[s\u0161\\]")
                    .replaceAll("[z\u017e]", "\\[z\u017e\\]")
                    .replaceAll("[c\u010d]", "\\[c\u010d\\]")
                    .replaceAll("[y\u00fd]", "\\[y\u00fd\\]")
                    .replaceAll("[r\u0159]", "\\[r\u0159\\]")
                    .replaceAll("[n\u0148]", "\\[n\u0148\\]")
                    .replaceAll("[d\u010f]", "\\[d\u010f\\]")
                    .replaceAll("[t\u0165]", "\\[t\u0165\\]")
                    .replace("*","[*]").replace("?","[?]")
                    .replace("'", "''");

            // The length is measured on the raw search text. Searches shorter than three
            // characters only match the start of the name.
            boolean matchStartOnly = search.length() < 3;
            // Longer searches match anywhere, and each space becomes " *" so words may be
            // separated by other text. A trailing space drops the final *. Example: "Jo Do"
            // becomes "*j[o...] *d[o...]*", matching "John Doe".
            final String matchPart = matchStartOnly ?  new StringBuilder(globFilter).append("*").toString() :
                    search.endsWith(" ") ? new StringBuilder("*").append(globFilter.replace(" ", " *")).toString() :
                    new StringBuilder("*").append(globFilter.replace(" ", " *")).append("*").toString();
            // Each clause starts with " Or"; the first three characters are removed below so the
            // list begins with the first condition.
            for (int i = 0; i < columns.length; i++) {
                // When searching multiple words: "John Doe" will also match partial: "John F.ranklin Doe"
                clause.append(" Or lower(").append(columns[i]).append(") GLOB '").append(matchPart);
                clause.append("'");
            }
        }
        if (clause.length() > 0) {
            clause.delete(0, 3);
            clause.insert(0, " AND (").append(")");
        }
        return clause.toString();
    }

    /**
     * Writes the filter whose placeholders buildArgs fills for the same selector. sep is always
     * empty here. Cases 6, 10, 11 and 0 return at once. An unknown selector gives an empty string
     * and adds no placeholders.
     */
    public String buildDateFilter(String alias, ServiceDate selFilter, int serviceSelector) {
        StringBuilder filter = new StringBuilder();
        ServiceDate nowDate = new ServiceDate();
        String sep = "";
        // Example for case 1 with alias "r": " AND r.Year=? AND r.Month=?".
        switch (serviceSelector) {
            case 1: {
                filter.append(" AND ").append(alias).append(".").append("Year");
                filter.append(sep).append("=?").append(" AND ").append(alias);
                filter.append(".").append("Month").append(sep).append("=?");
            }
            break;

            case 2: {
                filter.append(buildOffsetDateFilter(alias, sep, -2, selFilter));
            }
            break;
            case 8: {
                filter.append(buildOffsetDateFilter(alias, sep, -1, selFilter));
            }
            break;

            // Each bound is added only if its date is non-empty, the lower one first, to match the
            // order of buildArgs.
            case 102:
            case 101: {
                if (!selFilter.isEmpty()) {
                    filter.append(" AND ").append(buildYearMonthDayClause(alias, sep, ">", true));
                }
                if (!nowDate.isEmpty()) {
                    filter.append(" AND ").append(buildYearMonthDayClause(alias, sep, "<", true));
                }
            }
            break;
            case 3: {
                filter.append(buildOffsetDateFilter(alias, sep, -5, selFilter));
            }
            break;

            case 4: {
                filter.append(" AND ").append(alias).append(".").append("Year");
                filter.append(sep).append("=?");
            }
            break;

            // Rows from month 8 onward in the first argument's year, or before month 8 in the
            // second argument's year.
            case 5: {
                filter.append(" AND ((").append(alias).append(".").append("Year");
                filter.append(sep).append("=?").append(" AND ").append(alias);
                filter.append(".").append("Month").append(sep).append(">=8");
                filter.append("  ) OR (").append(alias).append(".").append("Year");
                filter.append(sep).append("=?").append(" AND ").append(alias);
                filter.append(".").append("Month").append(sep).append("<8");
                filter.append("       ))");
            }
            break;

            // Inclusive lower and upper day bounds, filled by two argsForRange arrays.
            case 6: {
                return filter.append(" AND ").append(
                        buildYearMonthDayClause(alias, sep, ">", true))
                        .append(" AND ")
                        .append(buildYearMonthDayClause(alias, sep, "<", true)).toString();
            }
            // Same month-8 split as case 5, plus any row of a third year, with three arguments in
            // all.
            case 9: {
                filter.append(" AND ((").append(alias).append(".").append("Year");
                filter.append(sep).append("=?").append(" AND ").append(alias);
                filter.append(".").append("Month").append(sep).append(">=8");
                filter.append("  ) OR (").append(alias).append(".").append("Year");
                filter.append(sep).append("=?").append(" AND ").append(alias);
                filter.append(".").append("Month").append(sep).append("<8");
                filter.append("  ) OR (").append(alias).append(".").append("Year");
                filter.append(sep).append("=?");
                filter.append("       ))");
            }
            break;

            // Rows on or after the given year and month, using buildYearMonthClause.
            case 10:
            case 11: {
                return filter.append(" AND ").append(
                        buildYearMonthClause(alias, sep, ">", true)).toString();
            }

            // Rows on the exact given day.
            case 0: {
                return filter.append(" AND ").append(
                        buildDateClause(alias, sep)).toString();
            }
            // Unknown selectors add no filter, matching the null arguments from buildArgs.
            default: {
                return "";
            }
        }
        return filter.toString();
    }

    /**
     * Filters months from the date offset by offset months up to the given month. Within one year
     * it is a single-year month range with three placeholders. Otherwise it bounds both ends, with
     * six placeholders, as buildMonthArgs supplies them.
     */
    public String buildOffsetDateFilter(String alias, String sep, int offset, ServiceDate selFilter) {
        ServiceDate monthEnd = selFilter.copy();
        monthEnd.addMonths(offset);
        StringBuilder filter = new StringBuilder();
        // Works on a copy, so selFilter is unchanged. The branch depends on whether addMonths
        // moved the copy into another year.
        if (monthEnd.year == selFilter.year) {
            filter.append(" AND ").append(alias).append(".").append("Year").append(sep).append("=?");
            filter.append(" AND ").append(alias).append(".").append("Month").append(sep).append(">=?");
            filter.append(" AND ").append(alias).append(".").append("Month").append(sep).append("<=?");
        } else {
            // Two halves: on or after the start month in the start year or any later year, and on
            // or before the end month in the end year or any earlier year.
            filter.append(" AND ((").append(alias).append(".").append("Year").append(sep).append("=?");
            filter.append(" AND ").append(alias).append(".").append("Month").append(sep).append(">=?");
            filter.append(") OR ").append(alias).append(".").append("Year").append(sep).append(">?");
            filter.append(")").append(" AND ((").append(alias).append(".").append("Year").append(sep).append("=?");
            filter.append(" AND ").append(alias).append(".").append("Month").append(sep).append("<=?");
            filter.append(") OR ").append(alias).append(".").append("Year").append(sep).append("<?");
            filter.append(")");
        }
        return filter.toString();
    }

    /**
     * Mirrors buildOffsetDateFilter's branches. Example: month 6 moved back two months to month 4
     * of the same year Y gives [Y, 4, 6]. Across a year it gives start year, start month, start
     * year, end year, end month, end year.
     */
    public String[] buildMonthArgs(int offset, ServiceDate serviceDate) {
        ServiceDate monthEnd = serviceDate.copy();
        monthEnd.addMonths(offset);
        if (monthEnd.year == serviceDate.year)
            return new String[]{
                    integerToString(monthEnd.year),
                    integerToString(monthEnd.month),
                    integerToString(serviceDate.month)};
        return new String[]{
                integerToString(monthEnd.year),
                integerToString(monthEnd.month),
                integerToString(monthEnd.year),
                integerToString(serviceDate.year),
                integerToString(serviceDate.month),
                integerToString(serviceDate.year)};
    }

    // Upgrade steps
    public void recreateTableNoFk(SQLiteDatabase db, String tableName, String oldCols, String cols, String tableDefs) {
        // SQLite's ALTER TABLE cannot add constraints such as a foreign key, so the table is
        // rebuilt. Any leftover tmp table from an earlier failed run is dropped first.
        dropTable(db, "tmp");

        // tableDefs is the parenthesised column and constraint list of the new table.
        db.execSQL(" Create table tmp " + tableDefs);

        StringBuilder sqlB = new StringBuilder();
        // Columns are matched by position, so both lists need the same length and order. New
        // columns that are left out take their defaults.
        sqlB.append("INSERT INTO tmp (").append(cols).append(")  SELECT ").append(oldCols);
        String sql = sqlB.append(" FROM ").append(tableName).toString();
        db.execSQL(sql);
        // The old table is dropped only after the copy succeeded. Renaming tmp then gives the
        // rebuilt table the original name.
        db.execSQL("  DROP TABLE " + tableName);
        db.execSQL(" ALTER TABLE tmp RENAME TO " + tableName);
    }

    /**
     * Example: ("r", "Hours") gives "r.Hours"; a null table returns the column alone.
     */
    public static String qualify(String table, String column) {
        return table == null ? column : table.concat(".").concat(column);
    }

    /**
     * Reports a launcher shortcut as used on Android N_MR1 and later; errors are reported rather
     * than thrown.
     */
    public static void reportShortcutUsed(Context context, String shortcutId) {
        try {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                ShortcutManager mgr = context.getSystemService(ShortcutManager.class);
                mgr.reportShortcutUsed(shortcutId);
            }
        } catch (Exception ex) {
            reportError(ex, context);
        }
    }

    /**
     * Each write cancels the pending backup and posts it again 2000 ms later, so a burst of writes
     * leads to a single backup 2 seconds after the last one. Without a handler, the backup waits
     * for closeOpenHelper or closeAll.
     */
    public final void notifyChanged() {
        if (notifier != null)
            notifier.notifyDataChanged();
        if (autoBackup || onlineBackup) {
            if (handler != null) {
                handler.removeCallbacks(backupTask);
                handler.postDelayed(backupTask, 2000);
            } else
                backupPending = true;
        }
    }

    // Shared methods
    public static String[] toStringArray(List<String> args) {
        // A null list stays null; an empty list gives an empty array.
        if (args == null)
            return null;

        return args.toArray(new String[] {});
    }

    /**
     * A null source adds nothing; values are appended in order.
     */
    public void addAllStrings(List<String> dest, String... source) {
        if (source != null)
            for (String st : source)
                dest.add(st);
    }

    /**
     * Doubles single quotes so the resource text can sit inside an SQL string literal. Example:
     * "it's" becomes "it''s".
     */
    public String sqlQuotedString(int resID) {
        return context.getString(resID).replace("'","''");
    }

    /**
     * Returns null when isEmpty reports the value empty, otherwise the trimmed value.
     */
    public String trimOrNull(String value) {
        if (isEmpty(value))
            return null;
        return value.trim();
    }

    /**
     * Strings of five or more characters lose their first four. Example: "dbl_NE_Latitude" becomes
     * "NE_Latitude"; null and shorter strings come back unchanged.
     */
    public String stripPrefix(String columnName) {
        if (columnName!= null && columnName.length() >= 5)
            columnName = columnName.substring(4);
        return columnName;
    }

}
