/*
 * Section indexer that finds its column by name and handles lists sorted in either direction. For
 * each new cursor, the first and last values in that column decide whether the list is descending.
 * If that differs from the current order, the alphabet and section array are reversed and compare
 * flips its sign, so sections follow the list. Without an open cursor or a column name, section
 * lookups return 0 or null.
 */
package app.core;

import android.database.Cursor;
import android.widget.AlphabetIndexer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ReversibleAlphabetIndexer extends AlphabetIndexer {
    public boolean reversed;
    public String columnName = null;

    public ReversibleAlphabetIndexer(Cursor cursor, String column, CharSequence alphabet) {
        super(cursor, 0, alphabet);
        // A first character above the last, as in "ZYXW", marks the alphabet as already reversed.
        reversed = alphabet.length() > 0 && alphabet.charAt(0) > alphabet.charAt(alphabet.length() - 1);
        columnName = column;
        mColumnIndex = resolveColumnIndex();
    }

    public void setColumnName(String column) {
        columnName = column;
        mColumnIndex = resolveColumnIndex();
    }

    @Override
    public void setCursor(Cursor cursor) {
        super.setCursor(cursor);
        if (cursor != null) {
            if (columnName != null)
                mColumnIndex = resolveColumnIndex();
            if (mColumnIndex >= 0) {
                int count = cursor.getCount();
                boolean descending = false;
                if (count > 0) {
                    int pos = cursor.getPosition();
                    cursor.moveToFirst();
                    String firstValue = cursor.getString(mColumnIndex);
                    if (firstValue != null) {
                        cursor.moveToLast();
                        String lastValue = cursor.getString(mColumnIndex);
                        // Values are compared ignoring case: "zoe" first and "Amy" last give
                        // descending. A null last value also counts as descending, while a null
                        // first value leaves it ascending.
                        if (lastValue == null || firstValue.compareToIgnoreCase(lastValue) > 0)
                            descending = true;
                    }
                    // The caller's position is restored after peeking at the first and last rows.
                    cursor.moveToPosition(pos);
                }
                // Reversal happens only when the order changes, so repeated cursors in the same
                // order do not flip it back.
                if (reversed != descending) {
                    reversed = descending;
                    mAlphabet = new StringBuilder(mAlphabet).reverse().toString();
                    String[] items = (String[]) getSections();
                    List<String> list = Arrays.asList(items);
                    Collections.reverse(list);
                    list.toArray(items);
                }
            }
        }
    }

    public final int resolveColumnIndex() {
        if (mDataCursor != null && !mDataCursor.isClosed() && columnName != null) {
            return mDataCursor.getColumnIndex(columnName);
        } else {
            return -1;
        }
    }

    @Override
    public int compare(String word, String letter) {
        // Null words sort after every letter in ascending order and before them when reversed. For
        // "apple" against "B", a base result of -1 becomes 1 when reversed.
        if (word == null)
            return reversed ? -1 : 1;
        else if (letter == null)
            return reversed ? 1 : -1;
        return super.compare(word, letter) * (reversed ? -1 : 1);
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        if (mDataCursor != null && !mDataCursor.isClosed() && columnName != null)
            return super.getPositionForSection(sectionIndex);
        else return 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        if (mDataCursor != null && !mDataCursor.isClosed() && columnName != null)
            return super.getSectionForPosition(position);
        else return 0;
    }

    @Override
    public Object[] getSections() {
        if (mDataCursor != null && !mDataCursor.isClosed() && columnName != null)
            return super.getSections();
        else return null;
    }

}
