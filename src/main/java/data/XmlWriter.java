package data;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Builds an XML document as text, with simple space indentation.
 */
public class XmlWriter {

  /**
   * Basic class for holding an entire element
   */
  public static class XmlElement {

    public List<XmlAttribute> attributes;
    public List<XmlElement> children;
    public String name;
    public String text;

    public XmlElement(String name) {
      this.name = name;
    }

    /**
     * An element with children or text is pushed onto openTags by startElement and popped by
     * endElement. An element with neither uses startOpenTag and closeEmptyTag and leaves openTags
     * untouched.
     */
    public void write(XmlWriter writer) {
      boolean hasAttributes = attributes != null && attributes.size() > 0;
      boolean hasElements =
          (children != null && children.size() > 0) || text != null; // non-empty tag if children are
      // present OR tag has a text
      if (hasElements) {
        writer.startElement(name);
      } else {
        writer.startOpenTag(name);
      }

      if (hasAttributes) {
        for (XmlAttribute attr : attributes) {
          writer.attribute(attr.name, attr.value);
        }
      }

      if (hasElements) {
        // When children are present, text is not written.
        if (children != null) {
          writer.closeStartTag(true);

          for (XmlElement element : children) {
            element.write(writer);
          }

          writer.endElement(true);
        } else {
          // The text goes on the same line as its tags, for example <a>x</a>.
          writer.closeStartTag(false);

          if (text != null) {
            writer.builder.append(escape(text));
          }

          writer.endElement(false);
        }
      } else {
        writer.closeEmptyTag();
      }

    }

    public static class XmlAttribute {

      public String name, value;

      public XmlAttribute(String name, String value) {
        this.name = name;
        this.value = value;
      }
    }
  }

  /**
   * To help with indenting, keep track of the current number of spaces
   */
  public int indentLevel;
  /**
   * Use a {@link StringBuilder} since the class does a ton of appending
   */
  public StringBuilder builder;
  /**
   * Keeps track of which elements are currently open
   */
  public List<String> openTags;

  /**
   * Constructs a new XML document, starting with the XML declaration.
   *
   * @param standalone when false, the declaration is marked with standalone="no"
   */
  public XmlWriter(boolean standalone) {
    indentLevel = 0;
    builder = new StringBuilder();
    openTags = new ArrayList<>();

    // With standalone false the first line is <?xml version="1.0" encoding="UTF-8"
    // standalone="no"?>.
    builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"");

    if (!standalone) {
      builder.append(" standalone=\"no\"");
    }

