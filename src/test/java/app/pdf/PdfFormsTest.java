/*
 * Fills blank PDF templates made by PdfTestBase from database rows and reads the written fields
 * back through iText's AcroFields. Each test names a template in the settings or passes one in,
 * runs an exporter, then opens the output in the shared folder by its file-name prefix. The two
 * S-1 tests differ only in the form's field set, and that set decides which fields are filled. The
 * congregation tests drive the full export, either into a zip of cards and summaries or through
 * the main activity's dialogs until its status returns to idle.
 */
package app.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.itextpdf.text.pdf.AcroFields;
import com.service.common.DateUtils.ServiceDate;
import com.service.secretary.ExportFragment;
import com.service.secretary.ExportS1Task;
import com.service.secretary.ExportS88Task;
import com.service.secretary.ExportTask;
import com.service.secretary.MainActivity;
import com.service.secretary.MyApplication;
import com.service.secretary.R;
import com.service.secretary.ReportExporter;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.db.DrawerAdapter;
import file.export.FileHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The S-21, S-1 and S-88 forms filled from the database, an unknown form, and the congregation file. */
public class PdfFormsTest extends PdfTestBase {

  @Test
  public void s21CardHasNameMonthsAndTotalsOfThePublisher() throws Exception {
    // Months count from 0, so 8 and 9 are September and October 2023, the first two months of the
    // 2023/24 service year the card covers.
    long id = publisher("Ann", "Lee");
    report(id, 2023, 8, 10, 3);
    report(id, 2023, 9, 12, 2);

    assertNotNull(exportS21(id, "Ann Lee"));
    AcroFields fields = filled("Ann Lee");
    // A column's field names are "1-", the column's resource string, "_", and then a month number
    // from 1, Total or Average, as s21Form builds them.
    String hours = "1-" + s(2131624744) + "_";
    assertEquals("Ann Lee", fields.getField(s(2131624748)));
    assertEquals("2024", fields.getField(s(2131624767)));
    // September fills month 1 and October fills month 2.
    assertEquals("10", fields.getField(hours + "1"));
    assertEquals("12", fields.getField(hours + "2"));
    assertEquals("22", fields.getField(hours + "Total"));
    // The average over the two reported months is 22 / 2 = 11.0.
    assertEquals("11.0", fields.getField(hours + "Average"));
    // This column's total of 5 is the placements 3 + 2; every other value report() writes is the
    // same in both months.
    assertEquals("5", fields.getField("1-" + s(2131624750) + "_Total"));
  }

  @Test
  public void unknownFormIsSavedWithItsFieldNamesForSupport() throws Exception {
    // The form's only field, Mystery, belongs to no layout the exporter knows.
    File odd = form("odd.pdf", Arrays.asList("Mystery"));

    // An unrecognised layout returns no Uri, but the form is still saved under a NotRecognized_
    // prefix with each field holding its own name.
    assertNull(ReportExporter.exportS21Report(activity, publisher("Ann", "Lee"), "Ann", new ServiceDate(2023, 8, 1), 5, null,
        new FileHelper.DocumentFile(odd.getPath()), new FileHelper.DocumentFile(dir.getPath()), true));
    assertEquals("Mystery", filled("NotRecognized_odd").getField("Mystery"));
  }

  /** The S-1 of October 2023 through a form of the fields: two reports and two weekend meetings (90 and 100). */
  AcroFields s1(int... fieldIds) throws Exception {
    // Each resource id is resolved to the field name the exporter fills.
    List<String> names = new ArrayList<>();
    for (int id : fieldIds)
      names.add(s(id));
    // The template, congregation name and secretary are taken from the settings by the task.
    pref("prefExportS1File", form("s1.pdf", names).getPath());
    pref("prefExportS1ConfCongregationName", "North");
    pref("prefCongregationSecretary", "Bob Day");
    report(publisher("Ann", "Lee"), 2023, 9, 10, 3);
    report(publisher("Cy", "Fox"), 2023, 9, 5, 1);
    // The meetings on 1 and 8 October 2023 average (90 + 100) / 2 = 95.
    db.saveAttendance(0, new ServiceDate(2023, 9, 1), 90, null, "");
    db.saveAttendance(0, new ServiceDate(2023, 9, 8), 100, null, "");

    // The output name starts with the month's key joined by "-", and filled() looks it up by that
    // prefix.
    new ExportS1Task(activity, new ServiceDate(2023, 9, 1), FileHelper.ExportAction.Export).run();
    return filled(new ServiceDate(2023, 9, 1).toKey("-"));
  }

