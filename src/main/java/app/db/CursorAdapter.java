package app.db;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import java.util.List;

/**
 * Base of the list adapters that bind cursor columns to row views. The binder may be given through
 * viewBinder or setViewBinder. onResult receives the column of the alphabet index.
 */
public abstract class CursorAdapter extends SimpleCursorAdapter implements ResultListener
{
	public ViewBinder viewBinder;

	public CursorAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to, int flags)
	{
		super(context, layout, cursor, from, to, flags);
	}

	public static int[] toIntArray(List<Integer> list)
	{
		int[] array = new int[list.size()];
		for(int i = 0; i < array.length; i++)
		{
			array[i] = list.get(i);
		}
		return array;
	}

	@Override
	public void setViewBinder(ViewBinder binder)
	{
		viewBinder = binder;
	}

	@Override
	public ViewBinder getViewBinder()
	{
		return viewBinder;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor)
	{
		super.setViewBinder(viewBinder);
		super.bindView(view, context, cursor);
	}

	/** The adapters without an index ignore it */
	@Override
	public void onResult(String indexKey)
	{
	}
}
