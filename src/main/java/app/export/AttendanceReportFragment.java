/*
 * Shows a group's meeting attendance in a list and provides the helpers that export it to a
 * workbook. The fragment keeps group, period, option and sort order in its argument bundle.
 * onPrepareList installs an adapter with no cursor and starts the load. AttendanceLoader rebuilds
 * the same settings from the bundle and queries the database on a background thread. Option 1
 * lists one row per meeting, and any other option lists monthly totals with mid-week and weekend
 * columns.
 */
package app.export;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.service.common.DateUtils;
import com.service.common.DateUtils.ServiceDate;
import com.service.common.DialogUtils;
import com.service.secretary.AttendanceExportTask;
import com.service.secretary.PublisherDatabase;
import com.service.secretary.R;
import com.service.secretary.preferences.GeneralPreference;

import app.core.CursorListFragment;
import app.db.CursorConstants;
import app.db.DrawerAdapter.ChartDataSet;
import util.StringUtils;
import data.Workbook;
import file.export.FileHelper;

import java.util.Calendar;

public class AttendanceReportFragment extends CursorListFragment
{
	/**
	 * Value for the default view; createAdapter and the loader treat every option other than 1 as
	 * the monthly summary.
	 */
	public static final int OPTION_DEFAULT = 0;

	/**
	 * Starts ReportTableTask on a new plain thread and returns at once; the caller gets no handle
	 * to join or cancel it.
	 */
	public static void runInBackground(FileHelper.ExportAction action, Activity activity, ChartDataSet group, ServiceDate period, int option, boolean orderAsc) {
		new Thread(new ReportTableTask(activity, group, period, option, orderAsc, action)).start();
	}

	public static void runWithPermission(FileHelper.ExportAction action, Activity activity, ChartDataSet group, ServiceDate period, int option) {
		FileHelper.DocumentFile target = FileHelper.getExportXlsTarget(activity);
		// The request code differs for Share (8561) and for all other actions (8560).
		int requestCode = action == FileHelper.ExportAction.Share
				? 8561
				: 8560;
		// When ensurePermission returns false, this call starts no export thread.
		if (target.ensurePermission(activity, requestCode))
			new Thread(new AttendanceExportTask(activity, period, group, option, target, action)).start();
	}

	/**
	 * Writes the attendance block: the given row becomes the title row and the row below it the
	 * average row. With attCol 2 the label goes in column 1 and attY in column 3, and column 2
	 * stays empty. With hasAtt2, attY2 goes in column 4 and styled blank cells fill columns 5 and
	 * 6; without it the blanks fill columns 4 and 5.
	 */
	public static void fillAttendanceRows(Workbook.Sheet sheet, int attCol, Workbook.Sheet.Row row,
								   Activity activity, Workbook.CellFormat cfOffset,
								   boolean hasAtt2, int attY, int attY2, int totalMeetings) {
		// attendance title row
		Workbook.Sheet.Row attTitle = row;
		attTitle.addString(attCol - 1, activity.getString(2131624671)).style = sheet.getTitleStyle();
		attTitle.addInteger(attCol + 1, attY).style = sheet.getTitleStyle();
		if (hasAtt2) {
			attTitle.addInteger(attCol + 2, attY2).style = sheet.getTitleStyle();
			for (int c = attCol + 3; c <= attCol + 4; c++)
				attTitle.addCell(c).style = sheet.getTitleStyle();
		} else {
			for (int c = attCol + 2; c <= attCol + 3; c++)
				attTitle.addCell(c).style = sheet.getTitleStyle();
		}
		// average row
		Workbook.Sheet.Row avgRow = sheet.getOrCreateRow(row.index + 1);
		avgRow.addString(attCol - 1, activity.getString(R.string.publisher_statistics__average)).style = cfOffset;
		// Each average is the matching total divided by totalMeetings through divideRounded,
		// placed in the same column on the next row.
		avgRow.addInteger(attCol + 1, DialogUtils.divideRounded(attY, totalMeetings)).style = cfOffset;
		if (hasAtt2)
			avgRow.addInteger(attCol + 2, DialogUtils.divideRounded(attY2, totalMeetings)).style = cfOffset;
	}