  @Test
  public void s1ReportHasCongregationSecretaryAndMonthTotals() throws Exception {
    // a form of the kind detected by its secretary field: every field of that set
    AcroFields fields = s1(R.string.s1_field_secretary, R.string.s1_field_cong_name, R.string.s1_field_pub_reports,
        R.string.s1_field_active_publishers, R.string.s1_field_attendance_average);
    // Both the report count and the active publishers are 2, one each for Ann and Cy.
    assertEquals("North", fields.getField(s(R.string.s1_field_cong_name)));
    assertEquals("Bob Day", fields.getField(s(R.string.s1_field_secretary)));
    assertEquals("2", fields.getField(s(R.string.s1_field_pub_reports)));
    assertEquals("2", fields.getField(s(R.string.s1_field_active_publishers)));
    assertEquals("95", fields.getField(s(R.string.s1_field_attendance_average)));
  }

  @Test
  public void s1OfTheOtherFormFillsItsOwnFields() throws Exception {
    // This is the second field set. Its own fields must receive the same values as the first
    // form's.
    AcroFields fields = s1(R.string.s1_v2_field_secretary, R.string.s1_v2_field_cong_name, R.string.s1_v2_field_pub_reports,
        R.string.s1_v2_field_active_publishers, R.string.pdf_s1_alt_field_attendance_total);
    assertEquals("North", fields.getField(s(R.string.s1_v2_field_cong_name)));
    assertEquals("Bob Day", fields.getField(s(R.string.s1_v2_field_secretary)));
    assertEquals("2", fields.getField(s(R.string.s1_v2_field_pub_reports)));
    assertEquals("2", fields.getField(s(R.string.s1_v2_field_active_publishers)));
    // The attendance field of this set also receives 95, the average of 90 and 100.
    assertEquals("95", fields.getField(s(R.string.pdf_s1_alt_field_attendance_total)));
  }

  @Test
  public void s88HasMeetingsAttendanceAndAverageOfTheMonth() throws Exception {
    pref("prefExportS88File", form("s88.pdf", Arrays.asList("Service Year_1", "Service Year_4", "1-Meeting_2",
        "1-Attendance_2", "1-Average_2")).getPath());
    // S-88 output is switched on in the settings before the task runs.
    PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("prefExportS88", true).commit();
    // These are two October 2023 meetings with 30 and 41 attending.
    db.saveAttendance(0, new ServiceDate(2023, 9, 3), 30, null, "");
    db.saveAttendance(0, new ServiceDate(2023, 9, 10), 41, null, "");

    new ExportS88Task(activity, FileHelper.ExportAction.Export, new DrawerAdapter.ChartDataSet(0, "", ""),
        new ServiceDate(2023, 9, 1)).run();
    // The S-88 output's name starts with S88_.
    AcroFields fields = filled("S88_");
    assertEquals("2023", fields.getField("Service Year_1"));
    // The meeting count is 2 and the total is 30 + 41 = 71, so the average is 71 / 2 = 35.5, shown
    // as 36.
    assertEquals("2", fields.getField("1-Meeting_2"));
    assertEquals("71", fields.getField("1-Attendance_2"));
    assertEquals("36", fields.getField("1-Average_2"));
  }

