/*
 * Fills the S1 PDF template for one period with congregation settings and monthly report totals,
 * saves it into the configured S1 export folder, then hands the file to FileHelper.completeExport.
 * run first checks the folder permission and shows a progress message. fillAndSave then creates
 * the output, and probes for fields in the loaded template pick a userType. A userType of 5 hands
 * the export to MainActivity.exportS1Report; the other values go on to fill the header, totals,
 * signature and an optional summary field, each field name chosen from userType. The database is
 * opened only for the totals and closed in the finally block, and the generator is released at the
 * end.
 */
package com.service.secretary;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.service.common.DateUtils;
import com.service.common.DialogUtils;
import com.service.secretary.preferences.ExportPreference;

import app.db.DrawerAdapter;
import app.export.ServiceLauncher;
import file.export.FileHelper;
import app.pdf.PdfFormFiller;
import support.EnumValues;
import util.ErrorReporter;

/**
 * Runs synchronously on whatever thread calls run, and uses the activity for strings, preferences,
 * messages and the export itself.
 */
public class ExportS1Task  implements Runnable
{
    public final Activity activity;
    public final DateUtils.ServiceDate period;
    public final FileHelper.ExportAction exportMode;

    public ExportS1Task(Activity activity, DateUtils.ServiceDate period, FileHelper.ExportAction exportMode)
    {
        this.activity = activity;
        this.period = period;
        this.exportMode = exportMode;
    }

