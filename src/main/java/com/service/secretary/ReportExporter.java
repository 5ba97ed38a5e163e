/*
 * Fills PDF report forms from the publisher database and saves them as files: S-21 cards for one
 * publisher or for a group, and the S-88 meeting attendance form. Each fill method loads a
 * template into a PdfFormFiller and probes its field names through FieldNames or ReportLayout to
 * pick a layout. It then walks a database cursor row by row, writing monthly cells and flushing
 * totals each time the service year changes. When a page has no year section left, the S-21 fill
 * methods return with hasMorePages set and the passed date advanced, so the export methods call
 * them again and merge the pages. createExportTask ties these together on a background thread,
 * with a progress notification and a share of the collected file URIs.
 */
package com.service.secretary;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.itextpdf.text.DocumentException;
import com.service.common.DateUtils;
import com.service.common.DialogUtils;
import com.service.secretary.preferences.ExportPreference;
import com.service.secretary.preferences.GeneralPreference;

import file.export.FileHelper;
import app.db.DrawerAdapter;
import app.notification.NotificationHelper;
import app.pdf.PdfFormFiller;
import util.CellTypes;
import ui.PublisherExportRunnable;
import app.export.PublisherListFragment;
import app.export.ServiceLauncher;
import app.export.ServiceReportFragment;
import util.ErrorReporter;
import util.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

public class ReportExporter {
    /**
     * Read by the task from createExportTask after each publisher; once true, the loop stops and
     * only the files already produced are counted and shared.
     */
    public static boolean cancelled;

    /**
     * Exports one group report and returns the saved or merged file's URI, or null when filling or
     * saving fails. Exceptions are passed to ErrorReporter and also end in null.
     * filterByDestination and templateFile go unchanged to fillS21ReportPages.
     */
    public static Uri exportPdf(Activity activity, String exportTitle, DialogUtils.GroupItem group, DateUtils.ServiceDate date, int type, int filterByDestination, FileHelper.DocumentFile templateFile, FileHelper.DocumentFile outputFolder, boolean quickExport) {
        Uri resultUri = null;
        try {
            // fillS21ReportPages moves the date it receives forward month by month, and the page
            // loop below relies on that advance to start each following page where the previous
            // one stopped.
            date = date.copy();

            // A quick export uses the title as the file name; otherwise the app name and " - "
            // come first, so title X becomes "<app name> - X".
            String outputFileName = quickExport ? exportTitle : activity.getString(R.string.app_name).concat(" - ").concat(exportTitle);

            // S-21 book may span multiple pages
            if (type == 10) {
                ArrayList<PdfFormFiller> pdfFileList = new ArrayList<>();
                ExportResult result;

                // Collect all page files
                do {
                    // Each call fills one page starting at the current date. A null formFiller
                    // ends the loop, and any pages already collected are still saved.
                    result = fillS21ReportPages(activity, exportTitle, group, date, type, filterByDestination, templateFile);
                    if (result.formFiller != null) {
                        pdfFileList.add(result.formFiller);
                    } else {
                        break;
                    }
                } while (result.hasMorePages);

                // With no page at all the method falls through to return null; exactly one page is
                // saved under the output name without any merge.
                if (pdfFileList.size() > 0) {
                    if (pdfFileList.size() == 1) {
                        pdfFileList.get(0).saveTo(outputFolder, outputFileName);
                        pdfFileList.get(0).release();
                        return pdfFileList.get(0).target.outputUri;
                    }
                    // Multiple pages - merge them
                    if (PdfFormFiller.mergeDocuments(activity, outputFolder, outputFileName, pdfFileList)) {
                        return outputFolder.outputUri;
                    }
                }
                return resultUri;
            }

            // Other types fill a single page, and hasMorePages is not looked at, so no further
            // page is requested. release() runs whether or not the save succeeded, and a failed
            // save leaves the result null.
            ExportResult result = fillS21ReportPages(activity, exportTitle, group, date, type, filterByDestination, templateFile);
            if (result.formFiller != null) {
                if (result.formFiller.saveTo(outputFolder, outputFileName)) {
                    resultUri = result.formFiller.target.outputUri;
                }
                result.formFiller.release();
            }
        }
        catch (Exception ex) {
            ErrorReporter.handle(ex, activity);
        }
        return resultUri;
    }

    /**
     * Build the 'Remarks' string (credit + pioneer type + publisher's notes)
     */
    public static String buildSummaryText(Context context, String notes, int pioneerType, int hours, int minutes, int ldcHours, int miles) {
        // Each part that applies is appended with a leading ", ", and the first two characters are
        // cut at the end, so the parts come out comma-separated. For example, miles 12,
        // pioneerType 1 and notes "late" with no credit give the distance label joined to 12 by
        // formatLabel, then the auxiliary label, then "late". Null is returned when no part
        // applies.
        StringBuilder result = new StringBuilder();

        // credit for ministry hours
        DateUtils.Tally tally = new DateUtils.Tally(ldcHours, 0, 0, 0);
        // The credit part appears only when ldcHours gives a non-zero tally.
        if (!tally.isZero()) {
            result.append(", ").append(StringUtils.formatLabel(context, context.getString(R.string.reportCol_Hours), tally.format(context, true)));
        }

        // mileage credit
        if (miles > 0) {
            // The label's resource id comes from GeneralPreference rather than being fixed here.
            int milesTitleResId = GeneralPreference.getPrefDistanceTitle(context);
            result.append(", ").append(StringUtils.formatLabel(context, context.getString(milesTitleResId), String.valueOf(miles)));
        }

        // pioneer type
        if (pioneerType == 1) {
            result.append(", ").append(context.getString(R.string.pioneer_auxiliary));
        }
        else if (pioneerType != -1 && hours * 60 + minutes == 0) {
            result.append(", ").append(context.getString(R.string.pioneer_regular));
        }

        // publisher's note
        if (!StringUtils.isEmpty(notes)) {
            result.append(", ").append(notes);
        }

        if (result.length() == 0) {
            return null;
        }
        return result.toString().substring(2);    // cut first separators (', ')
    }