	/**
	 * Both header rows get a height offset of 15 and a centered label in column 0.
	 */
	public static void setHeaderRows(Activity activity, Workbook.Sheet.Row row1, Workbook.Sheet.Row row2,
							  Workbook.CellFormat centered) {
		row1.setHeightOffset(15f);
		row1.addString(0, activity.getString(R.string.category_auxiliary_month)).style = centered;
		row2.setHeightOffset(15f);
		row2.addString(0, activity.getString(R.string.cfg_general_meetings)).style = centered;
	}

	/**
	 * Adds a total and an average formula to the right of both rows. Because attCol is fixed at 2,
	 * each row sums columns 1 to 5 into column 6. Column 7 divides that sum by countFormula over
	 * the same columns, and IF makes it divide by 1 when the count is 0. For example, 90 and 110
	 * with a count of 2 give 200 and 100.
	 */
	public static void setTotalFormulas(Workbook.Sheet.Row attTitle, Workbook.Sheet.Row avgRow,
								 Workbook.CellFormat totalStyle, Workbook.CellFormat cfOffset) {
		int attCol = 2;
		Workbook.Sheet.CellRange attYRange = new Workbook.Sheet.CellRange(attCol - 1, attTitle.index, attCol + 3, attTitle.index);
		attTitle.addFormula(attCol + 4, attYRange.sumFormula()).style = totalStyle;
		String attCountRange = new Workbook.Sheet.CellRange(1, attTitle.index, 5, attTitle.index).countFormula();
		attTitle.addFormula(attCol + 5, attTitle.cellRef(attCol + 4).concat("/IF(").concat(attCountRange).concat("=0,1,").concat(attCountRange).concat(")")).style = cfOffset;
		// average row totals
		Workbook.Sheet.CellRange avgYRange = new Workbook.Sheet.CellRange(attCol - 1, avgRow.index, attCol + 3, avgRow.index);
		avgRow.addFormula(attCol + 4, avgYRange.sumFormula()).style = totalStyle;
		String avgCountRange = new Workbook.Sheet.CellRange(1, avgRow.index, 5, avgRow.index).countFormula();
		avgRow.addFormula(attCol + 5, avgRow.cellRef(attCol + 4).concat("/IF(").concat(avgCountRange).concat("=0,1,").concat(avgCountRange).concat(")")).style = cfOffset;
	}

	/**
	 * Always returns true, so its result can stand as a ViewBinder answer marking the view as
	 * bound.
	 */
	public static boolean bindCursorRow(AttendanceReportFragment fragment, View v, Cursor c, int columnIndex, int label_id) {
		ServiceReportFragment.bindCursorCountWithLabelRes(fragment.context, v, c, columnIndex, label_id);
		return true;
	}

	/**
	 * Reads Year, Month and Day by column name from the cursor's current row. A Day of 0 after
	 * 1870 is taken as day 1, so a month-only row gives the weekday of the first of that month.
	 */
	public static int getWeekday(Cursor cursor) {
		int yearIdx = cursor.getColumnIndex("Year");
		int monthIdx = cursor.getColumnIndex("Month");
		int dayIdx = cursor.getColumnIndex("Day");
		int year = cursor.getInt(yearIdx);
		int month = cursor.getInt(monthIdx);
		int day = cursor.getInt(dayIdx);
		return DateUtils.weekday(year, month, day == 0 && year > 1870 ? 1 : day);
	}

	/**
	 * group, period, option and orderAsc are set by readArguments and written back by
	 * writeArguments; the binders read group.id and option while rows are drawn.
	 */
	public ChartDataSet group;

	public ServiceDate period;

	public int option;

	/**
	 * Stays descending until readArguments sets it from the orderAsc key.
	 */
	public boolean orderAsc = false;

