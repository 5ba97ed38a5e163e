package cursor;

import android.database.AbstractCursor;

import java.util.List;

/**
 * Cursor over the rows of a list. Subclasses fill columnNames and read the row at position.
 */
public abstract class ListCursor extends AbstractCursor
{
	public List<?> rows;
	public List<String> columnNames;
	public int position = -1;

	public ListCursor(List<?> rows)
	{
		this.rows = rows;
	}

	@Override
	public int getCount()
	{
		return rows.size();
	}

	@Override
	public String[] getColumnNames()
	{
		return columnNames.toArray(new String[0]);
	}

	@Override
	public boolean onMove(int oldPosition, int newPosition)
	{
		position = newPosition;
		return true;
	}
}
