package app.db;

import android.content.Context;
import android.database.Cursor;
import android.widget.AlphabetIndexer;
import android.widget.SectionIndexer;

import java.util.List;

/**
 * Row adapter with an alphabet index on the indexKey column, for the fast scroll of the list. The
 * cursor must be sorted on that column; without an index column there are no sections.
 */
public class SimpleCursorAdapter extends CursorAdapter implements SectionIndexer
{
	public static final String ALPHABET = " ABCDEFGHIJKLMNOPQRSTUVWXYZ";

	public String indexKey;
	public AlphabetIndexer indexer;

	public SimpleCursorAdapter(Context context, int layout, Cursor cursor, List<String> from, List<Integer> to, int flags, String indexKey)
	{
		super(context, layout, cursor, from.toArray(new String[0]), toIntArray(to), flags);
		this.indexKey = indexKey;
		buildIndex(cursor);
	}

	public final void buildIndex(Cursor cursor)
	{
		int column = cursor == null || indexKey == null ? -1 : cursor.getColumnIndex(indexKey);
		indexer = column < 0 ? null : new AlphabetIndexer(cursor, column, ALPHABET);
	}

	@Override
	public Cursor swapCursor(Cursor newCursor)
	{
		Cursor old = super.swapCursor(newCursor);
		buildIndex(newCursor);
		return old;
	}

	@Override
	public void onResult(String indexKey)
	{
		this.indexKey = indexKey;
		buildIndex(getCursor());
	}

	@Override
	public Object[] getSections()
	{
		return indexer == null ? new Object[0] : indexer.getSections();
	}

	@Override
	public int getPositionForSection(int section)
	{
		return indexer == null ? 0 : indexer.getPositionForSection(section);
	}

	@Override
	public int getSectionForPosition(int position)
	{
		return indexer == null ? 0 : indexer.getSectionForPosition(position);
	}
}
