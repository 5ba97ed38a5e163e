/*
 * Read-only Cursor over a list of ChartData entries, with 13 integer columns per entry. The
 * columns are _id, Year and Month, then a meeting count, two sums and two averages for MidWeek,
 * read from each entry's hours object, and the same five for WeekEnd, read from its minutes
 * object. Each getter reads the entry at the cursor's position. isNull treats only the four
 * average columns as possibly null, and getInt, getLong and getString turn a null into 0 or a null
 * string. The float, double and short getters give 0 and getBlob gives an empty array, whatever
 * the column.
 */
package com.service.secretary;

import android.database.CharArrayBuffer;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import cursor.ListCursor;

public class ReportCursor extends ListCursor
{
	public List<PublisherDatabase.ChartData> entries = null;

	public ReportCursor(List<PublisherDatabase.ChartData> entries)
	{
		super(entries);
		this.entries = entries;
		
		// A name's place in this list is the column index the getters switch on. Adding or moving
		// a name needs matching cases in getInt, getLong, getType, getString and isNull.
		columnNames = new ArrayList<String>();
		columnNames.add("_id");
		columnNames.add("Year");
		columnNames.add("Month");
		// The concatenation makes the column name "MeetingsMidWeek". The names below are formed
		// the same way.
		columnNames.add("Meetings" + "MidWeek");
		columnNames.add("Attendance" + "MidWeek");
		columnNames.add("Average" + "MidWeek");
		columnNames.add("Attendance2" + "MidWeek");
		columnNames.add("Average2" + "MidWeek");
		columnNames.add("Meetings" + "WeekEnd");
		columnNames.add("Attendance" + "WeekEnd");
		columnNames.add("Average" + "WeekEnd");
		columnNames.add("Attendance2" + "WeekEnd");
		columnNames.add("Average2" + "WeekEnd");
	}

	@Override
	public byte[] getBlob(int column)
	{
		return new byte[0];
	}

	@Override
	public int getInt(int column)
	{
		// Only the four average columns can be null here, and each is reported as 0.
		if (isNull(column))
			return 0;
		
		switch(column)
		{
		case 0:
		{
			// The _id column returns the entry's month, the same value as column 2.
			return entries.get(position).date.month;
		}

		case 1:
		{
			return entries.get(position).date.year;
		}

		case 2:
		{
			return entries.get(position).date.month;
		}

		case 3:
		{
			// Columns 3 to 7 read the hours object and columns 8 to 12 read the minutes object.
			return entries.get(position).hours.count;
		}

		case 4:
		{
			return entries.get(position).hours.sumHours();
		}

		case 5:
		{
			return entries.get(position).hours.averageHours();
		}

		case 6:
		{
			return entries.get(position).hours.sumMinutes();
		}

		case 7:
		{
			return entries.get(position).hours.averageMinutes();
		}

		case 8:
		{
			return entries.get(position).minutes.count;
		}

		case 9:
		{
			return entries.get(position).minutes.sumHours();
		}

		case 10:
		{
			return entries.get(position).minutes.averageHours();
		}

		case 11:
		{
			return entries.get(position).minutes.sumMinutes();
		}

		case 12:
		{
			return entries.get(position).minutes.averageMinutes();
		}

		default:
			return 0;
		}
	}

	@Override
	public short getShort(int column)
	{
		return 0;
	}

	@Override
	public long getLong(int column)
	{
		// Storing the value in an Integer lets a null average become 0 at the end without calling
		// isNull first.
		Integer value = null;
		
		switch(column)
		{
		case 0:
		case 2:
			value = entries.get(position).date.month;
			break;


		case 1:
			value = entries.get(position).date.year;
			break;

		case 3:
			value = entries.get(position).hours.count;
			break;

		case 4:
			value = entries.get(position).hours.sumHours();
			break;

		case 5:
			value = entries.get(position).hours.averageHours();
			break;

		case 6:
			value = entries.get(position).hours.sumMinutes();
			break;

		case 7:
			value = entries.get(position).hours.averageMinutes();
			break;

		case 8:
			value = entries.get(position).minutes.count;
			break;

		case 9:
			value = entries.get(position).minutes.sumHours();
			break;

		case 10:
			value = entries.get(position).minutes.averageHours();
			break;

		case 11:
			value = entries.get(position).minutes.sumMinutes();
			break;

		case 12:
			value = entries.get(position).minutes.averageMinutes();
			break;

		default:
			return 0;
		}
		
		return value == null ? 0 : value.longValue();
	}

	@Override
	public float getFloat(int column)
	{
		// Returns 0 for every column, null or not.
		if (isNull(column))
			return 0f;
		
		return 0;
	}

	@Override
	public double getDouble(int column)
	{
		if (isNull(column))
			return 0.0;
		
		return 0;
	}

	@Override
	public int getType(int column)
	{
		// All 13 columns are typed as integer even when their value is null, so callers must check
		// isNull to see a missing average.
		switch(column)
		{
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
			return Cursor.FIELD_TYPE_INTEGER;
		default:
			return Cursor.FIELD_TYPE_NULL;
		}
	}

	@Override
	public void copyStringToBuffer(int column, CharArrayBuffer buffer)
	{

	}

	@Override
	public boolean isNull(int column)
	{
		// Only the average columns 5, 7, 10 and 12 can be null. Every other index, including ones
		// out of range, reports false.
		switch(column)
		{
		case 5:
			return entries.get(position).hours.averageHours() == null; 
		case 7:
			return entries.get(position).hours.averageMinutes() == null; 
		case 10:
			return entries.get(position).minutes.averageHours() == null; 
		case 12:
			return entries.get(position).minutes.averageMinutes() == null; 
		}

		return false;
	}

	@Override
	public String getString(int column)
	{
		// Returns null for a null average and also for any column index outside 0 to 12.
		if (isNull(column))
			return null;

		switch(column)
		{
		case 0:
			return String.valueOf(entries.get(position).date.month);

		case 1:
			return String.valueOf(entries.get(position).date.year);

		case 2:
			return String.valueOf(entries.get(position).date.month);

		case 3:
			return String.valueOf(entries.get(position).hours.count);

		case 4:
			return String.valueOf(entries.get(position).hours.sumHours());

		case 5:
			return String.valueOf(entries.get(position).hours.averageHours());

		case 6:
			return String.valueOf(entries.get(position).hours.sumMinutes());

		case 7:
			return String.valueOf(entries.get(position).hours.averageMinutes());

		case 8:
			return String.valueOf(entries.get(position).minutes.count);

		case 9:
			return String.valueOf(entries.get(position).minutes.sumHours());

		case 10:
			return String.valueOf(entries.get(position).minutes.averageHours());

		case 11:
			return String.valueOf(entries.get(position).minutes.sumMinutes());

		case 12:
			return String.valueOf(entries.get(position).minutes.averageMinutes());
		}

		return null;
	}
}
