/*
 * A card for one publisher's report that builds a share dialog and acts on the chosen entry. It
 * can send an HTML text of the month's figures, or export the report through
 * ServiceReportFragment, after a recommended-form dialog when PdfSettingsPreference shows one. For
 * index 5 only, it can also start a ReportExporter export thread. The text combines data (the
 * report's figures), report (goal progress) and extraReport (averages); the goal and averages
 * sections appear only when present. data and report must be set before the text option is used.
 */
package com.service.secretary;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.service.common.DialogUtils;
import com.service.common.DialogUtils.ListItem;
import com.service.common.HtmlMessageBuilder;
import com.service.secretary.PublisherDatabase.GoalState;
import com.service.secretary.PublisherDatabase.ReportSummary;
import com.service.secretary.preferences.GeneralPreference;

import app.export.ServiceLauncher;
import app.export.ServiceReportFragment;
import app.pdf.PdfSettingsPreference;
import file.export.FileHelper;
import util.StringUtils;

import java.util.ArrayList;

public class CardReportPublisher extends BaseReportCard {

    /**
     * Must be non-null when the text is built. A null or empty target leaves the whole goal
     * section out.
     */
    public GoalState report;
    /**
     * Optional; when null, the averages section is omitted.
     */
    public ReportSummary extraReport;

