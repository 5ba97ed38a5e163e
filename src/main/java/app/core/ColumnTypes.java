/*
 * Maps the storage type of a cursor column to a type code. Integer and float columns are refined
 * by their column name, so callers can treat id and double columns apart from plain numbers.
 */
package app.core;

import android.annotation.TargetApi;
import android.database.Cursor;
import android.os.Build;
import android.provider.BaseColumns;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ColumnTypes {
    // Besides the cursor field types, 8 marks id columns and 9 marks double columns
    public static int resolveColumnType(Cursor cursor, String columnName, int index) {
        switch (cursor.getType(index)) {
            case Cursor.FIELD_TYPE_NULL:
                return Cursor.FIELD_TYPE_NULL;
            case Cursor.FIELD_TYPE_INTEGER:
                switch (columnName) {
                    case BaseColumns._ID:
                        return 8;
                    case "Disabled":
                        return Cursor.FIELD_TYPE_INTEGER;
                    default:
                        // For example "idGroup" or "_id" gives 8, while "Disabled" or "count"
                        // gives the plain integer type.
                        if (columnName.startsWith("id"))
                            return 8;
                        return Cursor.FIELD_TYPE_INTEGER;
                }
            case Cursor.FIELD_TYPE_FLOAT:
                if (columnName.startsWith("dbl"))
                    return 9;
                return Cursor.FIELD_TYPE_FLOAT;
            case Cursor.FIELD_TYPE_STRING:
                return Cursor.FIELD_TYPE_STRING;
            // Blob columns land here and give -1.
            default:
                return -1;
        }
    }
}