    builder.append("?>\n");
  }

  /**
   * Reads an XML element and its children using {@link XmlPullParser}
   */
  public static XmlElement readElement(XmlPullParser parser, String tag)
      throws IOException, XmlPullParserException {
    parser.require(XmlPullParser.START_TAG, null, tag);

    XmlElement element = new XmlElement(tag);

    if (parser.getAttributeCount() > 0) {
      element.attributes = new ArrayList<>();

      // attributes with a namespace are only logged
      for (int i = 0; i < parser.getAttributeCount(); i++) {
        // XmlPullParser returns an empty string when an attribute has no namespace. Such
        // attributes are kept either way.
        if (parser.getAttributeNamespace(i).length() > 0) {
          Log.i("TAG", "readElement: ");
        }

        element.attributes.add(new XmlElement.XmlAttribute(parser.getAttributeName(i),
            parser.getAttributeValue(i)));
      }
    }

    // reads until the end tag of this element
    while (parser.next() != XmlPullParser.END_TAG) {
      if (parser.getEventType() == XmlPullParser.TEXT) {
        // Only the last text event is kept, including whitespace between child elements.
        element.text = parser.getText();
        continue;
      }

      if (parser.getEventType() != XmlPullParser.START_TAG) {
        continue;
      }

      String name = parser.getName();

      if (element.children == null) {
        element.children = new ArrayList<>();
      }

      element.children.add(readElement(parser, name));
    }

    return element;
  }

  /**
   * Writes an empty element with a single attribute
   */
  public XmlWriter startTag(String start, String attrName, String value) {
    // This writes a self-closing element that is not pushed onto openTags and does not change the
    // indent.
    writeIndent();
    builder.append("<").append(start);
    attribute(attrName, value);
    closeEmptyTag();
    return this;
  }

  /**
   * Writes the document as a new entry of the given zip stream
   */
  public void writeToZip(ZipOutputStream dzip, String fileName) throws IOException {
    // getBytes() uses the platform default charset.
    byte[] ibinContent = new StringBuffer(toString()).toString().getBytes();
    dzip.putNextEntry(new ZipEntry(fileName));
    dzip.write(ibinContent, 0, ibinContent.length);
    dzip.closeEntry();
  }

  /**
   * Closes the current tag as an empty element
   */
  public XmlWriter closeEmptyTag() {
    builder.append("/>");
    newLine();

    return this;
  }

  /**
   * Appends a newline
   */
  public XmlWriter newLine() {
    builder.append("\n");
    return this;
  }

  public XmlWriter attribute(String name, float value) {
    // The float is formatted by Java, so 2f becomes "2.0" and 1.5f becomes "1.5".
    builder.append(" ").append(name).append("=\"").append(value).append("\"");
    return this;
  }

  /**
   * Adds an attribute
   */
  public XmlWriter attribute(String name, int value) {
    builder.append(" ")
        .append(name)
        .append("=\"")
        .append(value)
        .append("\"");
    return this;
  }

  /**
   * Adds an attribute
   */
  public XmlWriter attribute(String name, String value) {
    builder.append(" ")
        .append(name)
        .append("=\"")
        .append(escape(value))
        .append("\"");
    return this;
  }

  private static String escape(String s) {
    if (s == null) {
      return null;
    }
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;");
  }

  /**
   * Writes an empty element with a single integer attribute
   */
  public XmlWriter startTagWithInt(String tag, String attrName, int value) {
    return startTag(tag, attrName, String.valueOf(value));
  }

  public XmlWriter startOpenTag(String start) {
    writeIndent();
    builder.append("<").append(start);

    return this;
  }

  public XmlWriter writeElement(String element, String attrName, String attrValue,
      String elementValue) {
    // This writes one line with no change to openTags or indent.
    writeIndent();
    builder.append("<").append(element);
    attribute(attrName, attrValue);
    builder.append(">").append(elementValue);
    builder.append("</").append(element).append(">\n");
    return this;
  }

  public XmlWriter writeEmptyElement(String tag) {
    writeIndent();
    builder.append("<").append(tag).append("/>\n");
    return this;
  }

  public XmlWriter writeIntElement(String tag, int value) {
    writeIndent();
    builder.append("<").append(tag).append(">").append(value);
    builder.append("</").append(tag).append(">\n");
    return this;
  }

  public XmlWriter writeTextElement(String tag, String value) {
    writeIndent();
    builder.append("<").append(tag).append(">").append(value);
    builder.append("</").append(tag).append(">\n");
    return this;
  }

  /**
   * Writes the indentation
   */
  public final void writeIndent() {
    // indentLevel counts spaces, so a level of 4 writes four spaces. A negative level writes
    // nothing.
    for (int i = 1; i <= indentLevel; i++) {
      builder.append(" ");
    }
  }

  public XmlWriter startElement(String tag) {
    writeIndent();
    builder.append("<").append(tag);
    openTags.add(tag);
    return this;
  }

  /**
   * Decreases the indent and closes the last open element
   */
  public XmlWriter endElement(boolean indent) {
    // The indent is reduced first so the closing tag lines up with its start tag.
    decreaseIndent();

    if (indent) {
      writeIndent();
    }

    // With no open tags, get(-1) throws IndexOutOfBoundsException.
    int index = openTags.size() - 1;
    builder.append("</").append(openTags.get(index)).append(">\n");
    openTags.remove(index);

    return this;
  }

  /**
   * Decreases the indent
   */
  public XmlWriter decreaseIndent() {
    indentLevel = indentLevel - 2;
    return this;
  }

  /**
   * Closes a start tag, optionally followed by a newline, and increases the indent
   */
  public XmlWriter closeStartTag(boolean developer) {
    builder.append(
        ">");
    // true puts the children on following lines, and false keeps the text inline.
    if (developer) {
      newLine();
    }

    increaseIndent();

    return this;
  }

  /**
   * Increases the indent
   */
  public XmlWriter increaseIndent() {
    indentLevel = indentLevel + 2;
    return this;
  }

  /**
   * Must be matched by endElement(true) to pop the tag and restore the indent.
   */
  public XmlWriter beginElement(String tag) {
    writeIndent();
    builder.append("<").append(tag).append(">\n");
    openTags.add(tag);
    increaseIndent();
    return this;
  }

  /**
   * Exports the entire XML document
   */
  @Override public String toString() {
    return builder.toString();
  }

  /**
   * Writes the start element with a namespace attached
   */
  public XmlWriter startNamespaceElement(String element, String namespace) {
    // The namespace is written as the default xmlns, and the element must be closed with
    // endElement.
    writeIndent();
    builder.append("<").append(element).append(" xmlns=\"").append(namespace).append("\">\n");
    openTags.add(element);
    increaseIndent();
    return this;
  }
}
