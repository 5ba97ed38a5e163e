/*
 * A card that shows a congregation's monthly totals from a ReportBundle and offers ways to share
 * them. bind stores the bundle in report and fills the header, averages and caption. refresh
 * redraws the lock icon and adjustments line from report, and setTotals sets the active-publisher
 * count. The share button's choices go to ReportChoiceListener with this card, and
 * onActionSelected acts on a chosen title resource id: it starts an ExportReportTask thread, sends
 * text built from report.s10, or builds an HTML summary from a fresh database load. Most methods
 * read report, so bind must run before them.
 */
package com.service.secretary;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.service.common.DialogUtils;
import com.service.common.DialogUtils.ListItem;
import com.service.common.HtmlMessageBuilder;
import com.service.secretary.PublisherDatabase.ChartMode;
import com.service.secretary.PublisherDatabase.ReportBundle;

import com.service.secretary.PublisherDatabase.ReportSummary;

import app.export.ReportChoiceListener;
import file.export.FileHelper;
import util.StringUtils;

import java.util.ArrayList;

public class CardReportCongregationTotal extends ReportAverageCard
{
    /**
     * Zero, the value lastAction holds before any choice has been made.
     */
    public static final int NO_ACTION = 0;

    /**
     * Passed to loadBundle in loadReport, so it selects which group's bundle the shared summary is
     * built from.
     */
    public long groupId;

    /**
     * Null until bind. refresh, showShareDialog and both share builders dereference it.
     */
    public ReportBundle report = null;
    public final TextView publishersActiveView;
    public final TextView publishersActiveAvgView;
    public final TextView adjustmentsView;
    public final ImageView lockedImage;

