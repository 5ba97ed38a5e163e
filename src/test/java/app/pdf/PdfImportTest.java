package app.pdf;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;

import com.service.secretary.preferences.ImportPreference;

import file.export.FileHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** An S-21 card goes through reports_temp, the publisher choice and the service year back into the reports. */
public class PdfImportTest extends PdfTestBase {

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
    report(id, 2023, 8, 10, 3);
    report(id, 2023, 9, 12, 2);
    String before = reports();
    exportS21(id, "Ann Lee");
    db.database.delete("reports", null, null);

    ImportPreference.importPdfFile(activity, new FileHelper.DocumentFile(file("Ann Lee").getPath()));
    shadowOf(dialog()).clickOnItem(0);
    dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(before, reports());
  }
}