    /**
     * Fill a single page of the S-21 card of one publisher
     */
    public static ExportResult fillS21Report(Activity activity, long publisherId, DateUtils.ServiceDate fromDate, int type, Cursor publishers, FileHelper.DocumentFile templateFile, boolean withNotes) {
        ExportResult result = new ExportResult();
        PdfFormFiller formFiller = result.formFiller = new PdfFormFiller(activity);
        // The page starts as not continued; it becomes true only when the cursor holds more
        // service years than the page has sections.
        result.hasMorePages = false;

        PublisherDatabase db = new PublisherDatabase(activity, true);
        Cursor cursor = null;
        // filled decides the outcome: it turns true once the template loads and its fields are
        // recognised, and goes back to false on any exception. When false at the end, the filler
        // is released and the result carries a null formFiller.
        boolean filled = false;

        try {
            db.open();
            // A template that fails to load, or whose fields FieldNames does not recognise, leaves
            // filled false, so the caller receives a null formFiller without an exception.
            if (formFiller.fillInMemory(templateFile, true)) {
                FieldNames fieldNames = new FieldNames(activity, formFiller);
                if (!fieldNames.isOtherKind()) {
                    filled = true;

                    // Load font sizes from preferences
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
                    // The three sizes are stored as strings in the default preferences, with
                    // string resources as defaults, and parseFloatSafe turns them into floats.
                    float sizeHeader = DialogUtils.parseFloatSafe(preferences.getString("prefExportS21ConfSizeHeader", activity.getString(R.string.prefExportS21ConfSizeHeaderDefault)));
                    float sizeReports = DialogUtils.parseFloatSafe(preferences.getString("prefExportS21ConfSizeReports", activity.getString(R.string.prefExportS21ConfSizeReportsDefault)));
                    float sizeRemarks = DialogUtils.parseFloatSafe(preferences.getString("prefExportS21ConfSizeRemarks", activity.getString(R.string.prefExportS21ConfSizeRemarksDefault)));

                    // All three sizes are doubled before reaching the field setters, so a stored 5
                    // is written as 10.
                    sizeHeader *= 2;
                    sizeReports *= 2;
                    sizeRemarks *= 2;

                    // Fill header: sex
                    if (StringUtils.isEmpty(fieldNames.otherSexField())) {
                        String[] valueNames = formFiller.getAppearanceStates(fieldNames.sexField());
                        if (valueNames != null && valueNames.length > 0) {
                            // When the form has no separate second sex field, the appearance state
                            // names of the single field are used. SexMF 1 picks state 2, and any
                            // other value picks state 4. A state the array does not have is skipped.
                            int appearanceIndex = (publishers.getInt(publishers.getColumnIndex("SexMF")) == 1) ? 2 : 4;
                            if (appearanceIndex < valueNames.length) {
                                formFiller.setTextField(fieldNames.sexField(), valueNames[appearanceIndex], null);
                            }
                        }
                    }
                    else if (publishers.getInt(publishers.getColumnIndex("SexMF")) == 1) {
                        // With two sex fields, SexMF 1 clears the second field and marks the
                        // first; any other value clears the first and marks the second. When
                        // setCheckbox returns false, an "x" is written as text into the same
                        // field.
                        formFiller.fields.setField(fieldNames.otherSexField(), "");
                        if (!formFiller.setCheckbox(fieldNames.sexField(), true)) {
                            formFiller.setTextField(fieldNames.sexField(), "x", null);
                        }
                    }
                    else {
                        formFiller.fields.setField(fieldNames.sexField(), "");
                        if (!formFiller.setCheckbox(fieldNames.otherSexField(), true)) {
                            formFiller.setTextField(fieldNames.otherSexField(), "x", null);
                        }
                    }

                    // Fill header: name, birthdate, bapt. date, anointed
                    formFiller.setTextField(fieldNames.nameField(), publishers.getString(publishers.getColumnIndex("FullName")), sizeHeader);

                    // Each date is stored as three columns (here YearBirth, MonthBirth and
                    // DayBirth), and formatDate turns them into text or an empty string.
                    int colYear = publishers.getColumnIndex("Year".concat("Birth"));
                    int colMonth = publishers.getColumnIndex("Month".concat("Birth"));
                    int colDay = publishers.getColumnIndex("Day".concat("Birth"));
                    int year = publishers.getInt(colYear);
                    int month = publishers.getInt(colMonth);
                    int day = publishers.getInt(colDay);
                    formFiller.setTextField(fieldNames.birthDateField(), formatDate(activity, year, month, day), sizeHeader);

                    colYear = publishers.getColumnIndex("Year".concat("Bapt"));
                    colMonth = publishers.getColumnIndex("Month".concat("Bapt"));
                    colDay = publishers.getColumnIndex("Day".concat("Bapt"));
                    year = publishers.getInt(colYear);
                    month = publishers.getInt(colMonth);
                    day = publishers.getInt(colDay);
                    formFiller.setTextField(fieldNames.baptismDateField(), formatDate(activity, year, month, day), sizeHeader);

                    // Only one of the two anointed boxes is checked: any non-zero Anointed value
                    // picks the first, zero picks the second.
                    if (publishers.getInt(publishers.getColumnIndex("Anointed")) != 0) {
                        formFiller.setCheckbox(fieldNames.anointedField(), true);
                    }
                    else {
                        formFiller.setCheckbox(fieldNames.notAnointedField(), true);
                    }

                    // Fill header: assignments and pioneer type
                    formFiller.setCheckboxFromCursor(fieldNames.elderField(), publishers, "Elder");
                    formFiller.setCheckboxFromCursor(fieldNames.servantField(), publishers, "Servant");
                    // Only Pioneer value 2 checks the regular pioneer box; every other value,
                    // including 1, passes false to setCheckbox.
                    boolean isRegularPioneer = publishers.getInt(publishers.getColumnIndex("Pioneer")) == 2;
                    formFiller.setCheckbox(fieldNames.regularPioneerField(), isRegularPioneer);

                    // Query reports and fill per-month data
                    cursor = db.queryReportCursorAdjusted(publisherId, fromDate, type, true, true, withNotes);

                    // The query above receives withNotes. exportS21Report passes true only for the
                    // first page of a multi-page card and false for the pages after it.
                    if (cursor != null && cursor.moveToFirst()) {
                        int colPlacements, colVideo, colHours, colMinutes, colVisits, colStudies, colRemarks, colPioneerType, colHoursMinistry, colMileage;
                        colMonth = cursor.getColumnIndex("Month");
                        colYear = cursor.getColumnIndex("Year");
                        colPlacements = cursor.getColumnIndex("Placements");
                        colVideo = cursor.getColumnIndex("Video");
                        colHours = cursor.getColumnIndex("Hours");
                        colMinutes = cursor.getColumnIndex("Minutes");
                        colVisits = cursor.getColumnIndex("ReturnVisits");
                        colStudies = cursor.getColumnIndex("BibleStudies");
                        colRemarks = cursor.getColumnIndex("Notes");
                        colPioneerType = cursor.getColumnIndex("PioneerReport");
                        colHoursMinistry = cursor.getColumnIndex("HoursLDC");
                        colMileage = cursor.getColumnIndex("Miles");

                        // serviceDate starts empty. The first row sets it and writes the printed
                        // year, which is the service year plus one. A later row whose service year
                        // differs closes the current section.
                        DateUtils.ServiceDate serviceDate = new DateUtils.ServiceDate();
                        int monthsFilled = 0;
                        int totalPlacements = 0;
                        int totalVideo = 0;
                        int totalHours = 0;
                        int totalMinutes = 0;
                        int totalVisits = 0;
                        int totalStudies = 0;
                        int totalCredit = 0;

                        do {
                            month = cursor.getInt(colMonth);
                            year = cursor.getInt(colYear);
                            if (serviceDate.isEmpty()) {
                                serviceDate = new DateUtils.ServiceDate(year, month, 1);
                                formFiller.setIntField(fieldNames.serviceYearField(), serviceDate.getServiceYear() + 1, sizeReports);
                            }
                            else if (serviceDate.getServiceYear() != (month >= 8 ? year : year - 1)) {
                                // New service year: next section or next page
                                serviceDate = new DateUtils.ServiceDate(year, month, 1);
                                // Totals for the finished year are written before count changes,
                                // because totalField and averageField build names from the current
                                // section number.
                                fillTotalsWithCredit(formFiller, fieldNames, sizeReports, monthsFilled, totalPlacements, totalVideo, totalHours, totalMinutes, totalVisits, totalStudies, sizeRemarks, totalCredit);
                                if (fieldNames.hasNextSection()) {
                                    fieldNames.count++;
                                    formFiller.setIntField(fieldNames.serviceYearField(), serviceDate.getServiceYear() + 1, sizeReports);
                                    // All running sums restart at zero, so the new section's
                                    // totals cover only its own year.
                                    monthsFilled = totalPlacements = totalVideo = totalHours = totalMinutes = totalVisits = totalStudies = totalCredit = 0;
                                }
                                else {
                                    // The current row is not written here. fromDate was last set
                                    // from the previous row and so points to the month after it,
                                    // which equals this row's month when no month is missing.
                                    result.hasMorePages = true;
                                    return result;
                                }
                            }

                            // The same ordering rule applies as in the group export. On a full
                            // page the return above leaves fromDate at the month of the row that
                            // opened the new service year, so the next page call resumes there.
                            // calcCreditHours below receives fromDate after it has already moved
                            // one month past this row.
                            fromDate.month = month;
                            fromDate.year = year;
                            fromDate.addMonths(1);

                            int placements = cursor.getInt(colPlacements);
                            int video = cursor.getInt(colVideo);
                            int hours = cursor.getInt(colHours);
                            int minutes = cursor.getInt(colMinutes);
                            int visits = cursor.getInt(colVisits);
                            int studies = cursor.getInt(colStudies);
                            int ldcHours = cursor.getInt(colHoursMinistry);
                            // Hours and minutes are summed separately and folded together only in
                            // fillAverages. For example, 1 h 50 min plus 0 h 20 min totals 1 h 70
                            // min, which is printed there as 2.17.
                            totalPlacements += placements;
                            totalVideo += video;
                            totalHours += hours;
                            totalMinutes += minutes;
                            totalVisits += visits;
                            totalStudies += studies;
                            // calcCreditHours gives each month's credit from the advanced fromDate
                            // and the row's time. The credit is added to totalCredit, which
                            // fillTotalsWithCredit prints only when it is positive.
                            totalCredit += ServiceDetailSave.calcCreditHours(fromDate, hours, minutes, ldcHours);
                            monthsFilled++;

                            formFiller.setIntFieldIfNonZero(fieldNames.reportField(month, 0), placements, sizeReports);
                            formFiller.setIntFieldIfNonZero(fieldNames.reportField(month, 1), video, sizeReports);
                            // Minutes may exceed 59, so the time is normalised first: 2 h 90 min
                            // gives 210 minutes, which is 3 whole hours and 30 minutes left over.
                            int totMinutes = hours * 60 + minutes;
                            int wholeHours = totMinutes / 60;
                            int restMinutes = totMinutes % 60;
                            boolean isInactive = (wholeHours == 0 && restMinutes == 0);
                            // A month with no time and a pioneer type other than -1 leaves the
                            // hours cell empty and only logs. With type -1, the zero still goes to
                            // setIntField in the next branch.
                            if (isInactive && cursor.getInt(colPioneerType) != -1) {
                                Log.i("!TAG", "GetPdfOutputS21: ");
                            }
                            else if (restMinutes == 0) {
                                formFiller.setIntField(fieldNames.reportField(month, 2), wholeHours, sizeReports);
                            }
                            else {
                                String fieldName = fieldNames.reportField(month, 2);
                                // The remaining minutes become a fraction of an hour: restMinutes
                                // * 100 / 6000 equals restMinutes / 60, so 3 h 30 min gives 3.5
                                // and 0 h 45 min gives 0.75, rounded to two places.
                                float decimalHours = DialogUtils.roundFloat(wholeHours + restMinutes * 100.0F / 6000.0F, 2);
                                if (!StringUtils.isEmpty(fieldName)) {
                                    // This branch sets the text size property and the value
                                    // directly on the field collection, and skips a field name
                                    // that is empty.
                                    formFiller.fields.setFieldProperty(fieldName, "textsize", sizeReports, null);
                                    formFiller.fields.setField(fieldName, String.valueOf(decimalHours));
                                }
                            }
                            formFiller.setIntFieldIfNonZero(fieldNames.reportField(month, 3), visits, sizeReports);
                            formFiller.setIntFieldIfNonZero(fieldNames.reportField(month, 4), studies, sizeReports);

                            // The remarks use the row's raw Hours and Minutes columns, not the
                            // normalised values above. Inside buildSummaryText only their sum in
                            // minutes matters.
                            String remarksText = buildSummaryText(
                                    activity,
                                    cursor.getString(colRemarks),
                                    cursor.getInt(colPioneerType),
                                    cursor.getInt(colHours),
                                    cursor.getInt(colMinutes),
                                    cursor.getInt(colHoursMinistry),
                                    cursor.getInt(colMileage)
                            );
                            formFiller.setTextField(fieldNames.reportField(month, 5), remarksText, sizeRemarks);
                        }
                        while (cursor.moveToNext());

                        // Fill totals and averages
                        fillTotalsWithCredit(formFiller, fieldNames, sizeReports, monthsFilled, totalPlacements, totalVideo, totalHours, totalMinutes, totalVisits, totalStudies, sizeRemarks, totalCredit);
                    }
                }
            }
        }
        catch (Exception ex) {
            // Any exception is reported and discards the page: filled goes back to false, so the
            // filler is released below.
            ErrorReporter.handle(ex, activity);
            filled = false;
        }
        finally {
            // The finally block closes the report cursor and the database helper on every path,
            // including the early return for a full page.
            if (cursor != null) {
                cursor.close();
            }
            db.closeOpenHelper();
        }

        // Only an unfilled result is released here. A returned filler stays open, and the caller
        // must save it and release it.
        if (!filled) {
            formFiller.release();
            result.formFiller = null;
        }
        return result;
    }