    @Override
    public void run() {
        // make sure folder is configured
        FileHelper.DocumentFile outputFolder = ExportPreference.GetExportS1Folder(activity);
        // When ensurePermission reports false for the configured folder, the task stops before any
        // PDF work or message; request code 3429 is handed to that call.
        if(!outputFolder.ensurePermission(activity, 3429)) return;

        ErrorReporter.showMessage(activity, 2131624278);

        // generate PDF
        PdfFormFiller generator = new PdfFormFiller(activity);
        // Starts as null so the finally block can tell whether the database was ever opened, since
        // failures before the totals section never open it.
        PublisherDatabase db = null;
        try
        {
            FileHelper.DocumentFile templateFile = ExportPreference.GetS1File(activity);
            // The output name is the period key joined with "-" plus a fixed suffix, e.g. a key K
            // gives K-S1.
            String outputName = period.toKey("-").concat("-S1");

            // A false result means no output was produced, so the generator is released and
            // nothing is exported.
            if(!generator.fillAndSave(templateFile, true, outputFolder, outputName))
            {
                generator.release();
                return;
            }

            // pick the form layout from the fields the template contains
            int userType;
            // The probes run in order and the first match wins, so a template with both fields
            // gets 8, one with only the second gets 9, and one with neither gets 5.
            if(generator.hasField(activity.getString(2131624733)))
            {
                userType = 8;
            }
            else if(generator.hasField(activity.getString(2131624646)))
            {
                userType = 9;
            }
            else
            {
                userType = 5;
            }

            if(userType == 5)
            {
                generator.finishAndNotify();
            }

            // For userType 5 the template is not filled here; after finishAndNotify the export is
            // delegated to MainActivity.exportS1Report, and the method returns before any
            // preference or database access.
            if(userType == 5)
            {
                MainActivity.exportS1Report(activity, period);
                generator.release();
                return;
            }

            // set information
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);

            // The three font sizes come from string preferences, with resource strings as
            // defaults, and are parsed with parseFloatSafe; header fields, totals and the
            // signature each use their own size.
            final float sizeHeader = DialogUtils.parseFloatSafe(settings.getString("prefExportS1ConfSizeHeader", activity.getString(2131623938)));
            final float sizeReports = DialogUtils.parseFloatSafe(settings.getString("prefExportS1ConfSizeReports", activity.getString(2131623939)));
            final float sizeSignature = DialogUtils.parseFloatSafe(settings.getString("prefExportS1ConfSizeSignature", activity.getString(2131623940)));

            // header
            String congName = settings.getString("prefExportS1ConfCongregationName", "");
            // Each header field name is picked by whether EnumValues.ordinal(userType) equals 7,
            // and an unset congregation preference writes an empty string.
            generator.setTextField(
                activity.getString(EnumValues.ordinal(userType) != 7 ? 2131624735 : 2131624709),
                congName, sizeHeader);

            String congCity = settings.getString("prefExportS1ConfCongregationCity", "");
            generator.setTextField(
                activity.getString(EnumValues.ordinal(userType) != 7 ? 2131624734 : 2131624708),
                congCity, sizeHeader);

            String congProvince = settings.getString("prefExportS1ConfCongregationProvince", "");
            generator.setTextField(
                activity.getString(EnumValues.ordinal(userType) != 7 ? 2131624738 : 2131624712),
                congProvince, sizeHeader);

            // The date header uses the period's display name, the same value later passed as the
            // notification subtitle.
            String date = period.getDisplayName(activity);

            generator.setTextField(
                activity.getString(EnumValues.ordinal(userType) != 7 ? 2131624737 : 2131624711),
                date, sizeHeader);

            String congNo = settings.getString("prefExportS1ConfCongregationNumber", "");
            generator.setTextField(
                activity.getString(EnumValues.ordinal(userType) != 7 ? 2131624736 : 2131624710),
                congNo, sizeHeader);

            // reports
            db = new PublisherDatabase(activity, true);

            // Opened only now, after the template checks, so the early returns above never leave a
            // database open.
            db.open();

            // MonthlyReport is built for the same period as the header, so all totals below
            // describe one month.
            PublisherDatabase.MonthlyReport report = new PublisherDatabase.MonthlyReport(activity, period);
            // Three groups of six totals follow, plain, PA and PR, then extraHours and the active
            // publishers. Each field name is chosen by EnumValues.ordinal(userType) != 8.
            generator.setIntField(EnumValues.ordinal(userType) != 8 ? activity.getString(2131624724) : activity.getString(2131624637), report.publisherReports, sizeReports);
            generator.setIntField(EnumValues.ordinal(userType) != 8 ? activity.getString(2131624723) : activity.getString(2131624636), report.publisherPlacements, sizeReports);
            generator.setIntField(EnumValues.ordinal(userType) != 8 ? activity.getString(2131624726) : activity.getString(2131624639), report.publisherVideos, sizeReports);
            generator.setIntField(EnumValues.ordinal(userType) != 8 ? activity.getString(2131624722) : activity.getString(2131624635), report.publisherHours, sizeReports);
            generator.setIntField(EnumValues.ordinal(userType) != 8 ? activity.getString(2131624725) : activity.getString(2131624638), report.publisherReturnVisits, sizeReports);
            generator.setIntField(EnumValues.ordinal(userType) != 8 ? activity.getString(2131624721) : activity.getString(2131624634), report.publisherStudies, sizeReports);

            generator.setIntField(EnumValues.ordinal(userType) != 8 ? activity.getString(2131624717) : activity.getString(2131624630), report.auxiliaryReports, sizeReports);
            generator.setIntField(EnumValues.ordinal(userType) != 8 ? activity.getString(2131624716) : activity.getString(2131624629), report.auxiliaryPlacements, sizeReports);
            generator.setIntField(EnumValues.ordinal(userType) != 8 ? activity.getString(2131624719) : activity.getString(2131624632), report.auxiliaryVideos, sizeReports);
            generator.setIntField(EnumValues.ordinal(userType) != 8 ? activity.getString(2131624715) : activity.getString(2131624628), report.auxiliaryHours, sizeReports);
            generator.setIntField(EnumValues.ordinal(userType) != 8 ? activity.getString(2131624718) : activity.getString(2131624631), report.auxiliaryReturnVisits, sizeReports);
            generator.setIntField(EnumValues.ordinal(userType) != 8 ? activity.getString(2131624714) : activity.getString(2131624627), report.auxiliaryStudies, sizeReports);

            generator.setIntField(EnumValues.ordinal(userType) != 8 ? activity.getString(2131624730) : activity.getString(2131624643), report.regularReports, sizeReports);
            generator.setIntField(EnumValues.ordinal(userType) != 8 ? activity.getString(2131624729) : activity.getString(2131624642), report.regularPlacements, sizeReports);
            generator.setIntField(EnumValues.ordinal(userType) != 8 ? activity.getString(2131624732) : activity.getString(2131624645), report.regularVideos, sizeReports);
            generator.setIntField(EnumValues.ordinal(userType) != 8 ? activity.getString(2131624728) : activity.getString(2131624641), report.regularHours, sizeReports);
            generator.setIntField(EnumValues.ordinal(userType) != 8 ? activity.getString(2131624731) : activity.getString(2131624644), report.regularReturnVisits, sizeReports);
            generator.setIntField(EnumValues.ordinal(userType) != 8 ? activity.getString(2131624727) : activity.getString(2131624640), report.regularStudies, sizeReports);

            generator.setIntField(EnumValues.ordinal(userType) != 8 ? activity.getString(2131624713) : activity.getString(2131624626), report.extraHours, sizeReports);
            generator.setIntField(EnumValues.ordinal(userType) != 8 ? activity.getString(R.string.s1_field_active_publishers) : activity.getString(R.string.s1_v2_field_active_publishers), report.activePublishers, sizeReports);

            // signature
            String secretary = settings.getString("prefCongregationSecretary", "");
            // The two possible signature field names are the same ones probed when choosing
            // userType, and an unset secretary preference writes an empty string.
            generator.setTextField((EnumValues.ordinal(userType) != 8 ? activity.getString(2131624733) : activity.getString(2131624646)), secretary, sizeSignature);

            // optional total; a failure here does not stop the export
            try
            {
                // The summary total is best effort: any exception is only logged, and a null
                // result leaves the field unset; either way the export carries on.
                Integer summaryTotal = db.buildSummary(new DrawerAdapter.ChartDataSet(0, "", ""), period, 1).minutes.averageHours();
                if(summaryTotal != null)
                {
                    generator.setIntField((EnumValues.ordinal(userType) != 8 ? activity.getString(2131624720) : activity.getString(2131624633)), summaryTotal, sizeReports);
                }
            }
            catch (Exception e)
            {
                ErrorReporter.logException(e, activity);
            }

            // The URI comes from the generator's target that fillAndSave wrote, so it names the
            // filled PDF.
            Uri outputUri = generator.target.outputUri;
            String title = activity.getString(2131624445);
            String subtitle = period.getDisplayName(activity);
            // The id is derived from year scaled by 100 and month, e.g. year 7
            // contributes 700.
            int notificationId = DialogUtils.makeNotificationId(period.year * 100, period.month);
            // The secretary tab is registered before completeExport; the "secretary" tag and
            // drawable are passed along with the mode, title, subtitle and notification id.
            ServiceLauncher.registerSecretaryTab(activity);
            FileHelper.completeExport(exportMode, outputUri, activity, title,
                subtitle, notificationId, R.drawable.ic_file_move_outline_white_24dp, null, "secretary");
        }
        catch (Exception e)
        {
            // Any failure while filling or exporting is reported to the user instead of thrown,
            // and the finally block still runs.
            ErrorReporter.reportException(e, activity);
        }
        finally
        {
            // Closes the database only if the totals section was reached.
            if(db != null) db.closeOpenHelper();
        }

        // Reached after the try completes or after a reported exception; the early returns release
        // the generator themselves.
        generator.release();
    }
}
