package com.service.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as the app stores them: year, month counted from 0 like Calendar, and day. A service year
 * starts in September (month 8) and is named here by the calendar year it starts in.
 */
public final class DateUtils {

    /**
     * Year of an empty date. The database keeps 1870-01-01 for "no date", and any year up to
     * 1870 reads as empty.
     */
    private static final int EMPTY_YEAR = 1870;

    private DateUtils() {
    }

    /**
     * Period types the titles and the next/previous moves understand. Any other type works
     * month by month.
     */
    private static final int PERIOD_DAY = 0;
    private static final int PERIOD_YEAR = 4;
    private static final int PERIOD_SERVICE_YEAR = 5;
    private static final int PERIOD_WEEK = 6;

    public static class ServiceDate {
        public int year;
        public int month;
        public int day;

        /**
         * An empty date.
         */
        public ServiceDate() {
            this(EMPTY_YEAR, 0, 1);
        }

        public ServiceDate(int year, int month, int day) {
            this.year = year;
            this.month = month;
            this.day = day;
        }

        public ServiceDate(Date date) {
            this(date.getTime());
        }

        public ServiceDate(long millis) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(millis);
            set(calendar);
        }

        /**
         * Reads "Year" + prefix, "Month" + prefix and "Day" + prefix. Missing keys give an empty
         * date, and day 0 of a real year reads as the 1st.
         */
        public ServiceDate(Bundle bundle, String prefix) {
            this();
            if (bundle != null && bundle.getInt("Year".concat(prefix)) > EMPTY_YEAR) {
                year = bundle.getInt("Year".concat(prefix));
                month = bundle.getInt("Month".concat(prefix));
                day = Math.max(bundle.getInt("Day".concat(prefix)), 1);
            }
        }

        /**
         * Parses three numbers in the order of the date format setting. Text starting with a
         * four-digit year, like the contacts' "1990-5-7", is read as year-month-day. Text that
         * does not parse gives an empty date.
         */
        public ServiceDate(String text, Context context) {
            this();
            String digits = text == null ? "" : text.replaceAll("^\\D+", "");
            String[] fields = digits.split("\\D+");
            if (fields.length != 3 || fields[0].length() > 4 || fields[1].length() > 2 || fields[2].length() > 4) {
                return;
            }
            char[] order = fields[0].length() == 4 ? new char[]{'y', 'M', 'd'} : getDateFormatOrder(context);
            int y = -1, m = -1, d = -1;
            for (int i = 0; i < 3 && i < order.length; i++) {
                int value = Integer.parseInt(fields[i]);
                if (order[i] == 'y') {
                    y = value;
                } else if (order[i] == 'M') {
                    m = value - 1;
                } else if (order[i] == 'd') {
                    d = value;
                }
            }
            if (y >= 0 && y < 100) {
                // Two-digit years belong to this century unless that lies in the future.
                y += 2000;
                if (y > Calendar.getInstance().get(Calendar.YEAR)) {
                    y -= 100;
                }
            }
            if (y <= EMPTY_YEAR || m < 0 || m > 11 || d < 1) {
                return;
            }
            Calendar calendar = Calendar.getInstance();
            calendar.clear();
            calendar.set(y, m, 1);
            if (d > calendar.getActualMaximum(Calendar.DAY_OF_MONTH)) {
                return;
            }
            year = y;
            month = m;
            day = d;
        }

