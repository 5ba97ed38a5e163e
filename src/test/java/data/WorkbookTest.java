/*
 * Writes a two-sheet workbook holding text, a number, a formula, an extra sheet element and two
 * drawings to an .xlsx file. It then loads the file back and checks the values, the drawing count,
 * and where the extra element lands in the sheet XML.
 */
package data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A workbook written to an .xlsx file loads back with its sheets, numbers, text and formula. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WorkbookTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void writtenWorkbookLoadsBack() throws Exception {
    Workbook book = new Workbook();
    // Ampersands in the sheet name and cell text must be escaped on write and restored on load.
    Workbook.Sheet.Row row = book.addNamedSheet("North & South").createNextRow();
    row.addString(0, "Ann & Bob");
    row.addNumber(1, 2.5);
    row.addFormula(2, "=SUM(B1:B1)");
    Workbook.Sheet totals = book.addNamedSheet("Totals");
    totals.createNextRow().addInteger(0, 7);
    totals.extraElements = new ArrayList<>(Arrays.asList(new XmlWriter.XmlElement("headerFooter")));
    // each sheet's relationships start again at rId1
    book.getSheet(1).drawing = new Workbook.Drawing(1);
    totals.drawing = new Workbook.Drawing(1);
    // Only totals.drawing is added to the list here, yet loading is expected to find two drawings,
    // one for each sheet.
    book.drawings.add(totals.drawing);
    File file = tmp.newFile("book.xlsx");
    try (FileOutputStream out = new FileOutputStream(file)) {
      assertTrue(book.write(out));
    }

    Workbook loaded = new Workbook();
    try (FileInputStream in = new FileInputStream(file)) {
      assertTrue(loaded.load(in));
    }
    assertEquals("North & South", loaded.getSheet(1).name);
    assertEquals("Totals", loaded.getSheet(2).name);
    Workbook.Sheet.Row first = loaded.getSheet(1).getOrCreateRow(1);
    assertEquals("Ann & Bob", first.getStringValue(0, null));
    assertEquals("2.5", first.getStringValue(1, null));
    // The formula comes back without its leading equals sign.
    assertEquals("SUM(B1:B1)", first.findCell(2).formula.formulaText);
    assertEquals(7, loaded.getSheet(2).getOrCreateRow(1).getIntValue(0, -1));
    assertEquals(2, loaded.drawings.size());
    try (ZipFile zip = new ZipFile(file)) {
      String sheet = new String(zip.getInputStream(zip.getEntry("xl/worksheets/sheet2.xml")).readAllBytes(), "UTF-8");
      // The extra element must follow pageMargins in sheet2.xml, the order the spreadsheet schema
      // sets for headerFooter.
      assertTrue(sheet.indexOf("<headerFooter") > sheet.indexOf("<pageMargins"));
    }
  }
}
