/*
 * Static helpers shared by the export screens. They start ServiceDetailSave, PublisherSaveActivity
 * and PublisherDetailActivity with the extras those screens read. They also load single-publisher
 * data into a Bundle through PublisherDatabase and build notification ids with
 * DialogUtils.makeNotificationId. Other helpers convert between month-span codes (6, 12, 24, 36)
 * and period start dates, and register the document notification tags used by exports. The only
 * shared state is the static listIds, written by handleDetailResult.
 */
package app.export;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.Toast;

import com.service.common.DateUtils;
import com.service.common.DialogUtils;
import com.service.secretary.PublisherDatabase;
import com.service.secretary.PublisherDetailActivity;
import com.service.secretary.PublisherSaveActivity;
import com.service.secretary.R;
import com.service.secretary.ServiceDetailSave;
import app.db.DrawerAdapter;
import util.ErrorReporter;
import util.StringUtils;

public class ServiceLauncher
{
    /**
     * Holds the ListIds extra from the latest detail result. It is reset to "" only after the
     * confirmation message, so early returns leave the received value in place.
     */
    public static String listIds = "";

    /**
     * month is optional: when it is null, no "Month" extra is put and only the publisher id and
     * year are sent.
     */
    public static void startServiceDetail(Activity activity, long publisherId, int year, Integer month, int requestCode)
    {
        Intent intent = new Intent(activity, ServiceDetailSave.class);

        intent.putExtra("idPublisher", publisherId);
        intent.putExtra("Year", year);
        if (month != null)
            intent.putExtra("Month", month);

        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Example: year 2023, month 4 and multiplier 102 give a second argument of 2023 * 102 + 4 =
     * 206350, paired with stat.id.
     */
    public static int computeSlot(DrawerAdapter.ChartDataSet stat, DateUtils.ServiceDate sa, int multiplier)
    {
        return DialogUtils.makeNotificationId(stat.id, sa.year * multiplier + sa.month);
    }

    /**
     * Returns at once when data is null or IdParent is -2. Only result code 1016 updates the group
     * of listIds under idParent; other codes skip the update and go straight to the message.
     */
    public static void handleDetailResult(int resultCode, Intent data, Activity activity)
    {
        if (data == null)
            return;
        listIds = data.getExtras().getString("ListIds");
        long idParent = data.getExtras().getLong("IdParent");
        if (idParent == -2L)
            return;

        PublisherDatabase publisher_db = new PublisherDatabase(activity, false);
        try
        {
            publisher_db.open();

            // the message below is skipped only when the group update reports false
            if (resultCode == 1016 && !publisher_db.updateGroup(listIds, idParent))
                return;
        }
        catch (Exception e)
        {
            // A database error is reported, then execution still falls through to the message and
            // the reset of listIds.
            ErrorReporter.reportError(e, activity);
        }
        finally
        {
            publisher_db.closeAll();
        }
        ErrorReporter.showMessage(activity, activity.getString(2131624123), Toast.LENGTH_SHORT);
        listIds = "";
    }

    /**
     * Every entry of data becomes an extra of the intent.
     */
    public static void startServiceDetailWithExtras(Activity activity, Bundle data, int requestCode)
    {
        Intent intent = new Intent(activity, ServiceDetailSave.class);
        intent.putExtras(data);

        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * The three loaders share one pattern: open, run one query, convert the cursor with
     * DialogUtils.cursorToBundle, and log any exception and return null. The return value is
     * computed before finally closes the cursor and database.
     */
    public static Bundle loadServiceBundle(long id_publisher, Context context)
    {
        PublisherDatabase pub_db = new PublisherDatabase(context, true);
        Cursor cursor = null;
        try
        {
            pub_db.open();
            cursor = pub_db.queryAttendanceByGroup(id_publisher);
            return DialogUtils.cursorToBundle(cursor);
        }
        catch (Exception exc)
        {
            ErrorReporter.logError(exc, context);
            return null;
        }
        finally
        {
            if (cursor != null)
                cursor.close();
            pub_db.closeAll();
        }
    }

    public static Bundle loadPublisherBundle(long id_publisher, Context context)
    {
        PublisherDatabase pub_db = new PublisherDatabase(context, true);
        Cursor cursor = null;
        try
        {
            pub_db.open();
            cursor = pub_db.queryPublisherRows(id_publisher, false);
            return DialogUtils.cursorToBundle(cursor);
        }
        catch (Exception exc)
        {
            ErrorReporter.logError(exc, context);
            return null;
        }
        finally
        {
            if (cursor != null)
                cursor.close();
            pub_db.closeAll();
        }
    }

    public static Bundle loadBundleWithPeriod(long id_publisher, DateUtils.ServiceDate month, Context context)
    {
        PublisherDatabase pub_db = new PublisherDatabase(context, true);
        Cursor cursor = null;
        try
        {
            pub_db.open();
            cursor = pub_db.queryReportsForPublisher(id_publisher, month);
            return DialogUtils.cursorToBundle(cursor);
        }
        catch (Exception exc)
        {
            ErrorReporter.logError(exc, context);
            return null;
        }
        finally
        {
            if (cursor != null)
                cursor.close();
            pub_db.closeAll();
        }
    }

    /**
     * Gives the first day of the month before the current one. For example, a current date of 15
     * March 2024 gives 1 February 2024, since the day is set before addMonths.
     */
    public static DateUtils.ServiceDate defaultPeriod()
    {
        DateUtils.ServiceDate result = DateUtils.currentDate();
        result.day = 1;
        result.addMonths(-1);

        return result;
    }

    /**
     * Applies adjustPeriod to that default period.
     */
    public static DateUtils.ServiceDate createPeriod(int value)
    {
        return adjustPeriod(value, defaultPeriod());
    }

    /**
     * 12 and 24 return a new date at month 8, day 1, in the year of result or the year before. 6
     * moves the given object back five months in place and returns it. Every other value, 36
     * included, goes to month 8 two years back; the order of the cases does not matter.
     */
    public static DateUtils.ServiceDate adjustPeriod(int value, DateUtils.ServiceDate result)
    {
        switch (value)
        {
            case 12:
                result = new DateUtils.ServiceDate(result.getYear(), 8, 1);
                break;
            case 24:
                result = new DateUtils.ServiceDate(result.getYear() - 1, 8, 1);
                break;
            default:
                result = new DateUtils.ServiceDate(result.getYear() - 2, 8, 1);
                break;
            case 6:
                result.addMonths(-5);
                break;
        }
        return result;
    }

    /**
     * Reverses adjustPeriod for month-8 starts. With the current default year Y, month 8 of Y, Y-1
     * and Y-2 give 12, 24 and 36; any other period gives 6. For example, createPeriod(24) gives
     * month 8 of Y-1, which maps back to 24.
     */
    public static int periodToMonths(DateUtils.ServiceDate period)
    {
        DateUtils.ServiceDate current = ServiceLauncher.defaultPeriod();
        if (period.month == 8 &&
                period.getYear() == current.getYear())
        {
            return 12;
        }
        else if (period.month == 8 &&
                period.getYear() == current.getYear() - 1)
        {
            return 24;
        }
        else if (period.month == 8 &&
                period.getYear() == current.getYear() - 2)
        {
            return 36;
        }
        else
        {
            return 6;
        }
    }

    /**
     * Each register method shows a document notification for a fixed tag, with its own string
     * resource, icon and negative id (-7, -3, -5, -8). It returns the tag so the caller can pass
     * the same string to the export call.
     */
    public static String registerAttendanceTab(Context context)
    {
        DialogUtils.showDocumentNotification(context, "attendance",
                2131624484, R.drawable.ic_sofa_white_24dp,
                -7);
        return "attendance";
    }

    public static String registerPublishersTab(Context context)
    {
        DialogUtils.showDocumentNotification(context, "publishers",
                2131624654, R.drawable.ic_group_white_24px,
                -3);
        return "publishers";
    }

    public static String registerS21Tab(Context context)
    {
        DialogUtils.showDocumentNotification(context, "S21",
                2131624450, R.drawable.ic_inbox_full_white_24dp,
                -5);
        return "S21";
    }

    public static String registerSecretaryTab(Context context)
    {
        DialogUtils.showDocumentNotification(context, "secretary",
                2131624481, R.drawable.ic_briefcase_clock_outline_white_24dp,
                -8);
        return "secretary";
    }

    /**
     * Every publisher id is paired with the same fixed second argument, 400000.
     */
    public static int computeKey(long publisherId)
    {
        return DialogUtils.makeNotificationId(publisherId, 400000);
    }

    /**
     * Same formula as the id in ContactExportTask but with an offset of 350000: group id 5, year
     * 2023, month 4 gives 105 * 2023 + 350000 + 4 = 562419.
     */
    public static int computeRowKey(DialogUtils.GroupItem groupItem,
            int listMode, DateUtils.ServiceDate period)
    {
        return DialogUtils.makeNotificationId(listMode,
                (int) ((groupItem.id + 100L) * period.year + 350000L + period.month));
    }

    /**
     * Fixes the multiplier at 102.
     */
    public static int computeDefaultSlot(DrawerAdapter.ChartDataSet stat, DateUtils.ServiceDate period)
    {
        return computeSlot(stat, period, 102);
    }

    /**
     * 0 gets a label only when reportType is 0; 1, 2, 3 and -1 each map to a string resource. Any
     * other value leaves "", which goes through StringUtils.withFallback with null as the
     * fallback.
     */
    public static String getPioneerLabel(int pioneer, int reportType,
            String fieldService, Context context)
    {
        String pioneerText = "";
        switch (pioneer)
        {
            case 0:
                if (reportType == 0)
                    pioneerText = context.getString(2131624430);
                break;
            case 1:
                pioneerText = context.getString(2131624656);
                break;
            case 2:
                pioneerText = context.getString(2131624657);
                break;
            case 3:
                pioneerText = context.getString(2131624658);
                break;
            case -1:
                pioneerText = context.getString(2131624524);
                break;
            default:
                break;
        }
        return StringUtils.withFallback(pioneerText, null);
    }

    /**
     * Only types 1, 2 and 3 have labels; any other type returns null.
     */
    public static String getPeriodLabel(int reportType, Context context)
    {
        String totalText = null;
        switch (reportType)
        {
            case 1:
                totalText = context.getString(2131624419);
                break;
            case 2:
                totalText = context.getString(2131624423);
                break;
            case 3:
                totalText = context.getString(2131624425);
                break;
        }
        return totalText;
    }

    public static boolean isFirst(int reportType)
    {
        return (reportType == 1);
    }

    /**
     * Returns false and starts nothing when loadPublisherBundle returns null, which happens after
     * a logged database error.
     */
    public static boolean openPublisherSave(Activity activity, long publisherId, int saveCode)
    {
        Bundle bundle = loadPublisherBundle(publisherId, activity);

        if (bundle != null)
        {
            Intent intent = new Intent(activity, PublisherSaveActivity.class);
            intent.putExtras(bundle);
            activity.startActivityForResult(intent, saveCode);
            return true;
        }
        else
            return false;
    }

    public static void openPublisherDetail(Activity activity, long idPub,
            String fname, int favorite, DateUtils.ServiceDate period,
            int requestCode, boolean lastTab)
    {
        Intent intent = new Intent(activity, PublisherDetailActivity.class);
        intent.putExtra("_id", idPub);
        intent.putExtra("FullName", fname);
        intent.putExtra("Favorite", favorite);
        // writeTo adds the period to the same intent as the other extras.
        period.writeTo(intent);
        intent.putExtra("LastTab", lastTab);
        activity.startActivityForResult(intent, requestCode);
    }
}