    public CardReportPublisher(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflateLayout(R.layout.publisher_card_report);

        Button share = findViewById(R.id.btnShare);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showShareDialog();
            }
        });
    }

    private String getBodyReportShare() {

        // A label resource id chosen by preference, used for the distance row in both the totals
        // and the averages sections.
        int preferDistanceTitle = GeneralPreference.getPrefDistanceTitle(context);

        HtmlMessageBuilder sb = new HtmlMessageBuilder(context);
        String nameLabel = context.getString(2131624274);
        sb.appendLabeledValue(nameLabel, data.label);

        String dateLabel;
        String dateText;
        // Index 5 uses format() with its own label; any other index uses the display name.
        // getSubjectShare applies the same rule, so subject and body show the same date.
        if(data.index == 5) {
            dateLabel = context.getString(2131624326);
            dateText = data.date.format();
        }
        else {
            dateLabel = context.getString(2131624265);
            dateText = data.date.getDisplayName(context);
        }
        sb.appendLabeledValue(dateLabel, dateText);

        setCountText(sb, 2131624428, data.placementsTotal);
        setCountText(sb, 2131624464, data.videosTotal);
        String hoursText = data.hours.format(context);
        sb.appendBullet(StringUtils.formatResource(context,
                2131624339, hoursText));
        setCountText(sb, 2131624443, data.returnVisitCount);
        setCountText(sb, 2131624401, data.bibleStudies);
        setCountText(sb, preferDistanceTitle, data.milesTotal);
        // The LDC hours bullet appears only when those hours are non-empty.
        if(!data.hoursLdc.isEmpty()) {
            String ldcText = data.hoursLdc.format(context);
            sb.appendBullet(StringUtils.formatResource(context,
                    2131624463, ldcText));
        }
        sb.appendLineBreak();

        if(report.target != null && !report.target.isEmpty()) {
            String limitText = report.target.format(context);
            String goalLabel = StringUtils.formatLabel(context,
                    context.getString(2131624513), limitText);
            sb.appendBoldLabel(goalLabel);

            String pioneerLabel = ServiceLauncher.getPioneerLabel(report.pioneer, -1, null, context);
            sb.appendBullet(pioneerLabel);

            String dueHoursText = report.dueHours.format(context);
            sb.appendBullet(StringUtils.formatResource(context,
                    2131624505, dueHoursText));
            // A count of one month or fewer writes no month-count line.
            if(report.monthCount > 1) {
                setCountText(sb, 2131624507, report.monthCount);
            }
            if(report.averageMonth != null) {
                String averageMonthText = report.averageMonth.format(context);
                sb.appendBullet(StringUtils.formatResource(context,
                        2131624504, averageMonthText));
            }
            if(report.balance != null) {
                int balanceLabelId;
                // The label resource depends on whether the balance is negative.
                if(report.balance.isNegative()) {
                    balanceLabelId = 2131624697;
                }
                else {
                    balanceLabelId = 2131624696;
                }
                String carryText = report.balance.format(context);
                sb.appendBullet(StringUtils.formatResource(context, balanceLabelId, carryText));
            }
            sb.appendLineBreak();
        }
        // The averages section is headed by extraReport.note as its labeled value.
        if(extraReport != null) {
            sb.appendLabeledValue(context.getString(2131624673), extraReport.note);

            setAverageText(sb, 2131624428, extraReport.placements);
            setAverageText(sb, 2131624464, extraReport.videos);
            String averageHoursText = extraReport.hours.format(context);
            sb.appendBullet(StringUtils.formatResource(context,
                    2131624339, averageHoursText));
            setAverageText(sb, 2131624443, extraReport.returnVisits);
            setAverageText(sb, 2131624401, extraReport.bibleStudies);
            setAverageText(sb, preferDistanceTitle, extraReport.miles);
            if(!extraReport.ldcTotals.isEmpty()) {
                String ldcText = extraReport.ldcTotals.format(context);
                sb.appendBullet(StringUtils.formatResource(context,
                        2131624463, ldcText));
            }
            sb.appendLineBreak();
        }

        return sb.toString();
    }

    private String getSubjectShare() {
        String label =  data.label;
        String date;
        if(data.index == 5) {
            date = data.date.format();
        }
        else {
            date = data.date.getDisplayName(context);
        }
        // The subject is the label and date joined by one space.
        return label + " " + date;
    }

    public int lastAction;
    public void onActionSelected(int titleResId) {
        lastAction = titleResId;

        if(titleResId == 2131624508) {
            // the recommended-form dialog runs the export itself when it is shown
            if(!PdfSettingsPreference.showDialogRecommendedForm(activity, 2131624450, "formS21",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            exportReport();
                        }
                    })) {
                // A false result means no dialog was shown, so the export starts here directly;
                // otherwise it starts only from the dialog's button.
                exportReport();
            }
        }
        else if(titleResId == 2131624461) {
            String subject = getSubjectShare();
            String body = getBodyReportShare();
            FileHelper.sendText(context, subject, body);
        }
        else if(titleResId == 2131624450) {
            // This id is offered only when data.index is 5, and runs ReportExporter's thread
            // instead of exportReport.
            FileHelper.ExportAction action = FileHelper.ExportAction.Export;
            ReportExporter.startExportThread(action, activity,
                    data.publisherId, data.label, data.date, data.index);
        }
    }

    /**
     * Zero, the value lastAction holds before any choice has been made.
     */
    public static final int NO_ACTION = 0;

    public final void exportReport() {
        // Always uses the Export action, with the label, publisher id, date and index taken from
        // data.
        ServiceReportFragment.startReportTask(
                FileHelper.ExportAction.Export, data.label, activity,
                data.publisherId, data.date,
                data.index);
    }

    public void showShareDialog() {

        final ArrayList<ListItem> items = new ArrayList<ListItem>();
        items.add(new ListItem(2131624461, context.getString(2131624577)));
        items.add(new ListItem(2131624508, context.getString(2131624509)));
        // The third entry is offered only for index 5, matching the branch for that id in
        // onActionSelected.
        if(data.index == 5) {
            items.add(new ListItem(2131624450, context.getString(2131624560)));
        }

        new AlertDialog.Builder(context)
                .setTitle(2131624259)
                .setIcon(R.drawable.ic_share_grey400_24dp)
                .setAdapter(DialogUtils.createGroupAdapter(context, items), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is a position in the adapter built from items in the same order,
                        // so items.get(which) is the tapped entry. items is final so this
                        // anonymous class can read it.
                        onActionSelected(items.get(which).titleResId);
                    }
                })
                .setCancelable(true)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
