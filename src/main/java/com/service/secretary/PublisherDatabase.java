package com.service.secretary;

import static util.StringUtils.isEmpty;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.service.common.DateUtils;
import com.service.common.DateUtils.ServiceDate;
import com.service.common.DialogUtils.GroupItem;

import app.db.DbAdapter;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import app.db.DrawerAdapter.ChartDataSet;
import geo.LatLngBounds;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The app's database: publishers and their groups, monthly reports (and the reports_temp table
 * imports go through), pioneer applications, month adjustments, locked months and meeting
 * attendance. Months are 0-based as in Calendar; a service year starts in September (month 8)
 * and is named by the calendar year it starts in.
 */
public class PublisherDatabase extends DbAdapter {

    public static final int DATABASE_VERSION = 5003;

    /** Column suffixes of the auxiliary and regular pioneer totals in adjustments. */
    public static final String AUX_SUFFIX = "PA";
    public static final String PR_SUFFIX = "PR";

    /** Column aliases of the birth and baptism dates (their Month and Day columns follow). */
    public static final String birthYearKey = "YearBirth";
    public static final String yearBapt = "YearBapt";

    /** Alias of the service year a report belongs to. */
    public static final String REPORT_YEAR = "ServiceYear";

    public static final String TABLE_PUBLISHERS = "publishers";
    public static final String TABLE_GROUPS = "publishers_groups";
    public static final String TABLE_REPORTS = "reports";
    public static final String TABLE_REPORTS_TEMP = "reports_temp";
    public static final String TABLE_APPLICATIONS = "applications";
    public static final String TABLE_ADJUSTMENTS = "adjustments";
    public static final String TABLE_ATTENDANCE = "attendance";
    public static final String TABLE_MONTHS_LOCKED = "months_locked";

    /** Service-year expression of a row with Year and Month columns. */
    public static final String SERVICE_YEAR_SQL = "(CASE WHEN %1$s.Month>=8 THEN %1$s.Year ELSE %1$s.Year-1 END)";

    public PublisherDatabase(Context context, boolean noPrefs) {
        super(context, noPrefs);
    }

    //region Opening and schema

    /**
     * Opens the database file, creating or upgrading the schema through DbOpenHelper. Failures
     * are thrown as SQLException.
     */
    public void open() throws SQLException {
        if (database != null && database.isOpen())
            return;
        openHelper = new DbOpenHelper(this, getDatabaseFile(context).getName(), DATABASE_VERSION);
        database = openHelper.getWritableDatabase();
    }

    /** Opens the database when it is not open yet; true once it is open. */
    @Override
    public boolean openDb() {
        open();
        return isReady();
    }

    @Override
    public boolean isReady() {
        return database != null && database.isOpen();
    }

    /** This app publishes no dynamic shortcuts, so there is nothing to make room for. */
    @Override
    public void onShortcutsFull() {
    }