  @Test
  public void congregationFileZipsTheCardsAndTheSummaries() throws Exception {
    // One S-21 template serves every card in the zip.
    pref("prefExportS21File", s21Form().getPath());
    report(publisher("Ann", "Lee"), 2023, 9, 10, 3);
    // Cy and Zoe have no report and no group, yet they still get cards in the no-group folder.
    publisher("Cy", "Fox");
    publisher("Zoe", "Hart");
    ContentValues member = new ContentValues();
    // The same values, including group East, are reused for twelve publishers, and only the names
    // are overwritten on each pass.
    member.put("idGroup", db.insertGroup("East"));
    for (int i = 1; i <= 12; i++) {
      member.put("FirstName", "Dee");
      member.put("LastName", "No" + i);
      db.insertPublisher(member);
    }
    ExportFragment fragment = new ExportFragment();
    // commitNow adds the fragment at once, before ExportTask runs.
    activity.getSupportFragmentManager().beginTransaction().add(fragment, "export").commitNow();
    ExportFragment.ExportOptions options = new ExportFragment.ExportOptions();
    options.usePdf = true;
    options.folder = new ServiceDate(2023, 8, 1);
    // The limit is 10, yet all twelve East cards must appear in the zip.
    options.limit = 10;

    new ExportTask(fragment, options).run();
    List<String> entries = new ArrayList<>();
    // The zip is written into the shared output folder as S21.zip.
    ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(dir, "S21.zip")));
    for (ZipEntry entry; (entry = zip.getNextEntry()) != null; )
      entries.add(entry.getName());
    zip.close();
    String all = entries.toString();
    // This is the folder path for publishers without a group, built from resource labels.
    String group = s(R.string.label_field_reps_plural) + "/" + s(R.string.label_group_reps) + "/" + s(R.string.label_no_group) + "/";
    // Ann's card is matched by name anywhere in the zip, while the others must be at exact paths.
    assertTrue(all, all.contains("/Ann Lee.pdf") && entries.contains(group + "Cy Fox.pdf") && entries.contains(group + "Zoe Hart.pdf"));
    String east = s(R.string.label_field_reps_plural) + "/" + s(R.string.label_group_reps) + "/East/";
    for (int i = 1; i <= 12; i++)
      assertTrue(all, entries.contains(east + "Dee No" + i + ".pdf"));
    // The summaries include a public witnessing PDF in the reports folder.
    assertTrue(all, entries.contains(s(R.string.title_reports) + "/" + s(R.string.title_public_witnessing) + ".pdf"));
  }

  @Test
  @Config(application = MyApplication.class)
  public void congregationFileCancelledOrWithoutAFormEndsTheRun() throws Exception {
    // S-21 output is switched on without any S-21 template being set.
    PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("prefExportS21", true).commit();
    // This is the real MainActivity, running under MyApplication as set by the Config above.
    ActivityController<MainActivity> started = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity main = started.get();
    try {
      // Opens the export options; idling the main looper lets the dialog show before it is looked
      // up.
      main.handleMenuAction(-10);
      shadowOf(Looper.getMainLooper()).idle();
      // Cancelling must leave the app-file status idle.
      ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals(MainActivity.STATUS_IDLE, main.appfileStatus);
      // the drawer item opens the options again; OK with PDF chosen and no S-21 form set
      main.handleMenuAction(-10);
      shadowOf(Looper.getMainLooper()).idle();
      ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      // Waits until the status is idle again, idling the looper every 10 ms for at most 300
      // rounds, about 3 s.
      for (int i = 0; i < 300 && main.appfileStatus != MainActivity.STATUS_IDLE; i++) {
        Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
      }
      assertEquals(MainActivity.STATUS_IDLE, main.appfileStatus);
      // Once the run ends, the progress dialog must be either gone or hidden.
      assertFalse(main.progressDialog != null && main.progressDialog.isShowing());
    } finally {
      // The activity is paused, stopped and destroyed even when an assertion fails, so it does not
      // outlive the test.
      started.pause().stop().destroy();
    }
  }
}