    // Dates up to 1870 are left empty
    private static String formatDate(Activity activity, int year, int month, int day) {
        // A missing day (0) becomes 1 for years after 1870, so a date with only a month and a year
        // still prints.
        if (day == 0 && year > 1870) {
            day = 1;
        }
        if ((day == 1 && month == 0 && year == 1870) || year <= 1870) {
            return "";
        }
        // Hour through millisecond are zeroed so that only the date part reaches the DateUtils
        // format. The month goes to Calendar.MONTH unchanged, so it must be 0-based.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return DateUtils.getDateFormat(activity).format(calendar.getTime());
    }

    /**
     * Fill a single page of the S-21 card of a group
     */
    public static ExportResult fillS21ReportPages(Activity activity, String exportTitle, DialogUtils.GroupItem group, DateUtils.ServiceDate fromDate, int type, int filterByDestination, FileHelper.DocumentFile templateFile) {
        ExportResult result = new ExportResult();
        PdfFormFiller formFiller = result.formFiller = new PdfFormFiller(activity);
        result.hasMorePages = false;

        PublisherDatabase db = new PublisherDatabase(activity, true);
        // Running sums for the current section. totalReports adds up the ReportCount column over
        // the section's months, and fillTotals later uses it for the per-report average.
        int totalPlacements = 0;
        int totalVideo = 0;
        int totalHours = 0;
        int totalMinutes = 0;
        int totalVisits = 0;
        int totalStudies = 0;
        int totalReports = 0;
        int monthsFilled = 0;
        Cursor cursor = null;
        boolean filled = false;

        try {
            db.open();
            if (formFiller.fillInMemory(templateFile, true)) {
                FieldNames fieldNames = new FieldNames(activity, formFiller);
                if (!fieldNames.isOtherKind()) {
                    filled = true;

                    // Load font sizes from preferences
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
                    float sizeHeader = DialogUtils.parseFloatSafe(preferences.getString("prefExportS21ConfSizeHeader", activity.getString(R.string.prefExportS21ConfSizeHeaderDefault)));
                    float sizeReports = DialogUtils.parseFloatSafe(preferences.getString("prefExportS21ConfSizeReports", activity.getString(R.string.prefExportS21ConfSizeReportsDefault)));
                    float sizeRemarks = DialogUtils.parseFloatSafe(preferences.getString("prefExportS21ConfSizeRemarks", activity.getString(R.string.prefExportS21ConfSizeRemarksDefault)));

                    sizeHeader *= 2;
                    sizeReports *= 2;
                    sizeRemarks *= 2;

                    // The group card's name field receives exportTitle, and no other header field
                    // is filled for a group.
                    formFiller.setTextField(fieldNames.nameField(), exportTitle, sizeHeader);

                    // monthsList holds each month index, 0 to 11, that fillTotals must not mark
                    // with the zero-report remark: months that have a row, months before the
                    // start, and months still to come.
                    ArrayList<Integer> monthsList = new ArrayList<>();

                    // Rows come from queryAttendance, filtered by group, fromDate, type and
                    // destination. Their Month and Year columns drive the sectioning below.
                    cursor = db.queryAttendance(group, fromDate, type, filterByDestination);
                    if (cursor != null && cursor.moveToFirst()) {
                        int colPlacements, colVideo, colHours, colMinutes, colVisits, colStudies, colMonth, colYear, colMonthReports;
                        colMonth = cursor.getColumnIndex("Month"); // 0-based
                        colYear = cursor.getColumnIndex("Year");
                        colPlacements = cursor.getColumnIndex("Placements");
                        colVideo = cursor.getColumnIndex("Video");
                        colHours = cursor.getColumnIndex("Hours");
                        colMinutes = cursor.getColumnIndex("Minutes");
                        colVisits = cursor.getColumnIndex("ReturnVisits");
                        colStudies = cursor.getColumnIndex("BibleStudies");
                        colMonthReports = cursor.getColumnIndex("ReportCount");

                        DateUtils.ServiceDate cursorDate = new DateUtils.ServiceDate();
                        DateUtils.ServiceDate startDate;
                        if (fromDate.isEmpty()) {
                            startDate = new DateUtils.ServiceDate();
                        }
                        else {
                            // startDate is derived from fromDate by type. Types 0, 6, 101 and 102
                            // use fromDate itself, and types 2, 3 and 8 step back 2, 5 and 1
                            // months. Type 4 uses January of fromDate's year, 5 September of its
                            // service year, and 9 September of the year before. Any other type
                            // keeps the first of fromDate's month. For example, type 3 with month
                            // 2 of year 8 gives month 9 of year 7.
                            int startYear = fromDate.year;
                            int startMonth = fromDate.month;
                            startDate = new DateUtils.ServiceDate(startYear, startMonth, 1);
                            switch (type) {
                                case 0:
                                case 6:
                                case 101:
                                case 102:
                                    startDate = fromDate.copy();
                                    break;
                                case 2:
                                    startDate.addMonths(-2);
                                    break;
                                case 3:
                                    startDate.addMonths(-5);
                                    break;
                                case 4:
                                    startDate = new DateUtils.ServiceDate(startYear, 0, 1);
                                    break;
                                case 5:
                                    startDate = new DateUtils.ServiceDate(fromDate.getServiceYear(), 8, 1);
                                    break;
                                case 8:
                                    startDate.addMonths(-1);
                                    break;
                                case 9:
                                    startDate = new DateUtils.ServiceDate(fromDate.getServiceYear() - 1, 8, 1);
                                    break;
                            }
                        }

                        // Months of the service year before the start are not reported as empty
                        int serviceYear = startDate.getServiceYear();
                        // Starting in September of that service year, months up to and including
                        // startDate's month go into monthsList. For startDate in month 9 of year
                        // 7, months 8 and 9 are added.
                        DateUtils.ServiceDate currentDate = new DateUtils.ServiceDate(serviceYear, 8, 1); // Sep
                        collectMonthsToProcess(monthsList, currentDate, startDate.year, startDate.month);

                        do {
                            int month = cursor.getInt(colMonth);
                            int year = cursor.getInt(colYear);

                            if (cursorDate.isEmpty()) {
                                cursorDate = new DateUtils.ServiceDate(year, month, 1);
                                formFiller.setIntField(fieldNames.serviceYearField(), cursorDate.getServiceYear() + 1, sizeReports);
                            }
                            else if (cursorDate.getServiceYear() != (month >= 8 ? year : year - 1)) {
                                // New service year: next section or next page
                                cursorDate = new DateUtils.ServiceDate(year, month, 1);
                                // fillTotals runs with this section's monthsList, so the
                                // zero-report remark lands only on months of this year that had no
                                // row. The list is cleared afterwards for the new section.
                                fillTotals(formFiller, fieldNames, sizeReports, sizeRemarks, monthsList, monthsFilled, totalPlacements, totalVideo, totalHours, totalMinutes, totalVisits, totalStudies, totalReports);
                                if (fieldNames.hasNextSection()) {
                                    monthsList.clear();
                                    fieldNames.count++;
                                    formFiller.setIntField(fieldNames.serviceYearField(), cursorDate.getServiceYear() + 1, sizeReports);
                                    monthsFilled = totalPlacements = totalVideo = totalHours = totalMinutes = totalVisits = totalStudies = totalReports = 0;
                                }
                                else {
                                    // As in fillS21Report, the row that opened the new year is
                                    // left for the next call, and fromDate already points to the
                                    // month after the last written row.
                                    result.hasMorePages = true;
                                    return result;
                                }
                            }

                            // fromDate is overwritten with the row's month and then moved one
                            // month on. exportPdf relies on this to resume the following page.
                            fromDate.month = month;
                            fromDate.year = year;
                            fromDate.addMonths(1);

                            int placements = cursor.getInt(colPlacements);
                            int video = cursor.getInt(colVideo);
                            int hours = cursor.getInt(colHours);
                            int minutes = cursor.getInt(colMinutes);
                            int visits = cursor.getInt(colVisits);
                            int studies = cursor.getInt(colStudies);
                            int reports = cursor.getInt(colMonthReports);
                            // Recording the month keeps fillTotals from overwriting this month's
                            // remark with the zero-report text.
                            monthsList.add(month);
                            totalPlacements += placements;
                            totalVideo += video;
                            totalHours += hours;
                            totalMinutes += minutes;
                            totalVisits += visits;
                            totalStudies += studies;
                            totalReports += reports;
                            monthsFilled++;

                            formFiller.setIntFieldIfNonZero(fieldNames.reportField(month, 0), placements, sizeReports);
                            formFiller.setIntFieldIfNonZero(fieldNames.reportField(month, 1), video, sizeReports);
                            int totMinutes = hours * 60 + minutes;
                            int wholeHours = totMinutes / 60;
                            int restMinutes = totMinutes % 60;
                            // Unlike the per-publisher card, zero hours leave the cell empty
                            // through setIntFieldIfNonZero, and a fractional value is written only
                            // when it is non-zero.
                            if (restMinutes == 0) {
                                formFiller.setIntFieldIfNonZero(fieldNames.reportField(month, 2), wholeHours, sizeReports);
                            }
                            else {
                                String fieldName = fieldNames.reportField(month, 2);
                                // Same conversion as in fillS21Report: 1 h 15 min gives 1.25.
                                float decimalHours = DialogUtils.roundFloat(restMinutes * 100.0F / 6000.0F + wholeHours, 2);
                                if (decimalHours != 0) {
                                    formFiller.setTextField(fieldName, String.valueOf(decimalHours), sizeReports);
                                }
                            }
                            formFiller.setIntFieldIfNonZero(fieldNames.reportField(month, 3), visits, sizeReports);
                            formFiller.setIntFieldIfNonZero(fieldNames.reportField(month, 4), studies, sizeReports);

                            StringBuilder text = new StringBuilder();
                            // The remark always shows the report count. The average per report
                            // follows only when reports is positive, so no division by zero
                            // occurs. With 600 minutes and 4 reports, averageMonth is 150 and goes
                            // to Tally for formatting.
                            text.append(StringUtils.formatLabel(activity, activity.getString(R.string.s21_reportsInMonth), String.valueOf(reports)));
                            if (reports > 0) {
                                int averageMonth = totMinutes / reports;
                                DateUtils.Tally tally = new DateUtils.Tally(0, averageMonth, 0, 0);
                                text.append(";  ");
                                String averageText = tally.format(activity, true);
                                text.append(StringUtils.formatLabel(activity, activity.getString(R.string.reportLabel_AverageMonth), averageText));
                            }
                            formFiller.setTextField(fieldNames.reportField(month, 5), text.toString(), sizeRemarks);
                        }
                        while (cursor.moveToNext());

                        // Months still to come are not reported as empty
                        currentDate = DateUtils.today();
                        // Months from today up to August (7) of the year in which the current
                        // service year ends are added, so months still to come get no zero-report
                        // remark. For today in month 2 of year 8, months 2 through 7 are added.
                        collectMonthsToProcess(monthsList, currentDate, currentDate.getServiceYear() + 1, 7); // Aug

                        // Fill totals and averages
                        fillTotals(formFiller, fieldNames, sizeReports, sizeRemarks, monthsList, monthsFilled, totalPlacements, totalVideo, totalHours, totalMinutes, totalVisits, totalStudies, totalReports);
                    }
                }
            }
        }
        catch (Exception ex) {
            ErrorReporter.handle(ex, activity);
            filled = false;
        }
        finally {
            // As in fillS21Report, the cursor and the helper are closed on every path, including
            // the early return for a full page.
            if (cursor != null) {
                cursor.close();
            }
            db.closeOpenHelper();
        }

        if (!filled) {
            formFiller.release();
            result.formFiller = null;
        }
        return result;
    }