	/**
	 * Builds an adapter with no cursor yet, plus a ViewBinder for its layout. Each binder compares
	 * columnIndex with column indexes looked up by name and returns true once it has set the view
	 * itself. Returning false lets SimpleCursorAdapter apply its default text binding.
	 */
	public SimpleCursorAdapter createAdapter() {
		SimpleCursorAdapter.ViewBinder cursorBinder;
		SimpleCursorAdapter adapter;
		if (option == 1) {
			String[] from = new String[] { "Meeting", "Day", "DayofWeek", "Attendance", "Attendance2", "Notes" };
			int[] to = new int[] { R.id.txtHeader, R.id.txtDay, R.id.txtWeek, R.id.txtAttendance, R.id.txtAttendance2, R.id.txtNotes };
			// For option 1 the per-meeting list uses CursorConstants, which takes both a row
			// layout and a header layout.
			adapter = new CursorConstants(context,
					R.layout.attendance_row, R.layout.com_row_header, null, from, to);

			cursorBinder = new SimpleCursorAdapter.ViewBinder() {
				@Override
				public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
					String displayText = null;

					int idx = cursor.getColumnIndex("Meeting");
					if (columnIndex == idx) {
						int meeting = cursor.getInt(columnIndex);
						((TextView) view).setText(meeting == 0 ? R.string.category_midweek
							: R.string.category_weekend);
						return true;
					}
					idx = cursor.getColumnIndex("Day");
					if (columnIndex == idx) {
						int year = cursor.getInt(cursor.getColumnIndex("Year"));
						int month = cursor.getInt(cursor.getColumnIndex("Month"));
						int day = cursor.getInt(columnIndex);
						// Applies the same day-0 rule as getWeekday, so a month-only row shows the
						// first of the month.
						if (day == 0 && year > 1870)
							day = 1;
						// rows dated 1870 or earlier show no date
						if ((day == 1 && month == 0 && year == 1870) || (year <= 1870)) {
							displayText = "";
						} else {
							// Calendar.getInstance carries the current time, so the time fields
							// are zeroed. Month goes straight into Calendar.MONTH, which counts
							// January as 0.
							Calendar calendar = Calendar.getInstance();
							calendar.set(Calendar.YEAR, year);
							calendar.set(Calendar.MONTH, month);
							calendar.set(Calendar.DAY_OF_MONTH, day);
							calendar.set(Calendar.HOUR_OF_DAY, 0);
							calendar.set(Calendar.MINUTE, 0);
							calendar.set(Calendar.SECOND, 0);
							calendar.set(Calendar.MILLISECOND, 0);
							displayText = DateUtils.getDateFormat(context).format(calendar.getTime());
						}
						((TextView) view).setText(displayText);
						return true;
					}
					idx = cursor.getColumnIndex("DayofWeek");
					if (columnIndex == idx) {
						int dayOfWeek = getWeekday(cursor);
						displayText = context.getResources().getString(R.string.app_attendance_day_of_week, dayOfWeek);
						((TextView) view).setText(displayText);
						return true;
					}
					idx = cursor.getColumnIndex("Attendance2");
					if (columnIndex == idx) {
						// A null second attendance hides the view. The else branch sets VISIBLE
						// again because list rows reuse views that an earlier null row may have
						// hidden.
						if (cursor.isNull(columnIndex)) {
							view.setVisibility(View.GONE);
						} else {
							TextView textView = ((TextView) view);
							textView.setVisibility(View.VISIBLE);
							displayText = " |  " + String.valueOf(cursor.getInt(columnIndex));
							textView.setText(displayText);
						}
						return true;
					}
					idx = cursor.getColumnIndex("Notes");
					if (columnIndex == idx) {
						// For group id 0 the note is joined with the row's GroupDesc and the notes
						// prefix; a blank result hides the view.
						if (group.id == 0) {
							String desc = cursor.getString(cursor.getColumnIndex("GroupDesc"));
							String notes = cursor.getString(columnIndex);
							notes = StringUtils.join(desc, context.getString(R.string.app_statistics_notes_prefix) + " ", notes);
							displayText = notes;
						} else {
							displayText = cursor.getString(columnIndex);
						}
						((TextView) view).setVisibility(StringUtils.isBlank(displayText) ? View.GONE : View.VISIBLE);
						((TextView) view).setText(displayText);
						return true;
					}

					return false;
				}
			};
		} else {
			String[] from = new String[] { "Month", "Meetings" + "MidWeek", "Attendance"
					+ "MidWeek", "Average" + "MidWeek", "Attendance2" + "MidWeek", "Average2"
					+ "MidWeek", "Meetings" + "WeekEnd", "Attendance" + "WeekEnd", "Average"
					+ "WeekEnd", "Attendance2" + "WeekEnd", "Average2" + "WeekEnd" };
			int[] to = new int[] { R.id.txtMonth, R.id.txtMeetingsMidWeek, R.id.txtAttendanceMidWeek,
					R.id.txtAverageMidWeek, R.id.txtAttendance2MidWeek, R.id.txtAverage2MidWeek,
					R.id.txtMeetingsWeekEnd, R.id.txtAttendanceWeekEnd, R.id.txtAverageWeekEnd,
					R.id.txtAttendance2WeekEnd, R.id.txtAverage2WeekEnd };
			// Read once when the adapter is built, so a preference change shows only after
			// createAdapter runs again.
			final String attendance2Prompt = GeneralPreference.getAttendance2Title(context);
			adapter = new SimpleCursorAdapter(context,
					R.layout.attendance_row_month, null, from, to, 0);

			cursorBinder = new SimpleCursorAdapter.ViewBinder() {
				@Override
				public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
					String displayText = null;

					int idx = cursor.getColumnIndex("Month");
					if (columnIndex == idx) {
						int month = cursor.getInt(columnIndex);
						int year = cursor.getInt(cursor.getColumnIndex("Year"));
						displayText = DateUtils.formatMonth(context, month, year);
						((TextView) view).setText(displayText);
						return true;
					}

					idx = cursor.getColumnIndex("Meetings" + "MidWeek");
					if (columnIndex == idx) {
						bindCursorRow(AttendanceReportFragment.this, view, cursor, columnIndex, R.string.rpt_publisher_statistics_number_of_meetings);
						return true;
					}
					idx = cursor.getColumnIndex("Attendance" + "MidWeek");
					if (columnIndex == idx) {
						bindCursorRow(AttendanceReportFragment.this, view, cursor, columnIndex, R.string.cfg_general_attendance);
						return true;
					}
					idx = cursor.getColumnIndex("Average" + "MidWeek");
					// Averages are worked out from the row's meeting and attendance counts, not
					// read from the Average column. With 0 meetings the average stays 0, so
					// nothing is divided by zero. For example, 3 meetings and 250 attendance give
					// divideRounded(250, 3).
					if (columnIndex == idx) {
						int meetings = cursor.getInt(cursor.getColumnIndex("Meetings" + "MidWeek"));
						int attendance = cursor.getInt(cursor.getColumnIndex("Attendance" + "MidWeek"));
						int avg = 0;
						if (meetings > 0) {
							avg = DialogUtils.divideRounded(attendance, meetings);
						}
						ServiceReportFragment.bindCountWithLabelRes(context, view, avg, R.string.publisher_statistics__average);
						return true;
					}
					idx = cursor.getColumnIndex("Attendance2" + "MidWeek");
					if (columnIndex == idx) {
						// The second attendance columns are labelled with the attendance-2 title
						// from preferences, not with a string resource.
						ServiceReportFragment.bindCountWithLabel(context, view, cursor.getInt(columnIndex), attendance2Prompt);
						return true;
					}
					idx = cursor.getColumnIndex("Average2" + "MidWeek");
					if (columnIndex == idx) {
						int meetings = cursor.getInt(cursor.getColumnIndex("Meetings" + "MidWeek"));
						int attendance = cursor.getInt(cursor.getColumnIndex("Attendance2" + "MidWeek"));
						int avg = 0;
						if (meetings > 0) {
							avg = DialogUtils.divideRounded(attendance, meetings);
						}
						ServiceReportFragment.bindCountWithLabelRes(context, view, avg, R.string.publisher_statistics__average);
						return true;
					}

					idx = cursor.getColumnIndex("Meetings" + "WeekEnd");
					if (columnIndex == idx) {
						bindCursorRow(AttendanceReportFragment.this, view, cursor, columnIndex, 2131624607);
						return true;
					}
					idx = cursor.getColumnIndex("Attendance" + "WeekEnd");
					if (columnIndex == idx) {
						bindCursorRow(AttendanceReportFragment.this, view, cursor, columnIndex, R.string.cfg_general_attendance);
						return true;
					}
					idx = cursor.getColumnIndex("Average" + "WeekEnd");
					if (columnIndex == idx) {
						int meetings = cursor.getInt(cursor.getColumnIndex("Meetings" + "WeekEnd"));
						int attendance = cursor.getInt(cursor.getColumnIndex("Attendance" + "WeekEnd"));
						int avg = 0;
						if (meetings > 0) {
							avg = DialogUtils.divideRounded(attendance, meetings);
						}
						ServiceReportFragment.bindCountWithLabelRes(context, view, avg, R.string.publisher_statistics__average);
						return true;
					}
					idx = cursor.getColumnIndex("Attendance2" + "WeekEnd");
					if (columnIndex == idx) {
						ServiceReportFragment.bindCountWithLabel(context, view, cursor.getInt(columnIndex), attendance2Prompt);
						return true;
					}
					idx = cursor.getColumnIndex("Average2" + "WeekEnd");
					if (columnIndex == idx) {
						int meetings = cursor.getInt(cursor.getColumnIndex("Meetings" + "WeekEnd"));
						int attendance = cursor.getInt(cursor.getColumnIndex("Attendance2" + "WeekEnd"));
						int avg = 0;
						if (meetings > 0) {
							avg = DialogUtils.divideRounded(attendance, meetings);
						}
						ServiceReportFragment.bindCountWithLabelRes(context, view, avg, R.string.publisher_statistics__average);
						return true;
					}
					return false;
				}

			};
		}

		adapter.setViewBinder(cursorBinder);

		return adapter;
	}

	@Override
	public void readArguments(Bundle args) {
		this.group = new ChartDataSet(args);
		this.period = new ServiceDate(args, "");
		this.option = args.getInt("Option");
		this.orderAsc = args.getBoolean("orderAsc");
	}

	@Override
	public void writeArguments(Bundle args) {
		args.putInt("idGroup", this.group.id);
		args.putString("GroupDesc", this.group.name);
		this.period.writeToBundle(args, "");
		args.putInt("Option", this.option);
		args.putBoolean("orderAsc", this.orderAsc);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The loader is built from the args given to this load, not from the fragment's fields, so
		// those args must carry the same keys.
		return new AttendanceLoader(this.context, args);
	}

	/**
	 * Loads the attendance cursor off the main thread, using the settings it copies from the
	 * bundle.
	 */
	public static final class AttendanceLoader extends CursorLoader
	{
		public Context context;

		public ChartDataSet group;

		public ServiceDate period;

		public int option;

		public boolean orderAsc;

		public AttendanceLoader(Context context, Bundle args) {
			super(context);
			this.context = context;
			this.group = new ChartDataSet(args);
			this.period = new ServiceDate(args, "");
			this.option = args.getInt("Option");
			this.orderAsc = args.getBoolean("orderAsc");
		}

		@Override
		public Cursor loadInBackground() {

			// Every load opens a new PublisherDatabase and closes it in finally, even when the
			// query throws.
			PublisherDatabase db = new PublisherDatabase(this.context, true);
			Cursor c = null;
			try {
				db.open();
				c = db.queryAttendanceList(this.group, this.period, this.option, this.orderAsc, true);
				if (c != null) {
					// getCount makes the query run and fill the cursor now, on the background
					// thread, before the database is closed.
					c.getCount();

					if (this.option == 1) {
						// Only the per-meeting option wraps the cursor, matching the
						// CursorConstants adapter used for option 1.
						c = new CursorWrapper(c);
					}
				}
			} finally {
				db.closeAll();
			}
			return c;
		}

	}

	@Override
	public void onPrepareList() {
		// The adapter is created and installed before the initial load, so the loaded cursor has
		// an adapter to bind to.
		SimpleCursorAdapter adapter = createAdapter();
		swapCursor(adapter);
		Bundle bundle = saveState();

		this.startInitialLoad(bundle);
	}

}
