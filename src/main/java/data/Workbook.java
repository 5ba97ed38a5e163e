/*
 * Holds an xlsx workbook in memory (sheets, rows, cells, shared strings and style tables) and
 * converts it from and to a zip of SpreadsheetML parts. load hands each known zip entry, in stored
 * order, to readSheet, readSharedStrings, readStyles or readWorkbook. Each reader leaves the pull
 * parser on the end tag of the element it was given, so the caller's next() loop moves on to the
 * following sibling. Style references resolve by id against lists already filled, so ids must
 * equal list positions. write builds every part into an in-memory zip before copying it out, and
 * the Sheet and Row helpers grow the same lists it writes.
 */
package data;

import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import util.CellTypes;

/**
 * Spreadsheet (xlsx) workbook model with reader and writer.
 */
public class Workbook {
    /**
     * Filled by readWorkbook from the sheet elements of workbook.xml. It stays null until that
     * part is read, and readSheet checks for that before naming a sheet from it.
     */
    public List<SheetRef> sheetRefs;
    /**
     * Null unless styles.xml has a colors element; write emits a colors block only when this is
     * set.
     */
    public Colors colors;
    /**
     * Null unless styles.xml has a tableStyles element; write emits tableStyles only when this is
     * set.
     */
    public TableStyles tableStyles;

    /* common formats */
    public CellFormat headerStyle;
    /**
     * Created on first use by Sheet.getTitleStyle and reused afterwards, the same way
     * Sheet.getHeaderStyle fills headerStyle above; both are shared by every sheet of the
     * workbook.
     */
    public CellFormat titleStyle;
    /**
     * Created on first use by getBoldFont as a bold copy of the default font, and then reused by
     * the title, header and title-row helpers.
     */
    public Font boldFont;

    /**
     * Kept in the order sheets were added or read. A sheet's index, not its position here, names
     * its part sheet<index>.xml and gives its sheetId and relId.
     */
    public List<Sheet> sheets = new ArrayList<Sheet>();
    /**
     * Each style list is written in list order, and other parts refer to an entry by its id, so an
     * entry's id must match its position. The constructor, the add methods and readStyles all give
     * a new entry an id equal to the list size before the append.
     */
    public List<Font> fonts = new ArrayList<Font>();
    /**
     * The cellStyleXfs table; a cell format's parent and a cell style's xfId point into it by id.
     */
    public List<CellFormat> cellStyleFormats = new ArrayList<CellFormat>();
    /**
     * The cellXfs table; the s attribute of a cell, row or column is an id in this list.
     */
    public List<CellFormat> cellFormats = new ArrayList<CellFormat>();
    /**
     * Named styles, written in list order under cellStyles; each refers to a cellStyleFormats
     * entry through xfId.
     */
    public List<CellStyle> cellStyles = new ArrayList<CellStyle>();
    /**
     * Read from dxfs in styles.xml; table style elements refer to entries here by id.
     */
    public List<DifferentialFormat> differentialFormats = new ArrayList<DifferentialFormat>();
    /**
     * One entry per drawing a sheet points to. write emits a drawing part for each, and readSheet
     * gives each a distinct id.
     */
    public List<Drawing> drawings = new ArrayList<Drawing>();
    public List<Fill> fills = new ArrayList<Fill>();
    public List<Border> borders = new ArrayList<Border>();
    /**
     * Custom number formats only. Ids from the NumberFormat(int, String) constructor start at 164,
     * and readCellFormatAttrs makes a detached NumberFormat for an id not listed here.
     */
    public List<NumberFormat> numFormats = new ArrayList<NumberFormat>();

    /**
     * Created and configured on first use by Row.getStringValue, then reused for every later call
     * on any sheet of this workbook.
     */
    public DecimalFormat decimalFormat = null;

    /**
     * Set by the constructor. After load, each is replaced by the first entry of its list when the
     * file filled that list. addDefaultCellFormat and addCellFormat build new formats from them.
     */
    public Font defaultFont;
    public Fill defaultFill;
    public Border defaultBorder;
    public CellFormat defaultCellFormat;
    /**
     * Replaced with a fresh table by readSharedStrings; Cell.setSharedString appends to whichever
     * table is current.
     */
    public SharedStrings sharedStrings;

    /* Create a default workbook */
    public Workbook() {
        // Builds the minimum style set: font 0, fill 0 (none), fill 1 (gray125), border 0, cell
        // format 0, cell style format 0, and the Normal cell style. Each id is taken from the list
        // size before the append, so fonts.size() is 0 here.
        defaultFont = new Font(fonts.size());
        fonts.add(defaultFont);
        defaultFont.size = 10;
        defaultFont.color = new Color(2, null);
        defaultFont.name = "Arial";
        defaultFont.family = 2;
        defaultFont.scheme = "minor";

        // Fill 1 is added right after fill 0, so the gray125 pattern sits at id 1 and the first
        // addSolidFill on a new workbook gets id 2.
        defaultFill = new Fill(fills.size(), new Fill.PatternFill(Fill.PatternFill.NONE));
        fills.add(defaultFill);
        fills.add(new Fill(fills.size(), new Fill.PatternFill(Fill.PatternFill.GRAY_125)));

        // The order matters. Both helpers append to their lists and addDefaultCellFormat reads
        // defaultBorder, so the border must exist before cell format 0 copies it.
        defaultBorder = addBorder();
        defaultCellFormat = addDefaultCellFormat();

        // The literal id 0 matches this format's position because cellStyleFormats is still empty
        // at this point.
        CellFormat cellStyleXf = new CellFormat(0, defaultFont, defaultFill, defaultBorder);
        cellStyleFormats.add(cellStyleXf);

        // Normal points at that format through xfId 0 and has builtinId 0. write emits both, along
        // with the name, since none of them is negative or null.
        CellStyle cellStyle = new CellStyle();
        cellStyle.xfId = cellStyleXf.id;
        cellStyle.name = "Normal";
        cellStyle.builtinId = 0;
        cellStyles.add(cellStyle);

        sharedStrings = new SharedStrings();
    }

