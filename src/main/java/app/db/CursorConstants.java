package app.db;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.service.secretary.R;

import java.util.ArrayList;
import java.util.List;

import app.core.CursorListFragment;

/**
 * Row adapter that puts a group header row before each run of rows with the same value in the
 * column bound to R.id.txtHeader. A header is bound from the first row of its group with the same
 * columns, in the header layout; its id is 0, so the list footer leaves it out of the count.
 * Without a txtHeader column there are no headers.
 */
public class CursorConstants extends CursorAdapter
{
	public final int headerLayout;
	public final LayoutInflater inflater;
	/** For each list position its cursor row; a header holds -1 - the row of its group. */
	public final List<Integer> positions = new ArrayList<Integer>();
	public String headerColumn;

	public CursorConstants(Context context, int layout, int headerLayout, Cursor cursor, String[] from, int[] to)
	{
		super(context, layout, null, from, to, 0);
		this.headerLayout = headerLayout;
		inflater = LayoutInflater.from(context);
		for(int i = 0; i < to.length; i++)
		{
			if(to[i] == R.id.txtHeader)
			{
				headerColumn = from[i];
			}
		}
		swapCursor(cursor);
	}

	public final void buildPositions(Cursor cursor)
	{
		positions.clear();
		if(cursor == null)
		{
			return;
		}
		int column = headerColumn == null ? -1 : cursor.getColumnIndex(headerColumn);
		int headers = 0;
		String last = null;
		for(int row = 0; cursor.moveToPosition(row); row++)
		{
			if(column >= 0)
			{
				String value = cursor.getString(column);
				if(row == 0 || (value == null ? last != null : !value.equals(last)))
				{
					positions.add(-1 - row);
					headers++;
				}
				last = value;
			}
			positions.add(row);
		}
		if(cursor instanceof CursorListFragment.CursorWrapper)
		{
			((CursorListFragment.CursorWrapper)cursor).zeroIdCount += headers;
		}
	}

	public final boolean isHeader(int position)
	{
		return positions.get(position) < 0;
	}

	/** The cursor row of the position; a header gives the first row of its group */
	public final int getRow(int position)
	{
		int row = positions.get(position);
		return row < 0 ? -1 - row : row;
	}

	@Override
	public Cursor swapCursor(Cursor newCursor)
	{
		buildPositions(newCursor);
		return super.swapCursor(newCursor);
	}

	@Override
	public int getCount()
	{
		return mDataValid && mCursor != null ? positions.size() : 0;
	}

	@Override
	public Object getItem(int position)
	{
		return super.getItem(getRow(position));
	}

	@Override
	public long getItemId(int position)
	{
		return isHeader(position) ? 0 : super.getItemId(getRow(position));
	}

	@Override
	public int getViewTypeCount()
	{
		return 2;
	}

	@Override
	public int getItemViewType(int position)
	{
		return isHeader(position) ? 1 : 0;
	}

	@Override
	public boolean isEnabled(int position)
	{
		return !isHeader(position);
	}

	@Override
	public boolean areAllItemsEnabled()
	{
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if(!isHeader(position))
		{
			return super.getView(getRow(position), convertView, parent);
		}
		View view = convertView != null ? convertView : inflater.inflate(headerLayout, parent, false);
		mCursor.moveToPosition(getRow(position));
		bindView(view, mContext, mCursor);
		return view;
	}
}
