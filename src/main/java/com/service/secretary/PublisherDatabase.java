package com.service.secretary;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.db.DbAdapter;

public class PublisherDatabase extends DbAdapter {
    public PublisherDatabase(Context context, boolean noPrefs) {
        super(context, noPrefs);
    }
    public boolean openDb() { return true; }
    public boolean isReady() { return true; }
    public void onShortcutsFull() {}
    public void onBackupStateChanged(boolean b) {}
    public void onCreateDatabase(SQLiteDatabase db) {}
    public static class ActivityWindow {}
    public static class AttendanceData {}
    public static class AverageData {}
    public static class ChartData {}
    public static class ChartData2 {}
    public static class ChartMode {}
    public static class GoalData {}
    public static class GoalState {}
    public static class MonthInfo {}
    public static class MonthlyReport {}
    public static class PeriodState {}
    public static class ReportBundle {}
    public static class ReportGroups {}
    public static class ReportSummary {}
    public static class ReportTotals {}
    public static class Summary {}
}