    /**
     * Exports one publisher's card and returns the saved or merged file's URI, or null.
     * buildReport marks a batch run: it drops the service-year suffix from the file name and
     * suppresses the error toast when nothing could be filled.
     */
    public static Uri exportS21Report(Activity activity, long publisherId, String fileName, DateUtils.ServiceDate fromDate, int type, Cursor cursor, FileHelper.DocumentFile templateFile, FileHelper.DocumentFile outputFolder, boolean buildReport) {
        try {
            fromDate = fromDate.copy();
            fileName = buildFileName(fileName, fromDate, type, buildReport);
            if (type == 10) {
                boolean firstPage = true;
                ArrayList<PdfFormFiller> pdfFileList = new ArrayList<>();

                ExportResult result;
                do {
                    // Only the first call passes true as withNotes; every later page call passes
                    // false.
                    result = fillS21Report(activity, publisherId, fromDate, type, cursor, templateFile, firstPage);
                    if (result.formFiller != null) {
                        pdfFileList.add(result.formFiller);
                    }
                    else {
                        break;
                    }
                    firstPage = false;
                } while (result.hasMorePages);

                // Returns the single exported file/URI or the merged file/URI
                if (pdfFileList.size() > 0) {
                    if (pdfFileList.size() == 1) {
                        pdfFileList.get(0).saveTo(outputFolder, fileName);
                        pdfFileList.get(0).release();
                        return pdfFileList.get(0).target.outputUri;
                    }
                    // Multiple pages - merge them
                    if (PdfFormFiller.mergeDocuments(activity, outputFolder, fileName, pdfFileList)) {
                        return outputFolder.outputUri;
                    }
                }
                else if (!buildReport) {
                    // An empty result shows an error toast only outside batch runs. In a batch,
                    // the null result is simply left out of the shared files.
                    ErrorReporter.showMessage(activity, activity.getString(R.string.export_creatingError), Toast.LENGTH_SHORT);
                }
            }
            else {
                ExportResult result = fillS21Report(activity, publisherId, fromDate, type, cursor, templateFile, true);
                if (result.formFiller != null) {
                    Uri resultUri = null;
                    if (result.formFiller.saveTo(outputFolder, fileName)) {
                        resultUri = result.formFiller.target.outputUri;
                    }
                    result.formFiller.release();
                    return resultUri;
                }
                else if (!buildReport) {
                    ErrorReporter.showMessage(activity, activity.getString(R.string.export_creatingError), Toast.LENGTH_SHORT);
                }
            }
        }
        catch (Exception ex) {
            ErrorReporter.handle(ex, activity);
        }
        return null;
    }

    /**
     * Starts PublisherExportRunnable on a new plain thread and returns at once; the runnable
     * receives listener and all the export arguments.
     */
    public static void startExportThread(FileHelper.ExportAction listener, Activity activity, long publisherId, String title, DateUtils.ServiceDate date, int type, String... ids) {
        new Thread(new PublisherExportRunnable(activity, listener, publisherId, title, date, type, ids)).start();
    }

    /**
     * Fills the S-88 template chosen in ExportPreference with weekly meeting attendance grouped by
     * service year, saves it to exportTarget and returns its URI, or null. week88Range also
     * receives the form's first and last year.
     */
    public static Uri exportS88Report(Activity activity, DrawerAdapter.ChartDataSet selection, DateUtils.ServiceDate fromDate, FileHelper.DocumentFile exportTarget, boolean plainName, WeekRange week88Range) {
        PdfFormFiller formFiller = new PdfFormFiller(activity);
        PublisherDatabase db = new PublisherDatabase(activity, true);
        Cursor cursor = null;

        try {
            if (formFiller.fillInMemory(ExportPreference.GetS88File(activity), false)) {
                ReportLayout layout = new ReportLayout(activity, formFiller);
                // A layout that ReportLayout does not recognise ends the export with null, and the
                // filler is still released in finally.
                if (layout.serviceType != ReportLayout.TYPE_UNKNOWN) {
                    // Calculate first and last service year of the form
                    if (layout.isServiceYearFormat()) {
                        // One-year forms span service year to service year + 1; service year 7
                        // gives 7 and 8.
                        layout.endYear = fromDate.getServiceYear() + 1;
                        layout.startYear = layout.endYear - 1;
                    }
                    else {
                        // Three-year forms start one year after a multiple of three. Service years
                        // 6, 7 and 8 all give 7..9, and 9 gives 10..12. The printed year, service
                        // year + 1, therefore always falls within startYear..endYear.
                        layout.startYear = fromDate.getServiceYear() - (fromDate.getServiceYear() % 3) + 1;
                        layout.endYear = layout.startYear + 2;
                    }
                    // The year span is copied out before any field is filled, so the caller sees
                    // it even when filling later fails.
                    week88Range.startYear = layout.startYear;
                    week88Range.endYear = layout.endYear;
                    // plainName gives "S88"; otherwise the span is appended, so a span from 7 to 9
                    // gives "S88_7-9".
                    String fileName = plainName ? "S88" : "S88_" + String.valueOf(layout.startYear) + "-" + String.valueOf(layout.endYear);

                    // Load font size from preferences
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
                    float sizeReports = DialogUtils.parseFloatSafe(preferences.getString("prefExportS88ConfSizeReports", activity.getString(R.string.prefExportS88ConfSizeReportsDefault)));

                    // Fill year numbers
                    if (layout.isServiceYearFormat()) {
                        // Only the one-year form doubles the font size; three-year forms use the
                        // stored value as it is.
                        sizeReports *= 2;
                        // Year fields 1 to 4 take startYear, endYear, startYear and endYear in
                        // turn.
                        formFiller.setIntField(layout.yearFieldName(1), layout.startYear, sizeReports);
                        formFiller.setIntField(layout.yearFieldName(2), layout.endYear, sizeReports);
                        formFiller.setIntField(layout.yearFieldName(3), layout.startYear, sizeReports);
                        formFiller.setIntField(layout.yearFieldName(4), layout.endYear, sizeReports);
                    }
                    else {
                        // Year fields 1 to 3 take the three years in order, and fields 4 to 6
                        // repeat them.
                        formFiller.setIntField(layout.yearFieldName(1), layout.startYear, sizeReports);
                        formFiller.setIntField(layout.yearFieldName(2), layout.startYear + 1, sizeReports);
                        formFiller.setIntField(layout.yearFieldName(3), layout.endYear, sizeReports);
                        formFiller.setIntField(layout.yearFieldName(4), layout.startYear, sizeReports);
                        formFiller.setIntField(layout.yearFieldName(5), layout.startYear + 1, sizeReports);
                        formFiller.setIntField(layout.yearFieldName(6), layout.endYear, sizeReports);
                    }

                    db.open();
                    // Rows are grouped by detecting a change of service year, so all rows of one
                    // service year must arrive together for a month to be written only once.
                    cursor = db.queryMeetingAttendance(selection, layout.startYear, layout.endYear);
                    if (cursor != null && cursor.moveToFirst()) {
                        int colMeeting, colYear, colMonth, colDay, colAttendance;
                        colMeeting = cursor.getColumnIndex("Meeting");
                        colYear = cursor.getColumnIndex("Year");
                        colMonth = cursor.getColumnIndex("Month"); // 0-based
                        colDay = cursor.getColumnIndex("Day");
                        colAttendance = cursor.getColumnIndex("Attendance");

                        // serviceYear is taken from the first row. monthlyData holds one ChartData
                        // for each 0-based calendar month of the current service year.
                        int serviceYear = getServiceYear(cursor.getInt(colYear), cursor.getInt(colMonth));
                        PublisherDatabase.ChartData[] monthlyData = new PublisherDatabase.ChartData[12];
                        do {
                            // New service year: fill the collected data
                            if (serviceYear != getServiceYear(cursor.getInt(colYear), cursor.getInt(colMonth))) {
                                // On a year change, both tables, 0 and 1, are flushed and a fresh
                                // array is started, so a month index never mixes two years.
                                fillMonthlyColumns(formFiller, monthlyData, 0, layout, sizeReports);
                                fillMonthlyColumns(formFiller, monthlyData, 1, layout, sizeReports);
                                serviceYear = getServiceYear(cursor.getInt(colYear), cursor.getInt(colMonth));
                                monthlyData = new PublisherDatabase.ChartData[12];
                            }
                            int month = cursor.getInt(colMonth);
                            PublisherDatabase.ChartData chartData;
                            // chartData.date keeps the year and month of the month's first row,
                            // and fillMonthlyColumns uses them to pick the field names.
                            if (monthlyData[month] == null) {
                                chartData = new PublisherDatabase.ChartData();
                                chartData.date = new DateUtils.ServiceDate(cursor.getInt(colYear), month, 1);
                                chartData.attendance = 1;
                                monthlyData[month] = chartData;
                            }
                            else {
                                chartData = monthlyData[month];
                            }
                            PublisherDatabase.ReportTotals reportTotals;
                            // Rows with Meeting 0 accumulate in chartData.hours and rows with any
                            // other value in chartData.minutes; fillMonthlyColumns reads these as
                            // tables 0 and 1.
                            if (cursor.getInt(colMeeting) == 0) {
                                reportTotals = chartData.hours;
                            }
                            else {
                                reportTotals = chartData.minutes;
                            }
                            // Attendance is bucketed by week index. The first row for a week sets
                            // its slot to 0 and raises count, so count is the number of distinct
                            // weeks with a meeting. Rows in the same week add up: 30 and 12 in one
                            // week give 42 with count 1.
                            int week = DateUtils.getWeekIndex(cursor.getInt(colYear), cursor.getInt(colMonth), cursor.getInt(colDay));
                            // init value
                            if (reportTotals.hours[week] == null) {
                                reportTotals.hours[week] = 0;
                                reportTotals.count++;
                            }
                            reportTotals.hours[week] += cursor.getInt(colAttendance);
                        }
                        while (cursor.moveToNext());

                        // The last service year has no later row to trigger a flush, so it is
                        // written here after the loop.
                        fillMonthlyColumns(formFiller, monthlyData, 0, layout, sizeReports);
                        fillMonthlyColumns(formFiller, monthlyData, 1, layout, sizeReports);
                    }

                    // The URI is read before the finally block releases the filler.
                    if (formFiller.saveTo(exportTarget, fileName)) {
                        return formFiller.target.outputUri;
                    }
                }
            }
        }
        catch (Exception ex) {
            ErrorReporter.handle(ex, activity);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
            db.closeOpenHelper();
            // Unlike the S-21 fill methods, this method owns its filler and releases it on every
            // path.
            formFiller.release();
        }
        return null;
    }