    /**
     * Reads the sst part into a new SharedStrings table that replaces the current one. Each si
     * element becomes one SharedString whose index is its position, so the si at position n is
     * what a cell value n refers to. Inside si, t sets the plain text, each r adds a rich run, rPh
     * adds a phonetic run and phoneticPr sets the phonetic settings. Other children are skipped
     * whole.
     */
    public final void readSharedStrings(ZipInputStream zipInputStream) throws IOException, XmlPullParserException {
        // openParser leaves the parser on the root start tag, which require then checks.
        XmlPullParser parser = openParser(zipInputStream);
        parser.require(XmlPullParser.START_TAG, null, "sst");
        sharedStrings = new SharedStrings();
        // count keeps the file's total-use figure; when the attribute is missing or not a number
        // it stays 0.
        sharedStrings.count = readInt(parser, "count", sharedStrings.count);

        // Every branch below leaves the parser on the end tag of the child it handled, so the next
        // call to next() moves past that child. The loop stops at the first END_TAG at this level,
        // which is the end of sst.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;

            String sst = parser.getName();
            switch (sst) {
                case "si":
                    parser.require(XmlPullParser.START_TAG, null, sst);
                    // The index is taken before the append, so the first entry gets 0, the second
                    // 1, and so on, matching the positions write later emits them in.
                    SharedStrings.SharedString sharedString = new SharedStrings.SharedString(sharedStrings.getUniqueCount());
                    sharedStrings.strings.add(sharedString);

                    // Inner loop over the children of one si; it stops at the si end tag.
                    while (parser.next() != XmlPullParser.END_TAG) {
                        if (parser.getEventType() != XmlPullParser.START_TAG) continue;

                        String sstag = parser.getName();
                        switch (sstag) {
                            case "r": {
                                // readRichTextRun consumes the whole r element and leaves the
                                // parser on its end tag.
                                TextRun value = readRichTextRun(parser, sstag);
                                if (sharedString.runs == null) {
                                    sharedString.runs = new ArrayList<>();
                                }
                                sharedString.runs.add(value);
                                break;
                            }
                            case "t":
                                // A later t in the same si replaces an earlier one.
                                sharedString.text = readRichText(parser, sstag);
                                break;
                            case "phoneticPr": {
                                PhoneticInfo info = new PhoneticInfo();
                                parser.require(XmlPullParser.START_TAG, null, sstag);
                                // fontId is resolved against the fonts list as it stands. If
                                // styles.xml has not been read yet, a new Font carrying only that
                                // id is used. A missing attribute gives null, and then no fontId
                                // is written back.
                                info.fontId = readStyleFont(parser, "fontId");
                                String value1 = parser.getAttributeValue(null, "type");
                                if (value1 != null)
                                    info.type = value1;
                                value1 = parser.getAttributeValue(null, "alignment");
                                if (value1 != null)
                                    info.alignment = value1;
                                // The model keeps no children of phoneticPr, so any that appear
                                // are skipped to reach its end tag.
                                while (parser.next() != XmlPullParser.END_TAG) {
                                    if (parser.getEventType() != XmlPullParser.START_TAG) continue;
                                    skipElement(parser);
                                }
                                parser.require(XmlPullParser.END_TAG, null, sstag);
                                sharedString.phonetic = info;
                                break;
                            }
                            case "rPh": {
                                PhoneticRun phonetic = new PhoneticRun();
                                parser.require(XmlPullParser.START_TAG, null, sstag);
                                // eb and sb default to 0 when missing or not a number.
                                phonetic.endBase = readInt(parser, "eb", 0);
                                phonetic.startBase = readInt(parser, "sb", 0);
                                while (parser.next() != XmlPullParser.END_TAG) {
                                    if (parser.getEventType() != XmlPullParser.START_TAG) continue;
                                    String ptag = parser.getName();
                                    switch (ptag) {
                                        case "t":
                                            phonetic.text = readRichText(parser, ptag);
                                            break;
                                        default:
                                            skipElement(parser);
                                            break;
                                    }
                                }
                                parser.require(XmlPullParser.END_TAG, null, sstag);
                                // The list is created on the first rPh, so a string without
                                // phonetic runs keeps a null list and write emits no rPh for it.
                                if (sharedString.phoneticRuns == null) {
                                    sharedString.phoneticRuns = new ArrayList<>();
                                }
                                sharedString.phoneticRuns.add(phonetic);
                                break;
                            }
                            default:
                                skipElement(parser);
                                break;
                        }
                    }
                    break;
                default:
                    skipElement(parser);
                    break;
            }
        }
    }

    /**
     * Resolves the cell format reference in attribute s. A missing or unparsable s gives null. An
     * id found in cellFormats returns that shared object. Otherwise a new CellFormat holding only
     * the id is returned, which happens when a sheet part comes before styles.xml in the zip.
     * Either way the same id is written back.
     */
    public final CellFormat readStyleRef(XmlPullParser parser) {
        int xfId = readInt(parser, "s", -1);
        if (xfId == -1) {
            return null;
        }
        for (CellFormat cxf : cellFormats) {
            if (cxf.id == xfId) {
                return cxf;
            }
        }
        return new CellFormat(xfId);
    }

    /**
     * Reads styles.xml into the style lists. Each table child numbers its entries from 0 in
     * document order, and because load clears the lists first, those numbers are also list
     * positions. References between tables resolve only against what has been read so far. A table
     * style's dxfId shares the DifferentialFormat object only when dxfs came earlier, and fontId,
     * fillId and borderId in cellXfs likewise depend on their tables coming first.
     */
    public final void readStyles(ZipInputStream zipInputStream) throws IOException, XmlPullParserException {
        XmlPullParser parser = openParser(zipInputStream);
        parser.require(XmlPullParser.START_TAG, null, "styleSheet");

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;

            String tag = parser.getName();
            switch (tag) {
                case "numFmts": {
                    parser.require(XmlPullParser.START_TAG, null, tag);
                    while (parser.next() != XmlPullParser.END_TAG) {
                        if (parser.getEventType() != XmlPullParser.START_TAG) continue;

                        String stag = parser.getName();
                        if (!stag.equals("numFmt")) {
                            skipElement(parser);
                            continue;
                        }

                        // A numFmt whose id was already read updates that entry's code instead of
                        // adding a second entry with the same id.
                        NumberFormat numberFmt = new NumberFormat();
                        readNumFormat(parser, stag, numberFmt);
                        boolean found = false;
                        for (NumberFormat nf : numFormats) {
                            if (nf.id == numberFmt.id) {
                                nf.formatCode = numberFmt.formatCode;
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            numFormats.add(numberFmt);
                        }
                    }
                    break;
                }
                case "colors": {
                    parser.require(XmlPullParser.START_TAG, null, tag);
                    // A colors element replaces any earlier Colors object; its two child lists are
                    // created on their first entry.
                    colors = new Colors();
                    while (parser.next() != XmlPullParser.END_TAG) {
                        if (parser.getEventType() != XmlPullParser.START_TAG) continue;

                        String clr = parser.getName();
                        switch (clr) {
                            case "mruColors":
                                parser.require(XmlPullParser.START_TAG, null, clr);
                                while (parser.next() != XmlPullParser.END_TAG) {
                                    if (parser.getEventType() != XmlPullParser.START_TAG) continue;

                                    String sstag = parser.getName();
                                    if (sstag.equals("color")) {
                                        Color color = readColor(parser, sstag);
                                        if (colors.mru == null)
                                            colors.mru = new Colors.MruColors();
                                        colors.mru.colors.add(color);
                                    } else {
                                        skipElement(parser);
                                    }
                                }
                                break;
                            case "indexedColors":
                                parser.require(XmlPullParser.START_TAG, null, clr);
                                while (parser.next() != XmlPullParser.END_TAG) {
                                    if (parser.getEventType() != XmlPullParser.START_TAG) continue;

                                    if (parser.getName().equals("rgbColor")) {
                                        parser.require(XmlPullParser.START_TAG, null, "rgbColor");
                                        // An rgbColor without rgb, or with an empty one, is left
                                        // out of the list, so every later entry moves down one
                                        // position.
                                        String rgb = parser.getAttributeValue(null, "rgb");
                                        if (rgb == null)
                                            rgb = "";
                                        if (!rgb.equals("")) {
                                            if (colors.indexed == null)
                                                colors.indexed = new Colors.IndexedColors();
                                            colors.indexed.rgbValues.add(rgb);
                                        }
                                        // rgbColor has no children in the model, so nextTag moves
                                        // straight to its end tag.
                                        parser.nextTag();
                                    } else {
                                        skipElement(parser);
                                    }
                                }
                                break;
                            default:
                                skipElement(parser);
                                break;
                        }
                    }
                    break;
                }
                case "tableStyles": { // CT_TableStyles
                    parser.require(XmlPullParser.START_TAG, null, tag);
                    // Both default names stay null when their attributes are missing, and write
                    // then omits them.
                    tableStyles = new TableStyles();
                    String val = parser.getAttributeValue(null, "defaultPivotStyle");
                    if (val != null)
                        tableStyles.defaultPivotStyle = val;
                    val = parser.getAttributeValue(null, "defaultTableStyle");
                    if (val != null)
                        tableStyles.defaultTableStyle = val;

                    while (parser.next() != XmlPullParser.END_TAG) {
                        if (parser.getEventType() != XmlPullParser.START_TAG) continue;

                        String ts = parser.getName();
                        if (!ts.equals("tableStyle")) { // CT_TableStyle
                            skipElement(parser);
                            continue;
                        }

                        parser.require(XmlPullParser.START_TAG, null, ts);
                        TableStyles.TableStyle tableStyle = new TableStyles.TableStyle();
                        // The style is appended before its attributes are read. A missing pivot or
                        // table keeps -1, which write omits.
                        tableStyles.styles.add(tableStyle);

                        val = parser.getAttributeValue(null, "name");
                        if (val != null)
                            tableStyle.name = val;

                        tableStyle.pivot = readInt(parser, "pivot", tableStyle.pivot);
                        tableStyle.table = readInt(parser, "table", tableStyle.table);

                        while (parser.next() != XmlPullParser.END_TAG) {
                            if (parser.getEventType() != XmlPullParser.START_TAG) continue;

                            String ste = parser.getName();
                            if (!ste.equals("tableStyleElement")) { // CT_TableStyleElement
                                skipElement(parser);
                                continue;
                            }

                            parser.require(XmlPullParser.START_TAG, null, ste);
                            TableStyles.TableStyle.TableStyleElement element = new TableStyles.TableStyle.TableStyleElement();
                            tableStyle.elements.add(element);

                            // A missing dxfId leaves dxf null and no dxfId is written back. An id
                            // not yet in differentialFormats gets a new format that carries only
                            // that id.
                            int dxfId = readInt(parser, "dxfId", -1);
                            DifferentialFormat differentialFormat = null;
                            if (dxfId != -1) {
                                for (DifferentialFormat df : differentialFormats) if (df.id == dxfId) {
                                    differentialFormat = df;
                                    break;
                                }

                                if (differentialFormat == null)
                                    differentialFormat = new DifferentialFormat(dxfId);
                            }
                            element.dxf = differentialFormat;

                            // size defaults to 1, the value write leaves out.
                            element.size = readInt(parser, "size", element.size);

                            val = parser.getAttributeValue(null, "type");
                            if (val != null)
                                element.type = val;

                            // tableStyleElement has no children kept in the model, so nextTag
                            // reaches its end tag.
                            parser.nextTag();
                        }
                    }
                    break;
                }
                case "fonts": {
                    parser.require(XmlPullParser.START_TAG, null, tag);
                    // fontIndex counts only font children. Since load cleared fonts, each id
                    // equals the list position: the third font gets id 2 and is what fontId 2
                    // resolves to.
                    int fontIndex = 0;
                    while (parser.next() != XmlPullParser.END_TAG) {
                        if (parser.getEventType() != XmlPullParser.START_TAG) continue;
                        String stag = parser.getName();
                        if (stag.equals("font")) {
                            Font font = new Font(fontIndex);
                            fonts.add(font);
                            readFontAttrs(parser, stag, font);
                            fontIndex++;
                        } else {
                            skipElement(parser);
                        }
                    }
                    break;
                }
                case "fills": {
                    parser.require(XmlPullParser.START_TAG, null, tag);
                    // Fills use the same numbering as fonts: the fill element at position n gets
                    // id n.
                    int fillIndex = 0;
                    while (parser.next() != XmlPullParser.END_TAG) {
                        if (parser.getEventType() != XmlPullParser.START_TAG) continue;

                        String stag = parser.getName();
                        if (stag.equals("fill")) { // CT_Fill
                            Fill fill = new Fill(fillIndex);
                            fills.add(fill);
                            readFill(parser, stag, fill);
                            fillIndex++;
                        } else {
                            skipElement(parser);
                        }
                    }
                    break;
                }
                case "borders": {
                    parser.require(XmlPullParser.START_TAG, null, tag);
                    // Borders use the same numbering: the border element at position n gets id n,
                    // the target of borderId n.
                    int borderIndex = 0;
                    while (parser.next() != XmlPullParser.END_TAG) {
                        if (parser.getEventType() != XmlPullParser.START_TAG) continue;

                        String stag = parser.getName();
                        if (stag.equals("border")) {
                            Border border = new Border(borderIndex);
                            borders.add(border);
                            readBorder(parser, stag, border);
                            borderIndex++;
                        } else {
                            skipElement(parser);
                        }
                    }
                    break;
                }
                case "cellStyleXfs": { // CT_CellStyleXfs
                    parser.require(XmlPullParser.START_TAG, null, tag);
                    // The xf at position n here becomes cell style format n, the target of a cell
                    // format's xfId and of a cell style's xfId.
                    int cellStyleXfId = 0;
                    while (parser.next() != XmlPullParser.END_TAG) {
                        if (parser.getEventType() != XmlPullParser.START_TAG) continue;

                        String stag = parser.getName();
                        if (stag.equals("xf")) {
                            CellFormat style = new CellFormat(cellStyleXfId);
                            cellStyleFormats.add(style);
                            readCellFormatAttrs(parser, stag, style);
                            cellStyleXfId++;
                        } else {
                            skipElement(parser);
                        }
                    }
                    break;
                }
                case "cellXfs": {
                    parser.require(XmlPullParser.START_TAG, null, tag);
                    // The xf at position n here is cell format n; cells, rows and columns refer to
                    // it through their s attribute.
                    int cellXfId = 0;
                    while (parser.next() != XmlPullParser.END_TAG) {
                        if (parser.getEventType() != XmlPullParser.START_TAG) continue;

                        String stag = parser.getName();
                        if (stag.equals("xf")) {
                            CellFormat cellFormat = new CellFormat(cellXfId);
                            cellFormats.add(cellFormat);
                            readCellFormatAttrs(parser, stag, cellFormat);
                            cellXfId++;
                        } else {
                            skipElement(parser);
                        }
                    }
                    break;
                }
                case "cellStyles": {
                    // Each cellStyle keeps -1 for a missing integer attribute and null for a
                    // missing name; write omits each of those.
                    parser.require(XmlPullParser.START_TAG, null, tag);
                    while (parser.next() != XmlPullParser.END_TAG) {
                        if (parser.getEventType() != XmlPullParser.START_TAG)
                            continue;

                        String st = parser.getName();
                        if (st.equals("cellStyle")) {
                            parser.require(XmlPullParser.START_TAG, null, st);
                            CellStyle style = new CellStyle();
                            cellStyles.add(style);
                            style.builtinId = readInt(parser, "builtinId", style.builtinId);
                            style.customBuiltin = readInt(parser, "customBuiltin", style.customBuiltin);
                            style.hidden = readInt(parser, "hidden", style.hidden);
                            style.iLevel = readInt(parser, "iLevel", style.iLevel);
                            String value = parser.getAttributeValue(null, "name");
                            if (value != null)
                                style.name = value;
                            style.xfId = readInt(parser, "xfId", style.xfId);
                            parser.nextTag();
                        } else {
                            skipElement(parser);
                        }
                    }
                    break;
                }
                case "dxfs": { // CT_DxfList
                    parser.require(XmlPullParser.START_TAG, null, tag);
                    // dxfId++ hands out 0, 1, 2 in document order, so each dxf's id is its
                    // position in differentialFormats.
                    int dxfId = 0;
                    while (parser.next() != XmlPullParser.END_TAG) {
                        if (parser.getEventType() != XmlPullParser.START_TAG)
                            continue;

                        String stag = parser.getName();
                        if (stag.equals("dxf")) {
                            DifferentialFormat dxfNfo = new DifferentialFormat(dxfId++);
                            differentialFormats.add(dxfNfo);
                            parser.require(XmlPullParser.START_TAG, null, stag);
                            while (parser.next() != XmlPullParser.END_TAG) {
                                if (parser.getEventType() != XmlPullParser.START_TAG)
                                    continue;

                                String tag2 = parser.getName();
                                switch (tag2) {
                                    case "font":
                                        // Fonts, fills and borders inside a dxf get id -1 and are
                                        // not added to the shared lists; they are written only
                                        // inside their dxf.
                                        Font font = new Font(-1);
                                        readFontAttrs(parser, tag2, font);
                                        dxfNfo.font = font;
                                        break;
                                    case "fill":
                                        Fill fill = new Fill(-1);
                                        readFill(parser, tag2, fill);
                                        dxfNfo.fill = fill;
                                        break;
                                    case "alignment":
                                        dxfNfo.alignment = readAlignment(parser, tag2);
                                        break;
                                    case "border":
                                        Border border = new Border(-1);
                                        readBorder(parser, tag2, border);
                                        dxfNfo.border = border;
                                        break;
                                    case "protection":
                                        dxfNfo.protection = readProtection(parser, tag2);
                                        break;
                                    case "numFmt":
                                        // A dxf's number format stays on the dxf and is not merged
                                        // into numFormats.
                                        NumberFormat numFmt = new NumberFormat();
                                        readNumFormat(parser, tag2, numFmt);
                                        dxfNfo.numFormat = numFmt;
                                        break;
                                    default:
                                        skipElement(parser);
                                        break;
                                }
                            }
                        } else {
                            skipElement(parser);
                        }
                    }
                    break;
                }
                default:
                    skipElement(parser);
                    break;
            }
        }
    }

    /**
     * Reads a text element such as t into a RichText and leaves the parser on its end tag. With
     * namespace processing off, the attribute is looked up under its literal name xml:space. Only
     * the value preserve sets preserveSpace, and write uses that flag to emit the attribute again.
     */
    public final RichText readRichText(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, tag);
        RichText ret = new RichText();

        String value = parser.getAttributeValue(null, "xml:space");
        if (value == null) value = "";
        if (value.equals("preserve")) {
            ret.preserveSpace = true;
        }

        // readTextContent returns an empty string for an empty element, so text is never null
        // here.
        ret.text = readTextContent(parser);
        parser.require(XmlPullParser.END_TAG, null, tag);
        return ret;
    }

    /**
     * Reads workbook.xml and keeps one SheetRef per sheet element, in document order. Names reach
     * the Sheet objects by matching sheetId against Sheet.index. Sheets read before this part are
     * renamed here, and sheets read after it pick up the name in readSheet, so either zip order
     * gives the same names.
     */
    public final void readWorkbook(ZipInputStream zipInputStream) throws IOException, XmlPullParserException {
        XmlPullParser parser = openParser(zipInputStream);
        parser.require(XmlPullParser.START_TAG, null, "workbook");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;

            String tag = parser.getName();
            switch (tag) {
                case "sheets": // CT_Sheets
                    parser.require(XmlPullParser.START_TAG, null, tag);
                    // Each sheets element starts a new list.
                    sheetRefs = new ArrayList<>();
                    while (parser.next() != XmlPullParser.END_TAG) {
                        if (parser.getEventType() != XmlPullParser.START_TAG) continue;

                        String stag = parser.getName();
                        if (stag.equals("sheet")) { // CT_Sheet
                            parser.require(XmlPullParser.START_TAG, null, stag);
                            SheetRef sheetRef = new SheetRef();
                            // A missing or unparsable sheetId keeps the default 0.
                            sheetRef.sheetId = readInt(parser, "sheetId", sheetRef.sheetId);
                            String value1 = parser.getAttributeValue(null, "name");
                            if (value1 != null)
                                sheetRef.name = value1;
                            sheetRefs.add(sheetRef);

                            // Every sheet with this index is renamed. A missing name attribute
                            // leaves the SheetRef name null, and that null is copied onto the
                            // sheet.
                            for (Sheet itemSheet : sheets) {
                                if (itemSheet.index == sheetRef.sheetId) {
                                    itemSheet.name = sheetRef.name;
                                }
                            }

                            // sheet has no children kept in the model, so nextTag reaches its end
                            // tag.
                            parser.nextTag();
                        } else {
                            skipElement(parser);
                        }
                    }
                    break;
                default:
                    skipElement(parser);
                    break;
            }
        }
    }

    /**
     * Reads one worksheet part into a new Sheet, appended to sheets under sheetIndex, the number
     * load takes from the part's file name. Known children fill the model: sheetViews,
     * sheetFormatPr, cols, sheetData, pageMargins, pageSetup, printOptions, mergeCells and
     * drawing. Every other child is stored raw so writeXml can emit it again. Any setting the file
     * does not give keeps the Sheet constructor's default.
     */
    public final void readSheet(XmlPullParser parser, int sheetIndex) throws IOException, XmlPullParserException {
        String tag;
        String value;
        Sheet sheet = new Sheet(this, sheetIndex);
        sheets.add(sheet);
        // sheetRefs is null when workbook.xml has not been read yet; readWorkbook then names this
        // sheet later. When several refs share the id, the last one wins.
        if (sheetRefs != null) {
            for (SheetRef sr : sheetRefs) {
                if (sr.sheetId == sheetIndex) {
                    sheet.name = sr.name;
                }
            }
        }

        parser.require(XmlPullParser.START_TAG, null, "worksheet");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
            tag = parser.getName();
            switch (tag) {
                case "sheetViews":
                    parser.require(XmlPullParser.START_TAG, null, tag);
                    sheet.sheetViews.sheetViews.clear();
                    while (parser.next() != XmlPullParser.END_TAG) {
                        if (parser.getEventType() != XmlPullParser.START_TAG) continue;
                        String stag = parser.getName();
                        if (stag.equals("sheetView")) {
                            SheetViews.SheetView sheetView = new SheetViews.SheetView();

                            parser.require(XmlPullParser.START_TAG, null, stag);
                            // The Sheet constructor's default view was cleared above, so only the
                            // views read here are kept.
                            sheet.sheetViews.sheetViews.add(sheetView);
                            // Each readInt passes the field's current value as its default, so a
                            // missing attribute keeps -1 and writeXml leaves it out.
                            sheetView.colorId = readInt(parser, "colorId", sheetView.colorId);
                            sheetView.defaultGridColor = readInt(parser, "defaultGridColor", sheetView.defaultGridColor);
                            sheetView.rightToLeft = readInt(parser, "rightToLeft", sheetView.rightToLeft);
                            value = parser.getAttributeValue(null, "topLeftCell");
                            if (value != null)
                                sheetView.topLeftCell = value;

                            sheetView.showGridLines = readInt(parser, "showGridLines", sheetView.showGridLines);
                            sheetView.showRowColHeaders = readInt(parser, "showRowColHeaders", sheetView.showRowColHeaders);
                            sheetView.showRuler = readInt(parser, "showRuler", sheetView.showRuler);
                            sheetView.showFormulas = readInt(parser, "showFormulas", sheetView.showFormulas);
                            sheetView.showOutlineSymbols = readInt(parser, "showOutlineSymbols", sheetView.showOutlineSymbols);
                            sheetView.showWhiteSpace = readInt(parser, "showWhiteSpace", sheetView.showWhiteSpace);
                            sheetView.showZeros = readInt(parser, "showZeros", sheetView.showZeros);
                            sheetView.tabSelected = readInt(parser, "tabSelected", sheetView.tabSelected);
                            sheetView.workbookViewId = readInt(parser, "workbookViewId", sheetView.workbookViewId);
                            sheetView.windowProtection = readInt(parser, "windowProtection", sheetView.windowProtection);

                            value = parser.getAttributeValue(null, "view");
                            if (value != null)
                                sheetView.view = value;
                            sheetView.zoomScale = readInt(parser, "zoomScale", sheetView.zoomScale);
                            sheetView.zoomScaleNormal = readInt(parser, "zoomScaleNormal", sheetView.zoomScaleNormal);
                            sheetView.zoomScalePageLayoutView = readInt(parser, "zoomScalePageLayoutView", sheetView.zoomScalePageLayoutView);
                            sheetView.zoomScaleSheetLayoutView = readInt(parser, "zoomScaleSheetLayoutView", sheetView.zoomScaleSheetLayoutView);

                            // pane is the only child given typed fields. Every other child, such
                            // as selection, is captured raw in file order and written back after
                            // the pane.
                            while (parser.next() != XmlPullParser.END_TAG) {
                                if (parser.getEventType() != XmlPullParser.START_TAG) continue;
                                String tag2 = parser.getName();
                                switch (tag2) {
                                    case "pane":
                                        sheetView.pane = new SheetViews.SheetView.Pane();
                                        parser.require(XmlPullParser.START_TAG, null, tag2);
                                        // pane attributes are kept for writing back
                                        sheetView.pane.activePane = parser.getAttributeValue(null, "activePane");
                                        sheetView.pane.state = parser.getAttributeValue(null, "state");
                                        sheetView.pane.topLeftCell = parser.getAttributeValue(null, "topLeftCell");
                                        // Missing splits read as 0, the value writeXml omits.
                                        sheetView.pane.xSplit = readFloat(parser, "xSplit", 0.0f);
                                        sheetView.pane.ySplit = readFloat(parser, "ySplit", 0.0f);
                                        parser.nextTag();
                                        break;
                                    default:
                                        if (sheetView.selections == null)
                                            sheetView.selections = new ArrayList<>();
                                        // The loop relies on readElement leaving the parser on the
                                        // captured element's end tag, as the other branches do.
                                        sheetView.selections.add(XmlWriter.readElement(parser, tag2));
                                        break;
                                }
                            }
                        } else {
                            skipElement(parser);
                        }
                    }
                    break;
                case "sheetFormatPr": {
                    // The sheet's existing SheetFormat is updated in place, so defaultRowHeight
                    // keeps the constructor's 15 when the attribute is missing.
                    SheetFormat fmt = sheet.formatPr;
                    parser.require(XmlPullParser.START_TAG, null, tag);
                    fmt.baseColWidth = readInt(parser, "baseColWidth", fmt.baseColWidth);
                    fmt.customHeight = readInt(parser, "customHeight", fmt.customHeight);
                    fmt.defaultColWidth = readFloat(parser, "defaultColWidth", fmt.defaultColWidth);
                    fmt.defaultRowHeight = readFloat(parser, "defaultRowHeight", fmt.defaultRowHeight);
                    fmt.outlineLevelCol = readInt(parser, "outlineLevelCol", fmt.outlineLevelCol);
                    fmt.outlineLevelRow = readInt(parser, "outlineLevelRow", fmt.outlineLevelRow);
                    fmt.thickBottom = readInt(parser, "thickBottom", fmt.thickBottom);
                    fmt.thickTop = readInt(parser, "thickTop", fmt.thickTop);
                    fmt.zeroHeight = readInt(parser, "zeroHeight", fmt.zeroHeight);
                    parser.nextTag();
                    break;
                }
                case "cols": {
                    parser.require(XmlPullParser.START_TAG, null, tag);
                    // cn counts col elements only to seed min and max. The attributes read below
                    // overwrite both, so cn + 1 survives only when min or max is missing.
                    int cn = 0;
                    while (parser.next() != XmlPullParser.END_TAG) {
                        if (parser.getEventType() != XmlPullParser.START_TAG) continue;

                        String tag2 = parser.getName();
                        if (tag2.equals("col")) {
                            parser.require(XmlPullParser.START_TAG, null, tag2);
                            // addColumn sets customWidth to 1, and the readInt below keeps that 1
                            // when the attribute is absent.
                            Sheet.Column col = sheet.addColumn(cn, -1f);
                            cn++;
                            col.min = readInt(parser, "min", col.min);
                            col.max = readInt(parser, "max", col.max);
                            col.width = readFloat(parser, "width", col.width);
                            col.customWidth = readInt(parser, "customWidth", col.customWidth);
                            // bestFit is read with default -1 rather than Column's default 1, so a
                            // column without the attribute gains none on write.
                            col.bestFit = readInt(parser, "bestFit", -1);
                            col.hidden = readInt(parser, "hidden", col.hidden);
                            // The column style uses the same s-attribute lookup as rows and cells.
                            col.style = readStyleRef(parser);
                            col.collapsed = readInt(parser, "collapsed", col.collapsed);
                            col.outlineLevel = readInt(parser, "outlineLevel", col.outlineLevel);
                            col.phonetic = readInt(parser, "phonetic", col.phonetic);
                            parser.nextTag();
                        } else {
                            skipElement(parser);
                        }
                    }
                    break;
                }
                case "sheetData":
                    parser.require(XmlPullParser.START_TAG, null, tag);
                    while (parser.next() != XmlPullParser.END_TAG) {
                        if (parser.getEventType() != XmlPullParser.START_TAG) continue;

                        String tag2 = parser.getName();
                        if (tag2.equals("row")) { // CT_Row
                            parser.require(XmlPullParser.START_TAG, null, tag2);
                            // A row without r is placed at row 1. createRow inserts in index order
                            // and also updates currentRow, so after sheetData currentRow is the
                            // last row read.
                            Sheet.Row row = sheet.createRow(readInt(parser, "r", 1));

                            row.hidden = readInt(parser, "hidden", row.hidden);
                            row.rowStyle = readStyleRef(parser);
                            row.customFormat = readInt(parser, "customFormat", row.customFormat);
                            row.showPhonetic = readInt(parser, "ph", row.showPhonetic);
                            row.height = readFloat(parser, "ht", row.height);
                            row.customHeight = readInt(parser, "customHeight", row.customHeight);
                            row.thickBottom = readInt(parser, "thickBot", row.thickBottom);
                            row.thickTop = readInt(parser, "thickTop", row.thickTop);
                            row.outlineLevel = readInt(parser, "outlineLevel", row.outlineLevel);
                            row.collapsed = readInt(parser, "collapsed", row.collapsed);

                            value = parser.getAttributeValue(null, "spans");
                            if (value != null)
                                row.spans = value;

                            while (parser.next() != XmlPullParser.END_TAG) {
                                if (parser.getEventType() != XmlPullParser.START_TAG) continue;

                                String cellTag = parser.getName();
                                if (cellTag.equals("c")) {
                                    parser.require(XmlPullParser.START_TAG, null, cellTag);
                                    String ref = parser.getAttributeValue(null, "r");
                                    if (ref == null)
                                        ref = "";
                                    // Upper-casing lets lower-case column letters map like
                                    // upper-case ones.
                                    char[] refPtr = ref.toUpperCase(Locale.ROOT).toCharArray();
                                    // column letters to a 1-based column number, digits are the row
                                    int column = 0;
                                    // Each letter adds one base-26 digit with A=1, and digits are
                                    // skipped. For AB3, A gives 1, then B gives 2 + 1*26 = 28, so
                                    // addCell below receives 27. A $ is accepted only as the first
                                    // character: $B3 works, but B$3 throws
                                    // IllegalArgumentException. A missing r gives column 0 and so
                                    // cell column -1.
                                    for (int number = 0; number < refPtr.length; ++number) {
                                        int letter = refPtr[number];
                                        switch (letter) {
                                            case '$':
                                                if (number != 0)
                                                    throw new IllegalArgumentException("Bad col ref format '" + ref + "'");
                                                break;
                                            case '1':
                                            case '2':
                                            case '3':
                                            case '4':
                                            case '5':
                                            case '6':
                                            case '7':
                                            case '8':
                                            case '9':
                                            case '0':
                                                break;
                                            default:
                                                column = (letter - 65) + 1 + column * 26;
                                                break;
                                        }
                                    }

                                    // addCell keeps cells in column order and takes the row number
                                    // from the row, not from the reference's digits.
                                    Sheet.Cell cell = row.addCell(column - 1);

                                    cell.style = readStyleRef(parser);

                                    // cm, vm and ph keep -1 when absent and are then not written.
                                    cell.cm = readInt(parser, "cm", cell.cm);
                                    cell.vm = readInt(parser, "vm", cell.vm);
                                    cell.ph = readInt(parser, "ph", cell.ph);

                                    // A missing or unknown t becomes 4, the number code Cell's
                                    // constructor also uses. The other codes are 1 str, 2 s, 3
                                    // inlineStr, 5 b, 6 d and 7 e.
                                    value = parser.getAttributeValue(null, "t");
                                    if (value == null)
                                        value = "";
                                    // CT_CellType
                                    cell.type = value.equals("str") ? 1
                                            : value.equals("s") ? 2
                                            : value.equals("inlineStr") ? 3
                                            : value.equals("e") ? 7
                                            : value.equals("d") ? 6
                                            : value.equals("b") ? 5 : 4;

                                    // A cell can hold f, is and v children in any mix; each is
                                    // handled by its own case, so a formula and a cached value can
                                    // both be kept.
                                    while (parser.next() != XmlPullParser.END_TAG) {
                                        if (parser.getEventType() != XmlPullParser.START_TAG)
                                            continue;
                                        String tag3 = parser.getName();
                                        switch (tag3) {
                                            case "f": { // CT_CellFormula
                                                parser.require(XmlPullParser.START_TAG, null, tag3);
                                                // The formula starts with empty text, so a formula
                                                // element without text still gets an empty, non-null
                                                // formulaText.
                                                Sheet.Cell.CellFormula f = new Sheet.Cell.CellFormula("");
                                                f.alwaysCalcArray = readInt(parser, "aca", f.alwaysCalcArray);
                                                f.boxMode = readInt(parser, "bx", f.boxMode);
                                                f.calcCell = readInt(parser, "ca", f.calcCell);
                                                f.deleteFirst = readInt(parser, "del1", f.deleteFirst);
                                                f.deleteSecond = readInt(parser, "del2", f.deleteSecond);
                                                f.dataTable2D = readInt(parser, "dt2D", f.dataTable2D);
                                                value = parser.getAttributeValue(null, "r1");
                                                if (value != null)
                                                    f.range1 = value;
                                                value = parser.getAttributeValue(null, "r2");
                                                if (value != null)
                                                    f.range2 = value;
                                                value = parser.getAttributeValue(null, "ref");
                                                if (value != null)
                                                    f.sharedRef = value;
                                                f.sharedIndex = readInt(parser, "si", f.sharedIndex);
                                                value = parser.getAttributeValue(null, "t");
                                                if (value != null)
                                                    f.formulaType = value;
                                                // Stored escaped, as Row.addFormula does, since writeXml appends it raw.
                                                f.formulaText = escapeFormula(readTextContent(parser));
                                                // A second f in the same cell replaces the first.
                                                cell.formula = f;
                                                break;
                                            }
                                            case "is": { // CT_InlineString
                                                // The whole is element is read as one run. A direct
                                                // t child becomes the run's text and rPr its
                                                // properties; other children, such as r, are skipped
                                                // by readRichTextRun.
                                                Sheet.InlineString is = new Sheet.InlineString();
                                                TextRun run = readRichTextRun(parser, tag3);
                                                is.runs.add(run);
                                                cell.value = is;
                                                break;
                                            }
                                            case "v": {
                                                // An empty v leaves value null, so writeXml later
                                                // treats the cell as having no value unless a
                                                // formula is set.
                                                parser.require(XmlPullParser.START_TAG, null, tag3);
                                                String text = readTextContent(parser);
                                                parser.require(XmlPullParser.END_TAG, null, tag3);
                                                if (text == null || text.length() <= 0) {
                                                    break;
                                                }

                                                Object v;
                                                // The switch works on CellTypes.ordinal of the code
                                                // set above; the case comments say which kind of
                                                // value each case handles.
                                                switch (CellTypes.ordinal(cell.type)) {
                                                    case 1: // shared string index
                                                        // Integer.valueOf and Double.parseDouble throw
                                                        // NumberFormatException on text that is not a
                                                        // number, and that exception ends the whole load.
                                                        v = Integer.valueOf(text);
                                                        break;
                                                    case 3: // number
                                                        v = Double.parseDouble(text);
                                                        break;
                                                    case 4: // boolean
                                                        // Only 1 and true count as true; any other text,
                                                        // such as 0 or TRUE, gives false.
                                                        v = parseBoolean(text);
                                                        break;
                                                    case 5: { // date, e.g. 1898-03-14T21:00:01Z
                                                        // Parts the text does not give keep these defaults,
                                                        // year 0, month 0, day 1 and midnight, until the
                                                        // Date is built below.
                                                        int year = 0;
                                                        int month = 0;
                                                        int day = 1;
                                                        int hour = 0;
                                                        int minute = 0;
                                                        int sec = 0;
                                                        try {
                                                            if (text.length() > 0) {
                                                                // The text splits at T into a date part and a time
                                                                // part. The time is either colon-separated, like
                                                                // 21:00:01, or compact, like 2100 for 21:00. A
                                                                // trailing Z is dropped and no offset is applied.
                                                                String[] dt = text.split("T");
                                                                if (dt.length > 1) {
                                                                    String dtz = dt[1].replace("Z", "");
                                                                    String[] timeParts = dtz.split(":");
                                                                    if (timeParts.length > 1) {
                                                                        hour = Integer.parseInt(timeParts[0]);
                                                                        minute = Integer.parseInt(timeParts[1]);
                                                                        if (timeParts.length > 2)
                                                                            sec = Integer.parseInt(timeParts[2]);
                                                                    } else {
                                                                        hour = Integer.parseInt(dtz.substring(0, 2));
                                                                        if (dtz.length() >= 4) {
                                                                            minute = Integer.parseInt(dtz.substring(2, 4));
                                                                            if (dtz.length() >= 6)
                                                                                sec = Integer.parseInt(dtz.substring(4, 6));
                                                                        }
                                                                    }
                                                                }

                                                                String ds = dt[0];
                                                                // A leading -- marks a date without a year.
                                                                // Prefixing 0000 lets the parsers below see a
                                                                // four-digit year 0, so --MM-dd becomes 0000-MM-dd
                                                                // and --MMdd becomes 0000MMdd.
                                                                if (ds.startsWith("--")) {
                                                                    ds = ds.substring(2);
                                                                    if (ds.contains("-")) {
                                                                        ds = "0000-" + ds;
                                                                    } else {
                                                                        ds = "0000" + ds;
                                                                    }
                                                                }

                                                                if (ds.contains("W")) {
                                                                    // week date, yyyy-Www-d or yyyyWwwd
                                                                    int week;
                                                                    int weekDay = 0;
                                                                    // The dashed form splits into year, week (with its W
                                                                    // stripped) and an optional weekday. The compact
                                                                    // form reads fixed positions: year at 0-4, W at 4,
                                                                    // week at 5-7 and weekday at 7.
                                                                    String[] weekParts = ds.split("-");
                                                                    if (weekParts.length > 1) {
                                                                        year = Integer.parseInt(weekParts[0]);
                                                                        week = Integer.parseInt(weekParts[1].substring(1));
                                                                        if (weekParts.length > 2)
                                                                            weekDay = Integer.parseInt(weekParts[2]);
                                                                    } else {
                                                                        year = Integer.parseInt(ds.substring(0, 4));
                                                                        if (ds.length() >= 6) {
                                                                            week = Integer.parseInt(ds.substring(5, 7));
                                                                            if (ds.length() >= 8)
                                                                                weekDay = Integer.parseInt(ds.substring(7, 8));
                                                                        } else {
                                                                            week = 0;
                                                                        }
                                                                    }

                                                                    // The Calendar starts at January 1 of the year, and
                                                                    // setting weekday and week then moves it to that
                                                                    // day, so a week date can land in a neighbouring
                                                                    // year. The week fields follow the default locale's
                                                                    // Calendar rules. A missing weekday becomes 5,
                                                                    // Calendar.THURSDAY.
                                                                    Calendar cw = Calendar.getInstance();
                                                                    cw.set(year, Calendar.JANUARY, 1, 0, 0, 0);
                                                                    if (weekDay == 0)
                                                                        weekDay = 5;
                                                                    else
                                                                        weekDay = weekDay % 7 + 1; // ISO Monday=1 to Calendar MONDAY=2
                                                                    // ISO 1 (Monday) gives 1 % 7 + 1 = 2,
                                                                    // Calendar.MONDAY, and ISO 7 (Sunday) gives 7 % 7 +
                                                                    // 1 = 1, Calendar.SUNDAY.
                                                                    cw.set(Calendar.DAY_OF_WEEK, weekDay);
                                                                    cw.set(Calendar.WEEK_OF_YEAR, week);
                                                                    year = cw.get(Calendar.YEAR);
                                                                    month = cw.get(Calendar.MONTH) + 1;
                                                                    day = cw.get(Calendar.DAY_OF_MONTH);
                                                                } else {
                                                                    // Without W the date is split on -. Two parts mean
                                                                    // yyyy-MM, or yyyy-ddd when the second part has
                                                                    // three digits; three parts mean yyyy-MM-dd.
                                                                    // Anything else is compact.
                                                                    String[] wd = ds.split("-");
                                                                    if (wd.length == 2) {
                                                                        year = Integer.parseInt(wd[0]);
                                                                        if (wd[1].length() == 3) {
                                                                            // ordinal date yyyy-ddd
                                                                            int dayOfYear = Integer.parseInt(wd[1]);
                                                                            // Adding dayOfYear - 1 days to January 1 gives the
                                                                            // date: day 32 lands on February 1.
                                                                            Calendar cw = Calendar.getInstance();
                                                                            cw.set(year, Calendar.JANUARY, 1, 0, 0, 0);
                                                                            cw.add(Calendar.DAY_OF_YEAR, dayOfYear - 1);
                                                                            month = cw.get(Calendar.MONTH) + 1;
                                                                            day = cw.get(Calendar.DAY_OF_MONTH);
                                                                        } else {
                                                                            // yyyy-MM gives the first day of that month.
                                                                            month = Integer.parseInt(wd[1]);
                                                                            day = 1;
                                                                        }
                                                                    } else if (wd.length > 2) {
                                                                        year = Integer.parseInt(wd[0]);
                                                                        month = Integer.parseInt(wd[1]);
                                                                        day = Integer.parseInt(wd[2]);
                                                                    } else if (ds.length() == 6) {
                                                                        // yyMMdd
                                                                        year = Integer.parseInt(ds.substring(0, 2));
                                                                        // Two-digit years 70 to 99 go to the 1900s and 00 to
                                                                        // 69 to the 2000s, so 69 becomes 2069 and 70 becomes
                                                                        // 1970.
                                                                        if (year >= 70) {
                                                                            year = year + 1900;
                                                                        } else {
                                                                            year = 2000 + year;
                                                                        }
                                                                        month = Integer.parseInt(ds.substring(2, 4));
                                                                        day = Integer.parseInt(ds.substring(4, 6));
                                                                    } else if (ds.length() == 7) {
                                                                        // ordinal date yyyyddd
                                                                        year = Integer.parseInt(ds.substring(0, 4));
                                                                        // Same as the dashed ordinal form: the three digits
                                                                        // after the year count days from January 1, with 001
                                                                        // being January 1 itself.
                                                                        int dayOfYear = Integer.parseInt(ds.substring(4, 7));
                                                                        Calendar cw = Calendar.getInstance();
                                                                        cw.set(year, Calendar.JANUARY, 1, 0, 0, 0);
                                                                        cw.add(Calendar.DAY_OF_YEAR, dayOfYear - 1);
                                                                        month = cw.get(Calendar.MONTH) + 1;
                                                                        day = cw.get(Calendar.DAY_OF_MONTH);
                                                                    } else {
                                                                        // yyyyMMdd
                                                                        year = Integer.parseInt(ds.substring(0, 4));
                                                                        // A bare four-digit year gives month 0 and day 1,
                                                                        // and yyyyMM gives day 1 of that month.
                                                                        if (ds.length() >= 6) {
                                                                            month = Integer.parseInt(ds.substring(4, 6));
                                                                            if (ds.length() >= 8)
                                                                                day = Integer.parseInt(ds.substring(6, 8));
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        } catch (Exception e) {
                                                            // keep the parts read so far
                                                        }
                                                        // java.util.Date takes the year minus 1900 and a
                                                        // 0-based month, and builds the value in the default
                                                        // time zone.
                                                        v = new Date(year - 1900, month - 1, day, hour, minute, sec);
                                                        break;
                                                    }
                                                    default:
                                                        // Any code without its own case above keeps the raw
                                                        // text as a String.
                                                        v = text;
                                                        break;
                                                }
                                                cell.value = v;
                                                break;
                                            }
                                            default:
                                                skipElement(parser);
                                                break;
                                        }
                                    }
                                    // require confirms the child loop ended on this cell's own end
                                    // tag.
                                    parser.require(XmlPullParser.END_TAG, null, cellTag);
                                } else {
                                    skipElement(parser);
                                }
                            }
                        } else {
                            skipElement(parser);
                        }
                    }
                    break;
                case "pageMargins": {
                    // Margins update the sheet's PageMargins in place, so a missing attribute
                    // keeps its default, such as 0.75 for top.
                    PageMargins pgm = sheet.pageMargins;
                    parser.require(XmlPullParser.START_TAG, null, tag);
                    pgm.top = readFloat(parser, "top", pgm.top);
                    pgm.bottom = readFloat(parser, "bottom", pgm.bottom);
                    pgm.left = readFloat(parser, "left", pgm.left);
                    pgm.right = readFloat(parser, "right", pgm.right);
                    pgm.header = readFloat(parser, "header", pgm.header);
                    pgm.footer = readFloat(parser, "footer", pgm.footer);
                    parser.nextTag();
                    break;
                }
                case "pageSetup": {
                    // A pageSetup element replaces the sheet's PageSetup; a sheet whose file has
                    // none gets no pageSetup from writeXml.
                    PageSetup ps = new PageSetup();
                    sheet.pageSetup = ps;
                    parser.require(XmlPullParser.START_TAG, null, tag);
                    ps.blackAndWhite = readInt(parser, "blackAndWhite", ps.blackAndWhite);
                    value = parser.getAttributeValue(null, "cellComments");
                    if (value != null)
                        ps.cellComments = value;
                    ps.copies = readInt(parser, "copies", ps.copies);
                    ps.draft = readInt(parser, "draft", ps.draft);
                    value = parser.getAttributeValue(null, "errors");
                    if (value != null)
                        ps.errors = value;
                    ps.firstPageNumber = readInt(parser, "firstPageNumber", ps.firstPageNumber);
                    ps.useFirstPageNumber = readInt(parser, "useFirstPageNumber", ps.useFirstPageNumber);
                    ps.fitToHeight = readInt(parser, "fitToHeight", ps.fitToHeight);
                    ps.fitToWidth = readInt(parser, "fitToWidth", ps.fitToWidth);
                    ps.horizontalDpi = readInt(parser, "horizontalDpi", ps.horizontalDpi);
                    ps.verticalDpi = readInt(parser, "verticalDpi", ps.verticalDpi);
                    value = parser.getAttributeValue(null, "orientation");
                    if (value == null) value = "";
                    // An orientation outside the three known names, or a missing one, keeps the
                    // PORTRAIT default.
                    switch (value) {
                        case "portrait":
                            ps.orientation = PageSetup.PORTRAIT;
                            break;
                        case "landscape":
                            ps.orientation = PageSetup.LANDSCAPE;
                            break;
                        case "default":
                            ps.orientation = PageSetup.DEFAULT;
                            break;
                    }

                    value = parser.getAttributeValue(null, "pageOrder");
                    if (value != null)
                        ps.pageOrder = value;
                    ps.paperSize = readInt(parser, "paperSize", ps.paperSize);
                    ps.scale = readInt(parser, "scale", ps.scale);
                    ps.usePrinterDefaults = readInt(parser, "usePrinterDefaults", ps.usePrinterDefaults);
                    parser.nextTag();
                    break;
                }
                case "printOptions": {
                    // printOptions is set only when present, so writeXml emits it only for sheets
                    // that had one or set one.
                    PrintOptions po = new PrintOptions();
                    sheet.printOptions = po;
                    parser.require(XmlPullParser.START_TAG, null, tag);
                    po.gridLines = readInt(parser, "gridLines", po.gridLines);
                    po.gridLinesSet = readInt(parser, "gridLinesSet", po.gridLinesSet);
                    po.draft = readInt(parser, "draft", po.draft);
                    po.horizontalCentered = readInt(parser, "horizontalCentered", po.horizontalCentered);
                    po.verticalCentered = readInt(parser, "verticalCentered", po.verticalCentered);
                    parser.nextTag();
                    break;
                }
                case "mergeCells":
                    parser.require(XmlPullParser.START_TAG, null, tag);
                    while (parser.next() != XmlPullParser.END_TAG) {
                        if (parser.getEventType() != XmlPullParser.START_TAG) continue;
                        String tag2 = parser.getName();
                        if (tag2.equals("mergeCell")) { // CT_MergeCell
                            parser.require(XmlPullParser.START_TAG, null, tag2);
                            String rd = parser.getAttributeValue(null, "ref");
                            // A missing or empty ref is dropped instead of being stored.
                            if (rd == null) rd = "";
                            if (!rd.equals("")) {
                                // The ref is kept as one string in CellRange.start, so it is
                                // written back exactly as read.
                                Sheet.MergeCell mergeCell = new Sheet.MergeCell(rd);
                                if (sheet.mergeCells == null)
                                    sheet.mergeCells = new ArrayList<>();
                                sheet.mergeCells.add(mergeCell);
                            }
                            parser.nextTag();
                        } else {
                            skipElement(parser);
                        }
                    }
                    break;
                case "drawing": {
                    parser.require(XmlPullParser.START_TAG, null, tag);
                    // "rId5" gives drawing id 5, which also names the drawing part. An id that
                    // does not start with rId, or has a non-numeric rest, leaves the sheet without
                    // a drawing. Relationship ids are per sheet, so a sheet that gives an id
                    // already taken gets its own Drawing under the next free id.
                    String rid = parser.getAttributeValue(null, "r:id");
                    if (rid == null) rid = "";
                    if (rid.startsWith("rId")) {
                        try {
                            int id = Integer.parseInt(rid.substring(3));
                            // Every listed drawing is scanned in list order, and each id at least
                            // as large pushes id past it. With drawings 5 and 6 listed, rId5
                            // becomes 6 and then 7.
                            for (Drawing candidate : drawings)
                                if (candidate.id >= id) {
                                    id = candidate.id + 1;
                                }
                            Drawing drawing = new Drawing(id);
                            drawings.add(drawing);
                            sheet.drawing = drawing;
                        } catch (Throwable ignore) {
                        }
                    }
                    parser.nextTag();
                    break;
                }
                default:
                    // Every other worksheet child is kept raw. writeXml writes each in its schema
                    // place.
                    if (sheet.extraElements == null)
                        sheet.extraElements = new ArrayList<>();
                    sheet.extraElements.add(XmlWriter.readElement(parser, tag));
                    break;
            }
        }
    }

    /**
     * Writes the whole workbook as an xlsx zip into out and then closes out. All parts are built
     * in a byte array first and copied to out only after zos.finish, so a failure while building
     * writes nothing to out. Returns false only for a null stream; any exception, checked or not,
     * is rethrown unchanged. Part names and ids must agree: sheets use sheet<index>.xml with relId
     * rId<index+2>, and drawings use drawing<id>.xml with rId<id>.
     */
    public boolean write(OutputStream out) {
        try {
            if (out == null) return false;
            ByteArrayOutputStream a = new ByteArrayOutputStream();
            ZipOutputStream zos = new ZipOutputStream(a);
            XmlWriter xw;

            // [Content_Types].xml
            xw = new XmlWriter(false);
            xw.startNamespaceElement("Types", "http://schemas.openxmlformats.org/package/2006/content-types");
            xw.writeIndent();
            xw.builder.append("<").append("Default");
            xw.attribute("ContentType", "application/vnd.openxmlformats-package.relationships+xml");
            xw.attribute("Extension", "rels");
            xw.closeEmptyTag();
            xw.writeIndent();
            xw.builder.append("<").append("Default");
            xw.attribute("ContentType", "application/xml");
            xw.attribute("Extension", "xml");
            xw.closeEmptyTag();
            xw.writeIndent();
            xw.builder.append("<").append("Default");
            xw.attribute("ContentType", "image/png");
            xw.attribute("Extension", "png");
            xw.closeEmptyTag();
            xw.writeIndent();
            xw.builder.append("<").append("Override");
            xw.attribute("ContentType", "application/vnd.openxmlformats-officedocument.extended-properties+xml");
            xw.attribute("PartName", "/docProps/app.xml");
            xw.closeEmptyTag();
            xw.writeIndent();
            xw.builder.append("<").append("Override");
            xw.attribute("ContentType", "application/vnd.openxmlformats-package.core-properties+xml");
            xw.attribute("PartName", "/docProps/core.xml");
            xw.closeEmptyTag();
            xw.writeIndent();
            xw.builder.append("<").append("Override");
            xw.attribute("ContentType", "application/vnd.openxmlformats-officedocument.spreadsheetml.sharedStrings+xml");
            xw.attribute("PartName", "/xl/sharedStrings.xml");
            xw.closeEmptyTag();
            xw.writeIndent();
            xw.builder.append("<").append("Override");
            xw.attribute("ContentType", "application/vnd.openxmlformats-officedocument.spreadsheetml.styles+xml");
            xw.attribute("PartName", "/xl/styles.xml");
            xw.closeEmptyTag();
            xw.writeIndent();
            xw.builder.append("<").append("Override");
            xw.attribute("ContentType", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml");
            xw.attribute("PartName", "/xl/workbook.xml");
            xw.closeEmptyTag();

            for (Sheet sheet : sheets) {
                xw.writeIndent();
                xw.builder.append("<").append("Override");
                xw.attribute("ContentType", "application/vnd.openxmlformats-officedocument.spreadsheetml.worksheet+xml");
                // The part name uses the sheet's index, the same number the sheet loop further
                // down uses for the part it writes.
                xw.attribute("PartName", "/xl/worksheets/sheet" + sheet.index + ".xml");
                xw.closeEmptyTag();
                if (sheet.drawing != null) {
                    xw.writeIndent();
                    xw.builder.append("<").append("Override");
                    xw.attribute("ContentType", "application/vnd.openxmlformats-officedocument.drawing+xml");
                    xw.attribute("PartName", "/xl/drawings/drawing" + sheet.drawing.id + ".xml");
                    xw.closeEmptyTag();
                }
            }
            xw.endElement(true);
            // Each part is finished and stored in the zip under its path before the next writer is
            // created.
            xw.writeToZip(zos, "[Content_Types].xml");

            // docProps/app.xml
            xw = new XmlWriter(true);
            // app.xml is written as an empty Properties element.
            xw.startNamespaceElement("Properties", "http://schemas.openxmlformats.org/officeDocument/2006/extended-properties");
            xw.endElement(true);
            xw.writeToZip(zos, "docProps/app.xml");

            // docProps/core.xml
            xw = new XmlWriter(false);
            xw.startElement("cp:coreProperties");
            xw.increaseIndent();
            xw.newLine();
            xw.writeIndent();
            xw.attribute("xmlns:cp", "http://schemas.openxmlformats.org/package/2006/metadata/core-properties");
            xw.newLine();
            xw.writeIndent();
            xw.attribute("xmlns:dc", "http://purl.org/dc/elements/1.1/");
            xw.newLine();
            xw.writeIndent();
            xw.attribute("xmlns:dcterms", "http://purl.org/dc/terms/");
            xw.newLine();
            xw.writeIndent();
            xw.attribute("xmlns:dcmitype", "http://purl.org/dc/dcmitype/");
            xw.newLine();
            xw.writeIndent();
            xw.attribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
            xw.closeStartTag(true);
            xw.decreaseIndent();
            // core.xml holds only a created timestamp, formatted from the current time with a new
            // SimpleDateFormat.
            String d = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").format(Calendar.getInstance().getTime());
            xw.writeElement("dcterms:created", "xsi:type", "dcterms:W3CDTF", d);
            xw.endElement(true);
            xw.writeToZip(zos, "docProps/core.xml");

            // _rels/.rels
            xw = new XmlWriter(false);
            // The package relationships point to workbook.xml, app.xml and core.xml under the
            // fixed ids rId1 to rId3.
            xw.startNamespaceElement("Relationships", "http://schemas.openxmlformats.org/package/2006/relationships");
            xw.writeIndent();
            xw.builder.append("<").append("Relationship");
            xw.increaseIndent();
            xw.newLine();
            xw.writeIndent();
            xw.attribute("Id", "rId1");
            xw.attribute("Target", "xl/workbook.xml");
            xw.newLine();
            xw.writeIndent();
            xw.attribute("Type", "http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument");
            xw.closeEmptyTag();
            xw.decreaseIndent();
            xw.writeIndent();
            xw.builder.append("<").append("Relationship");
            xw.increaseIndent();
            xw.newLine();
            xw.writeIndent();
            xw.attribute("Id", "rId2");
            xw.attribute("Target", "docProps/app.xml");
            xw.newLine();
            xw.writeIndent();
            xw.attribute("Type", "http://schemas.openxmlformats.org/officeDocument/2006/relationships/extended-properties");
            xw.closeEmptyTag();
            xw.decreaseIndent();
            xw.writeIndent();
            xw.builder.append("<").append("Relationship");
            xw.increaseIndent();
            xw.newLine();
            xw.writeIndent();
            xw.attribute("Id", "rId3");
            xw.attribute("Target", "docProps/core.xml");
            xw.newLine();
            xw.writeIndent();
            xw.attribute("Type", "http://schemas.openxmlformats.org/package/2006/relationships/metadata/core-properties");
            xw.closeEmptyTag();
            xw.decreaseIndent();
            xw.endElement(true);
            xw.writeToZip(zos, "_rels/.rels");

            // xl/_rels/workbook.xml.rels
            xw = new XmlWriter(false);
            // rId1 and rId2 are taken here by sharedStrings.xml and styles.xml. That is why a
            // Sheet's relId is rId plus index + 2: sheet 1 gets rId3, sheet 2 gets rId4, and
            // workbook.xml refers to each sheet by that same relId.
            xw.startNamespaceElement("Relationships", "http://schemas.openxmlformats.org/package/2006/relationships");
            xw.writeIndent();
            xw.builder.append("<").append("Relationship");
            xw.attribute("Id", "rId1");
            xw.attribute("Target", "sharedStrings.xml");
            xw.attribute("Type", "http://schemas.openxmlformats.org/officeDocument/2006/relationships/sharedStrings");
            xw.closeEmptyTag();
            xw.writeIndent();
            xw.builder.append("<").append("Relationship");
            xw.attribute("Id", "rId2");
            xw.attribute("Target", "styles.xml");
            xw.attribute("Type", "http://schemas.openxmlformats.org/officeDocument/2006/relationships/styles");
            xw.closeEmptyTag();

            for (Sheet sheet : sheets) {
                xw.writeIndent();
                xw.builder.append("<").append("Relationship");
                xw.attribute("Id", sheet.relId);
                xw.attribute("Target", "worksheets/sheet" + sheet.index + ".xml");
                xw.attribute("Type", "http://schemas.openxmlformats.org/officeDocument/2006/relationships/worksheet");
                xw.closeEmptyTag();
            }
            xw.endElement(true);
            xw.writeToZip(zos, "xl/_rels/workbook.xml.rels");

            // xl/sharedStrings.xml
            xw = new XmlWriter(true);
            SharedStrings sharedStrings = this.sharedStrings;

            xw.startElement("sst");
            xw.attribute("xmlns", "http://schemas.openxmlformats.org/spreadsheetml/2006/main");
            // count is the total number of uses and uniqueCount the list size. setSharedString
            // keeps both current; a loaded file's count is carried over as read.
            xw.attribute("count", sharedStrings.count);
            xw.attribute("uniqueCount", sharedStrings.getUniqueCount());
            xw.closeStartTag(true);

            // Entries are written in list order, so a cell's stored index n must be the position
            // of its string. setSharedString and readSharedStrings both give each entry index =
            // position.
            for (SharedStrings.SharedString sharedString : sharedStrings.strings) {
                xw.startElement("si");
                xw.closeStartTag(true);
                // Children are written as runs, then phonetic runs, then plain text, then phonetic
                // settings; an entry with both runs and text writes both.
                if (sharedString.runs != null) {
                    for (TextRun xr : sharedString.runs) {
                        xr.write(xw);
                    }
                }

                if (sharedString.phoneticRuns != null) {
                    for (PhoneticRun phoneticRun : sharedString.phoneticRuns) {
                        xw.startElement("rPh");
                        xw.attribute("eb", phoneticRun.endBase);
                        xw.attribute("sb", phoneticRun.startBase);
                        xw.closeStartTag(true);

                        if (phoneticRun.text != null) {
                            phoneticRun.text.write(xw);
                        }
                        xw.endElement(true);
                    }
                }

                if (sharedString.text != null) {
                    sharedString.text.write(xw);
                }

                if (sharedString.phonetic != null) {
                    PhoneticInfo phonetic = sharedString.phonetic;
                    xw.writeIndent();
                    xw.builder.append("<").append("phoneticPr");
                    // The phonetic font is written as the id of the Font it refers to.
                    if (phonetic.fontId != null)
                        xw.attribute("fontId", phonetic.fontId.id);
                    if (phonetic.alignment != null)
                        xw.attribute("alignment", phonetic.alignment);
                    if (phonetic.type != null)
                        xw.attribute("type", phonetic.type);
                    xw.closeEmptyTag();
                }

                xw.endElement(true);
            }

            xw.endElement(true);
            xw.writeToZip(zos, "xl/sharedStrings.xml");

            // xl/styles.xml
            xw = new XmlWriter(true);
            xw.startNamespaceElement("styleSheet", "http://schemas.openxmlformats.org/spreadsheetml/2006/main");
            // The styles.xml sections are written in this order: numFmts, fonts, fills, borders,
            // cellStyleXfs, cellXfs, cellStyles, dxfs, then tableStyles and colors when present.
            // Each count attribute is the list size.
            xw.startElement("numFmts");
            xw.attribute("count", numFormats.size());
            xw.closeStartTag(true);
            // NumberFormat.write writes nothing for a format without a code.
            for (NumberFormat fnt : numFormats) {
                fnt.write(xw);
            }
            xw.endElement(true);

            xw.startElement("fonts");
            xw.attribute("count", fonts.size());
            xw.closeStartTag(true);
            for (Font fnt : fonts) {
                fnt.write(xw);
            }
            xw.endElement(true);

            xw.startElement("fills");
            xw.attribute("count", fills.size());
            xw.closeStartTag(true);
            for (Fill fill : fills) {
                fill.write(xw);
            }
            xw.endElement(true);

            xw.startElement("borders");
            xw.attribute("count", borders.size());
            xw.closeStartTag(true);
            for (Border border : borders) {
                border.write(xw);
            }
            xw.endElement(true);

            xw.startElement("cellStyleXfs");
            xw.attribute("count", cellStyleFormats.size());
            xw.closeStartTag(true);
            for (CellFormat xf : cellStyleFormats) {
                xf.write(xw);
            }
            xw.endElement(true);

            xw.startElement("cellXfs");
            xw.attribute("count", cellFormats.size());
            xw.closeStartTag(true);
            for (CellFormat xf : cellFormats) {
                xf.write(xw);
            }
            xw.endElement(true);

            xw.startElement("cellStyles");
            xw.attribute("count", cellStyles.size());
            xw.closeStartTag(true);
            for (CellStyle cellStyle : cellStyles) {
                xw.writeIndent();
                xw.builder.append("<").append("cellStyle");
                // A cellStyle attribute is written only when set: builtinId, iLevel and xfId at 0
                // or above, customBuiltin and hidden when not -1, and name when not null.
                if (cellStyle.builtinId >= 0)
                    xw.attribute("builtinId", cellStyle.builtinId);
                if (cellStyle.customBuiltin != -1)
                    xw.attribute("customBuiltin", cellStyle.customBuiltin);
                if (cellStyle.hidden != -1)
                    xw.attribute("hidden", cellStyle.hidden);
                if (cellStyle.iLevel >= 0)
                    xw.attribute("iLevel", cellStyle.iLevel);
                if (cellStyle.xfId >= 0)
                    xw.attribute("xfId", cellStyle.xfId);
                if (cellStyle.name != null)
                    xw.attribute("name", cellStyle.name);
                xw.closeEmptyTag();
            }
            xw.endElement(true);

            xw.startElement("dxfs");
            xw.attribute("count", differentialFormats.size());
            xw.closeStartTag(true);
            // Each dxf writes its parts in the order font, numFmt, fill, alignment, protection,
            // border, skipping those that are null.
            for (DifferentialFormat differentialFormat : differentialFormats) {
                xw.beginElement("dxf");
                if (differentialFormat.font != null) {
                    differentialFormat.font.write(xw);
                }
                if (differentialFormat.numFormat != null) {
                    differentialFormat.numFormat.write(xw);
                }
                if (differentialFormat.fill != null) {
                    differentialFormat.fill.write(xw);
                }
                if (differentialFormat.alignment != null) {
                    differentialFormat.alignment.write(xw);
                }
                if (differentialFormat.protection != null) {
                    differentialFormat.protection.write(xw);
                }
                if (differentialFormat.border != null) {
                    differentialFormat.border.write(xw);
                }
                xw.endElement(true);
            }
            xw.endElement(true);

            if (tableStyles != null) {
                xw.startElement("tableStyles");
                if (tableStyles.defaultPivotStyle != null)
                    xw.attribute("defaultPivotStyle", tableStyles.defaultPivotStyle);
                if (tableStyles.defaultTableStyle != null)
                    xw.attribute("defaultTableStyle", tableStyles.defaultTableStyle);
                xw.attribute("count", tableStyles.styles.size());
                xw.closeStartTag(true);
                for (TableStyles.TableStyle tableStyle : tableStyles.styles) {
                    xw.startElement("tableStyle");
                    if (tableStyle.name != null)
                        xw.attribute("name", tableStyle.name);
                    if (tableStyle.pivot != -1)
                        xw.attribute("pivot", tableStyle.pivot);
                    if (tableStyle.table != -1)
                        xw.attribute("table", tableStyle.table);

                    xw.attribute("count", tableStyle.elements.size());
                    xw.closeStartTag(true);
                    for (TableStyles.TableStyle.TableStyleElement element : tableStyle.elements) {
                        xw.writeIndent();
                        xw.builder.append("<").append("tableStyleElement");
                        // dxfId is the id of the referenced format, as readStyles resolved it from
                        // the file.
                        if (element.dxf != null)
                            xw.attribute("dxfId", element.dxf.id);
                        // size 1 is the default and is left out.
                        if (element.size != 1)
                            xw.attribute("size", element.size);
                        if (element.type != null)
                            xw.attribute("type", element.type);
                        xw.closeEmptyTag();
                    }
                    xw.endElement(true);
                }
                xw.endElement(true);
            }

            if (colors != null) {
                xw.beginElement("colors");
                // indexedColors is written when present, and mruColors only when there is no
                // indexed list.
                if (colors.indexed != null) {
                    xw.beginElement("indexedColors");
                    for (String rgbValue : colors.indexed.rgbValues) {
                        xw.writeIndent();
                        xw.builder.append("<").append("rgbColor");
                        xw.attribute("rgb", rgbValue);
                        xw.closeEmptyTag();
                    }
                    xw.endElement(true);
                } else if (colors.mru != null) {
                    xw.beginElement("mruColors");
                    for (Color color : colors.mru.colors) {
                        color.write(xw, "color");
                    }
                    xw.endElement(true);
                }
                xw.endElement(true);
            }
            xw.endElement(true);
            xw.writeToZip(zos, "xl/styles.xml");

            // xl/workbook.xml
            xw = new XmlWriter(true);
            // workbook.xml gets an empty workbookPr, a single workbookView with activeTab 0, and
            // one sheet entry per Sheet in list order.
            xw.startElement("workbook");
            xw.increaseIndent();
            xw.newLine();
            xw.writeIndent();
            xw.attribute("xmlns", "http://schemas.openxmlformats.org/spreadsheetml/2006/main");
            xw.newLine();
            xw.writeIndent();
            xw.attribute("xmlns:r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
            xw.closeStartTag(true);
            xw.decreaseIndent();

            xw.writeEmptyElement("workbookPr");
            xw.beginElement("bookViews");
            xw.startTagWithInt("workbookView", "activeTab", 0);
            xw.endElement(true);

            xw.beginElement("sheets");
            for (Sheet as : sheets) {
                xw.writeIndent();
                xw.builder.append("<").append("sheet");
                // sheetId is the sheet's index, and r:id is its relId, which must equal the Id
                // written for it in workbook.xml.rels above.
                xw.attribute("name", as.name);
                xw.attribute("r:id", as.relId);
                xw.attribute("sheetId", as.index);
                // Only visible and hidden are written, chosen from the boolean.
                xw.attribute("state", as.visible ? "visible" : "hidden");
                xw.closeEmptyTag();
            }
            xw.endElement(true);
            xw.endElement(true);
            xw.writeToZip(zos, "xl/workbook.xml");

            for (Sheet sheet : sheets) {
                // Each sheet writes its own part. A sheet with a drawing also gets a rels part
                // that links its drawing relId to drawing<id>.xml.
                XmlWriter sheetWriter = new XmlWriter(true);
                sheet.writeXml(sheetWriter);
                sheetWriter.writeToZip(zos, "xl/worksheets/sheet" + sheet.index + ".xml");

                if (sheet.drawing != null) {
                    XmlWriter sheetRelsWriter = new XmlWriter(true);
                    sheetRelsWriter.startNamespaceElement("Relationships", "http://schemas.openxmlformats.org/package/2006/relationships");
                    sheetRelsWriter.writeIndent();
                    sheetRelsWriter.builder.append("<").append("Relationship");
                    // The Id is the Drawing's relId, the same rId<id> that writeXml places in the
                    // sheet's drawing element.
                    sheetRelsWriter.attribute("Id", sheet.drawing.relId);
                    sheetRelsWriter.attribute("Type", "http://schemas.openxmlformats.org/officeDocument/2006/relationships/drawing");
                    sheetRelsWriter.attribute("Target", "../drawings/drawing" + sheet.drawing.id + ".xml");
                    sheetRelsWriter.closeEmptyTag();
                    sheetRelsWriter.endElement(true);
                    sheetRelsWriter.writeToZip(zos, "xl/worksheets/_rels/sheet" + sheet.index + ".xml.rels");
                }
            }

            // Drawings
            for (Drawing drawing : drawings) {
                // Each drawing part opens wsDr with the xdr, a and r namespaces and holds one
                // twoCellAnchor per anchor. readSheet adds no anchors, so a drawing read from a
                // file is written as an empty wsDr with an empty rels part.
                XmlWriter xwd = new XmlWriter(true);
                xwd.startElement("xdr:wsDr");
                xwd.increaseIndent();
                xwd.newLine();
                xwd.writeIndent();
                xwd.attribute("xmlns:xdr", "http://schemas.openxmlformats.org/drawingml/2006/spreadsheetDrawing");
                xwd.newLine();
                xwd.writeIndent();
                xwd.attribute("xmlns:a", "http://schemas.openxmlformats.org/drawingml/2006/main");
                xwd.newLine();
                xwd.writeIndent();
                xwd.attribute("xmlns:r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
                xwd.closeStartTag(true);
                xwd.decreaseIndent();
                for (Drawing.DrawingAnchor anchor : drawing.anchors) {
                    xwd.startElement("xdr:twoCellAnchor");
                    xwd.attribute("editAs", "twoCell");
                    xwd.closeStartTag(true);

                    // Every anchor is written with the same fixed from and to positions and the
                    // same picture settings.
                    xwd.beginElement("xdr:from");
                    xwd.writeIntElement("xdr:col", 0);
                    xwd.writeIntElement("xdr:colOff", 0);
                    xwd.writeIntElement("xdr:row", -1);
                    xwd.writeIntElement("xdr:rowOff", 0);
                    xwd.endElement(true);
                    xwd.beginElement("xdr:to");
                    xwd.writeIntElement("xdr:col", 1);
                    xwd.writeIntElement("xdr:colOff", 0);
                    xwd.writeIntElement("xdr:row", 0);
                    xwd.writeIntElement("xdr:rowOff", 0);
                    xwd.endElement(true);

                    xwd.beginElement("xdr:pic");
                    xwd.beginElement("xdr:nvPicPr");
                    xwd.writeIndent();
                    xwd.builder.append("<").append("xdr:cNvPr");
                    xwd.attribute("id", 0);
                    xwd.attribute("name", "image0.png");
                    xwd.attribute("title", "Image");
                    xwd.closeEmptyTag();
                    xwd.startTagWithInt("xdr:cNvPicPr", "preferRelativeResize", 0);
                    xwd.endElement(true);
                    xwd.beginElement("xdr:blipFill");
                    xwd.writeIndent();
                    xwd.builder.append("<").append("a:blip");
                    xwd.attribute("cstate", "print");
                    xwd.attribute("r:embed", null);
                    xwd.closeEmptyTag();
                    xwd.beginElement("a:stretch");
                    xwd.writeEmptyElement("a:fillRect");
                    xwd.endElement(true);
                    xwd.endElement(true);
                    xwd.beginElement("xdr:spPr");
                    xwd.startElement("a:prstGeom");
                    xwd.attribute("prst", "rect");
                    xwd.closeStartTag(true);
                    xwd.writeEmptyElement("a:avLst");
                    xwd.endElement(true);
                    xwd.writeEmptyElement("a:noFill");
                    xwd.endElement(true);
                    xwd.endElement(true);

                    xwd.writeIndent();
                    xwd.builder.append("<").append("xdr:clientData");
                    xwd.attribute("LocksWithSheet", 0);
                    xwd.attribute("fPrintsWithSheet", 1);
                    xwd.closeEmptyTag();
                    xwd.endElement(true);
                }
                xwd.endElement(true);
                xwd.writeToZip(zos, "xl/drawings/drawing" + drawing.id + ".xml");

                XmlWriter relsWriter = new XmlWriter(true);
                relsWriter.startNamespaceElement("Relationships", "http://schemas.openxmlformats.org/package/2006/relationships");
                for (Drawing.DrawingAnchor anchor : drawing.anchors) {
                    relsWriter.writeIndent();
                    relsWriter.builder.append("<").append("Relationship");
                    relsWriter.attribute("Id", null);
                    relsWriter.attribute("Type", "http://schemas.openxmlformats.org/officeDocument/2006/relationships/image");
                    relsWriter.attribute("Target", "../media/image0.png");
                    relsWriter.closeEmptyTag();
                    // anchor images cannot be written
                    throw new NullPointerException();
                }
                relsWriter.endElement(true);
                relsWriter.writeToZip(zos, "xl/drawings/_rels/drawing" + drawing.id + ".xml.rels");
            }

            // finish writes the zip's central directory into the byte array before the array is
            // copied to out.
            zos.finish();
            a.writeTo(out);
            // Closing a ByteArrayOutputStream has no effect. zos is closed after finish, and out,
            // the caller's stream, is closed here as well.
            closeQuietly(a);
            closeQuietly(zos);
            closeQuietly(out);
            return true;
        } catch (Throwable thrown) {
            // sneakyThrow never returns; the throw only tells the compiler that this branch ends.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Appends a solid pattern fill with color as its foreground. Its id is the list size before
     * the append, so on a new workbook, whose fills 0 and 1 are none and gray125, the first one
     * gets 2.
     */
    public Fill addSolidFill(Color color) {
        Fill.PatternFill pattern = new Fill.PatternFill(Fill.PatternFill.SOLID, color);
        Fill f = new Fill(fills.size(), pattern);
        fills.add(f);
        return f;
    }

    /**
     * Appends a new font with the default font's settings and the next free id. Fields are copied
     * one by one, but the Color object is shared with the default font, so changing a field of the
     * copy's color also changes the default's. Assigning a new Color keeps them apart.
     */
    public Font copyDefaultFont() {
        Font font2 = defaultFont;
        Font newFont = new Font(fonts.size());
        newFont.color = font2.color;
        newFont.size = font2.size;
        newFont.name = font2.name;
        newFont.family = font2.family;
        newFont.scheme = font2.scheme;
        newFont.bold = font2.bold;
        newFont.italic = font2.italic;
        newFont.underline = font2.underline;
        newFont.outline = font2.outline;
        newFont.shadow = font2.shadow;
        newFont.strike = font2.strike;
        newFont.charset = font2.charset;
        newFont.condense = font2.condense;
        newFont.extend = font2.extend;
        newFont.vertAlign = font2.vertAlign;
        fonts.add(newFont);
        return newFont;
    }

    /**
     * Appends a cell format with the current default font, fill and border, with an id equal to
     * its position. The constructor calls it once to create cell format 0.
     */
    public CellFormat addDefaultCellFormat() {
        CellFormat newFormat = new CellFormat(cellFormats.size(), defaultFont, defaultFill, defaultBorder);
        cellFormats.add(newFormat);
        return newFormat;
    }

    /**
     * Like addDefaultCellFormat but with the given font. That font should already be in fonts,
     * since only its id is written.
     */
    public CellFormat addCellFormat(Font font) {
        CellFormat format = new CellFormat(cellFormats.size(), font, defaultFill, defaultBorder);
        cellFormats.add(format);
        return format;
    }

    /**
     * Appends a sheet whose index is one more than the sheet count, so a new workbook's first
     * sheet is 1, with part sheet1.xml and relId rId3.
     */
    public Sheet addSheet() {
        Sheet sheet = new Sheet(this, sheets.size() + 1);
        sheets.add(sheet);
        return sheet;
    }

    /**
     * Looks a sheet up by index, not by list position, and returns null when none matches.
     */
    public Sheet getSheet(int index) {
        for (Sheet sheet : sheets) if (sheet.index == index) {
            return sheet;
        }
        return null;
    }

    /**
     * Replaces the style lists with those in the xlsx read from in, adds each worksheet as a
     * Sheet, and returns whether at least one sheet is present. The sheets list is not cleared
     * first, and shared strings are replaced only when the zip has sharedStrings.xml. Parts are
     * handled in zip order and unknown entries are ignored. The input stream is closed on return
     * and on failure.
     */
    public final boolean load(FileInputStream in) throws IOException, XmlPullParserException {
        ZipInputStream zis = null;
        try {
            // Clearing lets readStyles number each style table from 0 again. The default fields
            // still point to the constructor's objects until the checks after the loop.
            fonts.clear();
            fills.clear();
            cellFormats.clear();
            cellStyleFormats.clear();
            numFormats.clear();
            cellStyles.clear();
            differentialFormats.clear();
            borders.clear();

            zis = new ZipInputStream(in);
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                String entryName = entry.getName();
                // The sheet number sits between the 19-character prefix xl/worksheets/sheet and
                // .xml, so xl/worksheets/sheet2.xml gives index 2. Rels parts under
                // xl/worksheets/_rels do not match the prefix. A middle part that is not a number
                // throws NumberFormatException.
                if (entryName.startsWith("xl/worksheets/sheet")) {
                    int i = entryName.indexOf(".xml");
                    if (i > 0) {
                        int index = Integer.parseInt(entryName.substring(19, i));
                        // Each part gets its own parser on the shared zip stream, which yields
                        // only the current entry's bytes.
                        readSheet(openParser(zis), index);
                    }
                } else if (entryName.equals("xl/sharedStrings.xml")) {
                    readSharedStrings(zis);
                } else if (entryName.equals("xl/styles.xml")) {
                    readStyles(zis);
                } else if (entryName.equals("xl/workbook.xml")) {
                    readWorkbook(zis);
                }
            }
        } finally {
            // Closing the zip stream also closes in.
            closeQuietly(zis);
        }

        // Each list the file left empty gets the constructor's default back; otherwise the file's
        // first entry becomes the default that later add methods use.
        if (fonts.size() == 0) {
            fonts.add(defaultFont);
        } else {
            defaultFont = fonts.get(0);
        }

        if (fills.size() == 0) {
            fills.add(defaultFill);
        } else {
            defaultFill = fills.get(0);
        }

        if (borders.size() == 0) {
            borders.add(defaultBorder);
        } else {
            defaultBorder = borders.get(0);
        }

        if (cellFormats.size() == 0) {
            cellFormats.add(defaultCellFormat);
        } else {
            defaultCellFormat = cellFormats.get(0);
        }

        return sheets.size() > 0;
    }

    /**
     * Reads an alignment element into a CellAlignment and turns names into the codes
     * CellAlignment.write uses. For horizontal, general is 2 through distributed 9; for vertical,
     * top is 2 through distributed 6. A missing or unknown name gives 1, the unset code.
     * readingOrder 0, 1 and 2 become 1, 2 and 3, and anything else becomes 0, which write skips.
     * Leaves the parser on the end tag.
     */
    public final CellAlignment readAlignment(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, tag);
        CellAlignment algNfo = new CellAlignment();
        String value = parser.getAttributeValue(null, "horizontal");
        if (value == null) value = "";
        int light;
        switch (value) {
            case "general":
                light = 2;
                break;
            case "center":
                light = 3;
                break;
            case "left":
                light = 4;
                break;
            case "right":
                light = 5;
                break;
            case "fill":
                light = 6;
                break;
            case "justify":
                light = 7;
                break;
            case "centerContinuous":
                light = 8;
                break;
            case "distributed":
                light = 9;
                break;
            default:
                light = 1; // unset
                break;
        }
        algNfo.horizontal = light;

        value = parser.getAttributeValue(null, "vertical");
        if (value == null) value = "";
        switch (value) {
            case "top":
                light = 2;
                break;
            case "bottom":
                light = 3;
                break;
            case "center":
                light = 4;
                break;
            case "justify":
                light = 5;
                break;
            case "distributed":
                light = 6;
                break;
            default:
                light = 1; // unset
                break;
        }
        algNfo.vertical = light;

        int readingOrder = readInt(parser, "readingOrder", -1);
        switch (readingOrder) {
            case 0:
                algNfo.readingOrder = 1;
                break;
            case 1:
                algNfo.readingOrder = 2;
                break;
            case 2:
                algNfo.readingOrder = 3;
                break;
            default:
                algNfo.readingOrder = 0; // unset
                break;
        }

        // The remaining numbers keep -1 when absent, and textRotation keeps 0; write omits those
        // values.
        algNfo.indent = readInt(parser, "indent", algNfo.indent);
        algNfo.relativeIndent = readInt(parser, "relativeIndent", algNfo.relativeIndent);
        algNfo.shrinkToFit = readInt(parser, "shrinkToFit", algNfo.shrinkToFit);
        algNfo.wrapText = readInt(parser, "wrapText", algNfo.wrapText);
        algNfo.textRotation = readInt(parser, "textRotation", algNfo.textRotation);
        algNfo.justifyLastLine = readInt(parser, "justifyLastLine", algNfo.justifyLastLine);

        parser.nextTag();
        return algNfo;
    }

    /**
     * Reads one border side such as left or top. The tag becomes the side's name, so write emits
     * the same element. A known style gives a code from 2 for none to 15 for slantDashDot. A
     * missing or unknown style stays UNSET, and write then emits nothing for this side, color
     * included. A color child sets the side's color.
     */
    public final BorderSide readBorderSide(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, tag);
        BorderSide side = new BorderSide(tag);
        String value = parser.getAttributeValue(null, "style");
        if (value == null) value = "";

        side.style = BorderSide.UNSET;
        switch (value) {
            case "none":
                side.style = 2;
                break;
            case "thin":
                side.style = 3;
                break;
            case "medium":
                side.style = 4;
                break;
            case "thick":
                side.style = 5;
                break;
            case "dotted":
                side.style = 6;
                break;
            case "hair":
                side.style = 7;
                break;
            case "double":
                side.style = 8;
                break;
            case "dashDot":
                side.style = 9;
                break;
            case "dashDotDot":
                side.style = 10;
                break;
            case "dashed":
                side.style = 11;
                break;
            case "mediumDashDot":
                side.style = 12;
                break;
            case "mediumDashDotDot":
                side.style = 13;
                break;
            case "mediumDashed":
                side.style = 14;
                break;
            case "slantDashDot":
                side.style = 15;
                break;
        }

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
            String btag = parser.getName();
            if (btag.equals("color")) {
                side.color = readColor(parser, btag);
            } else {
                skipElement(parser);
            }
        }
        return side;
    }

    /**
     * Fills cellXf from an xf element. Each of fontId, fillId, borderId, numFmtId and xfId
     * resolves to the matching object already in its list, or to a new object holding just that
     * id. A missing attribute leaves the field null, and nothing is written for it. Lookups see
     * only earlier tables, so fonts, fills, borders and cellStyleXfs must come before cellXfs for
     * objects to be shared. alignment and protection children are read; other children are
     * skipped.
     */
    public final void readCellFormatAttrs(XmlPullParser parser, String tag, CellFormat cellXf) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, tag);
        cellXf.font = readStyleFont(parser, "fontId");

        int fillId = readInt(parser, "fillId", -1);
        Fill fill = null;
        if (fillId != -1) {
            for (Fill candidate : fills) if (candidate.id == fillId) {
                fill = candidate;
                break;
            }
            if (fill == null)
                fill = new Fill(fillId);
        }
        cellXf.fill = fill;

        int borderId = readInt(parser, "borderId", -1);
        Border border = null;
        if (borderId != -1) {
            for (Border candidate : borders) if (candidate.id == borderId) {
                border = candidate;
                break;
            }
            if (border == null) border = new Border(borderId);
        }
        cellXf.border = border;

        // An id without a numFmt entry in numFormats gets a detached NumberFormat that writes back
        // only its id.
        int numFmtId = readInt(parser, "numFmtId", -1);
        NumberFormat numberFmt = null;
        if (numFmtId != -1) {
            for (NumberFormat nf : numFormats) {
                if (nf.id == numFmtId) {
                    numberFmt = nf;
                    break;
                }
            }
            if (numberFmt == null) {
                numberFmt = new NumberFormat(numFmtId);
            }
        }
        cellXf.numFormat = numberFmt;

        // parent cell style format
        int xfId = readInt(parser, "xfId", -1);
        CellFormat format = null;
        if (xfId != -1) {
            for (CellFormat xf : cellStyleFormats) {
                if (xf.id == xfId) {
                    format = xf;
                    break;
                }
            }
            if (format == null)
                format = new CellFormat(xfId);
        }
        cellXf.parent = format;

        // Missing apply flags and the two other flags keep -1 and are omitted on write.
        cellXf.applyNumberFormat = readInt(parser, "applyNumberFormat", cellXf.applyNumberFormat);
        cellXf.applyAlignment = readInt(parser, "applyAlignment", cellXf.applyAlignment);
        cellXf.applyProtection = readInt(parser, "applyProtection", cellXf.applyProtection);
        cellXf.applyFont = readInt(parser, "applyFont", cellXf.applyFont);
        cellXf.applyFill = readInt(parser, "applyFill", cellXf.applyFill);
        cellXf.applyBorder = readInt(parser, "applyBorder", cellXf.applyBorder);
        cellXf.pivotButton = readInt(parser, "pivotButton", cellXf.pivotButton);
        cellXf.quotePrefix = readInt(parser, "quotePrefix", cellXf.quotePrefix);

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;

            String tagValue = parser.getName();
            switch (tagValue) {
                case "alignment":
                    cellXf.alignment = readAlignment(parser, tagValue);
                    break;
                case "protection":
                    cellXf.protection = readProtection(parser, tagValue);
                    break;
                default:
                    skipElement(parser);
                    break;
            }
        }
    }

    /**
     * Reads a color-type element and leaves the parser on its end tag on every path, the early
     * returns included, because the finally block calls nextTag. That single nextTag is enough
     * only because the element has no children.
     */
    public final Color readColor(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, tag);
        try {
            // Precedence is indexed, then rgb, then theme, then tint, then auto. The first one
            // present decides the colour and the others are not read, except that a tint that
            // comes with a theme is kept with it.
            int indx = readInt(parser, "indexed", -1);
            if (indx != -1) {
                int colorType;
                // Indexed values 8 to 15 map to color types 2 to 9. Any other index maps to 1, the
                // type also used for rgb, theme, tint and auto colours.
                switch (indx) {
                    case 8:
                        colorType = 2;
                        break;
                    case 9:
                        colorType = 3;
                        break;
                    case 10:
                        colorType = 4;
                        break;
                    case 11:
                        colorType = 5;
                        break;
                    case 12:
                        colorType = 6;
                        break;
                    case 13:
                        colorType = 7;
                        break;
                    case 14:
                        colorType = 8;
                        break;
                    case 15:
                        colorType = 9;
                        break;
                    default:
                        colorType = 1;
                        break;
                }
                return new Color(colorType, null);
            }
            String value = parser.getAttributeValue(null, "rgb");
            if (value == null)
                value = "";

            // Color(String) adds the FF prefix to a six-digit value.
            if (value.length() > 0)
                return new Color(value);
            int theme = readInt(parser, "theme", -1);
            if (theme != -1) {
                Color themeColor = new Color(theme);
                themeColor.tint = readFloat(parser, "tint", 0);
                return themeColor;
            }

            float tint = readFloat(parser, "tint", 0);
            if (tint != 0)
                return new Color(tint);

            return new Color(readBoolean(parser, "auto", false));
        } finally {
            parser.nextTag();
        }
    }

    /**
     * Reads a fill element's patternFill or gradientFill into fill and returns it. A fill with
     * both children keeps both, but Fill.write prefers the pattern. patternType stays null when
     * absent. Gradient numbers keep 0 when absent, and write omits 0, while a missing type is
     * stored as an empty string.
     */
    public final Fill readFill(XmlPullParser parser, String tag, Fill fill) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, tag);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;

            String ftag = parser.getName();
            switch (ftag) {
                case "patternFill": { // CT_PatternFill
                    parser.require(XmlPullParser.START_TAG, null, ftag);
                    Fill.PatternFill pattern = new Fill.PatternFill();
                    String value = parser.getAttributeValue(null, "patternType");
                    if (value != null)
                        pattern.patternType = value;

                    while (parser.next() != XmlPullParser.END_TAG) {
                        if (parser.getEventType() != XmlPullParser.START_TAG) continue;
                        String fftag = parser.getName();
                        switch (fftag) {
                            case "fgColor":
                                pattern.fgColor = readColor(parser, fftag);
                                break;
                            case "bgColor":
                                pattern.bgColor = readColor(parser, fftag);
                                break;
                            default:
                                skipElement(parser);
                                break;
                        }
                    }
                    fill.pattern = pattern;
                    break;
                }
                case "gradientFill": {
                    parser.require(XmlPullParser.START_TAG, null, ftag);
                    Fill.GradientFill gradient = new Fill.GradientFill();
                    gradient.top = readFloat(parser, "top", gradient.top);
                    gradient.bottom = readFloat(parser, "bottom", gradient.bottom);
                    gradient.left = readFloat(parser, "left", gradient.left);
                    gradient.right = readFloat(parser, "right", gradient.right);
                    gradient.degree = readInt(parser, "degree", gradient.degree);
                    String value = parser.getAttributeValue(null, "type");
                    if (value == null)
                        value = "";
                    gradient.type = value;

                    while (parser.next() != XmlPullParser.END_TAG) {
                        if (parser.getEventType() != XmlPullParser.START_TAG) continue;

                        String gftag = parser.getName();
                        if (!gftag.equals("stop")) {
                            skipElement(parser);
                            continue;
                        }

                        parser.require(XmlPullParser.START_TAG, null, gftag);
                        Fill.GradientFill.GradientStop stop = new Fill.GradientFill.GradientStop();
                        // A stop without a color child keeps a null color and is written without
                        // one.
                        stop.position = readInt(parser, "position", stop.position);
                        while (parser.next() != XmlPullParser.END_TAG) {
                            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
                            String tag2 = parser.getName();
                            if (tag2.equals("color")) {
                                stop.color = readColor(parser, tag2);
                            } else {
                                skipElement(parser);
                            }
                        }
                        gradient.stops.add(stop);
                    }

                    fill.gradient = gradient;
                    break;
                }
                default:
                    skipElement(parser);
                    break;
            }
        }
        return fill;
    }

    /**
     * Reads a font's children into font. Children that carry only a val attribute are closed by
     * the nextTag at the bottom of the loop. color and unknown children already stop on their own
     * end tag and use continue, since another nextTag would step over the next sibling. Boolean
     * children default to true when val is missing, so <b/> means bold, and val="0" turns it off.
     */
    public final Font readFontAttrs(XmlPullParser parser, String itag, Font font) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, itag);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;

            String tn = parser.getName();
            String tagValue;
            switch (tn) {
                case "vertAlign":
                    tagValue = parser.getAttributeValue(null, "val");
                    if (tagValue == null)
                        tagValue = "";
                    font.vertAlign = tagValue;
                    break;
                case "extend":
                    font.extend = readBoolean(parser, "val", true);
                    break;
                case "family":
                    font.family = readInt(parser, "val", font.family);
                    break;
                case "outline":
                    font.outline = readBoolean(parser, "val", true);
                    break;
                case "scheme":
                    tagValue = parser.getAttributeValue(null, "val");
                    if (tagValue != null)
                        font.scheme = tagValue;
                    break;
                case "shadow":
                    font.shadow = readBoolean(parser, "val", true);
                    break;
                case "strike":
                    font.strike = readBoolean(parser, "val", true);
                    break;
                case "condense":
                    font.condense = readBoolean(parser, "val", true);
                    break;
                case "b":
                    font.bold = readBoolean(parser, "val", true);
                    break;
                case "i":
                    font.italic = readBoolean(parser, "val", true);
                    break;
                case "u":
                    font.underline = readBoolean(parser, "val", true);
                    break;
                case "sz":
                    // sz goes through readInt, so a fractional size is truncated: 10.5 becomes 10.
                    font.size = readInt(parser, "val", font.size);
                    break;
                case "name":
                    tagValue = parser.getAttributeValue(null, "val");
                    if (tagValue == null)
                        tagValue = "";
                    font.name = tagValue;
                    break;
                case "color":
                    // readColor moves past the element itself
                    font.color = readColor(parser, tn);
                    continue;
                case "charset":
                    font.charset = readInt(parser, "val", font.charset);
                    break;
                default:
                    skipElement(parser);
                    continue;
            }
            parser.nextTag();
        }

        return font;
    }

    /**
     * Resolves the font id held in the named attribute. A missing or unparsable attribute gives
     * null, a listed font with that id is returned as is, and otherwise a new Font carrying only
     * the id is returned.
     */
    public final Font readStyleFont(XmlPullParser parser, String attr) {
        int fontId = readInt(parser, attr, -1);
        if (fontId == -1) {
            return null;
        }
        for (Font fnt : fonts) if (fnt.id == fontId) {
            return fnt;
        }
        return new Font(fontId);
    }

    /**
     * Reads numFmtId and formatCode into numberFmt, keeping the current values when they are
     * absent, and moves to the element's end tag.
     */
    public final NumberFormat readNumFormat(XmlPullParser parser, String tag, NumberFormat numberFmt) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, tag);
        numberFmt.id = readInt(parser, "numFmtId", numberFmt.id);
        String value = parser.getAttributeValue(null, "formatCode");
        if (value != null)
            numberFmt.formatCode = value;
        parser.nextTag();
        return numberFmt;
    }

    /**
     * Reads an r element, or an is element from readSheet, into a TextRun: a t child becomes the
     * text and an rPr child the run properties. Inside rPr, children that carry only a val
     * attribute are closed by the nextTag after the switch, while t, color and unknown children
     * already stop on their end tag and use continue. Booleans default to true when val is
     * missing. Unlike in Font, size is read as a float.
     */
    public final TextRun readRichTextRun(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        TextRun text = new TextRun();
        String value;
        parser.require(XmlPullParser.START_TAG, null, tag);

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;

            String rtag = parser.getName();
            switch (rtag) {
                case "t":
                    text.text = readRichText(parser, rtag);
                    break;
                case "rPr":
                    parser.require(XmlPullParser.START_TAG, null, rtag);
                    while (parser.next() != XmlPullParser.END_TAG) {
                        if (parser.getEventType() != XmlPullParser.START_TAG) continue;
                        String ptag = parser.getName();
                        switch (ptag) {
                            case "vertAlign":
                                value = parser.getAttributeValue(null, "val");
                                if (value == null)
                                    value = "";
                                text.vertAlign = value;
                                break;
                            case "extend":
                                text.extend = readBoolean(parser, "val", true);
                                break;
                            case "family":
                                text.family = readInt(parser, "val", text.family);
                                break;
                            case "outline":
                                text.outline = readBoolean(parser, "val", true);
                                break;
                            case "scheme":
                                value = parser.getAttributeValue(null, "val");
                                if (value != null)
                                    text.scheme = value;
                                break;
                            case "shadow":
                                text.shadow = readBoolean(parser, "val", true);
                                break;
                            case "strike":
                                text.strike = readBoolean(parser, "val", true);
                                break;
                            case "condense":
                                text.condense = readBoolean(parser, "val", true);
                                break;
                            case "b":
                                text.bold = readBoolean(parser, "val", true);
                                break;
                            case "i":
                                text.italic = readBoolean(parser, "val", true);
                                break;
                            case "t":
                                text.text = readRichText(parser, ptag);
                                continue;
                            case "u":
                                text.underline = readBoolean(parser, "val", true);
                                break;
                            case "sz":
                                text.size = readFloat(parser, "val", text.size);
                                break;
                            case "color":
                                text.color = readColor(parser, ptag);
                                continue;
                            // rFont holds the run's font name; it is kept in fontName and written
                            // back as rFont.
                            case "rFont":
                                value = parser.getAttributeValue(null, "val");
                                if (value != null)
                                    text.fontName = value;
                                break;
                            case "charset":
                                text.charset = readInt(parser, "val", text.charset);
                                break;
                            default:
                                skipElement(parser);
                                continue;
                        }
                        parser.nextTag();
                    }
                    parser.require(XmlPullParser.END_TAG, null, rtag);
                    break;
                default:
                    skipElement(parser);
                    break;
            }
        }
        parser.require(XmlPullParser.END_TAG, null, tag); // CT_RElt
        return text;
    }

    /**
     * Closes closeable and discards anything close throws; null is ignored. It is used where a
     * close failure must not replace a result or an exception already being thrown.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (Throwable ignore) {
        }
    }

    /** Escapes the five XML special characters, the form in which formula texts are kept. */
    static String escapeFormula(String formulaText) {
        // & is replaced first so the ampersands added by the later replacements are not escaped
        // again: a<b becomes a&lt;b, not a&amp;lt;b. Applying this twice escapes twice, so each
        // formula text goes through it exactly once.
        return formulaText
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("'", "&apos;")
                .replace("\"", "&quot;");
    }

    /**
     * The comparison is case-sensitive: only 1 and true are true, so TRUE or yes give false.
     */
    public static boolean parseBoolean(String value) {
        return value.equals("1") || value.equals("true");
    }

    /**
     * Returns the text of a simple element whose start tag the parser is on and leaves the parser
     * on its end tag. With text, next returns TEXT and nextTag then moves to the end tag. For an
     * empty element, next already returns END_TAG and the result is an empty string.
     */
    public final String readTextContent(XmlPullParser parser) throws IOException, XmlPullParserException {
        String text = "";
        if (parser.next() == XmlPullParser.TEXT) {
            text = parser.getText();
            parser.nextTag();
        }
        return text;
    }

    /**
     * Creates a pull parser over the current zip entry and moves it to the root start tag.
     * Namespace processing is off, so names keep their prefixes, which is why lookups use literal
     * names such as r:id and xml:space. The null encoding lets the parser detect it from the
     * document.
     */
    public final XmlPullParser openParser(ZipInputStream zipInputStream) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(zipInputStream, null);
        parser.nextTag();
        return parser;
    }

    /**
     * Consumes the element whose start tag the parser is on, with all its content, and leaves the
     * parser on the matching end tag. depth starts at 1 for that start tag, rises on each nested
     * start tag and falls on each end tag, so it reaches 0 exactly at the matching end. Called
     * anywhere but on a start tag, it throws IllegalStateException.
     */
    public final void skipElement(XmlPullParser p) throws IOException, XmlPullParserException {
        if (p.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }

        p.getName();

        int depth = 1;
        while (depth != 0) {
            switch (p.next()) {
                case XmlPullParser.START_TAG:
                    depth++;
                    p.getName();
                    for (int i = 0; i < p.getAttributeCount(); i++) {
                        p.getAttributeName(i);
                        p.getAttributeValue(i);
                    }
                    break;
                case XmlPullParser.END_TAG:
                    depth--;
                    p.getName();
                    break;
                case XmlPullParser.TEXT:
                    p.getText();
                    break;
            }
        }
    }

    /**
     * Appends a border with four UNSET sides and an id equal to its position. Callers then set
     * side styles, as getTitleStyle does with the top side.
     */
    public Border addBorder() {
        Border border = new Border(borders.size());
        borders.add(border);
        return border;
    }

    /**
     * A null or empty name keeps the Sheet<index> name from the Sheet constructor.
     */
    public Sheet addNamedSheet(String name) {
        Sheet sheet = addSheet();
        if (name != null && name.length() > 0)
            sheet.name = name;
        return sheet;
    }

    /**
     * A missing, empty or unparsable attribute gives defValue, so callers pass the field's current
     * value to leave it unchanged.
     */
    public final float readFloat(XmlPullParser parser, String attr, float defValue) {
        String value = parser.getAttributeValue(null, attr);
        float value2;
        if (value != null && value.length() > 0) {
            try {
                value2 = Float.parseFloat(value);
            } catch (Throwable t) {
                value2 = defValue;
            }
        } else {
            value2 = defValue;
        }
        return value2;
    }

    /**
     * Parses an integer attribute and returns defValue when it is missing, empty or not a number.
     * A value with a decimal point is parsed as a float and truncated toward zero: 2.9 gives 2 and
     * -1.5 gives -1. Callers pass -1 or the field's current value as defValue.
     */
    public final int readInt(XmlPullParser parser, String attr, int defValue) {
        String value = parser.getAttributeValue(null, attr);
        int value2;
        if (value != null && value.length() > 0) {
            try {
                if (value.contains(".")) {
                    value2 = (int) Float.parseFloat(value);
                } else {
                    value2 = Integer.parseInt(value);
                }
            } catch (Throwable t) {
                value2 = defValue;
            }
        } else {
            value2 = defValue;
        }
        return value2;
    }

    /**
     * A present attribute goes through parseBoolean, so val="0" is false even when defValue is
     * true. Only a missing attribute gives defValue, and an empty value counts as present and
     * gives false.
     */
    public final boolean readBoolean(XmlPullParser parser, String attr, boolean defValue) {
        String value = parser.getAttributeValue(null, attr);
        boolean value2;
        if (value != null) {
            value2 = parseBoolean(value);
        } else {
            value2 = defValue;
        }
        return value2;
    }

    /**
     * Creates the shared bold font on the first call by copying the default font, so it takes
     * whatever the default is at that moment; later calls return the same font.
     */
    public Font getBoldFont() {
        if (boldFont == null) {
            boldFont = copyDefaultFont();
            boldFont.bold = true;
        }
        return boldFont;
    }

    /**
     * Reads a border element into border. The three integer attributes keep their current values
     * when absent, and each side child replaces the matching side. Sides not in the file keep the
     * constructor's UNSET sides, which write nothing.
     */
    public final Border readBorder(XmlPullParser parser, String tag, Border border) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, tag);
        border.diagonalDown = readInt(parser, "diagonalDown", border.diagonalDown);
        border.diagonalUp = readInt(parser, "diagonalUp", border.diagonalUp);
        border.outline = readInt(parser, "outline", border.outline);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
            String btag = parser.getName();
            switch (btag) {
                case "left":
                    border.left = readBorderSide(parser, btag);
                    break;
                case "right":
                    border.right = readBorderSide(parser, btag);
                    break;
                case "top":
                    border.top = readBorderSide(parser, btag);
                    break;
                case "bottom":
                    border.bottom = readBorderSide(parser, btag);
                    break;
                case "diagonal":
                    border.diagonal = readBorderSide(parser, btag);
                    break;
                case "horizontal":
                    border.horizontal = readBorderSide(parser, btag);
                    break;
                case "vertical":
                    border.vertical = readBorderSide(parser, btag);
                    break;
                default:
                    skipElement(parser);
                    break;
            }
        }
        return border;
    }

    /**
     * Reads hidden and locked, keeping -1 for a missing one so that write omits it.
     */
    public final CellProtection readProtection(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, tag);
        CellProtection ret = new CellProtection();
        ret.hidden = readInt(parser, "hidden", ret.hidden);
        ret.locked = readInt(parser, "locked", ret.locked);
        parser.nextTag();
        return ret;
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast targets the type parameter, which is erased at run time, so it is unchecked and
        // a checked exception passes out of a method that does not declare it. Callers write throw
        // sneakyThrow(t) so the compiler sees the branch end.
        throw (T) thrown;
    }

    /**
     * One sheet's views. The Sheet constructor adds one default view, and readSheet replaces the
     * list with the file's views.
     */
    public static class SheetViews {
        public List<SheetView> sheetViews = new ArrayList<>();

        /**
         * A single view. readSheet fills it from sheetView's attributes and its pane and selection
         * children, and writeXml emits it the same way.
         */
        public static class SheetView {
            public String topLeftCell;
            public String view;
            public Pane pane;
            public List<XmlWriter.XmlElement> selections;
            /**
             * Every int setting uses -1 for unset, which writeXml leaves out.
             */
            public int colorId = -1;
            public int defaultGridColor = -1;
            public int rightToLeft = -1;
            public int showGridLines = -1;
            public int showRowColHeaders = -1;
            public int showRuler = -1;
            public int showFormulas = -1;
            public int showOutlineSymbols = -1;
            public int showWhiteSpace = -1;
            public int showZeros = -1;
            public int tabSelected = -1;
            public int workbookViewId = -1;
            public int windowProtection = -1;
            public int zoomScale = -1;
            public int zoomScaleNormal = -1;
            public int zoomScalePageLayoutView = -1;
            public int zoomScaleSheetLayoutView = -1;

            /**
             * Null strings and zero splits are left out when written.
             */
            public static class Pane {
                public String activePane;
                public String state;
                public String topLeftCell;
                public float xSplit = 0;
                public float ySplit = 0;
            }
        }
    }

    /**
     * -1 means unset for every field; writeXml emits only the set values.
     */
    public static class PrintOptions {
        public int gridLines = -1;
        public int gridLinesSet = -1;
        public int draft = -1;
        public int horizontalCentered = -1;
        public int verticalCentered = -1;
    }

    /**
     * The orientation codes are turned into names by CellTypes.orientationName when written. The
     * DPI fields default to 300 and, like orientation, are always written; the other ints use -1
     * for unset.
     */
    public static class PageSetup {
        static final int DEFAULT = 1;
        static final int PORTRAIT = 2;
        static final int LANDSCAPE = 3;

        public String cellComments;
        public String errors;
        public String pageOrder;
        public int orientation = PORTRAIT;
        public int horizontalDpi = 300;
        public int verticalDpi = 300;
        public int blackAndWhite = -1;
        public int copies = -1;
        public int draft = -1;
        public int firstPageNumber = -1;
        public int useFirstPageNumber = -1;
        public int fitToHeight = -1;
        public int fitToWidth = -1;
        public int paperSize = -1;
        public int scale = -1;
        public int usePrinterDefaults = -1;
    }

    /**
     * pageMargins is always written, so these defaults appear in every sheet whose file gave none.
     */
    public static class PageMargins {
        public float header = 0.3f;
        public float footer = 0.3f;
        public float top = 0.75f;
        public float bottom = 0.75f;
        public float left = 0.7f;
        public float right = 0.7f;
    }

    /**
     * relId is derived from id, so the rId in the sheet's drawing element, the Id in the sheet's
     * rels part and the drawing<id>.xml part name all share one number: id 5 gives rId5 and
     * drawing5.xml.
     */
    public static class Drawing {
        public List<DrawingAnchor> anchors = new ArrayList<>();
        public int id;
        public String relId;

        public Drawing(int id) {
            this.id = id;
            this.relId = "rId" + id;
        }

        public static class DrawingAnchor {
        }
    }

    /**
     * defaultRowHeight is always written and set to 15 by the Sheet constructor; addCaptionRow and
     * setHeightOffset compute heights from it. The other fields use -1 for unset.
     */
    public static class SheetFormat {
        public float defaultRowHeight;
        public int baseColWidth = -1;
        public int customHeight = -1;
        public float defaultColWidth = -1;
        public int outlineLevelCol = -1;
        public int outlineLevelRow = -1;
        public int thickBottom = -1;
        public int thickTop = -1;
        public int zeroHeight = -1;
    }

    public static class CellProtection {
        public int hidden = -1;
        public int locked = -1;

        /**
         * Writes a protection element with only the set values, so a fresh CellProtection gives an
         * element without attributes.
         */
        public void write(XmlWriter xw) {
            xw.writeIndent();
            xw.builder.append("<").append("protection");
            if (hidden != -1) {
                xw.attribute("hidden", hidden);
            }
            if (locked != -1) {
                xw.attribute("locked", locked);
            }
            xw.closeEmptyTag();
        }
    }

    /**
     * A phonetic run of a shared string; eb and sb are written back as read, and text only when
     * present.
     */
    public static class PhoneticRun {
        public int endBase;   // eb
        public int startBase; // sb
        public RichText text; // t
    }

    public static class PhoneticInfo {
        /**
         * Holds the Font object itself; only its id is written.
         */
        public Font fontId;
        public String alignment;
        public String type;
    }

    public static class CellAlignment {
        // value 1 means unset for horizontal and vertical, 0 for reading order
        public int horizontal = 1;
        public int vertical = 1;
        public int readingOrder = 1;
        /**
         * indent and the integer flags use -1 for unset, while textRotation uses 0.
         */
        public int indent = -1;
        public int relativeIndent = -1;
        public int shrinkToFit = -1;
        public int wrapText = -1;
        public int justifyLastLine = -1;
        public int textRotation = 0;

        /**
         * Each attribute is written only when it differs from its unset value. The horizontal and
         * vertical codes are turned into names through CellTypes and lower-cased.
         */
        public void write(XmlWriter xw) {
            xw.writeIndent();
            xw.builder.append("<").append("alignment");

            if (horizontal != 1) {
                xw.attribute("horizontal", CellTypes.horizontalName(horizontal).toLowerCase());
            }
            if (vertical != 1) {
                xw.attribute("vertical", CellTypes.verticalName(vertical).toLowerCase());
            }
            if (readingOrder != 0) {
                xw.attribute("readingOrder", CellTypes.ordinal(readingOrder));
            }
            if (indent != -1) {
                xw.attribute("indent", indent);
            }
            if (relativeIndent != -1) {
                xw.attribute("relativeIndent", relativeIndent);
            }
            if (shrinkToFit != -1) {
                xw.attribute("shrinkToFit", shrinkToFit);
            }
            if (wrapText != -1) {
                xw.attribute("wrapText", wrapText);
            }
            if (textRotation != 0) {
                xw.attribute("textRotation", textRotation);
            }
            if (justifyLastLine != -1) {
                xw.attribute("justifyLastLine", justifyLastLine);
            }

            xw.closeEmptyTag();
        }

        public CellAlignment() {
        }

        /**
         * A single int is the horizontal code, as readAlignment maps it, so 5 is right.
         */
        public CellAlignment(int horizontal) {
            this.horizontal = horizontal;
        }

        /**
         * Takes the vertical code first and the horizontal code second.
         */
        public CellAlignment(int vertical, int horizontal) {
            this.vertical = vertical;
            this.horizontal = horizontal;
        }

        /**
         * Only the vertical code is set; getHeaderStyle passes 4, the code readAlignment gives to
         * center.
         */
        public CellAlignment(int vertical, CellTypes types) {
            this.vertical = vertical;
        }
    }

    public static class NumberFormat {
        public int id;
        public String formatCode;

        /**
         * Writes nothing when formatCode is null, as it is for a format made from an id alone.
         */
        public void write(XmlWriter xw) {
            if (formatCode != null) {
                xw.writeIndent();
                xw.builder.append("<").append("numFmt");
                xw.attribute("numFmtId", id);
                xw.attribute("formatCode", formatCode);
                xw.closeEmptyTag();
            }
        }

        public NumberFormat() {
        }

        public NumberFormat(int id) {
            this.id = id;
        }

        // custom formats are numbered from 164
        public NumberFormat(int index, String formatCode) {
            this.formatCode = formatCode;
            // Index 0 gives id 164, so a format added through Sheet.addNumberFormat while
            // numFormats holds two entries gets 166.
            id = index + 164;
        }
    }

    /**
     * Created only by readStyles when styles.xml has a tableStyles element.
     */
    public static class TableStyles {
        public String defaultPivotStyle;
        public String defaultTableStyle;
        public List<TableStyle> styles = new ArrayList<>();

        public static class TableStyle {
            public String name;
            public int pivot = -1;
            public int table = -1;
            public List<TableStyleElement> elements = new ArrayList<>();

            /**
             * dxf refers to a shared DifferentialFormat, written back as its id.
             */
            public static class TableStyleElement {
                public DifferentialFormat dxf;
                public String type;
                public int size = 1;
            }
        }
    }

    /**
     * Each list stays null until its first entry is read. write emits the indexed list when
     * present and otherwise the MRU list.
     */
    public static class Colors {
        public IndexedColors indexed;
        public MruColors mru;

        public static class MruColors {
            public List<Color> colors = new ArrayList<>();
        }

        public static class IndexedColors {
            public List<String> rgbValues = new ArrayList<>();
        }
    }

    public static class Color {
        // 1 means rgb, theme, tint or auto; other values are indexed colors
        public int colorType = 1;
        /**
         * theme -1 means no theme, and tint 0 means no tint.
         */
        public int theme = -1;
        public float tint = 0;
        public boolean auto = false;
        public String rgb; // argb

        public void write(XmlWriter xw, String tag) {
            int index;
            String name;
            // Writes one attribute, or a theme with its tint, checking indexed, rgb, theme, tint
            // and auto in the same order readColor reads them.
            if (colorType != 1) {
                index = CellTypes.ordinal(colorType) - 1;
                name = "indexed";
            } else {
                if (rgb != null) {
                    xw.startTag(tag, "rgb", rgb);
                    return;
                }
                index = theme;
                if (index == -1) {
                    if (tint != 0.0) {
                        xw.startTag(tag, "tint", String.valueOf(tint));
                        return;
                    }
                    xw.startTagWithInt(tag, "auto", auto ? 1 : 0);
                    return;
                }
                // A theme with a tint needs both attributes on one element, so that tag is built
                // attribute by attribute.
                if (tint != 0.0) {
                    xw.writeIndent();
                    xw.builder.append("<").append(tag);
                    xw.attribute("theme", index);
                    xw.attribute("tint", String.valueOf(tint));
                    xw.closeEmptyTag();
                    return;
                }
                name = "theme";
            }
            xw.startTagWithInt(tag, name, index);
        }

        /**
         * A tint-only colour: no theme, rgb or index.
         */
        public Color(float tint) {
            this.tint = tint;
        }

        public Color(int theme) {
            this.theme = theme;
        }

        public Color(int colorType, CellTypes stub) {
            this.colorType = colorType;
        }

        /**
         * Removes every # and prefixes FF to a six-digit value, so #F8F8F8 becomes FFF8F8F8. Other
         * lengths, such as an eight-digit ARGB value, are kept as they are, and null or empty is
         * stored unchanged.
         */
        public Color(String rgb) {
            if (rgb != null && rgb.length() > 0) {
                rgb = rgb.replace("#", "");
                if (rgb.length() == 6)
                    rgb = "FF" + rgb;
            }
            this.rgb = rgb;
        }

        /**
         * Used by readColor when none of indexed, rgb, theme or tint is present; write then emits
         * auto as 1 or 0.
         */
        public Color(boolean isAuto) {
            auto = isAuto;
        }
    }

    public static class RichText {
        public boolean preserveSpace = false; // xml:space="preserve"
        public String text;

        public RichText() {
        }

        public RichText(String text) {
            this.text = text;
        }

        public void write(XmlWriter xw) {
            String t = this.text;
            // Null or empty text writes no t element at all.
            if (t != null && t.length() > 0) {
                // The text is kept as given or read, so & and < are escaped here.
                t = t.replace("&", "&amp;").replace("<", "&lt;");
                // Only & and < are escaped; > and quotes may appear as they are in element text.
                if (preserveSpace) {
                    xw.writeElement("t", "xml:space", "preserve", t);
                } else {
                    xw.writeTextElement("t", t);
                }
            }
        }
    }

    /**
     * Rich-text run properties; -1 and false mean not set and are skipped by write.
     */
    public static class TextRun {
        public Color color;
        public String fontName;
        public String scheme;
        public String vertAlign;
        public RichText text;
        public float size = -1;
        public int family = -1;
        public int charset = -1;
        public boolean condense = false;
        public boolean extend = false;
        public boolean bold = false;
        public boolean italic = false;
        public boolean underline = false;
        public boolean outline = false;
        public boolean shadow = false;
        public boolean strike = false;

        /**
         * Always writes an rPr, empty when no property is set, then the text. size goes through
         * String.valueOf, so 11 is written as 11.0.
         */
        public void write(XmlWriter xw) {
            xw.beginElement("r");
            xw.beginElement("rPr");

            if (size != -1) {
                xw.startTag("sz", "val", String.valueOf(size));
            }

            if (color != null) {
                color.write(xw, "color");
            }

            if (fontName != null) {
                xw.startTag("rFont", "val", fontName);
            }

            if (family != -1) {
                xw.startTagWithInt("family", "val", family);
            }

            if (scheme != null) {
                xw.startTag("scheme", "val", scheme);
            }

            if (vertAlign != null) {
                xw.startTag("vertAlign", "val", vertAlign);
            }

            if (bold) {
                xw.writeEmptyElement("b");
            }

            if (italic) {
                xw.writeEmptyElement("i");
            }

            if (underline) {
                xw.writeEmptyElement("u");
            }

            if (outline) {
                xw.writeEmptyElement("outline");
            }

            if (shadow) {
                xw.writeEmptyElement("shadow");
            }

            if (strike) {
                xw.writeEmptyElement("strike");
            }

            if (charset != -1) {
                xw.startTagWithInt("charset", "val", charset);
            }

            if (condense) {
                xw.writeEmptyElement("condense");
            }

            if (extend) {
                xw.writeEmptyElement("extend");
            }

            xw.endElement(true);

            if (text != null) {
                text.write(xw);
            }

            xw.endElement(true);
        }
    }

    /**
     * count is the number of uses and strings holds the distinct entries. Every path that adds an
     * entry sets its index to its position.
     */
    public static class SharedStrings {
        public int count = 0;
        public List<SharedString> strings = new ArrayList<>();

        /**
         * The fast path reads the entry at position index when that entry's own index matches.
         * Otherwise the list is searched, and null is returned when no entry has the index: index
         * 5 in a three-entry table goes to the search and gives null. A negative index throws
         * IndexOutOfBoundsException from get.
         */
        public static String getString(SharedStrings shared, int index) {
            if (index >= shared.getUniqueCount() || shared.strings.get(index).index != index) {
                for (SharedString s : shared.strings) {
                    if (s.index == index) {
                        return s.getText();
                    }
                }
                return null;
            }

            return shared.strings.get(index).getText();
        }

        public int getUniqueCount() {
            return strings.size();
        }

        public static class SharedString {
            public PhoneticInfo phonetic;
            public List<TextRun> runs = null;
            public List<PhoneticRun> phoneticRuns = null;
            public int index;
            public RichText text;

            /**
             * Runs take precedence over plain text. An entry with runs returns their texts joined
             * in order, else its t text, else null.
             */
            public String getText() {
                if (runs != null) {
                    return Sheet.InlineString.joinRuns(runs);
                }
                if (text != null) {
                    return text.text;
                }
                return null;
            }

            public SharedString(int index) {
                this.index = index;
            }

            /**
             * Used by setSharedString; the text is stored as given, unescaped, and RichText.write
             * escapes it on output.
             */
            public SharedString(int index, String text) {
                this.index = index;
                this.text = new RichText(text);
            }
        }
    }

    /**
     * A side with style UNSET writes nothing.
     */
    public static class BorderSide {
        public static final int UNSET = 1;

        public int style = UNSET;
        public String name;
        public Color color;

        public BorderSide(String name, Color color) {
            this.name = name;
            this.color = color;
        }

        /**
         * Writes the side only when its style is set. The code becomes a lower-cased name from
         * CellTypes, and the colour, if any, is written inside.
         */
        public void write(XmlWriter xw) {
            if (style != UNSET) {
                xw.startElement(name);
                xw.attribute("style", CellTypes.borderStyleName(style).toLowerCase());
                xw.closeStartTag(true);

                if (color != null) {
                    color.write(xw, "color");
                }

                xw.endElement(true);
            }
        }

        public BorderSide(String name) {
            this.name = name;
        }
    }

    /**
     * Written with its three attributes when set, then left, right, top, bottom, diagonal,
     * horizontal and vertical in that order; null and UNSET sides are skipped.
     */
    public static class Border {
        public BorderSide diagonal;
        public BorderSide horizontal;
        public BorderSide vertical;
        public int diagonalDown = -1;
        public int diagonalUp = -1;
        public int outline = -1;
        public int id;
        public BorderSide left;
        public BorderSide right;
        public BorderSide top;
        public BorderSide bottom;

        public void write(XmlWriter xw) {
            xw.startElement("border");
            if (diagonalDown != -1) {
                xw.attribute("diagonalDown", diagonalDown);
            }
            if (diagonalUp != -1) {
                xw.attribute("diagonalUp", diagonalUp);
            }
            if (outline != -1) {
                xw.attribute("outline", outline);
            }
            xw.closeStartTag(true);

            if (left != null) {
                left.write(xw);
            }

            if (right != null) {
                right.write(xw);
            }

            if (top != null) {
                top.write(xw);
            }

            if (bottom != null) {
                bottom.write(xw);
            }

            if (diagonal != null) {
                diagonal.write(xw);
            }

            if (horizontal != null) {
                horizontal.write(xw);
            }

            if (vertical != null) {
                vertical.write(xw);
            }

            xw.endElement(true);
        }

        /**
         * All four sides share one Color object, so changing a field of one side's colour changes
         * the others. diagonal, horizontal and vertical start null.
         */
        public Border(int index) {
            id = index;
            Color color = new Color(2, null);
            left = new BorderSide("left", color);
            right = new BorderSide("right", color);
            top = new BorderSide("top", color);
            bottom = new BorderSide("bottom", color);
        }
    }

    public static class Fill {
        public GradientFill gradient;
        public int id;
        public PatternFill pattern;

        /**
         * A pattern takes precedence over a gradient, and with neither an empty fill element is
         * written. Gradient attributes are left out when they are 0.
         */
        public void write(XmlWriter xw) {
            xw.beginElement("fill");
            if (pattern != null) {
                xw.startElement("patternFill");
                xw.attribute("patternType", pattern.patternType);
                xw.closeStartTag(true);

                if (pattern.fgColor != null) {
                    pattern.fgColor.write(xw, "fgColor");
                }

                if (pattern.bgColor != null) {
                    pattern.bgColor.write(xw, "bgColor");
                }
                xw.endElement(true);
            } else {
                GradientFill g = gradient;
                if (g != null) {
                    xw.startElement("gradientFill");
                    if (g.type != null) {
                        xw.attribute("type", g.type);
                    }

                    if (g.top != 0) {
                        xw.attribute("top", g.top);
                    }

                    if (g.bottom != 0) {
                        xw.attribute("bottom", g.bottom);
                    }

                    if (g.left != 0) {
                        xw.attribute("left", g.left);
                    }

                    if (g.right != 0) {
                        xw.attribute("right", g.right);
                    }

                    if (g.degree != 0) {
                        xw.attribute("degree", g.degree);
                    }

                    xw.closeStartTag(true);
                    for (GradientFill.GradientStop stop : g.stops) {
                        xw.startElement("stop");
                        xw.attribute("position", stop.position);
                        xw.closeStartTag(true);

                        if (stop.color != null) {
                            stop.color.write(xw, "color");
                        }
                        xw.endElement(true);
                    }
                    xw.endElement(true);
                }
            }

            xw.endElement(true);
        }

        /**
         * A fill with neither a pattern nor a gradient, for readFill to complete.
         */
        public Fill(int index) {
            id = index;
        }

        public Fill(int index, PatternFill fill) {
            id = index;
            pattern = fill;
        }

        /**
         * top, bottom, left, right and degree start at 0, the value write leaves out.
         */
        public static class GradientFill {
            public float top;
            public float bottom;
            public float left;
            public float right;
            public int degree;
            public String type;
            public List<GradientStop> stops = new ArrayList<>();

            public static class GradientStop {
                public int position;
                public Color color;
            }
        }

        /**
         * Pattern codes are turned into names by CellTypes.patternTypeName. The no-argument form
         * leaves patternType null for readFill to set.
         */
        public static class PatternFill {
            static final int NONE = 1;
            static final int GRAY_125 = 2;
            static final int SOLID = 3;

            public Color bgColor;
            public String patternType;
            public Color fgColor;

            public PatternFill(int patternType, Color color) {
                this.patternType = CellTypes.patternTypeName(patternType);
                fgColor = color;
            }

            public PatternFill() {
            }

            public PatternFill(int patternType) {
                this.patternType = CellTypes.patternTypeName(patternType);
            }
        }
    }

    public static class Font {
        public Color color;
        public String name;
        public String scheme;
        public String vertAlign;
        public boolean bold;
        public boolean italic;
        public boolean underline;
        public int size = -1;
        public int family = -1;
        public int charset = -1;
        public boolean condense = false;
        public boolean extend = false;
        public boolean outline = false;
        public boolean shadow = false;
        public boolean strike = false;
        public int id;

        /**
         * Writes sz as an int, then the colour, name and every other set property; -1, null and
         * false are skipped.
         */
        public void write(XmlWriter xw) {
            xw.beginElement("font");

            if (size != -1) {
                xw.startTagWithInt("sz", "val", size);
            }

            if (color != null) {
                color.write(xw, "color");
            }

            if (name != null) {
                xw.startTag("name", "val", name);
            }

            if (family != -1) {
                xw.startTagWithInt("family", "val", family);
            }

            if (scheme != null) {
                xw.startTag("scheme", "val", scheme);
            }

            if (vertAlign != null) {
                xw.startTag("vertAlign", "val", vertAlign);
            }

            if (bold) {
                xw.writeEmptyElement("b");
            }

            if (italic) {
                xw.writeEmptyElement("i");
            }

            if (underline) {
                xw.writeEmptyElement("u");
            }

            if (outline) {
                xw.writeEmptyElement("outline");
            }

            if (shadow) {
                xw.writeEmptyElement("shadow");
            }

            if (strike) {
                xw.writeEmptyElement("strike");
            }

            if (charset != -1) {
                xw.startTagWithInt("charset", "val", charset);
            }

            if (condense) {
                xw.writeEmptyElement("condense");
            }

            if (extend) {
                xw.writeEmptyElement("extend");
            }

            xw.endElement(true);
        }

        /**
         * id is the position in fonts; -1 marks a font that exists only inside a dxf.
         */
        public Font(int index) {
            id = index;
        }
    }

    /**
     * A named style; xfId points into cellStyleFormats, and -1 or null marks a value as unset.
     */
    public static class CellStyle {
        public String name;
        public int builtinId = -1;
        public int customBuiltin = -1;
        public int hidden = -1;
        public int iLevel = -1;
        public int xfId = -1;
    }

    /**
     * Each part is optional and written only when set; id is the position in differentialFormats.
     */
    public static class DifferentialFormat {
        public Font font;
        public Fill fill;
        public Border border;
        public NumberFormat numFormat;
        public CellAlignment alignment;
        public CellProtection protection;
        public int id;

        public DifferentialFormat(int index) {
            id = index;
        }
    }

    /**
     * parent is the cell style format this one derives from and is written as xfId. The apply
     * flags and the two other flags use -1 for unset.
     */
    public static class CellFormat {
        public NumberFormat numFormat;
        public CellFormat parent;
        public CellAlignment alignment;
        public CellProtection protection;
        public int applyAlignment = -1;
        public int applyBorder = -1;
        public int applyFill = -1;
        public int applyFont = -1;
        public int applyNumberFormat = -1;
        public int applyProtection = -1;
        public int pivotButton = -1;
        public int quotePrefix = -1;
        public int id;
        public Font font;
        public Fill fill;
        public Border border;

        /**
         * References are written as the ids of the referenced objects, so each must carry the id
         * of its own position in its list for the file to resolve them.
         */
        public void write(XmlWriter xw) {
            xw.startElement("xf");
            if (numFormat != null) {
                xw.attribute("numFmtId", numFormat.id);
            }
            if (applyNumberFormat != -1) {
                xw.attribute("applyNumberFormat", applyNumberFormat);
            }
            if (parent != null) {
                xw.attribute("xfId", parent.id);
            }
            if (font != null) {
                xw.attribute("fontId", font.id);
            }
            if (applyFont != -1) {
                xw.attribute("applyFont", applyFont);
            }
            if (fill != null) {
                xw.attribute("fillId", fill.id);
            }
            if (applyFill != -1) {
                xw.attribute("applyFill", applyFill);
            }
            if (border != null) {
                xw.attribute("borderId", border.id);
            }
            if (applyBorder != -1) {
                xw.attribute("applyBorder", applyBorder);
            }
            if (pivotButton != -1) {
                xw.attribute("pivotButton", pivotButton);
            }
            if (quotePrefix != -1) {
                xw.attribute("quotePrefix", quotePrefix);
            }
            if (applyAlignment != -1) {
                xw.attribute("applyAlignment", applyAlignment);
            }
            if (applyProtection != -1) {
                xw.attribute("applyProtection", applyProtection);
            }
            xw.closeStartTag(true);
            if (alignment != null) {
                alignment.write(xw);
            }
            if (protection != null) {
                protection.write(xw);
            }
            xw.endElement(true);
        }

        /**
         * Carries only an id; readers use it as a placeholder when the referenced format has not
         * been read.
         */
        public CellFormat(int index) {
            id = index;
        }

        public CellFormat(int index, Font font, Fill fill, Border border) {
            id = index;
            this.font = font;
            this.fill = fill;
            this.border = border;
        }
    }

    public static class Sheet {
        /**
         * Null until the first merge is added or read.
         */
        public List<MergeCell> mergeCells;
        /**
         * Null means no drawing element and no sheet rels part are written.
         */
        public Drawing drawing;
        /**
         * Raw worksheet children kept by readSheet in file order; null when there are none.
         */
        public List<XmlWriter.XmlElement> extraElements;
        /** The worksheet's children in the order the schema gives them. */
        static final List<String> SHEET_CHILDREN = Arrays.asList("sheetPr", "dimension", "sheetViews",
                "sheetFormatPr", "cols", "sheetData", "sheetCalcPr", "sheetProtection", "protectedRanges",
                "scenarios", "autoFilter", "sortState", "dataConsolidate", "customSheetViews", "mergeCells",
                "phoneticPr", "conditionalFormatting", "dataValidations", "hyperlinks", "printOptions",
                "pageMargins", "pageSetup", "headerFooter", "rowBreaks", "colBreaks", "customProperties",
                "cellWatches", "ignoredErrors", "smartTags", "drawing", "legacyDrawing", "legacyDrawingHF",
                "drawingHF", "picture", "oleObjects", "controls", "webPublishItems", "tableParts", "extLst");
        /**
         * Null means the element is not written.
         */
        public PageSetup pageSetup;
        public PrintOptions printOptions;
        /**
         * The index given to the last createRow call. addLinkRow places its row after it, and
         * getOrCreateRow leaves it unchanged.
         */
        public int currentRow;
        public boolean visible = true;
        /**
         * Written in list order inside cols; each column's min and max are 1-based.
         */
        public List<Column> columnInfos = new ArrayList<>();
        /**
         * Kept in index order by createRow, and written in this order.
         */
        public List<Row> rows = new ArrayList<>();
        public SheetViews sheetViews = new SheetViews();
        public SheetFormat formatPr = new SheetFormat();
        public PageMargins pageMargins = new PageMargins();
        public Workbook workbook;
        /**
         * Names the part sheet<index>.xml, is written as sheetId, and sets relId.
         */
        public int index;
        public String name;
        public String relId;

        /**
         * The name Sheet<index> and relId rId<index+2> follow from the index, so sheet 1 gets
         * Sheet1 and rId3, the id write gives it in workbook.xml.rels. One default view with grid
         * lines and headers shown is added.
         */
        public Sheet(Workbook workbook, int index) {
            this.workbook = workbook;
            this.index = index;
            name = "Sheet" + index;
            relId = "rId" + (index + 2);
            formatPr.defaultRowHeight = 15.0f;
            SheetViews.SheetView sheetView = new SheetViews.SheetView();
            sheetView.workbookViewId = 0;
            sheetView.showRowColHeaders = 1;
            sheetView.showGridLines = 1;
            sheetViews.sheetViews.add(sheetView);
        }

        /**
         * index is 0-based, so index 0 gives min = max = 1. customWidth is set to 1 whatever the
         * width.
         */
        public Column addColumn(int index, float width) {
            Column column = new Column(index);
            column.width = width;
            column.customWidth = 1;
            columnInfos.add(column);
            return column;
        }

        /**
         * The fill is added to the workbook's fills; a #RRGGBB string gets the FF prefix from
         * Color(String).
         */
        public Fill addSolidFill(String color) {
            return workbook.addSolidFill(new Color(color));
        }

        /**
         * Columns are 0-based and rows are used as given, so (0, 1, 2, 1) covers A1:C1.
         */
        public MergeCell addMergeCell(int startColumn, int startRow, int endColumn, int endRow) {
            MergeCell mergeCell = new MergeCell(startColumn, startRow, endColumn, endRow);
            if (mergeCells == null) {
                mergeCells = new ArrayList<>();
            }
            mergeCells.add(mergeCell);
            return mergeCell;
        }

        /**
         * The id follows the list size: with two formats already listed, the new one gets 166.
         */
        public NumberFormat addNumberFormat(String formatCode) {
            Workbook book = workbook;
            NumberFormat format = new NumberFormat(book.numFormats.size(), formatCode);
            book.numFormats.add(format);
            return format;
        }

        /**
         * Copies font, fill, border, number format and alignment by reference into a new cell
         * format. Protection, parent and the flags are not copied.
         */
        public CellFormat copyCellFormat(CellFormat source) {
            CellFormat format = workbook.addDefaultCellFormat();
            format.font = source.font;
            format.fill = source.fill;
            format.border = source.border;
            format.numFormat = source.numFormat;
            format.alignment = source.alignment;
            return format;
        }

        /**
         * column is 0-based and row is used as given, so (2, 5) gives C5.
         */
        public String cellRef(int column, int row) {
            return Column.toColumnName(column) + row;
        }

        /**
         * Appends the row to a column name already in letters, so ("AB", 4) gives AB4.
         */
        public String joinRef(String column, int row) {
            return column + row;
        }

        // bold with a medium top border
        public CellFormat getTitleStyle() {
            Workbook book = workbook;
            // The format is stored in titleStyle before its border is set, and the border is a
            // fresh one, so the default border stays untouched. Style 4 is the code readBorderSide
            // gives to medium.
            if (book.titleStyle == null) {
                (book.titleStyle = book.addCellFormat(book.getBoldFont())).border = book.addBorder();
                book.titleStyle.border.top.style = 4;
            }
            return book.titleStyle;
        }

        // bold, vertically centered, medium bottom border and light fill
        public CellFormat getHeaderStyle() {
            Workbook book = workbook;
            // Stored on the workbook, so every sheet shares one header format.
            if (book.headerStyle == null) {
                CellFormat format = book.addCellFormat(book.getBoldFont());
                book.headerStyle = format;
                // CellAlignment(4, null) sets vertical 4, which readAlignment gives to center.
                format.alignment = new CellAlignment(4, null);
                format.border = book.addBorder();
                CellFormat header = book.headerStyle;
                header.border.bottom.style = 4;
                // #F8F8F8 is stored as FFF8F8F8 by Color(String).
                header.fill = book.addSolidFill(new Color("#F8F8F8"));
            }
            return book.headerStyle;
        }

        /**
         * With a title, row 3 gets a new bold format as its style and the title in column 0 as a
         * shared string; without one, an empty row 2 is added. createRow sets currentRow to that
         * row, so addLinkRow would follow at 4 or 3.
         */
        public Row addTitleRow(String title) {
            Row row;
            if (title != null && title.length() > 0) {
                Workbook book = workbook;
                // Each call adds a new bold cell format, while the bold font itself is shared.
                CellFormat format = book.addCellFormat(book.getBoldFont());
                row = createRow(3);
                row.style = format;
                row.addString(0, title);
            } else {
                row = createRow(2);
            }
            return row;
        }

        /**
         * Adds the title row and, when note is non-empty, a right-aligned italic note in the given
         * column. With a title, the note's format starts as a copy of the row's format. Without
         * one, the row index moves from 2 to 3, so the note lands where a title row would be.
         */
        public Row addTitleRowWithNote(String title, String note, int column) {
            Row row = addTitleRow(title);
            if (note != null && note.length() > 0) {
                CellFormat rowStyle = row.style;
                CellFormat format;
                if (rowStyle != null) {
                    // The copied font is replaced just below, so the note is italic in the default
                    // font and not bold.
                    format = copyCellFormat(rowStyle);
                } else {
                    row.index++;
                    format = workbook.addDefaultCellFormat();
                }
                (format.font = workbook.copyDefaultFont()).italic = true;
                format.alignment = new CellAlignment(5); // right
                Cell cell = row.addCell(column);
                cell.setSharedString(note);
                cell.style = format;
            }
            return row;
        }

        /**
         * Adds the row after rows.size(): with three rows the caption goes to row 4, whatever
         * their indexes. A new row has height -1, so the height becomes the sheet default times
         * 1.2, 15 giving 18, marked custom by setHeight. The caption gets a new bold, size-14 copy
         * of the default font.
         */
        public Row addCaptionRow(String caption) {
            Row row = createNextRow();
            float height = row.height;
            row.setHeight((height == -1.0f ? row.sheet.formatPr.defaultRowHeight : height) * 1.2f);
            Font font = workbook.copyDefaultFont();
            font.bold = true;
            font.size = 14;
            CellFormat format = workbook.addCellFormat(font);
            row.addString(0, caption).style = format;
            return row;
        }

        /**
         * The row below the current one, with text in column 0 and note, italic and right-aligned
         * as in addTitleRowWithNote, in the given column.
         */
        public Row addLinkRow(String text, String note, int column) {
            // currentRow + 1 places the row after the last one made by createRow.
            Row row = createRow(currentRow + 1);
            row.addString(0, text);
            if (note != null && note.length() > 0) {
                // Each note gets its own new cell format and font.
                CellFormat format = workbook.addDefaultCellFormat();
                (format.font = workbook.copyDefaultFont()).italic = true;
                format.alignment = new CellAlignment(5); // right
                row.addString(column, note).style = format;
            }
            return row;
        }

        /**
         * Writes this sheet as a worksheet element. Typed parts go in schema order: sheetViews,
         * sheetFormatPr, cols, sheetData, mergeCells, printOptions, pageMargins, pageSetup and
         * drawing. Before each group, writeExtraElements emits the kept raw elements that belong
         * earlier. sheetViews, sheetFormatPr, sheetData and pageMargins are always written, the
         * rest only when set.
         */
        public void writeXml(XmlWriter xw) {
            xw.startElement("worksheet");
            xw.increaseIndent();
            xw.newLine();
            xw.writeIndent();
            xw.attribute("xmlns", "http://schemas.openxmlformats.org/spreadsheetml/2006/main");
            xw.newLine();
            xw.writeIndent();
            xw.attribute("xmlns:r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
            xw.closeStartTag(true);
            xw.decreaseIndent();
            // Raw elements kept by readSheet are written in their schema place among the others.
            int extra = writeExtraElements(xw, 0, "sheetViews");

            xw.beginElement("sheetViews");
            // Each view writes only the attributes that are not -1 or null, then its pane and its
            // raw selections.
            for (SheetViews.SheetView view : sheetViews.sheetViews) {
                xw.startElement("sheetView");
                if (view.colorId != -1) {
                    xw.attribute("colorId", view.colorId);
                }
                if (view.defaultGridColor != -1) {
                    xw.attribute("defaultGridColor", view.defaultGridColor);
                }
                if (view.rightToLeft != -1) {
                    xw.attribute("rightToLeft", view.rightToLeft);
                }
                if (view.topLeftCell != null) {
                    xw.attribute("topLeftCell", view.topLeftCell);
                }
                if (view.showGridLines != -1) {
                    xw.attribute("showGridLines", view.showGridLines);
                }
                if (view.showRowColHeaders != -1) {
                    xw.attribute("showRowColHeaders", view.showRowColHeaders);
                }
                if (view.showRuler != -1) {
                    xw.attribute("showRuler", view.showRuler);
                }
                if (view.showFormulas != -1) {
                    xw.attribute("showFormulas", view.showFormulas);
                }
                if (view.showOutlineSymbols != -1) {
                    xw.attribute("showOutlineSymbols", view.showOutlineSymbols);
                }
                if (view.showWhiteSpace != -1) {
                    xw.attribute("showWhiteSpace", view.showWhiteSpace);
                }
                if (view.showZeros != -1) {
                    xw.attribute("showZeros", view.showZeros);
                }
                if (view.tabSelected != -1) {
                    xw.attribute("tabSelected", view.tabSelected);
                }
                if (view.workbookViewId != -1) {
                    xw.attribute("workbookViewId", view.workbookViewId);
                }
                if (view.windowProtection != -1) {
                    xw.attribute("windowProtection", view.windowProtection);
                }
                if (view.view != null) {
                    xw.attribute("view", view.view);
                }
                if (view.zoomScale != -1) {
                    xw.attribute("zoomScale", view.zoomScale);
                }
                if (view.zoomScaleNormal != -1) {
                    xw.attribute("zoomScaleNormal", view.zoomScaleNormal);
                }
                if (view.zoomScalePageLayoutView != -1) {
                    xw.attribute("zoomScalePageLayoutView", view.zoomScalePageLayoutView);
                }
                if (view.zoomScaleSheetLayoutView != -1) {
                    xw.attribute("zoomScaleSheetLayoutView", view.zoomScaleSheetLayoutView);
                }
                xw.closeStartTag(true);
                SheetViews.SheetView.Pane pane = view.pane;
                if (pane != null) {
                    xw.writeIndent();
                    xw.builder.append("<").append("pane");
                    if (pane.activePane != null) {
                        xw.attribute("activePane", pane.activePane);
                    }
                    if (pane.state != null) {
                        xw.attribute("state", pane.state);
                    }
                    if (pane.topLeftCell != null) {
                        xw.attribute("topLeftCell", pane.topLeftCell);
                    }
                    if (pane.xSplit != 0.0f) {
                        xw.attribute("xSplit", pane.xSplit);
                    }
                    if (pane.ySplit != 0.0f) {
                        xw.attribute("ySplit", pane.ySplit);
                    }
                    xw.closeEmptyTag();
                }
                if (view.selections != null) {
                    for (XmlWriter.XmlElement selection : view.selections) {
                        selection.write(xw);
                    }
                }
                xw.endElement(true);
            }
            xw.endElement(true);

            SheetFormat fmt = formatPr;
            xw.writeIndent();
            xw.builder.append("<").append("sheetFormatPr");
            if (fmt.baseColWidth != -1) {
                xw.attribute("baseColWidth", fmt.baseColWidth);
            }
            if (fmt.customHeight != -1) {
                xw.attribute("customHeight", fmt.customHeight);
            }
            // defaultColWidth uses -1 as unset, like the ints, while defaultRowHeight is always
            // written.
            if (fmt.defaultColWidth != -1.0f) {
                xw.attribute("defaultColWidth", fmt.defaultColWidth);
            }
            xw.attribute("defaultRowHeight", fmt.defaultRowHeight);
            if (fmt.outlineLevelCol != -1) {
                xw.attribute("outlineLevelCol", fmt.outlineLevelCol);
            }
            if (fmt.outlineLevelRow != -1) {
                xw.attribute("outlineLevelRow", fmt.outlineLevelRow);
            }
            if (fmt.thickBottom != -1) {
                xw.attribute("thickBottom", fmt.thickBottom);
            }
            if (fmt.thickTop != -1) {
                xw.attribute("thickTop", fmt.thickTop);
            }
            if (fmt.zeroHeight != -1) {
                xw.attribute("zeroHeight", fmt.zeroHeight);
            }
            xw.closeEmptyTag();

            // cols is omitted when no column has been added or read.
            if (columnInfos.size() > 0) {
                xw.beginElement("cols");
                for (Column col : columnInfos) {
                    xw.writeIndent();
                    xw.builder.append("<").append("col");
                    xw.attribute("min", col.min);
                    xw.attribute("max", col.max);
                    if (col.width != -1.0f) {
                        xw.attribute("width", col.width);
                    }
                    if (col.customWidth != -1) {
                        xw.attribute("customWidth", col.customWidth);
                    }
                    if (col.bestFit != -1) {
                        xw.attribute("bestFit", col.bestFit);
                    }
                    if (col.hidden != -1) {
                        xw.attribute("hidden", col.hidden);
                    }
                    if (col.style != null) {
                        xw.attribute("style", col.style.id);
                    }
                    if (col.outlineLevel != -1) {
                        xw.attribute("outlineLevel", col.outlineLevel);
                    }
                    if (col.collapsed != -1) {
                        xw.attribute("collapsed", col.collapsed);
                    }
                    if (col.phonetic != -1) {
                        xw.attribute("phonetic", col.phonetic);
                    }
                    xw.closeEmptyTag();
                }
                xw.endElement(true);
            }

            xw.beginElement("sheetData");
            for (Row row : rows) {
                xw.startElement("row");
                // r is the row's own index, while each cell's reference uses the row number the
                // cell stored when it was added.
                xw.attribute("r", row.index);
                if (row.hidden != -1) {
                    xw.attribute("hidden", row.hidden);
                }
                if (row.outlineLevel != -1) {
                    xw.attribute("outlineLevel", row.outlineLevel);
                }
                if (row.collapsed != -1) {
                    xw.attribute("collapsed", row.collapsed);
                }
                // customFormat is written alongside s whenever a row style is set.
                if (row.rowStyle != null) {
                    xw.attribute("s", row.rowStyle.id);
                    xw.attribute("customFormat", row.customFormat);
                }
                if (row.showPhonetic != -1) {
                    xw.attribute("ph", row.showPhonetic);
                }
                if (row.height != -1.0f) {
                    xw.attribute("ht", row.height);
                }
                if (row.customHeight != -1) {
                    xw.attribute("customHeight", row.customHeight);
                }
                if (row.thickBottom != -1) {
                    xw.attribute("thickBot", row.thickBottom);
                }
                if (row.thickTop != -1) {
                    xw.attribute("thickTop", row.thickTop);
                }
                if (row.spans != null) {
                    xw.attribute("spans", row.spans);
                }
                xw.closeStartTag(true);

                for (Cell cell : row.cells) {
                    // A cell with neither value nor formula is a self-closing c that still carries
                    // its style, flags and type.
                    boolean empty = cell.value == null && cell.formula == null;
                    if (empty) {
                        xw.writeIndent();
                        xw.builder.append("<").append("c");
                    } else {
                        xw.startElement("c");
                    }
                    // Column 0 gives A, so column 27 in row 3 gives AB3.
                    xw.attribute("r", Column.toColumnName(cell.column) + cell.row);
                    if (cell.style != null) {
                        xw.attribute("s", cell.style.id);
                    }
                    if (cell.cm != -1) {
                        xw.attribute("cm", cell.cm);
                    }
                    if (cell.vm != -1) {
                        xw.attribute("vm", cell.vm);
                    }
                    if (cell.ph != -1) {
                        xw.attribute("ph", cell.ph);
                    }
                    // The t attribute follows CellTypes.ordinal of the cell type; a value outside
                    // 0 to 6 writes no t.
                    switch (CellTypes.ordinal(cell.type)) {
                        case 0:
                            xw.attribute("t", "str");
                            break;
                        case 1:
                            xw.attribute("t", "s");
                            break;
                        case 2:
                            xw.attribute("t", "inlineStr");
                            break;
                        case 3:
                            xw.attribute("t", "n");
                            break;
                        case 4:
                            xw.attribute("t", "b");
                            break;
                        case 5:
                            xw.attribute("t", "d");
                            break;
                        case 6:
                            xw.attribute("t", "e");
                            break;
                        default:
                            break;
                    }
                    if (empty) {
                        xw.closeEmptyTag();
                        continue;
                    }
                    xw.closeStartTag(true);

                    Cell.CellFormula f = cell.formula;
                    if (f != null) {
                        xw.startElement("f");
                        if (f.alwaysCalcArray != -1) {
                            xw.attribute("aca", f.alwaysCalcArray);
                        }
                        if (f.boxMode != -1) {
                            xw.attribute("bx", f.boxMode);
                        }
                        if (f.calcCell != -1) {
                            xw.attribute("ca", f.calcCell);
                        }
                        if (f.deleteFirst != -1) {
                            xw.attribute("del1", f.deleteFirst);
                        }
                        if (f.deleteSecond != -1) {
                            xw.attribute("del2", f.deleteSecond);
                        }
                        if (f.dataTable2D != -1) {
                            xw.attribute("dt2D", f.dataTable2D);
                        }
                        if (f.range1 != null) {
                            xw.attribute("r1", f.range1);
                        }
                        if (f.range2 != null) {
                            xw.attribute("r2", f.range2);
                        }
                        if (f.sharedRef != null) {
                            xw.attribute("ref", f.sharedRef);
                        }
                        if (f.sharedIndex != -1) {
                            xw.attribute("si", f.sharedIndex);
                        }
                        if (f.formulaType != null) {
                            xw.attribute("t", f.formulaType);
                        }
                        xw.closeStartTag(false);
                        if (f.formulaText != null) {
                            xw.builder.append(f.formulaText);
                        }
                        xw.endElement(false);
                    }

                    if (cell.value != null) {
                        switch (CellTypes.ordinal(cell.type)) {
                            case 1: // shared string index
                                // A shared-string value is the Integer index set by
                                // setSharedString or readSheet.
                                xw.writeIntElement("v", (Integer) cell.value);
                                break;
                            case 2: { // inline string
                                InlineString is = (InlineString) cell.value;
                                xw.startElement("is");
                                xw.closeStartTag(true);
                                for (TextRun run : is.runs) {
                                    run.write(xw);
                                }
                                xw.endElement(true);
                                break;
                            }
                            case 3: { // number
                                Object number = cell.value;
                                if (number instanceof Integer) {
                                    xw.writeIntElement("v", (Integer) number);
                                } else {
                                    // A Double is appended with StringBuilder.append, so 2.5 gives
                                    // 2.5 and 3.0 gives 3.0.
                                    double doubleValue = (Double) number;
                                    xw.writeIndent();
                                    StringBuilder builder = xw.builder;
                                    builder.append("<").append("v").append(">");
                                    builder.append(doubleValue).append("</").append("v").append(">\n");
                                }
                                break;
                            }
                            case 4: // boolean
                                // A boolean is written as 1 or 0.
                                xw.writeIntElement("v", ((Boolean) cell.value) ? 1 : 0);
                                break;
                            case 5: { // date
                                Date date = (Date) cell.value;
                                // A new SimpleDateFormat is made for each date cell, using the
                                // default time zone.
                                xw.writeTextElement("v", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'").format(date));
                                break;
                            }
                            default:
                                // Any other type's value is cast to String, so it must hold text.
                                xw.writeTextElement("v", (String) cell.value);
                                break;
                        }
                    }
                    xw.endElement(true);
                }
                xw.endElement(true);
            }
            xw.endElement(true);

            // extra carries on from where the previous call stopped, so each raw element is
            // written exactly once, in the first gap before a later schema element.
            extra = writeExtraElements(xw, extra, "mergeCells");
            if (mergeCells != null && mergeCells.size() > 0) {
                xw.startElement("mergeCells");
                xw.attribute("count", mergeCells.size());
                xw.closeStartTag(true);
                for (MergeCell mergeCell : mergeCells) {
                    // The merge range is written through CellRange.toString: start alone, or
                    // start:end.
                    xw.startTag("mergeCell", "ref", mergeCell.range.toString());
                }
                xw.endElement(true);
            }

            extra = writeExtraElements(xw, extra, "printOptions");
            PrintOptions po = printOptions;
            if (po != null) {
                xw.writeIndent();
                xw.builder.append("<").append("printOptions");
                if (po.gridLines != -1) {
                    xw.attribute("gridLines", po.gridLines);
                }
                if (po.gridLinesSet != -1) {
                    xw.attribute("gridLinesSet", po.gridLinesSet);
                }
                if (po.draft != -1) {
                    xw.attribute("draft", po.draft);
                }
                if (po.horizontalCentered != -1) {
                    xw.attribute("horizontalCentered", po.horizontalCentered);
                }
                if (po.verticalCentered != -1) {
                    xw.attribute("verticalCentered", po.verticalCentered);
                }
                xw.closeEmptyTag();
            }

            // pageMargins is always written, from the PageMargins defaults when the file had none.
            PageMargins pgm = pageMargins;
            xw.writeIndent();
            xw.builder.append("<").append("pageMargins");
            xw.attribute("header", pgm.header);
            xw.attribute("footer", pgm.footer);
            xw.attribute("top", pgm.top);
            xw.attribute("bottom", pgm.bottom);
            xw.attribute("left", pgm.left);
            xw.attribute("right", pgm.right);
            xw.closeEmptyTag();

            PageSetup ps = pageSetup;
            if (ps != null) {
                xw.writeIndent();
                xw.builder.append("<").append("pageSetup");
                // The DPIs and orientation are always written; other settings only when set.
                xw.attribute("horizontalDpi", ps.horizontalDpi);
                xw.attribute("verticalDpi", ps.verticalDpi);
                xw.attribute("orientation", CellTypes.orientationName(ps.orientation).toLowerCase());
                if (ps.blackAndWhite != -1) {
                    xw.attribute("blackAndWhite", ps.blackAndWhite);
                }
                if (ps.cellComments != null) {
                    xw.attribute("cellComments", ps.cellComments);
                }
                if (ps.copies != -1) {
                    xw.attribute("copies", ps.copies);
                }
                if (ps.draft != -1) {
                    xw.attribute("draft", ps.draft);
                }
                if (ps.errors != null) {
                    xw.attribute("errors", ps.errors);
                }
                if (ps.firstPageNumber != -1) {
                    xw.attribute("firstPageNumber", ps.firstPageNumber);
                }
                if (ps.useFirstPageNumber != -1) {
                    xw.attribute("useFirstPageNumber", ps.useFirstPageNumber);
                }
                if (ps.fitToHeight != -1) {
                    xw.attribute("fitToHeight", ps.fitToHeight);
                }
                if (ps.fitToWidth != -1) {
                    xw.attribute("fitToWidth", ps.fitToWidth);
                }
                if (ps.pageOrder != null) {
                    xw.attribute("pageOrder", ps.pageOrder);
                }
                if (ps.paperSize != -1) {
                    xw.attribute("paperSize", ps.paperSize);
                }
                if (ps.scale != -1) {
                    xw.attribute("scale", ps.scale);
                }
                if (ps.usePrinterDefaults != -1) {
                    xw.attribute("usePrinterDefaults", ps.usePrinterDefaults);
                }
                xw.closeEmptyTag();
            }

            extra = writeExtraElements(xw, extra, "drawing");
            if (drawing != null) {
                xw.startTag("drawing", "r:id", drawing.relId);
            }
            // A null next flushes every raw element still left, so late schema elements such as
            // tableParts end up after drawing.
            writeExtraElements(xw, extra, null);
            xw.endElement(true);
        }

        /**
         * Writes the raw elements from index from on that the worksheet schema puts before the
         * element named next (all that are left when next is null), and gives the index of the
         * first one left. readSheet keeps them in the order of the file.
         */
        private int writeExtraElements(XmlWriter xw, int from, String next) {
            // A raw element whose name is not in SHEET_CHILDREN has index -1, below every name, so
            // it is written at the first call. Raw elements keep file order, and the loop stops at
            // the first one that belongs later, so any element after it waits too.
            while (extraElements != null && from < extraElements.size() && (next == null
                    || SHEET_CHILDREN.indexOf(extraElements.get(from).name) < SHEET_CHILDREN.indexOf(next)))
                extraElements.get(from++).write(xw);
            return from;
        }

        /**
         * Delegates to the workbook, so the border gets a workbook-wide id.
         */
        public Border addBorder() {
            return workbook.addBorder();
        }

        /**
         * The new column's 0-based index is the column count, so min and max become count + 1.
         */
        public Column addNextColumn(float width) {
            return addColumn(columnInfos.size(), width);
        }

        /**
         * Uses rows.size() + 1, which is the next row number only when the rows are 1 to n without
         * gaps.
         */
        public Row createNextRow() {
            return createRow(rows.size() + 1);
        }

        // always adds a new row, kept sorted by index
        public Row createRow(int index) {
            // currentRow is set even when the new row goes before existing ones.
            this.currentRow = index;
            Row row = new Row(this, index);
            int size = rows.size();
            // An index above the last row's is appended. Otherwise the loop walks back past every
            // row with an index at least as large and inserts there. With rows 1, 3 and 5,
            // createRow(3) goes between 1 and the old 3, so duplicates are kept and the new row
            // comes first.
            if (size != 0 && rows.get(size - 1).index >= index) {
                int i;
                for (i = rows.size() - 2; i >= 0 && rows.get(i).index >= index; i--) {
                }
                rows.add(i + 1, row);
                return row;
            }
            rows.add(row);
            return row;
        }

        public CellFormat addCellFormat() {
            return workbook.addDefaultCellFormat();
        }

        /**
         * Returns the first row with this index or creates one; unlike createRow, it leaves
         * currentRow as it was.
         */
        public Row getOrCreateRow(int index) {
            for (Row row : rows) {
                if (row.index == index) {
                    return row;
                }
            }
            int saved = this.currentRow;
            try {
                return createRow(index);
            } finally {
                this.currentRow = saved;
            }
        }

        /**
         * start and end hold references like B2; end is null when the range was given as a single
         * string.
         */
        public static class CellRange {
            public String start;
            public String end;

            public CellRange(int startColumn, int startRow, int endColumn, int endRow) {
                String start = Column.toColumnName(startColumn) + startRow;
                String end = Column.toColumnName(endColumn) + endRow;
                this.start = start;
                this.end = end;
            }

            /**
             * The string is kept whole, so B2:D4 read from a file becomes start B2:D4 and toString
             * returns it unchanged.
             */
            public CellRange(String value) {
                start = value;
                end = null;
            }

            /**
             * Formula text without a leading =, such as CountA(A1:A5).
             */
            public String countFormula() {
                return "CountA(" + toString() + ")";
            }

            /**
             * Gives, for example, SUM(C2:C9); addSumFormula stores it through addFormula.
             */
            public String sumFormula() {
                return "SUM(" + toString() + ")";
            }

            @Override
            public String toString() {
                if (end == null) {
                    return start;
                }
                return start.concat(":").concat(end);
            }
        }

        public static class MergeCell {
            public CellRange range;

            public MergeCell(int startColumn, int startRow, int endColumn, int endRow) {
                range = new CellRange(startColumn, startRow, endColumn, endRow);
            }

            public MergeCell(String value) {
                range = new CellRange(value);
            }
        }

        public static class InlineString {
            public List<TextRun> runs = new ArrayList<>();

            /**
             * Joins the text of each run in order, skipping runs without text; an empty list gives
             * an empty string.
             */
            public static String joinRuns(List<TextRun> list) {
                StringBuilder builder = new StringBuilder();
                for (TextRun run : list) {
                    RichText text = run.text;
                    String s;
                    if (text == null) {
                        s = null;
                    } else {
                        s = text.text;
                    }
                    if (s != null) {
                        builder.append(s);
                    }
                }
                return builder.toString();
            }
        }

        /**
         * The Java type of value depends on type: an Integer index for shared strings, an Integer
         * or Double for numbers, a Boolean, a Date, an InlineString or a String. Readers and
         * writeXml cast accordingly.
         */
        public static class Cell {
            public Object value;
            public CellFormula formula;
            public CellFormat style;
            /**
             * cm, vm and ph use -1 for unset and are written only when set.
             */
            public int cm = -1;
            public int vm = -1;
            public int ph = -1;
            /**
             * Lets setSharedString reach the workbook's shared string table.
             */
            public Sheet sheet;
            public int column;
            public int row;
            /**
             * The type codes follow readSheet's mapping: 1 str, 2 s, 3 inlineStr, 4 number, 5 b, 6
             * d, 7 e.
             */
            public int type;

            /**
             * Stores value in the workbook's shared string table and makes this cell refer to it
             * by index. Null or empty text leaves the value null but still marks the cell as a
             * shared string. Duplicates are found by a linear search over entries with plain text,
             * so an entry that holds only rich runs is never matched.
             */
            public void setSharedString(String value) {
                Integer stringIndex;
                if (value != null && value.length() != 0) {
                    SharedStrings strings = sheet.workbook.sharedStrings;
                    // The text is stored as given, the same form readSharedStrings keeps, and the
                    // duplicate search below compares against that form.
                    // count counts every use, while the unique count is the list size. Adding "x"
                    // to two cells gives count 2 and a single entry.
                    strings.count++;

                    SharedStrings.SharedString string = null;
                    for (SharedStrings.SharedString s : strings.strings) {
                        if (s.text != null && value.equals(s.text.text)) {
                            string = s;
                            break;
                        }
                    }

                    if (string == null) {
                        // The new entry's index is its position, the unique count before the
                        // append.
                        string = new SharedStrings.SharedString(strings.getUniqueCount(), value);
                        strings.strings.add(string);
                    }
                    stringIndex = string.index;
                } else {
                    stringIndex = null;
                }
                this.value = stringIndex;
                type = 2; // shared string
            }

            /**
             * A new cell is a number without a value until a setter or add method fills it.
             */
            public Cell(Sheet sheet, int column, int row) {
                this.sheet = sheet;
                this.column = column;
                this.row = row;
                type = 4; // number
            }

            public void setStyle(CellFormat style) {
                this.style = style;
            }

            /**
             * formulaText is stored XML-escaped and without a leading =; attributes use -1 or null
             * for unset.
             */
            public static class CellFormula {
                public String range1;
                public String range2;
                public String sharedRef;
                public String formulaType;
                public int alwaysCalcArray = -1;
                public int boxMode = -1;
                public int calcCell = -1;
                public int deleteFirst = -1;
                public int deleteSecond = -1;
                public int dataTable2D = -1;
                public int sharedIndex = -1;
                public String formulaText;

                public CellFormula(String value) {
                    formulaText = value;
                }
            }
        }

        public static class Row {
            public CellFormat style; // applied to new cells
            public CellFormat rowStyle; // s
            public String spans;
            public List<Cell> cells = new ArrayList<>();
            public int customFormat = -1;
            public int hidden = -1;
            public int outlineLevel = -1;
            public int collapsed = -1;
            /**
             * -1 means no explicit height; setHeight stores one and marks it custom.
             */
            public float height = -1;
            public int customHeight = -1;
            public int showPhonetic = -1;
            public int thickBottom = -1;
            public int thickTop = -1;
            public Sheet sheet;
            /**
             * The row number written as r; each cell copies it when it is added.
             */
            public int index;

            // always adds a new cell, kept sorted by column
            public Cell addCell(int column) {
                Cell c = new Cell(sheet, column, index);
                // New cells take the row's style, so setting style before adding cells formats all
                // of them.
                if (style != null) {
                    c.style = style;
                }
                int size = cells.size();
                // This is the same insertion as Sheet.createRow: with columns 0, 2 and 4,
                // addCell(2) puts the new cell before the existing column-2 cell.
                if (size != 0 && cells.get(size - 1).column >= column) {
                    int i;
                    for (i = cells.size() - 2; i >= 0 && cells.get(i).column >= column; i--) {
                    }
                    cells.add(i + 1, c);
                    return c;
                }
                cells.add(c);
                return c;
            }

            /**
             * The double is boxed as a Double, which writeXml writes through StringBuilder.append.
             */
            public Cell addNumber(int column, double value) {
                Cell c = addCell(column);
                c.value = value;
                c.type = 4;
                return c;
            }

            /**
             * Boxed as an Integer, which writeXml and getIntValue handle separately from Double.
             */
            public Cell addInteger(int column, int value) {
                Cell c = addCell(column);
                c.value = value;
                c.type = 4;
                return c;
            }

            public Cell addFormula(int column, String formulaText) {
                Cell c = addCell(column);
                if (formulaText != null) {
                    if (formulaText.startsWith("="))
                        formulaText = formulaText.substring(1);
                    // writeXml appends formulaText to the output without escaping, so the five XML
                    // special characters are escaped here. The leading '=' is dropped because
                    // stored formulas have none. For example, "=A1<B1" is stored as "A1&lt;B1".
                    formulaText = escapeFormula(formulaText);
                }
                // A null formulaText gives a formula with no text.
                c.formula = new Cell.CellFormula(formulaText);
                return c;
            }

            /**
             * Adds offset to the sheet's default row height: with the default 15, an offset of 3
             * gives 18.
             */
            public void setHeightOffset(float offset) {
                setHeight(sheet.formatPr.defaultRowHeight + offset);
            }

            /**
             * column is 0-based, so cellRef(1) on row 7 gives B7.
             */
            public String cellRef(int column) {
                return Column.toColumnName(column) + index;
            }

            /**
             * Converts the cell in column to an int. It returns defaultValue when the cell or its
             * value is missing, or when text does not parse. Plain, shared and inline strings must
             * hold an integer literal, so 12 works and 12.5 gives the default. Doubles are
             * truncated toward zero, booleans give 1 or 0, and a date gives its millisecond time
             * cast to int.
             */
            public int getIntValue(int column, int defaultValue) {
                Cell cell = findCell(column);
                if (cell != null && cell.value != null) {
                    String string = null;
                    switch (CellTypes.ordinal(cell.type)) {
                        case 0: // string
                            string = (String) cell.value;
                            break;
                        case 1: // shared string
                            string = SharedStrings.getString(sheet.workbook.sharedStrings, (Integer) cell.value);
                            break;
                        case 2: // inline string
                            string = InlineString.joinRuns(((InlineString) cell.value).runs);
                            break;
                        case 3: // number
                            if (cell.value instanceof Integer) {
                                return (Integer) cell.value;
                            }
                            return (int) ((Double) cell.value).doubleValue();
                        case 4: // boolean
                            return ((Boolean) cell.value) ? 1 : 0;
                        case 5: // date
                            return (int) ((Date) cell.value).getTime();
                    }

                    if (string != null) {
                        try {
                            return Integer.parseInt(string);
                        } catch (Throwable t) {
                            return defaultValue;
                        }
                    }
                }
                return defaultValue;
            }

            /**
             * Returns the cell in column as text, or defaultValue when the cell or its value is
             * missing. A double is formatted without grouping, with at most four decimals and
             * DecimalFormat's default half-even rounding: 1234.56789 gives 1234.5679 and 3.0 gives
             * 3. A shared string whose index is not found gives null, not defaultValue.
             */
            public String getStringValue(int column, String defaultValue) {
                Cell cell = findCell(column);
                if (cell == null || cell.value == null)
                    return defaultValue;

                switch (CellTypes.ordinal(cell.type)) {
                    case 1: // shared string
                        return SharedStrings.getString(sheet.workbook.sharedStrings, (Integer) cell.value);
                    case 2: // inline string
                        return InlineString.joinRuns(((InlineString) cell.value).runs);
                    case 3: // number
                        if (cell.value instanceof Integer) {
                            return String.valueOf(cell.value);
                        }
                        Workbook book = sheet.workbook;
                        if (book.decimalFormat == null) {
                            // The # pattern forces no decimals; the fraction limit and grouping
                            // are set after construction.
                            book.decimalFormat = new DecimalFormat("#");
                            book.decimalFormat.setMaximumFractionDigits(4);
                            book.decimalFormat.setGroupingUsed(false);
                        }
                        return book.decimalFormat.format(cell.value);
                    case 4: // boolean
                        return ((Boolean) cell.value) ? "1" : "0";
                    case 5: // date
                        Date date = (Date) cell.value;
                        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'").format(date);
                    default:
                        return (String) cell.value;
                }
            }

            /**
             * Only a date-typed cell returns its Date; anything else returns new Date(0), the
             * epoch, not null.
             */
            public Date getDateValue(int column) {
                Cell cell = findCell(column);
                if (cell != null && cell.value != null && CellTypes.ordinal(cell.type) == 5) {
                    return (Date) cell.value;
                }
                return new Date(0L);
            }

            public Row(Sheet sheet, int index) {
                this.sheet = sheet;
                this.index = index;
            }

            /**
             * Stores text as a shared string, so repeated texts share one entry.
             */
            public Cell addString(int column, String text) {
                Cell c = addCell(column);
                c.setSharedString(text);
                return c;
            }

            /**
             * Sums rows startRow to endRow of the same column: column 2 with rows 2 to 9 gives
             * SUM(C2:C9).
             */
            public Cell addSumFormula(int column, int startRow, int endRow) {
                return addFormula(column, new CellRange(column, startRow, column, endRow).sumFormula());
            }

            /**
             * Returns the first cell in that column. When cells share a column, the last one added
             * sits first and is the one returned.
             */
            public final Cell findCell(int column) {
                for (Cell cell : cells) {
                    if (cell.column == column) {
                        return cell;
                    }
                }
                return null;
            }

            /**
             * Marks the height as custom, so customHeight 1 is written together with ht.
             */
            public void setHeight(float height) {
                this.height = height;
                customHeight = 1;
            }
        }

        public static class Column {
            public CellFormat style;
            public float width = -1;
            public int customWidth = -1;
            /**
             * bestFit defaults to 1, so columns made by addColumn are written with bestFit 1
             * unless changed; readSheet uses -1 for a missing attribute instead.
             */
            public int bestFit = 1;
            public int hidden = -1;
            public int outlineLevel = -1;
            public int collapsed = -1;
            public int phonetic = -1;
            public int min;
            public int max;

            /**
             * column is 0-based; min and max are the 1-based span, here a single column.
             */
            public Column(int column) {
                max = min = column + 1;
            }

            /**
             * Converts a 0-based column number to letters in bijective base 26: 0 is A, 25 is Z,
             * 26 is AA and 701 is ZZ. Each step takes the last letter from number % 26 and
             * subtracts 1 after dividing, since there is no zero digit. -1 gives @.
             */
            public static String toColumnName(int number) {
                StringBuilder sb = new StringBuilder();
                do {
                    sb.insert(0, (char) (number % 26 + 'A'));
                    number = number / 26 - 1;
                } while (number >= 0);
                return sb.toString();
            }
        }
    }

    /**
     * An inner class bound to its Workbook instance, one per sheet element in workbook.xml,
     * matched to a Sheet by sheetId equal to Sheet.index.
     */
    public class SheetRef {
        public int sheetId;
        public String name;
    }
}