    /**
     * Sets the baptism-anniversary reminder again for every publisher with a baptism date whose
     * reminder was not turned off, or cancels them all when disable is set. Called on boot and
     * after a restore, when the alarms are gone or stale.
     */
    @Override
    public void onBackupStateChanged(boolean disable) {
        Cursor cursor = null;
        try {
            open();
            cursor = rawQuery("SELECT _id, YearBapt, MonthBapt, DayBapt, TurnedOffNotif FROM publishers"
                    + " WHERE YearBapt>1870", null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    long id = cursor.getLong(0);
                    int day = cursor.getInt(3);
                    ServiceDate baptism = new ServiceDate(cursor.getInt(1), cursor.getInt(2), day == 0 ? 1 : day);
                    boolean turnedOff = !cursor.isNull(4) && cursor.getInt(4) == 1;
                    PublisherSaveActivity.scheduleOrCancelNotify(context, id, baptism, disable || turnedOff);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    public static final String CREATE_PUBLISHERS = "create table publishers(_id integer primary key autoincrement, FirstName text not null collate nocase,MiddleName text null collate nocase,LastName text null collate nocase,Street text null collate nocase,City text null collate nocase,dbl_NE_Latitude real null, dbl_NE_Longitude real null, dbl_SW_Latitude real null, dbl_SW_Longitude real null, idGroup integer null, Pioneer integer null,Servant integer null,Elder integer null,Irregular integer not null DEFAULT 0,Favorite integer null,DayBirth int null,MonthBirth int null,YearBirth int null,SexMF int null,Deaf integer null,Blind integer null,DayBapt int null,MonthBapt int null,YearBapt int null,TurnedOffNotif int null,Anointed integer null,disfellowshipped integer null,DayLast int null,MonthLast int null,YearLast int null,Disabled integer null,IdContact text null,thumbnailUri text null,PhoneMobile text null, PhoneHome text null, PhoneWork text null, Email text null, Report15Increments integer null, ConstructionServant integer null, Notes text null, Number int null, FOREIGN KEY(idGroup) REFERENCES publishers_groups(_id) ON DELETE SET NULL) ";
    public static final String CREATE_REPORTS = "create table reports(_id integer primary key autoincrement, idPublisher integer not null, Month int not null,Year int not null,Hours integer not null, Minutes integer not null, HoursLDC integer null, Placements integer null, Video integer null, ReturnVisits integer null, BibleStudies integer null, Miles integer null, PioneerReport int null, Notes text null, ConstructionServant int null,OtherCongregation int not null,FOREIGN KEY(idPublisher) REFERENCES publishers(_id) ON DELETE CASCADE) ";
    public static final String CREATE_REPORTS_TEMP = "create table reports_temp(_id integer primary key autoincrement, idPublisher integer null, Month int not null,Year int not null,Hours integer not null, Minutes integer not null, HoursLDC integer null, Placements integer null, Video integer null, ReturnVisits integer null, BibleStudies integer null, Miles integer null, PioneerReport int null, Notes text null, ConstructionServant int null, OtherCongregation int not null) ";
    public static final String CREATE_APPLICATIONS = "create table applications (idPublisher integer not null, Year integer not null, Month integer not null, Pioneer integer not null, Hours integer null, Notes text null,FOREIGN KEY(idPublisher) REFERENCES publishers(_id) ON DELETE CASCADE, PRIMARY KEY (idPublisher, Year, Month)); ";
    public static final String CREATE_GROUPS = "create table publishers_groups(_id integer primary key autoincrement, Name text not null collate nocase)";
    public static final String CREATE_ADJUSTMENTS = "create table adjustments(Year int not null, Month int not null,"
            + " ReportCount integer null, Placements integer null, Video integer null, Hours integer null, Minutes integer null, ReturnVisits integer null, BibleStudies integer null,"
            + " ReportCountPA integer null, PlacementsPA integer null, VideoPA integer null, HoursPA integer null, ReturnVisitsPA integer null, BibleStudiesPA integer null,"
            + " ReportCountPR integer null, PlacementsPR integer null, VideoPR integer null, HoursPR integer null, ReturnVisitsPR integer null, BibleStudiesPR integer null,"
            + " Notes text null, PRIMARY KEY (Year, Month))";
    public static final String CREATE_ATTENDANCE = "create table attendance(_id integer primary key autoincrement, idGroup integer null,"
            + " Year int not null, Month int not null, Day int not null, Meeting int not null, Attendance integer not null, Attendance2 integer null, Notes text null)";
    public static final String CREATE_MONTHS_LOCKED = "create table months_locked(Year int not null, Month int not null, PRIMARY KEY (Year, Month))";

    /** Schema hook of DbOpenHelper.onCreate; the security and datareset tables exist already. */
    public void onCreateDatabase(SQLiteDatabase db) {
        db.execSQL(CREATE_GROUPS);
        db.execSQL(CREATE_PUBLISHERS);
        db.execSQL(CREATE_REPORTS);
        db.execSQL(CREATE_REPORTS_TEMP);
        db.execSQL(CREATE_APPLICATIONS);
        db.execSQL(CREATE_ADJUSTMENTS);
        db.execSQL(CREATE_ATTENDANCE);
        db.execSQL(CREATE_MONTHS_LOCKED);
    }

    /**
     * Creates the tables of the schema that a database upgraded from an old version lacks. With
     * force set the temporary reports table is also created anew (its rows are dropped).
     */
    @Override
    public void updateStructure(boolean force) {
        if (force)
            dropTable(database, "reports_temp");
        String[] creates = {CREATE_GROUPS, CREATE_PUBLISHERS, CREATE_REPORTS, CREATE_REPORTS_TEMP, CREATE_APPLICATIONS,
                CREATE_ADJUSTMENTS, CREATE_ATTENDANCE, CREATE_MONTHS_LOCKED};
        for (String create : creates) {
            database.execSQL(create.replaceFirst("(?i)create table", "create table if not exists"));
        }
    }

    /** Refreshes every publisher's last report date and months without a report. */
    @Override
    public void updateData() {
        Cursor cursor = rawQuery("SELECT _id FROM publishers", null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    updatePublisherStatus(cursor.getLong(0), false, database);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        notifyChanged();
    }

    /** The columns of a table, read from the schema. */
    public static class TableInfo {
        public final String name;
        public final String[] columns;

        public TableInfo(String name, String[] columns) {
            this.name = name;
            this.columns = columns;
        }

        public String[] getColumns() {
            return columns;
        }
    }

    public TableInfo getTable(String table) {
        ArrayList<String> columns = new ArrayList<String>();
        Cursor cursor = rawQuery("PRAGMA table_info(" + table + ")", null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex("name");
                do {
                    columns.add(cursor.getString(nameIndex));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return new TableInfo(table, toStringArray(columns));
    }

    //endregion

    //region Helpers

    private static String serviceYearOf(String alias) {
        return String.format(SERVICE_YEAR_SQL, alias);
    }

    private static String str(long value) {
        return String.valueOf(value);
    }

    /** Hours and minutes of a minute total, with the number of entries it sums. */
    public static DateUtils.Tally toTally(int totalMinutes, int count) {
        return new DateUtils.Tally(totalMinutes / 60, totalMinutes % 60, count, 0);
    }

    /** The filter of a publisher's rows for a period: "table.idPublisher=?" plus the date filter. */
    public String buildPublisherIdClause(String table, ServiceDate date, int option) {
        return table + ".idPublisher=?" + buildDateFilter(table, date, option);
    }

    /** The values of buildPublisherIdClause, the publisher id first. */
    public String[] buildArgsWithId(ServiceDate date, int option, long publisherId) {
        return concatArrays(new String[]{str(publisherId)}, buildArgs(date, option));
    }

    private static void putDate(ContentValues values, String suffix, ServiceDate date) {
        if (date == null || date.isEmpty()) {
            values.putNull("Year" + suffix);
            values.putNull("Month" + suffix);
            values.putNull("Day" + suffix);
        } else {
            values.put("Year" + suffix, date.year);
            values.put("Month" + suffix, date.month);
            values.put("Day" + suffix, date.day);
        }
    }

    private int intQuery(String sql, String... args) {
        return intOrDefault(rawQuery(sql, args), 0);
    }

    //endregion

    //region Publishers

    public ContentValues buildPublisherValues(String firstName, String middleName, String lastName, String contactUri,
                                              String thumbnailUri, long idGroup, int favorite, int pioneer, int servant,
                                              int elder, ServiceDate birthDate, boolean male, boolean female, int deaf,
                                              int blind, ServiceDate baptismDate, int anointed, int disfellowshipped,
                                              int disabled, int report15Increments, int constructionServant,
                                              String phoneMobile, String phoneHome, String phoneWork, String email,
                                              String street, String city, LatLngBounds bounds, String number,
                                              String notes) {
        ContentValues values = new ContentValues();
        values.put("FirstName", firstName.trim());
        values.put("MiddleName", trimOrNull(middleName));
        values.put("LastName", trimOrNull(lastName));
        values.put("IdContact", contactUri);
        values.put("thumbnailUri", thumbnailUri);
        if (idGroup > 0)
            values.put("idGroup", idGroup);
        else
            values.putNull("idGroup");
        values.put("Favorite", favorite);
        values.put("Pioneer", pioneer);
        values.put("Servant", servant);
        values.put("Elder", elder);
        putDate(values, "Birth", birthDate);
        if (male)
            values.put("SexMF", 1);
        else if (female)
            values.put("SexMF", 0);
        else
            values.putNull("SexMF");
        values.put("Deaf", deaf);
        values.put("Blind", blind);
        putDate(values, "Bapt", baptismDate);
        values.put("Anointed", anointed);
        values.put("disfellowshipped", disfellowshipped);
        values.put("Disabled", disabled);
        values.put("Report15Increments", report15Increments);
        values.put("ConstructionServant", constructionServant);
        values.put("PhoneMobile", trimOrNull(phoneMobile));
        values.put("PhoneHome", trimOrNull(phoneHome));
        values.put("PhoneWork", trimOrNull(phoneWork));
        values.put("Email", trimOrNull(email));
        values.put("Street", trimOrNull(street));
        values.put("City", trimOrNull(city));
        if (bounds != null) {
            values.put("dbl_NE_Latitude", bounds.northEast.latitude);
            values.put("dbl_NE_Longitude", bounds.northEast.longitude);
            values.put("dbl_SW_Latitude", bounds.southWest.latitude);
            values.put("dbl_SW_Longitude", bounds.southWest.longitude);
        } else {
            values.putNull("dbl_NE_Latitude");
            values.putNull("dbl_NE_Longitude");
            values.putNull("dbl_SW_Latitude");
            values.putNull("dbl_SW_Longitude");
        }
        String numberText = trimOrNull(number);
        if (numberText == null)
            values.putNull("Number");
        else
            values.put("Number", Integer.valueOf(numberText));
        values.put("Notes", trimOrNull(notes));
        return values;
    }

    /** -1 on failure. */
    public long insertPublisher(ContentValues values) {
        return insertRow("publishers", values);
    }

    /** Inserts a publisher with only a name, split as the name order preference says. */
    public long insertPublisher(String fullName) {
        NameSplitter name = new NameSplitter(context, fullName, false);
        ContentValues values = new ContentValues();
        values.put("FirstName", name.firstName == null ? "" : name.firstName);
        values.put("LastName", name.lastName);
        return insertRow("publishers", values);
    }

    /** The id of the publisher with this full name (case ignored), or -1. */
    public long findPublisherId(String fullName) {
        long id = firstLongOrDefault(rawQuery("SELECT _id FROM publishers WHERE lower(" + buildFullName(context, "publishers")
                + ")=lower(?) OR lower(" + buildFullNameWithMiddle(context, "publishers") + ")=lower(?) LIMIT 1",
                new String[]{fullName.trim(), fullName.trim()}), -1L);
        return id;
    }

    /** Publishers whose name matches the search text as the list search does. */
    public Cursor searchPublishers(String fullName) {
        return rawQuery("SELECT _id, " + buildFullName(context, "publishers") + " AS FullName, thumbnailUri FROM publishers"
                + " WHERE 1=1" + buildNameFilter("publishers", fullName, false)
                + " ORDER BY FullName", null);
    }

    /**
     * Inserts a publisher from an imported row, or updates the one with the same first, middle
     * and last name. The sheet columns are those the publishers export writes.
     */
    public boolean savePublisher(Integer number, String firstName, String middleName, String lastName, String contactUri,
                                 String photoUri, long idGroup, int pioneer, int servant, int elder, ServiceDate birthDate,
                                 Integer sexMF, ServiceDate baptismDate, int anointed, int disfellowshipped, int disabled,
                                 String phoneMobile, String phoneHome, String phoneWork, String email, String street,
                                 String city, String notes) {
        ContentValues values = new ContentValues();
        values.put("Number", number);
        values.put("FirstName", firstName.trim());
        values.put("MiddleName", trimOrNull(middleName));
        values.put("LastName", trimOrNull(lastName));
        values.put("IdContact", contactUri);
        values.put("thumbnailUri", photoUri);
        if (idGroup > 0)
            values.put("idGroup", idGroup);
        else
            values.putNull("idGroup");
        values.put("Pioneer", pioneer);
        values.put("Servant", servant);
        values.put("Elder", elder);
        putDate(values, "Birth", birthDate);
        values.put("SexMF", sexMF);
        putDate(values, "Bapt", baptismDate);
        values.put("Anointed", anointed);
        values.put("disfellowshipped", disfellowshipped);
        values.put("Disabled", disabled);
        values.put("PhoneMobile", trimOrNull(phoneMobile));
        values.put("PhoneHome", trimOrNull(phoneHome));
        values.put("PhoneWork", trimOrNull(phoneWork));
        values.put("Email", trimOrNull(email));
        values.put("Street", trimOrNull(street));
        values.put("City", trimOrNull(city));
        values.put("Notes", trimOrNull(notes));

        long id = findIdWhere("publishers", "FirstName=? AND IfNull(MiddleName,'')=? AND IfNull(LastName,'')=?",
                new String[]{firstName.trim(), nullToEmpty(trimOrNull(middleName)), nullToEmpty(trimOrNull(lastName))});
        if (id > 0)
            return updateRowById("publishers", values, id);
        return insertRow("publishers", values) != -1;
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    public boolean updateFavorite(long publisherId, int favorite) {
        ContentValues values = new ContentValues();
        values.put("Favorite", favorite);
        return updateRowById("publishers", values, publisherId);
    }

    /** Favourite publishers for the drawer: _id, FullName, thumbnailUri. */
    public Cursor getFavorites() {
        return rawQuery("SELECT _id, " + buildFullName(context, "publishers") + " AS FullName, thumbnailUri FROM publishers"
                + " WHERE Favorite=1 AND IfNull(Disabled,0)=0 ORDER BY FullName", null);
    }

    /**
     * Deletes the publisher with their reports, temporary reports and pioneer applications, and
     * removes the publisher's shortcut. True when the publisher row was deleted.
     */
    public boolean deletePublisher(long publisherId) {
        String[] args = new String[]{str(publisherId)};
        boolean deleted;
        database.beginTransaction();
        try {
            deleteRows("reports", "idPublisher=?", args);
            deleteRows("reports_temp", "idPublisher=?", args);
            deleteRows("applications", "idPublisher=?", args);
            deleted = deleteById("publishers", publisherId);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        if (deleted)
            removeShortcut(publisherId);
        return deleted;
    }

    /**
     * Stores the date of the publisher's last report (YearLast, MonthLast, DayLast) and in
     * Irregular the number of months from that report to the current month (0 when reported this
     * month, or when there is no report at all).
     */
    public void updatePublisherStatus(long publisherId, boolean notify, SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("SELECT Year, Month FROM reports WHERE idPublisher=? ORDER BY Year DESC, Month DESC LIMIT 1",
                new String[]{str(publisherId)});
        ContentValues values = new ContentValues();
        try {
            if (cursor.moveToFirst()) {
                int year = cursor.getInt(0);
                int month = cursor.getInt(1);
                ServiceDate last = new ServiceDate(year, month, 1);
                last.addMonths(1);
                last.addDays(-1);
                putDate(values, "Last", last);
                ServiceDate today = DateUtils.today();
                int months = (today.year - year) * 12 + today.month - month;
                values.put("Irregular", Math.max(months, 0));
            } else {
                putDate(values, "Last", null);
                values.put("Irregular", 0);
            }
        } finally {
            cursor.close();
        }
        boolean changed = db.update("publishers", values, "_id=?", new String[]{str(publisherId)}) > 0;
        if (changed && notify)
            notifyChanged();
    }

    /** The publisher's row with FullName and GroupDesc, on its first row. */
    public Cursor queryPublisherRows(long publisherId, boolean withMiddle) {
        String fullName = withMiddle ? buildFullNameWithMiddle(context, "publishers") : buildFullName(context, "publishers");
        Cursor cursor = rawQuery("SELECT publishers.*, " + fullName + " AS FullName, publishers_groups.Name AS GroupDesc"
                + " FROM publishers LEFT OUTER JOIN publishers_groups ON publishers.idGroup=publishers_groups._id"
                + " WHERE publishers._id=?", new String[]{str(publisherId)});
        if (cursor != null)
            cursor.moveToFirst();
        return cursor;
    }

    /** One column of the publishers whose ids are in the comma-separated list, where it holds a value. */
    public Cursor fetchColumn(String ids, String column) {
        String[] idArgs = splitIds(ids);
        return rawQuery("SELECT " + column + " FROM publishers WHERE _id IN (" + placeholders(idArgs.length) + ") AND " + column + "<>''", idArgs);
    }

    private static String[] splitIds(String ids) {
        ArrayList<String> list = new ArrayList<String>();
        for (String id : ids.split(",")) {
            if (!id.trim().isEmpty())
                list.add(id.trim());
        }
        return toStringArray(list);
    }

    private static String placeholders(int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++)
            builder.append(i == 0 ? "?" : ",?");
        return builder.toString();
    }

    /** Publishers with map bounds, for the KML export, in the list's group and filter. */
    public Cursor getPublishersWithCoordinates(String search, GroupItem group, int item, ServiceDate period) {
        ArrayList<String> args = new ArrayList<String>();
        addAllStrings(args, buildPublisherArgs(search, group, item));
        return rawQuery("SELECT publishers.*, " + buildFullName(context, "publishers") + " AS FullName FROM publishers"
                + " WHERE publishers.dbl_NE_Latitude IS NOT NULL" + buildPublisherFilter(search, group, item)
                + periodFilter(item, period, args) + " ORDER BY FullName", toStringArray(args));
    }

    /**
     * Publishers to export an S-21 card for: those not disabled and, when options.inactiveMonths
     * is set, with fewer months than that without a report; with GroupDesc, by group and name.
     */
    public Cursor getActivePublishers(ExportFragment.ExportOptions options) {
        ArrayList<String> args = new ArrayList<String>();
        StringBuilder sql = new StringBuilder("SELECT publishers.*, ").append(buildFullName(context, "publishers"))
                .append(" AS FullName, publishers_groups.Name AS GroupDesc" + PUBLISHERS_FROM + " WHERE IfNull(publishers.Disabled,0)=0");
        if (options.inactiveMonths > 0) {
            sql.append(" AND publishers.Irregular<CAST(? AS INTEGER)");
            args.add(String.valueOf(options.inactiveMonths));
        }
        sql.append(" ORDER BY ").append(orderBy(null, true));
        return rawQueryList(sql.toString(), args);
    }

    /** True when more than one publisher is marked deaf. */
    public boolean hasMultipleDeafPublishers() {
        return intQuery("SELECT Count(*) FROM publishers WHERE Deaf=1 AND IfNull(Disabled,0)=0") > 1;
    }

    //endregion

    //region Groups

    public long insertGroup(String name) {
        ContentValues values = new ContentValues();
        values.put("Name", name.trim());
        return insertRow("publishers_groups", values);
    }

    /** Moves the publishers whose ids are in the comma-separated list into the group. */
    public boolean updateGroup(String ids, long idGroup) {
        String[] idArgs = splitIds(ids);
        if (idArgs.length == 0)
            return false;
        ContentValues values = new ContentValues();
        if (idGroup > 0)
            values.put("idGroup", idGroup);
        else
            values.putNull("idGroup");
        return updateRows("publishers", values, "_id IN (" + placeholders(idArgs.length) + ")", idArgs);
    }

    /** Deleting a group leaves its publishers and attendance without a group. */
    public boolean deleteGroup(long groupId) {
        ContentValues values = new ContentValues();
        values.putNull("idGroup");
        updateRows("publishers", values, "idGroup=?", str(groupId));
        updateRows("attendance", values, "idGroup=?", str(groupId));
        return deleteById("publishers_groups", groupId);
    }

    /** _id and Name of every group, by name. */
    public Cursor queryPublisherGroups() {
        return queryTable(false, "publishers_groups", new String[]{"_id", "Name"}, null, null, null, null, "Name", null);
    }

    //endregion

    //region Publisher lists

    /**
     * The WHERE terms (each starting with " AND") of the publisher lists for the search text,
     * the group and the list item. Group -2 (and the other negative choices) is everybody, 0 the
     * publishers without a group. Items: 41 and 61 inactive (six months or more without a report),
     * 66 active, 40 and 64 deaf, 65 blind, 42 disabled (moved away), 1 favourites, 2 men, 3 women,
     * 30 unbaptized, 33 special pioneers, 34 ministerial servants, 35 elders, 36 elders and
     * servants, 37 continuous auxiliary pioneers, 38 every pioneer type, 39 construction servants;
     * every list except the inactive and disabled ones leaves out disabled publishers.
     */
    public String buildPublisherFilter(String search, GroupItem group, int item) {
        StringBuilder filter = new StringBuilder();
        if (group != null) {
            if (group.id > 0)
                filter.append(" AND publishers.idGroup=?");
            else if (group.id == 0)
                filter.append(" AND IfNull(publishers.idGroup,0)=0");
        }
        switch (item) {
            case 41:
            case 61:
                filter.append(" AND publishers.Irregular>=6");
                break;
            case 42:
                filter.append(" AND publishers.Disabled=1");
                break;
            case 1:
                filter.append(" AND publishers.Favorite=1 AND IfNull(publishers.Disabled,0)=0");
                break;
            case 2:
                filter.append(" AND publishers.SexMF=1 AND IfNull(publishers.Disabled,0)=0");
                break;
            case 3:
                filter.append(" AND publishers.SexMF=0 AND IfNull(publishers.Disabled,0)=0");
                break;
            case 30:
                filter.append(" AND IfNull(publishers.YearBapt,0)<=1870 AND IfNull(publishers.Disabled,0)=0");
                break;
            case 33:
                filter.append(" AND publishers.Pioneer=3 AND IfNull(publishers.Disabled,0)=0");
                break;
            case 34:
                filter.append(" AND publishers.Servant=1 AND IfNull(publishers.Disabled,0)=0");
                break;
            case 35:
                filter.append(" AND publishers.Elder=1 AND IfNull(publishers.Disabled,0)=0");
                break;
            case 36:
                filter.append(" AND (publishers.Elder=1 OR publishers.Servant=1) AND IfNull(publishers.Disabled,0)=0");
                break;
            case 37:
                filter.append(" AND publishers.Pioneer=1 AND IfNull(publishers.Disabled,0)=0");
                break;
            case 38:
                filter.append(" AND publishers.Pioneer>0 AND IfNull(publishers.Disabled,0)=0");
                break;
            case 39:
                filter.append(" AND publishers.ConstructionServant=1 AND IfNull(publishers.Disabled,0)=0");
                break;
            case 66:
                filter.append(" AND publishers.Irregular<6 AND IfNull(publishers.Disabled,0)=0");
                break;
            case 40:
            case 64:
                filter.append(" AND publishers.Deaf=1 AND IfNull(publishers.Disabled,0)=0");
                break;
            case 65:
                filter.append(" AND publishers.Blind=1 AND IfNull(publishers.Disabled,0)=0");
                break;
            default:
                filter.append(" AND IfNull(publishers.Disabled,0)=0");
                break;
        }
        filter.append(buildNameFilter("publishers", search, false));
        return filter.toString();
    }

    /** The values of buildPublisherFilter, in its placeholder order. */
    public String[] buildPublisherArgs(String search, GroupItem group, int item) {
        ArrayList<String> args = new ArrayList<String>();
        if (group != null && group.id > 0)
            args.add(str(group.id));
        return toStringArray(args);
    }

    private String publisherColumns(ServiceDate period, List<String> args) {
        int serviceYear = period.getServiceYear();
        args.add(String.valueOf(period.year));
        args.add(String.valueOf(period.month));
        args.add(String.valueOf(period.year));
        args.add(String.valueOf(period.month));
        args.add(String.valueOf(serviceYear));
        args.add(String.valueOf(serviceYear));
        return "publishers.*, " + buildFullName(context, "publishers") + " AS FullName, publishers_groups.Name AS GroupDesc,"
                + " (SELECT r.Hours*60+r.Minutes FROM reports r WHERE r.idPublisher=publishers._id AND r.Year=? AND r.Month=? LIMIT 1) AS ReportLast,"
                + " (SELECT a.Pioneer FROM applications a WHERE a.idPublisher=publishers._id AND a.Year=? AND a.Month=?) AS PioneerApp,"
                + " (SELECT Count(*) FROM reports r WHERE r.idPublisher=publishers._id AND " + serviceYearOf("r") + "=CAST(? AS INTEGER)) AS ReportCount,"
                + " (SELECT Sum(r.Hours*60+r.Minutes) FROM reports r WHERE r.idPublisher=publishers._id AND " + serviceYearOf("r") + "=CAST(? AS INTEGER)) AS ReportAvg";
    }

    private static final String PUBLISHERS_FROM = " FROM publishers LEFT OUTER JOIN publishers_groups ON publishers.idGroup=publishers_groups._id";

    private String orderBy(String sortOrder, boolean groupBy) {
        String order = isEmpty(sortOrder) ? "FullName" : sortOrder;
        return groupBy ? "GroupDesc, " + order : order;
    }

    /**
     * The terms of the lists that depend on the period, with their values added to args: in a
     * closed period (PublisherListFragment.isPeriodClosed) the publishers with a report for the
     * month that reportFilter keeps; 13 to 16 in an open month keep the publishers of pioneer type
     * 0 to 3, 31 those baptized within the last year, 32 and 50 those with an auxiliary pioneer
     * application for the month.
     */
    private String periodFilter(int item, ServiceDate period, List<String> args) {
        if (app.export.PublisherListFragment.isPeriodClosed(item, period)) {
            args.add(String.valueOf(period.year));
            args.add(String.valueOf(period.month));
            return " AND EXISTS (SELECT 1 FROM reports WHERE reports.idPublisher=publishers._id AND reports.Year=?"
                    + " AND reports.Month=?" + reportFilter(item, args) + ")";
        }
        switch (item) {
            case 13:
            case 14:
            case 15:
            case 16:
                args.add(String.valueOf(item - 13));
                return " AND IfNull(publishers.Pioneer,0)=CAST(? AS INTEGER)";
            case 31: {
                ServiceDate yearAgo = DateUtils.today();
                yearAgo.addMonths(-12);
                addAllStrings(args, argsForRange(yearAgo));
                return " AND" + buildYearMonthDayClause("publishers", "Bapt", ">", true);
            }
            case 32:
            case 50:
                args.add(String.valueOf(period.year));
                args.add(String.valueOf(period.month));
                return " AND EXISTS (SELECT 1 FROM applications a WHERE a.idPublisher=publishers._id AND a.Year=? AND a.Month=? AND a.Pioneer=1)";
        }
        return "";
    }

    /**
     * The publisher list of an open period. Item 11 keeps the publishers without a report for the
     * month, 13 to 16 the publishers of pioneer type 0 to 3, 31 those baptized within the last
     * year, 32 and 50 those with an auxiliary pioneer application for the month and 51 those
     * without one who are not regular or special pioneers.
     */
    public Cursor queryPublishers(String sortOrder, String search, GroupItem group, int item, ServiceDate period,
                                  boolean groupBy, int listMode) {
        ArrayList<String> args = new ArrayList<String>();
        StringBuilder sql = new StringBuilder("SELECT ").append(publisherColumns(period, args)).append(PUBLISHERS_FROM)
                .append(" WHERE 1=1").append(buildPublisherFilter(search, group, item));
        addAllStrings(args, buildPublisherArgs(search, group, item));
        sql.append(periodFilter(item, period, args));
        switch (item) {
            case 11:
                sql.append(" AND NOT EXISTS (SELECT 1 FROM reports r WHERE r.idPublisher=publishers._id AND r.Year=? AND r.Month=?)");
                args.add(String.valueOf(period.year));
                args.add(String.valueOf(period.month));
                break;
            case 51:
                sql.append(" AND IfNull(publishers.Pioneer,0) NOT IN (2,3) AND NOT EXISTS (SELECT 1 FROM applications a WHERE a.idPublisher=publishers._id AND a.Year=? AND a.Month=?)");
                args.add(String.valueOf(period.year));
                args.add(String.valueOf(period.month));
                break;
        }
        sql.append(" ORDER BY ").append(orderBy(sortOrder, groupBy));
        return rawQueryList(sql.toString(), args);
    }

    /**
     * The publisher list that does not depend on the period's reports (but for 63, reactivated);
     * the lists that depend on the period are kept as periodFilter keeps them.
     */
    public Cursor queryPublishersPlain(String sortOrder, String search, GroupItem group, int item, ServiceDate period,
                                       boolean groupBy, boolean withMiddle) {
        ArrayList<String> args = new ArrayList<String>();
        StringBuilder sql = new StringBuilder("SELECT ").append(publisherColumns(period, args)).append(PUBLISHERS_FROM)
                .append(" WHERE 1=1").append(buildPublisherFilter(search, group, item));
        addAllStrings(args, buildPublisherArgs(search, group, item));
        sql.append(periodFilter(item, period, args));
        if (item == 63) {
            sql.append(" AND publishers._id IN (SELECT reports.idPublisher FROM reports WHERE ").append(serviceYearOf("reports"))
                    .append("=CAST(? AS INTEGER) AND reports.OtherCongregation=0").append(REACTIVATED).append(")");
            args.add(String.valueOf(period.getServiceYear()));
        }
        sql.append(" ORDER BY ").append(orderBy(sortOrder, groupBy));
        return rawQueryList(sql.toString(), args);
    }

    /**
     * The list of the group and item for the exports, in name order. The first argument is not
     * read: callers pass a sort order, a search text or a title there.
     */
    public Cursor queryByCondition(String unused, GroupItem group, int item, ServiceDate period, boolean groupBy,
                                   boolean withMiddle) {
        return queryPublishersPlain(null, null, group, item, period, groupBy, withMiddle);
    }

    /**
     * The reports export: every publisher of the group and item with their report of the period's
     * month (FullName, GroupDesc, Year, Month, Placements, Video, Hours, Minutes, HoursLDC,
     * ReturnVisits, BibleStudies, PioneerReport, OtherCongregation, Notes). A publisher without a
     * report gets one row whose report columns are NULL. The group name is not read.
     */
    public Cursor queryWithGroups(String sortOrder, String groupName, GroupItem group, int item, ServiceDate period,
                                  boolean groupBy, boolean withMiddle) {
        ArrayList<String> args = new ArrayList<String>();
        args.add(String.valueOf(period.year));
        args.add(String.valueOf(period.month));
        String fullName = withMiddle ? buildFullNameWithMiddle(context, "publishers") : buildFullName(context, "publishers");
        String sql = "SELECT publishers._id AS _id, " + fullName + " AS FullName, publishers_groups.Name AS GroupDesc,"
                + " reports.Year, reports.Month, reports.Placements, reports.Video, reports.Hours, reports.Minutes,"
                + " reports.HoursLDC, reports.ReturnVisits, reports.BibleStudies, reports.PioneerReport,"
                + " reports.OtherCongregation, reports.Notes" + PUBLISHERS_FROM
                + " LEFT OUTER JOIN reports ON reports.idPublisher=publishers._id AND reports.Year=? AND reports.Month=?"
                + " WHERE 1=1" + buildPublisherFilter(null, group, item);
        addAllStrings(args, buildPublisherArgs(null, group, item));
        sql += periodFilter(item, period, args) + " ORDER BY " + orderBy(sortOrder, groupBy);
        return rawQueryList(sql, args);
    }

    /** The publishers whose ids are in the comma-separated list. */
    public Cursor queryPublisherIds(String search, String ids, boolean groupBy, boolean withMiddle) {
        String[] idArgs = splitIds(ids);
        String fullName = withMiddle ? buildFullNameWithMiddle(context, "publishers") : buildFullName(context, "publishers");
        return rawQuery("SELECT publishers.*, " + fullName + " AS FullName, publishers_groups.Name AS GroupDesc" + PUBLISHERS_FROM
                + " WHERE publishers._id IN (" + placeholders(idArgs.length) + ") ORDER BY " + orderBy(null, groupBy), idArgs);
    }

    /** Publishers in the list filter, with the name and group columns (the extra flag is unused). */
    public Cursor queryPublishersFiltered(String search, String filter, GroupItem group, int item, ServiceDate period,
                                          boolean groupBy, boolean withMiddle) {
        return queryPublishersPlain(null, search, group, item, period, groupBy, withMiddle);
    }

    /**
     * The month's stored reports of the publishers in the filter (filter and args as
     * buildPublisherFilter and buildPublisherArgs give them). Item 13 to 16 keep the report type
     * 0 to 3, 18 the reports of construction servants and 19 the reports of another congregation.
     * _id is the publisher's id and idService the report's; PioneerApp is the publisher's pioneer
     * application of the report's month.
     */
    public Cursor getReports(String sortOrder, String search, GroupItem group, int item, ServiceDate period, boolean groupBy,
                             boolean withMiddle, boolean allMonths, String filter, String[] filterArgs) {
        ArrayList<String> args = new ArrayList<String>();
        StringBuilder sql = new StringBuilder("SELECT publishers.*, ")
                .append(buildFullName(context, "publishers")).append(" AS FullName, publishers_groups.Name AS GroupDesc,")
                .append(" reports._id AS idService, reports.idPublisher, reports.Year, reports.Month, reports.Hours, reports.Minutes,")
                .append(" reports.HoursLDC, reports.Placements, reports.Video, reports.ReturnVisits, reports.BibleStudies,")
                .append(" reports.Miles, reports.PioneerReport, reports.OtherCongregation, reports.Notes AS ReportNotes,")
                .append(" (SELECT a.Pioneer FROM applications a WHERE a.idPublisher=publishers._id AND a.Year=reports.Year")
                .append(" AND a.Month=reports.Month) AS PioneerApp")
                .append(" FROM reports INNER JOIN publishers ON reports.idPublisher=publishers._id")
                .append(" LEFT OUTER JOIN publishers_groups ON publishers.idGroup=publishers_groups._id")
                .append(" WHERE reports.Year=? AND reports.Month=?");
        args.add(String.valueOf(period.year));
        args.add(String.valueOf(period.month));
        sql.append(reportFilter(item, args));
        if (filter != null)
            sql.append(filter);
        addAllStrings(args, filterArgs);
        sql.append(periodFilter(item, period, args));
        sql.append(" ORDER BY ").append(orderBy(sortOrder, groupBy));
        return rawQueryList(sql.toString(), args);
    }

    /**
     * The terms on a month's report, with their values added to args: 13 to 16 keep the report
     * type 0 to 3, 18 the reports of construction servants and 19 the reports of another
     * congregation.
     */
    private static String reportFilter(int item, List<String> args) {
        if (item >= 13 && item <= 16) {
            args.add(String.valueOf(item - 13));
            return " AND IfNull(reports.PioneerReport,0)=CAST(? AS INTEGER)";
        } else if (item == 19) {
            return " AND reports.OtherCongregation=1";
        } else if (item == 18) {
            return " AND reports.ConstructionServant=1";
        }
        return "";
    }

    //endregion

    //region Reports

    public ContentValues buildReportValues(ServiceDate date, int hours, int minutes, int hoursLdc, int placements, int video,
                                           int returnVisits, int bibleStudies, int miles, int pioneerReport,
                                           int constructionServant, int otherCongregation, String notes) {
        ContentValues values = new ContentValues();
        values.put("Year", date.year);
        values.put("Month", date.month);
        values.put("Hours", hours);
        values.put("Minutes", minutes);
        values.put("HoursLDC", hoursLdc);
        values.put("Placements", placements);
        values.put("Video", video);
        values.put("ReturnVisits", returnVisits);
        values.put("BibleStudies", bibleStudies);
        values.put("Miles", miles);
        values.put("PioneerReport", pioneerReport);
        values.put("ConstructionServant", constructionServant);
        values.put("OtherCongregation", otherCongregation);
        values.put("Notes", trimOrNull(notes));
        return values;
    }

    /** Inserts the report for the publisher and updates their status; the new id or -1. */
    public long insertReport(ContentValues values, long publisherId) {
        values.put("idPublisher", publisherId);
        long id = insertRow("reports", values);
        if (id != -1)
            updatePublisherStatus(publisherId, false, database);
        return id;
    }

    public boolean deleteReport(long reportId, long publisherId) {
        boolean deleted = deleteById("reports", reportId);
        if (deleted)
            updatePublisherStatus(publisherId, false, database);
        return deleted;
    }

    /** The publisher's report for the month, on its first row (empty when there is none). */
    public Cursor queryReportsForPublisher(long publisherId, ServiceDate month) {
        return queryFirst("reports", null, "idPublisher=? AND Year=? AND Month=?",
                new String[]{str(publisherId), String.valueOf(month.year), String.valueOf(month.month)}, null, "1");
    }

    /**
     * The publisher's report of the date's month with the publisher's FullName, on its first row:
     * idService is the report's id and _id the publisher's, as in the rows of getReports.
     */
    public Cursor fetchService(long publisherId, ServiceDate date) {
        Cursor cursor = rawQuery("SELECT reports.*, reports._id AS idService, publishers._id AS _id, "
                + buildFullName(context, "publishers") + " AS FullName"
                + " FROM reports INNER JOIN publishers ON reports.idPublisher=publishers._id"
                + " WHERE reports.idPublisher=? AND reports.Year=? AND reports.Month=?",
                new String[]{str(publisherId), String.valueOf(date.year), String.valueOf(date.month)});
        if (cursor != null)
            cursor.moveToFirst();
        return cursor;
    }

    /**
     * A publisher's reports in the period of the option (as buildDateFilter), with the service
     * year in REPORT_YEAR. ascending orders the months oldest first; otherwise newest first.
     */
    public Cursor queryReportCursorAdjusted(long publisherId, ServiceDate date, int option, boolean ascending,
                                            boolean withOtherCongregation, boolean withNotes) {
        String order = ascending ? "" : " DESC";
        String sql = "SELECT reports._id, reports.idPublisher, reports.Year, reports.Month, " + serviceYearOf("reports") + " AS " + REPORT_YEAR + ","
                + " reports.Hours, reports.Minutes, reports.HoursLDC, reports.Placements, reports.Video, reports.ReturnVisits,"
                + " reports.BibleStudies, reports.Miles, reports.PioneerReport, reports.ConstructionServant,"
                + " reports.OtherCongregation, " + (withNotes ? "reports.Notes" : "NULL AS Notes")
                + " FROM reports WHERE " + buildPublisherIdClause("reports", date, option)
                + (withOtherCongregation ? "" : " AND reports.OtherCongregation=0")
                + " ORDER BY reports.Year" + order + ", reports.Month" + order;
        return rawQuery(sql, buildArgsWithId(date, option, publisherId));
    }

    /** Hours and minutes summed over the reports of the clause (as buildPublisherIdClause gives it). */
    public DateUtils.Tally sumMinutesForQuery(String clause, String[] args, ServiceDate date) {
        Cursor cursor = rawQuery("SELECT Sum(Hours*60+Minutes), Count(*) FROM reports WHERE " + clause, args);
        try {
            if (cursor != null && cursor.moveToFirst())
                return toTally(cursor.getInt(0), cursor.getInt(1));
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return toTally(0, 0);
    }

    /** The LDC hours, in minutes, of the publisher's reports in the service year of the date. */
    public int sumLdcMinutes(long publisherId, ServiceDate date) {
        return 60 * intQuery("SELECT Sum(HoursLDC) FROM reports WHERE " + buildPublisherIdClause("reports", date, 5),
                buildArgsWithId(date, 5, publisherId));
    }

    /**
     * The service year's totals of the regular pioneers (report type 2) in the group: FullName,
     * Hours, Minutes, HoursLDC, the application hours of the year in AUX_SUFFIX, and _id.
     */
    public Cursor queryPublishers(GroupItem group, ServiceDate period) {
        int serviceYear = period.getServiceYear();
        ArrayList<String> args = new ArrayList<String>();
        args.add(String.valueOf(serviceYear));
        args.add(String.valueOf(serviceYear));
        StringBuilder sql = new StringBuilder("SELECT publishers._id AS _id, ")
                .append(buildFullName(context, "publishers")).append(" AS FullName,")
                .append(" Sum(reports.Hours) + Sum(reports.Minutes)/60 AS Hours, Sum(reports.Minutes)%60 AS Minutes,")
                .append(" Sum(reports.HoursLDC) AS HoursLDC,")
                .append(" (SELECT Sum(a.Hours) FROM applications a WHERE a.idPublisher=publishers._id AND ")
                .append(serviceYearOf("a")).append("=CAST(? AS INTEGER)) AS ").append(AUX_SUFFIX)
                .append(" FROM reports INNER JOIN publishers ON reports.idPublisher=publishers._id")
                .append(" WHERE reports.PioneerReport=2 AND ").append(serviceYearOf("reports")).append("=CAST(? AS INTEGER)");
        if (group != null && group.id > 0) {
            sql.append(" AND publishers.idGroup=?");
            args.add(str(group.id));
        }
        sql.append(" GROUP BY publishers._id ORDER BY FullName");
        return rawQueryList(sql.toString(), args);
    }

    /**
     * The monthly report totals of the group's publishers in the period of the option, for a
     * group S-21 card: Month, Year, Placements, Video, Hours, Minutes (left over from the hours),
     * ReturnVisits, BibleStudies, ReportCount and PioneerReport, by month. Kind 0 keeps the
     * publishers' reports, 1 the auxiliary pioneers', 4 the regular and special pioneers' and 5
     * the deaf publishers'; reports of another congregation and of construction servants are left
     * out as in the congregation totals. Group -2 is every group, 0 the publishers without one.
     */
    public Cursor queryAttendance(GroupItem group, ServiceDate date, int option, int kind) {
        ArrayList<String> args = new ArrayList<String>();
        StringBuilder sql = new StringBuilder("SELECT reports.Month AS Month, reports.Year AS Year,"
                + " Sum(reports.Placements) AS Placements, Sum(reports.Video) AS Video,"
                + " Sum(reports.Hours*60+reports.Minutes)/60 AS Hours, Sum(reports.Hours*60+reports.Minutes)%60 AS Minutes,"
                + " Sum(reports.ReturnVisits) AS ReturnVisits, Sum(reports.BibleStudies) AS BibleStudies,"
                + " Count(*) AS ReportCount, Max(IfNull(reports.PioneerReport,0)) AS PioneerReport"
                + " FROM reports INNER JOIN publishers ON reports.idPublisher=publishers._id"
                + " WHERE reports.OtherCongregation=0 AND IfNull(reports.ConstructionServant,0)=0")
                .append(buildDateFilter("reports", date, option));
        addAllStrings(args, buildArgs(date, option));
        switch (kind) {
            case 4:
                sql.append(" AND reports.PioneerReport IN (2,3)");
                break;
            case 5:
                sql.append(" AND publishers.Deaf=1");
                break;
            default:
                sql.append(" AND IfNull(reports.PioneerReport,0)=CAST(? AS INTEGER)");
                args.add(String.valueOf(kind));
                break;
        }
        if (group != null && group.id > 0) {
            sql.append(" AND publishers.idGroup=?");
            args.add(str(group.id));
        } else if (group != null && group.id == 0) {
            sql.append(" AND IfNull(publishers.idGroup,0)=0");
        }
        sql.append(" GROUP BY reports.Year, reports.Month ORDER BY reports.Year, reports.Month");
        return rawQueryList(sql.toString(), args);
    }

    //endregion

    //region Temporary reports (imports)

    public void clearTempReports() {
        clearTable("reports_temp");
    }

    /**
     * Gives every temporary report the publisher, when it is imported for one (year set: the
     * whole service year is kept; otherwise only the months the publisher has no report for).
     */
    public void importTempReports(long publisherId, boolean year) {
        ContentValues values = new ContentValues();
        values.put("idPublisher", publisherId);
        updateRows("reports_temp", values, null);
        if (!year) {
            deleteRows("reports_temp", "EXISTS (SELECT 1 FROM reports r WHERE r.idPublisher=reports_temp.idPublisher"
                    + " AND r.Year=reports_temp.Year AND r.Month=reports_temp.Month)", null);
        }
    }

    /**
     * Moves the temporary reports into the publisher's reports: months already reported are
     * replaced. True when every row was moved; the temporary table is emptied either way.
     */
    public boolean mergeTempReports(long publisherId) {
        boolean success = true;
        Cursor cursor = rawQuery("SELECT * FROM reports_temp", null);
        database.beginTransaction();
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    ContentValues values = new ContentValues();
                    for (String column : cursor.getColumnNames()) {
                        if (column.equals("_id") || column.equals("idPublisher"))
                            continue;
                        int index = cursor.getColumnIndex(column);
                        if (cursor.isNull(index))
                            values.putNull(column);
                        else if (column.equals("Notes"))
                            values.put(column, cursor.getString(index));
                        else
                            values.put(column, cursor.getInt(index));
                    }
                    database.delete("reports", "idPublisher=? AND Year=? AND Month=?",
                            new String[]{str(publisherId), values.getAsString("Year"), values.getAsString("Month")});
                    values.put("idPublisher", publisherId);
                    if (database.insert("reports", null, values) == -1)
                        success = false;
                } while (cursor.moveToNext());
            }
            database.delete("reports_temp", null, null);
            updatePublisherStatus(publisherId, false, database);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            if (cursor != null)
                cursor.close();
        }
        notifyChanged();
        return success;
    }

    /** Temporary reports with the publisher's FullName, by month. */
    public Cursor queryReportsWithPublishers() {
        return rawQuery("SELECT reports_temp.*, " + serviceYearOf("reports_temp") + " AS " + REPORT_YEAR + ", "
                + buildFullName(context, "publishers") + " AS FullName"
                + " FROM reports_temp LEFT OUTER JOIN publishers ON reports_temp.idPublisher=publishers._id"
                + " ORDER BY reports_temp.Year, reports_temp.Month", null);
    }

    /** Inserts or replaces the publisher's report of the month from an imported row. */
    public boolean saveReport(long publisherId, ServiceDate date, int placements, int video, int hours, int minutes,
                              int returnVisits, int bibleStudies, int hoursLdc, int pioneerReport, int otherCongregation,
                              String notes) {
        ContentValues values = buildReportValues(date, hours, minutes, hoursLdc, placements, video, returnVisits,
                bibleStudies, 0, pioneerReport, 0, otherCongregation, notes);
        deleteRows("reports", "idPublisher=? AND Year=? AND Month=?",
                new String[]{str(publisherId), String.valueOf(date.year), String.valueOf(date.month)});
        return insertReport(values, publisherId) != -1;
    }

    //endregion

    //region Pioneer applications

    /** Adds an auxiliary pioneer application for the month to each publisher in the id list. */
    public boolean addPublishers(ServiceDate date, String ids) {
        boolean added = false;
        for (String id : splitIds(ids)) {
            ContentValues values = new ContentValues();
            values.put("idPublisher", Long.valueOf(id));
            values.put("Year", date.year);
            values.put("Month", date.month);
            values.put("Pioneer", 1);
            if (database.insertWithOnConflict("applications", null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1)
                added = true;
        }
        if (added)
            notifyChanged();
        return added;
    }

    //endregion

    //region Locked months and adjustments

    public void lockMonth(ServiceDate date) {
        ContentValues values = new ContentValues();
        values.put("Year", date.year);
        values.put("Month", date.month);
        if (database.insertWithOnConflict("months_locked", null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1)
            notifyChanged();
    }

    /** A month is locked when it or a later month was locked. */
    public boolean isMonthLocked(ServiceDate date) {
        return intQuery("SELECT Count(*) FROM months_locked WHERE Year>? OR (Year=? AND Month>=?)",
                argsTwo(date)) > 0;
    }

    /** The last locked month (on its first day), or null when no month is locked. */
    public ServiceDate lastLockedMonth() {
        Cursor cursor = rawQuery("SELECT Year, Month FROM months_locked ORDER BY Year DESC, Month DESC LIMIT 1", null);
        try {
            if (cursor != null && cursor.moveToFirst())
                return new ServiceDate(cursor.getInt(0), cursor.getInt(1), 1);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    public boolean isAdjusted(ServiceDate date) {
        return intQuery("SELECT Count(*) FROM adjustments WHERE Year=? AND Month=?", buildArgs(date, 1)) > 0;
    }

    /** The month's adjustments row, on its first row (empty when there is none). */
    public Cursor queryAdjustments(ServiceDate date) {
        return queryFirst("adjustments", null, "Year=? AND Month=?", buildArgs(date, 1), null, "1");
    }

    /** Replaces the month's adjustments; with hasData false they are only deleted. */
    public boolean saveCounts(ServiceDate date, boolean hasData, int reportCount, int placements, int video, int hours,
                              int minutes, int returnVisits, int bibleStudies, int reportCountPA, int placementsPA,
                              int videoPA, int hoursPA, int returnVisitsPA, int bibleStudiesPA, int reportCountPR,
                              int placementsPR, int videoPR, int hoursPR, int returnVisitsPR, int bibleStudiesPR,
                              String notes) {
        deleteRows("adjustments", "Year=? AND Month=?", buildArgs(date, 1));
        if (!hasData)
            return true;
        ContentValues values = new ContentValues();
        values.put("Year", date.year);
        values.put("Month", date.month);
        values.put("ReportCount", reportCount);
        values.put("Placements", placements);
        values.put("Video", video);
        values.put("Hours", hours);
        values.put("Minutes", minutes);
        values.put("ReturnVisits", returnVisits);
        values.put("BibleStudies", bibleStudies);
        values.put("ReportCount" + AUX_SUFFIX, reportCountPA);
        values.put("Placements" + AUX_SUFFIX, placementsPA);
        values.put("Video" + AUX_SUFFIX, videoPA);
        values.put("Hours" + AUX_SUFFIX, hoursPA);
        values.put("ReturnVisits" + AUX_SUFFIX, returnVisitsPA);
        values.put("BibleStudies" + AUX_SUFFIX, bibleStudiesPA);
        values.put("ReportCount" + PR_SUFFIX, reportCountPR);
        values.put("Placements" + PR_SUFFIX, placementsPR);
        values.put("Video" + PR_SUFFIX, videoPR);
        values.put("Hours" + PR_SUFFIX, hoursPR);
        values.put("ReturnVisits" + PR_SUFFIX, returnVisitsPR);
        values.put("BibleStudies" + PR_SUFFIX, bibleStudiesPR);
        values.put("Notes", trimOrNull(notes));
        return insertRow("adjustments", values) != -1;
    }

    /**
     * Adds the values to the month's adjustments (the publishers' minutes in the fifth place),
     * keeping the stored notes unless notes is given. When state is given, its hasAdjustments is
     * set from the month afterwards.
     */
    public boolean insertAdjustment(ServiceDate date, int reportCount, int placements, int video, int hours, int minutes,
                                    int returnVisits, int bibleStudies, int reportCountPA, int placementsPA, int videoPA,
                                    int hoursPA, int returnVisitsPA, int bibleStudiesPA, int reportCountPR,
                                    int placementsPR, int videoPR, int hoursPR, int returnVisitsPR, int bibleStudiesPR,
                                    String notes, ReportBundle state) {
        MonthlyReport stored = new MonthlyReport();
        String storedNotes = stored.readAdjustments(this, date);
        boolean saved = saveCounts(date, true,
                stored.publisherReports + reportCount, stored.publisherPlacements + placements,
                stored.publisherVideos + video, stored.publisherHours + hours, stored.publisherCredit + minutes,
                stored.publisherReturnVisits + returnVisits, stored.publisherStudies + bibleStudies,
                stored.auxiliaryReports + reportCountPA, stored.auxiliaryPlacements + placementsPA,
                stored.auxiliaryVideos + videoPA, stored.auxiliaryHours + hoursPA,
                stored.auxiliaryReturnVisits + returnVisitsPA, stored.auxiliaryStudies + bibleStudiesPA,
                stored.regularReports + reportCountPR, stored.regularPlacements + placementsPR,
                stored.regularVideos + videoPR, stored.regularHours + hoursPR,
                stored.regularReturnVisits + returnVisitsPR, stored.regularStudies + bibleStudiesPR,
                notes != null ? notes : storedNotes);
        if (state != null)
            state.hasAdjustments = isAdjusted(date);
        return saved;
    }

    /** Active publishers (not disabled) without a report for the month. */
    public int countReminders(ServiceDate date) {
        return intQuery("SELECT Count(*) FROM publishers WHERE IfNull(Disabled,0)=0 AND Irregular<6"
                + " AND NOT EXISTS (SELECT 1 FROM reports r WHERE r.idPublisher=publishers._id AND r.Year=? AND r.Month=?)",
                buildArgs(date, 1));
    }

    /** Publishers with a report in the six months up to the month (of the group when groupId > 0). */
    public int countActivePublishers(ServiceDate date, long groupId) {
        ServiceDate first = date.copy();
        first.addMonths(-5);
        String sql = "SELECT Count(DISTINCT idPublisher) FROM reports WHERE OtherCongregation=0"
                + " AND (Year*12+Month) BETWEEN CAST(? AS INTEGER) AND CAST(? AS INTEGER)";
        String from = String.valueOf(first.year * 12 + first.month), to = String.valueOf(date.year * 12 + date.month);
        return groupId > 0 ? intQuery(sql + " AND idPublisher IN (SELECT _id FROM publishers WHERE idGroup=?)", from, to, str(groupId))
                : intQuery(sql, from, to);
    }

    //endregion

    //region Month and service-year totals

    /**
     * The S-1 totals of a month: publishers (report type 0), auxiliary pioneers (1) and regular
     * pioneers (2), leaving out reports of another congregation and of construction servants,
     * with the month's adjustments added. Hours carry the minutes over; the publishers' minutes
     * left over are in publisherCredit. extraHours is the LDC hours of all these reports.
     */
    public static class MonthlyReport {
        public int publisherReports, publisherPlacements, publisherVideos, publisherHours, publisherCredit,
                publisherReturnVisits, publisherStudies;
        public int auxiliaryReports, auxiliaryPlacements, auxiliaryVideos, auxiliaryHours, auxiliaryReturnVisits,
                auxiliaryStudies;
        public int regularReports, regularPlacements, regularVideos, regularHours, regularReturnVisits, regularStudies;
        public int extraHours;
        /** Publishers with a report in the six months up to this one. */
        public int activePublishers;
        public boolean adjusted;
        /** The month's adjustments alone (all zero when there are none). */
        public MonthlyReport adjustment;
        public ServiceDate date;

        public MonthlyReport() {
        }

        /** Reads the month with its own connection. */
        public MonthlyReport(Context context, ServiceDate date) {
            PublisherDatabase db = new PublisherDatabase(context, true);
            try {
                db.open();
                load(db, date);
            } finally {
                db.closeOpenHelper();
            }
        }

        public MonthlyReport(PublisherDatabase db, ServiceDate date) {
            load(db, date);
        }

        public final void load(PublisherDatabase db, ServiceDate date) {
            this.date = date;
            String[] monthArgs = db.buildArgs(date, 1);
            Cursor cursor = db.rawQuery("SELECT IfNull(PioneerReport,0), Count(*), Sum(Placements), Sum(Video),"
                    + " Sum(Hours)*60+Sum(Minutes), Sum(ReturnVisits), Sum(BibleStudies), Sum(HoursLDC) FROM reports"
                    + " WHERE Year=? AND Month=? AND OtherCongregation=0 AND IfNull(ConstructionServant,0)=0"
                    + " AND IfNull(PioneerReport,0) IN (0,1,2) GROUP BY IfNull(PioneerReport,0)", monthArgs);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        int minutes = cursor.getInt(4);
                        extraHours += cursor.getInt(7);
                        switch (cursor.getInt(0)) {
                            case 0:
                                publisherReports = cursor.getInt(1);
                                publisherPlacements = cursor.getInt(2);
                                publisherVideos = cursor.getInt(3);
                                publisherHours = minutes / 60;
                                publisherCredit = minutes % 60;
                                publisherReturnVisits = cursor.getInt(5);
                                publisherStudies = cursor.getInt(6);
                                break;
                            case 1:
                                auxiliaryReports = cursor.getInt(1);
                                auxiliaryPlacements = cursor.getInt(2);
                                auxiliaryVideos = cursor.getInt(3);
                                auxiliaryHours = minutes / 60;
                                auxiliaryReturnVisits = cursor.getInt(5);
                                auxiliaryStudies = cursor.getInt(6);
                                break;
                            case 2:
                                regularReports = cursor.getInt(1);
                                regularPlacements = cursor.getInt(2);
                                regularVideos = cursor.getInt(3);
                                regularHours = minutes / 60;
                                regularReturnVisits = cursor.getInt(5);
                                regularStudies = cursor.getInt(6);
                                break;
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }

            adjustment = new MonthlyReport();
            adjustment.date = date;
            adjusted = adjustment.readAdjustments(db, date) != null;
            add(adjustment);

            activePublishers = db.countActivePublishers(date, 0);
        }

        /** Reads the month's adjustments into this report; returns their notes. */
        public final String readAdjustments(PublisherDatabase db, ServiceDate date) {
            Cursor cursor = db.queryAdjustments(date);
            try {
                if (cursor == null || !cursor.moveToFirst())
                    return null;
                publisherReports = getInt(cursor, "ReportCount");
                publisherPlacements = getInt(cursor, "Placements");
                publisherVideos = getInt(cursor, "Video");
                publisherHours = getInt(cursor, "Hours");
                publisherCredit = getInt(cursor, "Minutes");
                publisherReturnVisits = getInt(cursor, "ReturnVisits");
                publisherStudies = getInt(cursor, "BibleStudies");
                auxiliaryReports = getInt(cursor, "ReportCount" + AUX_SUFFIX);
                auxiliaryPlacements = getInt(cursor, "Placements" + AUX_SUFFIX);
                auxiliaryVideos = getInt(cursor, "Video" + AUX_SUFFIX);
                auxiliaryHours = getInt(cursor, "Hours" + AUX_SUFFIX);
                auxiliaryReturnVisits = getInt(cursor, "ReturnVisits" + AUX_SUFFIX);
                auxiliaryStudies = getInt(cursor, "BibleStudies" + AUX_SUFFIX);
                regularReports = getInt(cursor, "ReportCount" + PR_SUFFIX);
                regularPlacements = getInt(cursor, "Placements" + PR_SUFFIX);
                regularVideos = getInt(cursor, "Video" + PR_SUFFIX);
                regularHours = getInt(cursor, "Hours" + PR_SUFFIX);
                regularReturnVisits = getInt(cursor, "ReturnVisits" + PR_SUFFIX);
                regularStudies = getInt(cursor, "BibleStudies" + PR_SUFFIX);
                String notes = cursor.getString(cursor.getColumnIndex("Notes"));
                return notes == null ? "" : notes;
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }

        private static int getInt(Cursor cursor, String column) {
            return cursor.getInt(cursor.getColumnIndex(column));
        }

        /** Adds another report's figures; publishers' minutes over 60 become hours. */
        public final void add(MonthlyReport other) {
            publisherReports += other.publisherReports;
            publisherPlacements += other.publisherPlacements;
            publisherVideos += other.publisherVideos;
            int minutes = (publisherHours + other.publisherHours) * 60 + publisherCredit + other.publisherCredit;
            publisherHours = minutes / 60;
            publisherCredit = minutes % 60;
            publisherReturnVisits += other.publisherReturnVisits;
            publisherStudies += other.publisherStudies;
            auxiliaryReports += other.auxiliaryReports;
            auxiliaryPlacements += other.auxiliaryPlacements;
            auxiliaryVideos += other.auxiliaryVideos;
            auxiliaryHours += other.auxiliaryHours;
            auxiliaryReturnVisits += other.auxiliaryReturnVisits;
            auxiliaryStudies += other.auxiliaryStudies;
            regularReports += other.regularReports;
            regularPlacements += other.regularPlacements;
            regularVideos += other.regularVideos;
            regularHours += other.regularHours;
            regularReturnVisits += other.regularReturnVisits;
            regularStudies += other.regularStudies;
        }
    }

    /**
     * The totals of one kind of report over a period, as the report cards show them.
     */
    public static class ChartMode {
        public String label;
        /** The period option (as buildDateFilter) the totals cover. */
        public int index;
        public ServiceDate date;
        /** The publisher the totals belong to (0 for a congregation total). */
        public long publisherId;
        /** The pioneer type of the totals (-1 for a mix). */
        public int mode = -1;
        /** False for a kind of report that has no reporters in the congregation at all. */
        public boolean active = true;
        public int reportCount;
        public int placementsTotal;
        public int videosTotal;
        public DateUtils.Tally hours = toTally(0, 0);
        public int returnVisitCount;
        public int bibleStudies;
        public int milesTotal;
        public DateUtils.Tally hoursLdc = toTally(0, 0);
        /** Reports and minutes summed, to give the averages. */
        public int totalMinutes;
        public int ldcHours;

        public ChartMode(String label, ServiceDate date, int index) {
            this.label = label;
            this.date = date;
            this.index = index;
        }

        /** Averages per report, or null without reports. */
        public ReportSummary toAverages() {
            if (reportCount <= 0)
                return null;
            ReportSummary summary = new ReportSummary();
            float count = reportCount;
            summary.label = label;
            summary.placements = placementsTotal / count;
            summary.videos = videosTotal / count;
            summary.returnVisits = returnVisitCount / count;
            summary.bibleStudies = bibleStudies / count;
            summary.miles = milesTotal / count;
            summary.hours = toTally(Math.round(totalMinutes / count), reportCount);
            summary.ldcTotals = toTally(Math.round(ldcHours * 60 / count), ldcHours > 0 ? reportCount : 0);
            return summary;
        }

        /** Reads "Count(*), Sum(Placements), Sum(Video), minutes, Sum(ReturnVisits), Sum(BibleStudies), Sum(Miles), Sum(HoursLDC)". */
        final void read(Cursor cursor, int first) {
            reportCount = cursor.getInt(first);
            placementsTotal = cursor.getInt(first + 1);
            videosTotal = cursor.getInt(first + 2);
            totalMinutes = cursor.getInt(first + 3);
            returnVisitCount = cursor.getInt(first + 4);
            bibleStudies = cursor.getInt(first + 5);
            milesTotal = cursor.getInt(first + 6);
            ldcHours = cursor.getInt(first + 7);
            hours = toTally(totalMinutes, reportCount);
            hoursLdc = toTally(ldcHours * 60, ldcHours > 0 ? reportCount : 0);
        }
    }

    private static final String TOTALS_COLUMNS = "Count(*), Sum(reports.Placements), Sum(reports.Video),"
            + " Sum(reports.Hours*60+reports.Minutes), Sum(reports.ReturnVisits), Sum(reports.BibleStudies),"
            + " Sum(reports.Miles), Sum(reports.HoursLDC)";

    /** Averages of a ChartMode: per report, or per month for a single publisher. */
    public static class ReportSummary {
        public String label;
        public String note;
        public float placements;
        public float videos;
        public float returnVisits;
        public float bibleStudies;
        public float miles;
        public DateUtils.Tally hours;
        public DateUtils.Tally ldcTotals;
    }

    /**
     * The congregation's totals of a period by kind of report: publishers (type 0), auxiliary
     * (1), regular (2) and special pioneers (3), and deaf publishers of any type; with the total
     * of all, the active publishers, and the month's locked and adjusted state.
     */
    public static class ReportBundle {
        /** The caption of the card that shows the bundle. */
        public String title;
        public ChartMode publishers;
        public ChartMode pioneerAux;
        public ChartMode pioneerReg;
        public ChartMode pioneerSpe;
        public ChartMode deaf;
        public ChartMode total;
        public int count;
        public boolean locked;
        public boolean hasAdjustments;
        public MonthInfo s10;
    }

    private ChartMode loadTotals(String label, ServiceDate date, int option, long groupId, String condition) {
        ChartMode mode = new ChartMode(label, date, option);
        ArrayList<String> args = new ArrayList<String>();
        addAllStrings(args, buildArgs(date, option));
        StringBuilder sql = new StringBuilder("SELECT ").append(TOTALS_COLUMNS)
                .append(" FROM reports INNER JOIN publishers ON reports.idPublisher=publishers._id WHERE 1=1")
                .append(buildDateFilter("reports", date, option)).append(condition);
        if (groupId > 0) {
            sql.append(" AND publishers.idGroup=?");
            args.add(str(groupId));
        }
        Cursor cursor = rawQueryList(sql.toString(), args);
        try {
            if (cursor != null && cursor.moveToFirst())
                mode.read(cursor, 0);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return mode;
    }

    /**
     * The congregation (or group) totals of the period of the option. withSpecial keeps the
     * special pioneers in the total.
     */
    public ReportBundle loadBundle(ServiceDate date, int option, long groupId, boolean withSpecial) {
        final String counted = " AND reports.OtherCongregation=0 AND IfNull(reports.ConstructionServant,0)=0";
        ReportBundle bundle = new ReportBundle();
        bundle.publishers = loadTotals(context.getString(2131624654), date, option, groupId,
                counted + " AND IfNull(reports.PioneerReport,0)=0");
        bundle.pioneerAux = loadTotals(context.getString(2131624421), date, option, groupId,
                counted + " AND reports.PioneerReport=1");
        bundle.pioneerReg = loadTotals(context.getString(2131624424), date, option, groupId,
                counted + " AND reports.PioneerReport=2");
        bundle.pioneerSpe = loadTotals(context.getString(2131624426), date, option, groupId,
                " AND reports.OtherCongregation=0 AND reports.PioneerReport=3");
        bundle.deaf = loadTotals(context.getString(2131624436), date, option, groupId,
                counted + " AND publishers.Deaf=1");
        bundle.total = loadTotals(context.getString(2131624671), date, option, groupId,
                counted + (withSpecial ? " AND IfNull(reports.PioneerReport,0)>=0" : " AND IfNull(reports.PioneerReport,0) IN (0,1,2)"));
        bundle.pioneerSpe.active = intQuery("SELECT Count(*) FROM publishers WHERE Pioneer=3") > 0;
        bundle.deaf.active = intQuery("SELECT Count(*) FROM publishers WHERE Deaf=1") > 0;
        bundle.count = countActivePublishers(date, groupId);
        bundle.locked = isMonthLocked(date);
        bundle.hasAdjustments = isAdjusted(date);
        return bundle;
    }

    /** A publisher's pioneer goal over the period. */
    public static class GoalState {
        /** The pioneer type the goal is for (0 without a goal). */
        public int pioneer;
        public DateUtils.Tally target;
        public DateUtils.Tally dueHours;
        /** Months left in the period, this one included. */
        public int monthCount;
        /** Hours a month still needed, or null when none are left. */
        public DateUtils.Tally averageMonth;
        public DateUtils.Tally creditHours;
        /** Reported minus expected so far, or null without a goal. */
        public DateUtils.Tally balance;
        /** Percent of the target reached. */
        public int progress;
        /** The target in whole hours, in summary.total. */
        public final Summary summary = new Summary();

        public static class Summary {
            public long total;
        }

        public boolean hasGoal() {
            return target != null && !target.isEmpty();
        }
    }

    /** A publisher's totals, averages and goal for the period of the option. */
    public static class PeriodState {
        public long publisherId;
        public String fullName;
        public ChartMode total;
        public ReportSummary summary;
        public GoalState goal;
        /** The reported months, oldest first; entry i of entries is axisData i. */
        public List<ServiceDate> axisData = new ArrayList<ServiceDate>();
        /** Hours reported each month (minutes as a fraction of an hour). */
        public List<BarEntry> entries = new ArrayList<BarEntry>();
    }

    /**
     * A publisher's totals over the period of the option, the averages per reported month, and
     * the goal of the service year from the pioneer applications (Hours is the monthly goal).
     */
    public PeriodState loadReport(long publisherId, String fullName, ServiceDate date, int option) {
        PeriodState state = new PeriodState();
        state.publisherId = publisherId;
        state.fullName = fullName;
        ChartMode total = new ChartMode(fullName, date, option);
        total.publisherId = publisherId;
        Cursor cursor = rawQuery("SELECT " + TOTALS_COLUMNS + ", Max(IfNull(reports.PioneerReport,0)), Min(IfNull(reports.PioneerReport,0))"
                + " FROM reports WHERE " + buildPublisherIdClause("reports", date, option), buildArgsWithId(date, option, publisherId));
        try {
            if (cursor != null && cursor.moveToFirst()) {
                total.read(cursor, 0);
                if (total.reportCount > 0 && cursor.getInt(8) == cursor.getInt(9))
                    total.mode = cursor.getInt(8);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        state.total = total;
        Cursor months = rawQuery("SELECT Year, Month, Sum(Hours*60+Minutes) FROM reports WHERE "
                + buildPublisherIdClause("reports", date, option) + " GROUP BY Year, Month ORDER BY Year, Month",
                buildArgsWithId(date, option, publisherId));
        try {
            if (months != null && months.moveToFirst()) {
                do {
                    state.entries.add(new BarEntry(state.axisData.size(), months.getInt(2) / 60f));
                    state.axisData.add(new ServiceDate(months.getInt(0), months.getInt(1), 1));
                } while (months.moveToNext());
            }
        } finally {
            if (months != null)
                months.close();
        }
        state.summary = total.toAverages();
        if (state.summary != null)
            state.summary.note = fullName;

        GoalState goal = new GoalState();
        int serviceYear = date.getServiceYear();
        Cursor apps = rawQuery("SELECT Count(*), Sum(IfNull(Hours,0))*60, Max(Pioneer) FROM applications WHERE idPublisher=? AND "
                + serviceYearOf("applications") + "=CAST(? AS INTEGER)", new String[]{str(publisherId), String.valueOf(serviceYear)});
        try {
            if (apps != null && apps.moveToFirst() && apps.getInt(0) > 0) {
                int targetMinutes = apps.getInt(1);
                goal.pioneer = apps.getInt(2);
                goal.target = toTally(targetMinutes, apps.getInt(0));
                goal.summary.total = targetMinutes / 60;
                ServiceDate start = new ServiceDate(serviceYear, Calendar.SEPTEMBER, 1);
                DateUtils.Tally done = sumMinutesForQuery(buildPublisherIdClause("reports", start, 5),
                        buildArgsWithId(start, 5, publisherId), start);
                int doneMinutes = done.hours * 60 + done.minutes;
                int ldcMinutes = sumLdcMinutes(publisherId, start);
                goal.creditHours = toTally(ldcMinutes, 0);
                int due = Math.max(targetMinutes - doneMinutes - ldcMinutes, 0);
                goal.dueHours = toTally(due, 0);
                ServiceDate today = DateUtils.today();
                int monthsLeft = today.getServiceYear() == serviceYear ? 12 - ((today.month + 4) % 12) : 0;
                goal.monthCount = monthsLeft;
                goal.averageMonth = monthsLeft > 0 && due > 0 ? toTally(due / monthsLeft, 0) : null;
                int monthsPassed = 12 - monthsLeft;
                goal.balance = toTally(doneMinutes + ldcMinutes - targetMinutes * monthsPassed / 12, 0);
                goal.progress = targetMinutes > 0 ? Math.min(100, (doneMinutes + ldcMinutes) * 100 / targetMinutes) : 0;
            }
        } finally {
            if (apps != null)
                apps.close();
        }
        state.goal = goal;
        return state;
    }

    /** The S-10 figures of a service year for a group (0 for the congregation). */
    public static class MonthInfo {
        public ServiceDate monthDate;
        public int serviceYear;
        /** Average attendance of the weekend and the midweek meeting, or null without meetings. */
        public Integer weekEnd;
        public Integer midWeek;
        public int publishersActive;
        public int publishersInactive;
        public int publishersReactivated;
        public int publishersDeaf;
        public int publishersBlind;
        /** Active publishers with and without a baptism date. */
        public Integer baptized;
        public Integer unbaptized;
        /** Filled in by the territories app, when it answers. */
        public Integer territoriesTotal;
        public Integer territoriesNotWorked;
        /** Average number of reporting publishers a month. */
        public float averagePublishers;
        public int auxPioneers;
        public int regPioneers;
        public int specialPioneers;
        /** No publisher or report field marks a missionary, so this stays 0. */
        public int missionaries;
        /** Hours the service year's auxiliary pioneer applications require (their Hours summed). */
        public int requiredHours;

        public String getRequired() {
            return String.valueOf(requiredHours);
        }
    }

    /** The congregation totals of the period with the S-10 figures of its service year. */
    public static class ChartData2 {
        public ReportBundle total;
        public MonthInfo s10;
        /** Average number of reports a month in the period. */
        public float average;
        public ReportSummary monthlyAverages;
        /** The months of the period that have reports; entry i of each series is month i. */
        public List<ServiceDate> dates = new ArrayList<ServiceDate>();
        /**
         * Average hours a report of the publishers and of the regular pioneers each month. Each
         * entry's data is the publisher list option a tap on it opens: 13 publishers, 14
         * auxiliary and 15 regular pioneers.
         */
        public List<BarEntry> publisherBars = new ArrayList<BarEntry>();
        public List<BarEntry> pioneerBars = new ArrayList<BarEntry>();
        /** Average hours a report of the auxiliary pioneers each month. */
        public List<Entry> averageLine = new ArrayList<Entry>();
    }

    public ChartData2 loadMonthReport(ServiceDate date, int option, long groupId) {
        ChartData2 data = new ChartData2();
        data.total = loadBundle(date, option, groupId, true);
        int months = Math.max(intQuery("SELECT Count(DISTINCT Year*12+Month) FROM reports WHERE 1=1"
                + buildDateFilter("reports", date, option), buildArgs(date, option)), 1);
        data.average = data.total.total.reportCount / (float) months;
        data.monthlyAverages = data.total.total.toAverages();
        data.s10 = loadServiceYearInfo(date, groupId);
        data.total.s10 = data.s10;
        ArrayList<String> args = new ArrayList<String>();
        addAllStrings(args, buildArgs(date, option));
        String groupFilter = "";
        if (groupId > 0) {
            groupFilter = " AND publishers.idGroup=?";
            args.add(str(groupId));
        }
        Cursor cursor = rawQueryList("SELECT reports.Year, reports.Month, IfNull(reports.PioneerReport,0), Count(*),"
                + " Sum(reports.Hours*60+reports.Minutes) FROM reports INNER JOIN publishers ON reports.idPublisher=publishers._id"
                + " WHERE reports.OtherCongregation=0 AND IfNull(reports.PioneerReport,0) IN (0,1,2)"
                + buildDateFilter("reports", date, option) + groupFilter
                + " GROUP BY reports.Year, reports.Month, IfNull(reports.PioneerReport,0) ORDER BY reports.Year, reports.Month", args);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    ServiceDate month = new ServiceDate(cursor.getInt(0), cursor.getInt(1), 1);
                    if (data.dates.isEmpty() || !data.dates.get(data.dates.size() - 1).isSameMonth(month))
                        data.dates.add(month);
                    float x = data.dates.size() - 1;
                    float hours = cursor.getInt(4) / 60f / cursor.getInt(3);
                    switch (cursor.getInt(2)) {
                        case 0:
                            data.publisherBars.add(new BarEntry(x, hours, 13));
                            break;
                        case 1:
                            data.averageLine.add(new Entry(x, hours, 14));
                            break;
                        case 2:
                            data.pioneerBars.add(new BarEntry(x, hours, 15));
                            break;
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return data;
    }

    /** Reactivated: a report after six or more months without a report. */
    private static final String REACTIVATED = " AND NOT EXISTS (SELECT 1 FROM reports p WHERE p.idPublisher=reports.idPublisher"
            + " AND (p.Year*12+p.Month) BETWEEN (reports.Year*12+reports.Month-6) AND (reports.Year*12+reports.Month-1))"
            + " AND EXISTS (SELECT 1 FROM reports p WHERE p.idPublisher=reports.idPublisher"
            + " AND (p.Year*12+p.Month) < (reports.Year*12+reports.Month-6))";

    /** The S-10 figures of the service year of date. */
    public MonthInfo loadServiceYearInfo(ServiceDate date, long groupId) {
        MonthInfo info = new MonthInfo();
        info.monthDate = date;
        int serviceYear = info.serviceYear = date.getServiceYear();
        String groupFilter = groupId > 0 ? " AND publishers.idGroup=?" : "";
        String[] groupArgs = groupId > 0 ? new String[]{str(groupId)} : new String[0];
        String[] yearArgs = concatArrays(new String[]{String.valueOf(serviceYear)}, groupArgs);
        info.publishersActive = intQuery("SELECT Count(*) FROM publishers WHERE IfNull(Disabled,0)=0 AND Irregular<6" + groupFilter, groupArgs);
        info.publishersInactive = intQuery("SELECT Count(*) FROM publishers WHERE Irregular>=6" + groupFilter, groupArgs);
        info.publishersDeaf = intQuery("SELECT Count(*) FROM publishers WHERE Deaf=1 AND IfNull(Disabled,0)=0" + groupFilter, groupArgs);
        info.publishersBlind = intQuery("SELECT Count(*) FROM publishers WHERE Blind=1 AND IfNull(Disabled,0)=0" + groupFilter, groupArgs);
        info.baptized = intQuery("SELECT Count(*) FROM publishers WHERE IfNull(Disabled,0)=0 AND Irregular<6 AND YearBapt>1870" + groupFilter, groupArgs);
        info.unbaptized = info.publishersActive - info.baptized;
        String yearReports = " FROM reports INNER JOIN publishers ON reports.idPublisher=publishers._id WHERE "
                + serviceYearOf("reports") + "=CAST(? AS INTEGER) AND reports.OtherCongregation=0" + groupFilter;
        int months = Math.max(intQuery("SELECT Count(DISTINCT reports.Year*12+reports.Month)" + yearReports, yearArgs), 1);
        info.averagePublishers = intQuery("SELECT Count(*)" + yearReports, yearArgs) / (float) months;
        info.auxPioneers = intQuery("SELECT Count(DISTINCT reports.idPublisher)" + yearReports + " AND reports.PioneerReport=1", yearArgs);
        info.regPioneers = intQuery("SELECT Count(DISTINCT reports.idPublisher)" + yearReports + " AND reports.PioneerReport=2", yearArgs);
        info.specialPioneers = intQuery("SELECT Count(DISTINCT reports.idPublisher)" + yearReports + " AND reports.PioneerReport=3", yearArgs);
        info.requiredHours = intQuery("SELECT Sum(applications.Hours) FROM applications INNER JOIN publishers ON applications.idPublisher=publishers._id"
                + " WHERE " + serviceYearOf("applications") + "=CAST(? AS INTEGER)" + groupFilter, yearArgs);
        info.publishersReactivated = intQuery("SELECT Count(DISTINCT reports.idPublisher)" + yearReports + REACTIVATED, yearArgs);
        ServiceDate start = new ServiceDate(serviceYear, Calendar.SEPTEMBER, 1);
        ChartData meetings = buildSummary(new ChartDataSet((int) groupId, "", ""), start, 5);
        info.midWeek = meetings.hours.averageHours();
        info.weekEnd = meetings.minutes.averageHours();
        return info;
    }

    //endregion

    //region Attendance

    /** 1 for a weekend meeting (Saturday or Sunday), 0 for a midweek one. */
    public static int getCategory(ServiceDate date) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(date.year, date.month, date.day);
        int weekday = calendar.get(Calendar.DAY_OF_WEEK);
        return weekday == Calendar.SATURDAY || weekday == Calendar.SUNDAY ? 1 : 0;
    }

    public ContentValues getAttendanceValues(ServiceDate date, int attendance, Integer attendance2, String notes) {
        ContentValues values = new ContentValues();
        values.put("Year", date.year);
        values.put("Month", date.month);
        values.put("Day", date.day);
        values.put("Meeting", getCategory(date));
        values.put("Attendance", attendance);
        values.put("Attendance2", attendance2);
        values.put("Notes", trimOrNull(notes));
        return values;
    }

    /** True when no other attendance of the group is stored for the date. */
    public boolean validateAttendanceDate(ServiceDate date, ChartDataSet group, long id) {
        return intQuery("SELECT Count(*) FROM attendance WHERE Year=? AND Month=? AND Day=? AND IfNull(idGroup,0)=CAST(? AS INTEGER) AND _id<>?",
                String.valueOf(date.year), String.valueOf(date.month), String.valueOf(date.day),
                String.valueOf(group.id), str(id)) == 0;
    }

    /** Saves an imported attendance: the group's entry of the date is replaced. */
    public boolean saveAttendance(long groupId, ServiceDate date, int attendance, Integer attendance2, String notes) {
        deleteRows("attendance", "Year=? AND Month=? AND Day=? AND IfNull(idGroup,0)=CAST(? AS INTEGER)",
                concatArrays(argsThree(date), new String[]{str(groupId)}));
        ContentValues values = getAttendanceValues(date, attendance, attendance2, notes);
        values.put("idGroup", groupId);
        return insertRow("attendance", values) != -1;
    }

    /** An attendance row by id with its group's name in GroupDesc, on its first row. */
    public Cursor queryAttendanceByGroup(long id) {
        Cursor cursor = rawQuery("SELECT attendance.*, publishers_groups.Name AS GroupDesc FROM attendance"
                + " LEFT OUTER JOIN publishers_groups ON attendance.idGroup=publishers_groups._id WHERE attendance._id=?",
                new String[]{str(id)});
        if (cursor != null)
            cursor.moveToFirst();
        return cursor;
    }

    /**
     * The attendance entries of the group (id 0: the congregation's own meetings, -2: every
     * group) in the period of the option, by date.
     */
    public Cursor queryAttendanceList(ChartDataSet group, ServiceDate date, int option, boolean ascending, boolean withGroup) {
        ArrayList<String> args = new ArrayList<String>();
        String order = ascending ? "" : " DESC";
        // The lists of the screen and the sheet: entries of a month by meeting, else monthly totals
        if (withGroup && option != 1)
            return queryAttendanceMonths(group, date, option, order);
        StringBuilder sql = new StringBuilder("SELECT attendance.*");
        if (withGroup)
            sql.append(", publishers_groups.Name AS GroupDesc, attendance.Day AS DayofWeek");
        sql.append(" FROM attendance");
        if (withGroup)
            sql.append(" LEFT OUTER JOIN publishers_groups ON attendance.idGroup=publishers_groups._id");
        sql.append(" WHERE 1=1").append(buildDateFilter("attendance", date, option));
        addAllStrings(args, buildArgs(date, option));
        if (group != null && group.id != -2) {
            sql.append(" AND IfNull(attendance.idGroup,0)=CAST(? AS INTEGER)");
            args.add(String.valueOf(group.id));
        }
        sql.append(withGroup ? " ORDER BY attendance.Meeting, attendance.Year" : " ORDER BY attendance.Year").append(order)
                .append(", attendance.Month").append(order).append(", attendance.Day").append(order);
        return rawQueryList(sql.toString(), args);
    }

    /** The group's meetings, attendance and averages a month, midweek and weekend apart. */
    private Cursor queryAttendanceMonths(ChartDataSet group, ServiceDate date, int option, String order) {
        ArrayList<String> args = new ArrayList<String>();
        StringBuilder sql = new StringBuilder("SELECT Min(_id) AS _id, Year, Month")
                .append(meetingTotals(0, "MidWeek")).append(meetingTotals(1, "WeekEnd"))
                .append(" FROM attendance WHERE 1=1").append(buildDateFilter("attendance", date, option));
        addAllStrings(args, buildArgs(date, option));
        if (group != null && group.id != -2) {
            sql.append(" AND IfNull(idGroup,0)=CAST(? AS INTEGER)");
            args.add(String.valueOf(group.id));
        }
        sql.append(" GROUP BY Year, Month ORDER BY Year").append(order).append(", Month").append(order);
        return rawQueryList(sql.toString(), args);
    }

    private static String meetingTotals(int meeting, String suffix) {
        String of = "(CASE WHEN Meeting=" + meeting + " THEN ";
        String meetings = "Sum(Meeting=" + meeting + ")";
        return ", " + meetings + " AS Meetings" + suffix
                + ", IfNull(Sum" + of + "Attendance END),0) AS Attendance" + suffix
                + ", IfNull(CAST(Round(Sum" + of + "Attendance END)*1.0/" + meetings + ") AS INTEGER),0) AS Average" + suffix
                + ", IfNull(Sum" + of + "Attendance2 END),0) AS Attendance2" + suffix
                + ", IfNull(CAST(Round(Sum" + of + "Attendance2 END)*1.0/" + meetings + ") AS INTEGER),0) AS Average2" + suffix;
    }

    /**
     * The sheet's list: for the month's entries (option 1), queryAttendanceList's rows with each
     * meeting's section started by a copy of its first row whose _id is 0.
     */
    public Cursor queryAttendanceSections(ChartDataSet group, ServiceDate date, int option, boolean ascending) {
        Cursor cursor = queryAttendanceList(group, date, option, ascending, true);
        if (option != 1 || cursor == null)
            return cursor;
        MatrixCursor sections = new MatrixCursor(cursor.getColumnNames());
        try {
            int id = cursor.getColumnIndex("_id"), meeting = cursor.getColumnIndex("Meeting");
            for (int last = -1; cursor.moveToNext(); last = cursor.getInt(meeting)) {
                Object[] row = new Object[cursor.getColumnCount()];
                for (int i = 0; i < row.length; i++)
                    row[i] = cursor.getType(i) == Cursor.FIELD_TYPE_STRING ? cursor.getString(i) : cursor.isNull(i) ? null : cursor.getLong(i);
                if (cursor.getInt(meeting) != last) {
                    Object[] header = row.clone();
                    header[id] = 0;
                    sections.addRow(header);
                }
                sections.addRow(row);
            }
        } finally {
            cursor.close();
        }
        return sections;
    }

    /**
     * Meeting, Year, Month, Day, Attendance and Attendance2 of the group's entries (every group
     * for id -2) in the service years from startYear to endYear, by date.
     */
    public Cursor queryMeetingAttendance(ChartDataSet group, int startYear, int endYear) {
        ArrayList<String> args = new ArrayList<String>();
        args.add(String.valueOf(startYear));
        args.add(String.valueOf(endYear));
        StringBuilder sql = new StringBuilder("SELECT Meeting, Year, Month, Day, Attendance, Attendance2 FROM attendance WHERE ")
                .append(serviceYearOf("attendance")).append(" BETWEEN CAST(? AS INTEGER) AND CAST(? AS INTEGER)");
        if (group != null && group.id != -2) {
            sql.append(" AND IfNull(idGroup,0)=CAST(? AS INTEGER)");
            args.add(String.valueOf(group.id));
        }
        sql.append(" ORDER BY Year, Month, Day");
        return rawQueryList(sql.toString(), args);
    }

    /**
     * Attendance of one kind of meeting: per week slot (hours: attendance, minutes: second
     * attendance) and the number of meetings.
     */
    public static class ReportTotals {
        public Integer[] hours = new Integer[7];
        public Integer[] minutes = new Integer[7];
        public int count;

        public int sumHours() {
            int sum = 0;
            for (Integer value : hours)
                if (value != null)
                    sum += value;
            return sum;
        }

        public int sumMinutes() {
            int sum = 0;
            for (Integer value : minutes)
                if (value != null)
                    sum += value;
            return sum;
        }

        /** Rounded average attendance a meeting, or null without meetings. */
        public Integer averageHours() {
            return count > 0 ? Math.round(sumHours() / (float) count) : null;
        }

        public Integer averageMinutes() {
            return count > 0 ? Math.round(sumMinutes() / (float) count) : null;
        }

        final void add(int slot, int attendance, Integer attendance2) {
            hours[slot] = (hours[slot] == null ? 0 : hours[slot]) + attendance;
            if (attendance2 != null)
                minutes[slot] = (minutes[slot] == null ? 0 : minutes[slot]) + attendance2;
            count++;
        }
    }

    /** A group's attendance over a period: midweek meetings in hours, weekend ones in minutes. */
    public static class ChartData {
        public ChartDataSet chart;
        public ServiceDate date;
        /** The period option the totals cover. */
        public int attendance;
        public ReportTotals hours = new ReportTotals();
        public ReportTotals minutes = new ReportTotals();
        /** The period, and the meeting dates in it; each entry carries its meeting date. */
        public ServiceDate period;
        public List<ServiceDate> days = new ArrayList<ServiceDate>();
        public List<BarEntry> midweekEntries = new ArrayList<BarEntry>();
        public List<BarEntry> weekendEntries = new ArrayList<BarEntry>();
    }

    /** Totals of the group's meetings in the period of the option. */
    public ChartData buildSummary(ChartDataSet group, ServiceDate date, int option) {
        ChartData data = new ChartData();
        data.chart = group;
        data.date = date;
        data.attendance = option;
        data.period = date;
        Cursor cursor = queryAttendanceList(group, date, option, true, false);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                int meeting = cursor.getColumnIndex("Meeting");
                int day = cursor.getColumnIndex("Day");
                int attendance = cursor.getColumnIndex("Attendance");
                int attendance2 = cursor.getColumnIndex("Attendance2");
                int year = cursor.getColumnIndex("Year");
                int month = cursor.getColumnIndex("Month");
                do {
                    boolean midweek = cursor.getInt(meeting) == 0;
                    ReportTotals totals = midweek ? data.hours : data.minutes;
                    int slot = DateUtils.getWeekIndex(cursor.getInt(year), cursor.getInt(month), cursor.getInt(day));
                    totals.add(slot, cursor.getInt(attendance), cursor.isNull(attendance2) ? null : cursor.getInt(attendance2));
                    ServiceDate meetingDate = new ServiceDate(cursor.getInt(year), cursor.getInt(month), cursor.getInt(day));
                    BarEntry entry = new BarEntry(data.days.size(), cursor.getInt(attendance), meetingDate);
                    (midweek ? data.midweekEntries : data.weekendEntries).add(entry);
                    data.days.add(meetingDate);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return data;
    }

    //endregion
}