        private void set(Calendar calendar) {
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH);
            day = calendar.get(Calendar.DAY_OF_MONTH);
        }

        public ServiceDate copy() {
            return new ServiceDate(year, month, day);
        }

        public boolean isEmpty() {
            return year <= EMPTY_YEAR;
        }

        public void setDay(int day) {
            this.day = day;
        }

        public Calendar toCalendar() {
            Calendar calendar = Calendar.getInstance();
            calendar.clear();
            calendar.set(year, month, day);
            return calendar;
        }

        private void add(int field, int amount) {
            Calendar calendar = toCalendar();
            calendar.add(field, amount);
            set(calendar);
        }

        public void addDays(int days) {
            add(Calendar.DAY_OF_MONTH, days);
        }

        /**
         * A day past the end of the new month becomes its last day: January 31 plus one month
         * gives February 28 or 29.
         */
        public void addMonths(int months) {
            add(Calendar.MONTH, months);
        }

        public void addYears(int years) {
            add(Calendar.YEAR, years);
        }

        /**
         * The calendar year the service year starts in: September to December give their own
         * year, January to August the year before.
         */
        public int getServiceYear() {
            return month >= Calendar.SEPTEMBER ? year : year - 1;
        }

        public int getYear() {
            return getServiceYear();
        }

        public int monthIndex() {
            return getServiceYear();
        }

        public boolean isSameMonth(ServiceDate other) {
            return year == other.year && month == other.month;
        }

        public boolean isSameDate(ServiceDate other) {
            return isSameMonth(other) && day == other.day;
        }

        public boolean isSameAs(ServiceDate other) {
            return isSameDate(other);
        }

        public boolean isEqual(ServiceDate other) {
            return isSameDate(other);
        }

        public boolean isAfter(ServiceDate other) {
            if (year != other.year) {
                return year > other.year;
            }
            if (month != other.month) {
                return month > other.month;
            }
            return day > other.day;
        }

        // Bundle and intent: "Year" + prefix, "Month" + prefix, "Day" + prefix

        public void save(Bundle bundle, String prefix) {
            bundle.putInt("Year".concat(prefix), year);
            bundle.putInt("Month".concat(prefix), month);
            bundle.putInt("Day".concat(prefix), day);
        }

        public void saveState(Bundle bundle, String prefix) {
            save(bundle, prefix);
        }

        public void saveTo(Bundle bundle, String prefix) {
            save(bundle, prefix);
        }

        public void saveToBundle(Bundle bundle, String prefix) {
            save(bundle, prefix);
        }

        public void putToBundle(Bundle bundle, String prefix) {
            save(bundle, prefix);
        }

        public void writeToBundle(Bundle bundle, String prefix) {
            save(bundle, prefix);
        }

        /**
         * Puts the date into the intent's extras without a prefix.
         */
        public void putExtras(Intent intent) {
            intent.putExtra("Year", year);
            intent.putExtra("Month", month);
            intent.putExtra("Day", day);
        }

        public void putTo(Intent intent) {
            putExtras(intent);
        }

        public void putInto(Intent intent) {
            putExtras(intent);
        }

        public void writeTo(Intent intent) {
            putExtras(intent);
        }

        // Text

        /**
         * The full date in the order of the date format setting, fields split by "/", for example
         * "25/12/2024". An empty date gives "".
         */
        public String toDisplayString(Context context) {
            if (isEmpty()) {
                return "";
            }
            StringBuilder text = new StringBuilder();
            for (char field : getDateFormatOrder(context)) {
                if (text.length() > 0) {
                    text.append('/');
                }
                if (field == 'y') {
                    text.append(String.format(Locale.ROOT, "%04d", year));
                } else if (field == 'M') {
                    text.append(String.format(Locale.ROOT, "%02d", month + 1));
                } else {
                    text.append(String.format(Locale.ROOT, "%02d", day));
                }
            }
            return text.toString();
        }

        public String format(Context context) {
            return toDisplayString(context);
        }

        /**
         * Month name and year, for example "March 2024". An empty date gives "".
         */
        public String toMonthString(Context context) {
            return isEmpty() ? "" : formatMonthYear(context, month, year);
        }

        public String getDisplayName(Context context) {
            return toMonthString(context);
        }

        public String getTitle(Context context) {
            return toMonthString(context);
        }

        public String getDescription(Context context) {
            return toMonthString(context);
        }

        public String buildDisplayName(Context context) {
            return toMonthString(context);
        }

        public String formatDisplay(Context context) {
            return toMonthString(context);
        }

        /**
         * The service year as "2023-2024".
         */
        public String format() {
            return formatServiceYear(getServiceYear());
        }

        public String getTitle() {
            return format();
        }

        public String getDefaultTitle() {
            return format();
        }

        /**
         * Year and month with the separator, for example "2024-03" for March 2024.
         */
        public String toKey(String separator) {
            return String.valueOf(year).concat(separator).concat(String.format(Locale.ROOT, "%02d", month + 1));
        }

        public String format(String separator) {
            return toKey(separator);
        }

        public String getSubject() {
            return toKey("-");
        }
    }

    /**
     * A time in hours and minutes, kept normalised: 150 minutes become 2 hours 30, and negative
     * times keep the sign on both fields. count tells how many entries were summed into it.
     */
    public static class Tally {
        public int hours;
        public int minutes;
        private int count;

        /**
         * extraMinutes are added to the time.
         */
        public Tally(int hours, int minutes, int count, int extraMinutes) {
            setTotal(hours * 60 + minutes + extraMinutes);
            this.count = count;
        }

        /**
         * Reads "2:30", or decimal hours such as "2.5" or "2,5". Text that does not parse gives
         * zero.
         */
        public Tally(Context context, String text) {
            int total = 0;
            String value = text == null ? "" : text.trim();
            try {
                int colon = value.indexOf(':');
                if (colon >= 0) {
                    int h = colon == 0 ? 0 : Integer.parseInt(value.substring(0, colon).trim());
                    int m = Integer.parseInt(value.substring(colon + 1).trim());
                    total = h * 60 + (h < 0 || value.startsWith("-") ? -m : m);
                } else if (value.length() > 0) {
                    total = Math.round(Float.parseFloat(value.replace(',', '.')) * 60);
                }
            } catch (NumberFormatException e) {
                total = 0;
            }
            setTotal(total);
        }

        private void setTotal(int total) {
            hours = total / 60;
            minutes = total % 60;
        }

        public boolean isZero() {
            return hours == 0 && minutes == 0;
        }

        public int getCount() {
            return count;
        }

        /**
         * Nothing tallied: no entries and no time.
         */
        public boolean isEmpty() {
            return count == 0 && isZero();
        }

        public boolean isNegative() {
            return hours < 0 || minutes < 0;
        }

        /**
         * "2:30"; whole hours give just "2" unless withMinutes is set, then "2:00".
         */
        public String format(Context context, boolean withMinutes) {
            String sign = isNegative() ? "-" : "";
            int h = Math.abs(hours);
            int m = Math.abs(minutes);
            if (m == 0 && !withMinutes) {
                return sign + h;
            }
            return sign + h + ":" + String.format(Locale.ROOT, "%02d", m);
        }

        public String format(Context context) {
            return format(context, false);
        }

        public String formatLabeled(Context context, boolean withMinutes) {
            return format(context, withMinutes);
        }

        public String toText(Context context) {
            return format(context, true);
        }
    }

    /**
     * A tapped chart point: the day it stands for and the data set or mode it belongs to.
     */
    public static class DayReport {
        public final ServiceDate date;
        public final int mode;

        public DayReport(ServiceDate date, int mode) {
            this.date = date;
            this.mode = mode;
        }
    }

    // Now

    public static ServiceDate today() {
        return new ServiceDate(System.currentTimeMillis());
    }

    public static ServiceDate currentDate() {
        return today();
    }

    public static ServiceDate getToday() {
        return today();
    }

    /**
     * The first day of the current month.
     */
    public static ServiceDate currentMonth() {
        ServiceDate date = today();
        date.day = 1;
        return date;
    }

    /**
     * Seconds since 1970.
     */
    public static long now() {
        return System.currentTimeMillis() / 1000;
    }

    public static long currentDay() {
        return now();
    }

    public static long nowMillis() {
        return System.currentTimeMillis();
    }

    // Moving by period

    /**
     * Moves the date itself one period forward and returns it.
     */
    public static ServiceDate next(ServiceDate date, int periodType) {
        return move(date, periodType, 1);
    }

    public static ServiceDate previous(ServiceDate date, int periodType) {
        return move(date, periodType, -1);
    }

    public static ServiceDate shiftForward(ServiceDate date, int periodType) {
        return next(date, periodType);
    }

    public static ServiceDate shiftBack(ServiceDate date, int periodType) {
        return previous(date, periodType);
    }

    private static ServiceDate move(ServiceDate date, int periodType, int step) {
        switch (periodType) {
            case PERIOD_DAY:
                date.addDays(step);
                break;
            case PERIOD_WEEK:
                date.addDays(7 * step);
                break;
            case PERIOD_YEAR:
            case PERIOD_SERVICE_YEAR:
                date.addYears(step);
                break;
            default:
                date.addMonths(step);
                break;
        }
        return date;
    }

    /**
     * Week of the month from 1: days 1 to 7 give 1, days 29 to 31 give 5.
     */
    public static int weekday(int year, int month, int day) {
        return (Math.max(day, 1) - 1) / 7 + 1;
    }

    public static int getWeekIndex(int year, int month, int day) {
        return weekday(year, month, day);
    }

    // Names and titles

    /**
     * The month's name on its own, capitalised, in the default language.
     */
    public static String getMonthName(Context context, int month) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2000, month, 1);
        String name = new SimpleDateFormat("LLLL", Locale.getDefault()).format(calendar.getTime());
        return name.isEmpty() ? name : name.substring(0, 1).toUpperCase(Locale.getDefault()).concat(name.substring(1));
    }

    public static String monthName(Context context, int month) {
        return getMonthName(context, month);
    }

    public static String formatMonthYear(Context context, int month, int year) {
        return getMonthName(context, month).concat(" ").concat(String.valueOf(year));
    }

    public static String formatMonth(Context context, int month, int year) {
        return formatMonthYear(context, month, year);
    }

    public static String getMonthText(Context context, ServiceDate date, boolean withYear) {
        return withYear ? date.toMonthString(context) : getMonthName(context, date.month);
    }

    /**
     * Month and year with monthOnly set, the full date otherwise.
     */
    public static String formatDate(Context context, ServiceDate date, boolean monthOnly) {
        return monthOnly ? date.toMonthString(context) : date.toDisplayString(context);
    }

    /**
     * A service year named by its start year: 2023 gives "2023-2024".
     */
    private static String formatServiceYear(int serviceYear) {
        return String.valueOf(serviceYear).concat("-").concat(String.valueOf(serviceYear + 1));
    }

    /** The month's name with its year, as January is labelled where the calendar year changes. */
    public static String getTotalsLabel(Context context, int month, int year) {
        return formatMonthYear(context, month, year);
    }

    /**
     * Service years give "2023-2024", years the year, days and weeks the full date, and every
     * other period its month and year.
     */
    public static String getTitle(Context context, ServiceDate date, int periodType) {
        switch (periodType) {
            case PERIOD_SERVICE_YEAR:
                return date.format();
            case PERIOD_YEAR:
                return String.valueOf(date.year);
            case PERIOD_DAY:
            case PERIOD_WEEK:
                return date.toDisplayString(context);
            default:
                return date.toMonthString(context);
        }
    }

    public static String formatTitle(Context context, ServiceDate date, int periodType) {
        return getTitle(context, date, periodType);
    }

    public static String formatPeriod(Context context, ServiceDate date, int periodType) {
        return getTitle(context, date, periodType);
    }

    public static String getPeriodTitle(Context context, ServiceDate date, int periodType) {
        return getTitle(context, date, periodType);
    }

    /**
     * A service year as its first and last month, "September 2023 - August 2024"; other periods
     * as getTitle.
     */
    public static String getRangeTitle(Context context, ServiceDate date, int periodType) {
        if (periodType != PERIOD_SERVICE_YEAR) {
            return getTitle(context, date, periodType);
        }
        int serviceYear = date.getServiceYear();
        return formatMonthYear(context, Calendar.SEPTEMBER, serviceYear).concat(" - ")
                .concat(formatMonthYear(context, Calendar.AUGUST, serviceYear + 1));
    }

    // Date format setting ("prefDateFormat": "0" system, "1" day/month/year, "2" year/month/day,
    // "3" month/day/year)

    private static String getDateFormatSetting(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString("prefDateFormat", "0");
    }

    private static char[] getDateFormatOrder(Context context) {
        switch (getDateFormatSetting(context)) {
            case "1":
                return new char[]{'d', 'M', 'y'};
            case "2":
                return new char[]{'y', 'M', 'd'};
            case "3":
                return new char[]{'M', 'd', 'y'};
            default:
                return android.text.format.DateFormat.getDateFormatOrder(context);
        }
    }

    /**
     * The date format chosen in the settings, or the system's.
     */
    public static DateFormat getDateFormat(Context context) {
        switch (getDateFormatSetting(context)) {
            case "1":
                return new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
            case "2":
                return new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
            case "3":
                return new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
            default:
                return android.text.format.DateFormat.getDateFormat(context);
        }
    }

    /**
     * Today in the chosen date format.
     */
    public static String getDatePickerTitle(Context context) {
        return getDateFormat(context).format(new Date());
    }
}
