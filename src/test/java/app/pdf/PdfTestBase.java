/*
 * Gives the PDF tests a Host activity, an open PublisherDatabase and settings that send every
 * export folder to one out directory. form() and s21Form() write blank iText templates whose text
 * fields carry the names the exporters look up, while publisher() and report() add rows. file()
 * and filled() locate an output by its name prefix and read its fields. exportS21 combines these:
 * it stores a fresh template path in the settings and exports one card through it.
 */
package app.pdf;

import android.app.Application;
import android.content.ContentValues;
import android.net.Uri;
import android.preference.PreferenceManager;

import androidx.fragment.app.FragmentActivity;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.TextField;
import com.service.common.DateUtils.ServiceDate;
import com.service.secretary.ExportFragment;
import com.service.secretary.PublisherDatabase;
import com.service.secretary.ReportExporter;
import com.service.secretary.preferences.ExportPreference;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import file.export.FileHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** An activity, the database, one output folder for every export, and forms made with the field names the resources give. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public abstract class PdfTestBase {
  /**
   * The test activity also acts as ExportFragment.ExportListener, and its callbacks do nothing.
   */
  public static class Host extends FragmentActivity implements ExportFragment.ExportListener {
    public void onConfirm() {}
    public void onProgress(int current, int total) {}
    public void onFinished() {}
  }

  protected Host activity;
  protected PublisherDatabase db;
  protected File dir;

  @Before
  public void setUp() {
    activity = Robolectric.buildActivity(Host.class).setup().get();
    // The database stays open for the whole test and is closed in tearDown, so subclasses use it
    // directly.
    db = new PublisherDatabase(activity, true);
    db.open();
    dir = new File(activity.getFilesDir(), "out");
    // All four export folders point at the same directory, so file() finds any output there.
    for (String key : new String[] {"prefExportS21Folder", "prefExportS1Folder", "prefExportS88Folder", "prefExportXlsFolder"})
      pref(key, dir.getPath());
  }

  @After
  public void tearDown() {
    db.closeAll();
  }

  protected void pref(String key, String value) {
    // commit() writes synchronously, so the setting is in place before the next exporter call.
    PreferenceManager.getDefaultSharedPreferences(activity).edit().putString(key, value).commit();
  }

  protected String s(int id) {
    return activity.getString(id);
  }

  /** A one-page form with a text field of each name. */
  protected File form(String name, List<String> fields) throws Exception {
    // Templates are written to the app files folder outside dir, so file() never takes a template
    // for an output.
    File file = new File(activity.getFilesDir(), name);
    Document document = new Document();
    PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(file));
    document.open();
    document.add(new Paragraph(name));
    for (String field : fields)
      writer.addAnnotation(new TextField(writer, new Rectangle(40, 700, 300, 720), field).getTextField());
    document.close();
    return file;
  }

  /** The S-21 layout known by its layout field: the header and the report fields of one service year. */
  protected File s21Form() throws Exception {
    List<String> fields = new ArrayList<>();
    // One header field is added for each id in this range, resolved as a string.
    for (int id = 2131624739; id <= 2131624769; id++)
      fields.add(s(id));
    for (int column : new int[] {2131624750, 2131624769, 2131624744, 2131624751, 2131624768})
      for (int month = 1; month <= 14; month++)
        fields.add("1-" + s(column) + "_" + (month == 13 ? "Total" : month == 14 ? "Average" : String.valueOf(month)));
    return form("s21.pdf", fields);
  }

  protected long publisher(String first, String last) {
    ContentValues values = new ContentValues();
    values.put("FirstName", first);
    values.put("LastName", last);
    return db.insertPublisher(values);
  }

  protected void report(long id, int year, int month, int hours, int placements) {
    // Every report gets the given hours and placements, 0 minutes and the same fixed remaining
    // values.
    db.insertReport(db.buildReportValues(new ServiceDate(year, month, 1), hours, 0, 0, placements, 1, 2, 1, 0, 0, 0, 0, ""), id);
  }

  protected File file(String prefix) {
    // Returns the first PDF whose name starts with the prefix; if several match, the winner
    // depends on the order listFiles returns.
    for (File file : dir.listFiles())
      if (file.getName().startsWith(prefix) && file.getName().endsWith(".pdf"))
        return file;
    // When nothing matches, the test fails with the prefix in the message.
    throw new AssertionError("no file " + prefix);
  }

  protected AcroFields filled(String prefix) throws Exception {
    // Opens the output with iText and returns its form fields.
    return new PdfReader(file(prefix).getPath()).getAcroFields();
  }

  /** The S-21 card of the publisher for the service year 2023/24, through the template the settings name. */
  protected Uri exportS21(long id, String name) throws Exception {
    // Each call writes a new template and names it in the settings, and GetS21File reads it back
    // from there.
    pref("prefExportS21File", s21Form().getPath());
    // The service year starts at month 8, which is September 2023 when months count from 0.
    return ReportExporter.exportS21Report(activity, id, name, new ServiceDate(2023, 8, 1), 5, db.queryPublisherRows(id, false),
        ExportPreference.GetS21File(activity), new FileHelper.DocumentFile(dir.getPath()), true);
  }
}
