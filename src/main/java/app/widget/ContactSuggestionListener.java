package app.widget;

import android.database.Cursor;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

public class ContactSuggestionListener implements SimpleCursorAdapter.CursorToStringConverter {

	/**
	 * The view argument is not kept; this listener holds no state.
	 */
	public ContactSuggestionListener(EmailSearchView view) {
	
	}

	@Override
	public CharSequence convertToString(Cursor cursor) {
		// A chosen suggestion puts its e-mail address (data1) into the field.
		return cursor.getString(cursor.getColumnIndex("data1"));
	}

}
