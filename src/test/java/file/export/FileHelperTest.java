/*
 * Exports a one-row cursor through FileHelper.exportCursor into a temporary folder set as the
 * export folder preference. It then checks the written file by loading it back, checks the share
 * intent, and checks what happens without storage permission.
 */
package file.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.preference.PreferenceManager;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import data.CellCallback;
import data.CursorColumns;
import data.Workbook;
import file.export.FileHelper.ExportAction;

/** Cursor exports land in the configured folder and are delivered per action. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FileHelperTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private Activity activity;
  private File folder;

  @Before
  public void setUp() throws Exception {
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    folder = tmp.newFolder("exports");
    // The export folder is read from prefExportXlsFolder, so pointing it at a temporary folder
    // keeps each test's output apart.
    PreferenceManager.getDefaultSharedPreferences(activity).edit()
        .putString("prefExportXlsFolder", folder.getPath()).commit();
  }

  private void export(ExportAction action, boolean granted) {
    // When granted is false, WRITE_EXTERNAL_STORAGE stays denied, as Robolectric grants nothing by
    // default.
    if (granted) {
      shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
    MatrixCursor cursor = new MatrixCursor(new String[] {"Name", "Hours"});
    cursor.addRow(new Object[] {"Ann", 12});
    CursorColumns columns = new CursorColumns(activity, cursor);
    columns.addColumn("Name", "Name", 2f);
    columns.addColumn("Hours", "Hours", 1f);
    // The callback changes no row or cell and skips nothing, so the sheet holds the cursor's
    // values as they are.
    CellCallback plain = new CellCallback() {
      @Override public void onRow(Workbook.Sheet s, Cursor c, int t, int n, Workbook.Sheet.Row r) {}
      @Override public void onCell(Workbook.Sheet s, Cursor c, int t, Workbook.Sheet.Cell cell, Workbook.Sheet.Row r) {}
      @Override public boolean isSkipped(Workbook.Sheet s, Cursor c, int i, int j, Workbook.Sheet.Row r) { return false; }
    };
    // 3429 is the request code the permission test expects back; "report" becomes both the file
    // name and the sheet name, as the tests below check.
    FileHelper.exportCursor(action, cursor, columns, null, plain, activity, 3429, "Title", "report", 1,
        android.R.drawable.ic_menu_save, null, "secretary");
  }

  @Test
  public void exportedWorkbookReadsBack() throws Exception {
    export(ExportAction.Export, true);
    Workbook book = new Workbook();
    assertTrue(new FileHelper.DocumentFile(new File(folder, "report.xlsx").getPath()).loadWorkbook(activity, book));
    Workbook.Sheet sheet = book.getSheet(1);
    assertEquals("report", sheet.name);
    // Rows count from 1: the title lands in row 3, the headings in row 5 and the first data row in
    // row 6.
    assertEquals("Title", sheet.getOrCreateRow(3).getStringValue(0, null));
    assertEquals("Hours", sheet.getOrCreateRow(5).getStringValue(1, null));
    assertEquals("Ann", sheet.getOrCreateRow(6).getStringValue(0, null));
    assertEquals(12, sheet.getOrCreateRow(6).getIntValue(1, -1));
  }

  @Test
  public void shareStartsSendIntentWithFileUri() {
    export(ExportAction.Share, true);
    // Sharing starts a chooser whose EXTRA_INTENT is an ACTION_SEND carrying the file URI that
    // getFileUri gives.
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals(FileHelper.getFileUri(activity, new File(folder, "report.xlsx")),
        send.getParcelableExtra(Intent.EXTRA_STREAM));
  }

  @Test
  public void missingPermissionIsRequestedAndNothingWritten() {
    export(ExportAction.Export, false);
    // With the permission denied, the export asks for it under its request code and writes nothing
    // into the folder.
    assertEquals(3429, shadowOf(activity).getLastRequestedPermission().requestCode);
    assertEquals(0, folder.list().length);
  }
}