    /**
     * Builds a Runnable that exports one file per publisher row, adds any requested group reports
     * and shares the results; nothing runs until the caller starts it. With includeDetail, S-21
     * cards are filled from the template in ExportPreference; otherwise ServiceReportFragment
     * builds service reports.
     */
    public static Runnable createExportTask(Activity activity, DateUtils.ServiceDate date, int type, String exportTitle, DialogUtils.GroupItem group, int filterByDestination, String individualId, boolean includeDetail) {
        return new Runnable() {
            @Override
            public void run() {
                FileHelper.DocumentFile exportTarget;
                if (includeDetail) {
                    exportTarget = FileHelper.getExportXlsTarget(activity);
                }
                else {
                    exportTarget = ExportPreference.GetExportS21Folder(activity);
                }

                // When ensurePermission returns false, the task does nothing more.
                if (exportTarget.ensurePermission(activity, 8274)) {
                    FileHelper.DocumentFile detailFolder = null;
                    if (includeDetail) {
                        // In detail mode, detailFolder holds the S-21 template from GetS21File,
                        // and an inaccessible template ends the task before any notification
                        // appears.
                        detailFolder = ExportPreference.GetS21File(activity);
                        if (!detailFolder.checkAccessible(activity, true)) {
                            return;
                        }
                    }

                    ErrorReporter.showMessageRes(activity, R.string.export_creating);
                    NotificationManager notifyManager = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
                    final NotificationHelper.NotificationBuilderCompat notifyBuilder = buildNotification(activity, "com.service.stop.s21");
                    // Notification id -8 is posted here, updated once per publisher and cancelled
                    // in finally, so it goes away even after an error.
                    notifyManager.notify(-8, notifyBuilder.build());

                    PublisherDatabase db = new PublisherDatabase(activity, true);
                    Cursor cursor = null;
                    try {
                        db.open();
                        // When individualId is given, publishers are queried through
                        // queryPublisherIds; otherwise the group, destination filter and date
                        // select them.
                        if (individualId != null) {
                            cursor = db.queryPublisherIds(exportTitle, individualId, false, true);
                        }
                        else {
                            cursor = db.queryByCondition(exportTitle, group, filterByDestination, date, false, true);
                        }
                        if (cursor != null && cursor.moveToFirst()) {
                            int idColumn, colPersonFirstName, colPersonLastName;
                            // progressTotal is the row count. Progress advances by one after each
                            // publisher, whether or not a file was produced.
                            int progressTotal = cursor.getCount();
                            idColumn = cursor.getColumnIndex("_id");
                            colPersonFirstName = cursor.getColumnIndex("FirstName");
                            colPersonLastName = cursor.getColumnIndex("LastName");
                            ArrayList<Uri> uriList = new ArrayList<>();
                            String writerName;

                            int progressNumber = 0;
                            do {
                                writerName = DialogUtils.joinNames(activity, cursor.getString(colPersonFirstName), cursor.getString(colPersonLastName));
                                Uri uri;
                                if (includeDetail) {
                                    // The publisher cursor itself is passed on, and fillS21Report
                                    // reads header columns from its current row. buildReport true
                                    // keeps the service-year suffix out of each file name and
                                    // suppresses the per-file error toasts.
                                    uri = exportS21Report(activity, cursor.getLong(idColumn), writerName, date, type, cursor, detailFolder, exportTarget, true);
                                }
                                else {
                                    uri = ServiceReportFragment.buildServiceReportUri(activity, cursor.getLong(idColumn), writerName, date, type, exportTarget, true);
                                }
                                if (uri != null) {
                                    uriList.add(uri);
                                }
                                // cancelled is checked only after a publisher's export returns, so
                                // cancelling takes effect between publishers.
                                if (!cancelled) {
                                    // Update the progress bar
                                    notifyBuilder.setProgress(progressTotal, ++progressNumber, false);
                                    notifyManager.notify(-8, notifyBuilder.build());
                                }
                                else {
                                    break;
                                }
                            }
                            while (cursor.moveToNext());

                            // Group reports requested by their codes in the id list
                            if (individualId != null) {
                                // addPdfToList adds each group report only when its code appears
                                // in individualId. Options 0, 1, 4 and 5 also act as the
                                // destination filter of that export.
                                addPdfToList(activity, activity.getString(R.string.setting_PrefS21PdfTitle), group, date, type, 0, exportTarget, detailFolder, individualId, uriList, includeDetail);
                                addPdfToList(activity, activity.getString(R.string.report_details), group, date, type, 1, exportTarget, detailFolder, individualId, uriList, includeDetail);
                                addPdfToList(activity, activity.getString(R.string.s88_Label), group, date, type, 4, exportTarget, detailFolder, individualId, uriList, includeDetail);
                                addPdfToList(activity, activity.getString(R.string.s13_Label), group, date, type, 5, exportTarget, detailFolder, individualId, uriList, includeDetail);
                            }

                            // Offer the result file(s) for sharing
                            int files = uriList.size();
                            // The toast counts the files actually collected, which can be fewer
                            // than the rows when exports return null.
                            ErrorReporter.showResult(activity, activity.getResources().getQuantityString(R.plurals.plurals_file_Result, files, files));
                            String notificationTitle = includeDetail ? activity.getString(R.string.export_notifyTitle) : activity.getString(R.string.export_notifyServiceTitle);
                            String subTitle = null;
                            // A real group puts its displayName before the title in the share
                            // subject; a null group or the none item leaves it out.
                            if (group != null && !group.isNoneItem()) {
                                subTitle = group.displayName;
                            }
                            ErrorReporter.shareFiles(activity, activity.getString(R.string.menu_export),
                                    StringUtils.join(subTitle, notificationTitle), null, "pdf", uriList);
                        }
                    }
                    catch (Exception ex) {
                        ErrorReporter.handle(ex, activity);
                    }
                    finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                        db.closeOpenHelper();
                        notifyManager.cancel(-8);
                    }
                }
            }
        };
    }

    /**
     * Builds the ongoing, maximum-priority progress notification used while exporting, with a
     * cancel action that broadcasts stopServiceAction to AlarmReceiver. Each setting goes to
     * whichever of builder or compatBuilder is present.
     */
    public static NotificationHelper.NotificationBuilderCompat buildNotification(Context context, String stopServiceAction) {
        NotificationHelper.NotificationBuilderCompat notifyBuilder = new NotificationHelper.NotificationBuilderCompat(context, NotificationHelper.createChannel(context, "S21", R.string.export_notifyTitle));
        notifyBuilder.setContentTitle(context.getString(R.string.export_notifyTitle));
        notifyBuilder.setContentText(context.getString(R.string.export_creating));
        notifyBuilder.setSmallIcon(R.drawable.com_ic_file_download_white_36dp);
        notifyBuilder.setColor(DialogUtils.getAccentColor(context));
        if (notifyBuilder.builder != null) {
            notifyBuilder.builder.setCategory(Notification.CATEGORY_SERVICE);
        }
        else {
            notifyBuilder.compatBuilder.setCategory(Notification.CATEGORY_SERVICE);
        }
        if (notifyBuilder.builder != null) {
            notifyBuilder.builder.setOngoing(true);
        }
        else {
            notifyBuilder.compatBuilder.setOngoing(true);
        }
        notifyBuilder.setWhen(System.currentTimeMillis());
        if (notifyBuilder.builder != null) {
            notifyBuilder.builder.setGroup("");
        }
        else {
            notifyBuilder.compatBuilder.setGroup("");
        }
        if (notifyBuilder.builder != null) {
            notifyBuilder.builder.setPriority(Notification.PRIORITY_MAX);
        }
        else {
            notifyBuilder.compatBuilder.setPriority(Notification.PRIORITY_MAX);
        }
        // Progress starts at 0 of 1, and createExportTask replaces the maximum with the publisher
        // count on its first update.
        notifyBuilder.setProgress(1, 0, false);
        // Create intent for stop action
        Intent stopServiceIntent = new Intent(context, AlarmReceiver.class);
        stopServiceIntent.addCategory(Intent.CATEGORY_DEFAULT);
        stopServiceIntent.setAction(stopServiceAction);
        PendingIntent pendingStopIntent = DialogUtils.getBroadcastIntent(context, DialogUtils.makeNotificationId(0L, 380000), stopServiceIntent, 0);
        String stopServiceText = context.getString(R.string.dialog_cancel);
        // Before Android O the compat action is used
        boolean useCompatActions = Build.VERSION.SDK_INT < Build.VERSION_CODES.O;
        NotificationCompat.Action compatAction = null;
        Notification.Action platformAction;
        if (useCompatActions) {
            compatAction = new NotificationCompat.Action(R.drawable.ic_clear_white_24dp, stopServiceText, pendingStopIntent);
            platformAction = null;
        }
        else {
            platformAction = new Notification.Action(R.drawable.ic_clear_white_24dp, stopServiceText, pendingStopIntent);
        }

        // add action to notification
        if (notifyBuilder.builder != null) {
            // The platform builder receives platformAction. The compat builder receives
            // compatAction, and only when that action was built.
            notifyBuilder.builder.addAction(platformAction);
        }
        else {
            NotificationCompat.Builder compatBuilder = notifyBuilder.compatBuilder;
            if (compatAction != null) {
                compatBuilder.addAction(compatAction);
            }
        }
        return notifyBuilder;
    }

    /**
     * Returned by both S-21 fill methods. formFiller is null when the page could not be filled;
     * otherwise it is an open filler that the caller must save and release. hasMorePages asks for
     * another call with the advanced date.
     */
    public static class ExportResult {
        public boolean hasMorePages;
        public PdfFormFiller formFiller;
    }

    /**
     * startYear and endYear receive the first and last year numbers of the S-88 form, copied out
     * in exportS88Report.
     */
    public static class WeekRange {
        public int startYear;
        public int endYear;
    }

    /**
     * Identifies an S-88 template by probing for marker fields in a fixed order. The first match
     * wins, so a form that carries several markers gets the earliest kind. An unrecognised form
     * gets UNKNOWN, and finishAndNotify is called.
     */
    public static class MeetingKind {
        public static final int WEEKEND_2012 = 1;
        public static final int WEEKEND = 2;
        public static final int MIDWEEK = 3;
        public static final int MIDWEEK_2012 = 4;
        public static final int UNKNOWN = 5;
        public Context context;
        public int kind;

        public MeetingKind(Context context, PdfFormFiller formFiller) {
            this.context = context;
            kind = UNKNOWN;
            if (formFiller.hasField(context.getString(R.string.s88_LeftFieldName_2017))) {
                kind = WEEKEND_2012;
            }
            else if (formFiller.hasField(context.getString(R.string.s88_BaseMidWeek_2019_Name))) {
                kind = WEEKEND;
            }
            else if (formFiller.hasField(context.getString(R.string.s88_BaseMidWeek_Name))) {
                // Within the midweek group, one further field separates MIDWEEK from MIDWEEK_2012.
                if (formFiller.hasField(context.getString(R.string.s88_MidWeekNumber))) {
                    kind = MIDWEEK;
                }
                else {
                    kind = MIDWEEK_2012;
                }
            }
            if (isUnknownKind()) {
                formFiller.finishAndNotify();
            }
        }

        public boolean isUnknownKind() {
            return (kind == UNKNOWN);
        }
    }

    /**
     * Describes the S-88 layout. serviceType picks the naming scheme, and the two base values
     * offset the names for table 0 and table 1. startYear must be set before any field-name method
     * is called, because every name is computed relative to it.
     */
    public static class ReportLayout {
        public static final int TYPE_UNKNOWN = 5;
        public int startYear;
        public int endYear;
        public int serviceType;
        public int baseMidWeek;
        public int baseWeekEnd;

        public ReportLayout(Activity activity, PdfFormFiller formFiller) {
            // A field named "Service Year_4" marks type 6 with the 2019 bases. Without it, "Year6"
            // marks type 1. A form with neither gets TYPE_UNKNOWN, and both bases stay 0.
            if (formFiller.fields.getFields().containsKey("Service Year_4")) {
                serviceType = 6;
                baseMidWeek = activity.getResources().getInteger(R.integer.s88_BaseMidWeek_2019);
                baseWeekEnd = activity.getResources().getInteger(R.integer.s88_BaseWeekEnd_2019);
            }
            else if (!formFiller.fields.getFields().containsKey("Year6")) {
                serviceType = TYPE_UNKNOWN;
            }
            else {
                serviceType = 1;
                baseMidWeek = activity.getResources().getInteger(R.integer.s88_BaseMidWeek);
                baseWeekEnd = activity.getResources().getInteger(R.integer.s88_BaseWeekEnd);
            }
            if (serviceType == TYPE_UNKNOWN) {
                formFiller.finishAndNotify();
            }
        }

        /**
         * Attendance is column 1 of a month's three cells, average is column 2 and the meeting
         * count is column 0. Table 0 uses baseMidWeek and table 1 uses baseWeekEnd, and any other
         * table returns null.
         */
        public String attendanceFieldName(int dataTable, int serviceYear, int month) {
            switch (dataTable) {
                case 0:
                    return (CellTypes.ordinal(serviceType) != 5 ?
                            "Text".concat(buildCellNumber(serviceYear, month, 0, 1)) :
                            buildColumnName(serviceYear, month, "Attendance", baseMidWeek));
                case 1:
                    return (CellTypes.ordinal(serviceType) != 5 ?
                            "Text".concat(buildCellNumber(serviceYear, month, 1, 1)) :
                            buildColumnName(serviceYear, month, "Attendance", baseWeekEnd));
            }
            return null;
        }

        /**
         * Same scheme as attendanceFieldName, with column 2 and the "Average" column name.
         */
        public String averageFieldName(int dataTable, int serviceYear, int month) {
            switch (dataTable) {
                case 0:
                    return (CellTypes.ordinal(serviceType) != 5 ?
                            "Text".concat(buildCellNumber(serviceYear, month, 0, 2)) :
                            buildColumnName(serviceYear, month, "Average", baseMidWeek));
                case 1:
                    return (CellTypes.ordinal(serviceType) != 5 ?
                            "Text".concat(buildCellNumber(serviceYear, month, 1, 2)) :
                            buildColumnName(serviceYear, month, "Average", baseWeekEnd));
            }
            return null;
        }

        /**
         * Same scheme as attendanceFieldName, with column 0 and the "Meeting" column name.
         */
        public String meetingFieldName(int dataTable, int serviceYear, int month) {
            switch (dataTable) {
                case 0:
                    return (CellTypes.ordinal(serviceType) != 5 ?
                            "Text".concat(buildCellNumber(serviceYear, month, 0, 0)) :
                            buildColumnName(serviceYear, month, "Meeting", baseMidWeek));
                case 1:
                    return (CellTypes.ordinal(serviceType) != 5 ?
                            "Text".concat(buildCellNumber(serviceYear, month, 1, 0)) :
                            buildColumnName(serviceYear, month, "Meeting", baseWeekEnd));
            }
            return null;
        }

        // month is 0-based, -1 for totals
        public final String buildColumnName(int serviceYear, int month, String columnName, int weekBase) {
            String monthName;
            if (month == -1) {
                monthName = "Total";
            }
            else {
                // The month index maps to its position in the service year: September (8) gives 1,
                // December (11) gives 4, January (0) gives 5 and August (7) gives 12.
                monthName = String.valueOf((month >= 8 ? month - 7 : month + 5));
            }
            // The serviceYear argument is the row's calendar year and is turned into a service
            // year with month. For example, startYear 7, year 7, month 9, weekBase 0 and
            // "Attendance" give "1-Attendance_2". With month -1 the suffix is "Total".
            return String.valueOf((getServiceYear(serviceYear, month) - startYear + 1 + weekBase)).concat("-").concat(columnName).concat("_").concat(monthName);
        }

        public final String buildCellNumber(int serviceYear, int month, int dataTable, int column) {
            int offset;
            if (dataTable == 0) {
                offset = baseMidWeek;
            }
            else {
                offset = baseWeekEnd;
            }
            // Numbering starts one past the base, so with base 10 the first cell of a year block
            // is 11.
            offset++;
            // Each service year takes a block of 39 cells: 12 months of 3 columns, plus 3 total
            // cells at offset 36. Months run from September (index 0) to August (index 11). The
            // serviceYear argument receives the calendar year of the row and becomes a service
            // year here together with month. For example, startYear 7, a row of year 6 in October
            // (9), base 10 and column 1 give (6 - 7 + 1) * 39 + 11 + (9 - 8) * 3 + 1 = 15.
            int startCell = (getServiceYear(serviceYear, month) - startYear + 1) * 39 + offset;
            if (month == -1) {
                startCell += 36;
            }
            else {
                startCell += (month >= 8 ? month - 8 : month + 4) * 3;
            }
            return String.valueOf(startCell + column);
        }

        /**
         * The prefix depends on serviceType, and the index is appended as is, so index 2 gives
         * "Year2" or "Service Year_2".
         */
        public String yearFieldName(int index) {
            return (CellTypes.ordinal(serviceType) != 5 ? "Year" :
                    "Service Year_").concat(String.valueOf(index));
        }

        public boolean isServiceYearFormat() {
            // Only types 6 and 7 count as one-year forms; the constructor itself sets 6, 1 or
            // TYPE_UNKNOWN.
            int type = serviceType;
            return (type == 6 || type == 7);
        }
    }

    /**
     * Maps the parts of an S-21 card to the field names of the detected template. The constructor
     * sets kind by probing marker fields, and every name method branches on it. Most names include
     * count, the current section, so callers may change count only between sections.
     */
    public static class FieldNames {
        /**
         * Set to 1 only for a kind 6 form that also carries one further field; serviceYearField
         * then returns that field's name for the first section.
         */
        public int hasSpecialFlag = 0;
        public int total = 2;   // number of sections on one page
        public Context context;
        /**
         * 7, 6 or 10 for a recognised template, and 5 when none of the probed fields exist.
         */
        public int kind;
        public int count;       // current section on the page

        // month is 0-based, -1 for totals, -2 for averages
        public String reportField(int month, int column) {
            if (CellTypes.ordinal(kind) != 9) {
                switch (column) {
                    case 0:
                        return buildFieldName(month, context.getString(2131624750));
                    case 1:
                        return buildFieldName(month, context.getString(2131624769));
                    case 2:
                        return buildFieldName(month, context.getString(2131624744));
                    case 3:
                        return buildFieldName(month, context.getString(2131624751));
                    case 4:
                        return buildFieldName(month, context.getString(2131624768));
                }
                int resId;
                if (CellTypes.ordinal(kind) != 6) {
                    switch (month) {
                        case -2:
                            resId = 2131624755;
                            break;
                        case 0:
                            resId = 2131624758;
                            break;
                        case 1:
                            resId = 2131624757;
                            break;
                        case 2:
                            resId = 2131624761;
                            break;
                        case 3:
                            resId = 2131624753;
                            break;
                        case 4:
                            resId = 2131624762;
                            break;
                        case 5:
                            resId = 2131624760;
                            break;
                        case 6:
                            resId = 2131624759;
                            break;
                        case 7:
                            resId = 2131624754;
                            break;
                        case 8:
                            resId = 2131624765;
                            break;
                        case 9:
                            resId = 2131624764;
                            break;
                        case 10:
                            resId = 2131624763;
                            break;
                        case 11:
                            resId = 2131624756;
                            break;
                        default:
                            resId = 2131624766;
                            break;
                    }
                }
                else {
                    switch (month) {
                        case -2:
                            resId = 2131624006;
                            break;
                        case 0:
                            resId = 2131624009;
                            break;
                        case 1:
                            resId = 2131624008;
                            break;
                        case 2:
                            resId = 2131624012;
                            break;
                        case 3:
                            resId = 2131624004;
                            break;
                        case 4:
                            resId = 2131624013;
                            break;
                        case 5:
                            resId = 2131624011;
                            break;
                        case 6:
                            resId = 2131624010;
                            break;
                        case 7:
                            resId = 2131624005;
                            break;
                        case 8:
                            resId = 2131624016;
                            break;
                        case 9:
                            resId = 2131624015;
                            break;
                        case 10:
                            resId = 2131624014;
                            break;
                        case 11:
                            resId = 2131624007;
                            break;
                        default:
                            resId = 2131624017;
                            break;
                    }
                }
                // Only section 2 gets the "_2" suffix; section 1 uses the bare resource string.
                return (count == 2 ? context.getString(resId).concat("_").concat(String.valueOf(count))
                        : context.getString(resId));
            }
            // The scroll layout encodes column and month in the name itself: column 5 takes the
            // text postfix and every other column the value postfix.
            if (column != 5) {
                return buildScrollFieldName(month, column, "_S21_Value");
            }
            return buildScrollFieldName(month, 5, "_Text_Scroll");
        }

        /**
         * Marker fields are tested in a fixed order. Kinds 7, 6 and 10 start at section 1, and
         * kind 10 allows only one section per page. Kind 5 leaves count at 0 and calls
         * finishAndNotify.
         */
        public FieldNames(Context context, PdfFormFiller formFiller) {
            this.context = context;
            if (formFiller.hasField(context.getString(2131624016))) {
                kind = 7;
                count = 1;
            }
            else if (formFiller.hasField(context.getString(2131624745))) {
                kind = 6;
                count = 1;
                if (formFiller.hasField(context.getString(2131624027))) {
                    hasSpecialFlag = 1;
                }
            }
            else if (formFiller.hasField(context.getString(2131624779))) {
                kind = 10;
                count = 1;
                total = 1;
            }
            else {
                kind = 5;
            }
            if (isOtherKind()) {
                formFiller.finishAndNotify();
            }
        }

        /**
         * Each header getter picks one of three resource strings by the ordinal of kind: 6, 9 or
         * anything else. None depends on count, so header fields are written once per page.
         */
        public String anointedField() {
            switch (CellTypes.ordinal(kind)) {
                case 6:
                    return context.getString(2131623994);
                case 9:
                    return context.getString(2131624770);
                default:
                    return context.getString(2131624739);
            }
        }

        public String baptismDateField() {
            switch (CellTypes.ordinal(kind)) {
                case 6:
                    return context.getString(2131623995);
                case 9:
                    return context.getString(2131624771);
                default:
                    return context.getString(2131624740);
            }
        }

        public String birthDateField() {
            switch (CellTypes.ordinal(kind)) {
                case 6:
                    return context.getString(2131623996);
                case 9:
                    return context.getString(2131624772);
                default:
                    return context.getString(2131624741);
            }
        }

        public String elderField() {
            switch (CellTypes.ordinal(kind)) {
                case 6:
                    return context.getString(2131623997);
                case 9:
                    return context.getString(2131624773);
                default:
                    return context.getString(2131624742);
            }
        }

        public String otherSexField() {
            switch (CellTypes.ordinal(kind)) {
                case 6:
                    return context.getString(2131623998);
                case 9:
                    return context.getString(2131624774);
                default:
                    return context.getString(2131624743);
            }
        }

        public String sexField() {
            switch (CellTypes.ordinal(kind)) {
                case 6:
                    return context.getString(2131623999);
                case 9:
                    return context.getString(2131624777);
                default:
                    return context.getString(2131624746);
            }
        }

        public String servantField() {
            switch (CellTypes.ordinal(kind)) {
                case 6:
                    return context.getString(2131624000);
                case 9:
                    return context.getString(2131624778);
                default:
                    return context.getString(2131624747);
            }
        }

        public String nameField() {
            switch (CellTypes.ordinal(kind)) {
                case 6:
                    return context.getString(2131624001);
                case 9:
                    return context.getString(2131624779);
                default:
                    return context.getString(2131624748);
            }
        }

        public String notAnointedField() {
            switch (CellTypes.ordinal(kind)) {
                case 6:
                    return context.getString(2131624002);
                case 9:
                    return context.getString(2131624780);
                default:
                    return context.getString(2131624749);
            }
        }

        public String regularPioneerField() {
            switch (CellTypes.ordinal(kind)) {
                case 6:
                    return context.getString(2131624003);
                case 9:
                    return context.getString(2131624783);
                default:
                    return context.getString(2131624752);
            }
        }

        /**
         * Unlike the header getters, this name follows the section. Section 2 gets "_2" in two of
         * the branches, and hasSpecialFlag changes the name only for section 1 outside ordinals 6
         * and 9.
         */
        public String serviceYearField() {
            int ordinal = CellTypes.ordinal(kind);
            if (ordinal == 6) {
                if (count == 2) {
                    return context.getString(2131624018).concat("_").concat(String.valueOf(count));
                }
                return context.getString(2131624018);
            }
            if (ordinal == 9) {
                return context.getString(2131624798);
            }
            if (count == 2) {
                return context.getString(2131624767).concat("_").concat(String.valueOf(count));
            }
            if (hasSpecialFlag == 1) {
                return context.getString(2131624027);
            }
            return context.getString(2131624767);
        }

        /**
         * Builds "<count>-<caption>_<month>", where month is the 1 to 12 position in the service
         * year, or Total or Average. Count 2, month 0 and caption X give "2-X_5".
         */
        public final String buildFieldName(int month, String caption) {
            String monthName;
            if (month == -2) {
                monthName = "Average";
            }
            else if (month == -1) {
                monthName = "Total";
            }
            else {
                monthName = String.valueOf((month >= 8 ? month - 7 : month + 5));
            }
            return String.valueOf(count).concat("-").concat(caption).concat("_").concat(monthName);
        }

        public String averageField(int column) {
            return reportField(-2, column);
        }

        public String totalField(int column) {
            return reportField(-1, column);
        }

        /**
         * Builds "90<column+1>_<month><postfix>", with months numbered 1 to 12 from September and
         * 13 and 14 for total and average. Column 2 in September with "_S21_Value" gives
         * "903_1_S21_Value".
         */
        public final String buildScrollFieldName(int month, int column, String postfix) {
            int monthNo;
            if (month == -2) {
                monthNo = 14;    // average
            }
            else if (month == -1) {
                monthNo = 13;    // total
            }
            else {
                monthNo = (month >= 8 ? month - 7 : month + 5);
            }
            return "90" +
                    String.valueOf((column + 1)) +
                    "_" +
                    String.valueOf(monthNo) +
                    postfix;
        }

        /**
         * Sections are numbered from 1, so with total 2 one count++ is allowed per page, and with
         * total 1 none.
         */
        public boolean hasNextSection() {
            return (count < total);
        }

        public boolean isOtherKind() {
            return (kind == 5);
        }
    }

    /**
     * Months are 0-based, and months before 8 belong to the service year that began in the
     * previous calendar year: (8, 2) gives 7 and (8, 9) gives 8. Month -1 also counts as before
     * September.
     */
    public static int getServiceYear(int year, int month) {
        return month < 8 ? year - 1 : year;
    }

    /**
     * Type 5 uses the range title. Type 10 maps the period length from periodToMonths to a fixed
     * title for 6, 12, 24 or 36 months and uses the period title otherwise, as do all other types.
     */
    public static String getReportTitle(Activity activity, DateUtils.ServiceDate date, int type) {
        switch (type) {
            case 5:
                return DateUtils.getRangeTitle(activity, date, type);
            case 10:
                int months = ServiceLauncher.periodToMonths(date);
                switch (months) {
                    case 6:
                        return activity.getString(R.string.reportSpan_2013to2020_6mons);
                    case 12:
                        return activity.getString(R.string.reportSpan_2013to2020_12mons);
                    case 24:
                        return activity.getString(R.string.reportSpan_2013to2020_24mons);
                    case 36:
                        return activity.getString(R.string.reportSpan_2013to2020_36mons);
                    default:
                        return DateUtils.getPeriodTitle(activity, date, type);
                }
            default:
                return DateUtils.getPeriodTitle(activity, date, type);
        }
    }

    /**
     * Appends month indexes while advancing currentDate in place, one month at a time, until it
     * passes fromYear/fromMonth. Setting day to 1 before the loop lets the third clause include
     * the target month itself. When currentDate already lies past the target, nothing is added,
     * and indexes already in the list are not checked.
     */
    public static void collectMonthsToProcess(ArrayList<Integer> monthsList, DateUtils.ServiceDate currentDate, int fromYear, int fromMonth) {
        currentDate.day = 1;
        // adds the months from currentDate until fromYear/fromMonth
        while ((fromYear > currentDate.year) ||
                (fromYear == currentDate.year && fromMonth > currentDate.month) ||
                (fromYear == currentDate.year && fromMonth == currentDate.month && currentDate.day <= 1)) {
            monthsList.add(currentDate.month);
            currentDate.addMonths(1);
        }
    }

    /**
     * Every month index from 0 to 11 missing from monthList gets the zero-report remark and counts
     * as filled. Averages therefore divide by reported and empty months together, but not by
     * months before the start or still to come: 3 reported plus 5 empty months divide by 8.
     */
    public static void fillTotals(PdfFormFiller formFiller, FieldNames fieldNames, float sizeReports, float sizeRemarks, ArrayList<Integer> monthList, int monthsFilled, int totalPlacements, int totalVideo, int totalHours, int totalMinutes, int totalVisits, int totalStudies, int totalReports) throws DocumentException, IOException {
        // fill empty months
        String nullValue = StringUtils.formatRes(formFiller.activity, R.string.s21_reportsInMonth, String.valueOf(0));
        for (int i = 0; i < 12; i++) {
            if (!monthList.contains(i)) {
                formFiller.setTextField(fieldNames.reportField(i, 5), nullValue, sizeRemarks);
                monthsFilled++;
            }
        }
        // fillAverages writes nothing unless more than one month counts.
        fillAverages(formFiller, fieldNames, sizeReports, monthsFilled, totalPlacements, totalVideo, totalHours, totalMinutes, totalVisits, totalStudies);
        if (monthsFilled > 1) {
            StringBuilder text = new StringBuilder();
            text.append(StringUtils.formatRes(formFiller.activity, R.string.s21_reportsInMonth, String.valueOf(totalReports)));
            if (totalReports > 0) {
                // The average per report is total minutes divided by totalReports with integer
                // division: 25 h 10 min over 4 reports gives 1510 / 4 = 377.
                DateUtils.Tally tally = new DateUtils.Tally(0, (totalHours * 60 + totalMinutes) / totalReports, 0, 0);
                text.append(";  ");
                Context context = formFiller.activity;
                String averageText = tally.toText(context);
                text.append(StringUtils.formatLabel(context, context.getString(R.string.reportLabel_AverageMonth), averageText));
            }
            formFiller.setTextField(fieldNames.totalField(5), text.toString(), sizeRemarks);
            // Reports per month are rounded to one decimal, so 23 reports over 8 months give about
            // 2.9.
            String averageReports = StringUtils.formatRes(formFiller.activity, R.string.s_number_DecimalWithOne, String.valueOf(DialogUtils.roundFloat((float)totalReports / monthsFilled, 1)));
            formFiller.setTextField(fieldNames.averageField(5), "" + averageReports, sizeRemarks);
        }
    }

    /**
     * With one month or none, the whole method is skipped. Totals are written for all five
     * columns, hours only when non-zero. Each average divides a total by monthsFilled as a float
     * and passes 2 as the digit count.
     */
    public static void fillAverages(PdfFormFiller formFiller, FieldNames fieldNames, float sizeReports, int monthsFilled, int totalPlacements, int totalVideo, int totalHours, int totalMinutes, int totalVisits, int totalStudies) throws DocumentException, IOException {
        if (monthsFilled > 1) {
            formFiller.setIntField(fieldNames.totalField(0), totalPlacements, sizeReports);
            formFiller.setIntField(fieldNames.totalField(1), totalVideo, sizeReports);
            int totMinutes = totalHours * 60 + totalMinutes;
            int wholeHours = totMinutes / 60;
            // Minutes are folded into hours before both the total and the average: 10 h 90 min
            // gives a total of 11.5 and, over 3 months, an average of about 3.83.
            int restMinutes = totMinutes % 60;
            if (restMinutes == 0) {
                formFiller.setIntFieldIfNonZero(fieldNames.totalField(2), wholeHours, sizeReports);
            }
            else {
                String fieldName = fieldNames.totalField(2);
                float decimalHours = DialogUtils.roundFloat(wholeHours + restMinutes * 100.0F / 6000.0F, 2);
                if (decimalHours != 0) {
                    formFiller.setTextField(fieldName, String.valueOf(decimalHours), sizeReports);
                }
            }
            formFiller.setIntField(fieldNames.totalField(3), totalVisits, sizeReports);
            formFiller.setIntField(fieldNames.totalField(4), totalStudies, sizeReports);

            formFiller.setFormattedNumber(fieldNames.averageField(0), (float)totalPlacements / monthsFilled, 2, sizeReports);
            formFiller.setFormattedNumber(fieldNames.averageField(1), (float)totalVideo / monthsFilled, 2, sizeReports);
            String averageHoursField = fieldNames.averageField(2);
            if (restMinutes == 0) {
                // In the whole-hour case, the average is wholeHours / monthsFilled as a float, so
                // 10 hours over 4 months give 2.5.
                float averageHours = (float)wholeHours / monthsFilled;
                if (averageHours != 0) {
                    formFiller.setFormattedNumber(averageHoursField, averageHours, 2, sizeReports);
                }
            }
            else {
                float averageHours = (wholeHours + restMinutes * 100.0F / 6000.0F) / monthsFilled;
                if (averageHours != 0) {
                    formFiller.setFormattedNumber(averageHoursField, averageHours, 2, sizeReports);
                }
            }
            formFiller.setFormattedNumber(fieldNames.averageField(3), (float)totalVisits / monthsFilled, 2, sizeReports);
            formFiller.setFormattedNumber(fieldNames.averageField(4), (float)totalStudies / monthsFilled, 2, sizeReports);
        }
    }

    /**
     * Name "A" with service year 7 gives "A_8", the printed year.
     */
    public static String buildFileName(String name, DateUtils.ServiceDate date, int type, boolean mailing) {
        // The service year is appended unless mailing or for the S-21 book
        return (!mailing && type != 10 ?
                name.concat("_").concat(String.valueOf(date.getServiceYear() + 1)) : name);
    }

    /**
     * Produces one group report and appends its URI when the text of option - 100 occurs in
     * individualId. With includeDetail, exportPdf fills it from the S-21 template, without the
     * quick-export name, so the app name prefixes the file. Otherwise PublisherListFragment builds
     * it. A null URI is not added.
     */
    public static void addPdfToList(Activity activity, String title, DialogUtils.GroupItem group, DateUtils.ServiceDate date, int type, int option, FileHelper.DocumentFile outputFolder, FileHelper.DocumentFile templateFile, String individualId, ArrayList uriList, boolean includeDetail) {
        if (individualId.contains(String.valueOf(option - 100))) {
            Uri uri;
            if (includeDetail) {
                uri = exportPdf(activity, title, group, date, type, option, templateFile, outputFolder, false);
            }
            else {
                uri = PublisherListFragment.buildReportUri(activity, title, group, date, type, option, outputFolder, false);
            }
            if (uri != null) {
                uriList.add(uri);
            }
        }
    }

    /**
     * Writes one table of the S-88 for one service year. Each month with meetings gets its week
     * count, summed attendance and an average from divideRounded; the year totals follow, and
     * months without meetings stay blank. Weeks of 50, 60, 70 and 80 give 4 meetings, 260 and an
     * average of 65.
     */
    public static void fillMonthlyColumns(PdfFormFiller formFiller, PublisherDatabase.ChartData[] monthlyData, int dataTable, ReportLayout layout, float sizeReports) throws DocumentException, IOException {
        int serviceYear = 0;
        int yearMeetings = 0;
        int yearAttendance = 0;
        for (PublisherDatabase.ChartData data: monthlyData ) {
            if (data != null) {
                PublisherDatabase.ReportTotals reportTotals = (dataTable == 0) ? data.hours : data.minutes;
                if (reportTotals.count > 0) {
                    // All entries belong to one service year, so serviceYear takes that year from
                    // the first month that has meetings. It stays 0 when no month has any, and
                    // then no totals are written.
                    if (serviceYear == 0) {
                        serviceYear = data.date.getServiceYear();
                    }
                    int monthAttendance = reportTotals.sumHours();
                    formFiller.setIntField(layout.meetingFieldName(dataTable, data.date.year, data.date.month), reportTotals.count, sizeReports);
                    formFiller.setIntField(layout.attendanceFieldName(dataTable, data.date.year, data.date.month), monthAttendance, sizeReports);
                    if (reportTotals.count > 0) {
                        formFiller.setIntField(layout.averageFieldName(dataTable, data.date.year, data.date.month), DialogUtils.divideRounded(monthAttendance, reportTotals.count), sizeReports);
                    }
                    yearMeetings += reportTotals.count;
                    yearAttendance += monthAttendance;
                }
            }
        }
        if (serviceYear > 0) {
            // 'Sum' columns only exist in the older forms
            if (!layout.isServiceYearFormat()) {
                // The totals use serviceYear + 1 with month -1. getServiceYear maps that back to
                // serviceYear because -1 is below 8, so the totals land in the same year block as
                // the months.
                formFiller.setIntField(layout.meetingFieldName(dataTable, serviceYear + 1, -1), yearMeetings, sizeReports);
                formFiller.setIntField(layout.attendanceFieldName(dataTable, serviceYear + 1, -1), yearAttendance, sizeReports);
            }
            // The year average is taken over all meetings of the year, not over the month
            // averages: 4 weeks totalling 260 plus 5 weeks totalling 300 give 560 divided by 9
            // through divideRounded.
            if (yearMeetings > 0) {
                formFiller.setIntField(layout.averageFieldName(dataTable, serviceYear + 1, -1), DialogUtils.divideRounded(yearAttendance, yearMeetings), sizeReports);
            }
        }
    }

    /**
     * Per-publisher counterpart of fillTotals, with no empty-month remarks. After the usual totals
     * and averages, the total remark shows the year's credit, but only with more than one month
     * and a positive credit.
     */
    public static void fillTotalsWithCredit(PdfFormFiller formFiller, FieldNames fieldNames, float sizeReports, int monthsFilled, int totalPlacements, int totalVideo, int totalHours, int totalMinutes, int totalVisits, int totalStudies, float sizeRemarks, int totalCredit) throws DocumentException, IOException {
        fillAverages(formFiller, fieldNames, sizeReports, monthsFilled, totalPlacements, totalVideo, totalHours, totalMinutes, totalVisits, totalStudies);
        if (monthsFilled > 1 && totalCredit > 0) {
            formFiller.setTextField(fieldNames.totalField(5), StringUtils.formatRes(formFiller.activity, R.string.s21_reportsInYear, String.valueOf(totalCredit)), sizeRemarks);
        }
    }
}
