/*
 * Exports an S-21 card, empties the reports table, imports the same PDF and requires the table to
 * match its earlier contents exactly. The import passes through three dialogs, a list choice
 * followed by two confirmations, and each one is fetched after idling the main looper.
 */
package app.pdf;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;

import com.service.common.DateUtils.ServiceDate;
import com.service.secretary.preferences.ImportPreference;

import file.export.FileHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** An S-21 card goes through reports_temp, the publisher choice and the service year back into the reports. */
public class PdfImportTest extends PdfTestBase {

  /**
   * Flattens every report into one string, ordered by year and month, with commas between columns
   * and a semicolon after each row, so that two table states compare in a single assertEquals.
   */
  private String reports() {
    StringBuilder rows = new StringBuilder();
    Cursor cursor = db.rawQuery("SELECT Year, Month, Hours, Minutes, Placements, Video, ReturnVisits, BibleStudies, PioneerReport"
        + " FROM reports ORDER BY Year, Month", null);
    while (cursor.moveToNext())
      for (int i = 0; i < cursor.getColumnCount(); i++)
        rows.append(cursor.getString(i)).append(i + 1 < cursor.getColumnCount() ? "," : ";");
    cursor.close();
    return rows.toString();
  }

  private AlertDialog dialog() {
    shadowOf(Looper.getMainLooper()).idle();
    return (AlertDialog) ShadowAlertDialog.getLatestDialog();
  }

  @Test
  public void s21CardFilledByTheExportImportsBackAsTheSameReports() throws Exception {
    long id = publisher("Ann", "Lee");
    // written on the card as 10.5 and 12.3 hours
    db.insertReport(db.buildReportValues(new ServiceDate(2023, 8, 1), 10, 30, 0, 3, 1, 2, 1, 0, 0, 0, 0, ""), id);
    db.insertReport(db.buildReportValues(new ServiceDate(2023, 9, 1), 12, 18, 0, 2, 1, 2, 1, 0, 0, 0, 0, ""), id);
    String before = reports();
    exportS21(id, "Ann Lee");
    // The table is emptied so that only rows written by the import are counted.
    db.database.delete("reports", null, null);

    ImportPreference.importPdfFile(activity, new FileHelper.DocumentFile(file("Ann Lee").getPath()));
    // Item 0 of the first list is chosen, then each positive button accepts the next dialog.
    shadowOf(dialog()).clickOnItem(0);
    dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Lets the import's last posted work run before the table is read.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(before, reports());
  }
}
