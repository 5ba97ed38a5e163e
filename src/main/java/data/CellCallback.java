package data;

import android.database.Cursor;

// Callbacks invoked for the rows and cells of a sheet filled from a cursor.
public interface CellCallback {
  void onRow(Workbook.Sheet sheet, Cursor cursor, int rowType, int cellCount, Workbook.Sheet.Row row);

  void onCell(Workbook.Sheet sheet, Cursor cursor, int rowType, Workbook.Sheet.Cell cell, Workbook.Sheet.Row row);

  /**
   * Returning true skips the cell that cursor column cursorColumn fills in sheet column excelColumn.
   */
  boolean isSkipped(Workbook.Sheet sheet, Cursor cursor, int cursorColumn, int excelColumn, Workbook.Sheet.Row row);
}