    public CardReportCongregationTotal(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // The layout must be inflated before the findViewById calls below, or the final view
        // fields would be null.
        inflateLayout(R.layout.main_card_total);

        publishersActiveView = findViewById(R.id.txtPublishersActive);
        publishersActiveAvgView = findViewById(R.id.txtPublishersActiveAvg);
        lockedImage = findViewById(R.id.imageLocked);
        adjustmentsView = findViewById(R.id.txtAdjustments);

        adjustmentsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAdjustments();
            }
        });

        Button share = findViewById(R.id.btnShare);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showShareDialog();
            }
        });
    }

    /**
     * Shows the month's bundle: the totals of all reports under the bundle's title, with their
     * averages per report.
     */
    public void bind(ReportBundle bundle) {
        report = bundle;
        bindHeader(bundle.total);
        bindAverages(bundle.total.toAverages());
        caption.setText(bundle.title);
    }

    /**
     * The number of active publishers.
     */
    public void setTotals(int count) {
        publishersActiveView.setText(formatCount(2131624434, count));
    }

    /**
     * Redraws the lock icon and the adjustments line from report.
     */
    public void refresh() {
        updateLockIcon();
        // setHasAdjustments writes the flag back to report, so here it only redisplays the stored
        // value.
        setHasAdjustments(report.hasAdjustments);
    }

    /**
     * report must be set before the share button is used, since it is read here. The third option
     * is offered only when report.s10 is non-null, because getReportS10Share reads it without a
     * check.
     */
    private void showShareDialog() {

        // The dialog maps a tapped position to items in this order. The optional entry comes last,
        // so the first two positions are the same with or without it.
        ArrayList<ListItem> items = new ArrayList<>();
        items.add(new ListItem(2131624461, context.getString(2131624577)));
        items.add(new ListItem(2131624508, context.getString(2131624509)));
        if(report.s10 != null) {
            items.add(new ListItem(2131624446, context.getString(2131624480)));
        }

        new AlertDialog.Builder(context)
                .setTitle(2131624259)
                .setIcon(R.drawable.ic_share_grey400_24dp)
                .setAdapter(DialogUtils.createGroupAdapter(context, items),
                        new ReportChoiceListener(this, items))
                .setCancelable(true)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private String getSubjectShare() {

        // data comes from the base card; its date's display name fills the formatted subject
        // resource.
        return StringUtils.formatResource(context, 2131624594, data.date.getDisplayName(context));
    }

    private String getBodyReportShare() {

        HtmlMessageBuilder sb = new HtmlMessageBuilder(context);
        sb.appendBoldLabel(StringUtils.formatResource(context, 2131624594, data.date.getDisplayName(context)));
        sb.appendLineBreak();

        // loadReport reads the database on the calling thread. The count line further down comes
        // from the bound report, not from this fresh load.
        ReportBundle item = loadReport();

        // Each group is written only if it is non-null, has hours, and has a non-zero hours count,
        // so groups with no recorded hours are left out.
        addCongregationSection(sb, item.publishers);
        addCongregationSection(sb, item.pioneerAux);
        addCongregationSection(sb, item.pioneerReg);
        addCongregationSection(sb, item.pioneerSpe);
        addCongregationSection(sb, item.deaf);

        sb.appendLineBreak();
        // A zero or negative active count writes no line at all.
        if(report.count > 0) {
            sb.appendLabeledValue(context.getString(2131624434), String.valueOf(report.count));
        }
        sb.appendLineBreak();
        sb.appendLineBreak();
        sb.appendLineBreak();

        String activeText = context.getString(2131624554);
        String activeLabel = StringUtils.formatLabel(context,
                context.getString(2131624487), activeText);
        sb.appendBoldLabel(activeLabel);
        // addPublisherSection skips any group whose toAverages result is null.
        addPublisherSection(sb, item.publishers.toAverages());
        addPublisherSection(sb, item.pioneerAux.toAverages());
        addPublisherSection(sb, item.pioneerReg.toAverages());
        addPublisherSection(sb, item.pioneerSpe.toAverages());
        addPublisherSection(sb, item.deaf.toAverages());

        return sb.toString();
    }

    /**
     * Writes the group label in bold, then one bullet per average. Hours use their own format
     * call, so they are built as a labeled string rather than through setAverageText.
     */
    public final void addPublisherSection(HtmlMessageBuilder sb, ReportSummary item) {
        if(item != null) {
            sb.appendBoldLine(item.label, true);

            setAverageText(sb, 2131624428, item.placements);
            setAverageText(sb, 2131624464, item.videos);
            String hoursText = item.hours.format(context);
            sb.appendBullet(StringUtils.formatLabel(context,
                    context.getString(2131624339), hoursText));
            setAverageText(sb, 2131624443, item.returnVisits);
            setAverageText(sb, 2131624401, item.bibleStudies);
        }
    }

    public final void addCongregationSection(HtmlMessageBuilder sb, ChartMode item) {

        // The checks run left to right, so getCount is reached only when both item and item.hours
        // are non-null.
        if(item != null && item.hours != null && item.hours.getCount() > 0) {

            sb.appendBoldLine(item.label, true);

            setCountText(sb, 2131624440, item.reportCount);
            setCountText(sb, 2131624428, item.placementsTotal);
            setCountText(sb, 2131624464, item.videosTotal);
            String hoursText = item.hours.format(context);
            sb.appendBullet(StringUtils.formatLabel(context,
                    context.getString(2131624339), hoursText));
            setCountText(sb, 2131624443, item.returnVisitCount);
            setCountText(sb, 2131624401, item.bibleStudies);
        }
    }

    /**
     * Precondition: report.s10 is non-null. showShareDialog only offers this option in that case.
     */
    private String getReportS10Share() {

        HtmlMessageBuilder sb = new HtmlMessageBuilder(context);
        sb.appendBoldLabel(context.getString(2131624480));

        String dateText = report.s10.monthDate.getDescription(context);
        // A blank month description writes no date line.
        if (!StringUtils.isBlank(dateText)) {
            sb.html.append(dateText).append("<br></br>");
        }
        sb.appendLineBreak();

        // Records whether either meeting row was written, so the extra break appears only after a
        // non-empty block.
        boolean hasShutIn = false;
        if(report.s10.weekEnd != null) {
            addNumberRow(sb, 2131624535, report.s10.weekEnd);
            hasShutIn = true;
        }
        if(report.s10.midWeek != null) {
            addNumberRow(sb, 2131624534, report.s10.midWeek);
            hasShutIn = true;
        }
        if(hasShutIn) {
            sb.appendLineBreak();
        }
        // These five rows are always written, one bullet each.
        addNumberRow(sb, 2131624434, report.s10.publishersActive);
        addNumberRow(sb, 2131624437, report.s10.publishersInactive);
        addNumberRow(sb, 2131624439, report.s10.publishersReactivated);
        addNumberRow(sb, 2131624436, report.s10.publishersDeaf);
        addNumberRow(sb, 2131624435, report.s10.publishersBlind);

        sb.appendLineBreak();
        // Territory rows appear only when their values are non-null; the values are then unboxed
        // into addNumberRow's int parameter.
        if(report.s10.territoriesTotal != null) {
            addNumberRow(sb, 2131624448, report.s10.territoriesTotal);
        }
        if(report.s10.territoriesNotWorked != null) {
            addNumberRow(sb, 2131624447, report.s10.territoriesNotWorked);
        }

        return sb.toString();
    }

    public final void addNumberRow(HtmlMessageBuilder sb, int labelResId, int value) {

        sb.appendBullet(formatCountLabel(context, labelResId, value));
    }

    /**
     * Records the last chosen title id, even when it matches none of the branches below.
     */
    public int lastAction;
    public void onActionSelected(int titleResId) {
        lastAction = titleResId;

        if(titleResId == 2131624508) {

            // The export runs on a new thread. Both text options run on the calling thread,
            // including loadReport's database read.
            Thread thread = new Thread(new ExportReportTask(this));
            thread.start();
        }
        else if (titleResId == 2131624446) {
            FileHelper.sendText(context, context.getString(2131624446), getReportS10Share());
        }
        else if (titleResId == 2131624461) {
            String subject = getSubjectShare();
            String body = getBodyReportShare();
            FileHelper.sendText(context, subject, body);
        }
    }

    public final ReportBundle loadReport() {

        // s becomes 1 just before open, so closeOpenHelper runs whenever the try block was
        // entered. That holds even when open or loadBundle throws, and the exception still
        // propagates after the close.
        int s = 0;
        ReportBundle item;
        PublisherDatabase db = new PublisherDatabase(context, true);
        try {
            s = 1;
            db.open();
            item = db.loadBundle(data.date, data.index, groupId, false);
        }
        finally {
            if(s == 1) {
                db.closeOpenHelper();
            }
        }
        return item;
    }

    public void openAdjustments() {

        // The adjustments screen receives data.date through the intent extras; its result returns
        // to activity under request code 520.
        Intent intent = new Intent(activity, AdjustmentsDetailSave.class);
        data.date.putExtras(intent);
        activity.startActivityForResult(intent, 520);
    }

    public final void updateLockIcon() {

        if(report.locked) {
            lockedImage.setVisibility(VISIBLE);
            // The drawable is loaded only when the image has none, so repeated refreshes reuse the
            // one already set.
            if(lockedImage.getDrawable() == null) {
                Drawable drawable = getContext().getResources().getDrawable(R.drawable.ic_lock_outline_grey600_24dp);
                // mutate gives this drawable its own state, so the alpha of 0x28 (40 of 255) does
                // not fade other uses of the same resource.
                drawable.mutate().setAlpha(0x28);
                lockedImage.setImageDrawable(drawable);
            }
        }
        else {
            lockedImage.setVisibility(GONE);
        }
    }

    public void setHasAdjustments(boolean hasAdjustments) {
        // Stores the flag and shows the adjustments view only when it is set.
        report.hasAdjustments = hasAdjustments;

        adjustmentsView.setVisibility(hasAdjustments ? VISIBLE : GONE);
    }
}
