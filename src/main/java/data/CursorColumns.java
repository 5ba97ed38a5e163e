/*
 * Collects column entries for a cursor: each pairs the cursor's index for a named column with a
 * label and a width in inches, the label given directly or read from a string resource.
 */
package data;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class CursorColumns {

  public Cursor cursor;
  public Context context;
  public List<ColumnEntry> entries;
  public String label;
  public boolean dirty = false;

  public CursorColumns(Context context, Cursor cursor) {
    this.cursor = cursor;
    this.context = context;
    this.entries = new ArrayList<>();
  }

  public void addColumn(String cursorColumn, String label, float widthInInches) {
    // The index is looked up once, here; a name missing from the cursor yields -1 instead of an
    // error.
    entries.add(new ColumnEntry(cursor.getColumnIndex(cursorColumn), label, widthInInches));
  }

  public void addColumnFromRow(String cursorColumn, int rowTitleStringId, float widthInInches) {
    addColumn(cursorColumn, context.getString(rowTitleStringId), widthInInches);
  }

  public class ColumnEntry {
    public String name;
    public int index;
    public float weight;

    public ColumnEntry(int index, String name, float widthInInches) {
      this.index = index;
      this.weight = widthInInches;
      this.name = name;
    }
  }
}
