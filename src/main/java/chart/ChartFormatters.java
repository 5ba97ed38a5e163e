package chart;

import android.content.Context;
import android.view.View;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.service.common.DateUtils;
import com.service.common.DateUtils.ServiceDate;

import java.util.List;

/**
 * The x axis labels of the chart cards and the listener told when a chart value is tapped.
 */
public final class ChartFormatters {

    public static final int LABEL_DAY = 0;
    public static final int LABEL_MONTH = 1;

    public interface OnClickDataListener {
        /** option is the value the tapped entry carries for the list it opens. */
        void onClickData(View view, DateUtils.DayReport data, int option);
    }

    /**
     * Labels x position i with the i-th date: its day number, or the first three letters of its
     * month. Positions outside the list get no label.
     */
    public static class DateAxisFormatter implements IAxisValueFormatter {

        public final Context context;
        public final List<ServiceDate> dates;
        public final int style;

        public DateAxisFormatter(Context context, List<ServiceDate> dates, int style) {
            this.context = context;
            this.dates = dates;
            this.style = style;
        }

        @Override
        public String getFormattedValue(float value, XAxis axis) {
            int index = Math.round(value);
            if (dates == null || index < 0 || index >= dates.size())
                return "";
            ServiceDate date = dates.get(index);
            if (style == LABEL_DAY)
                return String.valueOf(date.day);
            String month = DateUtils.getMonthName(context, date.month);
            return month.length() > 3 ? month.substring(0, 3) : month;
        }
    }
}
